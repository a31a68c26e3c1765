/*
 * Wraps one platform WebView as a browser tab that also looks for downloadable media. The
 * constructor builds the view, attaches the chrome client, view client, download listener and
 * touch handling, applies fixed and preference-driven settings, and loads a start page. As pages
 * load, the view client inspects requested URLs and each finished page, fetching and parsing
 * content off the main thread with RxJava or AsyncTask. Found links become Item objects in the
 * static pendingItems list, and flushPendingItems hands those whose URL is not already in the
 * records JSON to TubeApp as waiting downloads. Fullscreen video views are also probed by
 * reflection for their source URI, which is queued the same way.
 */
package com.torronex.tube.video.downloader.view.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.down.BrowserDownloadListener;
import com.torronex.tube.video.downloader.down.JsonHelper;
import com.torronex.tube.video.downloader.helper.PreferenceManager;
import com.torronex.tube.video.downloader.helper.constants.HomePage;
import com.torronex.tube.video.downloader.helper.constants.TubePage;
import com.torronex.tube.video.downloader.helper.util.IntentUtils;
import com.torronex.tube.video.downloader.helper.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TubeWebView {
    /**
     * Shared by every instance and assigned in applySettings, so buildHomePage and the
     * constructor's start-page branch rely on applySettings having already run.
     */
    private static PreferenceManager prefs;
    /**
     * Swipe thresholds in pixels, converted from density-independent units; TouchListener compares
     * both the vertical drag distance and the view's scroll offset against them.
     */
    private static final int scrollThresholdLarge = Util.dpToPx(10);
    private static final int scrollThresholdSmall = Util.dpToPx(5);

    private static final int bigOffset = Util.dpToPx(100);
    /**
     * A 4x5 matrix in the layout ColorMatrix expects: each of red, green and blue becomes 255
     * minus itself and alpha is kept, so a red value of 200 renders as 55.
     */
    private static final float[] invertMatrix = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };
    /**
     * Static queue of found items shared by every instance and background task; writers lock on
     * TubeWebView.class, the same monitor flushPendingItems holds as a static synchronized method,
     * and each flush empties it.
     */
    public static ArrayList<Item> pendingItems=new ArrayList<>();
    /**
     * Last non-empty title reported by any instance's chrome client; getBaseTitle turns it into
     * the file-name prefix for queued downloads, so downloads take the name of the most recently
     * titled page.
     */
    private static String pageTitle = "";
    private WebSettings webSettings;
    private Title titleInfo;
    private String homeUrl;
    private IntentUtils intentUtils;
    private WebController controller;
    private String defaultUserAgent;
    private WebView webView;
    private boolean fullScreen;
    /**
     * Callback for the custom (fullscreen video) view currently shown; onHideCustomView tells it
     * the view is gone and then clears it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private String logTag= "tube WebView";
    /**
     * Non-null only while a custom view is attached to the decor view; onShowCustomView uses it to
     * choose between showing a new view and hiding the current one.
     */
    private View customView;
    /**
     * System UI flags and requested orientation captured just before a custom view is shown,
     * restored when it is hidden.
     */
    private int savedUiVisibility, savedOrientation;
    /**
     * Paint used as the hardware layer's paint, so its color filter is applied to the whole
     * rendered page; applyColorFilter changes the filter and the layer type together.
     */
    private final Paint layerPaint = new Paint();
    /**
     * Records whether text reflow is on; onScaleChanged only tracks scale while it is true.
     */
    private boolean narrowColumns = false;
    private boolean invertedColors = false;
    GestureDetector gestureDetector;
    boolean pageLoaded=false;
    /**
     * URLs already sent to fetchAndParse for the current page; synchronized because
     * shouldInterceptRequest runs on a WebView background thread, and cleared on every
     * onPageStarted so a URL is fetched again on a new page.
     */
    List<String> interceptedUrls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Substrings marking embed and player-metadata requests whose responses are fetched and parsed
     * for video links.
     */
    String embedUrlPart="motion.com/embed/video/";
    String playerUrlPart="motion.com/player/metadata/video";
    Activity activity;


	/**
	 * Builds and configures the WebView, then loads the start page. The activity must implement
	 * WebController; otherwise construction fails with a ClassCastException that names the
	 * activity.
	 */
	@SuppressLint({"NewApi", "JavascriptInterface"})
    @SuppressWarnings("deprecation")
	public TubeWebView(Activity activity, String url) {
        this.activity = activity;
        webView = new WebView(this.activity);
        titleInfo = new Title(this.activity, false);
        try {
            controller = (WebController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " please implement Controller");
        }
        intentUtils = new IntentUtils(controller);

        // Drawing caches are switched off and a white background is set so the page draws directly
        // rather than through cached bitmaps.
        webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.setAnimationCacheEnabled(false);
        webView.setDrawingCacheEnabled(false);
        webView.setWillNotCacheDrawing(true);
        webView.setAlwaysDrawnWithCacheEnabled(false);
        webView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
        // Removing the background uses setBackground above ICE_CREAM_SANDWICH_MR1 and the older
        // setBackgroundDrawable below it, where the root view is null-checked first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.setBackground(null);
            webView.getRootView().setBackground(null);
        } else if (webView.getRootView() != null) {
            webView.getRootView().setBackgroundDrawable(null);
        }
        webView.setScrollbarFadingEnabled(true);
        webView.setSaveEnabled(true);
        webView.setWebChromeClient(new AppWebChromeClient(activity));
        webView.setWebViewClient(new AppWebViewClient(activity));
        webView.setDownloadListener(new BrowserDownloadListener(getActivity()));
        // The detector gets no events by itself; TouchListener forwards every touch event to it.
        gestureDetector = new GestureDetector(activity, new CustomGestureListener());
        webView.setOnTouchListener(new TouchListener());
        // configureSettings sets the fixed options first, then applySettings layers the
        // preference-driven ones and loads homeUrl, which the null-url branch below reads, so this
        // order must stay.
        configureSettings(webView.getSettings(), activity);
        applySettings(activity);
        // A non-null url is loaded only when it has non-whitespace content, so a blank url leaves
        // the view empty. With a null url, homeUrl decides: about:home and about:blank prefixes
        // load the generated home page, an about:bookmark prefix opens the bookmark page through
        // the controller, and anything else is loaded as a URL.
        if (url != null) {
            if (!url.trim().isEmpty())
                webView.loadUrl(url);
        } else {
            if (!homeUrl.startsWith("about:home") && !homeUrl.startsWith("about:blank")) {
                if (homeUrl.startsWith("about:bookmark")) {
                    controller.openBookmarkPage(webView);
                } else {
                    webView.loadUrl(homeUrl);
                }
            } else {
                webView.loadUrl(buildHomePage());
            }
        }
    }
    /**
     * Writes the home page for the configured search engine and returns its file URL.
     */
    public String buildHomePage(){
        // The page is HomePage.HEAD followed by a favicon image for the search host, a text field
        // and a script; search() appends the typed text directly to searchUrl, so with a search
        // URL ending in a query parameter and the text cats the page navigates to that URL
        // followed by cats, then empties the field and returns false so the form itself is not
        // submitted.
        StringBuilder builder = new StringBuilder()
                .append(HomePage.HEAD);
        String searchUrl = prefs.getSearchUrl();
        String htmlcode = builder
                .append("http://www.google.com/s2/favicons?domain_url=")
                .append(Util.getHostName(searchUrl)).append("\" >")
                .append("<input type=\"submit\" id=\"search_submit\" value=\"Search\" ><span>" +
                        "<input class=\"search\" type=\"text\" value=\"\" id=\"search_input\" " +
                        "placeholder=\"")
                .append(TubeApp.context.getResources().getString(R.string.search)+ " " + Util.getHostName(searchUrl))
                .append("\"></span>" +
                        "</form></br></br></div></div></div>" +
                        "<script type=\"text/javascript\">" +
                        "function search(){" +
                        "if(document.getElementById(\"search_input\").value != \"\"){" +
                        "window.location.href = \"").append(searchUrl).append("\" + document.getElementById(\"search_input\").value;" +
                        "document.getElementById(\"search_input\").value = \"\";" +
                        "}" +
                        "return false;" +
                        "}" +
                        "</script></body></html>").toString();
        // The file in the app's private files directory is overwritten on every call; an
        // IOException is only printed, and the file URL is returned either way.
        File homeFile = new File(activity.getFilesDir(), "home.html");
        FileWriter out = null;
        try {
            out = new FileWriter(homeFile, false);
            out.write(htmlcode);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return"file://" + homeFile;

    }

    /**
     * Writes tube.html from TubePage.HEAD plus a form whose HOME button targets home.html, and
     * returns its file URL; redirectIfYoutube loads this page in place of matching URLs.
     */
    public String buildTubePage(){
        String htmlcode = new StringBuilder()
                .append(TubePage.HEAD)
                .append("</br></br>" +
                        "<form action=\"home.html\" class=\"search_bar\">" +
                        "<input type=\"submit\" id=\"search_submit\" value=\"HOME\" ><span>" +
                        "</span></form>" +
                        "</br></br>" +
                        "</div>" +
                        "</div>" +
                        "</div>" +
                        "<script type=\"text/javascript\">" +
                        "function search()" +
                        "{ window.location.href = 'about:home' " +
                        "return true;" +
                        "}" +
                        "</script>" +
                        "</body></html>").toString();
        // Same write pattern as buildHomePage: overwritten each call, IOException printed, file
        // URL returned regardless.
        File tubeFile = new File(activity.getFilesDir(), "tube.html");
        FileWriter out = null;
        try {
            out = new FileWriter(tubeFile, false);
            out.write(htmlcode);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  "file://" + tubeFile;

    }

    /**
     * Reapplies every preference-driven setting and is synchronized so concurrent calls don't
     * interleave. It also refreshes the static prefs and the homeUrl field, which the constructor
     * and buildHomePage depend on.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	synchronized public void applySettings(Context context) {
        prefs = PreferenceManager.getInstance();
        homeUrl = prefs.getHomePage();

		// Settings are fetched from the WebView on the first call and cached; if there is neither
		// a cached object nor a view, the method stops after refreshing prefs and homeUrl.
		if (webSettings == null && webView != null) {
			webSettings = webView.getSettings();
		} else if (webSettings == null){
			return;
		}

        // Render mode from preferences: 0 normal, 1 inverted, 2 grayscale, 3 inverted grayscale,
        // as handled in applyColorFilter.
        applyColorFilter(prefs.getRenderMode());

        // Incognito tabs never get geolocation, whatever the preference says.
        if (!controller.isIncognito()) {
            webSettings.setGeolocationEnabled(prefs.isLocation());
        } else webSettings.setGeolocationEnabled(false);

		// Plugin state is set only below KitKat; values 0, 1 and 2 map to OFF, ON_DEMAND and ON,
		// and any other value leaves the current state unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			switch (prefs.getEnableFlash()) {
				case 0:
					webSettings.setPluginState(WebSettings.PluginState.OFF);
					break;
				case 1:
					webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
					break;
				case 2:
					webSettings.setPluginState(WebSettings.PluginState.ON);
					break;
			}
		}

		// Choice 1 restores the platform default agent (from WebSettings above JELLY_BEAN,
		// otherwise the defaultUserAgent field), 2 and 3 set fixed desktop and mobile agent
		// strings, and 4 uses the stored custom string, passing defaultUserAgent to
		// getUserAgentString; any other value leaves the current agent in place.
		switch (prefs.getAgentChoose()) {
			case 1:
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					webSettings.setUserAgentString(WebSettings.getDefaultUserAgent(context));
				} else {
					webSettings.setUserAgentString(defaultUserAgent);
				}
				break;
			case 2:
				webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit" +
						"/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
				break;
			case 3:
				webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; en-us; " +
						"Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) " +
						"Version/4.0 Mobile Safari/534.30");
				break;
			case 4:
				webSettings.setUserAgentString(prefs.getUserAgentString(defaultUserAgent));

                break;
		}

        // Form data, and on releases below JELLY_BEAN_MR2 where the option still exists, passwords
        // are saved only when the preference allows it and the tab is not incognito.
        if (prefs.isPasswords() && !controller.isIncognito()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setSavePassword(true);
            }
            webSettings.setSaveFormData(true);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setSavePassword(false);
            }
            webSettings.setSaveFormData(false);
        }

		// JavaScript and script-opened windows are always enabled, whatever the preferences say.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The HTMLOUT bridge is registered only from JELLY_BEAN_MR1, where only
        // @JavascriptInterface methods are exposed; page scripts calling HTMLOUT.showHTML with
        // markup send it to parseHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        }
		// Text reflow sets NARROW_COLUMNS, then on KitKat and later tries TEXT_AUTOSIZING; any
		// exception from that attempt is swallowed, leaving NARROW_COLUMNS in place.
		if (prefs.isTextReflow()) {
			narrowColumns = true;
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
				} catch (Exception e) {
				}
			}
		} else {
			narrowColumns = false;
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}
        webSettings.setBlockNetworkImage(prefs.isBlockImages());
        webSettings.setSupportMultipleWindows(prefs.isNewWindows());
        webSettings.setUseWideViewPort(prefs.isWideViewport());
        webSettings.setLoadWithOverviewMode(prefs.isOverviewMode());
        // Text size preference 1 to 5 maps to zoom 200, 150, 100, 75 and 50 percent; other values
        // keep the current zoom, and releases at or below HONEYCOMB_MR2 skip this.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            switch (prefs.getTextSize()) {
                case 1:
                    webSettings.setTextZoom(200);
                    break;
                case 2:
                    webSettings.setTextZoom(150);
                    break;
                case 3:
                    webSettings.setTextZoom(100);
                    break;
                case 4:
                    webSettings.setTextZoom(75);
                    break;
                case 5:
                    webSettings.setTextZoom(50);
                    break;
            }
        }
		// Third-party cookies are accepted only when isThirdParty() returns false, so that
		// preference acts as a block switch; the per-view call needs Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, !prefs.isThirdParty());
		}

	}

	/**
	 * Sets options that don't depend on preferences; the constructor calls it once, before
	 * applySettings.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void configureSettings(WebSettings settings, Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			settings.setEnableSmoothTransition(true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			settings.setMediaPlaybackRequiresUserGesture(true);
		}

		// From Lollipop, normal tabs allow mixed content in compatibility mode while incognito
		// tabs never allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !controller.isIncognito()) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDatabaseEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// File and content URLs may be loaded, but above JELLY_BEAN scripts in pages loaded from
		// file URLs may not read other files or other origins.
		settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
		settings.setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		// Geolocation permissions, and below KitKat the web databases, are stored in private app
		// directories created by getDir.
		settings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).getPath());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			settings.setDatabasePath(context.getDir("databases", Context.MODE_PRIVATE).getPath());
		}
	}

	/**
	 * The color filter on layerPaint takes effect only while the view renders into this hardware
	 * layer; disableHardwareLayer drops the layer and with it the filter.
	 */
	public void enableHardwareLayer() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, layerPaint);
	}

	public void disableHardwareLayer() {
        webView.setLayerType(View.LAYER_TYPE_NONE, null);
	}

	/**
	 * Mode 0 clears the filter and drops the layer, 1 inverts, 2 desaturates and 3 does both with
	 * the hardware layer on; invertedColors is reset first, so any other value leaves it false but
	 * keeps the paint and layer as they were.
	 */
	public void applyColorFilter(int mode) {
		invertedColors = false;
		switch (mode) {
		case 0:
			layerPaint.setColorFilter(null);
			disableHardwareLayer();
			invertedColors = false;
			break;
		case 1:
			ColorMatrixColorFilter filterInvert = new ColorMatrixColorFilter(invertMatrix);
			layerPaint.setColorFilter(filterInvert);
			enableHardwareLayer();
			invertedColors = true;
			break;
		case 2:
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter filterGrayscale = new ColorMatrixColorFilter(cm);
			layerPaint.setColorFilter(filterGrayscale);
			enableHardwareLayer();
			break;
		case 3:
			ColorMatrix matrixInvert = new ColorMatrix();
			matrixInvert.set(invertMatrix);
			ColorMatrix matrixGray = new ColorMatrix();
			matrixGray.setSaturation(0);
			ColorMatrix concat = new ColorMatrix();
			// setConcat(invert, gray) applies gray first, then invert: a pixel of red 200, green
			// 100, blue 0 desaturates to about 114 and then becomes about 141 in every channel.
			concat.setConcat(matrixInvert, matrixGray);
			ColorMatrixColorFilter filterInvertGray = new ColorMatrixColorFilter(concat);
			layerPaint.setColorFilter(filterInvertGray);
			enableHardwareLayer();
			invertedColors = true;
			break;
		}
	}

	/**
	 * Regenerates home.html before loading, so a changed search engine is picked up.
	 */
	public void reloadHomePage() {
		if (webView != null) webView.loadUrl(buildHomePage());
	}


    /**
     * Reads the URI of an older platform fullscreen video surface by reflection: it reads the
     * surface's outer-instance field this$0 from the view, then mUri declared on that outer
     * class's superclass. Any failure, such as the class being absent on the running release, is
     * swallowed and null is returned.
     */
    public Uri extractVideoUri(View view){
        Uri videoUri = null;
        try {
            Class<?> surfaceViewClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
            if (surfaceViewClass == null) surfaceViewClass =
                    Class.forName("android.webkit.HTML5VideoFullScreen$VideoTextureView");            Field fieldThisOut = surfaceViewClass.getDeclaredField("this$0");
            fieldThisOut.setAccessible(true);
            // the surface view's outer instance holds the video URI
            Object outer = fieldThisOut.get(view);
            Field uriField = fieldThisOut.getType().getSuperclass().getDeclaredField("mUri");
            uriField.setAccessible(true);
            videoUri = (Uri) uriField.get(outer);
        } catch (Exception e) {
        }
        return videoUri;
    }
    /**
     * Most recently detected video URI, set by detectVideoViewUri, by onShowCustomView's surface
     * probe and by onBufferingUpdate; queueDownload reads it.
     */
    Uri videoUri;
	/**
	 * Queues videoUri with size 0 unless its text already appears anywhere in the records JSON;
	 * the name is Util.getBaseName of the page title followed by Util.getBaseName of the URI's
	 * file base name, which is abc for a URI ending in /v/abc.mp4.
	 */
	public void queueDownload() {
        if (videoUri!=null) {
            if (!JsonHelper.loadRecordsJson().contains(videoUri.toString())) {
                TubeApp.addWaitingDownload(videoUri.toString(), Util.getBaseName(getPageTitle()) + Util.getBaseName(FilenameUtils.getBaseName(videoUri.toString())), 0);
            }
        }
	}
	/**
	 * Reads the static mUri field of the older platform HTML5VideoViewProxy class through
	 * ReflectionHelper with a null target; returns null when the class or field is absent or any
	 * reflection step throws.
	 */
	public String getProxyVideoUrl() {
		try {
			Class<?> proxyClass = Class.forName("android.webkit.HTML5VideoViewProxy");
			String proxyMediaPlayerUri = ReflectionHelper.getFieldValue(proxyClass, null, "mUri");
			return proxyMediaPlayerUri == null ? null : proxyMediaPlayerUri.toString();
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Reads VideoView's private mUri from the view, or from its focused child when the view is a
     * FrameLayout, then queues it as queueDownload does. A null view or a failed read is ignored
     * and videoUri keeps its earlier value, which then goes through the same records check again.
     */
    public void detectVideoViewUri(View view){
        try{
            Class<?> videoViewClass = Class.forName("android.widget.VideoView");
            Field uriField = videoViewClass.getDeclaredField("mUri");
            uriField.setAccessible(true);
            videoUri = (Uri) uriField.get(view instanceof FrameLayout ? ((FrameLayout) view).getFocusedChild() : view);

        } catch ( Exception e) { }
        if (videoUri!=null) {
            if (!JsonHelper.loadRecordsJson().contains(videoUri.toString())) {
                TubeApp.addWaitingDownload(videoUri.toString(), Util.getBaseName(getPageTitle()) + Util.getBaseName(FilenameUtils.getBaseName(videoUri.toString())), 0);
            }
        }
    }

	/**
	 * Returns true for any non-null URL containing youtube.com and posts a load of tube.html to
	 * the UI thread; the post is needed because callers such as shouldInterceptRequest run off the
	 * main thread, where WebView may not be touched.
	 */
	public boolean redirectIfYoutube(String url) {
		boolean redirected = false;
		if (url != null && url.contains("youtube.com")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(buildTubePage());
                }
            });
			redirected = true;
		}
		return redirected;
	}

	public boolean isWebViewShown() {
		return webView != null && webView.isShown();
	}

	synchronized public void pauseWebView() {

		if (webView != null) {
			webView.onPause();
		}
	}

	synchronized public void resumeWebView() {
		if (webView != null) {
			webView.onResume();
		}
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		controller.updateTabs();
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Reports 100 once the view is destroyed, so callers treat a missing view as fully loaded.
	 */
	public int getProgress() {
		if (webView != null) {
			return webView.getProgress();
		}
		return 100;
	}

	synchronized public void stopLoading() {
		if (webView != null) {
			webView.stopLoading();
		}
	}

	synchronized public void pauseTimers() {
		if (webView != null) {
			webView.pauseTimers();
		}
	}

	synchronized public void resumeTimers() {
		if (webView != null) {
			webView.resumeTimers();
		}
	}

	public void requestWebFocus() {
		if (webView != null && !webView.hasFocus()) {
			webView.requestFocus();
		}
	}

    public void setVisibility(int visibility) {
        if (webView != null) {
            webView.setVisibility(visibility);
        }
    }

	public void clearCache(boolean disk) {
		if (webView != null) {
			webView.clearCache(disk);
		}
	}

	synchronized public void reloadPage() {
		if (webView != null) {
			webView.reload();
		}
	}

	/**
	 * Writes the favicon as a full-quality PNG in the cache directory, named by the decimal
	 * hashCode of Util.getHostName for the current URL; a host text hashing to 12345 gives
	 * 12345.png. An IOException is only printed.
	 */
	private void saveThumbnail(Bitmap icon) {
		String hc = String.valueOf(Util.getHostName(getCurrentUrl()).hashCode());
		File imageFile = new File(activity.getCacheDir(), hc + ".png");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imageFile);
			icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Above JELLY_BEAN the search runs with findAllAsync, which doesn't block the UI thread; older
	 * releases use the blocking findAll.
	 */
	@SuppressLint("NewApi")
	synchronized public void findText(String text) {
		if (webView != null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				webView.findAllAsync(text);
			} else {
				webView.findAll(text);
			}
		}
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Stops, pauses and detaches the view, destroys it and nulls the field; the null-checking
	 * wrappers in this class then do nothing, while getWebView returns null.
	 */
	synchronized public void destroyWebView() {
		if (webView != null) {
			webView.stopLoading();
			webView.onPause();
			webView.clearHistory();
			webView.setVisibility(View.GONE);
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
			webView = null;
		}
	}

	synchronized public void goBack() {
		if (webView != null) {
			webView.goBack();
		}
	}

	synchronized public void goForward() {
		if (webView != null) {
			webView.goForward();
		}
	}

	public boolean canGoBack() {
		if (webView != null) {
			return webView.canGoBack();
		}
		return false;
	}

	public boolean canGoForward() {
		if (webView != null) {
			return webView.canGoForward();
		}
		return false;
	}

	public WebView getWebView() {
		return webView;
	}

	synchronized public void loadUrl(String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

    public Bitmap getPageIcon() {
        return titleInfo.getIcon();
    }

    public String getPageTitle() {
        return titleInfo.getTitle();
    }

    /**
     * Returns an empty string once the view is destroyed; while a view exists, getUrl can still
     * return null before anything has loaded.
     */
    public String getCurrentUrl() {
        String url = "";
        if (webView != null) {
            url = webView.getUrl();
        }
        return url;
    }



    /**
     * Downloads url with Jsoup on the io scheduler, ignoring the content type so JSON and other
     * non-HTML responses are read as text, and parses the body with parseVideoItems. Results
     * arrive on the main thread: a non-empty list triggers TubeApp.broadcastRemoveWait, joins
     * pendingItems under the class lock and is flushed at once. Errors are only printed.
     */
    public static void fetchAndParse(final String url){
        AppConfig.log("Fetching url "+url);
        Observable.create(new Observable.OnSubscribe<ArrayList<Item>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Item>> subscriber) {
                try {
                    String content = Jsoup.connect(url).ignoreContentType(true).execute().body();
                    subscriber.onNext(parseVideoItems(content));
                    subscriber.onCompleted();

                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<ArrayList<Item>>() {
            @Override
            public void call(ArrayList<Item> videoUrls) {
                if (videoUrls.size()>0) {
                    TubeApp.broadcastRemoveWait();
                    synchronized (TubeWebView.class) {
                        pendingItems.addAll(videoUrls);
                    }
                    flushPendingItems();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

    }
    /**
     * Same pipeline as fetchAndParse but parses markup already in hand, such as what the HTMLOUT
     * bridge delivers, with no network fetch of the page.
     */
    public static void parseHtml(final String html){
        Observable.create(new Observable.OnSubscribe<ArrayList<Item>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Item>> subscriber) {
                try {
                    subscriber.onNext(parseVideoItems(html));
                    subscriber.onCompleted();

                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<Item>>() {
                    @Override
                    public void call(ArrayList<Item> videoUrls) {
                        if (videoUrls.size()>0) {
                            TubeApp.broadcastRemoveWait();
                            synchronized (TubeWebView.class) {
                                pendingItems.addAll(videoUrls);
                            }
                            flushPendingItems();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

    }

    /**
     * For video_url, takes the text between the key and the next /","postfix":" marker; for
     * video_alt_url, the text up to the next /","video_alt_url_text" marker. It strips
     * backslashes, keeps what follows the get_file/1/ prefix from its first slash on, and prefixes
     * the fixed CDN base with %07d replaced by 0000001. The first is labeled 360 and the alternate
     * 720.
     */
    private static ArrayList<Item> parseMetaCafe(String html) {
        AppConfig.log("starting getMeta");
        ArrayList<Item> videoItems = new ArrayList<>();

        try {
            String quality[] = {"360", "720"};
            // The loop body never uses i, so both passes read the same text; Item.equals compares
            // URLs, so the contains checks keep each URL once.
            for (int i = 0; i < quality.length; i++) {
                String videoUrl = "";
                if ((html.contains("\"video_url\":\"")) & (html.contains("/\",\"postfix\":\""))) {
                     videoUrl = html.substring(html.indexOf("\"video_url\":\"") + "\"video_url\":\"".length(), html.indexOf("/\",\"postfix\":\"", html.indexOf("\"video_url\":\"") + 1));
                    AppConfig.log(videoUrl);
                    // Backslashes from JSON escaping are removed, so get_file\/1\/x\/clip.mp4
                    // becomes get_file/1/x/clip.mp4.
                    videoUrl = videoUrl.replace("\\", "").replace("\\", "").replaceAll("\\\\", "");
                    if (videoUrl.contains("http://www.metacafe.com/get_file/1/")) {
                        videoUrl = videoUrl.replace("http://www.metacafe.com/get_file/1/", "");
                        videoUrl = videoUrl.substring(videoUrl.indexOf("/"), videoUrl.length());
                        if (videoUrl.contains("%07d")) {
                            videoUrl = "http://cdn.metacafe.com/videos" + videoUrl.replace("%07d", "0000001");
                            AppConfig.log(videoUrl);
                            Item item = new Item();
                            item.quality=quality[0];
                            item.url=videoUrl;
                            item.fileName=FilenameUtils.getBaseName(videoUrl) + "_" + quality[0];
                            // Each size lookup goes over the network, which is why every parser
                            // here must run off the main thread.
                            item.size = Util.getRemoteFileSize(new URL(videoUrl));
                            if (!videoItems.contains(item)) {
                                videoItems.add(item);

                            }
                        }
                    }
                }
                if ((html.contains("\"video_alt_url\":\"")) & (html.contains("/\",\"video_alt_url_text\""))) {
                    videoUrl = html.substring(html.indexOf("\"video_alt_url\":\"") + "\"video_alt_url\":\"".length(), html.indexOf("/\",\"video_alt_url_text\"", html.indexOf("\"video_alt_url\":\"") + 1));
                    AppConfig.log(videoUrl);
                    videoUrl = videoUrl.replace("\\", "").replace("\\", "").replaceAll("\\\\", "");
                    if (videoUrl.contains("http://www.metacafe.com/get_file/1/")) {
                        videoUrl = videoUrl.replace("http://www.metacafe.com/get_file/1/", "");
                        videoUrl = videoUrl.substring(videoUrl.indexOf("/"), videoUrl.length());
                        if (videoUrl.contains("%07d")) {
                            videoUrl = "http://cdn.metacafe.com/videos" + videoUrl.replace("%07d", "0000001");
                            AppConfig.log(videoUrl);
                            Item item = new Item();
                            item.quality=quality[1];
                            item.url=videoUrl;
                            item.fileName=FilenameUtils.getBaseName(videoUrl) + "_" + quality[1];
                            item.size = Util.getRemoteFileSize(new URL(videoUrl));
                            if (!videoItems.contains(item)) {
                                videoItems.add(item);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            AppConfig.log("Excwption pars meta " + e);
        }
        return videoItems;
    }
    /**
     * Looks for each quality label in an escaped JSON block; any exception ends the whole loop and
     * returns the items found up to that point.
     */
    private static ArrayList<Item> parseDailymotion(String html) {
        ArrayList<Item> videoItems = new ArrayList<>();
        try {
            String quality[] = { "240","380","480","720", "1080"};
            for (int i = 0; i < quality.length; i++) {
                // The marker literal first has its backslashes stripped, then video/mp4 is escaped
                // again as video\/mp4, so for 480 it reads "480":[{"type":"video\/mp4","url":"
                // exactly as it appears in escaped JSON.
                String startMarker = "\"240\":[{\"type\":\"video\\/mp4\",\"url\":\"";
                startMarker = startMarker.replace("240", quality[i]);
                startMarker = startMarker.replace("\\", "");
                String endMarker = "\"}]";
                endMarker = endMarker.replace("\\", "");
                startMarker=startMarker.replace("video/mp4", "video\\/mp4");
                if ((html.contains(startMarker)) & (html.contains(endMarker))) {
                    // The URL is the text from the end of the start marker up to the next "}]
                    // found after the marker, with backslashes removed afterwards.
                    String videoUrl = html.substring(html.indexOf(startMarker) + startMarker.length(), html.indexOf(endMarker, html.indexOf(startMarker) + 1));
                    AppConfig.log("DM found " + videoUrl);
                    videoUrl = videoUrl.replace("\\", "");
                    videoUrl=videoUrl.replace("\\", "");
                    videoUrl=videoUrl.replaceAll("\\\\","");

                    Item item = new Item();
                    item.quality=quality[i];
                    item.url=videoUrl;
                    item.fileName=FilenameUtils.getBaseName(videoUrl) + "_" + quality[i];
                    item.size = Util.getRemoteFileSize(new URL(videoUrl));
                    videoItems.add(item);
                }
            }
        } catch (Exception ex) {
            AppConfig.log("Exception ex" +ex);
        }
        return videoItems;
    }
    /**
     * Expects the whole response to be JSON holding request.files.progressive, an array whose
     * entries give quality and url; a missing level only logs, and any exception, including a
     * non-JSON response or a failed size lookup, discards every item found so far.
     */
    private static ArrayList<Item> parseVimeoJson(String response) {
        ArrayList<Item> videoUrls = new ArrayList<>();
        try {
            final JSONObject jObj = new JSONObject(response);
            if (jObj.has("request")) {
                JSONObject jReq = jObj.getJSONObject("request");
                if (jReq.has("files")) {
                    JSONObject jFiles = jReq.getJSONObject("files");
                    if (jFiles.has("progressive")) {
                        JSONArray videoArray = jFiles.getJSONArray("progressive");
                        for (int i = 0; i < videoArray.length(); i++) {
                            JSONObject videoJson = videoArray.getJSONObject(i);
                            Item item = new Item();
                            item.quality=videoJson.getString("quality");
                            item.url=videoJson.getString("url");
                            item.fileName=FilenameUtils.getBaseName(videoJson.getString("url")) + "_" + item.quality;
                            item.size = Util.getRemoteFileSize(new URL(item.url));
                            videoUrls.add(item);
                        }
                    } else {
                        AppConfig.log("has no progressive json");
                    }
                } else {
                    AppConfig.log("has no files json");
                }
            } else {
                AppConfig.log("has no result json");
            }
        } catch (Exception e) {
            AppConfig.log("Exception parseVim" + e);
            videoUrls.clear();

        }
        return videoUrls;
    }
    /**
     * On an AsyncTask, adds the URL as an Item with empty quality for each video extension string
     * it contains, then flushes on the main thread in onPostExecute. Failures are logged and
     * flushing still runs.
     */
    private void scanUrlForMedia(String url) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                if (params[0] != null) {
                    try {
                        String mediaUrl = params[0];
                        ArrayList<String> exts = Util.getVideoExtensions();
                        FilenameUtils.getBaseName(Util.getBaseName(FilenameUtils.getName(mediaUrl)));

                        for (String videoEx : exts)
                            if (mediaUrl.contains(videoEx)) {
                                Item item = new Item();
                                item.quality="";
                                item.url=mediaUrl;
                                item.fileName=FilenameUtils.getBaseName(Util.getBaseName(FilenameUtils.getBaseName(mediaUrl)));
                                item.size = Util.getRemoteFileSize(new URL(item.url));
                                synchronized (TubeWebView.class) {
                                    pendingItems.add(item);
                                }
                            }
                    } catch (Exception e) {
                        AppConfig.log("Exception ex " + e);
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                flushPendingItems();
            }
        }.execute(url);

    }
    /**
     * Static synchronized, so it holds the class monitor the writers lock on. It reads the records
     * JSON once, queues every pending URL not found in that text, and then empties the list; a
     * title base Clip, a URL ending in /v/abc.mp4 and quality 720 give a name built from Clip, abc
     * and _720.
     */
    public synchronized static void flushPendingItems(){
        if (pendingItems.size()>0) {
            String baseTitle = getBaseTitle();
            String jsonRecord = JsonHelper.loadRecordsJson();
            for (Item item : pendingItems) {
                if (!jsonRecord.contains(item.url)) {
                    TubeApp.addWaitingDownload(item.url, Util.getBaseName(baseTitle) + Util.getBaseName(FilenameUtils.getBaseName(item.url)) + "_" + item.quality, item.size);

                }
            }
            AppConfig.log(pendingItems.size() + " links sent for waiting");
            pendingItems.clear();
            pendingItems=new ArrayList<>();
        }
    }
    /**
     * FilenameUtils.getBaseName drops any path and the last extension, so a title News.mp4 becomes
     * News and a/b.c becomes b.
     */
    private static String getBaseTitle(){
        return FilenameUtils.getBaseName(pageTitle);
    }
    /**
     * Runs each site parser whose marker substring is in the text, then a generic pass pairing
     * every URL from extractUrls with each non-image extension it contains. MalformedURLException
     * can escape only from the vimeo fallback and the generic pass, since the site parsers catch
     * their own exceptions.
     */
    public static ArrayList<Item> parseVideoItems(String html) throws MalformedURLException {
        ArrayList<Item> videoItems = new ArrayList<>();
        //facebook
        if (html.contains("data-store=") & html.contains("data-sigil=")) {
            int count = 0;
            int lastIndex = 0;
            while (lastIndex != -1) {
                lastIndex = html.indexOf("data-store=", lastIndex);
                if (lastIndex != -1) {
                    lastIndex += "data-store=".length();
                    count++;
                }
            }
            String fb = html;
            for (int i = 0; i < count; i++) {
                fb = fb.substring(fb.indexOf("data-store="));
                AppConfig.log("fb vid " + fb.substring(0, Math.max(0, fb.indexOf("data-sigil="))));
                fb = fb.substring("data-store=".length());

            }

        }
        //meta cafe
        if (html != null && html.contains("tacafe.com\\/get_file")) {
            ArrayList<Item> meta = parseMetaCafe(html);
            if (meta.size() == 0) {
                AppConfig.log("meta string was " + html);
            }
            AppConfig.log("meta vid size " + meta.size());
            if (meta.size() > 0)
                videoItems.addAll(meta);
        }
        //daily
        if (html.contains("ailymotio")) {
            ArrayList<Item> daily = parseDailymotion(html);
            AppConfig.log("daily vide size " + daily.size());
            if (daily.size() > 0)
                videoItems.addAll(daily);
        }
        //vimeo
        if (html.contains("vimeo")) {
            ArrayList<Item> vimeo = parseVimeoJson(html);
            if (vimeo.size() == 0) {
                ArrayList<String> vimStrings = extractUrls(html);
                for (int j = 0; j < vimStrings.size(); j++) {
                    Item item = new Item();
                    item.quality = "_" + j;
                    item.url = vimStrings.get(j);
                    item.fileName=Util.getBaseName(getBaseTitle()) +"_"+FilenameUtils.getBaseName(vimStrings.get(j));
                    item.size = Util.getRemoteFileSize(new URL(vimStrings.get(j)));
                    vimeo.add(item);
                }
            }
            if (vimeo.size() == 0) {
                AppConfig.log("viemo string was " + html);
            }
            AppConfig.log("vimeo vide size " + vimeo.size());
            if (vimeo.size() > 0)
                videoItems.addAll(vimeo);
        }

        //generic
        ArrayList<String> videoLinks= extractUrls(html);
        ArrayList<String> extentions = Util.getNonImageExtensions();

        for (String videoLink : videoLinks)
            for (String extention : extentions) {
                if (videoLink.contains(extention)) {
                    Item item = new Item();
                    // Quality is the data type with its DATA_ prefix removed and an underscore in
                    // front, so a type DATA_X gives _X.
                    item.quality= "_" +Util.getDataType(videoLink).replace("DATA_","");
                    item.url=videoLink;
                    item.fileName=FilenameUtils.getBaseName(videoLink);
                    item.size = Util.getRemoteFileSize(new URL(item.url));
                    videoItems.add(item);
                }
            }
            return videoItems;

    }
    /**
     * Equality and hashing use only url, so two items with the same link but different quality or
     * size count as equal, which the contains checks in parseMetaCafe depend on; String.valueOf
     * keeps a null url from throwing.
     */
    public static class Item{
        String quality;
        String url;
        String fileName;
        long size = 0L;

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && String.valueOf(url).equals(((Item) o).url);
        }

        @Override
        public int hashCode() {
            return String.valueOf(url).hashCode();
        }
    }
	/**
	 * Parses markup from params[0] on a background thread; it returns null on missing input or any
	 * failure, and onPostExecute then adds nothing.
	 */
	class ParseTaskOld extends AsyncTask<String, Void, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(String... params) {
			try {
                if (params != null && params[0] != null) {
                    return parseVideoItems(params[0]);
                }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Item> videoUrls) {
			super.onPostExecute(videoUrls);
			if (videoUrls != null) {
                synchronized (TubeWebView.class) {
                    pendingItems.addAll(videoUrls);
                }
                flushPendingItems();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

    /**
     * Exposed to page scripts as HTMLOUT; calls arrive on a WebView background thread, which
     * parseHtml tolerates because its work is moved to the io scheduler and its results to the
     * main thread.
     */
    public class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            onHtmlReceived(html);
        }
    }

    private void onHtmlReceived(String html){
       parseHtml(html);
    }

	/**
	 * Tracks title and icon, reports progress, and handles fullscreen video: on show it probes the
	 * view for a video URI and queues it, then attaches the view to the decor view in immersive
	 * landscape; on hide it restores the saved UI flags and orientation.
	 */
	public class AppWebChromeClient extends WebChromeClient implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
		public final String tag = AppWebChromeClient.class.getSimpleName();
		private WebChromeClient.CustomViewCallback customCallback;
		public Activity hostActivity;
		public String alertUrl;

		public AppWebChromeClient(Activity context) {
			hostActivity = context;
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Refreshes videoUri from the platform video proxy each time buffering progress is
            // reported.
            videoUri=Uri.parse(getProxyVideoUrl());
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onHideCustomView();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false leaves error handling to VideoView itself.
			return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
		}



		/**
		 * Confirms every alert without showing it and records the URL; returning true tells
		 * WebView the alert has been handled.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			alertUrl = url;
			result.confirm();
			return true;
		}

		/**
		 * Stores the padded icon, refreshes the tabs and writes the favicon to the cache by host.
		 */
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			titleInfo.setIcon(icon);
			controller.updateTabs();
			saveThumbnail(icon);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress < 5) {
				AppConfig.log("progress was " + newProgress);
			}
			controller.updateProgress(newProgress);
		}

		/**
		 * Only a non-empty title updates the static pageTitle used in download names; an empty one
		 * shows the no-title text and leaves pageTitle as it was. Pending items are flushed
		 * afterwards so they take the newly set title.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (!title.isEmpty()) {
				pageTitle = title;
				titleInfo.setTitle(title);
			} else {
				titleInfo.setTitle(activity.getString(R.string.no_title));
			}
			controller.updateTabs();
			controller.updateHistory(title, view.getUrl());
            flushPendingItems();

		}

		/**
		 * Removes the view, restores the saved flags and orientation, and tells WebView through
		 * the saved callback so the page leaves fullscreen; it is also reached from onCompletion
		 * and from onShowCustomView when a view is already shown.
		 */
		@Override
		public void onHideCustomView() {

			if (customView != null) {
				FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
				if (decorView != null) decorView.removeView(customView);
			}
			customView = null;
			getActivity().getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
			getActivity().setRequestedOrientation(savedOrientation);
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
			}
			customViewCallback = null;
		}

		/**
		 * A second show while a view is attached acts as a toggle and only hides. Otherwise a
		 * VideoView child gets this client as prepared, completion and error listener, and a
		 * SurfaceView child is probed by reflection when JavaScript is on.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (customView != null) {
				onHideCustomView();
			} else {
                detectVideoViewUri(view);
				if (view instanceof FrameLayout) {
					FrameLayout fl = (FrameLayout) view;
					View vv = fl.getFocusedChild();
					customCallback = callback;
					if (vv instanceof VideoView) {
						VideoView video = (VideoView) vv;
						video.setOnPreparedListener(this);
						video.setOnCompletionListener(this);
						video.setOnErrorListener(this);
					} else if (webView != null && webView.getSettings().getJavaScriptEnabled()) {
                        if (vv instanceof SurfaceView) {
                            videoUri = extractVideoUri(vv);
                            AppConfig.log("getVideoSurfaceViewUri"+extractVideoUri(vv));
                        }

                    }
				}
                if (videoUri != null)
                    queueDownload();
				customView = view;

				// State is saved before the view and flags change so onHideCustomView has values
				// to restore.
				savedUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
				savedOrientation = getActivity().getRequestedOrientation();
				customViewCallback = callback;
				FrameLayout decorView = (FrameLayout) getActivity().getWindow().getDecorView();
				decorView.addView(customView, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				// The flags hide the status and navigation bars in immersive mode and keep the
				// layout stable, so the video fills the screen; landscape is then requested
				// whatever the page asked for.
				getActivity().getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE);
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		}

		/**
		 * Delegates to the two-argument overload, ignoring requestedOrientation, so landscape is
		 * always used.
		 */
		@Override
		@Deprecated
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }
    }

	/**
	 * Watches navigation and every resource request: request URLs are matched against embed,
	 * player and media patterns and sent to fetchAndParse or scanUrlForMedia, each finished page's
	 * URL is fetched and parsed as well, and interceptedUrls is reset on every page start.
	 */
	public class AppWebViewClient extends WebViewClient {

		public final String tag = AppWebViewClient.class.getSimpleName();
		/**
		 * postScheduled allows at most one pending scale post at a time, and lastScale is the
		 * scale that post last recorded.
		 */
		private boolean postScheduled = false;
		private float lastScale = 0f;
		public Context context;
		String lastUrl="";

		public AppWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(WebView view,  WebResourceRequest request,    WebResourceError error) {
			super.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
		}

		/**
		 * Each loaded resource triggers TubeApp.broadcastRefresh and posts a probe of customView
		 * for a VideoView URI; without a custom view the probe fails quietly. The Handler binds to
		 * the calling thread's looper, the UI thread for this callback.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
            TubeApp.broadcastRefresh();
            Handler handler= new Handler();
             handler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                detectVideoViewUri(customView);
                 }
             },0);
			super.onLoadResource(view, url);
		}

        /**
         * Called on a WebView background thread for every request on Lollipop and later; segment
         * URLs ending in .ts are skipped. Embed and player URLs go to fetchAndParse once per page,
         * guarded by interceptedUrls, and any URL without dailymotion whose
         * Util.findMatchingExtension result is not .temp is scanned for media.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) {
                if (!request.getUrl().toString().endsWith(".ts")){
                    redirectIfYoutube(request.getUrl().toString());
                    if (request.getUrl().toString().contains(embedUrlPart) ||request.getUrl().toString().contains(playerUrlPart) ) {
                        if (!interceptedUrls.contains(request.getUrl().toString())) {
                            interceptedUrls.add(request.getUrl().toString());
                            AppConfig.log("intecepting  url " + request.getUrl().toString());
                            fetchAndParse(request.getUrl().toString());
                        }
                    }
                    // Matches player URLs on hosts whose text contains eo.com/video/; the older
                    // String overload also requires /config.
                    if (request.getUrl().toString().contains("player") & (request.getUrl().toString().contains("eo.com/video/"))) {
                        if (!interceptedUrls.contains(request.getUrl().toString())) {
                            interceptedUrls.add(request.getUrl().toString());
                            AppConfig.log("intecepting  url " + request.getUrl().toString());
                            fetchAndParse(request.getUrl().toString());
                        }
                    }
                    if (request.getUrl().toString().contains(".js")) {
                        AppConfig.log("intercepted url was " + request.getUrl().toString());
                    }
                    if (!request.getUrl().toString().contains("dailymotion")) {
                        if (!Util.findMatchingExtension(request.getUrl().toString()).equals(".temp")) {
                            AppConfig.log("intercepted url was 3 " + request.getUrl().toString());
                            scanUrlForMedia(request.getUrl().toString());
                        }
                    }


                }
            }



            // not super: its default hands the request to the String overload, which would scan it again
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Used before Lollipop. Unlike the request overload, the youtube check runs before the
            // .ts test, and any URL containing a video extension is also sent to fetchAndParse
            // once, the break stopping after the first new match.
            redirectIfYoutube(url);
            if (!url.endsWith(".ts")){
                if (url.contains(embedUrlPart) ||url.contains(playerUrlPart) ) {
                    if (!interceptedUrls.contains(url)) {

                        interceptedUrls.add(url);
                        AppConfig.log("intecepting  url " + url);
                    fetchAndParse(url);
                    }
                }
                if (url.contains("player") & (url.contains("eo.com/video/") & url.contains("/config"))) {
                    if (!interceptedUrls.contains(url)) {
                        interceptedUrls.add(url);
                        AppConfig.log("intecepting  url " + url);
                        fetchAndParse(url);
                    }
                }

                for (String extension : Util.getVideoExtensions()){
                    if (url.contains(extension)) {
                        if (!interceptedUrls.contains(url)){
                    	interceptedUrls.add(url);
                        AppConfig.log("intecepting  url " + url);
                        fetchAndParse(url);
                        break;}
                    }
                }



                if (!url.contains("dailymotion")) {
                    if (!Util.findMatchingExtension(url).equals(".temp")) {
                        scanUrlForMedia(url);
                        AppConfig.log("intercepted url was 3 " + url);

                    }
                }


            }
            // The default implementation returns null, so WebView loads the resource normally.
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Marks the page loaded, updates the URL bar only when the view is visible, sets the title
         * or the no-title text, and fetches the finished URL again with Jsoup, separately from the
         * WebView's own load, so its markup is parsed for links.
         */
        @Override
		public void onPageFinished(WebView view, String url) {
			AppConfig.log(tag, "onPageFinished: " + url);
            pageLoaded=true;
			if (view.isShown()) {
				controller.updateUrl(url, true);
				view.postInvalidate();
			}
			if ((view.getTitle() != null) && (!view.getTitle().isEmpty())) {
				titleInfo.setTitle(view.getTitle());
			} else {
				titleInfo.setTitle(activity.getString(R.string.no_title));
			}
			controller.updateTabs();
            fetchAndParse(url);
		}

		/**
		 * Resets per-page state: pageLoaded goes false, interceptedUrls is cleared so the new
		 * page's requests are fetched afresh, and the icon returns to the default until
		 * onReceivedIcon supplies one.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoaded=false;
			AppConfig.log(tag, "onPageStarted: URL - " + url + ", Bitmap: ");
            TubeApp.broadcastRemoveWait();
            interceptedUrls.clear();
			redirectIfYoutube(url);
			if (isWebViewShown()) {
				controller.updateUrl(url, false);
				controller.showActionBar();
			}

			titleInfo.setIcon(BitmapFactory.decodeResource(TubeApp.context.getResources(), R.drawable.ic_web_default));
			controller.updateTabs();
		}

		/**
		 * Only on KitKat and later with reflow on and the view shown: a change of more than 0.01
		 * from lastScale schedules a 100 ms post that records the new scale, so 1.00 to 1.005 is
		 * ignored while 1.00 to 1.5 is recorded.
		 */
		@Override
		public void onScaleChanged(final WebView view, float oldScale, final float newScale) {
			if (view.isShown() && narrowColumns && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (!postScheduled && Math.abs(lastScale - newScale) > 0.01f) {
					postScheduled = view.postDelayed(new Runnable() {
						@Override
						public void run() {
							lastScale = newScale;
							postScheduled = false;
						}
					}, 100);
				}

			}
		}

		/**
		 * The handler must be answered once; Yes calls proceed and the load continues, No calls
		 * cancel.
		 */
		@Override
		public void onReceivedSslError(WebView view, final @NonNull SslErrorHandler handler,
				SslError error) {
			final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
					activity, R.style.MyAlertDialogStyle);
			alertDialogBuilder.setTitle(activity.getString(R.string.warning));
			alertDialogBuilder.setMessage(activity.getString(R.string.certificate_error_msg))
					.setCancelable(true)
					.setPositiveButton(activity.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									handler.proceed();
								}
							})
					.setNegativeButton(activity.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									handler.cancel();
								}
							});
			android.app.AlertDialog alert = alertDialogBuilder.create();
			// every certificate error needs the user's consent
			alert.show();
		}

		/**
		 * Asks before reposting form data: Yes sends the resend message and No sends dontResend,
		 * each delivered to WebView's own target.
		 */
		@Override
		public void onFormResubmission(WebView view, final @NonNull Message dontResend,
				final Message resend) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
					R.style.MyAlertDialogStyle);
			builder.setTitle(activity.getString(R.string.resubmit));
			builder.setMessage(activity.getString(R.string.resubmit)).setCancelable(true)
					.setPositiveButton(activity.getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									resend.sendToTarget();
								}
							})
					.setNegativeButton(activity.getString(R.string.no),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dontResend.sendToTarget();

								}
							});
			AlertDialog resubmitDialog = builder.create();
			resubmitDialog.show();
		}

		/**
		 * Checks run in order: the youtube check lets WebView load the URL while tube.html is
		 * posted; incognito tabs and about: URLs stay in WebView; mailto opens an email intent and
		 * reloads; intent URLs are launched; the three social hosts stay in WebView; anything else
		 * goes to IntentUtils.handleUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (redirectIfYoutube(url)) {
				return false;
			}
			if (controller.isIncognito()) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			if (url.startsWith("about:")) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			if (url.startsWith("mailto:")) {
				MailTo mailTo = MailTo.parse(url);
				Intent emailIntent = Util.createEmailIntent(activity, mailTo.getTo(), mailTo.getSubject(),
						mailTo.getBody(), mailTo.getCc());
				activity.startActivity(emailIntent);
				view.reload();
				return true;
			}
			// The parsed intent gets CATEGORY_BROWSABLE and has its component and selector
			// cleared, so only activities accepting browsable links can receive it rather than one
			// named in the URL. True is returned even when no activity is found, so WebView never
			// tries to load the intent URL itself.
			if (url.startsWith("intent://")) {
				Intent intent = null;
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					// An unparsable intent URL returns false, leaving it to WebView.
					return false;
				}
				if (intent != null) {
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}

					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("FVDM", "ActivityNotFoundException");
					}
					return true;
				}
			} else if (url.contains("facebook.")) {
				return super.shouldOverrideUrlLoading(view, url);
			} else if (url.contains("instagram.")) {
				return super.shouldOverrideUrlLoading(view, url);
			} else if (url.contains("vine.")) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			return intentUtils.handleUrl(view, url);
		}
	}

    private static ArrayList<String> extractUrls(String input) {
        ArrayList<String> result = new ArrayList<String>();
        if (input != null) {
            ArrayList<String> extensions = Util.getNonImageExtensions();
            // The last character class leaves out . , ; : ! and ?, so punctuation that ends a
            // sentence is not kept as part of the URL.
            Pattern pattern = Pattern.compile(
                    "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]");
            Matcher matcher = pattern.matcher(input);
            while (matcher.find()) {
                String extracted = matcher.group();
                if (extracted.startsWith("(") && extracted.endsWith(")")) {
                    extracted = extracted.substring(1, extracted.length() - 1);
                }
                if (!result.contains(extracted)) {
                    for (String extension : extensions) {
                        if (extracted.contains(extension)) {
                            result.add(extracted);
                            break;
                        }
                    }
                }
            }


            Pattern pattern2 = Pattern
                    .compile("\\(?\\b(https?://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]");
            Matcher matcher2 = pattern.matcher(input);
            while (matcher2.find()) {
                String extracted = matcher2.group();
                if (extracted.startsWith("(") && extracted.endsWith(")")) {
                    extracted = extracted.substring(1, extracted.length() - 1);
                }
                if (!result.contains(extracted)) {
                    for (String extension : extensions) {
                        if (extracted.contains(extension)) {
                            result.add(extracted);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

	/**
	 * Holds a tab's display title and icon, starting with the new-tab text and the default icon; a
	 * null favicon falls back to the default icon and a null title is stored as empty text.
	 */
	public class Title {
		private final Bitmap defaultIcon;
		private Bitmap icon;
		private String title;

		public Title(Context context, boolean incognito) {
			defaultIcon = BitmapFactory.decodeResource(TubeApp.context.getResources(), R.drawable.ic_web_default);
			icon = defaultIcon;
			title = activity.getString(R.string.new_tab);
		}

		public void setIcon(Bitmap favicon) {
			if (favicon == null) {
				icon = defaultIcon;
			} else {
				// Incoming favicons are passed through Util.padBitmap before being stored.
				icon = Util.padBitmap(favicon);
			}
		}

		public void setTitle(String title) {
			if (title == null) {
				this.title = "";
			} else {
				this.title = title;
			}
		}

		public String getTitle() {
			return title;
		}

		public Bitmap getIcon() {
			return icon;
		}
	}
    /**
     * Downloads params[0] with Jsoup in the background and hands the body to parseHtml; on failure
     * the body is null and only the localized message, if any, is logged.
     */
    class FetchWebsiteDataOld extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String webContent = null;
            try {
                webContent = Jsoup.connect(params[0]).ignoreContentType(true).execute().body();
            } catch (Exception e) {
                if (e.getLocalizedMessage() != null) {
                    AppConfig.log(e.getLocalizedMessage());
                }
            }
            return webContent;
        }

        @Override
        protected void onPostExecute(String html) {

            parseHtml(html);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }


    /**
     * A double tap clears longPressAllowed so the press that follows it does not fire the
     * controller's long-press action; the next show-press allows it again.
     */
    class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

		private boolean longPressAllowed = true;

		private CustomGestureListener() {
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (longPressAllowed)
				controller.onLongPress();
		}

		@Override
		public void onShowPress(MotionEvent e) {
			longPressAllowed = true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			longPressAllowed = false;
			return false;
		}
	}

	/**
	 * Observes touches to drive the action bar and always returns false, so the WebView still
	 * handles scrolling and clicks itself.
	 */
	class TouchListener implements View.OnTouchListener {

		float downY, currentY;
		int action;

		private TouchListener() {
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, @NonNull MotionEvent event) {

			if (v != null) {
				// Focus is requested on touch so key input reaches the page.
				if (!v.hasFocus())
					v.requestFocus();

				action = event.getAction();
				currentY = event.getY();

				if (action == MotionEvent.ACTION_DOWN) {
					downY = currentY;
				} else if (action == MotionEvent.ACTION_UP) {
					// vertical swipe distance decides which bar action to take
					float yDiff = currentY - downY;
					// Checks run from largest to smallest: a downward drag past the large
					// threshold near the top shows the bar, a shorter one near the top calls
					// onShortPullDown, and an upward drag past the large threshold hides it. If
					// dpToPx gives 30 px for 10 dp and 15 px for 5 dp, a 40 px pull at scroll 0
					// shows the bar, 20 px calls onShortPullDown, and -40 px hides it.
					if (yDiff > scrollThresholdLarge && v.getScrollY() < scrollThresholdLarge) {
						controller.showActionBar();
					} else if (yDiff > scrollThresholdSmall && v.getScrollY() < scrollThresholdSmall) {
						controller.onShortPullDown();
					} else if (yDiff < -scrollThresholdLarge) {
						controller.hideActionBar();
					}
					downY = 0;
				}
				// Every event also goes to the gesture detector, which drives
				// CustomGestureListener.
				gestureDetector.onTouchEvent(event);
			}
			return false;
		}
	}

}
