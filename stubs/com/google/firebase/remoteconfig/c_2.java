package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import c.a.b.c.g.h_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote config service, under the name the app calls. No config server is
 * reachable here: i reads the in-app defaults XML (a defaultsMap of key/value entries), b reports
 * each fetch as failed, a has nothing fetched to activate, and e reads a value as a long (0 when
 * the key is unknown). c returns the one instance.
 */
public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    private final Map<String, String> values = new HashMap<>();

    public static c_2 c() {
        return INSTANCE;
    }

    public void i(int xmlResId) {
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

    public h_2<Void> b(long minimumFetchIntervalSeconds) {
        return new h_2<>(false);
    }

    public boolean a() {
        return false;
    }

    public long e(String key) {
        String value = values.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    private static Application currentApplication() throws ReflectiveOperationException {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
