/*
 * Holds one file entry parsed from a JSON object with FileType, FileName and Title keys; the
 * constructor and updateFile read the same keys, and plain getters and setters expose the fields.
 */
package com.braderel.playerlib;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VGFile {
    public int filetype;
    public String filename;
    public String title;

    public VGFile(JSONObject afile) {
        try {
            // Keys are read in order, so if one is missing or mistyped, the fields before it hold
            // new values and later ones keep old ones (0 or null when constructing); the error is
            // only logged.
            filetype      = afile.getInt   ("FileType");
            filename      = afile.getString("FileName");
            title         = afile.getString("Title");
        } catch (JSONException e) { Log.i("VOGOLive", "File parsing failed"); }
    }

    public void updateFile(JSONObject afile) {
        try {
            filetype      = afile.getInt   ("FileType");
            filename      = afile.getString("FileName");
            title         = afile.getString("Title");
        } catch (JSONException e) { Log.i("VOGOLive", "File parsing failed"); }
    }

    public int getFiletype() {
        return filetype;
    }

    public void setFiletype(int filetype) {
        this.filetype = filetype;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
