/*
 * Dialog-style activity, shown at the bottom of the screen, that collects a URL and a file name
 * and hands them to DownloadService. onCreate fills url and fileName from the launching intent in
 * set order: first the URL and NAME extras, then the data URI, which replaces the URL, then a
 * share intent, which replaces both. initViews prefills the two fields from these values. On OK
 * the typed values, not the prefilled ones, go to the service, and the dialog then closes.
 */
package com.torronex.tube.video.downloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;

import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.services.DownloadService;

import org.apache.commons.io.FilenameUtils;

public class NewUrl extends AppCompatActivity {
	String url, fileName;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this comes before
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTheme(R.style.dialogActivity);
		setContentView(R.layout.new_download_layout);
        // Full width and only as tall as its content; with the bottom gravity below, this makes a
        // sheet anchored to the bottom edge.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        getWindow().setGravity(Gravity.BOTTOM);

		// Vibrate for 10 milliseconds
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(10);

        AppConfig.log("type " + getIntent().getType());

        AppConfig.log("action " + getIntent().getAction());

        // Logs every extra key, and its value when not null, for diagnosis; this does not affect
        // the result.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.keySet() != null) {
                for (String key : extras.keySet()) {
                    Object obj = extras.get(key);
                    AppConfig.log(String.format("%s", key));
                    if (obj != null) {
                        AppConfig.log(String.format("%s", obj.toString()));
                    }
                }
            }
        }

		// check URL
		if (getIntent().hasExtra(MyIntents.URL))
			url = getIntent().getStringExtra(MyIntents.URL);

		// check FILE NAME
		if (getIntent().hasExtra(MyIntents.NAME))
			fileName = getIntent().getStringExtra(MyIntents.NAME);

        // A data URI on the intent replaces any URL extra read above.
        if (getIntent().getDataString() != null) {
            url = getIntent().getDataString();
            AppConfig.log("intent has data String " + url);
        } else if (getIntent().getData() != null) {
            Uri data = getIntent().getData();
            AppConfig.log("intent has data " + data);
            url = data.toString();
        }

        // For a share intent, the shared text becomes the URL and the subject becomes the name,
        // even when either is missing and so null.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            String sharedURL = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);

            url = sharedURL;
            fileName = subject;

        }

		initViews();
	}
	
	/**
	 * Keeps only the part after the last slash, and only when that slash is not the first
	 * character and at least two characters follow it.
	 */
	private String trimToFileName(String s) {
		if (s.contains("/")) { //Trick to trim to file name or select path without http bits
			int m = s.lastIndexOf('/');
			// For "a/b/video.mp4", m is 3 and the length is 13, so 3 <= 10 and the result is
			// "video.mp4"; "ab/c" has m 2 and 2 <= 1 fails, so it stays as is.
			if ((m > 0) && (m <= s.length() - 3)) s = s.substring(++m);
		}
		return s;
	}


    private void initViews() {
        Button cancel = (Button) findViewById(R.id.cancel);
        Button ok = (Button) findViewById(R.id.ok);

        final EditText urlEdit = (EditText) findViewById(R.id.edit_add_url);
        final EditText nameEdit = (EditText) findViewById(R.id.add_name);


        // Prefill only happens with a URL. A given name wins; otherwise the name is guessed from a
        // valid URL, or taken from the raw text when it is not valid.
        if (url != null) {
            urlEdit.setText(url);
            if (fileName != null) {
                nameEdit.setText(trimToFileName(fileName));
            } else {
                if (Util.isValidUrl(url)) {
                    String name = URLUtil.guessFileName(url, null, null);
                    nameEdit.setText(trimToFileName(name));
                } else {
                    nameEdit.setText(trimToFileName(url));
                }
            }
        }
        // While a finger is down the parent is told not to intercept, so the field itself gets the
        // gesture; ACTION_UP releases this. Returning false lets the EditText still handle the
        // touch.
        urlEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }

        });

        nameEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toDownload = urlEdit.getEditableText().toString();

                // The extension comes from the URL and not from the typed name; it is added unless
                // the name already ends with it. An empty name still produces ".ext".
                String ext = Util.getFileExtension(toDownload);

                String nameWithExtension = nameEdit.getEditableText().toString();
                // With an extension of mp4, the name "clip" becomes "clip.mp4", while "clip.mp4"
                // is kept as is.
                if (!nameWithExtension.endsWith("." + ext))
                    nameWithExtension += "." + ext;
                // An empty or invalid URL starts no service, but the dialog still finishes, so it
                // closes without any message.
                if (!toDownload.equals("")) {

                    if (Util.isValidUrl(toDownload)) {
                        Intent intent = new Intent(NewUrl.this, DownloadService.class);
                        intent.setAction(MyIntents.SERVICE_ACTION);
                        intent.putExtra(MyIntents.TYPE, 1002);
                        intent.putExtra(MyIntents.URL, toDownload);
                        intent.putExtra(MyIntents.NAME, nameWithExtension);
                        // The data type comes from the extension of the final name, so it follows
                        // any extension appended above.
                        intent.putExtra(MyIntents.DATA_TYPE, Util.getDataType(Util.getFileExtension(nameWithExtension)));
                        startService(intent);
                    }
                }
                finish();
            }
        });
	}
}
