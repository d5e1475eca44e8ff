/*
 * Stand-in for UniSDK's crash-hunter kit (not served): it keeps the report parameters, writes each
 * posted file and each uncaught crash as a report in the app's files (crashhunter/), where the real
 * kit would upload them to its crash server.
 */
package com.netease.androidcrashhandler;

import android.content.Context;

import com.netease.androidcrashhandler.other.NTAssociatedFile;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class NTCrashHunterKit {
    private static final NTCrashHunterKit KIT = new NTCrashHunterKit();

    private Context context;
    private final JSONObject params = new JSONObject();
    private int reports;

    public static NTCrashHunterKit sharedKit() {
        return KIT;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setParam(String key, String value) {
        try {
            params.put(key, value);
        } catch (Exception ignored) {
        }
    }

    public void addExtensionInfo(JSONObject info) {
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            setParam(key, info.optString(key));
        }
    }

    public void startHuntingCrash() {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            write("CRASH", "crash.log", android.util.Log.getStackTraceString(error));
            if (next != null) {
                next.uncaughtException(thread, error);
            }
        });
    }

    public NTAssociatedFile initWithFile(String fileName, String content, String unused1, String unused2) {
        return new NTAssociatedFile(fileName, content);
    }

    public void postFile(NTAssociatedFile file, String unused, String tag) {
        write(tag, file.fileName, file.content);
    }

    private synchronized void write(String tag, String fileName, String content) {
        if (context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "crashhunter");
        dir.mkdirs();
        File report = new File(dir, String.format("%05d-%s-%s", ++reports, tag, fileName));
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(("tag=" + tag + "\nparams=" + params + "\n\n" + content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
