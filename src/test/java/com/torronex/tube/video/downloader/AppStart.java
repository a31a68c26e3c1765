package com.torronex.tube.video.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher in Robolectric, follows it into the browser, prints
 * what is on screen and saves a screenshot. Not part of the test run; README says how to start it
 * (`mvn -q test -Dtest=AppStart`, optionally with `-Durl=...`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The browser is built from the intent the splash started, so it receives exactly what the
        // splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        String url = System.getProperty("url");
        // With -Durl, the browser starts as if another app had asked it to view that address.
        if (url != null && !url.isEmpty()) {
            next.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        }
        Activity browser = Robolectric.buildActivity(ApplicationStartActivity.class, next).setup().get();
        // Runs the main-looper work queued during setup, so the printed tree and the last loaded
        // URL are current.
        shadowOf(Looper.getMainLooper()).idle();

        View root = browser.getWindow().getDecorView();
        System.out.println("Activity: " + browser.getClass().getName());
        System.out.println("Title: " + browser.getTitle());
        print(root, "  ");

        // The view is measured and laid out at the bitmap's size, 1080 by 1920, so drawing fills
        // the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project folder under Maven.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof WebView) text = " loaded " + shadowOf((WebView) view).getLastLoadedUrl();
        // Ids whose top byte is 0 are generated at runtime and have no resource name, and
        // getResourceEntryName would throw for them.
        String id = view.getId() != View.NO_ID && (view.getId() >>> 24) != 0
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
