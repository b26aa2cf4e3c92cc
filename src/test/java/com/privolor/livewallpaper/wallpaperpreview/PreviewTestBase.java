/*
 * Shared setup and helpers for the preview tests. Before each test, a MockWebServer is started
 * whose dispatcher answers from the responses map, and its URL is stored in the preference the
 * preview reads. A test may replace map entries before it calls open(), since the dispatcher looks
 * paths up at request time. open() builds and resumes the activity, then sets controller and root,
 * which every view helper needs. waitUntil runs due tasks while real time passes, for off-thread
 * work such as network calls; idleFor moves the looper clock, for delays and animations.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import fire.wallpaper.live.keyboard.fire.lion.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the preview against the test's own effects server: overlay "glow" and locked "blaze",
 * touch "sparks" and locked "stars", each with an icon and a zip.
 */
public abstract class PreviewTestBase {

    /**
     * The package name passed in the intent, which also names the per-package folder under
     * files/downloadedThemes.
     */
    static final String PACKAGE = "fire.wallpaper.test.lion";
    /** publish_light_green: a selected cell and an active status icon. */
    static final int GREEN = 0xFF8BC34A;
    Context context;
    final MockWebServer server = new MockWebServer();
    /**
     * Maps a request path to its canned reply; any unmapped path gets a 404.
     */
    final Map<String, MockResponse> responses = new HashMap<>();
    /**
     * Null until open() runs; tests that reopen the screen replace it.
     */
    ActivityController<WallpaperPreviewActivity> controller;
    /**
     * The window's root view, so that lookups reach both the activity's views and the fragment's.
     */
    View root;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The view models' factory keeps the first test's Application in a static field.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Setting the static to null makes the next lookup create a factory for this test's
        // application.
        factory.set(null, null);
        // Animations run at their real speed, as on a device.
        ValueAnimator.setDurationScale(1f);
        // Two overlay and two touch effects, the second of each locked. For example,
        // effect("glow", "overlay", false) gives {"title": "glow", "icon": "icons/glow.png",
        // "res": "glow.zip", "locked": false}.
        responses.put("/config.json", new MockResponse().setBody("{\"overlay\": ["
                + effect("glow", "overlay", false) + "," + effect("blaze", "overlay", true) + "], \"touch\": ["
                + effect("sparks", "touch", false) + "," + effect("stars", "touch", true) + "]}"));
        for (String title : new String[] {"glow", "blaze", "sparks", "stars"}) {
            // Icon bodies are plain text, so any decode of them yields no image.
            responses.put("/icons/" + title + ".png", new MockResponse().setBody("not an image"));
            responses.put("/" + title + ".zip", new MockResponse().setBody(new Buffer().write(zip(title))));
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                // Any path not in the map, such as a zip a test removed, gets a 404.
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // commit() writes the preference synchronously, so it is stored before any activity
        // starts.
        setServerUrl(server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    void setServerUrl(String url) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("vfx_server_url", url).commit();
    }

    private static String effect(String title, String folder, boolean locked) {
        return "{\"title\": \"" + title + "\", \"icon\": \"icons/" + title + ".png\", \"res\": \"" + title
                + ".zip\", \"locked\": " + locked + "}";
    }

    /**
     * A one-entry archive. For example, zip("blaze") holds config.json with particleName
     * "blaze_particles", which is what rendererText shows once blaze is applied.
     */
    static byte[] zip(String title) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("config.json"));
            zip.write(("{\"particleName\": \"" + title + "_particles\"}").getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    /** Puts the effect's files where a finished download leaves them. */
    void downloaded(String folder, String title) throws IOException {
        // Files go to files/vfx/<folder>/<title>/config.json, with the same particle name that
        // zip(title) holds.
        File dir = new File(context.getFilesDir(), "vfx/" + folder + "/" + title);
        dir.mkdirs();
        Files.write(new File(dir, "config.json").toPath(),
                ("{\"particleName\": \"" + title + "_particles\"}").getBytes("UTF-8"));
    }

    int tint(int statusId) {
        // Throws a NullPointerException if the view has no tint list set.
        return ImageViewCompat.getImageTintList(root.findViewById(statusId)).getDefaultColor();
    }

    /** Opens the preview of the package and waits until the config has arrived. */
    void open(String packageName) {
        // The package travels in the "arg_wallpaper_packagename" extra.
        Intent intent = new Intent(context, WallpaperPreviewActivity.class)
                .putExtra("arg_wallpaper_packagename", packageName);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(WallpaperPreviewActivity.class, intent).setup();
        root = controller.get().findViewById(R.id.bottom_sheet_vfx_list).getRootView();
        // Two conditions end the wait: rows appear once the config is parsed, and the switcher
        // goes GONE when the config cannot be fetched.
        waitUntil(() -> grid(R.id.rvOverlayVFX).getAdapter().getItemCount() > 0
                || root.findViewById(R.id.effects_switcher).getVisibility() == View.GONE);
    }

    /** Opens the preview and lets the overlay tab open, one second after the config. */
    void openWithSheet() {
        open(PACKAGE);
        idleFor(1000);
    }

    /**
     * Up to 500 polls of 20 ms of real time each, about ten seconds. Each poll runs main-looper
     * tasks already due and does not move the clock. On timeout the assertion fails with "timed
     * out".
     */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Moves the clock in steps of a few frames, so that animations see it pass. */
    static void idleFor(long ms) {
        // Steps of at most 50 ms. For example, 120 ms runs as 50, 50 and then 20.
        for (long step = 0; step < ms; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - step)));
        }
    }

    RecyclerView grid(int id) {
        return root.findViewById(id);
    }

    /** The grid's cell at that position, laid out afresh so that it shows the adapter's state. */
    View cell(int gridId, int position) {
        RecyclerView grid = grid(gridId);
        // Exact 1080 px width and unspecified height, so the grid lays out every row and any
        // position gets a view holder. A position with no holder would throw a
        // NullPointerException.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    boolean selected(int gridId, int position) {
        // Assumes the cell background is a ColorDrawable; any other background throws a
        // ClassCastException.
        return ((ColorDrawable) cell(gridId, position).getBackground()).getColor() == GREEN;
    }

    boolean shows(int gridId, int position, int badgeId) {
        return cell(gridId, position).findViewById(badgeId).getVisibility() == View.VISIBLE;
    }

    void tap(int gridId, int position) {
        cell(gridId, position).performClick();
        // Runs the work the click posted, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        // Does not idle the looper, unlike tap(); callers wait afterwards where needed.
        root.findViewById(id).performClick();
    }

    View rendererView() {
        // Takes the activity's first fragment as the preview and finds the renderer among its
        // child fragments by tag.
        Fragment preview = controller.get().getSupportFragmentManager().getFragments().get(0);
        return preview.getChildFragmentManager().findFragmentByTag("LibgdxNestableFragment").getView();
    }

    /** What the renderer stand-in shows: the particle names it was last given. */
    String rendererText() {
        return ((TextView) rendererView()).getText().toString();
    }
}
