/*
 * Parses the effects server's JSON once, in the constructor, into two lists of VfxServerEffect,
 * overlay and touch, each kept in array order and returned as is by the getters.
 */
package com.privolor.livewallpaper.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The effects server's config.json: {"overlay": [effect...], "touch": [effect...]}.
 */
public class VfxServerConfig {

    private final List<VfxServerEffect> overlayVfxEffects;
    private final List<VfxServerEffect> touchVfxEffects;

    public VfxServerConfig(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // getJSONArray throws when either key is missing or is not an array, so a partial config
        // fails as a whole.
        overlayVfxEffects = parse(root.getJSONArray("overlay"));
        touchVfxEffects = parse(root.getJSONArray("touch"));
    }

    private static List<VfxServerEffect> parse(JSONArray array) throws JSONException {
        List<VfxServerEffect> effects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject effect = array.getJSONObject(i);
            // title is required and throws when absent, while icon and res default to empty
            // strings and locked defaults to false.
            effects.add(new VfxServerEffect(effect.getString("title"), effect.optString("icon"),
                    effect.optString("res"), effect.optBoolean("locked")));
        }
        return effects;
    }

    public List<VfxServerEffect> getOverlayVfxEffects() {
        return overlayVfxEffects;
    }

    public List<VfxServerEffect> getTouchVfxEffects() {
        return touchVfxEffects;
    }
}
