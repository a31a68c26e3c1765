/*
 * A file browser screen with a banner ad. onCreate asks for storage write permission, adds a
 * FileManagerFragment for the intent's "path" extra (default "/"), and creates the
 * FileBroadCastManager that the fragment, back navigation and folder creation all go through. A
 * banner failure loads a StartApp native ad into the same container, and a StartApp failure builds
 * a new banner, so the two networks take turns until one loads. The options menu opens a search
 * dialog that starts FileSearchActivity, a create-folder dialog, or the settings screen.
 */
package com.torronex.tube.video.downloader.filemanager.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.Base;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.fragments.FileManagerFragment;
import com.torronex.tube.video.downloader.filemanager.managers.CoreFileManager;
import com.torronex.tube.video.downloader.filemanager.managers.FileBroadCastManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the banner AdListener so banner load errors reach onError.
 */
public class FMActivity extends Base implements AdListener {
    /**
     * Kept as a field because the load callback reads the ads back from it; each banner error
     * replaces it with a new instance.
     */
    private StartAppNativeAd startAppNativeAd;

    /**
     * Created in onCreate before the fragment, which receives it; onBackPressed and
     * showCreateFolderDialog read it, so it must be set before they run.
     */
    public FileBroadCastManager fileBroadcastManager;
    /**
     * Used both as the fragment's tag and as the name of its back stack entry.
     */
    final String
            fragmentTag = "displayFragment";

    FragmentManager
            fragmentManager;
    /**
     * The current banner; onFailedToReceiveAd replaces it and onDestroy destroys whichever one is
     * current.
     */
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_file_manager_drawer);
        // The permission request does not block; the fragment is added below whether or not it is
        // granted.
        requestStoragePermission();

        // Must run before the findFragmentById check, which uses fragmentManager.
        initFragmentManager();

        String pathFile = "/";
        if (getIntent().hasExtra("path"))
        {
            pathFile = getIntent().getStringExtra("path");
        }


        fileBroadcastManager = new FileBroadCastManager();

        // On recreation the restored fragment is found in R.id.parent, so a second one is not
        // added on top.
        if (fragmentManager.findFragmentById(R.id.parent) == null)
        {
            FileManagerFragment
                    fileDisplayFragment =
                    FileManagerFragment.newInstance(fileBroadcastManager, pathFile);

            fragmentManager.
                    beginTransaction()
                    .add(R.id.parent, fileDisplayFragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commit();
        }



        LinearLayout adContainer;
        adContainer = (LinearLayout) findViewById(R.id.ads);
        // The banner is created and loaded even when the ads container is missing; it is then
        // simply not shown.
        adView = new AdView(this, AppConfig.bannerPlacementId, AdSize.BANNER_320_50);
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
        // The listener is set before loadAd so that a load error reaches onError.
        adView.setAdListener(FMActivity.this);
        adView.loadAd();
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
        {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (adError != null && adError.getErrorMessage() != null) {
            AppConfig.log("error inloadign fb native " + adError.getErrorMessage());
        }
        // A new StartApp ad object per banner error, loading one native ad with image URLs only;
        // the image itself is fetched below with ImageLoader.
        startAppNativeAd = new StartAppNativeAd(this);
        NativeAdPreferences nativePrefs = new NativeAdPreferences()
                .setAdsNumber(1)                // Load one native ad
                .setAutoBitmapDownload(false)    // Retrieve Images object, or only URL strings
                .setPrimaryImageSize(1);
        startAppNativeAd.loadAd(nativePrefs, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.Ad ad) {
                final ArrayList<NativeAdDetails> nativeAds = startAppNativeAd.getNativeAds();

                for (NativeAdDetails details : nativeAds) {
                    AppConfig.log("loaded startapp native ads ", details.toString());
                }
                // Only the first returned ad is shown; with none, the container keeps the failed
                // banner.
                if (nativeAds.size() > 0) {
                    RelativeLayout view = (RelativeLayout) LayoutInflater.from(FMActivity.this).inflate(R.layout.startapp, null);
                    ImageView img = (ImageView) view.findViewById(R.id.icon);
                    TextView title = (TextView) view.findViewById(R.id.title);
                    TextView des = (TextView) view.findViewById(R.id.desc);
                    RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

                    ImageLoader.getInstance().displayImage(nativeAds.get(0).getImageUrl(), img);
                    title.setText(nativeAds.get(0).getTitle());
                    des.setText(nativeAds.get(0).getDescription());
                    des.setSelected(true);
                    title.setSelected(true);
                    des.requestFocus();
                    title.requestFocus();
                    ratingBar.setRating(nativeAds.get(0).getRating());

                    // The impression is reported as soon as the view is built, before it is
                    // attached.
                    nativeAds.get(0).sendImpression(FMActivity.this);
                    view.setClickable(true);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nativeAds.get(0).sendClick(FMActivity.this);
                        }
                    });
                    // Replaces whatever the ads container holds, including the failed banner's
                    // view.
                    LinearLayout parent = (LinearLayout) findViewById(R.id.ads);
                    parent.removeAllViews();
                    parent.addView(view);
                }

            }

            // Builds a fresh banner with this activity as listener, so while both networks keep
            // failing they are tried in turn. The old banner is destroyed first, and none is made
            // once the activity is destroyed.
            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.Ad ad) {
                AppConfig.log("TubeApp","Error while loading Ad");
                if (isDestroyed()) {
                    return;
                }
                adView.destroy();
                LinearLayout adContainer;
                adContainer = (LinearLayout) findViewById(R.id.ads);
                adView = new AdView(FMActivity.this, AppConfig.bannerPlacementId, AdSize.BANNER_320_50);
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
                adView.setAdListener(FMActivity.this);
                adView.loadAd();
            }
        });

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    /**
     * Opens a full-screen, bottom-aligned search dialog with the keyboard forced open. Because it
     * is not cancelable, the device back key does not close it; only Enter, the back icon or the
     * close icon do.
     */
    public void showSearchDialog() {
        View promptView = getLayoutInflater().inflate(R.layout.view_toolbar_search, null);
        final LinearLayout parent_toolbar_search = (LinearLayout) promptView.findViewById(R.id.parent_toolbar_search);
        ImageView s_back = (ImageView) promptView.findViewById(R.id.back);
        ImageView s_close = (ImageView) promptView.findViewById(R.id.close);
        final EditText s_text = (EditText) promptView.findViewById(R.id.search);
        s_text.setHint(getResources().getString(R.string.search));
        final Dialog searchDialog = new Dialog(this, R.style.MaterialSearch);
        searchDialog.setContentView(promptView);
        searchDialog.setCancelable(false);
        searchDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        searchDialog.getWindow().setGravity(Gravity.BOTTOM);
        searchDialog.show();
        searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        s_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Enter hides the keyboard, closes the dialog and starts FileSearchActivity with the typed
        // text as the "search" extra; an empty field is sent as is. Other keys return false so the
        // EditText handles them.
        s_text.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:

                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(s_text.getWindowToken(), 0);

                        searchDialog.dismiss();

                        startActivity(new Intent(FMActivity.this, FileSearchActivity.class).putExtra("search", s_text.getText().toString()));


                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        s_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchDialog.dismiss();
            }
        });
        s_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon clears the field before dismissing, while the back icon only
                // dismisses.
                s_text.setText("");

                searchDialog.dismiss();
            }
        });

    }
    /**
     * Sets the support fragment manager that onCreate needs, then calls setupDrawer with this
     * activity.
     */
    private void initFragmentManager()
    {
        fragmentManager = getSupportFragmentManager();
        setupDrawer(this);
    }
    /**
     * Does nothing when write access is already granted. If the system asks for a rationale, the
     * request waits until the user presses OK in the explanation dialog; otherwise it is made at
     * once. Both paths use request code 100.
     */
    private void requestStoragePermission()
    {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {


            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.error_request_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        ActivityCompat.requestPermissions
                            (
                                FMActivity.this ,
                                new String[]
                                    {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100
                            );
                    }
                });
            }
            else
            {

                ActivityCompat.requestPermissions
                    (
                        this, new String[]
                            {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        }, 100
                    );
            }

        }
    }
    /**
     * The Cancel button has no listener, so it only closes the dialog and no permission request is
     * made.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), okListener)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show();
    }
    /**
     * A stack size of 1 means the starting directory is shown, so back closes the activity;
     * otherwise it moves up one directory. super is not called, so the fragment's back stack entry
     * is never popped by the back key.
     */
    @Override
    public void onBackPressed()
    {
        if (
              fileBroadcastManager.getFileManager().stackSize() == 1 )
        {
            finish();
        }

        else
        {


            fileBroadcastManager.navigateUp();
        }
    }
    /**
     * Returning true makes the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Search and new folder return true directly. Settings opens FMPrefsActivity straight into
     * Header1 with the header list hidden, then, like any other item, falls through to super,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.searchView)
        {
            showSearchDialog();
        }
        else
        {
            if
            (
                id == R.id.newFolder
            )
            {
                showCreateFolderDialog();
            }
            else
            {
                if (id == R.id.action_settings)
                {

                    Intent startPref = new Intent(this, FMPrefsActivity.class);

                    // The fragment named here must be Header1, because
                    // FMPrefsActivity.isValidFragment accepts no other name.
                    startPref.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FMPrefsActivity.Header1.class.getName());


                    startPref.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    startActivity(startPref);

                }
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }
    /**
     * The target directory is taken from the top of the file manager's stack when the dialog
     * opens. On success a toast is shown and the current directory is reloaded so the new folder
     * appears; on failure only an error toast is shown.
     */
    private void showCreateFolderDialog()
    {
        final CoreFileManager fileManager = fileBroadcastManager.getFileManager();
        final File currentDir = fileManager.peek();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
         final EditText input = new EditText(this);

        builder.setMessage(getString(R.string.create_folder))
            .setView(input)
            .setPositiveButton
                (

                getString(R.string.create),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                        if (fileManager.createDirectory(currentDir, input.getText().toString()))
                        {


                            Toast.makeText(
                                FMActivity.this,
                                getString(R.string.success_create_folder),
                                 Toast.LENGTH_SHORT
                            )
                                .show();

                            fileBroadcastManager.loadDirectory(fileManager.peek());
                        }
                        else
                        {

                            Toast.makeText(
                                FMActivity.this,
                                getString(R.string.error_create_folder),
                                Toast.LENGTH_SHORT)
                                .show();
                        }
                    }
                })
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show();
    }
}
