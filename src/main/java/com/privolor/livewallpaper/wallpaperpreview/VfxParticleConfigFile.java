/*
 * Looks up the config.json that an unpacked effect holds under vfx/folder/title in the app's
 * files, and turns its particleName into a ParticleConfig.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import vfxconfig.ParticleConfig;

/**
 * Reads the particle config that a downloaded effect carries in vfx/folder/title/config.json.
 */
public class VfxParticleConfigFile {

    public static ParticleConfig readVfxParticleConfig(Context context, String title, String folder) {
        File file = new File(context.getFilesDir(),
                "vfx" + File.separator + folder + File.separator + title + File.separator + "config.json");
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // getString throws when particleName is missing. That case, like a missing file or bad
            // JSON, yields ParticleConfig.EMPTY, so an effect that is not yet downloaded reads as
            // no effect.
            return new ParticleConfig(new JSONObject(json).getString("particleName"));
        } catch (Exception e) {
            return ParticleConfig.EMPTY;
        }
    }
}
