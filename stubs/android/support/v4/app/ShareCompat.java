// Small replacement for the Android support library's ShareCompat.IntentBuilder: builds an ACTION_SEND intent.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds a bare ACTION_SEND intent; from ignores the activity, unlike the library, which records
 * the calling package and activity as extras.
 */
public class ShareCompat {
    public static class IntentBuilder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public static IntentBuilder from(Activity activity) {
            return new IntentBuilder();
        }

        public IntentBuilder setType(String type) {
            intent.setType(type);
            return this;
        }

        public IntentBuilder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
