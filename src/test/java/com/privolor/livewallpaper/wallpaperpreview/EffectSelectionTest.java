/*
 * Robolectric tests of the preview's effects sheet, driven through PreviewTestBase helpers. They
 * tap grid cells and then check the selection highlight, the progress mark, the status tint, and
 * the renderer's text, which names the loaded overlay and touch particles on two lines. Downloads
 * are served from a response map keyed by path. A test can therefore delay a response, fail it, or
 * swap its body between taps to check that a later tap tries again.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import fire.wallpaper.live.keyboard.fire.lion.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EffectSelectionTest extends PreviewTestBase {

    /**
     * The status tint expected when no effect is chosen, set against GREEN when one is.
     */
    private final int grey = 0xFF424242;

    @Test
    public void selectingADownloadedOverlayEffectHandsItsParticlesToTheRenderer() throws Exception {
        downloaded("overlay", "glow");
        openWithSheet();
        // Row 0 is the none entry, so row 1 is the first real effect in the grid.
        tap(R.id.rvOverlayVFX, 1);
        assertTrue(selected(R.id.rvOverlayVFX, 1) && !selected(R.id.rvOverlayVFX, 0));
        assertEquals("overlay: glow_particles\ntouch: ", rendererText());
        assertEquals(GREEN, tint(R.id.overlay_status));
        // Tapping none must clear the overlay particles and return the tint to grey.
        tap(R.id.rvOverlayVFX, 0);
        assertTrue(selected(R.id.rvOverlayVFX, 0));
        assertEquals("overlay: \ntouch: ", rendererText());
        assertEquals(grey, tint(R.id.overlay_status));
    }

    @Test
    public void theFirstTouchEffectPlaysTheSwipeHintOnceAndATouchStopsIt() throws Exception {
        downloaded("touch", "sparks");
        openWithSheet();
        // With the choreographer paused, frame callbacks run only as the test advances the clock,
        // so idleFor controls when the hint animation moves.
        ShadowChoreographer.setPaused(true);
        click(R.id.btn_vfx_touch);
        tap(R.id.rvTouchVFX, 1);
        assertTrue(selected(R.id.rvTouchVFX, 1));
        assertEquals("overlay: \ntouch: sparks_particles", rendererText());
        assertEquals(GREEN, tint(R.id.touch_status));
        // After 700 ms the swipe hint is expected to be running, with its text naming the touch
        // effect.
        idleFor(700);
        ImageView hint = root.findViewById(R.id.wp_preview_hint_camera_tap);
        AnimationDrawable swipe = (AnimationDrawable) hint.getBackground();
        assertTrue(swipe.isRunning());
        assertEquals(context.getString(R.string.vfx_hint_swipe_vfx_touch),
                ((TextView) root.findViewById(R.id.wp_preview_hint_camera_text)).getText().toString());
        long now = SystemClock.uptimeMillis();
        // A touch delivered to the renderer's view must stop the hint animation.
        rendererView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(50);
        assertFalse(swipe.isRunning());
        // The hint is expected to have dropped its background after a further 4 s.
        idleFor(4000);
        assertNull(hint.getBackground());
        // Choosing none and then the same touch effect again must not replay the hint, since it
        // plays only once.
        tap(R.id.rvTouchVFX, 0);
        tap(R.id.rvTouchVFX, 1);
        idleFor(700);
        assertNull(hint.getBackground());
    }

    @Test
    public void aMissingEffectIsDownloadedThenApplied() throws Exception {
        openWithSheet();
        // Delaying the response headers keeps the download in flight long enough to see the
        // progress mark.
        responses.get("/glow.zip").setHeadersDelay(300, TimeUnit.MILLISECONDS);
        tap(R.id.rvOverlayVFX, 1);
        assertTrue(shows(R.id.rvOverlayVFX, 1, R.id.vfx_progress));
        // The renderer text changes only after the zip is fetched and unpacked off the main
        // thread, and then the progress mark must be gone.
        waitUntil(() -> rendererText().equals("overlay: glow_particles\ntouch: "));
        assertFalse(shows(R.id.rvOverlayVFX, 1, R.id.vfx_progress));
        assertTrue(selected(R.id.rvOverlayVFX, 1));
    }

    @Test
    public void aDownloadThatEndsWhileTheScreenIsAwayIsStillApplied() throws Exception {
        openWithSheet();
        responses.get("/glow.zip").setHeadersDelay(300, TimeUnit.MILLISECONDS);
        tap(R.id.rvOverlayVFX, 1);
        // The activity is paused and stopped while the download is in flight, and its result must
        // still reach the renderer.
        controller.pause().stop();
        waitUntil(() -> rendererText().equals("overlay: glow_particles\ntouch: "));
        controller.start().resume();
        // After resuming, the touch grid must still work, and the overlay chosen earlier stays
        // loaded.
        click(R.id.btn_vfx_touch);
        tap(R.id.rvTouchVFX, 1);
        waitUntil(() -> rendererText().equals("overlay: glow_particles\ntouch: sparks_particles"));
    }

    @Test
    public void aFailedDownloadShowsAnErrorAndTheNextTapTriesAgain() throws Exception {
        openWithSheet();
        // A 500 response makes the connection's input stream throw, so the download must end in an
        // error toast with the progress mark cleared.
        responses.put("/glow.zip", new MockResponse().setResponseCode(500));
        tap(R.id.rvOverlayVFX, 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(shows(R.id.rvOverlayVFX, 1, R.id.vfx_progress));
        // A body that is not a zip yields no entries, which the downloader turns into an error, so
        // the renderer and selection stay on none.
        responses.put("/glow.zip", new MockResponse().setBody("not a zip"));
        // Resetting the shadow toast lets the next wait detect a new toast instead of the earlier
        // one.
        ShadowToast.reset();
        tap(R.id.rvOverlayVFX, 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("overlay: \ntouch: ", rendererText());
        assertTrue(selected(R.id.rvOverlayVFX, 0));
        // A zip from an old tool names its files in the DOS code page, which the unzip cannot read.
        ByteArrayOutputStream dos = new ByteArrayOutputStream();
        // The archive holds one empty entry named in IBM437, and the test only waits for the
        // progress mark to clear.
        try (ZipOutputStream zip = new ZipOutputStream(dos, Charset.forName("IBM437"))) {
            zip.putNextEntry(new ZipEntry("flamme_\u00e9.png"));
        }
        responses.put("/glow.zip", new MockResponse().setBody(new okio.Buffer().write(dos.toByteArray())));
        tap(R.id.rvOverlayVFX, 1);
        waitUntil(() -> !shows(R.id.rvOverlayVFX, 1, R.id.vfx_progress));
        // A valid zip served afterwards must still be applied, which shows that the earlier
        // failures left nothing behind that blocks a new download.
        responses.put("/glow.zip", new MockResponse().setBody(new okio.Buffer().write(zip("glow"))));
        tap(R.id.rvOverlayVFX, 1);
        waitUntil(() -> rendererText().equals("overlay: glow_particles\ntouch: "));
    }
}
