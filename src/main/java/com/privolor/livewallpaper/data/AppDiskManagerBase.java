/*
 * Resolves named folders under the app's internal files directory.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import java.io.File;

public class AppDiskManagerBase {

    /** The named folder under the app's files, created when missing. */
    public static File getAppsDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // The mkdirs result is ignored, so an existing folder is fine and the File is returned
        // even if it could not be made.
        dir.mkdirs();
        return dir;
    }
}
