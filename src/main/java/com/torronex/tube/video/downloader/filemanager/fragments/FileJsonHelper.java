/*
 * Persists Type records as one JSON object in TubeApp.fileManagerFile, each keyed by its id in
 * decimal. saveType does a read-modify-write of the whole file: readJson supplies the text, the
 * entry for that id is replaced or added, and the object is written back with four-space
 * indentation. loadTypes parses every entry back into Type objects and sorts them, while clearJson
 * overwrites the file with an empty object.
 */
package com.torronex.tube.video.downloader.filemanager.fragments;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileJsonHelper {

    static String logTag = "JsonHelper";

    /**
     * An existing entry with the same id is overwritten, so saving the same id twice keeps only
     * one record.
     */
    public static void saveType(Type type) {
        String json = readJson();
        JSONObject jsonObject = new JSONObject();
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
            JSONObject oldType = obj.optJSONObject(String.valueOf(type.id));
            // The files list becomes a JSON array of strings, which loadTypes reads back element
            // by element.
            JSONArray paths = new JSONArray(type.files);

            jsonObject.put("_id",type.id);
            jsonObject.put( "data_download_url",type.date);
            jsonObject.put( "dash",type.duration);
            jsonObject.put(".json",type.parent);
            jsonObject.put( "data_type",type.type);
            jsonObject.put( "data_path",paths );
            // Keying by String.valueOf(id) means id 7 is stored under "7"; loadTypes takes the id
            // from the "_id" field, not from this key.
            obj.put(String.valueOf(type.id),jsonObject);
        } catch (JSONException e) {
        }
        try {
            // If the stored text did not parse, obj stays null and toString throws
            // NullPointerException. That exception is caught, so the file is left unchanged.
            String str = obj.toString(4);
            Util.writeStringToFile(TubeApp.fileManagerFile, str);
        } catch (JSONException |NullPointerException e) {
        }



    }

    public static void clearJson() {
        JSONObject jObj;
        try {
            // Writing "{}" instead of deleting keeps the file present, so readJson reads it back
            // and loadTypes returns an empty list.
            jObj = new JSONObject("{}");
            String str = jObj.toString(4);
            Util.writeStringToFile(TubeApp.fileManagerFile, str);
        } catch (Exception e) {
           AppConfig.log("FileJsonHelper exception in clear "+e);
        }


    }

    public static String readJson() {
        // A missing file and a failed read both yield this empty object, so callers get an empty
        // store rather than null.
        String json = "{}";
        if (TubeApp.fileManagerFile.exists()) {
            try {
                json = Util.readFileToString((TubeApp.fileManagerFile));
            } catch (IOException e) {

            }
        }
        return json;
    }

    public static ArrayList<Type> loadTypes() {
        String json = readJson();
        AppConfig.log("FileJson Helper","previous json "+json);
        ArrayList<Type> types = new ArrayList<>();
        try {
            JSONObject jsonPreviousObject = new JSONObject(json);
            Iterator<String> keys = jsonPreviousObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject typeObject = new JSONObject();
                // An entry lacking a key or holding a wrong type is skipped; the other entries
                // still load.
                try {
                    typeObject = jsonPreviousObject.getJSONObject(key);
                    Type type = new Type();
                    type.duration = typeObject.getLong("dash");
                    type.parent = typeObject.getString(".json");
                    type.type = typeObject.getString("data_type");
                    type.date = typeObject.getString("data_download_url");
                    type.id = typeObject.getInt("_id");

                    JSONArray pathArray = typeObject.getJSONArray("data_path");
                    ArrayList<String> paths = new ArrayList<>();
                    for (int i = 0; i < pathArray.length(); i++) {
                        paths.add(pathArray.getString(i));
                    }
                    type.files = paths;
                    types.add(type);
                } catch (JSONException e) {
                    AppConfig.log("JsonHelper", "" + e.getMessage());
                }
            }
        } catch (JSONException e) {
            AppConfig.log("JsonHelper",""+e.getMessage());
            // unreadable store: drop it so the next save starts fresh
            TubeApp.fileManagerFile.delete();
        }
        // The sort order comes from Type's own natural ordering, because Collections.sort requires
        // Type to be Comparable.
        Collections.sort(types);
        return types;
    }

}
