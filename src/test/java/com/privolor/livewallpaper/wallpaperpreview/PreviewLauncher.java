/*
 * Drives the real preview screen once, against the server URL from the app's resources, and saves
 * what it drew.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import fire.wallpaper.live.keyboard.fire.lion.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, run by stubs/start (not by the plain test run): opens the
 * preview of the package in -Dpreview.package against the effects server of the app's own
 * setting, taps the first overlay effect, and writes a screenshot to target/preview.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PreviewLauncher extends PreviewTestBase {

    @Test
    public void run() throws Exception {
        // Overrides the mock server URL that startServer stored with the app's own server string,
        // so the config, icons and zips come from there.
        setServerUrl(context.getString(R.string.vfx_server_url));
        // Without -Dpreview.package, the test package name is used.
        String packageName = System.getProperty("preview.package", PACKAGE);
        System.out.println("Preview of " + packageName);
        open(packageName);
        // One second lets the overlay tab open, as openWithSheet does.
        idleFor(1000);
        int count = grid(R.id.rvOverlayVFX).getAdapter().getItemCount();
        // Starts at 1 because row 0 is the "none" cell, which has a local drawable. Each remaining
        // icon must finish loading, or waitUntil fails with "timed out", so the screenshot shows
        // every icon.
        for (int i = 1; i < count; i++) {
            int position = i;
            waitUntil(() -> ((ImageView) cell(R.id.rvOverlayVFX, position).findViewById(R.id.vfx_icon)).getDrawable() != null);
        }
        tap(R.id.rvOverlayVFX, 1);
        // The text begins with "overlay: \n" while no overlay particle has been given, so this
        // waits for the tapped effect's config to reach the renderer.
        waitUntil(() -> !rendererText().startsWith("overlay: \n"));
        idleFor(500);
        System.out.println("Renderer shows: " + rendererText().replace('\n', ' '));
        View decor = controller.get().getWindow().getDecorView();
        // Under the NATIVE graphics mode, draw() rasterizes the real view tree into this ARGB
        // bitmap at the configured 411x891dp xhdpi size.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The relative path is resolved against the JVM's working directory, so target/ must
        // already exist there.
        try (OutputStream out = new FileOutputStream("target/preview.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/preview.png");
    }
}
