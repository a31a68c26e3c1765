/*
 * Checks the download rules under Robolectric: what TubeApp.addWaitingDownload broadcasts for a
 * URL and title, how JsonHelper saves, replaces, deletes and loads records, how
 * StatusAscComparator orders rows and how items match by URL, how the adapter's filter narrows the
 * list, and which menu entries each status offers. Each test starts with Maps.tasks empty and
 * TubeApp.active false, and any task still in Maps.tasks is cancelled afterwards. Helpers such as
 * idle, refused, browser, text, row, menu and serviceIntent come in through the static import of
 * DownloadJobsTest. act drives one menu entry and reads back which action ran from what it started
 * or changed.
 */
package com.torronex.tube.video.downloader.down;

import static com.torronex.tube.video.downloader.down.DownloadJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.matsuhiro.android.download.DownloadTask;
import com.matsuhiro.android.download.Maps;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.WebActivity;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.services.DownloadService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules the downloads rest on: queued items, the JSON records, list order, the menu's allowed actions. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Maps.tasks is static, so tasks registered by an earlier test would otherwise remain and
        // make act report "resume" for a row.
        Maps.tasks.clear();
        TubeApp.active = false;
    }

    @After
    public void tearDown() {
        // Cancels every task still registered, such as those a menu action started, so none keeps
        // running into the next test.
        for (DownloadTask t : Maps.tasks.values()) t.cancel();
    }

    @Test
    public void addWaitingDownloadFilesMediaByExtension() throws Exception {
        final List<DownloadItem> got = new ArrayList<>();
        // Collects the DownloadItem of each ADD_WAIT broadcast in arrival order, so got.get(i)
        // belongs to the i-th call that produced one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add((DownloadItem) i.getParcelableExtra(MyIntents.DATA));
            }
        }, new IntentFilter(MyIntents.ADD_WAIT));
        // The canonical path is used because the expected paths below are compared as plain
        // strings.
        String dir = new File(TubeApp.getDownloadDir(app)).getCanonicalPath() + File.separator;
        // taken.mp4 exists before the fifth request, so that request must pick a different name.
        new File(dir, "taken.mp4").createNewFile();

        // The title names the file and the URL's extension picks the type: the query string after
        // song.mp3 and the ../ parts of the second title do not reach the name, and page.html is
        // expected to produce no broadcast.
        TubeApp.addWaitingDownload("http://h.test/v/clip.mp4", "Page clip", 0);
        TubeApp.addWaitingDownload("http://h.test/a/song.mp3?x=1", "../../elsewhere/song", 4096);
        TubeApp.addWaitingDownload("http://h.test/i/pic.png", "pic", 0);
        TubeApp.addWaitingDownload("http://h.test/t/file.torrent", "file", 0);
        TubeApp.addWaitingDownload("http://h.test/v/taken.mp4", "taken", 0);
        TubeApp.addWaitingDownload("http://h.test/page.html", "page", 0);
        // LocalBroadcastManager delivers through the main thread, so the queue is run before
        // anything is counted.
        idle();

        // Five broadcasts for six calls: page.html adds nothing, and taken.mp4 lands at index 4.
        assertEquals(5, got.size());
        String[][] want = {
                {"DATA_VIDEO", ".mp4", "Page clip", dir + "Page clip.mp4"},
                {"DATA_AUDIO", ".mp3", "song", dir + "song.mp3"},
                {"DATA_IMAGE", ".png", "pic", dir + "pic.png"},
                {"DATA_OTHER", ".torrent", "file", dir + "file.torrent"}};
        for (int i = 0; i < want.length; i++) {
            DownloadItem item = got.get(i);
            assertArrayEquals(want[i], new String[]{item.getType(), item.getExt(), item.getFilename(), item.getPath()});
            assertEquals("DATA_STATUS_WAITING", item.getStatus());
        }
        assertEquals("http://h.test/a/song.mp3?x=1", got.get(1).getUrl());
        // The size given to addWaitingDownload is kept as is: 4096 here, and 0 for the first clip.
        assertEquals(4096, got.get(1).getTotalBytes());
        assertEquals(0, got.get(0).getTotalBytes());
        // a name already on disk gets a time stamp before the extension
        assertTrue(got.get(4).getPath().matches(".*/taken_\\d+\\.mp4"));
    }

    @Test
    public void jsonRecordsRoundTripToRows() throws Exception {
        // Record 7 is saved with 250 of 1000 bytes downloaded.
        JsonHelper.saveDownload(7, "http://h.test/clip.mp4", "clip", ".mp4", "DATA_VIDEO", "/dl", "STATUS_IN_PROGRESS", 250, 1000);
        JSONObject record = JsonHelper.getRecord(7);
        // The stored record keeps the filename under "dash" and the extension under ".json", and
        // these keys are checked as they stand.
        assertEquals("clip", record.getString("dash"));
        assertEquals(".mp4", record.getString(".json"));

        // Loading rebuilds the item from the record, with progress 250 * 100 / 1000 = 25.
        DownloadItem item = JsonHelper.loadDownloadItems().get(0);
        assertEquals("clip.mp4", item.getFilename() + item.getExt());
        assertEquals(Arrays.asList(7L, "http://h.test/clip.mp4", "DATA_VIDEO", "/dl", "STATUS_IN_PROGRESS", 250L, 1000L, 25),
                Arrays.asList(item.getId(), item.getUrl(), item.getType(), item.getPath(), item.getStatus(),
                        item.getDownloadedBytes(), item.getTotalBytes(), item.getProgress()));

        // saveRecord replaces the record of that id
        record.put("data_status", "STATUS_COMPLETED").put("data_downloaded", 1000);
        // Saving a record whose id already exists replaces that record instead of adding a second
        // one.
        JsonHelper.saveRecord(record);
        List<DownloadItem> items = JsonHelper.loadDownloadItems();
        assertEquals(1, items.size());
        assertEquals("STATUS_COMPLETED", items.get(0).getStatus());
        // After the edit, 1000 of 1000 bytes gives progress 100.
        assertEquals(100, items.get(0).getProgress());

        JsonHelper.saveDownload(8, "http://h.test/b.mp3", "b", ".mp3", "DATA_AUDIO", "/dl", "STATUS_QUEUED", 0, 0);
        // Once 7 is deleted only record 8 is left, and its total of 0 bytes gives progress 0
        // rather than an error.
        JsonHelper.deleteRecord(7);
        assertNull(JsonHelper.getRecord(7));
        assertEquals(0, JsonHelper.loadDownloadItems().get(0).getProgress());
        assertEquals(1, JsonHelper.loadDownloadItems().size());

        // a record missing a field drops the whole store
        Util.writeStringToFile(TubeApp.dataFile, "{\"9\":{\"_id\":9}}");
        // Loading a store with an incomplete record returns no items and removes the file, and
        // loadRecordsJson then gives "{}".
        assertTrue(JsonHelper.loadDownloadItems().isEmpty());
        assertFalse(TubeApp.dataFile.exists());
        assertEquals("{}", JsonHelper.loadRecordsJson());
    }

    /**
     * Each item gets a URL built from its status and timestamp, so items stay distinct under the
     * URL-based equality tested below.
     */
    static DownloadItem item(String status, long timestamp) {
        DownloadItem item = new DownloadItem();
        item.setStatus(status);
        item.setTimestamp(timestamp);
        item.setUrl("http://h.test/" + status + timestamp);
        return item;
    }

    @Test
    public void listOrderAndSameUrlRule() {
        DownloadItem done = item("STATUS_COMPLETED", 1), running = item("STATUS_IN_PROGRESS", 2),
                waiting = item("DATA_STATUS_WAITING", 9), failed = item("STATUS_FAILED", 5), queued = item("STATUS_QUEUED", 3);
        List<DownloadItem> list = new ArrayList<>(Arrays.asList(done, running, waiting, failed, queued));
        // Timestamps 1, 2, 9, 5 and 3 give no such order, so the sort ranks by status first:
        // queued, failed, waiting, in progress, completed.
        Collections.sort(list, new DownloadItem.StatusAscComparator());
        assertEquals(Arrays.asList(queued, failed, waiting, running, done), list);

        // rows are matched by URL alone, so an update for the same URL finds its row
        DownloadItem update = item("STATUS_COMPLETED", 7);
        update.setUrl(failed.getUrl());
        update.setId(42);
        // indexOf finds failed's slot, index 1, even though the update's id and status differ from
        // failed's.
        assertEquals(1, list.indexOf(update));
        assertNotEquals(queued, update);
        // equal items hash alike, so a set holds one row per URL
        assertEquals(1, new HashSet<>(Arrays.asList(update, failed)).size());

        // completed and running items each keep time order, whichever is compared first
        DownloadItem doneBefore = item("STATUS_COMPLETED", 0), runningAfter = item("STATUS_IN_PROGRESS", 4);
        DownloadItem.StatusAscComparator byStatus = new DownloadItem.StatusAscComparator();
        // Traced pairs: doneBefore (0) against done (1) gives -1 and the reverse gives 1; running
        // (2) against runningAfter (4) gives -1 and the reverse gives 1.
        assertEquals(Arrays.asList(-1, 1, -1, 1), Arrays.asList(byStatus.compare(doneBefore, done),
                byStatus.compare(done, doneBefore), byStatus.compare(running, runningAfter), byStatus.compare(runningAfter, running)));
    }

    @Test
    public void filterStartsFromTheWholeList() {
        List<DownloadItem> list = new ArrayList<>();
        for (String name : new String[]{"clip", "song", "clap"}) {
            DownloadItem item = item("STATUS_COMPLETED", 1);
            item.setFilename(name);
            item.setUrl("http://h.test/" + name);
            list.add(item);
        }
        // The adapter holds three completed items, named clip, song and clap.
        DownloadsAdapter adapter = new DownloadsAdapter(list, app);
        DownloadsAdapter.ItemsFilter filter = (DownloadsAdapter.ItemsFilter) adapter.getFilter();
        String[] typed = {"cl", "s", ""};
        int[] shown = {2, 1, 3};
        for (int i = 0; i < typed.length; i++) {
            // Each result is published right after filtering: "cl" keeps clip and clap (2), then
            // "s" keeps song (1), which is not among the previous two, and "" restores all 3.
            filter.publishResults(typed[i], filter.performFiltering(typed[i]));
            assertEquals(typed[i], shown[i], adapter.getItemCount());
        }
    }

    @Test
    public void aRecordMissingAFieldCostsOnlyItself() throws Exception {
        // The service is built through Robolectric so that its listener exists for the
        // DownloadTask below.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        JsonHelper.saveDownload(2, "http://h.test/b.mp4", "b", ".mp4", "DATA_VIDEO", "/dl", "STATUS_COMPLETED", 100, 100);
        // saved with no folder, so the record has no data_path
        JsonHelper.saveDownload(1, "http://h.test/a.mp4", "a", ".mp4", "DATA_VIDEO", null, "STATUS_IN_PROGRESS", 10, 100);
        // Record 1 was saved without a folder; notifying for its task must leave record 2 in
        // place.
        service.notifyDashBoard(new DownloadTask(app, 1, "http://h.test/a.mp4", "a", null, ".mp4", "DATA_VIDEO",
                service.listener, false, 0), "STATUS_IN_PROGRESS", null);
        assertNotNull(JsonHelper.getRecord(2));

        JsonHelper.saveDownload(3, "http://h.test/c.mp4", "c", ".mp4", "DATA_VIDEO", null, "STATUS_IN_PROGRESS", 10, 100);
        DownloadItem item = item("STATUS_IN_PROGRESS", 3);
        item.setId(3);
        // The static path is checked the same way, with record 3 also missing its folder.
        DownloadService.notifyDashBoardItem(item, "STATUS_PAUSED", null);
        assertNotNull(JsonHelper.getRecord(2));
    }

    /** What one menu entry did for the row: redownload, send, remove, delete, pause, resume or "". */
    static String act(WebActivity b, String title, long id, int which) {
        // Services and activities started earlier are drained, so the checks below see only what
        // this menu entry started.
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;
        while (shadowOf(b).getNextStartedActivity() != null) ;
        // The row's status text is taken before the click; a change afterwards is how a pause
        // shows.
        String before = text(row(b, title), R.id.status);
        AlertDialog sheet = menu(b, title, which);
        // A started service means the entry redownloaded the row.
        if (serviceIntent() != null) return "redownload";
        if (shadowOf(b).getNextStartedActivity() != null) return "send";
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog other than the menu sheet is a confirmation, and its message tells remove (the
        // confirm string) from delete.
        if (dialog != sheet) {
            String message = shadowOf(dialog).getMessage().toString();
            dialog.dismiss();
            return message.equals(b.getString(R.string.confirm)) ? "remove" : "delete";
        }
        // A task now registered under the row's id means the entry resumed it.
        if (Maps.tasks.containsKey(id)) return "resume";
        return before.equals(text(row(b, title), R.id.status)) ? "" : "pause";
    }

    @Test
    public void menuActionsFollowTheStatus() throws Exception {
        String[][] cases = {
                {"STATUS_IN_PROGRESS", "[delete, pause]"},
                {"STATUS_PAUSED", "[delete, resume]"},
                {"STATUS_FAILED", "[redownload, remove]"},
                {"STATUS_COMPLETED", "[redownload, send, remove, delete]"},
                {"STATUS_QUEUED", "[remove]"},
                {"DATA_STATUS_ERROR", "[remove]"}};
        // Rows get ids 1 to 6 with 10 of 100 bytes, each with the status from its case and a URL
        // from refused.
        for (int r = 0; r < cases.length; r++)
            JsonHelper.saveDownload(r + 1, refused("/r" + r + ".mp4"), "r" + r, ".mp4", "DATA_VIDEO", "/dl", cases[r][0], 10, 100);
        WebActivity b = browser(downloadsIntent());
        for (int r = 0; r < cases.length; r++) {
            List<String> done = new ArrayList<>();
            // Five menu positions are tried; those that do nothing add nothing, so done lists the
            // offered actions in menu order.
            for (int which = 0; which < 5; which++) {
                String what = act(b, "r" + r + ".mp4", r + 1, which);
                if (!what.isEmpty()) done.add(what);
            }
            assertEquals(cases[r][0], cases[r][1], done.toString());
        }
    }

    @Test
    public void readingAMissingFileGivesEmptyContent() throws Exception {
        // Reading a file that does not exist gives an empty string, not an exception.
        assertEquals("", Util.readFileToString(new File(app.getCacheDir(), "no-such-records.json")));
    }
}
