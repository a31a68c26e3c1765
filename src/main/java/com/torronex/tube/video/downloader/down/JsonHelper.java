/*
 * Stores download records as one JSON object in a data file and reads them back as DownloadItem
 * objects. saveRecord, saveDownload and deleteRecord each load the full text through
 * loadRecordsJson, parse it, change one key and overwrite the file, so each call costs a full read
 * and write. loadRecordsJson falls back to an empty object when the file is absent or unreadable,
 * which lets the first save start from nothing. loadDownloadItems deletes the file when any entry
 * fails to parse.
 */
package com.torronex.tube.video.downloader.down;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.helper.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps download records in TubeApp.dataFile as one JSON object keyed by the decimal record id,
 * so id 42 is stored under "42". Every write reloads the whole file and rewrites it with
 * four-space indentation.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class JsonHelper
{
    /**
     * Tag for the parse error logged by loadDownloadItems.
     */
    static String LOG_TAG = "JsonHelper";

    /**
     * Copies the known fields of record into a new entry and replaces any entry with the same _id.
     * data_timestamp is set to the current time rather than copied. If a field is missing, the put
     * is skipped and the file is rewritten unchanged. If the file does not parse, rec stays null
     * and nothing is written.
     */
    public static void saveRecord(JSONObject record)
    {
        String content = loadRecordsJson();
        JSONObject entry = new JSONObject();
        JSONObject rec = null;
        try
        {
            rec = new JSONObject(content);
            entry.put("_id", record.getLong("_id"));
            entry.put("data_download_url", record.getString("data_download_url"));
            entry.put("dash", record.getString("dash"));
            entry.put(".json", record.getString(".json"));
            entry.put("data_type", record.getString("data_type"));
            entry.put("data_path", record.getString("data_path"));
            entry.put("data_status", record.getString("data_status"));
            entry.put("data_downloaded", record.getLong("data_downloaded"));
            entry.put("data_total", record.getLong("data_total"));
            entry.put("data_timestamp", System.currentTimeMillis());
            rec.put
                    (
                            String.valueOf(record.getLong("_id"))
                            ,entry
                    );
        }
        catch (JSONException ignored) {
        }

        try
        {
            content = rec.toString(4);
            Util.writeStringToFile(TubeApp.dataFile, content);
        }
        catch (JSONException ignored) {
        } catch (NullPointerException ignored) {
        }
    }


    /**
     * Same load, replace, rewrite path as saveRecord, but the fields come in as parameters, so
     * only a failed parse of the stored text can stop the write. filename is stored under "dash"
     * and ext under ".json", the keys loadDownloadItems reads them back from.
     */
    public static void saveDownload(
            long id
            ,String url
            ,String filename
            ,String ext
            ,String dataType
            ,String path
            ,String status
            ,long downloaded
            ,long length
    )
    {
        String content = loadRecordsJson();
        JSONObject rec = null;
        JSONObject entry = new JSONObject();
        try
        {
            rec = new JSONObject(content);
            entry.put("_id", id);
            entry.put("data_download_url", url);
            entry.put("dash", filename);
            entry.put(".json", ext);
            entry.put("data_type", dataType);
            entry.put("data_path", path);
            entry.put("data_status", status);
            entry.put("data_downloaded", downloaded);
            entry.put("data_total", length);
            entry.put("data_timestamp", System.currentTimeMillis());
            rec.put
            (
                String.valueOf(id)
                ,entry
            );
        }
        catch (JSONException ignored) {
        }

        // rec is null only when the stored text did not parse; the NullPointerException catch then
        // skips the write, leaving the file untouched.
        try
        {
            content = rec.toString(4);
            Util.writeStringToFile(TubeApp.dataFile, content);
        }
        catch (JSONException ignored) {}
        catch (NullPointerException ignored) {
        }
    }

    /**
     * Returns the entry stored under the decimal id, or null when the file does not parse or has
     * no object under that key, since getJSONObject throws JSONException in both cases.
     */
    public static JSONObject getRecord(long id)
    {
        String content = loadRecordsJson();
        JSONObject rec = null;
        try
        {
            JSONObject all = new JSONObject(content);
            all.has(String.valueOf(id));
            rec = all.getJSONObject(String.valueOf(id));
        }
        catch (JSONException ignored) {}
        return rec;
    }


    /**
     * Removing an id that is not present changes nothing, but the file is still rewritten; with no
     * data file, "{}" is loaded and written back.
     */
    public static void deleteRecord(long id)
    {
        String content = loadRecordsJson();
        JSONObject rec = null;
        try
        {
            rec = new JSONObject(content);
            rec.remove(String.valueOf(id));
        }
        catch (JSONException ignored) {}

        try
        {
            content = rec.toString(4);
            Util.writeStringToFile(TubeApp.dataFile, content);
        }
        catch (JSONException ignored) {}
        catch (NullPointerException ignored) {
        }
    }


    /**
     * Returns "{}" when the file does not exist or reading throws IOException, so callers parse an
     * empty object rather than failing on a missing file.
     */
    public static String loadRecordsJson()
    {
        String json = "{}";
        if (TubeApp.dataFile.exists())
        {
            try
            {
                json = Util.readFileToString(TubeApp.dataFile);
            }
            catch (IOException ignored) {}
        }

        return json;
    }

    /**
     * Builds one DownloadItem per stored entry. Any entry that is not an object or lacks a field
     * throws JSONException, which ends the loop: items built so far are returned, the error is
     * logged, and the data file is deleted.
     */
    public
    static ArrayList<DownloadItem> loadDownloadItems()
    {
        ArrayList <DownloadItem> downloadList;
        downloadList = new ArrayList<>();
        String json =  loadRecordsJson(); try
        {

            JSONObject jo = new JSONObject(json);
            Iterator keys = jo.keys();
            while (keys.hasNext())
            {
                String name = (String) keys.next();
                JSONObject d = jo.getJSONObject(name);
                Float progress = 0f;
                // Progress stays 0 unless both counts are positive, which also keeps the division
                // below from dividing by zero.
                if (d.getLong("data_downloaded")>0 && d.getLong("data_total")>0)
                {
                    // The product is a long cast to float, so the division is in floating point:
                    // 512 of 2048 bytes gives 51200 / 2048 = 25.0, and 1 of 3 gives 33.33.
                    progress =(float) (d.getLong("data_downloaded") * 100)/ d.getLong("data_total");

                }

                DownloadItem downloadItem = new DownloadItem();
                downloadItem.setId(d.getLong("_id"));
                downloadItem.setDownloadedBytes(d.getLong("data_downloaded"));
                downloadItem.setUrl(d.getString("data_download_url"));
                downloadItem.setTotalBytes(d.getLong("data_total"));
                downloadItem.setFilename(d.getString("dash"));
                downloadItem.setExt(d.getString(".json"));
                downloadItem.setType(d.getString("data_type"));
                downloadItem.setPath(d.getString("data_path"));
                // intValue truncates, so 33.33 becomes 33 and progress only reaches 100 when
                // downloaded equals total.
                downloadItem.setProgress(progress.intValue());
                downloadItem.setTimestamp(d.getLong("data_timestamp"));
                downloadItem.setStatus(d.getString("data_status"));
                downloadList.add(downloadItem);
            }
        }
        catch (JSONException e)
        {
            AppConfig.log(LOG_TAG, "" + e.getMessage());
            // Deleting the file drops every record, valid ones included; the next load then gets
            // "{}" from loadRecordsJson.
            TubeApp.dataFile.delete();
        }
        return downloadList;
    }
}
