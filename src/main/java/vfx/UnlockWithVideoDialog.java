/*
 * A SimpleDialog subclass whose factory sets the message and result consumer. The cast holds
 * because withMessage returns the same instance it was called on.
 */
package vfx;

import com.privolor.livewallpaper.helper.SimpleDialog;

import io.reactivex.functions.Consumer;

/**
 * Offers to unlock an effect by watching a rewarded video.
 */
public class UnlockWithVideoDialog extends SimpleDialog {

    public static UnlockWithVideoDialog newInstance(int messageRes, Consumer<SimpleDialog.Result> consumer) {
        return (UnlockWithVideoDialog) new UnlockWithVideoDialog().withMessage(messageRes, consumer);
    }
}
