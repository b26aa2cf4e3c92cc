/*
 * Saves and restores the chosen overlay and touch effect titles as vfx_preset.json in a given
 * folder. A null title means no choice, and hasOverlay and hasTouch test exactly that.
 */
package vfxconfig;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The overlay and touch effects saved for a wallpaper, by title, in its folder's vfx_preset.json.
 */
public class VfxPreset {

    public String overlayTitle;
    public String touchTitle;

    /** The preset saved in that folder; with none saved, both titles are null. */
    public static VfxPreset load(String folder) {
        VfxPreset preset = new VfxPreset();
        File file = new File(folder, "vfx_preset.json");
        // A missing file is not logged. A read or parse error is logged and leaves both titles
        // null, since parsing fails before either is set.
        if (file.exists()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // optString with a null fallback keeps an absent key null instead of turning it
                // into an empty string.
                preset.overlayTitle = json.optString("overlay", null);
                preset.touchTitle = json.optString("touch", null);
            } catch (Exception e) {
                Log.e("VfxPreset", "load " + file, e);
            }
        }
        return preset;
    }

    public boolean hasOverlay() {
        return overlayTitle != null;
    }

    public boolean hasTouch() {
        return touchTitle != null;
    }

    public void save(String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        try {
            // JSONObject.put with a null value removes the key, so a null title is left out of the
            // file and loads back as null.
            JSONObject json = new JSONObject().put("overlay", overlayTitle).put("touch", touchTitle);
            // Overwrites any earlier preset in the folder, and failures are only logged.
            Files.write(new File(dir, "vfx_preset.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("VfxPreset", "save " + folder, e);
        }
    }
}
