/*
 * Robolectric tests of how the preview keeps the chosen effects. Apply writes a VfxPreset into the
 * package's folder under the app's files and posts an OnApplyPackage on the app event bus.
 * Reopening the preview reads that preset back to pick the selected rows and the green status
 * tint.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bus.AppEventBus;

import com.privolor.livewallpaper.events.OnApplyPackage;

import fire.wallpaper.live.keyboard.fire.lion.R;

import io.reactivex.observers.TestObserver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vfxconfig.VfxPreset;

@RunWith(RobolectricTestRunner.class)
public class PresetTest extends PreviewTestBase {

    /**
     * The same downloadedThemes/<package> folder that the camera test in PreviewScreenTest writes
     * app.json into.
     */
    private String presetFolder() {
        return new File(context.getFilesDir(), "downloadedThemes/" + PACKAGE).getPath();
    }

    @Test
    public void applySavesThePresetAndPostsThePackage() throws Exception {
        // Puts glow's config on disk as a finished download leaves it, so tapping row 1 can apply
        // glow.
        downloaded("overlay", "glow");
        openWithSheet();
        tap(R.id.rvOverlayVFX, 1);
        // Subscribes after the tap, so the first recorded value is what the apply click posts.
        TestObserver<Object> events = AppEventBus.getInstance().toObservable().test();
        click(R.id.apply_button);
        events.dispose();
        assertEquals(PACKAGE, ((OnApplyPackage) events.values().get(0)).packageName);
        VfxPreset preset = VfxPreset.load(presetFolder());
        assertEquals("glow", preset.overlayTitle);
        // The touch tab was never used, so its title is saved as "none".
        assertEquals("none", preset.touchTitle);
        // Destroying the activity and opening a new one shows that the selection comes from the
        // saved file, not from state kept in the activity.
        controller.pause().stop().destroy();
        openWithSheet();
        assertTrue(selected(R.id.rvOverlayVFX, 1));
        assertEquals(GREEN, tint(R.id.overlay_status));
    }

    @Test
    public void aSavedPresetSelectsItsRowsAndAMissingTitleFallsBackToNone() {
        VfxPreset preset = new VfxPreset();
        preset.overlayTitle = "retired";
        preset.touchTitle = "sparks";
        preset.save(presetFolder());
        openWithSheet();
        // "retired" matches no overlay the server lists, so the overlay grid falls back to row 0,
        // the "none" row.
        assertTrue(selected(R.id.rvOverlayVFX, 0));
        click(R.id.btn_vfx_touch);
        // "sparks" is the first touch effect after "none", so it is row 1.
        assertTrue(selected(R.id.rvTouchVFX, 1));
        assertEquals(GREEN, tint(R.id.touch_status));
    }

    @Test
    public void backLeavesTheScreen() {
        openWithSheet();
        click(R.id.wp_preview_back);
        assertTrue(controller.get().isFinishing());
    }
}
