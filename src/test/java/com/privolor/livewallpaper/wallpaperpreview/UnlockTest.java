/*
 * Robolectric tests of unlocking a locked effect. Tapping the locked overlay row shows a dialog
 * offering a video. Cancel keeps the lock. A reward, delivered by the test setting the reward
 * LiveData and resuming the preview, unlocks the effect and applies it for good. An ad error also
 * unlocks it.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import ads.RewardedAdManager;

import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;

import fire.wallpaper.live.keyboard.fire.lion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rewards.EarnedReward;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest extends PreviewTestBase {

    /**
     * Row 2 of the overlay grid is "blaze", the locked overlay in the base config.
     */
    private AlertDialog tapLockedOverlay() {
        openWithSheet();
        tap(R.id.rvOverlayVFX, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private RewardedAdManager adManager() {
        // Asks the activity's own ViewModelStore, so it gets the same RewardsViewModel instance,
        // and the same ad manager, that the preview observes.
        return new ViewModelProvider(controller.get()).get(RewardsViewModel.class).getRewardedAdManager();
    }

    private void assertUnlockedAndApplied() {
        // "blaze_particles" comes from blaze's zip, so this waits for the download and the apply.
        waitUntil(() -> rendererText().equals("overlay: blaze_particles\ntouch: "));
        assertFalse(shows(R.id.rvOverlayVFX, 2, R.id.vfx_lock));
        assertTrue(selected(R.id.rvOverlayVFX, 2));
    }

    @Test
    public void aLockedTapOffersTheVideoAndCancelLeavesItLocked() {
        AlertDialog dialog = tapLockedOverlay();
        assertEquals(context.getString(R.string.vfx_watch_video_to_unlock),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("overlay: \ntouch: ", rendererText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(dialog.isShowing());
        assertTrue(shows(R.id.rvOverlayVFX, 2, R.id.vfx_lock));
        assertTrue(selected(R.id.rvOverlayVFX, 0));
    }

    @Test
    public void aRewardUnlocksTheEffectForGoodWhenThePreviewResumes() {
        AlertDialog dialog = tapLockedOverlay();
        // The positive button only asks for the ad. The renderer stays empty until a reward
        // arrives.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertFalse(dialog.isShowing());
        assertEquals("overlay: \ntouch: ", rendererText());
        ((MutableLiveData<EarnedReward>) adManager().getRewardEvents()).setValue(new EarnedReward());
        // The reward takes effect only when the preview resumes, so it is paused and resumed.
        controller.pause().resume();
        assertUnlockedAndApplied();
        // A fresh activity still shows blaze unlocked, so the unlock was stored outside the
        // activity.
        controller.pause().stop().destroy();
        openWithSheet();
        assertFalse(shows(R.id.rvOverlayVFX, 2, R.id.vfx_lock));
    }

    @Test
    public void anAdErrorUnlocksTheEffect() {
        AlertDialog dialog = tapLockedOverlay();
        ((MutableLiveData<AdStatus>) adManager().getAdStatus()).setValue(AdStatus.ERROR);
        idleFor(100);
        assertFalse(dialog.isShowing());
        assertUnlockedAndApplied();
    }
}
