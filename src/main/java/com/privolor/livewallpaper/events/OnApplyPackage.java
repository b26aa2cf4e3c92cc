/*
 * An immutable event carrying one package name, for posting on AppEventBus.
 */
package com.privolor.livewallpaper.events;

/**
 * Posted on the app's event bus when the preview's Apply button is pressed.
 */
public class OnApplyPackage {

    public final String packageName;

    public OnApplyPackage(String packageName) {
        this.packageName = packageName;
    }
}
