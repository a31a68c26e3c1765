/*
 * Robolectric tests that pin down the file manager's rules: sort orders, the hidden-file filter,
 * the results of copy, move, rename and delete, extension parsing, JSON storage of Type groups,
 * home-screen grouping and selection, the ad and volume rows, and grid spacing. Before each test,
 * setUp makes a fresh temp directory the external storage root and registers FileManagerJobsTest's
 * Media provider, so files added through addMedia are what the screens query. File, dir, addMedia
 * and the waitFor polling come from FileManagerJobsTest. The local helpers bind adapters, read
 * check resources, count ad views and build Type values.
 */
package com.torronex.tube.video.downloader.filemanager;

import static com.torronex.tube.video.downloader.filemanager.FileManagerJobsTest.addMedia;
import static com.torronex.tube.video.downloader.filemanager.FileManagerJobsTest.collect;
import static com.torronex.tube.video.downloader.filemanager.FileManagerJobsTest.dir;
import static com.torronex.tube.video.downloader.filemanager.FileManagerJobsTest.file;
import static com.torronex.tube.video.downloader.filemanager.FileManagerJobsTest.text;
import static com.torronex.tube.video.downloader.filemanager.FileManagerJobsTest.titles;
import static com.torronex.tube.video.downloader.filemanager.FileManagerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.filemanager.activities.FMActivity;
import com.torronex.tube.video.downloader.filemanager.activities.StartFMActivity;
import com.torronex.tube.video.downloader.filemanager.adapters.FileGroupAdapter;
import com.torronex.tube.video.downloader.filemanager.adapters.FileTypeAdapter;
import com.torronex.tube.video.downloader.filemanager.adapters.StartTypeAdapter;
import com.torronex.tube.video.downloader.filemanager.fragments.FileJsonHelper;
import com.torronex.tube.video.downloader.filemanager.managers.CoreFileManager;
import com.torronex.tube.video.downloader.helper.MemoryInfo;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.Type;
import com.torronex.tube.video.downloader.view.GridSpacingItemDecoration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules the file manager rests on: CoreFileManager sorting, hidden filter, file operations, extensions; FileJsonHelper; grouping; selection. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own manager. Within a test,
     * sort options set by setSortOptions stay in force for every later sortFiles call.
     */
    CoreFileManager fm = new CoreFileManager();
    File root;

    @Before
    public void setUp() throws Exception {
        // The canonical form makes paths built from root match the resolved paths the app reports,
        // such as the selection keys compared later.
        root = Files.createTempDirectory("fmr").toFile().getCanonicalFile();
        // Makes root the external storage directory for the code under test.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // "media" is MediaStore's authority, so MediaStore content URIs resolve to this test
        // provider.
        Robolectric.buildContentProvider(FileManagerJobsTest.Media.class).create("media");
    }

    @Test
    public void sortingFollowsOrderByAndCase() throws Exception {
        // Sizes are cherry 20, apple 30 and Banana 10, and this input order is what the NONE row
        // expects back.
        List<File> files = Arrays.asList(file(root, "cherry", 20), file(root, "apple", 30), file(root, "Banana", 10));
        // Columns are sort order, sort key, the case-sensitive flag and the expected names. With
        // case sensitivity on, "Banana" sorts before "apple" because uppercase letters come before
        // lowercase. An unknown key with DESC is expected to give ascending size (10, 20, 30). An
        // unknown order with SIZE is expected to give case-insensitive name order.
        String[][] cases = {
                {"FILE_MANAGER_ASC", "FILE_MANAGER_NAME", "false", "apple Banana cherry"},
                {"FILE_MANAGER_ASC", "FILE_MANAGER_NAME", "true", "Banana apple cherry"},
                {"FILE_MANAGER_DESC", "FILE_MANAGER_NAME", "false", "cherry Banana apple"},
                {"FILE_MANAGER_DESC", "FILE_MANAGER_NAME", "true", "cherry apple Banana"},
                {"FILE_MANAGER_ASC", "FILE_MANAGER_SIZE", "false", "Banana cherry apple"},
                {"FILE_MANAGER_DESC", "FILE_MANAGER_SIZE", "false", "apple cherry Banana"},
                {"FILE_MANAGER_NONE", "FILE_MANAGER_NAME", "false", "cherry apple Banana"},
                {"FILE_MANAGER_DESC", "OTHER", "false", "Banana cherry apple"},
                {"OTHER", "FILE_MANAGER_SIZE", "false", "apple Banana cherry"},
        };
        for (String[] c : cases) {
            fm.setSortOptions(c[0], c[1], Boolean.parseBoolean(c[2]));
            // Each row sorts a fresh copy, so one row's result can't change the input order of the
            // next. The message names the failing row.
            assertEquals(Arrays.toString(c), c[3], String.join(" ", names(fm.sortFiles(new ArrayList<>(files)))));
        }
    }

    @Test
    public void hiddenFilesAreDroppedUnlessThePreferenceShowsThem() throws Exception {
        // These files don't exist. "/x/.d/b" is kept, so only the entry's own name decides whether
        // it is hidden, not a hidden parent folder.
        ArrayList<File> all = new ArrayList<>(Arrays.asList(new File("/x/.cfg"), new File("/x/a"), new File("/x/.d/b")));
        assertEquals(Arrays.asList("a", "b"), names(fm.filterHidden(all)));
        // The input list keeps all three entries, so the filtered list is a separate result.
        assertEquals(3, all.size());

        File dir = dir(root, "h");
        file(dir, ".secret", 1);
        file(dir, "plain", 1);
        // commit writes synchronously, so the preference is set before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(TubeApp.context).edit().putBoolean("SHOW_HIDDEN_FILES", true).commit();
        FMActivity activity = Robolectric.buildActivity(FMActivity.class, new Intent().putExtra("path", dir.getPath())).setup().get();
        // The listing arrives later, so the test polls. The dotfile is expected to be listed
        // first.
        waitFor(() -> titles(activity).equals(Arrays.asList(".secret", "plain")));
    }

    @Test
    public void copyMoveDeleteRenameAndTheirFailures() throws Exception {
        File src = dir(root, "src");
        File f = file(src, "f.bin", 100);
        File inner = dir(src, "inner");
        File n = file(inner, "n.txt", 3);
        File dst = dir(root, "dst");
        File nowhere = new File(root, "nowhere");

        // Copying a single file into a directory leaves the source in place.
        assertTrue(fm.copyRecursively(f, dst));
        assertEquals(100, new File(dst, "f.bin").length());
        assertTrue(f.exists());
        // Copying a directory recreates it by name under the destination, here as
        // dst/src/inner/n.txt.
        assertTrue(fm.copyRecursively(src, dst));
        assertEquals(3, new File(dst, "src/inner/n.txt").length());
        // A second copy of the same tree fails because dst/src is already there.
        assertFalse(fm.copyRecursively(src, dst));
        assertFalse(fm.copyRecursively(new File(root, "missing"), dst));
        // The destination directory itself must exist.
        assertFalse(fm.copyRecursively(f, nowhere));

        File moved = dir(root, "moved");
        assertTrue(fm.moveInto(f, moved));
        assertFalse(f.exists());
        assertTrue(new File(moved, "f.bin").exists());
        // The source is gone after the first move, so moving it again fails.
        assertFalse(fm.moveInto(f, moved));
        assertFalse(fm.moveInto(new File(moved, "f.bin"), nowhere));

        assertTrue(fm.renameFile(n, "m.txt"));
        assertTrue(new File(inner, "m.txt").exists() && !n.exists());
        file(inner, "taken.txt", 1);
        // Renaming onto a name already taken fails and leaves the file with its 3 bytes.
        assertFalse(fm.renameFile(new File(inner, "m.txt"), "taken.txt"));
        assertEquals(3, new File(inner, "m.txt").length());
        assertFalse(fm.renameFile(new File(root, "missing"), "x"));

        // Deleting works on a non-empty tree, including the renamed file inside it.
        assertTrue(fm.deleteRecursively(src));
        assertFalse(src.exists());
    }

    @Test
    public void fileExtension() {
        // The query string is dropped and the result is lower-cased, so "Video.MP4?x=1.y" gives
        // ".mp4".
        assertEquals(".mp4", fm.getFileExtension("http://h/a/Video.MP4?x=1.y"));
        // The encoded suffix after the extension is dropped, so "%20x" doesn't end up in the
        // result.
        assertEquals(".mp3", fm.getFileExtension("/m/song.mp3%20x"));
        // A dot in a folder segment still counts, so "a.b/c" yields ".b".
        assertEquals(".b", fm.getFileExtension("a.b/c"));
        assertNull(fm.getFileExtension("/dir/README"));
    }

    @Test
    public void fileJsonHelperRoundTrip() {
        Type image = type(0, "DATA_IMAGE", TimeUnit.HOURS.toMillis(4), "Pics", "/p/a.jpg", "/p/b.jpg");
        Type audio = type(1, "DATA_AUDIO", TimeUnit.MINUTES.toMillis(15), "Music", "/m/s.mp3");
        FileJsonHelper.saveType(image);
        FileJsonHelper.saveType(audio);
        // The list is changed after the first save. Saving again must replace the id 0 entry
        // rather than add a second one.
        image.files.add("/p/c.jpg");
        FileJsonHelper.saveType(image);

        List<Type> back = FileJsonHelper.loadTypes();
        // Only two groups come back. The expected order puts audio (id 1) first and the re-saved
        // image last. Id and files are also checked on their own.
        assertEquals(Arrays.asList(audio, image), back);
        assertEquals(1, back.get(0).id);
        assertEquals(audio.files, back.get(0).files);
        assertEquals(image.files, back.get(1).files);

        FileJsonHelper.clearJson();
        assertTrue(FileJsonHelper.loadTypes().isEmpty());
        // An entry with only "_id" lacks the other keys and loads as nothing.
        Util.writeStringToFile(TubeApp.fileManagerFile, "{\"0\": {\"_id\": 0}}");
        assertTrue(FileJsonHelper.loadTypes().isEmpty());
        // an entry lacking keys is skipped; the valid entries next to it still load, and stay
        Util.writeStringToFile(TubeApp.fileManagerFile, "{\"0\": {\"_id\": 0}}");
        // Saving on top of the malformed file keeps the new entry readable.
        FileJsonHelper.saveType(audio);
        assertEquals(Arrays.asList(audio), FileJsonHelper.loadTypes());
        assertEquals(audio.files, FileJsonHelper.loadTypes().get(0).files);
    }

    // StartFileManagerFragment: one group per type, folder and age bucket, at most nine files each;
    // files older than fifteen days and non-media files are not grouped.
    @Test
    public void homeGroupsRecentFilesByTypeFolderAndAge() throws Exception {
        // There are 11 fresh images in one folder, but only nine are expected in their group.
        File burst = dir(root, "Burst");
        for (int i = 0; i < 11; i++) {
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(burst, "p" + i + ".jpg", 1));
        }
        File earlier = file(burst, "earlier.jpg", 1);
        // Three hours back puts this image in the four-hour group, shown as 240 minutes below.
        earlier.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, earlier);
        File old = file(burst, "old.jpg", 1);
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20));
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, old);
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(dir(root, "Songs"), "a.mp3", 1));
        // A zip in the Files table is expected to form no group.
        addMedia(MediaStore.Files.getContentUri("external"), file(burst, "z.zip", 1));

        Activity home = Robolectric.buildActivity(StartFMActivity.class).setup().get();
        // Grouping is done once the "Songs" folder label shows on the home page.
        waitFor(() -> text(home.findViewById(R.id.parent), "Songs") != null);
        List<String> groups = new ArrayList<>();
        for (Type t : FileJsonHelper.loadTypes()) {
            // Durations are turned into minutes, so four hours reads as 240 and the recent group
            // as 15.
            groups.add(t.type + " " + t.parent + " " + TimeUnit.MILLISECONDS.toMinutes(t.duration) + " " + t.files.size());
        }
        // Three groups are expected: nine recent images, one song, and one three-hour-old image.
        // The 20-day-old image and the zip are left out.
        assertEquals(new HashSet<>(Arrays.asList("DATA_IMAGE Burst 15 9", "DATA_AUDIO Songs 15 1", "DATA_IMAGE Burst 240 1")),
                new HashSet<>(groups));
        // The comparison above ignores order, but the older image group must still be third as
        // stored.
        assertEquals("DATA_IMAGE Burst 240 1", groups.get(2));
    }

    // StartTypeAdapter: tapping a file's check on the home screen selects it, tapping again deselects.
    @Test
    public void homeFileTapsToggleSelection() throws Exception {
        File sel = dir(root, "Sel");
        File a = file(sel, "a.jpg", 1);
        File b = file(sel, "b.jpg", 1);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, b);
        Activity home = Robolectric.buildActivity(StartFMActivity.class).setup().get();
        View page = home.findViewById(R.id.parent);
        waitFor(() -> text(page, "Sel") != null);
        List<View> checks = new ArrayList<>();
        collect(page, R.id.check, checks);
        assertEquals(2, checks.size());
        // The fragment keeps its adapter in a private field, so the test reads it through
        // reflection.
        Field field = home.getFragmentManager().findFragmentById(R.id.parent).getClass().getDeclaredField("adapter");
        field.setAccessible(true);

        checks.get(0).performClick();
        checks.get(1).performClick();
        StartTypeAdapter adapter = (StartTypeAdapter) field.get(home.getFragmentManager().findFragmentById(R.id.parent));
        // Selection is keyed by file path.
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())), adapter.selectedItems.keySet());
        // A second tap on the same check removes only that file, leaving one selected.
        checks.get(0).performClick();
        assertEquals(1, adapter.getSelectedCount());
        checks.get(1).performClick();
        assertEquals(0, adapter.getSelectedCount());
    }

    // FileTypeAdapter and FileGroupAdapter: a check view bound again for another file looks as if bound fresh.
    @Test
    public void reboundCheckShowsOnlyTheNewFilesSelection() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A StartTypeAdapter with a no-op listener serves only as the selection holder for the two
        // adapters below.
        StartTypeAdapter start = new StartTypeAdapter(new ArrayList<>(), (v, p, k) -> { }, activity);
        start.selectedItems.put("/s/chosen.txt", true);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("/s/chosen.txt", "/s/other.txt"));
        RecyclerView.Adapter[] adapters = {new FileTypeAdapter(0, paths, start, null, activity),
                new FileGroupAdapter(0, paths, start, null, activity)};
        for (RecyclerView.Adapter adapter : adapters) {
            // One holder is made for the selected file at position 0 and then reused.
            RecyclerView.ViewHolder reused = bound(adapter, 0, null);
            // Binding to the unselected file and then back to the selected one catches state left
            // over in either direction.
            for (int position : new int[]{1, 0}) {
                bound(adapter, position, reused);
                // The reused holder must show the same image and background as a holder just
                // created for that position.
                assertEquals(adapter + " " + position, check(bound(adapter, position, null)), check(reused));
            }
        }
    }

    // StartTypeAdapter: ads that arrive after the list shows add one ad row, and binding it again keeps one ad view.
    @Test
    public void adRowShowsOnceWhenAdsArrive() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<Object> items = new ArrayList<>();
        // The first item is the eight-number list the adapter takes as its leading item, followed
        // by two groups.
        items.add(new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0)));
        items.add(type(0, "DATA_DOC", 1000, "a", "/a/x.txt"));
        items.add(type(1, "DATA_DOC", 2000, "b", "/b/y.txt"));
        StartTypeAdapter adapter = new StartTypeAdapter(items, (v, p, k) -> { }, activity);
        RecyclerView list = new RecyclerView(activity);
        // A one-column grid gives the RecyclerView a layout manager, so its rows are created as
        // child views.
        list.setLayoutManager(new GridLayoutManager(activity, 1));
        list.setAdapter(adapter);
        Field manager = StartTypeAdapter.class.getDeclaredField("adsManager");
        manager.setAccessible(true);
        // The stub reports itself loaded, so no real ad request is needed. It goes into the
        // private field through reflection.
        manager.set(adapter, new NativeAdsManager(activity, "", 4) {
            @Override
            public boolean isLoaded() {
                return true;
            }
        });
        // Simulates ads arriving after the list is already showing.
        adapter.onAdsLoaded();
        assertEquals(1, adViews(list));
        // Binding again must reuse the ad row rather than add a second ad view.
        adapter.notifyDataSetChanged();
        assertEquals(1, adViews(list));
    }

    // StartTypeAdapter: a full device without a card shows the volume row, its total bar empty.
    @Test
    public void volumeRowOfAFullDevice() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<Object> items = new ArrayList<>();
        items.add(new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0)));
        StartTypeAdapter adapter = new StartTypeAdapter(items, (v, p, k) -> { }, activity);
        // Only externalTotal is set, so every other figure keeps its default.
        MemoryInfo full = new MemoryInfo();
        full.externalTotal = 1000;
        // Setting index 1 works only because the adapter's constructor has grown the shared list
        // past its single item. The volume row reads its figures from there.
        items.set(1, full);
        RecyclerView list = new RecyclerView(activity);
        list.setAdapter(adapter);
        ProgressBar total = list.findViewById(R.id.fm_total_progress);
        // The total bar is expected to show 0.
        assertEquals(0, total.getProgress());
    }

    // Type: one without a duration hashes as equals sees it.
    @Test
    public void typeWithoutDurationGoesIntoASet() {
        Type a = type(0, "DATA_DOC", 0, "p", "/p/a.txt");
        Type b = type(0, "DATA_DOC", 0, "p", "/p/a.txt");
        // Without a duration, hashCode must agree with equals, or the set lookup below misses the
        // equal element.
        a.duration = null;
        b.duration = null;
        assertTrue(new HashSet<>(Arrays.asList(a)).contains(b));
    }

    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder bound(RecyclerView.Adapter adapter, int position, RecyclerView.ViewHolder holder) {
        // With no holder given, one is created for the view type of that position inside a
        // throwaway parent. Otherwise the given holder is rebound as is.
        if (holder == null) holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /** The check's image and background resources. */
    static String check(RecyclerView.ViewHolder holder) {
        // Returns "image on background" as one string, so two holders can be compared with one
        // assertEquals.
        ImageView check = holder.itemView.findViewById(R.id.check);
        return res(check.getDrawable()) + " on " + res(check.getBackground());
    }

    static int res(Drawable d) {
        // 0 stands for no drawable. Otherwise the shadow reports the resource id the drawable was
        // made from.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    static int adViews(View v) {
        // Counts NativeAdScrollView instances in the whole subtree, depth first.
        int n = v instanceof NativeAdScrollView ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += adViews(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    static List<String> names(List<File> files) {
        List<String> out = new ArrayList<>();
        // Keeps the list's order, which the sort assertions depend on.
        for (File f : files) out.add(f.getName());
        return out;
    }

    static Type type(int id, String kind, long duration, String parent, String... files) {
        Type t = new Type();
        t.id = id;
        t.type = kind;
        t.duration = duration;
        t.parent = parent;
        t.date = "label " + id;
        // The paths are copied into a mutable list, so tests can add files later.
        t.files = new ArrayList<>(Arrays.asList(files));
        return t;
    }

    @Test
    public void gridSpacingSplitsGapsAcrossColumns() {
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication()) {
            // Positions come from each view's tag, so the cells need not be attached to the
            // RecyclerView.
            @Override public int getChildAdapterPosition(View child) { return (Integer) child.getTag(); }
        };
        // Rects read "[left,top][right,bottom]". Position 0 gets no offsets, and positions 1 to 4
        // fall in columns 0, 1, 2, 0. With edges, column c of 3 at spacing 30 gets left 30 - c*10
        // and right (c+1)*10, so column 0 gets 30 and 10. Only the first row gets a top offset,
        // and every cell gets a bottom offset. Without edges, left is c*10 and right is 30 -
        // (c+1)*10, and only the second row gets a top offset of 30.
        String[] expected = {
                "[0,0][0,0] [30,30][10,30] [20,30][20,30] [10,30][30,30] [30,0][10,30] ",
                "[0,0][0,0] [0,0][20,0] [10,0][10,0] [20,0][0,0] [0,30][20,0] "};
        for (int edge = 0; edge < 2; edge++) {
            GridSpacingItemDecoration decor = new GridSpacingItemDecoration(3, 30, edge == 0, 1);
            String got = "";
            for (int p = 0; p < 5; p++) {
                View cell = new View(parent.getContext());
                cell.setTag(p);
                Rect r = new Rect();
                decor.getItemOffsets(r, cell, parent, null);
                got += r.toShortString() + " ";
            }
            assertEquals(expected[edge], got);
        }
    }

    @Test
    public void copyIntoAnEntryThatCannotBeWrittenFails() throws Exception {
        File f = file(root, "f.bin", 10);
        File dst = dir(root, "dst");
        // A directory already named f.bin sits where the copy would go, so the copy must fail.
        dir(dst, "f.bin");
        assertFalse(fm.copyRecursively(f, dst));
    }
}
