package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote config service. No config server is reachable here: setDefaults reads
 * the in-app defaults XML (a defaultsMap of key/value entries), fetch reports each fetch as failed,
 * activateFetched has nothing fetched to activate, and getLong reads a value as a long (0 when the
 * key is unknown). getInstance returns the one instance.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(int xmlResId) {
        try (XmlResourceParser parser = currentApplication().getResources().getXml(xmlResId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlResourceParser.TEXT && "value".equals(tag)) {
                    values.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the remote config defaults", e);
        }
    }

    public Task<Void> fetch(long minimumFetchIntervalSeconds) {
        return new Task<>(false);
    }

    public boolean activateFetched() {
        return false;
    }

    public long getLong(String key) {
        String value = values.get(key);
        // A value that is not a number throws NumberFormatException here, while Firebase returns 0
        // for it.
        return value == null ? 0 : Long.parseLong(value);
    }

    private static Application currentApplication() throws ReflectiveOperationException {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
