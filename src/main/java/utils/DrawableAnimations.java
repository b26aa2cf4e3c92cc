/*
 * Adds up the per-frame durations of a frame animation, so frames of 100, 100 and 200 ms give 400.
 */
package utils;

import android.graphics.drawable.AnimationDrawable;

public class DrawableAnimations {

    /** The sum of the frames' durations, in ms. */
    public static int totalDuration(AnimationDrawable animation) {
        int total = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            total += animation.getDuration(i);
        }
        return total;
    }
}
