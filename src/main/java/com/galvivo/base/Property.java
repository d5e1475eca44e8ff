/*
 * Keeps the SDK's string settings in one JSON object, cached in memory and mirrored to a file in
 * the app's files directory. Every read and write goes through values(), which reloads when the
 * cache is empty or the init context's files directory has changed. Each setValue rewrites the
 * whole file. All access is synchronized on the single INSTANCE.
 */
package com.galvivo.base;

import android.content.Context;

import com.prilerex.hivecore.HiveCoreInitializer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The SDK's key-value store, kept as JSON in the app's files (hive_property.json).
 */
public class Property {
    public static final Property INSTANCE = new Property();

    private JSONObject values;
    private File file;

    private synchronized JSONObject values() {
        Context context = HiveCoreInitializer.getInitContext();
        File current = new File(context.getFilesDir(), "hive_property.json");
        // An unreadable or malformed file leaves an empty object, so a corrupt store starts over
        // instead of failing, and the next write replaces the file.
        if (values == null || !current.equals(file)) {
            file = current;
            values = new JSONObject();
            if (file.exists()) {
                try {
                    values = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
        }
        return values;
    }

    public synchronized String getValue(String key) {
        // Returns null when the key is absent.
        return values().optString(key, null);
    }

    public synchronized String getValue(String key, String defaultValue) {
        return values().optString(key, defaultValue);
    }

    public synchronized void setValue(String key, String value) {
        try {
            // Setting null deletes the key, which is how removeValue works.
            if (value == null) {
                values().remove(key);
            } else {
                values().put(key, value);
            }
            // Each change rewrites the entire file. Errors are swallowed, so a failed write leaves
            // the change only in memory.
            writeProperties();
        } catch (Exception ignored) {
        }
    }

    /** Writes the values to the file. */
    public synchronized void writeProperties() {
        // values() runs before the file is opened, so file already points at the current path.
        byte[] bytes = values().toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException ignored) {
        }
    }

    public void removeValue(String key) {
        setValue(key, null);
    }
}
