/*
 * Tracks unlocked effects as marker files named by effect title in the vfx_unlocked folder.
 * isLocked reports an effect as locked only when the server locks it and no marker exists, and
 * unlock creates the marker.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.util.Log;

import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.VfxServerEffect;

import java.io.File;
import java.io.IOException;

/**
 * Effects that the server locks stay locked until they are unlocked here. An unlock is an empty
 * file named after the effect under the app's files, so it lasts.
 */
public class VfxFileHelper {

    public static boolean isLocked(Context context, VfxServerEffect effect) {
        return effect.isLocked() && !unlockFile(context, effect.getTitle()).exists();
    }

    public static void unlock(Context context, String title) {
        try {
            // createNewFile leaves an existing marker alone, so unlocking twice is harmless. A
            // failure is only logged, and the effect stays locked.
            unlockFile(context, title).createNewFile();
        } catch (IOException e) {
            Log.e("VfxFileHelper", "unlock " + title, e);
        }
    }

    private static File unlockFile(Context context, String title) {
        return new File(AppDiskManagerBase.getAppsDir(context, "vfx_unlocked"), title);
    }
}
