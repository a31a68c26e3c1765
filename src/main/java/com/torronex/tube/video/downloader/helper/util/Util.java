/*
 * Static helpers for a download app: sorting file extensions into media kinds, handling file names
 * and paths, small file reads and writes, URL checks and remote size lookups, bitmap padding, and
 * MediaStore row lookups. The class keeps no state of its own. initThumbDirs and formatFileSize
 * use the shared TubeApp.context rather than a passed context. Each extension getter builds a
 * fresh list on every call, and getDataType, findMatchingExtension, getNonImageExtensions and
 * getAllExtensions all draw on those lists, so adding an entry to a getter changes every one of
 * them.
 */
package com.torronex.tube.video.downloader.helper.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.TubeApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class Util {


    /**
     * Creates two folders: a ".thumbs" folder in the external cache directory, then the app's
     * download directory. mkdirs also creates any missing parent folders, and a folder that
     * already exists is left alone, so calling this again does no harm.
     */
    public static void initThumbDirs() {
        File dir = new File(TubeApp.context.getExternalCacheDir() + File.separator +".thumbs"+ File.separator);
        AppConfig.log("Util init thumbs ic_file exists "+dir.exists());
        if (!dir.exists()) dir.mkdirs();
        dir = new File(TubeApp.getDownloadDir(TubeApp.context));
        AppConfig.log(" Util init thumbs ic_file exists "+dir.exists());
        if (!dir.exists()) dir.mkdirs();
    }


    /**
     * Adds a transparent border by drawing src into a larger ARGB_8888 bitmap. At density 2, PAD
     * is 8, so the image grows by 8 pixels each way and is drawn at offset 4, giving a 4-pixel
     * border on every side. At density 0.75, PAD is 3 and the offset is 1, so the right and bottom
     * borders get 2 pixels.
     */
    public static Bitmap padBitmap(Bitmap src){
        final int PAD = dpToPx(4);
        Bitmap bitmap2 = Bitmap.createBitmap(src.getWidth() + PAD,
                src.getHeight() + PAD, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap2);
        // Clears the new bitmap to fully transparent before src is drawn, so the border stays
        // see-through.
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        // FILTER_BITMAP_FLAG smooths the drawn image. The offset is whole pixels, because PAD / 2
        // is integer division.
        canvas.drawBitmap(src, (PAD / 2), (PAD / 2), new Paint(Paint.FILTER_BITMAP_FLAG));

        return bitmap2;
    }


    public static String[] splitBySeparator(String data) {

        // Each regex metacharacter is escaped, so the split happens on the literal text
        // "|$|SEPARATOR|$|" and not on alternation or end-of-input anchors.
        return data.split("\\|\\$\\|SEPARATOR\\|\\$\\|");

    }




    /**
     * Converts dp to pixels for the current device
     *
     * @param dp
     * @return value in pixels
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For
        // example, 4 dp at density 1.5 gives 6.5, which becomes 6.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }


    public static String getHostName(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return url;
        }
        String hostname = uri.getHost();
        // check if not null then return only hostname, without www.
        if (hostname != null) {
            return hostname.startsWith("www.") ? hostname.substring(4) : hostname;

        }
        return url;
    }
    /**
     * The "message/rfc822" type limits the share chooser to mail apps. The recipient goes in as a
     * one-element array, and profile is sent as the CC extra.
     */
    public static Intent createEmailIntent(Context context, String email, String subject, String text,
                                           String profile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                email
        });
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, profile);
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Holds the same lists as getAllExtensions, except the image extensions. The order is audio,
     * video, doc, zip, torrent, then ".apk". A new list is returned on each call.
     */
    public static ArrayList<String> getNonImageExtensions() {
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(getAudioExtensions());
        list.addAll(getVideoExtensions());
        list.addAll(getDocExtensions());
        list.addAll(getZipExtensions());
        list.addAll(getTorrentExtensions());
        list.add(".apk");
        return list;
    }

    /**
     * Includes every category, images included, followed by ".apk". Callers get their own list and
     * can change it without affecting anyone else.
     */
    public static ArrayList<String> getAllExtensions() {
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(getAudioExtensions());
        list.addAll(getVideoExtensions());
        list.addAll(getDocExtensions());
        list.addAll(getImageExtensions());
        list.addAll(getZipExtensions());
        list.addAll(getTorrentExtensions());
        list.add(".apk");
        return list;
    }

    public static long getRemoteFileSize(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // A HEAD request fetches headers only; Content-Length is read as a long so sizes past
            // 2 GB stay right, and a missing header gives -1, the same value used for I/O failure.
            conn.setRequestMethod("HEAD");
            conn.getInputStream();
            // getInputStream sends the request. Without it, the header lookup would have no
            // response to read.
            return Long.parseLong(conn.getHeaderField("Content-Length"));
        }catch(IOException | NumberFormatException e){
            return -1;
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Lists are checked in a fixed order (audio, video, doc, image, zip); the first list with a
     * match decides the type.
     */
    public static String getDataType(String extension) {

        // Matching works both ways by substring, so "mp3" and ".mp3" both hit ".mp3" and return
        // DATA_AUDIO. An empty extension is contained in every entry, so it matches the first
        // audio entry.
        for (String ext : getAudioExtensions()) {
            if (ext.contains(extension) || extension.contains(ext)) return "DATA_AUDIO";
        }

        for (String ext : getVideoExtensions()) {
            if (ext.contains(extension) || extension.contains(ext)) return "DATA_VIDEO";
        }

        for (String ext : getDocExtensions()) {
            if (ext.contains(extension) || extension.contains(ext)) return "DATA_DOC";
        }

        for (String ext : getImageExtensions()) {
            if (ext.contains(extension) || extension.contains(ext)) return "DATA_IMAGE";
        }

        for (String ext : getZipExtensions()) {
            if (ext.contains(extension) || extension.contains(ext)) return "DATA_ZIP";
        }

        // Unlike the list checks, the APK test needs an exact "apk" or ".apk".
        if (extension.equals(".apk") || extension.equals("apk")) return "DATA_APK";


        return "DATA_OTHER";
    }

    /**
     * The input is scanned for each extension as a substring, list by list (audio, video, doc,
     * image, zip); the first list with a match gives its longest match, so "clip.mpeg" returns
     * ".mpeg" rather than ".mpe"; with no match the result is ".temp".
     */
    public static String findMatchingExtension(String input) {
        // found is empty when each list starts, because any list that sets it returns right away.
        // Only the length comparison carries over from one entry to the next.
        String found = "";

        for (String ext : getAudioExtensions()) {
            if (input.contains(ext) && ext.length() > found.length()) found = ext;
        }
        if (!found.isEmpty()) return found;

        for (String ext : getVideoExtensions()) {
            if (input.contains(ext) && ext.length() > found.length()) found = ext;
        }
        if (!found.isEmpty()) return found;

        for (String ext : getDocExtensions()) {
            if (input.contains(ext) && ext.length() > found.length()) found = ext;
        }
        if (!found.isEmpty()) return found;

        for (String ext : getImageExtensions()) {
            if (input.contains(ext) && ext.length() > found.length()) found = ext;
        }
        if (!found.isEmpty()) return found;

        for (String ext : getZipExtensions()) {
            if (input.contains(ext) && ext.length() > found.length()) found = ext;
        }
        if (!found.isEmpty()) return found;

        // This is an exact comparison. An input that merely contains ".apk" among other text does
        // not take this branch.
        if (input.equals(".apk") || input.equals("apk")) return ".apk";

        return ".temp";
    }


    public static ArrayList<String> getAudioExtensions() {
        String s[] = {".aac", ".aif", ".aifc", ".funk", ".gsd", ".gsm", ".it", ".jam", ".la", ".lam", ".lma", ".m2a",
                ".m3u", ".mid", ".midi", ".mod", ".mp2", ".mp3", ".mpa", ".m1a", ".mpga", ".my", ".oga", ".ogg", ".ogx",
                ".pfunk", ".ra", ".ram", ".ra", ".rmi", ".rmm", ".rmp", ".rnx", ".rv", ".s3m", ".sid", ".snd", ".ssm",
                ".mpa", ".voc", ".vox", ".vqf", ".wav", ".wma", ".f4a", ".f4b", ".xm"};
        ArrayList<String> list = new ArrayList<String>();
        // The list is always empty right after it is built, so every entry of s is copied in
        // order, duplicates included.
        if (list.size() == 0) for (String item : s) list.add(item);
        return list;
    }

    public static ArrayList<String> getVideoExtensions() {
        String s[] = {".afl", ".mp4", ".asf", ".asx", ".avi", ".dif", ".dl", ".fli", ".gl", ".isu", ".m1v", ".m2v",
                ".mov", ".moov", ".movie", ".m4v", ".mpe", ".mpeg", ".mpg", ".mv", ".ogv", "ogx", ".qt", ".qtc", ".rm",
                ".scm", ".viv", ".flv", ".vivo", ".vos", ".wmv", ".xmz", ".xsr", ".264", ".wmv", ".3g2", ".3gp", ".3gp2",
                ".3gpp", ".3gpp2", ".3mm", ".3p2", ".f4v", ".f4p"};
        ArrayList<String> list = new ArrayList<String>();
        if (list.size() == 0) for (String item : s) list.add(item);
        return list;
    }


    public static ArrayList<String> getDocExtensions() {
        String s[] = {".txt",".log",".xml",".ini",".lrc",".doc",".ppt",".docx",".pptx",".xsl",".xslx",".pdf"};
        ArrayList<String> list = new ArrayList<String>();
        if (list.size() == 0) for (String item : s) list.add(item);
        return list;
    }

    public static ArrayList<String> getZipExtensions() {
        String s[] = {".zip",".rar",".mtz",".7z",".gz",".tar.gz",".zipx"};
        ArrayList<String> list = new ArrayList<String>();
        if (list.size() == 0) for (String item : s) list.add(item);
        return list;
    }

    public static ArrayList<String> getImageExtensions() {
        String s[] = {".jpg",".jpeg",".gif",".png",".bmp",".wbmp",".psd",".tif",".yuv",".eps",".svg"};
        ArrayList<String> list = new ArrayList<String>();
        if (list.size() == 0) for (String item : s) list.add(item);
        return list;
    }

    public static ArrayList<String> getTorrentExtensions() {
        String s[] = {".torrent"};
        ArrayList<String> list = new ArrayList<String>();
        if (list.size() == 0) for (String item : s) list.add(item);
        return list;
    }


    public static void scanMediaFiles(Context context, String[] paths, String[] mimeTypes) {
        // MediaScannerConnection.scanFile runs in the background, so this method returns before
        // the paths are indexed. The scan result is not passed back to the caller.
        MediaScannerConnection.scanFile(context, paths, mimeTypes,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });

    }


    public static String formatFileSize(long bytes, boolean si) {
        // Formats using the application context, so the output uses that context's locale and
        // units.
        return Formatter.formatFileSize(TubeApp.context, bytes);

    }

    public static String sanitizeFileName(String name) {
        // Replaces each of the characters | ? * < " : > + [ ] / and ' with an underscore. For
        // example, "a/b:c" becomes "a_b_c".
        return name.replaceAll("[|?*<\":>+\\[\\]/']", "_");
    }



    public static String getBaseName(String filename) {

        return FilenameUtils.getBaseName(filename);

    }

    public static String getFileExtension(String f) {
        String ext = "";
        // The manual path takes the text after the last dot only when the dot is not the first
        // character and at least one character follows it. For example, "clip.mp4" gives "mp4". A
        // leading or trailing dot, or no dot at all, falls through to FilenameUtils.
        int i = f.lastIndexOf('.');

        if (i > 0 && i <= f.length() - 2) {
            ext = f.substring(i + 1);
        }else{

            ext = FilenameUtils.getExtension(f);
        }

        return ext;
    }



    public static void clearCache(Context context){
        try{
            // The cache directory itself is passed in, so it is removed together with its
            // contents. Any exception is swallowed, and the caller gets no result.
            File dir = context.getCacheDir();
            if (dir!= null && dir.isDirectory())
            {
               deleteRecursively(dir);
            }
        }catch (Exception e){}
    }

    public static boolean deleteRecursively(File fileOrDirectory) {

        boolean status = false;

        // Children are deleted depth-first, because File.delete removes a directory only when it
        // is empty.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list()) {
                // The first child that fails stops the walk and returns false, leaving the
                // remaining siblings and the parent in place.
                if (!deleteRecursively(new File(fileOrDirectory, child)))
                    return status;
            }

        // true means only that this file or directory was itself removed. A null argument returns
        // false.
        if (fileOrDirectory != null && fileOrDirectory.delete())
            status = true;

        return status;

    }

    public static void writeStringToFile(File f, String data){

         // The string is encoded as UTF-8. FileOutputStream replaces any existing file content.
         // Both streams close even when an error is thrown.
         try (InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));
              OutputStream os = new FileOutputStream(f)) {
             // available() on a ByteArrayInputStream reports every remaining byte, so this one
             // buffer and a single read take the whole string.
             byte[] d = new byte[is.available()];
             is.read(d);
             os.write(d);
         }catch (IOException io){


         }

    }

    public static String readFileToString(File f) throws IOException{
        String line;
        StringBuilder stringBuilder = null;
        if (f.exists()) {
             stringBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(f))) {

                // readLine strips each line ending and '\n' is added back after every line, so
                // "\r\n" becomes "\n" and a last line with no ending still gets one.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                }
            }
        }
        // When the file does not exist the builder is still null and the content is empty.
        return stringBuilder == null ? "" : stringBuilder.toString();
    }

    public static boolean isValidUrl(String url){
        URL u = null;

        try {
            // The first check rejects unknown protocols and malformed syntax.
            u = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }

        try {
            u.toURI();
        } catch (URISyntaxException e) {
            return false;
        }

        return true;
    }


    public static String getMimeType(String extension) {
        // MimeTypeMap looks up an extension without its leading dot and returns null when the type
        // is unknown.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static void deleteFromMediaStore(Context context, File file, String mContentUri) {

        String where = null;
        // Only the content URI picks the row to delete, and a null URI leaves the store unchanged.
        if (mContentUri != null) {
            Uri uri = Uri.parse(mContentUri);
            int affected = context.getContentResolver().delete(uri, where, null);
            if (affected > 0) {
            }
        }

    }


    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and returns the
     * table URI with the row id added, for example "<provider>/42". It returns null when no row
     * matches or the lookup fails.
     */
    public static String getMediaStoreUri(File mediaFile, ContentResolver resolver) {

        String mContentUri = null;

        Uri provider = null;
        String columnName = "_id";

        String path = mediaFile.getAbsolutePath();
        String[] projection = new String[] { MediaStore.Video.Media._ID };

        // retrieve the uri associated with the absolute path
        // the cursor is closed after usage
        String fileExtension = getFileExtension(path).toLowerCase(Locale.ENGLISH);
        // The extension is lower-cased first, so "MP4" and "mp4" pick the same table. mp4, 3gp and
        // webm go to the video table, and mp3, ogg, aac and m4a go to the audio table.
        if (fileExtension.equals("mp4") || fileExtension.equals("3gp") || fileExtension.equals("webm")) {
            provider = MediaStore.Video.Media.getContentUri("external");
            columnName = MediaStore.Video.Media.DATA;
        }else if (fileExtension.equals("mp3") || fileExtension.equals("ogg") || fileExtension.equals("aac") || fileExtension.equals("m4a")){
            provider = MediaStore.Audio.Media.getContentUri("external");
            columnName = MediaStore.Audio.Media.DATA;
        }else if (fileExtension.equals("flv")){

            // flv returns null straight away, without querying.
            return mContentUri;
        }

        try (Cursor cursor = resolver.query(provider, projection,
                    columnName + " = ?", new String[]{path}, null)) {
            // When no row matches, moveToFirst() returns false and getLong throws, so the catch
            // leaves the result null.
            cursor.moveToFirst();
            long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            // Adding the numeric _ID to the table URI gives the URI of that single row.
            mContentUri = provider + "/" + id;
        }catch (Exception e){}

        return mContentUri;
    }


}
