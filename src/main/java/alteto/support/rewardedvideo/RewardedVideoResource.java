/*
 * Plays one video full-screen in a non-cancelable dialog, with a countdown label that gives way to
 * a close button and an optional companion view placed beside or below the video, and reports
 * readiness, progress, errors, companion clicks and closing to a Listener. The constructor creates
 * the player, registers activity lifecycle callbacks and starts a 250 ms tracker on the main
 * looper. loadVideo prepares the player asynchronously, and show or play can present the dialog
 * only after preparation. Every play or pause decision goes through updatePlaybackState, which
 * combines the caller's request, background state, readiness, completion and presentation. destroy
 * unregisters the callbacks and releases the player, surfaces and bitmap.
 */
package alteto.support.rewardedvideo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import alteto.support.resource.Resource;
import alteto.support.video.VideoPlayer;
import alteto.support.video.VideoPlayerFactory;

import java.util.HashMap;

public class RewardedVideoResource extends Resource {

    /**
     * Tracker period in seconds; scheduleProgressTracker rounds 0.25 * 1000 to a 250 ms delay.
     */
    private static final double PROGRESS_INTERVAL = 0.25;
    /**
     * Seconds before the end at which checkProgress latches completion; with a 30.0 s duration, a
     * position of 29.96 s counts as complete because 29.96 >= 29.95.
     */
    private static final double COMPLETE_THRESHOLD = 0.05;

    /**
     * onReady and asynchronous onError are posted to the main-looper handler, but onError from a
     * synchronous setup failure and onProgress emitted from play() or pause() run on the caller's
     * thread.
     */
    public interface Listener {
        void onReady();
        void onError(String message, int code);
        /**
         * position and duration are in seconds, the player's millisecond values divided by 1000.
         */
        void onProgress(boolean playing, boolean complete, double position, double duration);
        /**
         * completed is the completion flag as read when close() started.
         */
        void onClose(boolean completed);
        void onCompanionClick(String url);
        void onWarning(String message);
    }

    /**
     * Volumes set before the resource with that id is constructed; shared by all instances, and
     * the constructor removes its entry so each value is applied once.
     */
    private static HashMap<Integer, Double> sPendingVolume = new HashMap<>();


    private Activity mActivity;
    /**
     * Tracker ticks, player callbacks and all view work are funneled onto the main thread through
     * this handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private VideoPlayer mVideoPlayer;
    private Surface mVideoPlayerSurface;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Set once a Surface has been given to the player; onActivityResumed reassigns the surface
     * only when this is true.
     */
    private boolean mDidAssignSurface;
    private String mVideoSource;
    private boolean mAutoplay;
    /**
     * The caller's wish to play (from autoplay, play or pause), kept apart from mVideoPlaying so
     * it survives backgrounding and a resume can restart playback.
     */
    private boolean mPlayRequested;
    private boolean mVideoReadyToPlay;
    private boolean mVideoPlaying;
    private boolean mVideoHasCompleted;
    /**
     * Latest position in seconds seen by checkProgress, used to compute the countdown.
     */
    private double mVideoTime;
    private double mLastPosition;
    private Listener mListener;
    private boolean mDestroyed;
    private boolean mIsPresented;
    private double mAudioVolume;

    private Dialog mDialog;
    private FrameLayout mContainerLayout;
    private FrameLayout mMainLayoutHolder;
    private FrameLayout mVideoContainer;
    private TextureView mTextureView;
    private ImageView mLastFrameImageView;
    private Bitmap mLastFrameBitmap;
    private ImageButton mCloseButton;
    private TextView mCountdownLabel;
    private Bitmap mCloseIconBitmap;
    /**
     * 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left; any other value falls back to
     * top-right.
     */
    private int mCloseButtonPosition;
    private double mCloseButtonDelay;
    private boolean mCloseButtonVisible;
    /**
     * Container size seen by the layout-change listener; only a change in size rebuilds the
     * layout.
     */
    private int mLastContainerWidth;
    private int mLastContainerHeight;

    private RewardedVideoCompanion mCompanion;
    private String mCompanionUrl;
    private String mCompanionContent;
    private int mCompanionWidth;
    private int mCompanionHeight;
    private boolean mCompanionIsHtml;
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    private boolean mShouldPlayWhenResumingFromBackground;
    private boolean mCurrentlyInBackground;
    /**
     * Last values passed to onProgress; emitProgress drops calls that repeat all four, and
     * loadVideo resets them.
     */
    private boolean mLastProgressPlaying;
    private boolean mLastProgressComplete;
    private double mLastProgressPosition;
    private double mLastProgressDuration;
    /**
     * Tick counter for the dot animation, used modulo 4.
     */
    private int mLoadingAnimationFrame;

    /**
     * The tracker starts here, before any video is loaded; checkProgress emits nothing until
     * mVideoReadyToPlay is set by a prepared callback.
     */
    public RewardedVideoResource(int resourceId, Activity activity) {
        super(resourceId);

        mActivity = activity;
        mVideoPlayer = VideoPlayerFactory.create(activity);
        mVideoPlayerSurface = null;
        mSurfaceTexture = null;
        mDidAssignSurface = false;
        mVideoSource = null;
        mAutoplay = false;
        mPlayRequested = false;
        mVideoReadyToPlay = false;
        mVideoPlaying = false;
        mVideoHasCompleted = false;
        mVideoTime = 0.0;
        mLastPosition = -1.0;
        mListener = null;
        mDestroyed = false;
        mIsPresented = false;
        // For example setPendingAudioVolume(7, 0.3) before constructing resource 7 starts it at
        // 0.3; without an entry the volume is 1.0.
        Double pendingVolume = sPendingVolume.get(resourceId);
        mAudioVolume = pendingVolume != null ? pendingVolume : 1.0;
        sPendingVolume.remove(resourceId);

        mDialog = null;
        mContainerLayout = null;
        mMainLayoutHolder = null;
        mVideoContainer = null;
        mLastFrameImageView = null;
        mLastFrameBitmap = null;
        mCloseButton = null;
        mCountdownLabel = null;
        mCloseIconBitmap = null;
        mCloseButtonPosition = 2;
        mCloseButtonDelay = 0.0;
        mCloseButtonVisible = false;
        mLastContainerWidth = 0;
        mLastContainerHeight = 0;
        mCompanion = null;
        mCompanionUrl = null;
        mCompanionContent = null;
        mCompanionWidth = 0;
        mCompanionHeight = 0;
        mCompanionIsHtml = false;
        mShouldPlayWhenResumingFromBackground = false;
        mCurrentlyInBackground = false;
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0.0;
        mLastProgressDuration = 0.0;
        mLoadingAnimationFrame = 0;

        // Callbacks are registered on the Application, so they stay attached to this object until
        // destroy unregisters them.
        setupLifecycleCallbacks();
        scheduleProgressTracker();
    }

    /**
     * Shows a still image in place of the live texture so the view keeps a picture while paused,
     * backgrounded, finished or being moved to a new layout. When no fresh frame can be read, the
     * previously captured bitmap is shown again.
     */
    private void captureLastFrame() {
        if (mTextureView != null && mTextureView.isAvailable()) {
            Bitmap newFrame = mTextureView.getBitmap();
            if (newFrame != null) {
                if (mLastFrameBitmap != null) {
                    // The old bitmap is recycled before being replaced, so at most one captured
                    // frame is held.
                    mLastFrameBitmap.recycle();
                }
                mLastFrameBitmap = newFrame;
            }
        }
        if (mLastFrameBitmap != null && mLastFrameImageView != null) {
            mLastFrameImageView.setImageBitmap(mLastFrameBitmap);
            mLastFrameImageView.setVisibility(View.VISIBLE);
            if (mTextureView != null) {
                // INVISIBLE rather than GONE keeps the texture view's space in the layout.
                mTextureView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs on every tracker tick: reconciles playback, emits progress, and refreshes the countdown
     * or the dot animation.
     */
    private void checkProgress() {
        updatePlaybackState();
        // Skips once the video has completed and stopped, so after the end the only progress
        // report is the one the completion listener emits.
        if (mVideoReadyToPlay && !(!mVideoPlaying && mVideoHasCompleted) && mListener != null) {
            double time = mVideoPlayer.getCurrentPosition() / 1000.0;
            double duration = mVideoPlayer.getDuration() / 1000.0;
            mVideoTime = time;
            // Latching completion near the end switches the label to dots even if the player's own
            // completion callback comes later.
            if (!mVideoHasCompleted && time >= duration - COMPLETE_THRESHOLD) {
                mVideoHasCompleted = true;
            }
            // Reports the player's live isPlaying value rather than the mVideoPlaying flag.
            emitProgress(mVideoPlayer.isPlaying(), mVideoHasCompleted, time, duration);
        }
        if (mCountdownLabel != null && mCountdownLabel.getVisibility() == View.VISIBLE) {
            // After completion and until showCloseButton runs, the label cycles through none, one,
            // two and three dots, a full cycle per second at 250 ms ticks.
            if (mVideoHasCompleted && !mCloseButtonVisible) {
                String[] dots = new String[]{"", "\u2022", "\u2022\u2022", "\u2022\u2022\u2022"};
                mCountdownLabel.setText(dots[mLoadingAnimationFrame % 4]);
                mLoadingAnimationFrame++;
            } else {
                double duration = mVideoPlayer.getDuration() / 1000.0;
                // Skipped while the player reports no positive duration, leaving the previous
                // text.
                if (duration > 0) {
                    // Whole seconds left, rounded up: duration 30.0 and time 12.3 give ceil(17.7)
                    // = 18; an overshooting position is clamped to 0.
                    int remaining = (int) Math.ceil(duration - mVideoTime);
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    mCountdownLabel.setText(String.valueOf(remaining));
                }
            }
        }
    }

    /**
     * Builds the companion only when a URL or content is given and both dimensions are positive;
     * otherwise mCompanion stays null and both layouts hold the video alone. Clicks read mListener
     * at click time, so none are forwarded after destroy clears it.
     */
    private void createCompanion() {
        boolean hasUrl = mCompanionUrl != null && !mCompanionUrl.isEmpty();
        boolean hasContent = mCompanionContent != null && !mCompanionContent.isEmpty();
        if (!hasUrl && !hasContent) return;
        if (mCompanionWidth <= 0 || mCompanionHeight <= 0) return;

        mCompanion = new RewardedVideoCompanion(
            mActivity, mCompanionUrl, mCompanionContent,
            mCompanionWidth, mCompanionHeight, mCompanionIsHtml);
        mCompanion.setListener(clickUrl -> {
            if (mListener != null) {
                mListener.onCompanionClick(clickUrl);
            }
        });
        mCompanion.loadCompanion();
    }

    /**
     * The overlay image is added after the texture view so it draws above it; both fill the
     * container until updateVideoLayoutParams sizes them to the video.
     */
    private FrameLayout createVideoContainer() {
        FrameLayout container = new FrameLayout(mActivity);

        // detach textureView and lastFrameImageView from their current parent first
        detachViewFromParent(mTextureView);
        detachViewFromParent(mLastFrameImageView);

        FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        textureParams.gravity = Gravity.CENTER;
        container.addView(mTextureView, textureParams);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER;
        container.addView(mLastFrameImageView, imageParams);

        return container;
    }

    /**
     * A view may have only one parent, so reused views must be removed before addView puts them
     * into a new container.
     */
    private void detachViewFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * For example a density of 2.75 turns 44 dp into Math.round(121.0) = 121 px.
     */
    private int dpToPx(int dp) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Uses the mVideoPlaying flag because it is called right after play or pause, when the flag
     * already holds the new state.
     */
    private void emitCurrentProgress() {
        double time = mVideoPlayer.getCurrentPosition() / 1000.0;
        double duration = mVideoPlayer.getDuration() / 1000.0;
        emitProgress(mVideoPlaying, mVideoHasCompleted, time, duration);
    }

    /**
     * Compares doubles exactly, so any change in position produces a report; the last values are
     * recorded even when no listener is set.
     */
    private void emitProgress(boolean playing, boolean complete, double position, double duration) {
        if (mLastProgressPlaying != playing
                || mLastProgressComplete != complete
                || mLastProgressPosition != position
                || mLastProgressDuration != duration) {
            mLastProgressPlaying = playing;
            mLastProgressComplete = complete;
            mLastProgressPosition = position;
            mLastProgressDuration = duration;
            if (mListener != null) {
                mListener.onProgress(playing, complete, position, duration);
            }
        }
    }

    /**
     * Undoes captureLastFrame's swap, showing the live texture again.
     */
    private void hideLastFrameOverlay() {
        if (mLastFrameImageView != null) {
            mLastFrameImageView.setVisibility(View.GONE);
        }
        if (mTextureView != null) {
            mTextureView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the container size changes: the still frame covers the moving texture view, and
     * the reused views are detached so setupLayout can place them into a new stack.
     */
    private void onLayoutNeedsUpdate() {
        captureLastFrame();
        detachViewFromParent(mTextureView);
        detachViewFromParent(mLastFrameImageView);
        if (mCompanion != null) {
            detachViewFromParent(mCompanion);
        }
        setupLayout();
    }

    /**
     * A self-reposting runnable; the first tick runs 250 ms after construction and rescheduling
     * stops once mDestroyed is set.
     */
    private void scheduleProgressTracker() {
        final long intervalMs = Math.round(PROGRESS_INTERVAL * 1000.0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    checkProgress();
                    mHandler.postDelayed(this, intervalMs);
                }
            }
        }, intervalMs);
    }

    /**
     * The margin is added to the system-bar inset on the edge the control hugs; with margin 55 and
     * safeTop 80, top-right gives a top margin of 135 and a right margin of 55.
     */
    private void setCloseButtonPosition(FrameLayout.LayoutParams params, int margin, int safeTop, int safeBottom) {
        switch (mCloseButtonPosition) {
            case 1: // top left
                params.gravity = Gravity.TOP | Gravity.START;
                params.setMargins(margin, safeTop + margin, 0, 0);
                break;
            case 2: // top right
                params.gravity = Gravity.TOP | Gravity.END;
                params.setMargins(0, safeTop + margin, margin, 0);
                break;
            case 3: // bottom right
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.setMargins(0, 0, margin, safeBottom + margin);
                break;
            case 4: // bottom left
                params.gravity = Gravity.BOTTOM | Gravity.START;
                params.setMargins(margin, 0, 0, safeBottom + margin);
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.END;
                params.setMargins(0, safeTop + margin, margin, 0);
                break;
        }
    }

    /**
     * Takes effect only if called before the resource with this id is constructed; afterwards
     * setAudioVolume changes the volume.
     */
    public static void setPendingAudioVolume(int resourceId, double volume) {
        sPendingVolume.put(resourceId, volume);
    }

    /**
     * The countdown label and the close button get the same size and corner, so the button takes
     * the label's place when shown. Both go into mContainerLayout, above mMainLayoutHolder, so the
     * removeAllViews in setupLayout does not remove them. System-bar insets are read only on API
     * 30 and later; earlier they stay 0.
     */
    private void setupCloseButton() {
        int buttonSize = dpToPx(44);
        int margin = dpToPx(20);

        int safeTop = 0;
        int safeBottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = mActivity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                safeTop = bars.top;
                safeBottom = bars.bottom;
            }
        }

        // countdown label
        mCountdownLabel = new TextView(mActivity);
        mCountdownLabel.setTextColor(Color.WHITE);
        mCountdownLabel.setTextSize(16);
        mCountdownLabel.setGravity(Gravity.CENTER);
        mCountdownLabel.setBackgroundColor(Color.argb(128, 0, 0, 0));
        mCountdownLabel.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        setCloseButtonPosition(labelParams, margin, safeTop, safeBottom);
        mContainerLayout.addView(mCountdownLabel, labelParams);

        // close button
        if (mCloseIconBitmap != null) {
            mCloseButton = new ImageButton(mActivity);
            mCloseButton.setImageBitmap(mCloseIconBitmap);
            mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mCloseButton.setBackgroundColor(Color.TRANSPARENT);
            mCloseButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            // Hidden until showCloseButton is called.
            mCloseButton.setVisibility(View.GONE);
            mCloseButton.setOnClickListener(v -> close());

            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            setCloseButtonPosition(buttonParams, margin, safeTop, safeBottom);
            mContainerLayout.addView(mCloseButton, buttonParams);
        }
    }

    /**
     * The video gets width 0 with weight 1, so it takes whatever width the companion, sized to its
     * content and vertically centred on the right, leaves over.
     */
    private void setupHorizontalLayout() {
        LinearLayout hStack = new LinearLayout(mActivity);
        hStack.setOrientation(LinearLayout.HORIZONTAL);

        mVideoContainer = createVideoContainer();
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        hStack.addView(mVideoContainer, videoParams);

        if (mCompanion != null) {
            detachViewFromParent(mCompanion);
            LinearLayout.LayoutParams companionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            companionParams.gravity = Gravity.CENTER_VERTICAL;
            hStack.addView(mCompanion, companionParams);
        }

        FrameLayout.LayoutParams hStackParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        mMainLayoutHolder.addView(hStack, hStackParams);
    }

    /**
     * Returns early unless the dialog is shown, because mMainLayoutHolder is set only in show()
     * and cleared by close().
     */
    private void setupLayout() {
        if (mMainLayoutHolder == null) return;

        float companionAspectRatio = (mCompanionWidth > 0 && mCompanionHeight > 0)
            ? (float) mCompanionWidth / (float) mCompanionHeight : 0;

        boolean isLandscape = mActivity.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;

        int containerWidth = mContainerLayout.getWidth();
        int containerHeight = mContainerLayout.getHeight();

        boolean shouldUseHorizontalLayout = false;
        // Horizontal only in landscape with known companion dimensions, when the companion is
        // taller than wide or when fitting it to the full width would take over half the height.
        // Container 1920x1080 with a 300x250 companion: ratio 1.2, optimal height 1600 > 540, so
        // horizontal.
        if (isLandscape && mCompanionWidth > 0 && mCompanionHeight > 0) {
            boolean companionIsPortraitAspectRatio = companionAspectRatio < 1.0f;
            boolean checkHeightOptimalSize = false;
            if (containerWidth > 0 && containerHeight > 0) {
                float optimalCompanionHeight = containerWidth / companionAspectRatio;
                if (optimalCompanionHeight > containerHeight * 0.5f) {
                    checkHeightOptimalSize = true;
                }
            }
            shouldUseHorizontalLayout = companionIsPortraitAspectRatio || checkHeightOptimalSize;
        }

        if (mCompanion != null && containerWidth > 0 && containerHeight > 0 && companionAspectRatio > 0) {
            int videoW = (mVideoPlayer != null) ? mVideoPlayer.getVideoWidth() : 0;
            int videoH = (mVideoPlayer != null) ? mVideoPlayer.getVideoHeight() : 0;
            // Falls back to 16:9 while the player does not report video dimensions.
            float videoAR = (videoW > 0 && videoH > 0) ? (float) videoW / (float) videoH : 16.0f / 9.0f;

            int maxW = 0;
            int maxH = 0;

            // Horizontal cap, worked on a 2000x1000 container with 16:9 video and a 1.2 companion
            // ratio: video width 1777.8, companion width 1200; 1777.8 > 800 and 1200 > 800, so
            // maxW = max(222.2, 800) = 800.
            if (shouldUseHorizontalLayout) {
                float videoHeight = containerHeight;
                float videoWidth = videoHeight * videoAR;
                float companionWidth = containerHeight * companionAspectRatio;
                if (videoWidth <= containerWidth - companionWidth) {
                    // fits fine, no cap
                } else if (companionWidth > containerWidth * 0.4f) {
                    maxW = (int) Math.max(containerWidth - videoWidth, containerWidth * 0.4f);
                }
            } else {
                float videoWidth = containerWidth;
                float videoHeight = containerWidth / videoAR;
                float companionHeight = containerWidth / companionAspectRatio;
                if (videoHeight <= containerHeight - companionHeight) {
                    // fits fine, no cap
                } else if (companionHeight > containerHeight * 0.4f) {
                    maxH = (int) Math.max(containerHeight - videoHeight, containerHeight * 0.4f);
                }
            }

            // Zero is passed for any axis this code leaves uncapped.
            mCompanion.setMaxSize(maxW, maxH);
        }

        // Clears the previous stack; the texture, overlay and companion views are detached and
        // re-added by the stack builders.
        mMainLayoutHolder.removeAllViews();

        if (shouldUseHorizontalLayout) {
            setupHorizontalLayout();
        } else {
            setupVerticalLayout();
        }

        // Posted so the new stack has been laid out and the video container reports its size.
        mMainLayoutHolder.post(() -> updateVideoLayoutParams());
    }

    private void setupLifecycleCallbacks() {
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {}

            @Override
            public void onActivityStarted(Activity a) {}

            @Override
            public void onActivityResumed(Activity a) {
                // Events for other activities are ignored.
                if (a == mActivity) {
                    mCurrentlyInBackground = false;
                    // Gives the existing Surface back to the player on resume, only if one was
                    // assigned before.
                    if (mVideoPlayerSurface != null && mVideoPlayer != null && mDidAssignSurface) {
                        mVideoPlayer.setSurface(mVideoPlayerSurface);
                    }
                    // A finished video shows no further frames, so the captured last frame stays
                    // in view.
                    if (!mVideoHasCompleted) {
                        hideLastFrameOverlay();
                    }
                    updatePlaybackState();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == mActivity) {
                    // The flag makes updatePlaybackState pause the video; the frame is captured
                    // first so the still image covers the view.
                    mCurrentlyInBackground = true;
                    captureLastFrame();
                    updatePlaybackState();
                }
            }

            @Override
            public void onActivityStopped(Activity a) {}

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}

            @Override
            public void onActivityDestroyed(Activity a) {}
        };
        mActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    /**
     * The video gets height 0 with weight 1, filling the height the companion, sized to its
     * content and centred below, leaves over.
     */
    private void setupVerticalLayout() {
        LinearLayout vStack = new LinearLayout(mActivity);
        vStack.setOrientation(LinearLayout.VERTICAL);

        mVideoContainer = createVideoContainer();
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        vStack.addView(mVideoContainer, videoParams);

        if (mCompanion != null) {
            detachViewFromParent(mCompanion);
            LinearLayout.LayoutParams companionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            companionParams.gravity = Gravity.CENTER_HORIZONTAL;
            vStack.addView(mCompanion, companionParams);
        }

        FrameLayout.LayoutParams vStackParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        mMainLayoutHolder.addView(vStack, vStackParams);
    }

    /**
     * Plays only when requested, in the foreground, prepared, not finished and presented; pauses
     * whenever play is no longer wanted. Pausing needs no readiness check because mVideoPlaying is
     * set only after play().
     */
    private void updatePlaybackState() {
        boolean shouldPlay = mPlayRequested && !mCurrentlyInBackground;
        if (shouldPlay && !mVideoPlaying && mVideoReadyToPlay && !mVideoHasCompleted && mIsPresented) {
            mVideoPlayer.play();
            mVideoPlaying = true;
            emitCurrentProgress();
        } else if (!shouldPlay && mVideoPlaying) {
            mVideoPlayer.pause();
            mVideoPlaying = false;
            emitCurrentProgress();
        }
    }

    /**
     * Fits the video inside its container with its aspect ratio kept. Container 1080x1600 and
     * video 1920x1080: ratio 1.778 > 0.675, so 1080 wide and (int) 607.5 = 607 high. The overlay
     * gets the same size so the still frame lines up with the video.
     */
    private void updateVideoLayoutParams() {
        if (mTextureView == null || mVideoContainer == null) return;

        int containerWidth = mVideoContainer.getWidth();
        int containerHeight = mVideoContainer.getHeight();
        // Nothing to fit before the container is measured; the next surface size change or
        // setupLayout call tries again.
        if (containerWidth == 0 || containerHeight == 0) return;

        int videoW = mVideoPlayer.getVideoWidth();
        int videoH = mVideoPlayer.getVideoHeight();
        if (videoW <= 0 || videoH <= 0) {
            videoW = 16;
            videoH = 9;
        }

        float videoAR = (float) videoW / (float) videoH;
        int availableW = containerWidth;
        int availableH = containerHeight;
        int finalW, finalH;

        if (videoAR > (float) availableW / (float) availableH) {
            finalW = availableW;
            finalH = (int) (finalW / videoAR);
        } else {
            finalH = availableH;
            finalW = (int) (finalH * videoAR);
        }

        FrameLayout.LayoutParams textureParams = new FrameLayout.LayoutParams(finalW, finalH);
        textureParams.gravity = Gravity.CENTER;
        mTextureView.setLayoutParams(textureParams);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(finalW, finalH);
        imageParams.gravity = Gravity.CENTER;
        mLastFrameImageView.setLayoutParams(imageParams);
    }

    /**
     * Guarded by mIsPresented, so the view is torn down and onClose reported at most once per
     * show. The completion flag and the listener are read before anything is posted, so later
     * state changes, such as destroy clearing the listener, do not alter the report.
     */
    public void close() {
        if (!mIsPresented) return;
        mIsPresented = false;
        boolean completed = mVideoHasCompleted;
        Listener listener = mListener;

        // The player is paused at once on the calling thread, while the view teardown waits for
        // the main thread.
        if (mVideoPlaying) {
            mVideoPlayer.pause();
            mVideoPlaying = false;
        }

        mHandler.post(() -> {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (mCompanion != null) {
                mCompanion.destroy();
                mCompanion = null;
            }
            // With these references cleared, setupLayout and updateVideoLayoutParams return early
            // and checkProgress stops touching the countdown.
            mCloseButton = null;
            mCountdownLabel = null;
            mContainerLayout = null;
            mMainLayoutHolder = null;
            mVideoContainer = null;
            mTextureView = null;
            mLastFrameImageView = null;
            if (listener != null) {
                listener.onClose(completed);
            }
        });
    }

    /**
     * Closes first so the listener still receives onClose. The close callback is posted and runs
     * after this method has cleared the listener, so close hands it the listener it read.
     */
    public void destroy() {
        if (mDestroyed) return;
        mDestroyed = true;

        if (mIsPresented) {
            close();
        }

        if (mActivity != null && mLifecycleCallbacks != null) {
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            mLifecycleCallbacks = null;
        }
        Resource.removeInstance(mResourceId);

        if (mVideoPlayer != null) {
            // stop is called only for a video that is playing; release follows in every case.
            if (mVideoPlaying) {
                mVideoPlayer.stop();
            }
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        if (mVideoPlayerSurface != null) {
            mVideoPlayerSurface.release();
            mVideoPlayerSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mLastFrameBitmap != null) {
            mLastFrameBitmap.recycle();
            mLastFrameBitmap = null;
        }
        // Main-thread work still queued afterwards finds no listener.
        mListener = null;
    }

    /**
     * Resets all per-load state, then configures and prepares the player. The prepared callback
     * marks readiness on the main thread and then either calls play(), which presents the dialog,
     * or reports position 0 with the known duration.
     */
    public void loadVideo(String videoSource, boolean autoplay,
                          Bitmap closeIconBitmap, int closeButtonPosition, double closeButtonDelay,
                          String companionUrl, String companionContent, int companionWidth, int companionHeight, boolean companionIsHtml,
                          Listener listener) {
        mListener = listener;
        mVideoSource = videoSource;
        mAutoplay = autoplay;
        mCloseIconBitmap = closeIconBitmap;
        mCloseButtonPosition = closeButtonPosition;
        mCloseButtonDelay = closeButtonDelay;
        mCloseButtonVisible = false;
        mCompanionUrl = companionUrl;
        mCompanionContent = companionContent;
        mCompanionWidth = companionWidth;
        mCompanionHeight = companionHeight;
        mCompanionIsHtml = companionIsHtml;
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0.0;
        mLastProgressDuration = 0.0;
        // Autoplay becomes the initial play request, so onPrepared calls play() and the dialog
        // appears without a separate show().
        mPlayRequested = autoplay;
        mVideoReadyToPlay = false;
        mVideoPlaying = false;
        mVideoHasCompleted = false;
        mVideoTime = 0.0;

        try {
            mVideoPlayer.setDataSource(videoSource);
            // Applies the volume held before the load, which includes any pending volume picked up
            // by the constructor.
            mVideoPlayer.setVolume((float) mAudioVolume, (float) mAudioVolume);
            mVideoPlayer.setLooping(false);
            mVideoPlayer.prepareAsync(new VideoPlayer.PrepareListener() {
                @Override
                public void onPrepared() {
                    mHandler.post(() -> {
                        mVideoReadyToPlay = true;
                        if (mListener != null) mListener.onReady();
                        if (mPlayRequested) {
                            play();
                        } else {
                            double time = 0.0;
                            double duration = mVideoPlayer.getDuration() / 1000.0;
                            emitProgress(false, false, time, duration);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                    mHandler.post(() -> {
                        if (mListener != null) mListener.onError(errorMessage, errorCode);
                    });
                }
            });

            mVideoPlayer.setOnCompletionListener(() -> mHandler.post(() -> {
                // The frame is captured before the flags change so the final picture stays on
                // screen; the report places position at the duration.
                captureLastFrame();
                mVideoHasCompleted = true;
                mVideoPlaying = false;
                double duration = mVideoPlayer.getDuration() / 1000.0;
                emitProgress(false, true, duration, duration);
            }));

            mVideoPlayer.setOnErrorListener((errorMessage, errorCode) -> mHandler.post(() -> {
                if (mListener != null) mListener.onError(errorMessage, errorCode);
            }));
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                // Synchronous setup failures are reported as decoding errors through the same
                // listener as asynchronous errors.
                mListener.onError("Error loading video: " + e.getMessage(), Resource.ALTETO_DECODING_ERROR);
            }
        }
    }

    /**
     * Only clears the request; updatePlaybackState pauses if the video is playing.
     */
    public void pause() {
        mPlayRequested = false;
        updatePlaybackState();
    }

    /**
     * Before preparation only the request is stored, and onPrepared later calls play. When
     * prepared but not presented it presents the dialog; playback then starts once the surface is
     * available and onSurfaceTextureAvailable calls updatePlaybackState.
     */
    public void play() {
        mPlayRequested = true;
        if (!mIsPresented && mVideoReadyToPlay) {
            show();
            return;
        }
        updatePlaybackState();
    }

    /**
     * Stored as well, so a later loadVideo applies the same volume.
     */
    public void setAudioVolume(double volume) {
        mAudioVolume = volume;
        if (mVideoPlayer != null) {
            mVideoPlayer.setVolume((float) volume, (float) volume);
        }
    }

    /**
     * mIsPresented is set before posting, so repeated calls build only one dialog; all views are
     * created on the main thread.
     */
    public void show() {
        if (mIsPresented || !mVideoReadyToPlay) return;
        mIsPresented = true;

        mHandler.post(() -> {
            mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and outside touches cannot dismiss the dialog; it ends through close().
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);

            mContainerLayout = new FrameLayout(mActivity);
            mContainerLayout.setBackgroundColor(Color.BLACK);

            mMainLayoutHolder = new FrameLayout(mActivity);
            mContainerLayout.addView(mMainLayoutHolder,
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Rebuilds the layout only when the size really changes and both dimensions are
            // positive, such as after rotation.
            mContainerLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int newWidth = right - left;
                int newHeight = bottom - top;
                if (newWidth != mLastContainerWidth || newHeight != mLastContainerHeight) {
                    mLastContainerWidth = newWidth;
                    mLastContainerHeight = newHeight;
                    if (newWidth > 0 && newHeight > 0) {
                        onLayoutNeedsUpdate();
                    }
                }
            });

            mTextureView = new TextureView(mActivity);
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // A fresh Surface is wrapped around each new texture, and the previous texture
                    // and Surface are released first so only one of each is held at a time.
                    if (mSurfaceTexture != null && mSurfaceTexture != surface) {
                        mSurfaceTexture.release();
                    }
                    mSurfaceTexture = surface;
                    if (mVideoPlayerSurface != null) {
                        mVideoPlayerSurface.release();
                    }
                    mVideoPlayerSurface = new Surface(surface);
                    mVideoPlayer.setSurface(mVideoPlayerSurface);
                    mDidAssignSurface = true;
                    hideLastFrameOverlay();
                    updatePlaybackState();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    updateVideoLayoutParams();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false keeps the SurfaceTexture alive after the view detaches, so
                    // the player can draw into it until the reattached view brings a new one,
                    // which releases it. destroy() releases the last one.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });

            mLastFrameImageView = new ImageView(mActivity);
            mLastFrameImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mLastFrameImageView.setVisibility(View.GONE);

            createCompanion();
            setupCloseButton();

            mDialog.setContentView(mContainerLayout);

            Window window = mDialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(android.R.style.Animation_InputMethod);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    // On API 28 and later the window may extend into display cutouts along the
                    // short edges.
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(params);
                }
            }

            mDialog.show();

            // Posted so the container has been measured; it records the size it sees and builds
            // the first layout.
            mContainerLayout.post(() -> {
                mLastContainerWidth = mContainerLayout.getWidth();
                mLastContainerHeight = mContainerLayout.getHeight();
                setupLayout();
            });
        });
    }

    /**
     * Posted to the main thread, and guarded by mCloseButtonVisible so repeated calls change
     * nothing; the label is hidden even when no button exists.
     */
    public void showCloseButton() {
        mHandler.post(() -> {
            if (mCountdownLabel != null) {
                mCountdownLabel.setVisibility(View.GONE);
            }
            if (mCloseButton != null && !mCloseButtonVisible) {
                mCloseButtonVisible = true;
                mCloseButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
