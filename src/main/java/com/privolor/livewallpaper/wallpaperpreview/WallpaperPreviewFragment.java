/*
 * Hosts a full-screen wallpaper preview in which the user picks one overlay effect and one touch
 * effect from two grids in a bottom sheet, and sees them on a renderer fragment that is created by
 * reflection. The effect lists arrive through an activity-scoped view model. onConfigLoaded puts a
 * none entry at the front of each list, restores the saved choice and builds the grid items. A tap
 * flows from an adapter's click stream into onOverlaySelected or onTouchSelected, which opens a
 * rewarded-video prompt for a locked effect, starts a download when the effect's files are absent,
 * or else marks it selected and hands its particle config to the renderer. Finished downloads and
 * ad rewards replay the choice through the same consumers using the pending indexes, and Apply
 * saves the pair as a preset and posts an event on the app bus.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.RewardedAdManager;

import bus.AppEventBus;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.VfxServerConfig;
import com.privolor.livewallpaper.data.VfxServerEffect;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.helper.SimpleDialog;

import compat.CutoutModeHelper;

import fire.wallpaper.live.keyboard.fire.lion.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import prefs.AppPreferences;

import rewards.EarnedReward;

import tracking.VfxAnalytics;

import utils.DisplayUtils;
import utils.DrawableAnimations;
import utils.ErrorReporter;
import utils.TextChecks;
import utils.UiUtils;

import vfx.UnlockWithVideoDialog;
import vfx.VfxDownloadState;
import vfx.VfxDownloader;

import vfxconfig.ParticleConfig;
import vfxconfig.VfxEffectLists;
import vfxconfig.VfxPreset;

/**
 * Selection state lives in the index fields. overlayIndex and touchIndex hold what is shown. The
 * pending pair holds what a download or unlock will apply when it finishes. activeTab is -1 with
 * no tab open, 0 for the overlay tab and 1 for the touch tab.
 */
public class WallpaperPreviewFragment extends Fragment {

    private ImageView touchStatusIcon;
    private RewardsViewModel rewardsViewModel;
    private VfxConfigViewModel vfxViewModel;
    private Observable<MotionEvent> touchEventStream;
    private Disposable pendingDisposable;
    private Disposable viewDisposable;
    private VfxAnalytics analytics;
    /**
     * Zero means not yet computed. getScaleFactor fills it on first use and reuses it for every
     * later hint animation.
     */
    private float zoomScale;
    /**
     * Distance in pixels (30dp) that hint images and text slide in from below and then out upward.
     */
    private float translationDistance;
    /**
     * Set while a download runs. startVfxDownload drops any new request until an error state, a
     * done state or a stream failure clears it.
     */
    private boolean isDownloading;
    /**
     * Time of the last progress event recorded. It is refreshed at most once per 2500 ms.
     */
    private long lastProgressTime;
    private boolean hintShown;
    private String packageName;
    private String packageKey;
    /**
     * Title of the locked effect that is waiting on a rewarded video. resumePendingUnlock does
     * nothing while this has no text.
     */
    private String pendingTitle;
    private RewardedAdManager adManager;
    private BottomSheetBehavior bottomSheet;
    private RotateAnimation arrowRotateDown;
    private RotateAnimation arrowRotateUp;
    private ImageView hintImage;
    private View hintBackground;
    private AnimationDrawable swipeHintAnimation;

    private View cameraHintBg;
    private ImageView cameraTapImage;
    private TextView cameraHintText;
    private View vfxListSheet;
    private View effectsSwitcher;
    private ImageView dimensionToggle;
    private RecyclerView overlayList;
    private RecyclerView touchList;
    private VfxAdapter overlayAdapter;
    private VfxAdapter touchAdapter;
    private View overlayButton;
    private View touchButton;
    private ImageView overlayStatusIcon;
    /**
     * Tied to this fragment's lifecycle. Streams subscribed in onResume are disposed on the
     * matching end event, onPause, so each resume subscribes afresh without doubling up.
     */
    private final AndroidLifecycleScopeProvider lifecycleScope =
            AndroidLifecycleScopeProvider.from(this);
    /**
     * The item lists mirror overlayEffects and touchEffects one to one, index for index.
     * buildItemLists replaces them whenever a config arrives.
     */
    private List<VfxItem> overlayItems = new ArrayList<>();
    private List<VfxItem> touchItems = new ArrayList<>();
    private List<VfxServerEffect> overlayEffects = new ArrayList<>();
    private List<VfxServerEffect> touchEffects = new ArrayList<>();
    private int overlayIndex = 0;
    private int touchIndex = 0;
    /**
     * Both pending indexes are always set together, with the side that was not tapped set to its
     * current index. Replaying both selections later therefore changes only the side that was
     * tapped.
     */
    private int pendingOverlayIndex = 0;
    private int pendingTouchIndex = 0;
    /**
     * Set by a reward event and consumed in onResume, which defers the unlock until the fragment
     * is in the foreground again.
     */
    private boolean pendingRefresh = false;
    /**
     * Tab button backgrounds: the first colour marks the open tab's button, the second marks every
     * other button.
     */
    private final int selectedColor = Color.parseColor("#2D2D2D");
    private final int unselectedColor = Color.parseColor("#1E1E1E");
    private int activeTab = -1;

    /**
     * Observed with the view lifecycle in onViewCreated, so config updates stop reaching this
     * fragment once its view is destroyed.
     */
    private final Observer<VfxServerConfig> configObserver =
            config -> onConfigLoaded(config);

    /**
     * Added in onResume and removed in onDestroyView. Only the toggle icon and, on hide, the tab
     * colours and the active tab follow the sheet state.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float v) {
        }

        @Override
        public void onStateChanged(View view, int newState) {
            // Hiding the sheet by any means, a drag included, clears the tab state. The next tab
            // tap therefore takes the opening branch of its toggle.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
                resetTabColors();
                activeTab = -1;
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_collapse);
            }
        }
    };

    /**
     * The select consumers are the single entry point for a selection, whether it comes from a
     * grid tap, a finished download or an unlock.
     */
    private final Consumer<Integer> overlaySelectConsumer =
            arg -> onOverlaySelected(arg);

    private boolean pendingSheetExpand = false;

    private final Consumer<Integer> touchSelectConsumer =
            arg -> onTouchSelected(arg);

    private final Consumer<MotionEvent> touchEventConsumer =
            arg -> onCanvasTouched(arg);

    private final Consumer<Throwable> errorConsumer =
            arg -> logThrowable(arg);

    private final Consumer<VfxDownloadState> downloadStateConsumer =
            arg -> onVfxDownloadState(arg);

    private final Observer<EarnedReward> rewardObserver =
            arg -> onRewardReceived(arg);

    private final Observer<AdStatus> adObserver =
            arg -> onAdStatusChanged(arg);

    private final Consumer<SimpleDialog.Result> dialogResultConsumer =
            arg -> onDialogResult(arg);

    /**
     * The name is stored under the key that getArgWallpaperPackageName reads. Because the value is
     * a String, getString reads it back.
     */
    public static WallpaperPreviewFragment newInstance(String packageName) {
        Bundle args = new Bundle();
        args.putSerializable("arg_wallpaper_packagename", packageName);
        WallpaperPreviewFragment fragment = new WallpaperPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both view models come from the activity's store, so they are shared with the activity's
        // other fragments rather than owned by this one.
        super.onCreate(savedInstanceState);
        analytics = new VfxAnalytics(requireContext());
        rewardsViewModel =
                new ViewModelProvider(requireActivity())
                        .get(RewardsViewModel.class);
        vfxViewModel =
                new ViewModelProvider(requireActivity())
                        .get(VfxConfigViewModel.class);
        adManager = rewardsViewModel.getRewardedAdManager();
        // Both ad streams are observed with the fragment as owner, not its view. A reward that
        // arrives while the view is being rebuilt still reaches this fragment once it is started.
        adManager.getRewardEvents().observe(this, rewardObserver);
        adManager.getAdStatus().observe(this, adObserver);
        // An empty name is used when no argument was given. The package key derived from it is
        // what the preview-opened analytics event carries.
        packageName = getArgWallpaperPackageName();
        packageKey = UiUtils.getPackageKey(packageName);
        translationDistance = DisplayUtils.dpToPx(requireContext(), 30);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_wallpaper_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The renderer is added only on a first creation. touchEventStream is assigned nowhere
        // else, so after a restore it stays null and onResume skips the touch subscription.
        if (savedInstanceState == null) {
            NestableLibgdxPreview libgdxPreview = createLibgdxFragment(packageName);
            if (libgdxPreview != null) {
                Log.d("WallpaperPreviewFrag", "libgdxPreviewFragment created");
                touchEventStream = libgdxPreview.getTouchEventStream();
                // The tag "LibgdxNestableFragment" is how loadBackgroundParticles and
                // loadTouchParticle find the renderer later.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.wp_preview_renderer, libgdxPreview.fragment(), "LibgdxNestableFragment")
                        .commit();
            } else {
                Log.d("WallpaperPreviewFrag", "libgdxPreviewFragment missing");
            }
        }
        overlayButton = view.findViewById(R.id.btn_vfx_overlay);
        touchButton = view.findViewById(R.id.btn_vfx_touch);
        dimensionToggle = view.findViewById(R.id.vfx_dimension_toggle);
        vfxListSheet = view.findViewById(R.id.bottom_sheet_vfx_list);
        effectsSwitcher = view.findViewById(R.id.effects_switcher);
        View applyButton = view.findViewById(R.id.apply_button);
        View backButton = view.findViewById(R.id.wp_preview_back);
        hintImage = view.findViewById(R.id.wp_preview_hint);
        hintBackground = view.findViewById(R.id.wp_preview_hint_bg);
        hintBackground.setVisibility(View.GONE);
        // The sheet starts hidden. It opens later through the delayed config step, the tab
        // buttons, the toggle or the end of the camera hint.
        bottomSheet = BottomSheetBehavior.from(vfxListSheet);
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        applyButton.setOnClickListener(v -> onApplyClicked(v));
        backButton.setOnClickListener(v -> onBackClicked(v));
        overlayStatusIcon = view.findViewById(R.id.overlay_status);
        touchStatusIcon = view.findViewById(R.id.touch_status);
        dimensionToggle.setOnClickListener(v -> onToggleClicked(v));
        // These two listeners are replaced inside setupRecyclerViews by listeners that call the
        // same toggles.
        overlayButton.setOnClickListener(v -> onOverlayTabClicked(v));
        touchButton.setOnClickListener(v -> onTouchTabClicked(v));
        cameraHintBg = view.findViewById(R.id.wp_preview_hint_camera_bg);
        cameraTapImage = view.findViewById(R.id.wp_preview_hint_camera_tap);
        cameraHintText = view.findViewById(R.id.wp_preview_hint_camera_text);
        cameraHintBg.setVisibility(View.GONE);
        cameraTapImage.setVisibility(View.GONE);
        cameraHintText.setVisibility(View.GONE);
        // Two 100 ms half turns about the view's centre, kept in place after they finish by
        // fill-after.
        arrowRotateDown = new RotateAnimation(0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arrowRotateDown.setDuration(100);
        arrowRotateDown.setFillAfter(true);
        arrowRotateUp = new RotateAnimation(180.0f, 359.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arrowRotateUp.setDuration(100);
        arrowRotateUp.setFillAfter(true);
        // The adapters built here must exist before onConfigLoaded calls setItems on them and
        // before onResume subscribes to their click streams.
        setupRecyclerViews(view);
        hideUnusedViews(view);
        vfxViewModel.getVfxConfig().observe(getViewLifecycleOwner(), configObserver);
        analytics.logPreviewOpened(packageKey);
        InstalledAppRepository.get().setContext(getContext().getApplicationContext());
        InstalledAppRepository.get().fetchInstalledApps("Wallpaper Preview");
        // For a camera-type package the sheet stays hidden while the tap tutorial plays. The
        // tutorial's last step expands the sheet.
        if (AppManager.getInstance(getContext()).getAppByPackageName(packageName).isTypeCamera()) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            playCameraHint();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the sheet callback that onResume adds, because that callback changes views of
        // this layout.
        bottomSheet.removeBottomSheetCallback(sheetCallback);
        if (viewDisposable != null && !viewDisposable.isDisposed()) {
            viewDisposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaving the screen undoes the full-screen window set in onResume. No-limits layout is
        // cleared, the stable layout flags are restored and, from Android P, content may extend
        // into the display cutout again.
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutModeHelper.setCutoutMode(window.getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reapplies full screen and hidden system bars and, from Android P, keeps
        // content out of the cutout area.
        Window window = getActivity().getWindow();
        UiUtils.enterFullscreen(window);
        UiUtils.hideSystemUi(window);
        bottomSheet.addBottomSheetCallback(sheetCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutModeHelper.setCutoutMode(window.getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
        }
        // These click subscriptions are disposed on pause by the lifecycle scope and made again on
        // the next resume.
        overlayAdapter
                .getClickEvents()
                .as(AutoDispose.autoDisposable(lifecycleScope))
                .subscribe(overlaySelectConsumer, errorConsumer);
        touchAdapter
                .getClickEvents()
                .as(AutoDispose.autoDisposable(lifecycleScope))
                .subscribe(touchSelectConsumer, errorConsumer);
        // Renderer touches are moved to the main thread before they reach onCanvasTouched, which
        // changes views.
        if (touchEventStream != null) {
            touchEventStream
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(lifecycleScope))
                    .subscribe(touchEventConsumer, errorConsumer);
        }
        // A reward earned while away is applied here. The flag is cleared first so that the unlock
        // runs once.
        if (pendingRefresh) {
            pendingRefresh = false;
            resumePendingUnlock();
        }
    }

    /**
     * Reached after a reward is earned and also when the ad reports an error. Both paths unlock
     * the pending title and log it.
     */
    private void resumePendingUnlock() {
        if (TextChecks.hasText(pendingTitle)) {
            onRewardedVideoCompleted(pendingTitle);
            analytics.logVfxUnlocked(pendingTitle);
        }
    }

    /**
     * Runs one swipe demonstration on the camera hint views. The background zooms in while the
     * hand image and the text rise and fade in. The frame animation then swings for twice its
     * length, everything fades upward, and the background shrinks back. With frames totalling 500
     * ms the steps last 500, 1000, 600, 500, 300 and 500 ms, 3400 ms in all.
     */
    private void playSwipeHint() {
        ObjectAnimator scaleIn = createScaleInAnimator();
        scaleIn.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                cameraHintBg.setVisibility(View.VISIBLE);
            }
        });
        ObjectAnimator scaleOut = createScaleOutAnimator();
        scaleOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                cameraHintBg.setVisibility(View.GONE);
            }
        });

        final ObjectAnimator swipeTranslateAlphaIn = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{translationDistance, 0}),
                PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0, 1}))
                .setDuration(500);
        final ObjectAnimator swipeTranslateAlphaOut = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{0, -translationDistance}),
                PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{1, 0}))
                .setDuration(500);

        final ObjectAnimator swipeTextTranslateAlphaIn = createTextInAnimator();
        final ObjectAnimator swipeTextTranslateAlphaOut = createTextOutAnimator();

        swipeTranslateAlphaIn.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                cameraHintText.setText(R.string.vfx_hint_swipe_vfx_touch);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraTapImage.setVisibility(View.VISIBLE);
            }
        });

        // The stored flag is what showSwipeHintIfNeeded checks, so the hint keeps playing on later
        // touch selections until one run reaches this point.
        swipeTranslateAlphaOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                cameraHintText.setVisibility(View.GONE);
                cameraTapImage.setVisibility(View.GONE);
                cameraTapImage.setBackgroundResource(0);
                hintShown = true;
                AppPreferences.setSwipeHintShown(requireContext(), true);
            }
        });

        // The foreground image is cleared so that the frame animation set as background is what
        // shows. The slide-out clears that background again.
        cameraTapImage.setImageResource(0);
        cameraTapImage.setBackgroundResource(R.drawable.animation_swipe_hint2);
        swipeHintAnimation = (AnimationDrawable) cameraTapImage.getBackground();
        // Twice the summed frame durations. For example, frames totalling 800 ms give a 1600 ms
        // swing step, during which the drawable runs.
        int periodMs = DrawableAnimations.totalDuration(swipeHintAnimation) * 2;
        final ValueAnimator swipeSwing = createDelay(periodMs);
        swipeSwing.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                swipeHintAnimation.start();
            }

            public void onAnimationEnd(Animator animation) {
                swipeHintAnimation.stop();
            }

        });

        AnimatorSet slideIn = new AnimatorSet();
        slideIn.playTogether(scaleIn, swipeTranslateAlphaIn, swipeTextTranslateAlphaIn);

        AnimatorSet slideOut = new AnimatorSet();
        slideOut.playTogether(swipeTranslateAlphaOut, swipeTextTranslateAlphaOut);

        AnimatorSet swipe = new AnimatorSet();
        // Played in order: slide in, swing, 600 ms pause, slide out, 300 ms pause, shrink.
        swipe.playSequentially(slideIn, swipeSwing, createDelay(600), slideOut, createDelay(300), scaleOut);
        swipe.start();
    }

    /**
     * Rebuilds both item lists from the effect lists, marking the entry at the current index as
     * selected and reading each entry's lock state. With touchIndex 2 and three touch effects,
     * only touch item 2 is selected.
     */
    private void buildItemLists() {
        Context ctx = requireContext();

        overlayItems = new ArrayList<>();
        int overlayPos = -1;
        for (VfxServerEffect effect : overlayEffects) {
            overlayPos++;
            VfxItem item = new VfxItem();
            item.selected = (overlayIndex == overlayPos);
            item.locked = VfxFileHelper.isLocked(ctx, effect);
            item.iconUrl = effect.getVfxIconUrl(getContext());
            item.isNone = effect.isNone();
            item.effect = effect;
            overlayItems.add(item);
        }

        touchItems = new ArrayList<>();
        int touchPos = -1;
        for (VfxServerEffect effect : touchEffects) {
            touchPos++;
            VfxItem item = new VfxItem();
            item.selected = (touchIndex == touchPos);
            item.locked = VfxFileHelper.isLocked(ctx, effect);
            item.iconUrl = effect.getVfxIconUrl(getContext());
            item.isNone = effect.isNone();
            item.effect = effect;
            touchItems.add(item);
        }
    }

    private void resetTabColors() {
        overlayButton.setBackgroundColor(unselectedColor);
        touchButton.setBackgroundColor(unselectedColor);
    }

    private void savePreset() {
        // Both lists are empty only until a non-null config has been loaded, since onConfigLoaded
        // leaves a none entry at index 0 of each.
        if (overlayEffects.isEmpty() || touchEffects.isEmpty()) {
            return;
        }

        VfxServerEffect overlayEffect = overlayEffects.get(overlayIndex);
        VfxServerEffect touchEffect = touchEffects.get(touchIndex);

        VfxPreset preset = new VfxPreset();
        preset.overlayTitle = overlayEffect.getTitle();
        preset.touchTitle = touchEffect.getTitle();
        // Writes the two titles into the preset at this package's downloaded-theme path, the same
        // file that restoreSavedSelection reads.
        preset.save(getDownloadedThemePath());
    }

    /**
     * Green marks a side that has an active effect, grey a side that has none. setTouchStatusTint
     * does the same for the touch icon.
     */
    private void setOverlayStatusTint(boolean active) {
        int color = active
                ? ContextCompat.getColor(requireContext(), R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(), R.color.grey_800);
        ImageViewCompat.setImageTintList(overlayStatusIcon, ColorStateList.valueOf(color));
    }

    private void setTouchStatusTint(boolean active) {
        int color = active
                ? ContextCompat.getColor(requireContext(), R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(), R.color.grey_800);
        ImageViewCompat.setImageTintList(touchStatusIcon, ColorStateList.valueOf(color));
    }

    /**
     * Hides the layout's five spare controls. None of them gets a listener in this class.
     */
    private void hideUnusedViews(View view) {
        View nextParticleBg = view.findViewById(R.id.wp_preview_next_particle_bg);
        View nextParticleTouch = view.findViewById(R.id.wp_preview_next_particle_touch);
        View loadBgParticle = view.findViewById(R.id.wp_preview_load_bg_particle);
        View loadTouchParticle = view.findViewById(R.id.wp_preview_load_touch_particle);
        View deleteVfxDir = view.findViewById(R.id.wp_preview_delete_vfx_dir);
        loadBgParticle.setVisibility(View.GONE);
        loadTouchParticle.setVisibility(View.GONE);
        nextParticleBg.setVisibility(View.GONE);
        nextParticleTouch.setVisibility(View.GONE);
        deleteVfxDir.setVisibility(View.GONE);
    }

    /**
     * Both grids use six vertical columns and share one 5dp spacing decoration. The adapters start
     * with the current item lists, which are empty until a config arrives and are later swapped
     * through setItems.
     */
    private void setupRecyclerViews(View view) {
        int spacingPx = UiUtils.dpToPx(getContext(), 5);
        SpacingDecoration spacingDecoration = new SpacingDecoration(spacingPx, 6);

        overlayList = view.findViewById(R.id.rvOverlayVFX);
        touchList = view.findViewById(R.id.rvTouchVFX);

        Context ctx = getContext();
        GridLayoutManager overlayManager = new GridLayoutManager(ctx, 6, GridLayoutManager.VERTICAL, false);
        GridLayoutManager touchManager = new GridLayoutManager(ctx, 6, GridLayoutManager.VERTICAL, false);

        overlayList.setLayoutManager(overlayManager);
        touchList.setLayoutManager(touchManager);

        overlayList.addItemDecoration(spacingDecoration);
        touchList.addItemDecoration(spacingDecoration);

        overlayAdapter = new VfxAdapter(ctx, overlayItems);
        touchAdapter = new VfxAdapter(ctx, touchItems);

        overlayButton.setOnClickListener(v -> onOverlayButtonClicked(v));
        touchButton.setOnClickListener(v -> onTouchButtonClicked(v));

        overlayList.setAdapter(overlayAdapter);
        touchList.setAdapter(touchAdapter);
    }

    /**
     * An expanded sheet is hidden, not collapsed. Any other state, collapsed or hidden, expands
     * it.
     */
    private void toggleSheet() {
        boolean isExpanded = bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
        if (isExpanded) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void setSheetExpanded(boolean expanded) {
        if (expanded) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Once the stored flag is set, the swipe hint no longer plays.
     */
    private void showSwipeHintIfNeeded() {
        if (!AppPreferences.isSwipeHintShown(requireContext())) {
            playSwipeHint();
        }
    }

    /**
     * The dialog reports its buttons to dialogResultConsumer. Its tag lets dismissUnlockDialog
     * find it again.
     */
    private void showUnlockDialog() {
        UnlockWithVideoDialog.newInstance(R.string.vfx_watch_video_to_unlock, dialogResultConsumer)
                .show(getChildFragmentManager(), "UnlockWithVideoDialog");
    }

    /**
     * Plays the camera tutorial after a 2000 ms pause. The background zooms in with a double-tap
     * image that pulses twice over 2000 ms and then fades. A triple-tap image then pulses three
     * times over 3000 ms. When the background shrinks back, the hint views are hidden and the
     * sheet expands.
     */
    private void playCameraHint() {
        ObjectAnimator scaleIn = createScaleInAnimator();
        scaleIn.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                cameraHintBg.setVisibility(View.VISIBLE);
            }
        });
        ObjectAnimator scaleOut = createScaleOutAnimator();
        scaleOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                cameraHintBg.setVisibility(View.GONE);
                cameraTapImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
                // Opening the sheet is the last step of the camera hint, since onViewCreated kept
                // the sheet hidden for camera packages.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The same 30dp as translationDistance, computed again here.
        final float translateDownDistance = DisplayUtils.dpToPx(requireContext(), 30);
        final ObjectAnimator doubleTapTranslateAlphaIn = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{translateDownDistance, 0}),
                PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0, 1}))
                .setDuration(500);
        doubleTapTranslateAlphaIn.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                cameraTapImage.setImageResource(R.drawable.img_doubletap);
                cameraHintText.setText(R.string.vfx_camera_hint_double_tap);
                cameraTapImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
            }
        });
        final ObjectAnimator doubleTapTranslateAlphaOut = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{0, -translateDownDistance}),
                PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{1, 0}))
                .setDuration(500);
        doubleTapTranslateAlphaOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                cameraTapImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
            }
        });
        // Keyframes 1, 0.9, 1, 0.9, 1 give two presses of 1000 ms each. The triple-tap scale below
        // adds a third press over 3000 ms.
        final ObjectAnimator doubleTapScale = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, new float[]{1, 0.9f, 1, 0.9f, 1}),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, new float[]{1, 0.9f, 1, 0.9f, 1}))
                .setDuration(2000);

        final ObjectAnimator tripleTapTranslateAlphaIn = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{translateDownDistance, 0}),
                PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0, 1}))
                .setDuration(500);
        tripleTapTranslateAlphaIn.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                cameraTapImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraTapImage.setImageResource(R.drawable.img_tripletap);
                cameraHintText.setText(R.string.vfx_camera_hint_triple_tap);
            }
        });
        final ObjectAnimator tripleTapScale = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, new float[]{1, 0.9f, 1, 0.9f, 1, 0.9f, 1}),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, new float[]{1, 0.9f, 1, 0.9f, 1, 0.9f, 1}))
                .setDuration(3000);

        final ObjectAnimator cameraTextAlphaIn = createTextInAnimator();
        final ObjectAnimator cameraTextAlphaOut = createTextOutAnimator();
        AnimatorSet doubleTapIn = new AnimatorSet();
        doubleTapIn.playTogether(doubleTapTranslateAlphaIn, cameraTextAlphaIn);

        AnimatorSet doubleTapOut = new AnimatorSet();
        doubleTapOut.playTogether(doubleTapTranslateAlphaOut, cameraTextAlphaOut);

        AnimatorSet doubleTap = new AnimatorSet();
        doubleTap.playTogether(scaleIn, doubleTapIn);

        AnimatorSet doubleTapScalePlay = new AnimatorSet();
        doubleTapScalePlay.playSequentially(doubleTapScale, createDelay(600), doubleTapOut);

        AnimatorSet tripleTapIn = new AnimatorSet();
        tripleTapIn.playTogether(tripleTapTranslateAlphaIn, createTextInAnimator());

        AnimatorSet tripleTapScalePlay = new AnimatorSet();
        tripleTapScalePlay.playSequentially(createDelay(300), tripleTapIn, tripleTapScale,
                createDelay(600), doubleTapOut);

        AnimatorSet camera = new AnimatorSet();
        camera.playSequentially(createDelay(2000), doubleTap, doubleTapScalePlay,
                tripleTapScalePlay, createDelay(300), scaleOut);
        camera.start();
    }

    /**
     * Called only from onCanvasTouched after it checks that the drawable is running, so
     * swipeHintAnimation is not null here.
     */
    private void stopHintAnimation() {
        swipeHintAnimation.stop();
        hintImage.setVisibility(View.GONE);
        hintBackground.setVisibility(View.GONE);
        if (pendingDisposable != null && !pendingDisposable.isDisposed()) {
            pendingDisposable.dispose();
        }
    }

    private void openUnlockDialog() {
        showUnlockDialog();
    }

    /**
     * Unlocks the title, then, for each side whose pending index is past the none entry at 0,
     * clears the lock on that grid item and replays the selection. The side that was not tapped
     * carries its current index, so its replay returns at the equality check. For example,
     * unlocking overlay 3 with touchIndex 2 applies overlay 3 and leaves the touch effect as it
     * was.
     */
    private void onRewardedVideoCompleted(String title) {
        VfxFileHelper.unlock(requireContext(), title);
        if (pendingOverlayIndex > 0) {
            VfxItem item = overlayItems.get(pendingOverlayIndex);
            item.locked = false;
            overlayAdapter.notifyItemChanged(pendingOverlayIndex);
            try {
                // Consumer.accept declares Exception, so the replay is wrapped and a failure is
                // only logged.
                overlaySelectConsumer.accept(pendingOverlayIndex);
            } catch (Exception e) {
                Log.e("WallpaperPreviewFrag", "onRewardedVideoCompleted", e);
            }
        }
        if (pendingTouchIndex > 0) {
            VfxItem item = touchItems.get(pendingTouchIndex);
            item.locked = false;
            touchAdapter.notifyItemChanged(pendingTouchIndex);
            try {
                touchSelectConsumer.accept(pendingTouchIndex);
            } catch (Exception e) {
                Log.e("WallpaperPreviewFrag", "onRewardedVideoCompleted", e);
            }
        }
    }

    private void dismissUnlockDialog() {
        // Looks the dialog up by the tag used in showUnlockDialog. Nothing happens when no such
        // dialog is showing.
        Fragment dialog = getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog");
        if (dialog instanceof UnlockWithVideoDialog) {
            ((UnlockWithVideoDialog) dialog).dismiss();
        }
    }

    /**
     * Saves the preset first, then logs both titles, using "none" for a side whose index falls
     * outside its list. Finally it posts the package on the app bus as an OnApplyPackage event.
     */
    private void applySelectedEffects() {
        savePreset();

        VfxServerEffect overlayEffect =
                overlayEffects != null && overlayIndex < overlayEffects.size()
                        ? overlayEffects.get(overlayIndex)
                        : null;
        String overlayVfx = overlayEffect != null ? overlayEffect.getTitle() : "none";

        VfxServerEffect touchEffect =
                touchEffects != null && touchIndex < touchEffects.size()
                        ? touchEffects.get(touchIndex)
                        : null;
        String touchVfx = touchEffect != null ? touchEffect.getTitle() : "none";

        analytics.logVfxApplied(overlayVfx, touchVfx);

        AppEventBus.getInstance()
                .post(new OnApplyPackage(packageName));
    }

    /**
     * Clears the loading spinner only in the open tab's grid, at that tab's pending index. With no
     * tab open (-1), nothing changes.
     */
    private void refreshActiveAdapter() {
        if (activeTab == 0) {
            overlayAdapter.setLoading(pendingOverlayIndex, false);
        } else if (activeTab == 1) {
            touchAdapter.setLoading(pendingTouchIndex, false);
        }
    }

    /**
     * Resolves to <apps dir>/downloadedThemes/<package>, the path shared by savePreset and
     * restoreSavedSelection.
     */
    private String getDownloadedThemePath() {
        File appsDir = AppDiskManagerBase.getAppsDir(requireContext(), "downloadedThemes/");
        return new File(appsDir, packageName).getAbsolutePath();
    }

    /**
     * Zooms the camera hint background from scale 1 up to the screen-covering factor in 500 ms.
     * createScaleOutAnimator plays the same change in reverse.
     */
    private ObjectAnimator createScaleInAnimator() {
        float zoom = getScaleFactor();
        ObjectAnimator scaleIn = ObjectAnimator.ofPropertyValuesHolder(cameraHintBg,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, zoom),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, zoom));
        scaleIn.setDuration(500);
        return scaleIn;
    }

    private ObjectAnimator createScaleOutAnimator() {
        float zoom = getScaleFactor();
        ObjectAnimator scaleOut = ObjectAnimator.ofPropertyValuesHolder(cameraHintBg,
                PropertyValuesHolder.ofFloat(View.SCALE_X, zoom, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, zoom, 1.0f));
        scaleOut.setDuration(500);
        return scaleOut;
    }

    /**
     * An animator that changes no view, used only as a timed gap inside playSequentially.
     */
    private ValueAnimator createDelay(long durationMs) {
        return ValueAnimator.ofFloat(0, 1).setDuration(durationMs);
    }

    /**
     * The hint text rises by translationDistance while fading in over 500 ms. The out variant
     * keeps rising while it fades away.
     */
    private ObjectAnimator createTextInAnimator() {
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{translationDistance, 0}),
                PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{0, 1}))
                .setDuration(500);
    }

    private ObjectAnimator createTextOutAnimator() {
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, new float[]{0, -translationDistance}),
                PropertyValuesHolder.ofFloat(View.ALPHA, new float[]{1, 0}))
                .setDuration(500);
    }

    /**
     * Loads the renderer by class name with reflection, so the class is resolved only at run time.
     * Returns null when the class is missing, cannot be instantiated, is not a Fragment, or does
     * not implement NestableLibgdxPreview. The package name is passed under the same argument key
     * that this fragment uses.
     */
    private static NestableLibgdxPreview createLibgdxFragment(String packageName) {
        String className = "com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment";
        try {

            Class<?> clazz = Class.forName(className);
            Object instance = clazz.newInstance();
            if (instance instanceof Fragment) {
                Fragment fragment = (Fragment) instance;
                Bundle args = new Bundle();
                args.putString("arg_wallpaper_packagename", packageName);
                fragment.setArguments(args);
                if (fragment instanceof NestableLibgdxPreview) {
                    return (NestableLibgdxPreview) fragment;
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Reflection failures are logged, and any other exception goes to the error reporter.
            // Both fall through to null.
            Log.e("WallpaperPreviewFrag",
                    "createLibgdxPreviewFragment", e);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return null;
    }

    // Shrinks the camera hint background to 1dp once and returns the scale that lets it cover the screen.
    private float getScaleFactor() {
        // The factor is four times the longer screen side in pixels. A 1080×2340 display gives
        // 9360, so the 1dp view grows far past the screen edges.
        if (zoomScale == 0) {
            cameraHintBg.getLayoutParams().width = (int) DisplayUtils.dpToPx(requireContext(), 1);
            cameraHintBg.getLayoutParams().height = (int) DisplayUtils.dpToPx(requireContext(), 1);
            DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(requireContext());
            zoomScale = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) * 4.0f;
        }
        return zoomScale;
    }

    private String getArgWallpaperPackageName() {
        // Returns an empty string when there are no arguments or the key is absent.
        Bundle bundle = getArguments();
        if (bundle == null) {
            return "";
        }
        if (!bundle.containsKey("arg_wallpaper_packagename")) {
            return "";
        }
        return bundle.getString("arg_wallpaper_packagename", "");
    }

    private void startVfxDownload(
            Context ctx, String title, String folder, String url) {

        // Only one download runs at a time. A request made in the meantime is dropped here.
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        // Emitted states go to onVfxDownloadState. A stream failure clears the flag and the
        // spinner just as an error state does.
        VfxDownloader.download(ctx, title, folder, url)
                .subscribe(downloadStateConsumer, throwable -> {
                    logDownloadError(throwable);
                    isDownloading = false;
                    refreshActiveAdapter();
                });
    }

    private static void logDownloadError(Throwable it) {
        Log.e("WallpaperPreviewFrag",
                "downloadVfxResources", it);
    }

    /**
     * Ignores a repeat of the current index and clamps anything out of range to the none entry at
     * 0. It then takes one of three paths: a locked effect opens the unlock dialog, missing files
     * start a download with a spinner on that cell, and otherwise the selection moves and the
     * particles load. With five effects, position 7 becomes 0.
     */
    private void onOverlaySelected(Integer position) {
        if (position == overlayIndex) {
            return;
        }
        if (position < 0) {
            position = 0;
        }
        if (position >= overlayEffects.size()) {
            position = 0;
        }

        VfxServerEffect effect = overlayEffects.get(position);
        Context ctx = requireContext();

        boolean locked = VfxFileHelper.isLocked(ctx, effect);
        if (locked) {
            // Both pending indexes are recorded so that the unlock can replay this choice later.
            pendingTitle = effect.getTitle();
            pendingOverlayIndex = position;
            pendingTouchIndex = touchIndex;
            openUnlockDialog();
            analytics.logVfxLockedClicked(effect.getTitle());
            return;
        }

        String vfxPath = "vfx" + File.separator + "overlay" + File.separator + effect.getTitle();
        // The none entry needs no files. Other effects count as present when VfxDownloader reports
        // vfx/overlay/<title> as downloaded.
        boolean available = effect.isNone() || VfxDownloader.isDownloaded(ctx, vfxPath);
        if (!available) {
            pendingOverlayIndex = position;
            pendingTouchIndex = touchIndex;
            startVfxDownload(
                    ctx, effect.getTitle(), "overlay", effect.getVfxResUrl(ctx));
            if (overlayAdapter != null) {
                overlayAdapter.setLoading(position, true);
            }
            return;
        }

        // Afterwards only the new position has its selected flag set, and the whole grid is
        // redrawn.
        for (int i = 0; i < overlayItems.size(); i++) {
            VfxItem item = overlayItems.get(i);
            if ((i == position) != item.selected) {
                item.selected = (i == position);
            }
        }
        overlayAdapter.notifyDataSetChanged();
        overlayIndex = position;
        applyOverlayParticles(effect);
    }

    /**
     * The none entry maps to ParticleConfig.EMPTY instead of reading a file. Other titles read
     * their config from the overlay folder.
     */
    private void applyOverlayParticles(VfxServerEffect effect) {
        ParticleConfig config;
        if (effect.isNone()) {
            config = ParticleConfig.EMPTY;
        } else {
            config =
                    VfxParticleConfigFile.readVfxParticleConfig(
                            requireContext(), effect.getTitle(), "overlay");
        }
        loadBackgroundParticles(config);
    }

    private void loadBackgroundParticles(ParticleConfig config) {
        // The renderer was added with commit(), which runs later. Executing pending transactions
        // first lets the tag lookup find it even right after onViewCreated.
        getChildFragmentManager().executePendingTransactions();
        Fragment fragment = getChildFragmentManager().findFragmentByTag("LibgdxNestableFragment");
        // The status icon turns green when the config names a particle. It is updated even when no
        // renderer is found.
        setOverlayStatusTint(!config.particleName.equals(""));
        if (fragment instanceof NestableLibgdxPreview) {
            ((NestableLibgdxPreview) fragment).loadBackgroundParticles(config);
        }
    }

    /**
     * Same flow as onOverlaySelected but for the touch grid and the vfx/touch folder. In addition,
     * choosing any effect past the none entry can trigger the swipe hint.
     */
    private void onTouchSelected(Integer position) {
        if (position == touchIndex) {
            return;
        }
        if (position < 0) {
            position = 0;
        }
        if (position >= touchEffects.size()) {
            position = 0;
        }

        VfxServerEffect effect = touchEffects.get(position);
        Context ctx = requireContext();

        boolean locked = VfxFileHelper.isLocked(ctx, effect);
        if (locked) {
            pendingTitle = effect.getTitle();
            pendingTouchIndex = position;
            pendingOverlayIndex = overlayIndex;
            openUnlockDialog();
            analytics.logVfxLockedClicked(effect.getTitle());
            return;
        }

        String vfxPath = "vfx" + File.separator + "touch" + File.separator + effect.getTitle();
        boolean available = effect.isNone() || VfxDownloader.isDownloaded(ctx, vfxPath);
        if (!available) {
            pendingTouchIndex = position;
            pendingOverlayIndex = overlayIndex;
            startVfxDownload(
                    ctx, effect.getTitle(), "touch", effect.getVfxResUrl(ctx));
            if (touchAdapter != null) {
                touchAdapter.setLoading(position, true);
            }
            return;
        }

        for (int i = 0; i < touchItems.size(); i++) {
            VfxItem item = touchItems.get(i);
            if ((i == position) != item.selected) {
                item.selected = (i == position);
            }
        }
        touchAdapter.notifyDataSetChanged();
        touchIndex = position;
        applyTouchParticles(effect);

        // Position 0 is the none entry, which has no touch effect to demonstrate.
        if (position > 0) {
            showSwipeHintIfNeeded();
        }
    }

    private void applyTouchParticles(VfxServerEffect effect) {
        ParticleConfig config;
        if (effect.isNone()) {
            config = ParticleConfig.EMPTY;
        } else {
            config =
                    VfxParticleConfigFile.readVfxParticleConfig(
                            requireContext(), effect.getTitle(), "touch");
        }
        loadTouchParticle(config);
    }

    /**
     * Same lookup as loadBackgroundParticles, but the config goes to the renderer's touch layer
     * and the touch status icon.
     */
    private void loadTouchParticle(ParticleConfig config) {
        getChildFragmentManager().executePendingTransactions();
        Fragment fragment = getChildFragmentManager().findFragmentByTag("LibgdxNestableFragment");
        setTouchStatusTint(!config.particleName.equals(""));
        if (fragment instanceof NestableLibgdxPreview) {
            ((NestableLibgdxPreview) fragment).loadTouchParticle(config);
        }
    }

    /**
     * Any renderer touch while the swipe frames run stops them and hides the hint views.
     */
    private void onCanvasTouched(MotionEvent event) {
        if (swipeHintAnimation != null && swipeHintAnimation.isRunning()) {
            stopHintAnimation();
        }
    }

    /**
     * Handles each state a download emits. An error shows a toast and clears the spinner.
     * Completion also clears it, then replays both pending indexes through the select consumers,
     * which now find the files present. The side that was not being downloaded carries its current
     * index and so returns at once.
     */
    private void onVfxDownloadState(VfxDownloadState state) throws Exception {
        Log.d("WallpaperPreviewFrag",
                "onReceiveVfxDownloadState - state.progress "
                        + state.progress
                        + " state.success "
                        + state.success);
        // States that arrive after the view is gone are dropped, including error and completion.
        if (getView() == null) {
            return;
        }
        Context ctx = requireContext();
        if (state.isError()) {
            Toast.makeText(ctx, "Error downloading resources. Please try again.", Toast.LENGTH_LONG).show();
            isDownloading = false;
            refreshActiveAdapter();
        }
        if (state.isDone()) {
            isDownloading = false;
            refreshActiveAdapter();
            overlaySelectConsumer.accept(pendingOverlayIndex);
            touchSelectConsumer.accept(pendingTouchIndex);
        }
        // Progress only refreshes the timestamp, at most once per 2500 ms. No progress is shown to
        // the user.
        if (state.isInProgress() && state.progress > 0) {
            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 2500L) {
                lastProgressTime = now;
            }
        }
    }

    private static void logThrowable(Throwable it) {
        Log.e("WallpaperPreviewFrag", "throwableConsumer",
                it);
    }

    /**
     * The reward is not applied here. onResume picks it up through the flag.
     */
    private void onRewardReceived(EarnedReward r) {
        pendingRefresh = true;
    }

    /**
     * Ad loading ends in one of two handled ways. Ready closes the dialog and shows the ad. Error
     * closes the dialog and unlocks the pending effect without a video. Other statuses change
     * nothing.
     */
    private void onAdStatusChanged(AdStatus adStatus) {
        switch (adStatus) {
            case READY:
                dismissUnlockDialog();
                adManager.showAd(getActivity());
                break;
            case ERROR:
                dismissUnlockDialog();
                resumePendingUnlock();
                break;
        }
    }

    private void onDialogResult(SimpleDialog.Result it) {
        // Only the positive button starts loading an ad. Its outcome then arrives through
        // onAdStatusChanged.
        if (SimpleDialog.Result.BUTTON_POSITIVE.equals(it)) {
            adManager.loadAd();
        }
    }

    /**
     * Tapping the open overlay tab deselects both buttons and hides the sheet. Otherwise the
     * overlay grid replaces the touch grid and the sheet expands.
     */
    private void toggleOverlayTab() {
        if (activeTab == 0) {
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            activeTab = -1;
            // Hiding also fires the sheet callback, which resets the same colours and activeTab
            // again.
            setSheetExpanded(false);
        } else {
            activeTab = 0;
            overlayButton.setBackgroundColor(selectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            overlayList.setVisibility(View.VISIBLE);
            touchList.setVisibility(View.GONE);
            if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Mirrors toggleOverlayTab for tab 1, with the grids and button colours swapped.
     */
    private void toggleTouchTab() {
        if (activeTab == 1) {
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(unselectedColor);
            activeTab = -1;
            setSheetExpanded(false);
        } else {
            activeTab = 1;
            overlayButton.setBackgroundColor(unselectedColor);
            touchButton.setBackgroundColor(selectedColor);
            overlayList.setVisibility(View.GONE);
            touchList.setVisibility(View.VISIBLE);
            if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    private void onConfigLoaded(VfxServerConfig config) {
        // A null config hides the whole effects UI. Otherwise each list gets a none entry at index
        // 0 unless it already starts with one: server lists [fire, snow] become [none, fire,
        // snow], while [none, fire] is kept. The saved preset is matched only after this, so the
        // restored indexes count the none entry.
        if (config == null) {
            vfxListSheet.setVisibility(View.GONE);
            effectsSwitcher.setVisibility(View.GONE);
            return;
        }
        vfxListSheet.setVisibility(View.VISIBLE);
        effectsSwitcher.setVisibility(View.VISIBLE);

        overlayEffects = config.getOverlayVfxEffects();
        if (overlayEffects.isEmpty() || !overlayEffects.get(0).isNone()) {
            overlayEffects.add(0, VfxServerEffect.NONE());
        }
        touchEffects = config.getTouchVfxEffects();
        if (touchEffects.isEmpty() || !touchEffects.get(0).isNone()) {
            touchEffects.add(0, VfxServerEffect.NONE());
        }

        restoreSavedSelection();
        buildItemLists();
        overlayAdapter.setItems(overlayItems);
        touchAdapter.setItems(touchItems);
        // After one second, the overlay tab is opened on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onConfigLoadedDelayed(), 1000);
    }

    /**
     * Resetting to -1 makes toggleOverlayTab take its opening branch, even if the overlay tab was
     * already active.
     */
    private void onConfigLoadedDelayed() {
        activeTab = -1;
        toggleOverlayTab();
    }

    /**
     * Looks up each saved title in its list and lights the matching status icon. A side saved as
     * none, or missing from the preset, keeps its current index.
     */
    private void restoreSavedSelection() {
        VfxPreset preset = VfxPreset.load(
                getDownloadedThemePath());
        if (preset.hasOverlay()) {
            if (!preset.overlayTitle.equals("none")) {
                overlayIndex = VfxEffectLists.indexOfTitle(overlayEffects, preset.overlayTitle);
                setOverlayStatusTint(true);
            }
        }
        if (preset.hasTouch()) {
            if (!preset.touchTitle.equals("none")) {
                touchIndex = VfxEffectLists.indexOfTitle(touchEffects, preset.touchTitle);
                setTouchStatusTint(true);
            }
        }
    }

    private void goBack() {
        // Uses the activity's back handling only while the fragment is attached to an activity.
        ComponentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void onApplyClicked(View v) {
        applySelectedEffects();
    }

    private void onBackClicked(View v) {
        goBack();
    }

    private void onToggleClicked(View v) {
        toggleSheet();
    }

    /**
     * Listeners set in onViewCreated and replaced by the button listeners from setupRecyclerViews.
     * Both sets call the same toggles.
     */
    private void onOverlayTabClicked(View v) {
        toggleOverlayTab();
    }

    private void onTouchTabClicked(View v) {
        toggleTouchTab();
    }

    /**
     * Tab button listeners installed by setupRecyclerViews.
     */
    private void onOverlayButtonClicked(View v) {
        toggleOverlayTab();
    }

    private void onTouchButtonClicked(View v) {
        toggleTouchTab();
    }
}
