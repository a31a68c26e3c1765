/*
 * Robolectric tests that drive the downloads list, the download service, the NewUrl share screen
 * and the clipboard watcher against a local HTTP server, checking rows, stored records, files,
 * notifications and started intents. setUp clears the static Maps.tasks registry, resets
 * TubeApp.active and starts a threaded server that serves BODY, answers 404 for gone.mp4 and
 * trickles the first slow.mp4 request. tearDown cancels every registered task before stopping the
 * server. Static helpers bind one DownloadService instance into the activity, pump the main
 * looper, poll conditions, find list rows by title and read record status from JsonHelper. A
 * download moves from TubeApp.addWaitingDownload through a row's button to a service intent that
 * the test hands to onStartCommand itself.
 */
package com.torronex.tube.video.downloader.down;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torronex.tube.video.downloader.ApplicationStartActivity;
import com.torronex.tube.video.downloader.NewUrl;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.WebActivity;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.services.ClipboardDetectService;
import com.torronex.tube.video.downloader.services.DownloadService;
import com.matsuhiro.android.download.Maps;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads list, download engine, NewUrl, clipboard detection. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * 200 000 bytes filled with a repeating pattern, so a truncated or shifted file fails the
     * byte-array comparisons.
     */
    static final byte[] BODY = new byte[200_000];
    static { for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31); }

    Application app;
    HttpServer server;
    String base;
    /**
     * Static because browser() is static; it holds the instance bound into the latest browser, so
     * download() can pass it start commands.
     */
    static DownloadService service;
    /**
     * Counts requests for slow.mp4; only hit 0 trickles, and the pause test expects exactly two
     * hits in all.
     */
    final AtomicInteger slowHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Maps.tasks and TubeApp.active are static, so clearing them keeps tasks and the busy flag
        // left by an earlier test out of this one.
        Maps.tasks.clear();
        TubeApp.active = false;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets a trickling slow.mp4 transfer run alongside other requests instead of
        // blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try (OutputStream out = ex.getResponseBody()) {
                if (path.endsWith("/gone.mp4")) {
                    // Length -1 sends no body; the try-with-resources closes the stream, which
                    // ends the exchange.
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.sendResponseHeaders(200, BODY.length);
                // the first request for slow.mp4 trickles for ~5 s, long enough to pause it
                boolean slow = path.endsWith("/slow.mp4") && slowHits.getAndIncrement() == 0;
                // 200 000 bytes in 4000-byte steps makes 50 writes; in slow mode each one is
                // flushed, so the file grows in visible steps while it is being paused.
                for (int i = 0; i < BODY.length; i += 4000) {
                    out.write(BODY, i, Math.min(4000, BODY.length - i));
                    if (slow) { out.flush(); Thread.sleep(100); }
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Tasks still running are cancelled, so their threads stop writing before the next test
        // clears the registry.
        for (com.matsuhiro.android.download.DownloadTask t : Maps.tasks.values()) t.cancel();
        server.stop(0);
    }

    // ---- helpers shared with DownloadRulesTest ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 s and fails with "timed out"; between checks it runs main-looper
        // work, so broadcasts and UI updates posted by worker threads take effect.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** The browser with DownloadService bound (the bound instance is kept in {@link #service}). */
    static WebActivity browser(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built and created by hand, and its binder is registered, so the
        // activity's bindService receives this same instance.
        service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        WebActivity b = Robolectric.buildActivity(ApplicationStartActivity.class, intent).setup().get();
        idle();
        return b;
    }

    static Intent downloadsIntent() {
        // The "downloads" extra opens the list; the tests below expect the recycler to be visible
        // and the browser pane hidden.
        return new Intent(RuntimeEnvironment.getApplication(), ApplicationStartActivity.class).putExtra("downloads", true);
    }

    /** The next service intent with SERVICE_ACTION, or null. */
    static Intent serviceIntent() {
        Intent i;
        // Pending started-service intents are consumed while searching, and those with other
        // actions are dropped, so later calls see only newer intents.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (MyIntents.SERVICE_ACTION.equals(i.getAction())) return i;
        return null;
    }

    /** A loopback URL on a port nobody listens on. */
    static String refused(String path) throws Exception {
        // Binding port 0 takes a free port, and closing the socket frees it again, so a connection
        // to that port is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        return "http://127.0.0.1:" + closed.getLocalPort() + path;
    }

    static View row(DownloadActivity a, String title) {
        // The recycler's first child holds lines, each line holds containers, and the item view is
        // the first child of each container; the match is on exact title text, and null means no
        // such row.
        ViewGroup rows = (ViewGroup) a.recyclerView.getChildAt(0);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup line = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < line.getChildCount(); c++) {
                View item = ((ViewGroup) line.getChildAt(c)).getChildAt(0);
                if (title.equals(text(item, R.id.title))) return item;
            }
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String status(String url) throws Exception {
        // Records are reloaded on every call, so the result follows what the service has saved; it
        // is null when no record has that URL.
        for (DownloadItem item : JsonHelper.loadDownloadItems())
            if (item.getUrl().equals(url)) return item.getStatus();
        return null;
    }

    /** Long press on the row, then taps the menu entry (0 redownload ... 4 pause/resume). */
    static AlertDialog menu(DownloadActivity a, String title, int which) {
        // The long press on R.id.relative opens the entry sheet, which Robolectric reports as the
        // latest AlertDialog.
        row(a, title).findViewById(R.id.relative).performLongClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sheet).clickOnItem(which);
        idle();
        return sheet;
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Queues url as the browser's page parser does, then taps the row's download button. */
    void download(WebActivity b, String url, String name) {
        // The queued entry appears as a row named name + ".mp4"; its download button makes the
        // activity start the service, and since Robolectric only records that start, the intent is
        // handed to the bound instance here.
        TubeApp.addWaitingDownload(url, name, 0);
        idle();
        row(b, name + ".mp4").findViewById(R.id.download).performClick();
        idle();
        service.onStartCommand(serviceIntent(), 0, 1);
        idle();
    }

    @Test
    public void downloadsListShowsRowsOpensFilesAndRemovesWithFile() throws Exception {
        File dir = new File(TubeApp.getDownloadDir(app));
        File clip = new File(dir, "clip.mp4");
        FileUtils.writeByteArrayToFile(clip, new byte[2000]);
        // A completed record and one at 500 of 2000 bytes, which the list shows as 25%.
        JsonHelper.saveDownload(1, base + "/clip.mp4", "clip", ".mp4", "DATA_VIDEO", dir.getPath(), "STATUS_COMPLETED", 2000, 2000);
        JsonHelper.saveDownload(2, base + "/song.mp3", "song", ".mp3", "DATA_AUDIO", dir.getPath(), "STATUS_IN_PROGRESS", 500, 2000);
        WebActivity b = browser(downloadsIntent());

        assertEquals(View.VISIBLE, b.findViewById(R.id.recycler).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.browser_pane).getVisibility());
        View done = row(b, "clip.mp4"), running = row(b, "song.mp3");
        assertEquals(dir.getPath(), text(done, R.id.download_path));
        // 2000 bytes show as "2.00 kB", so a kB here is 1000 bytes.
        assertEquals("2.00 kB/2.00 kB", text(done, R.id.size_speed));
        assertEquals("Completed", text(done, R.id.status));
        assertEquals(View.VISIBLE, done.findViewById(R.id.stat_icon).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.progress).getVisibility());
        assertEquals("Downloading", text(running, R.id.status));
        assertEquals("25%", text(running, R.id.stat_title));
        assertEquals(View.VISIBLE, running.findViewById(R.id.progress).getVisibility());

        // a tap on a completed row opens the file with its MIME type
        done.findViewById(R.id.relative).performClick();
        // The started intent wraps the view intent in EXTRA_INTENT, which carries the file URI and
        // the type "video/mp4".
        Intent open = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(clip), open.getData());
        assertEquals("video/mp4", open.getType());

        // receiver: ADD_WAIT adds a queued row and broadcasts the waiting count, DOWNLOAD_TOAST toasts
        final int[] count = {-1};
        // Records the COUNT extra of each MAIN_ACTION broadcast; -1 means none has arrived.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent i) {
                        count[0] = i.getIntExtra(MyIntents.COUNT, -1);
                    }
                }, new android.content.IntentFilter(MyIntents.MAIN_ACTION));
        // The queued row has a visible download button, and the waiting count broadcast goes to 1;
        // after REMOVE_WAIT it goes back to 0.
        TubeApp.addWaitingDownload(base + "/a/movie.avi", "movie", 0);
        idle();
        View queued = row(b, "movie.avi");
        assertEquals("Queued", text(queued, R.id.status));
        assertEquals(View.VISIBLE, queued.findViewById(R.id.download).getVisibility());
        assertEquals(1, count[0]);
        TubeApp.broadcastDataChanged();
        idle();
        assertEquals("New download added", ShadowToast.getTextOfLatestToast());
        // REMOVE_WAIT rebuilds the list from the records: the queued row goes
        TubeApp.broadcastRemoveWait();
        idle();
        assertNull(row(b, "movie.avi"));
        assertEquals(0, count[0]);

        // long press -> remove and delete: record, row and file go
        menu(b, "clip.mp4", 3);
        confirm();
        await(() -> JsonHelper.getRecord(1) == null && !TubeApp.active);
        idle();
        assertFalse(clip.exists());
        assertNull(row(b, "clip.mp4"));
        assertNotNull(row(b, "song.mp3"));
    }

    @Test
    public void menuSendsAndRedownloadsTheStoredFileAndTheListStopsAtDestroy() throws Exception {
        File dir = new File(TubeApp.getDownloadDir(app));
        FileUtils.writeByteArrayToFile(new File(dir, "clip.mp4"), BODY);
        JsonHelper.saveDownload(1, base + "/clip.mp4", "clip", ".mp4", "DATA_VIDEO", dir.getPath(), "STATUS_COMPLETED", BODY.length, BODY.length);
        // Built here instead of through browser() to keep the ActivityController, which the end of
        // the test uses to destroy the screen.
        service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        ActivityController<ApplicationStartActivity> screen =
                Robolectric.buildActivity(ApplicationStartActivity.class, downloadsIntent()).setup();
        idle();
        WebActivity b = screen.get();

        // send: the stream is a URI the receiving app can read the file from
        menu(b, "clip.mp4", 1);
        // The EXTRA_STREAM URI must open through the content resolver and yield exactly BODY.
        Intent send = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(BODY, org.apache.commons.io.IOUtils.toByteArray(in));
        }
        // redownload keeps the data type of the stored extension
        menu(b, "clip.mp4", 0);
        // Entry 0 sends a service intent whose DATA_TYPE is taken from the stored ".mp4"
        // extension.
        assertEquals("DATA_VIDEO", serviceIntent().getStringExtra(MyIntents.DATA_TYPE));

        // the minute reload ends with the screen
        final int[] counts = {0};
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent i) {
                        counts[0]++;
                    }
                }, new android.content.IntentFilter(MyIntents.MAIN_ACTION));
        // After destroy, the looper clock is moved three minutes ahead; any repeating reload that
        // outlived the screen would broadcast MAIN_ACTION and raise the count.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        assertEquals(0, counts[0]);
    }

    @Test
    public void downloadEngineFetchesFailsPausesResumesAndRemoves() throws Exception {
        WebActivity b = browser(downloadsIntent());
        File dir = new File(TubeApp.getDownloadDir(app));

        download(b, base + "/v/clip.mp4", "clip");
        assertNull(row(b, "clip.mp4"));   // the queued row leaves the list once started
        // The row comes back only once the service reports progress or completion, so both the
        // record and the row are awaited.
        await(() -> "STATUS_COMPLETED".equals(status(base + "/v/clip.mp4")) && row(b, "clip.mp4") != null);
        assertArrayEquals(BODY, FileUtils.readFileToByteArray(new File(dir, "clip.mp4")));
        assertEquals("Completed", text(row(b, "clip.mp4"), R.id.status));
        // Notification id 1 summarises completed downloads, and its content intent sets
        // "downloads", so a tap reopens the list.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1 Completed"));
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("downloads", false));

        // 404 and a refused connection end failed, with no file
        String refused = refused("/x/nope.mp4");
        download(b, base + "/v/gone.mp4", "gone");
        download(b, refused, "nope");
        // Failure is stored as "DATA_STATUS_ERROR", unlike the "STATUS_" names of the other
        // states, and both rows read "Failed".
        await(() -> "DATA_STATUS_ERROR".equals(status(base + "/v/gone.mp4"))
                && "DATA_STATUS_ERROR".equals(status(refused)));
        await(() -> row(b, "gone.mp4") != null && row(b, "nope.mp4") != null);
        assertEquals("Failed", text(row(b, "gone.mp4"), R.id.status));
        assertEquals("Failed", text(row(b, "nope.mp4"), R.id.status));
        assertFalse(new File(dir, "gone.mp4").exists());

        // pause stops the running task; resume starts a new one that completes
        File slow = new File(dir, "slow.mp4");
        download(b, base + "/v/slow.mp4", "slow");
        // The trickled first response keeps the task running for about 5 s, long enough to reach
        // Downloading and be paused.
        await(() -> row(b, "slow.mp4") != null && "Downloading".equals(text(row(b, "slow.mp4"), R.id.status)));
        menu(b, "slow.mp4", 4);
        assertEquals("STATUS_PAUSED", status(base + "/v/slow.mp4"));
        assertEquals("Paused", text(row(b, "slow.mp4"), R.id.status));
        // The first sleep lets any write already under way finish; after that the size must stay
        // the same for 400 ms and stay below the full body.
        Thread.sleep(300);
        long size = slow.length();
        Thread.sleep(400);
        assertEquals(size, slow.length());
        assertTrue(size < BODY.length);
        menu(b, "slow.mp4", 4);
        await(() -> "STATUS_COMPLETED".equals(status(base + "/v/slow.mp4")));
        assertArrayEquals(BODY, FileUtils.readFileToByteArray(slow));
        // Two hits in all mean that resume made exactly one more request, which the server
        // answered at full speed.
        assertEquals(2, slowHits.get());

        // remove: the record and row go, the file stays
        menu(b, "clip.mp4", 2);
        confirm();
        assertNull(row(b, "clip.mp4"));
        assertNull(status(base + "/v/clip.mp4"));
        assertTrue(new File(dir, "clip.mp4").exists());
    }

    NewUrl newUrl(String text) {
        // A plain-text share intent with the URL in EXTRA_TEXT, addressed to NewUrl.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(NewUrl.class, send.setClass(app, NewUrl.class)).setup().get();
    }

    @Test
    public void newUrlFromSharedTextStartsTheDownload() throws Exception {
        while (shadowOf(app).getNextStartedService() != null) ;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(base + "/m/song.mpeg"), "audio/mpeg");
        // The manifest must route an audio/mpeg view intent to NewUrl.
        assertEquals(NewUrl.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        NewUrl a = newUrl(base + "/m/song.mpeg");
        assertEquals(base + "/m/song.mpeg", ((EditText) a.findViewById(R.id.edit_add_url)).getText().toString());
        // The name field is prefilled with the URL's last path segment, extension included.
        assertEquals("song.mpeg", ((EditText) a.findViewById(R.id.add_name)).getText().toString());
        a.findViewById(R.id.ok).performClick();
        assertTrue(a.isFinishing());
        Intent start = serviceIntent();
        assertNotNull(start);
        assertEquals("a guessed name keeps one extension", "song.mpeg", start.getStringExtra(MyIntents.NAME));
        // The start intent is passed straight to a fresh service, and the file lands in the
        // download dir under the NAME from that intent.
        DownloadService s = Robolectric.buildService(DownloadService.class, start).create().get();
        s.onStartCommand(start, 0, 1);
        File file = new File(TubeApp.getDownloadDir(app), "song.mpeg");
        await(() -> "STATUS_COMPLETED".equals(status(base + "/m/song.mpeg")));
        assertArrayEquals(BODY, FileUtils.readFileToByteArray(file));

        // Empty text and text that is not a URL both close the screen without starting any
        // service.
        for (String bad : new String[]{"", "not a url"}) {
            NewUrl n = newUrl(bad);
            n.findViewById(R.id.ok).performClick();
            assertTrue(n.isFinishing());
            assertNull(serviceIntent());
        }
    }

    @Test
    public void copiedMediaUrlOpensNewUrlPrefilled() throws Exception {
        boolean started = false;
        Intent i;
        // TubeApp's startup queues a start of ClipboardDetectService; the loop scans every pending
        // service intent for it.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            started |= new ComponentName(app, ClipboardDetectService.class).equals(i.getComponent());
        assertTrue("TubeApp starts the clipboard service while the setting is on", started);
        ServiceController<ClipboardDetectService> service =
                Robolectric.buildService(ClipboardDetectService.class).create().startCommand(0, 1).startCommand(0, 2);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

        clipboard.setPrimaryClip(ClipData.newPlainText("t", "just some words"));
        idle();
        // Copied text that is not a media URL opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        String url = base + "/media/clip.mp4";
        clipboard.setPrimaryClip(ClipData.newPlainText("t", url));
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, NewUrl.class), open.getComponent());
        assertNull("a second start command watches once", shadowOf(app).getNextStartedActivity());
        NewUrl a = Robolectric.buildActivity(NewUrl.class, open).setup().get();
        assertEquals(url, ((EditText) a.findViewById(R.id.edit_add_url)).getText().toString());
        assertEquals("clip.mp4", ((EditText) a.findViewById(R.id.add_name)).getText().toString());

        // Once the service is destroyed, copying the same URL again must open nothing.
        service.destroy();
        clipboard.setPrimaryClip(ClipData.newPlainText("t", url));
        idle();
        assertNull("a stopped service watches no more", shadowOf(app).getNextStartedActivity());
    }
}
