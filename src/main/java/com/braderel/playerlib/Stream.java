/*
 * Holds one stream's fields and builds its UDP address. updateStream fills the fields from a JSON
 * object, and both the constructor and later refreshes use it.
 */
package com.braderel.playerlib;

import org.json.JSONObject;

/**
 * A stream entry as described by the server's JSON (id, CanReplay, Title,
 * description, IP, Port and optional WithAudio).
 */
public class Stream {
    public Stream(JSONObject astream) {
        updateStream(astream);
    }

    /**
     * astream must not be null. The opt getters never throw on a missing key: a missing id or Port
     * becomes 0, CanReplay becomes false, and Title, description and IP become the empty string.
     */
    public void updateStream(JSONObject astream) {
        idStream = astream.optInt("id");
        // Always overwritten, and field initializers run before the constructor body, so the true
        // default never survives construction; a JSON object without CanReplay yields false.
        canReplay = astream.optBoolean("CanReplay");
        title = astream.optString("Title");
        description = astream.optString("description");
        ip = astream.optString("IP");
        uriport = astream.optInt("Port");
        // Only a present key touches withAudio, so a refresh without WithAudio keeps the earlier
        // value, unlike every other field.
        if(astream.has("WithAudio")){
             withAudio = astream.optBoolean("WithAudio",false);
        }
    }

    public int idStream;
    public boolean canReplay = true;
    public String title;
    public String description;
    public String ip;
    public int uriport;
    public boolean withAudio = false;

    public int getIdStream() {
        return idStream;
    }

    public void setIdStream(int idStream) {
        this.idStream = idStream;
    }

    public boolean isCanReplay() {
        return canReplay;
    }

    public void setCanReplay(boolean canReplay) {
        this.canReplay = canReplay;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getUriport() {
        return uriport;
    }

    public void setUriport(int uriport) {
        this.uriport = uriport;
    }

    public String fullURLString() {
        return "udp://"+ip+":"+uriport;
    }

    public boolean isWithAudio() {
        return withAudio;
    }

    public void setWithAudio(boolean withAudio) {
        this.withAudio = withAudio;
    }
}
