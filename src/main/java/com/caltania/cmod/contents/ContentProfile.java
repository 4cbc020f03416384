/*
 * Reads the three required profile.json fields; a missing or mistyped field makes the constructor
 * throw JSONException, so no half-filled profile is ever built.
 */
package com.caltania.cmod.contents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile.json at the root of a content package.
 */
public final class ContentProfile {
    public final String type;
    public final String verName;
    public final int verCode;

    ContentProfile(JSONObject profile) throws JSONException {
        type = profile.getString("type");
        verName = profile.getString("versionName");
        verCode = profile.getInt("versionCode");
    }
}
