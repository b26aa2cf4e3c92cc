/*
 * Wraps the type string read from a package description, and only the exact value "camera" counts
 * as a camera type.
 */
package com.privolor.livewallpaper.data;

/**
 * A downloaded wallpaper package, as its app.json describes it.
 */
public class App {

    private final String type;

    public App(String type) {
        this.type = type;
    }

    public boolean isTypeCamera() {
        return "camera".equals(type);
    }
}
