/*
 * Robolectric tests of the preview screen's layout and timing against the mock effects server from
 * PreviewTestBase. They cover the initial grid contents and requests, and the bottom sheet's open
 * and close behaviour driven by the tabs and the toggle. They also cover the empty and unreachable
 * config cases, the camera tap hints and the window flags. Several tests depend on the clock
 * moving in 50 ms steps, so sheet and hint animations complete.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import fire.wallpaper.live.keyboard.fire.lion.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PreviewScreenTest extends PreviewTestBase {

    /**
     * The BottomSheetBehavior state constant of the effects sheet, read from the behaviour
     * attached to its view.
     */
    private int sheetState() {
        return BottomSheetBehavior.from(root.findViewById(R.id.bottom_sheet_vfx_list)).getState();
    }

    /**
     * Each poll first moves the clock 50 ms, because waitUntil alone only runs tasks that are
     * already due and would never let the sheet's settling animation finish.
     */
    private void waitForSheet(int state) {
        waitUntil(() -> {
            idleFor(50);
            return sheetState() == state;
        });
    }

    /**
     * The drawable resource the toggle's current image was created from, as recorded by
     * Robolectric's shadow.
     */
    private int toggleIcon() {
        return shadowOf(((ImageView) root.findViewById(R.id.vfx_dimension_toggle)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return root.findViewById(id).getVisibility();
    }

    /**
     * Rows: "none" plus the two effects the base config lists per type, hence 3. Locked effects
     * are the last row in each grid and carry the lock badge.
     */
    @Test
    public void opensPreviewWithNoneFirstThenEffectsAndTheOverlayTabOpen() throws Exception {
        open(PACKAGE);
        // Both particle names are empty before anything is applied.
        assertEquals("overlay: \ntouch: ", rendererText());
        assertEquals(3, grid(R.id.rvOverlayVFX).getAdapter().getItemCount());
        assertEquals(3, grid(R.id.rvTouchVFX).getAdapter().getItemCount());
        assertEquals(R.drawable.ic_vfx_none, shadowOf(((ImageView) cell(R.id.rvOverlayVFX, 0)
                .findViewById(R.id.vfx_icon)).getDrawable()).getCreatedFromResId());
        assertTrue(selected(R.id.rvOverlayVFX, 0));
        assertTrue(!shows(R.id.rvOverlayVFX, 1, R.id.vfx_lock) && shows(R.id.rvOverlayVFX, 2, R.id.vfx_lock));
        assertTrue(!shows(R.id.rvTouchVFX, 1, R.id.vfx_lock) && shows(R.id.rvTouchVFX, 2, R.id.vfx_lock));
        // Laying out the last touch cell binds every touch row, so their icon requests are sent
        // too.
        cell(R.id.rvTouchVFX, 2);
        // The test expects five requests in all, including the two locked effects' icons.
        waitUntil(() -> server.getRequestCount() == 5);
        Set<String> requested = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            requested.add(server.takeRequest().getPath());
        }
        assertTrue(requested.contains("/icons/blaze.png") && requested.contains("/icons/stars.png"));
        // The sheet is still hidden right after the config arrives and only expands about a second
        // later.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());

        idleFor(1000);
        waitForSheet(BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(View.VISIBLE, visibility(R.id.rvOverlayVFX));
        assertEquals(View.GONE, visibility(R.id.rvTouchVFX));
        // With no camera app.json, the tap hint stays hidden.
        idleFor(2000);
        assertEquals(View.GONE, visibility(R.id.wp_preview_hint_camera_tap));
    }

    /**
     * Tapping the tab that is already shown hides the sheet. Tapping the other tab switches grids,
     * or reopens the sheet when it is hidden. The toggle flips the sheet, and its icon follows the
     * state: collapse when expanded, extend when hidden.
     */
    @Test
    public void tabsSwitchGridsAndToggleFollowsTheSheet() {
        openWithSheet();
        waitForSheet(BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(R.drawable.ic_vfx_menu_collapse, toggleIcon());
        click(R.id.btn_vfx_touch);
        assertEquals(View.GONE, visibility(R.id.rvOverlayVFX));
        assertEquals(View.VISIBLE, visibility(R.id.rvTouchVFX));
        click(R.id.btn_vfx_touch);
        waitForSheet(BottomSheetBehavior.STATE_HIDDEN);
        assertEquals(R.drawable.ic_vfx_menu_extend, toggleIcon());
        click(R.id.btn_vfx_overlay);
        waitForSheet(BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(View.VISIBLE, visibility(R.id.rvOverlayVFX));
        click(R.id.vfx_dimension_toggle);
        waitForSheet(BottomSheetBehavior.STATE_HIDDEN);
        click(R.id.vfx_dimension_toggle);
        waitForSheet(BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(R.drawable.ic_vfx_menu_collapse, toggleIcon());
    }

    /**
     * Even with both lists empty, each grid still holds the single "none" row.
     */
    @Test
    public void emptyEffectListsLeaveOnlyNone() {
        responses.put("/config.json", new MockResponse().setBody("{\"overlay\": [], \"touch\": []}"));
        open(PACKAGE);
        assertEquals(1, grid(R.id.rvOverlayVFX).getAdapter().getItemCount());
        assertEquals(1, grid(R.id.rvTouchVFX).getAdapter().getItemCount());
    }

    /**
     * With the server down, open() ends on the hidden effects switcher rather than on rows. The
     * final click only has to complete without throwing.
     */
    @Test
    public void unreachableServerHidesTheEffectsUi() throws Exception {
        server.shutdown();
        open(PACKAGE);
        assertEquals(View.GONE, visibility(R.id.bottom_sheet_vfx_list));
        assertEquals(View.GONE, visibility(R.id.effects_switcher));
        click(R.id.apply_button);
    }

    @Test
    public void cameraWallpaperPlaysTheTapHintsThenExpandsTheSheet() throws Exception {
        File dir = new File(context.getFilesDir(), "downloadedThemes/" + PACKAGE);
        dir.mkdirs();
        // An app.json of type camera in the package folder makes the preview play the camera
        // hints.
        Files.write(new File(dir, "app.json").toPath(), "{\"type\": \"camera\"}".getBytes("UTF-8"));
        // Robolectric's shadow call that pauses the Choreographer, so frame callbacks run only as
        // idleFor advances the clock.
        ShadowChoreographer.setPaused(true);
        open(PACKAGE);
        TextView text = root.findViewById(R.id.wp_preview_hint_camera_text);
        ImageView tap = root.findViewById(R.id.wp_preview_hint_camera_tap);
        // Timeline: the double-tap hint shows at 2.5 s and the triple-tap hint by 6.5 s. By 11.5 s
        // all hint views are gone, and then the sheet expands.
        idleFor(2500);
        assertEquals(View.VISIBLE, tap.getVisibility());
        assertEquals(R.drawable.img_doubletap, shadowOf(tap.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.vfx_camera_hint_double_tap), text.getText().toString());
        idleFor(4000);
        assertEquals(R.drawable.img_tripletap, shadowOf(tap.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.vfx_camera_hint_triple_tap), text.getText().toString());
        idleFor(5000);
        assertEquals(View.GONE, tap.getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, visibility(R.id.wp_preview_hint_camera_bg));
        waitForSheet(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * While resumed, the window draws without limits, hides the navigation and status bars, and
     * never uses the cutout. After pause it drops the no-limits flag, keeps only the stable,
     * hide-navigation layout flags, and always uses the cutout.
     */
    @Test
    public void windowIsFullscreenOnlyWhileResumed() {
        open(PACKAGE);
        Window window = controller.get().getWindow();
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, window.getDecorView().getSystemUiVisibility() & hidden);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                window.getAttributes().layoutInDisplayCutoutMode);
        controller.pause();
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
                window.getDecorView().getSystemUiVisibility());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                window.getAttributes().layoutInDisplayCutoutMode);
    }
}
