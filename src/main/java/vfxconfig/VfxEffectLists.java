/*
 * Finds an effect in a list by exact title, returning the first match and falling back to index 0.
 */
package vfxconfig;

import com.privolor.livewallpaper.data.VfxServerEffect;

import java.util.List;

public class VfxEffectLists {

    /** The index of the effect with that title, or 0, the "none" entry, when it is absent. */
    public static int indexOfTitle(List<VfxServerEffect> effects, String title) {
        for (int i = 0; i < effects.size(); i++) {
            // A null title never matches, since equals with null is false, so it also gives 0.
            if (effects.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        return 0;
    }
}
