/*
 * Starts ApplicationStartActivity at once and finishes itself; the empty onBackPressed makes the
 * back key do nothing meanwhile.
 */
package com.torronex.tube.video.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ApplicationStartActivity.class));
        finish();
	}

    @Override
    public void onBackPressed() {

    }
}
