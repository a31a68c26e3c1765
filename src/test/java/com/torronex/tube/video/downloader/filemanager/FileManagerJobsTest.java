/*
 * Drives the file manager screens under Robolectric against a temporary external-storage folder
 * and an in-memory SQLite content provider registered under the "media" authority. Tests create
 * files and media rows, build activities from the intents the screens start, tap views, and poll
 * with waitFor until background loading reaches the view tree. Helpers find file rows by their
 * R.id.card ancestor, day groups by their R.id.header, and dialog choices through
 * ShadowAlertDialog. setUp gives each test a new root folder and provider, and clears
 * FileTypeFragment's static instance.
 */
package com.torronex.tube.video.downloader.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.activities.FMActivity;
import com.torronex.tube.video.downloader.filemanager.activities.FMPrefsActivity;
import com.torronex.tube.video.downloader.filemanager.activities.FileSearchActivity;
import com.torronex.tube.video.downloader.filemanager.activities.FileTypeActivity;
import com.torronex.tube.video.downloader.filemanager.activities.StartFMActivity;
import com.torronex.tube.video.downloader.filemanager.fragments.FileJsonHelper;
import com.torronex.tube.video.downloader.filemanager.fragments.FileTypeFragment;
import com.torronex.tube.video.downloader.filemanager.fragments.StartFileManagerFragment;
import com.torronex.tube.video.downloader.helper.MyIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** File manager home, files of one type, folder browser, file search, file-manager settings. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerJobsTest {

    /** Stands in for the device's MediaStore ("media" authority): one SQLite table per collection. */
    public static class Media extends ContentProvider {
        /**
         * Opened in onCreate and queried by every query and insert call below.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so each provider built in
            // setUp starts with empty tables.
            db = SQLiteDatabase.create(null);
            // One table per collection, named after the second path segment of that collection's
            // URI.
            for (String t : new String[]{"images", "audio", "video", "file"}) {
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                        + " media_type INTEGER, mime_type TEXT, date_modified INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            return db.query(uri.getPathSegments().get(1), p, s, a, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // Returns the collection URI with the new row id appended, as resolver.insert callers
            // expect.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, v));
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report 0 rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A new temporary folder for each test, serving as external storage.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        // Canonical, because paths are later compared as strings with those from intents and from
        // File objects.
        root = Files.createTempDirectory("fm").toFile().getCanonicalFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // Registered under "media", the authority that the MediaStore URIs used here point at.
        Robolectric.buildContentProvider(Media.class).create("media");
        // The static field is cleared by reflection, so no fragment from an earlier test carries
        // over into getInstance.
        Field instance = FileTypeFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Without this mapping the open intents for .txt files would not carry the text/plain type
        // asserted later.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    // Counts from MediaStore, the storage volume and the recent groups; taps open the right screens.
    @Test
    public void homeShowsCountsVolumeAndGroupsAndOpensThem() throws Exception {
        // Two images in Pictures, one audio file in Music and one apk that exists only in the
        // files table.
        File pics = dir(root, "Pictures");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(pics, "a.jpg", 10));
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(pics, "b.png", 10));
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(dir(root, "Music"), "s.mp3", 10));
        addMedia(MediaStore.Files.getContentUri("external"), file(root, "app.apk", 10));

        Activity home = Robolectric.buildActivity(StartFMActivity.class).setup().get();
        View page = home.findViewById(R.id.parent);
        // Counts and groups load in the background, so the test waits for both folder groups to
        // appear.
        waitFor(() -> text(page, "Pictures") != null && text(page, "Music") != null);
        assertEquals("2", ((TextView) page.findViewById(R.id.fm_count_images)).getText().toString());
        assertEquals("1", ((TextView) page.findViewById(R.id.fm_count_audio)).getText().toString());
        // After the load, FileJsonHelper's store holds two entries.
        assertEquals(2, FileJsonHelper.loadTypes().size());

        page.findViewById(R.id.fm_count_images).performClick();
        Intent type = shadowOf(home).getNextStartedActivity();
        assertEquals(FileTypeActivity.class.getName(), type.getComponent().getClassName());
        // The images count opens FileTypeActivity with TYPE 1001, the same value
        // typeScreenGroupsImagesByDay passes by hand.
        assertEquals(1001, type.getIntExtra(MyIntents.TYPE, 0));

        View volume = page.findViewById(R.id.fm_external_layout);
        assertEquals(View.VISIBLE, volume.getVisibility());
        volume.performClick();
        Intent vol = shadowOf(home).getNextStartedActivity();
        assertEquals(FMActivity.class.getName(), vol.getComponent().getClassName());
        // The volume entry opens the folder browser at the storage root, with a trailing slash.
        assertEquals(root.getPath() + "/", vol.getStringExtra("path"));

        ((View) text(page, "Pictures").getParent()).performClick(); // the group's header
        assertEquals(pics.getPath(), shadowOf(home).getNextStartedActivity().getStringExtra("path"));

        page.findViewById(R.id.fm_count_apk).performClick(); // apps: the .apk files
        // Robolectric only records started intents, so the apps screen is built from the recorded
        // one.
        Activity apps = Robolectric.buildActivity(FileTypeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> text(apps.findViewById(R.id.parent), "app.apk") != null);

        // pull to refresh recounts: the new image counts, the apk not twice, media not as others
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(pics, "c.jpg", 10));
        // A drag from y 10 to y 900 on the swipe layout starts a pull-to-refresh.
        ViewGroup swipe = page.findViewById(R.id.swipe);
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 900, 0));
        // Polls until the swipe layout's child at index 1 is GONE, which the test takes as the
        // refresh ending.
        waitFor(() -> swipe.getChildAt(1).getVisibility() == View.GONE);
        int[] ids = {R.id.fm_count_images, R.id.fm_count_apk, R.id.fm_count_other};
        List<String> counts = new ArrayList<>();
        for (int id : ids) counts.add(((TextView) page.findViewById(id)).getText().toString());
        // Images 3 (a, b and c), apk 1, and other 0, even though every media row also sits in the
        // files table.
        assertEquals(Arrays.asList("3", "1", "0"), counts);
    }

    // The images of one type, grouped by day.
    @Test
    public void typeScreenGroupsImagesByDay() throws Exception {
        // Camera holds two images from now, one dated three days back, and an audio row that is
        // not an image.
        File pics = dir(root, "Camera");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(pics, "today1.jpg", 10));
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(pics, "today2.jpg", 10));
        File old = file(pics, "old.jpg", 10);
        // setLastModified must come before addMedia, which copies lastModified / 1000 into
        // date_modified.
        old.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, old);
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(pics, "song.mp3", 10));
        // same day in another folder joins the day's group; a row whose file is gone is dropped
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(dir(root, "Other"), "today3.jpg", 10));
        // deleted.jpg is never written, so this row points at a file that does not exist.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(pics, "deleted.jpg"));

        Intent intent = new Intent().putExtra(MyIntents.TYPE, 1001);
        Activity activity = Robolectric.buildActivity(FileTypeActivity.class, intent).setup().get();
        View page = activity.findViewById(R.id.parent);
        // Two groups are expected: today's and the one from three days back.
        waitFor(() -> groups(page).size() == 2);
        // Labels use dd-MM-yyyy: today counts today1, today2 and today3 (3), and the older day
        // counts old.jpg (1).
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        Map<String, Integer> expected = new HashMap<>();
        expected.put(day.format(new Date()), 3);
        expected.put(day.format(new Date(old.lastModified())), 1);
        assertEquals(expected, days(page));
    }

    // The Archives and Downloads counts open type screens with the archives, and the Downloads folder's files.
    @Test
    public void archivesAndDownloadsCountsListTheirFiles() throws Exception {
        // Archives holds a zip from now, a zip three days old and a text file that is not an
        // archive.
        File archives = dir(root, "Archives");
        addMedia(MediaStore.Files.getContentUri("external"), file(archives, "new.zip", 10));
        File old = file(archives, "old.zip", 10);
        old.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        addMedia(MediaStore.Files.getContentUri("external"), old);
        addMedia(MediaStore.Files.getContentUri("external"), file(archives, "notes.txt", 10));
        // The public Downloads folder lies under the temporary root set in setUp.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Downloads gets a video and a zip; song.mp3 goes to Music, outside Downloads.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file(downloads, "clip.mp4", 10));
        addMedia(MediaStore.Files.getContentUri("external"), file(downloads, "pack.zip", 10));
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(dir(root, "Music"), "song.mp3", 10));

        Activity home = Robolectric.buildActivity(StartFMActivity.class).setup().get();
        View counts = home.findViewById(R.id.parent);
        // The count view is awaited first, since the counts load in the background.
        waitFor(() -> counts.findViewById(R.id.fm_count_zip) != null);
        counts.findViewById(R.id.fm_count_zip).performClick();
        // The controller is kept so this screen can be torn down before the Downloads screen is
        // built.
        ActivityController<FileTypeActivity> zips = Robolectric.buildActivity(FileTypeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        View page = zips.get().findViewById(R.id.parent);
        // Both groups and a hidden progress view together mean the list has finished loading.
        waitFor(() -> groups(page).size() == 2 && page.findViewById(R.id.progress).getVisibility() == View.GONE);
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        String today = day.format(new Date());
        Map<String, Integer> expected = new HashMap<>();
        expected.put(today, 2); // new.zip and Download/pack.zip, not notes.txt
        expected.put(day.format(new Date(old.lastModified())), 1);
        assertEquals(expected, days(page));
        // The archives screen is paused, stopped and destroyed before the Downloads count is
        // tapped.
        zips.pause().stop().destroy();

        counts.findViewById(R.id.fm_count_downloads).performClick();
        Activity dl = Robolectric.buildActivity(FileTypeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View dlPage = dl.findViewById(R.id.parent);
        waitFor(() -> groups(dlPage).size() == 1 && dlPage.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(Collections.singletonMap(today, 2), days(dlPage)); // clip.mp4 and pack.zip, not Music/song.mp3
    }

    // The Documents count opens a type screen with the documents.
    @Test
    public void documentsCountListsTheDocuments() throws Exception {
        // Documents gets a pdf, a txt and a jpg; addMedia also copies the jpg's row into the files
        // table.
        File docs = dir(root, "Documents");
        addMedia(MediaStore.Files.getContentUri("external"), file(docs, "report.pdf", 10));
        addMedia(MediaStore.Files.getContentUri("external"), file(docs, "notes.txt", 10));
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(docs, "scan.jpg", 10));

        Activity home = Robolectric.buildActivity(StartFMActivity.class).setup().get();
        View counts = home.findViewById(R.id.parent);
        waitFor(() -> counts.findViewById(R.id.fm_count_doc) != null);
        counts.findViewById(R.id.fm_count_doc).performClick();
        Activity activity = Robolectric.buildActivity(FileTypeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View page = activity.findViewById(R.id.parent);
        // One group for today, with the progress view hidden.
        waitFor(() -> groups(page).size() == 1 && page.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(Collections.singletonMap(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), 2), days(page));
        // Compared as sets, so the order of files within the group is not checked; scan.jpg must
        // be absent.
        assertEquals(new HashSet<>(Arrays.asList("report.pdf", "notes.txt")), new HashSet<>(texts(page)));
    }

    // A loader that delivers its cursor again (as when the screen restarts) leaves the groups shown.
    @Test
    public void typeScreenKeepsItsGroupsWhenTheCursorIsDeliveredAgain() throws Exception {
        // One image, so exactly one group with one cell is expected.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(dir(root, "Camera"), "a.jpg", 10));
        Activity activity = Robolectric.buildActivity(FileTypeActivity.class, new Intent().putExtra(MyIntents.TYPE, 1001)).setup().get();
        View page = activity.findViewById(R.id.parent);
        waitFor(() -> groups(page).size() == 1);

        // The loader is built by hand so the fragment can be handed a cursor outside its own
        // loading.
        CursorLoader loader = new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null);
        // registerListener gives the loader id 1001, the type number the screen was opened with.
        loader.registerListener(1001, null);
        Cursor cursor = loader.loadInBackground();
        FileTypeFragment fragment = FileTypeFragment.getInstance(1001);
        // The same cursor is delivered twice; after the queue runs, the one group still holds one
        // cell, with no duplicates.
        fragment.onLoadFinished(loader, cursor);
        fragment.onLoadFinished(loader, cursor);
        idle();
        assertEquals(1, groups(page).size());
        assertEquals(1, cells(groups(page).get(0)));
    }

    // The background grouping leaves the counts and groups the list shows to the UI thread.
    @Test
    @SuppressWarnings("unchecked")
    public void homeListChangesOnlyOnTheUiThread() throws Exception {
        File docs = dir(root, "Docs");
        addMedia(MediaStore.Files.getContentUri("external"), file(docs, "a.pdf", 1));
        Activity home = Robolectric.buildActivity(StartFMActivity.class).setup().get();
        View page = home.findViewById(R.id.parent);
        // Waits until the documents count reads 1 for a.pdf before looking inside the fragment.
        waitFor(() -> page.findViewById(R.id.fm_count_doc) != null
                && "1".equals(((TextView) page.findViewById(R.id.fm_count_doc)).getText().toString()));
        StartFileManagerFragment fragment = (StartFileManagerFragment) home.getFragmentManager().findFragmentById(R.id.parent);
        // items and refreshing are private, so they are read by reflection.
        Field itemsField = StartFileManagerFragment.class.getDeclaredField("items");
        Field refreshing = StartFileManagerFragment.class.getDeclaredField("refreshing");
        itemsField.setAccessible(true);
        refreshing.setAccessible(true);
        // items.get(0) is itself a list, the counts, as the cast on the snapshot below shows.
        List<Object> items = (List<Object>) itemsField.get(fragment);

        // b.pdf gives the reload a new count to show.
        addMedia(MediaStore.Files.getContentUri("external"), file(docs, "b.pdf", 1));
        List<Object> shown;
        List<Object> shownCounts;
        synchronized (fragment) { // the grouping task waits for this lock
            fragment.startLoaders();
            idle();
            // Snapshots are taken while the lock is held, before the grouping task can run.
            shown = new ArrayList<>(items);
            shownCounts = new ArrayList<>((List<Object>) items.get(0));
        }
        // Polls for up to 10 seconds without running the main looper, so anything the task posts
        // stays queued.
        long end = System.currentTimeMillis() + 10000;
        while ((Boolean) refreshing.get(fragment) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse((Boolean) refreshing.get(fragment));
        // The lists still equal the snapshots after refreshing ends, so the task did not write
        // them from its own thread.
        assertEquals(shown, items);
        assertEquals(shownCounts, items.get(0));
        // waitFor runs the main looper, and the posted update then shows a count of 2.
        waitFor(() -> "2".equals(((TextView) page.findViewById(R.id.fm_count_doc)).getText().toString()));
    }

    // List sorted and without hidden files, a real image's thumbnail (decoded natively, as on a device),
    // enter a folder, back up and out, open a file.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderBrowserListsEntersGoesBackAndOpens() throws Exception {
        // docs holds a subfolder, b.txt, A.txt, a hidden .secret and a real PNG.
        File dir = dir(root, "docs");
        File sub = dir(dir, "Sub");
        file(sub, "inner.txt", 1);
        file(dir, "b.txt", 1);
        file(dir, "A.txt", 1);
        file(dir, ".secret", 1);
        png(new File(dir, "pic.png"));

        FMActivity fm = Robolectric.buildActivity(FMActivity.class, new Intent().putExtra("path", dir.getPath())).setup().get();
        // Expected order A.txt, b.txt, pic.png, Sub: case is ignored, .secret is hidden, and the
        // folder is sorted by name with the files.
        waitFor(() -> titles(fm).equals(Arrays.asList("A.txt", "b.txt", "pic.png", "Sub")));
        ImageView thumb = row(fm, "pic.png").findViewById(R.id.icon);
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // A width of 8 matches the PNG written by png, so the real image was decoded.
        assertEquals(8, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        row(fm, "Sub").performClick();
        // Tapping Sub lists the subfolder, which holds only inner.txt.
        waitFor(() -> titles(fm).equals(Arrays.asList("inner.txt")));
        fm.onBackPressed();
        // Back goes up to docs and shows its four entries again, without finishing the activity.
        waitFor(() -> titles(fm).size() == 4);
        assertFalse(fm.isFinishing());

        row(fm, "b.txt").performClick();
        Intent open = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Opening a file sends ACTION_VIEW with its file URI and the text/plain type mapped in
        // setUp.
        assertEquals(Uri.fromFile(new File(dir, "b.txt")), open.getData());
        assertEquals("text/plain", open.getType());

        fm.onBackPressed();
        // Back at the starting folder finishes the activity.
        assertTrue(fm.isFinishing());
    }

    // Long-press actions change the disk; "new folder" creates one and reports an existing name.
    @Test
    public void folderBrowserLongPressActionsAndNewFolder() throws Exception {
        File dir = dir(root, "work");
        File target = dir(dir, "target");
        file(dir, "keep.txt", 5);
        file(dir, "old.txt", 5);
        file(dir, "gone.txt", 5);
        file(dir, "moving.txt", 5);
        FMActivity fm = Robolectric.buildActivity(FMActivity.class, new Intent().putExtra("path", dir.getPath())).setup().get();
        // Five entries: the target folder and four text files.
        waitFor(() -> titles(fm).size() == 5);

        List<String> offered = longPress(fm, "old.txt");
        // The menu positions used below: 2 Delete, 3 Rename, 4 Copy, 5 Move.
        assertEquals(Arrays.asList("Open", "Send", "Delete", "Rename", "Copy", "Move"), offered);
        choose(3);
        // The rename dialog's view is an EditText; the new name is typed there and confirmed.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("new.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queue lets the rename reach the disk before the file checks.
        idle();
        assertTrue(new File(dir, "new.txt").exists());
        assertFalse(new File(dir, "old.txt").exists());
        waitFor(() -> titles(fm).contains("new.txt"));

        longPress(fm, "gone.txt");
        choose(2);
        // Delete removes the file from the disk and its row from the list.
        waitFor(() -> !new File(dir, "gone.txt").exists() && !titles(fm).contains("gone.txt"));

        longPress(fm, "keep.txt");
        // Copy is chosen, then the empty target folder is entered and the select button pastes.
        choose(4);
        row(fm, "target").performClick();
        waitFor(() -> titles(fm).isEmpty());
        Toolbar toolbar = fm.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.selectButton, 0);
        waitFor(() -> titles(fm).equals(Arrays.asList("keep.txt")));
        // Copying leaves the source in place, and the copy has the source's 5 bytes.
        assertTrue(new File(target, "keep.txt").exists() && new File(dir, "keep.txt").exists());
        assertEquals(5, new File(target, "keep.txt").length());
        // Back returns to work, where moving.txt is still listed.
        fm.onBackPressed();
        waitFor(() -> titles(fm).contains("moving.txt"));

        longPress(fm, "moving.txt");
        // Move into target, which now holds keep.txt (one entry); after the paste it shows two
        // entries and the source is gone.
        choose(5);
        row(fm, "target").performClick();
        waitFor(() -> titles(fm).size() == 1);
        toolbar.getMenu().performIdentifierAction(R.id.selectButton, 0);
        waitFor(() -> new File(target, "moving.txt").exists() && titles(fm).size() == 2);
        assertFalse(new File(dir, "moving.txt").exists());

        // The browser is still in target, so "made" is created there; the second attempt with the
        // same name fails.
        for (int i = 0; i < 2; i++) {
            shadowOf(fm).clickMenuItem(R.id.newFolder);
            AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(create).getView()).setText("made");
            create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(new File(target, "made").isDirectory());
        // The failure shows as the error_create_folder toast.
        assertEquals(fm.getString(R.string.error_create_folder), ShadowToast.getTextOfLatestToast());
        waitFor(() -> titles(fm).contains("made"));
    }

    // FMActivity's search dialog opens FileSearchActivity, which lists the matches.
    @Test
    public void searchFromFolderBrowserListsMatches() throws Exception {
        // Holiday.JPG sits two folders deep, holiday-notes.txt at the root, and other.txt does not
        // match.
        file(dir(dir(root, "x"), "deep"), "Holiday.JPG", 1);
        file(root, "holiday-notes.txt", 1);
        file(root, "other.txt", 1);
        FMActivity fm = Robolectric.buildActivity(FMActivity.class, new Intent().putExtra("path", root.getPath())).setup().get();
        idle();
        shadowOf(fm).clickMenuItem(R.id.searchView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText query = dialog.findViewById(R.id.search);
        query.setText("holiday");
        // Enter in the dialog's field starts FileSearchActivity with the query in the "search"
        // extra.
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent intent = shadowOf(fm).getNextStartedActivity();
        assertEquals(FileSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("holiday", intent.getStringExtra("search"));

        Activity search = Robolectric.buildActivity(FileSearchActivity.class, intent).setup().get();
        // Matching ignores case and reaches into subfolders.
        assertEquals(new HashSet<>(Arrays.asList("Holiday.JPG", "holiday-notes.txt")), new HashSet<>(titles(search)));
        row(search, "holiday-notes.txt").performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(root, "holiday-notes.txt")), open.getData());
        // Search results open like the folder browser's rows, with a file URI and the mapped type.
        assertEquals("text/plain", open.getType());

        Activity none = Robolectric.buildActivity(FileSearchActivity.class,
                new Intent().putExtra("search", "nothing-like-this")).setup().get();
        // A query that matches nothing leaves the list empty.
        assertTrue(titles(none).isEmpty());
    }

    // FMPrefsActivity (from FMActivity's menu) shows the preferences; a new sort order re-sorts the folder.
    @Test
    public void prefsScreenChangesFolderOrder() throws Exception {
        File dir = dir(root, "sorted");
        file(dir, "a.txt", 1);
        file(dir, "c.txt", 1);
        file(dir, "B.txt", 1);
        ActivityController<FMActivity> c = Robolectric.buildActivity(FMActivity.class,
                new Intent().putExtra("path", dir.getPath())).setup();
        FMActivity fm = c.get();
        // The default order is ascending and ignores case: a, B, c.
        waitFor(() -> titles(fm).equals(Arrays.asList("a.txt", "B.txt", "c.txt")));

        shadowOf(fm).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(fm).getNextStartedActivity();
        assertEquals(FMPrefsActivity.class.getName(), intent.getComponent().getClassName());
        FMPrefsActivity prefs = Robolectric.buildActivity(FMPrefsActivity.class, intent).setup().get();
        idle();
        PreferenceFragment shown = null;
        // The preference fragment is found by its type among the fragments the settings screen
        // holds.
        for (Fragment f : prefs.getFragmentManager().getFragments()) {
            if (f instanceof FMPrefsActivity.Header1) shown = (PreferenceFragment) f;
        }
        assertNotNull(shown);
        for (String key : new String[]{"SORT_ORDER", "SORT_BY", "IS_CASE_SENSITIVE", "SHOW_HIDDEN_FILES"}) {
            assertNotNull(key, shown.findPreference(key));
        }
        ListPreference order = (ListPreference) shown.findPreference("SORT_ORDER");
        assertEquals("FILE_MANAGER_ASC", order.getValue());
        // ListPreference.setValue persists the new value to shared preferences.
        order.setValue("FILE_MANAGER_DESC");

        // Pausing and resuming makes the browser read the order again, and it lists c, B, a.
        c.pause().resume();
        waitFor(() -> titles(fm).equals(Arrays.asList("c.txt", "B.txt", "a.txt")));
    }

    // ---- helpers ----

    static File dir(File parent, String name) {
        // mkdirs also creates missing parents and does nothing if the folder already exists.
        File d = new File(parent, name);
        d.mkdirs();
        return d;
    }

    /**
     * Writes size zero bytes, replacing any file of that name.
     */
    static File file(File parent, String name, int size) throws Exception {
        File f = new File(parent, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** A real 8x8 PNG. */
    static void png(File f) throws Exception {
        // ImageIO writes a real PNG, so decoding goes through native graphics instead of a
        // placeholder.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    /**
     * Each row gets the path, name, a fixed media_type and mime_type, and date_modified in
     * seconds.
     */
    static void addMedia(Uri collection, File f) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("_display_name", f.getName());
        v.put("media_type", 1);
        v.put("mime_type", "application/x-test");
        v.put("date_modified", f.lastModified() / 1000);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(collection, v);
        // Rows added to another collection are copied into the files table; rows added to the
        // files table itself appear only once.
        if (!collection.equals(MediaStore.Files.getContentUri("external"))) {
            resolver.insert(MediaStore.Files.getContentUri("external"), v);
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, such as results that background work has
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each pass runs the main looper so posted results land, then sleeps 20 ms so background
     * threads can progress, and fails after 10 seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    /** Texts of the file rows (R.id.text) under v. */
    static List<String> texts(View v) {
        List<View> views = new ArrayList<>();
        collect(v, R.id.text, views);
        List<String> out = new ArrayList<>();
        for (View t : views) out.add(((TextView) t).getText().toString());
        return out;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals s; null if there is none.
     */
    static TextView text(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Views with the given id under v, in layout order. */
    static void collect(View v, int id, List<View> out) {
        // Pre-order walk, so out keeps the layout order.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** Titles of the file rows shown by the screen's list. */
    static List<String> titles(Activity a) {
        List<View> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), R.id.title, views);
        List<String> names = new ArrayList<>();
        for (View v : views) {
            // Detached views and titles outside a card, such as toolbar titles, are left out.
            if (v.getParent() != null && findCard(v) != null) names.add(((TextView) v).getText().toString());
        }
        return names;
    }

    /**
     * Walks up the parents until a view with id R.id.card; gives null if none is found or v is
     * null.
     */
    static View findCard(View v) {
        while (v != null && v.getId() != R.id.card) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    static View row(Activity a, String title) {
        // Null when no view shows the title or it has no card above it.
        return findCard(text(a.getWindow().getDecorView(), title));
    }

    /**
     * Each group is the card around one R.id.header view.
     */
    static List<ViewGroup> groups(View page) {
        List<View> cards = new ArrayList<>();
        collect(page, R.id.header, cards);
        List<ViewGroup> out = new ArrayList<>();
        for (View v : cards) out.add((ViewGroup) findCard(v));
        return out;
    }

    static String label(ViewGroup group) {
        // The group's label is the text of its R.id.dur view.
        return ((TextView) group.findViewById(R.id.dur)).getText().toString();
    }

    /** Each day's group label with its number of files. */
    static Map<String, Integer> days(View page) {
        Map<String, Integer> shown = new HashMap<>();
        for (ViewGroup g : groups(page)) shown.put(label(g), cells(g));
        return shown;
    }

    /**
     * Counts the R.id.image views in the group, one per file.
     */
    static int cells(ViewGroup group) {
        List<View> images = new ArrayList<>();
        collect(group, R.id.image, images);
        return images.size();
    }

    static List<String> longPress(Activity a, String title) {
        row(a, title).performLongClick();
        // The long press opens a list dialog, whose item texts are returned in order.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence s : shadowOf(d).getItems()) items.add(s.toString());
        return items;
    }

    static void choose(int index) {
        // Clicks item index of the latest list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    // A listing reaches the list on the main thread, a folder gone from the disk shows empty,
    // a copy or move that fails says so, and several files are shared together.
    @Test
    public void folderBrowserListsOnMainThreadReportsFailuresAndSharesSeveral() throws Exception {
        // ops holds box with in.txt, dest with its own box folder, and sub with a.txt.
        File dir = dir(root, "ops");
        File box = dir(dir, "box");
        file(box, "in.txt", 1);
        File dest = dir(dir, "dest");
        file(dir(dest, "box"), "other.txt", 1);
        File sub = dir(dir, "sub");
        file(sub, "a.txt", 1);
        ActivityController<FMActivity> c = Robolectric.buildActivity(FMActivity.class,
                new Intent().putExtra("path", sub.getPath())).setup();
        FMActivity fm = c.get();
        waitFor(() -> titles(fm).equals(Arrays.asList("a.txt")));
        // The adapter is private to FileBroadCastManager, so it is read by reflection to see its
        // files list directly.
        Field adapter = com.torronex.tube.video.downloader.filemanager.managers.FileBroadCastManager.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        List<File> listed = ((com.torronex.tube.video.downloader.filemanager.adapters.BaseAdapter<?>) adapter.get(fm.fileBroadcastManager)).files;
        // With this executor, AsyncTask work runs only when runAll is called, so each step can be
        // checked in between.
        org.robolectric.android.util.concurrent.PausedExecutorService background = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background);

        file(sub, "b.txt", 1);
        fm.fileBroadcastManager.refresh();
        background.runAll();
        // After the background work, the list still holds only a.txt; the new listing arrives
        // through the main looper.
        assertEquals(1, listed.size()); // the list changes only with its notification, on the main thread
        idle();
        assertEquals(Arrays.asList("a.txt", "b.txt"), titles(fm));

        // sub is removed from the disk; pause and resume then list a folder that no longer exists.
        for (File f : sub.listFiles()) f.delete();
        sub.delete();
        c.pause().resume();
        background.runAll();
        idle();
        assertTrue(titles(fm).isEmpty());
        // The empty view is shown for the missing folder.
        assertEquals(View.VISIBLE, fm.findViewById(R.id.fm_empty).getVisibility());

        fm.fileBroadcastManager.copyFiles(new ArrayList<>(Arrays.asList(box)), dest);
        background.runAll();
        idle();
        assertEquals(fm.getString(R.string.stat_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dest, "box/in.txt").exists());
        // Moving box into dest also reports stat_failed, and in.txt stays where it was.
        fm.fileBroadcastManager.moveFiles(new ArrayList<>(Arrays.asList(box)), dest);
        background.runAll();
        idle();
        assertEquals(fm.getString(R.string.stat_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(box, "in.txt").exists());

        // Two files from different folders go out as one ACTION_SEND_MULTIPLE with two streams.
        fm.fileBroadcastManager.shareFiles(new ArrayList<>(Arrays.asList(new File(box, "in.txt"), new File(dest, "box/other.txt"))));
        Intent send = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    // Turning the device recreates the folder browser, which lists its folder again.
    @Test
    public void folderBrowserListsAgainWhenRecreated() throws Exception {
        File dir = dir(root, "turn");
        file(dir, "a.txt", 1);
        ActivityController<FMActivity> c = Robolectric.buildActivity(FMActivity.class,
                new Intent().putExtra("path", dir.getPath())).setup();
        waitFor(() -> titles(c.get()).equals(Arrays.asList("a.txt")));
        // recreate destroys the activity and builds a new one, which c.get() then returns; the new
        // one must list a.txt again.
        c.recreate();
        waitFor(() -> titles(c.get()).equals(Arrays.asList("a.txt")));
    }
}
