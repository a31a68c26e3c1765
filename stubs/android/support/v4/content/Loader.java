// Small working replacement for the Android support library's Loader, written for this project's callers:
// forceLoad runs loadInBackground on the main looper and hands the result to the registered listener,
// unless the loader has been reset by then.
package android.support.v4.content;

import android.os.Handler;
import android.os.Looper;

public abstract class Loader<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private int id;
    private OnLoadCompleteListener<D> listener;
    private boolean reset;

    public int getId() {
        return id;
    }

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        this.id = id;
        this.listener = listener;
    }

    public void forceLoad() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!reset) {
                    // Loads on the main thread, whereas the support AsyncTaskLoader loads on a
                    // worker.
                    listener.onLoadComplete(Loader.this, loadInBackground());
                }
            }
        });
    }

    public void reset() {
        reset = true;
        onReset();
    }

    protected void onReset() {
    }

    public abstract D loadInBackground();
}
