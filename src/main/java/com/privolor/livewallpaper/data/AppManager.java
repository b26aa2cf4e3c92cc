/*
 * Reads wallpaper package descriptions from the downloadedThemes folder under the app's files.
 * getAppByPackageName loads package/app.json, parses it as JSON and wraps its type field in an
 * App.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The downloaded wallpaper packages, each described by downloadedThemes/package/app.json.
 */
public class AppManager {

    private final Context context;

    private AppManager(Context context) {
        this.context = context;
    }

    public static AppManager getInstance(Context context) {
        // Each call builds a new manager, and holding the application context keeps a passed-in
        // Activity from being retained through it.
        return new AppManager(context.getApplicationContext());
    }

    /** Never null: a package without a readable app.json has no type. */
    public App getAppByPackageName(String packageName) {
        File file = new File(AppDiskManagerBase.getAppsDir(context, "downloadedThemes"),
                packageName + File.separator + "app.json");
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // optString yields an empty string when type is absent, so a file without it reads the
            // same as a missing file.
            return new App(new JSONObject(json).optString("type"));
        } catch (Exception e) {
            // Any failure, whether a missing file, bad bytes or invalid JSON, falls back to an
            // empty type, which isTypeCamera reports as false.
            return new App("");
        }
    }
}
