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
    static String LOG_TAG = "JsonHelper";

    /**
     * Copies the known fields of nes into a new entry and replaces any entry with the same _id.
     * data_timestamp is set to the current time rather than copied. If a field is missing, the put
     * is skipped and the file is rewritten unchanged. If the file does not parse, rec stays null
     * and nothing is written.
     */
    public static void saveRecord(JSONObject nes)
    {
        String names = loadRecordsJson();
        JSONObject entry = new JSONObject();
        JSONObject rec = null;
        try
        {
            rec = new JSONObject(names);
            long key = nes.getLong("_id");
            JSONObject json = rec.optJSONObject(String.valueOf(key));
            entry.put("_id", nes.getLong("_id"));
            entry.put("data_download_url", nes.getString("data_download_url"));
            entry.put("dash", nes.getString("dash"));
            entry.put(".json", nes.getString(".json"));
            entry.put("data_type", nes.getString("data_type"));
            entry.put("data_path", nes.getString("data_path"));
            entry.put("data_status", nes.getString("data_status"));
            entry.put("data_downloaded", nes.getLong("data_downloaded"));
            entry.put("data_total", nes.getLong("data_total"));
            entry.put("data_timestamp", System.currentTimeMillis());
            rec.put
                    (
                            String.valueOf(nes.getLong("_id"))
                            ,entry
                    );
        }
        catch (JSONException ignored) {
        }

        try
        {
            names = rec.toString(4);
            Util.writeStringToFile(TubeApp.dataFile, names);
        }
        catch (JSONException ignored) {
        } catch (NullPointerException ignored) {
        }
    }


    /**
     * Follows the same storage rules as saveRecord but builds the entry from the arguments. An
     * existing entry for id is replaced whole, not merged.
     */
    public static void saveDownload(
            long id
            ,String url
            ,String dash
            ,String json_url
            ,String extension
            ,String path
            ,String status
            ,long downloaded
            ,long length
    )
    {
        String names = loadRecordsJson();
        JSONObject rec = null;
        JSONObject nes = new JSONObject();
        try
        {
            rec = new JSONObject(names);
            JSONObject json = rec.optJSONObject(String.valueOf(id));
            nes.put("_id", id);
            nes.put("data_download_url", url);
            nes.put("dash", dash);
            nes.put(".json", json_url);
            nes.put("data_type", extension);
            nes.put("data_path", path);
            nes.put("data_status", status);
            nes.put("data_downloaded", downloaded);
            nes.put("data_total", length);
            nes.put("data_timestamp", System.currentTimeMillis());
            rec.put
            (
                String.valueOf(id)
                ,nes
            );
        }
        catch (JSONException ignored) {
        }

        try
        {
            names = rec.toString(4);
            Util.writeStringToFile(TubeApp.dataFile, names);
        }
        catch (JSONException ignored) {}
        catch (NullPointerException ignored) {
        }
    }

    /**
     * Returns null when the id is absent or the file does not parse.
     */
    public static JSONObject getRecord(long gid)
    {
        String names = loadRecordsJson();
        JSONObject rec = null;
        try
        {
            JSONObject all = new JSONObject(names);
            all.has(String.valueOf(gid));
            rec = all.getJSONObject(String.valueOf(gid));
        }
        catch (JSONException ignored) {}
        return rec;
    }


    /**
     * Removing an id that is not present leaves the content as it is, but the file is still
     * rewritten.
     */
    public static void deleteRecord(long nr)
    {
        String names = loadRecordsJson();
        JSONObject rec = null;
        try
        {
            rec = new JSONObject(names);
            rec.remove(String.valueOf(nr));
        }
        catch (JSONException ignored) {}

        try
        {
            names = rec.toString(4);
            Util.writeStringToFile(TubeApp.dataFile, names);
        }
        catch (JSONException ignored) {}
        catch (NullPointerException ignored) {
        }
    }


    /**
     * Falls back to "{}" when the file is missing or cannot be read, so callers always have an
     * object to parse.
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
                JSONObject nes = new JSONObject();
                JSONObject d = jo.getJSONObject(name);
                // Stays 0 unless both counts are positive, which also keeps the division away from
                // a zero total.
                Float progress = 00f;
                if (d.getLong("data_downloaded")>0 && d.getLong("data_total")>0)
                {
                    // The product is taken in long before the float cast. For example, 1000 of
                    // 3000 bytes gives 100000 / 3000 = 33.3, which intValue below truncates to 33.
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
                downloadItem.setProgress(progress.intValue());
                downloadItem.setTimestamp(d.getLong("data_timestamp"));
                downloadItem.setStatus(d.getString("data_status"));
                downloadList.add(downloadItem);
            }
        }
        catch (JSONException e)
        {
            // A parse error or a missing field in any entry deletes the whole records file. Items
            // read before the error are still returned.
            AppConfig.log(LOG_TAG, "" + e.getMessage());
            TubeApp.dataFile.delete();
        }
        return downloadList;
    }
}
