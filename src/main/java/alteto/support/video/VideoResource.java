/*
 * Plays a video into a TextureView and copies its frames into a shared Bitmap that a renderer
 * locks and reads. The constructor attaches the view, starts a 250 ms progress poll on the main
 * looper, and follows the activity's pause and resume to stop and restart playback. When no parent
 * is given, the view's content is shifted off-screen. loadVideo hands out a request id. The
 * delayed retry and the prepare and error callbacks check that id, so work from a superseded load
 * is dropped. Frames are copied in onSurfaceTextureUpdated only after requestBitmapRender, and
 * AtomicBoolean flags pass the bitmap between that callback, tryLockBitmap/unlockBitmap and
 * destroyBitmap.
 */
package alteto.support.video;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a video resource whose frames are copied into a bitmap for rendering. The video
 * plays into a TextureView, which is hidden from the user when no parent view is given.
 */
public class VideoResource extends Resource implements RenderBitmapResource {
    // Video progress interval
    private static double PROGRESS_INTERVAL = 0.25; // Seconds

    // If the time left in the video at a progress check is less than this threshold,
    // we consider the video to be complete.
    private static double COMPLETE_THRESHOLD = 0.05; // Seconds

    /**
     * Receives playback events; times are in seconds, converted from the player's millisecond
     * positions.
     */
    public interface Listener {
        void onReset();

        /**
         * hasEnded turns true when the position comes within COMPLETE_THRESHOLD of the duration,
         * when a looping video wraps back to the start, or when the completion callback set in
         * play() fires.
         */
        void onProgress(boolean isPlaying, boolean hasEnded, double currentTime,
                double videoDuration);

        void onError(String error, int errorCode);

        /**
         * Fired the first time a frame is copied into the current bitmap, with that bitmap's own
         * config and size.
         */
        void onBitmapReady(Bitmap.Config config, int width, int height);
    }

    /**
     * Volume and pan set before a VideoResource with that id exists. The constructor reads and
     * removes its entries, and an id with no entry starts with volume 0.0 and pan 0.0.
     */
    private static HashMap<Integer, Float> sPendingVolume = new HashMap<>();
    private static HashMap<Integer, Float> sPendingPan = new HashMap<>();

    // Basic
    private Activity mActivity;
    /**
     * The view the TextureView is added to; it is the window's root view when no parent is passed.
     */
    private ViewGroup mParent;
    /**
     * Bound to the main looper; polling, load retries, deferred release and listener marshalling
     * all run through it.
     */
    private Handler mHandler;
    private TextureView mTextureView;
    /**
     * Set when the TextureView's surface texture becomes available; loading waits until it is
     * non-null.
     */
    private SurfaceTexture mSurfaceTexture;
    private Surface mVideoPlayerSurface;
    private VideoPlayer mVideoPlayer;
    private boolean mDestroyed;
    /**
     * True once the current load has handed the Surface to the player; reset and destroy clear it.
     */
    private boolean mDidAssignSurface;
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    /**
     * True when no parent was given, which makes initTextureView move the view's content
     * off-screen.
     */
    private boolean mVideoResourceHidden;
    private int mId;

    // Video state
    private int mNextLoadRequestId = 1;
    private String mVideoSource;
    /**
     * Whether playback should start when preparation finishes; pause and play change it while a
     * load is still in progress.
     */
    private AtomicBoolean mAutoplay;
    private boolean mVideoLoading;
    private boolean mVideoPrepared;
    private boolean mVideoHasCompleted;
    /**
     * Id of the newest loadVideo call. It is -1 until the first call, and ids start at 1.
     */
    private int mCurrentLoadRequestId;
    private boolean mIsLooping;
    /**
     * The caller's listener exactly as passed in; compared by identity to drop callbacks from
     * older loads.
     */
    private Listener mOriginalListener;
    /**
     * The wrapped form of mOriginalListener, used for most events.
     */
    private Listener mListener;
    /**
     * Position in seconds at the previous progress check, or -1 after a reset; used to spot a
     * looping video jumping back to the start.
     */
    private double mLastPosition;
    /**
     * Set when the activity pauses while playing, or by play() while backgrounded; consumed on
     * resume.
     */
    private boolean mShouldPlayWhenResumingFromBackground = false;
    private boolean mCurrentlyInBackground = false;
    /**
     * Per-channel volumes derived from volume and pan, and applied again on each load.
     */
    private float mLeftVolume;
    private float mRightVolume;

    // Last reported progress, used to skip duplicate progress events
    private boolean mLastProgressPlaying;
    private boolean mLastProgressComplete;
    private double mLastProgressPosition;
    private double mLastProgressDuration;

    // Bitmap, texture and video size
    private volatile Bitmap mBitmap;
    /**
     * Set by requestBitmapRender and by unlockBitmap after a render; the next surface update
     * consumes it and copies a frame.
     */
    private AtomicBoolean mDidRequestBitmapRender;
    /**
     * True once the renderer has rendered from the latest copy. After the first frame, a new frame
     * is copied only when this is true, and tryLockBitmap hands the bitmap out only while it is
     * false.
     */
    private AtomicBoolean mDidFetchLastBitmapPixels;
    /**
     * True after the first frame has been copied into the current bitmap; destroyBitmap clears it.
     */
    private AtomicBoolean mBitmapReady;
    /**
     * Lock on mBitmap, shared by the frame copy, the renderer's tryLockBitmap/unlockBitmap and
     * destroyBitmap.
     */
    private AtomicBoolean mBitmapBusy;
    /**
     * Format code given by the renderer to initBitmap and returned unchanged by
     * getTargetBitmapFormat.
     */
    private int mTargetBitmapFormat;
    private int mWidth;
    private int mHeight;

    /**
     * Hidden variant: the view goes into the window's root view and its content is moved
     * off-screen.
     */
    public VideoResource(int id, Activity activity, int width, int height) {
        this(id, activity, width, height, null);
    }

    public VideoResource(final int id, final Activity activity, int width, int height,
            ViewGroup parent) {
        super(id);
        mId = id;

        mVideoResourceHidden = parent == null;

        // Handler
        mHandler = new Handler(Looper.getMainLooper());

        // TextureView used as the Surface for the video player
        mParent = parent == null ? (ViewGroup) activity.getWindow().getDecorView().getRootView()
                : parent;
        // The player is created once here; later loads reuse it and call reset between sources.
        mVideoPlayer = VideoPlayerFactory.create(activity);
        mVideoPlayerSurface = null;
        mSurfaceTexture = null;
        mDidAssignSurface = false;

        // Video state
        mVideoSource = null;
        mAutoplay = new AtomicBoolean(false);
        mVideoLoading = false;
        mVideoPrepared = false;
        mVideoHasCompleted = false;
        mCurrentLoadRequestId = -1;
        mLastPosition = -1;
        mOriginalListener = null;
        mListener = null;

        // Video size
        mWidth = width;
        mHeight = height;

        // Bitmap
        mActivity = activity;
        mBitmap = null;
        mDidRequestBitmapRender = new AtomicBoolean(false);
        mDidFetchLastBitmapPixels = new AtomicBoolean(false);
        mBitmapReady = new AtomicBoolean(false);
        mBitmapBusy = new AtomicBoolean(false);
        mTargetBitmapFormat = 0;

        mIsLooping = false;

        // Last reported progress
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0.0;
        mLastProgressDuration = 0.0;

        // Get volume and pan from the two maps and erase entries so they don't leak
        setAudioVolumeAndPan(
                sPendingVolume.get(id) == null ? 0.0f : sPendingVolume.get(id),
                sPendingPan.get(id) == null ? 0.0f : sPendingPan.get(id));
        // Removing the entries keeps the static maps from growing per id. A later resource reusing
        // this id starts at volume 0.0 unless new values are set first.
        sPendingVolume.remove(id);
        sPendingPan.remove(id);

        // Initialize TextureView
        initTextureView(activity);

        // Initialize the progress tracker
        initProgressTracker();

        // Activity lifecycle
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                // A call arriving off the main looper is posted to it, so player and flag state
                // are only touched there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onActivityPaused(activity);
                        }
                    });
                    return;
                }
                // Callbacks fire for every activity in the application; only this resource's
                // activity matters.
                if (activity != mActivity) {
                    // Ignore
                    return;
                }
                mCurrentlyInBackground = true;
                boolean mediaPlaying =
                        mVideoPlayer != null && mVideoPlayer.isPlaying();
                // The OR keeps a play request deferred earlier, even when nothing is playing at
                // this pause.
                mShouldPlayWhenResumingFromBackground =
                        mShouldPlayWhenResumingFromBackground || mediaPlaying;
                if (mediaPlaying) {
                    pause();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onActivityResumed(activity);
                        }
                    });
                    return;
                }
                if (activity != mActivity) {
                    // Ignore
                    return;
                }
                mCurrentlyInBackground = false;
                // The flag is cleared before play() so that play() sees the activity as resumed
                // and starts at once.
                if (mShouldPlayWhenResumingFromBackground) {
                    mShouldPlayWhenResumingFromBackground = false;
                    play();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Ignore
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Ignore
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Ignore
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Ignore
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Ignore
            }
        };
        // Registered here and unregistered in destroy; until then the application keeps this
        // resource reachable through the callbacks.
        activity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    /**
     * Called every 250 ms by the progress tracker. Completion is detected here from positions, as
     * well as by the completion listener set in play().
     */
    private void checkProgress() {
        if (!mVideoPrepared) {
            return;
        }
        // Once a finished video is paused, polling sends nothing more until a reset or a new load
        // clears mVideoHasCompleted.
        if (!mVideoPlayer.isPlaying() && mVideoHasCompleted) {
            // We're paused and have completed, don't give any more progress events
            return;
        }
        if (mListener == null) {
            return;
        }
        // Player positions are in milliseconds; for example, 9960 and 10000 become 9.96 and 10.0
        // seconds.
        double currentTime = mVideoPlayer.getCurrentPosition() / 1000.0;
        double videoDuration = mVideoPlayer.getDuration() / 1000.0;
        boolean wasAlreadyComplete = mVideoHasCompleted;
        // For a 10.0 s video, a position of 9.96 is at least 9.95, so it counts as complete. When
        // looping, a previous position of 9.7 followed by 0.2 also counts, because the last check
        // was within 1 s of the end and time went backwards.
        if (!mVideoHasCompleted) {
            // Not complete
            if (currentTime >= videoDuration - COMPLETE_THRESHOLD) {
                // Complete
                mVideoHasCompleted = true;
            } else if (mIsLooping) {
                // Looping and the time has gone back to the start
                if (mLastPosition >= videoDuration - 1.0 && currentTime < mLastPosition) {
                    mVideoHasCompleted = true;
                }
            }
        }
        mListener.onProgress(mVideoPlayer.isPlaying(), mVideoHasCompleted, currentTime,
                videoDuration);
        mLastPosition = currentTime;
        // Only the first completion of a non-looping video schedules a reset, 100 ms later;
        // looping videos keep their source.
        if (mVideoHasCompleted && !wasAlreadyComplete && !mIsLooping) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reset();
                }
            }, 100);
        }
    }

    /**
     * Runs checkProgress every Math.round(0.25 * 1000) = 250 ms on the main looper; the chain
     * stops rescheduling once mDestroyed is set.
     */
    private void initProgressTracker() {
        Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    // Not running anymore
                    return;
                }
                checkProgress();
                mHandler.postDelayed(this, Math.round(PROGRESS_INTERVAL * 1000.0));
            }
        };
        mHandler.postDelayed(progressRunnable, Math.round(PROGRESS_INTERVAL * 1000.0));
    }

    /**
     * Creates the TextureView, wires its surface callbacks to the frame-copy handshake and to
     * cleanup, sizes it exactly to mWidth by mHeight and adds it to mParent.
     */
    private void initTextureView(Activity activity) {
        mTextureView = new TextureView(activity);
        mTextureView.setOpaque(true);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Stored for loadVideoInternal, which waits for it before creating the player
                // Surface.
                mSurfaceTexture = surface;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Losing the surface ends the resource. destroy runs if it has not already, and
                // the surface and player are released at once instead of after destroy's 1 s
                // delay; the delayed task then finds both null.
                if (!mDestroyed) {
                    destroy();
                }
                if (mVideoPlayerSurface != null) {
                    mVideoPlayerSurface.release();
                    mVideoPlayerSurface = null;
                }
                if (mVideoPlayer != null) {
                    mVideoPlayer.release();
                    mVideoPlayer = null;
                }
                destroyBitmap();
                mTextureView = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                    int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // After the first copy, a new frame is copied only once the renderer has rendered
                // from the previous one, so unread pixels are not overwritten.
                if (mBitmapReady.get() && !mDidFetchLastBitmapPixels.get()) {
                    // Bitmap not available...
                    return;
                }
                // Consumes the request, so each requestBitmapRender yields at most one copy.
                if (!mDidRequestBitmapRender.getAndSet(false)) {
                    // Bitmap not requested this frame
                    return;
                }
                if (mBitmap == null) {
                    return;
                }
                // If the renderer or destroyBitmap holds the lock, the request is restored so the
                // next frame tries again.
                if (mBitmapBusy.getAndSet(true)) {
                    // The bitmap is busy...
                    mDidRequestBitmapRender.set(true);
                    return;
                }
                // Copies the current frame into the existing bitmap at that bitmap's size, without
                // allocating a new one.
                mTextureView.getBitmap(mBitmap);
                // Marks the fresh pixels as unread so that tryLockBitmap will hand them out.
                mDidFetchLastBitmapPixels.set(false);
                // getAndSet makes onBitmapReady fire only for the first copy into this bitmap.
                if (!mBitmapReady.getAndSet(true) && mListener != null) {
                    mListener.onBitmapReady(mBitmap.getConfig(), mBitmap.getWidth(),
                            mBitmap.getHeight());
                }
                mBitmapBusy.set(false);
            }
        });

        // Layout and Matrix
        Rect rect = new Rect(0, 0, mWidth, mHeight);
        // The rect starts at 0,0, so the margins are zero and the size is exactly mWidth by
        // mHeight, for example 640 by 360.
        int width = rect.width();
        int height = rect.height();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(rect.left, rect.top, 0, 0);
        mTextureView.setLayoutParams(params);
        // Measuring with EXACTLY specs sizes the view now, before the parent lays it out.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        mTextureView.measure(widthMeasureSpec, heightMeasureSpec);
        if (mVideoResourceHidden) {
            Matrix matrix = new Matrix();
            matrix.setScale(0.000001f, 1f);
            // The final transform shifts the content a billion pixels up and left, far outside any
            // screen, so frames still reach the SurfaceTexture but are not seen.
            matrix.setTranslate(-1_000_000_000, -1_000_000_000);
            mTextureView.setTransform(matrix);
        }

        // The TextureView creates its SurfaceTexture only after it is attached, so loads keep
        // retrying until onSurfaceTextureAvailable has run.
        mParent.addView(mTextureView);
    }

    /**
     * Starts a load once the surface exists. The retry and the player callbacks carry requestId,
     * so a newer loadVideo call silences this one.
     */
    private void loadVideoInternal(final String source, final boolean loop, final boolean autoplay,
            final Listener listener, final int requestId) {
        if (mSurfaceTexture == null) {
            // The SurfaceTexture isn't ready yet, try again shortly
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A newer loadVideo call has taken over, so this retry chain ends.
                    if (mCurrentLoadRequestId != requestId) {
                        return;
                    }
                    loadVideoInternal(source, loop, autoplay, listener, requestId);
                }
            }, 32);

            return;
        }

        // The outgoing listener is told its video is gone before the new one is installed.
        if (mListener != null) {
            mListener.onReset();
        }
        mOriginalListener = listener;
        mListener = wrapListener(listener);
        mAutoplay.set(autoplay);
        // Tears down the previous source. reset also clears mDidAssignSurface, so the Surface is
        // attached again below.
        if (mVideoSource != null) {
            reset();
        }
        mVideoSource = source;
        mVideoLoading = true;
        mIsLooping = loop;

        try {
            mVideoPlayer.setDataSource(source);
            mVideoPlayer.setVolume(mLeftVolume, mRightVolume);
            // The Surface is created once and reused across loads; only its assignment to the
            // player repeats.
            if (!mDidAssignSurface) {
                if (mVideoPlayerSurface == null) {
                    mVideoPlayerSurface = new Surface(mSurfaceTexture);
                }
                mVideoPlayer.setSurface(mVideoPlayerSurface);
                mDidAssignSurface = true;
            }
            mVideoPlayer.setLooping(loop);
            mVideoPlayer.prepareAsync(new VideoPlayer.PrepareListener() {
                @Override
                public void onPrepared() {
                    if (mCurrentLoadRequestId != requestId) {
                        return;
                    }
                    mVideoLoading = false;
                    mVideoPrepared = true;
                    if (mAutoplay.get()) {
                        play();
                    } else if (mOriginalListener == listener) {
                        listener.onProgress(false, false,
                                mVideoPlayer.getCurrentPosition() / 1000.0,
                                mVideoPlayer.getDuration() / 1000.0);
                    }
                }

                @Override
                public void onError(String error, int errorCode) {
                    // Errors from a superseded load or listener are dropped.
                    if ((mOriginalListener != listener) || (mCurrentLoadRequestId != requestId)) {
                        return;
                    }
                    listener.onError(error, errorCode);
                }
            });
            // Playback errors after preparation go through the same filter.
            mVideoPlayer.setOnErrorListener(new VideoPlayer.ErrorListener() {
                @Override
                public void onError(String error, int errorCode) {
                    if ((mOriginalListener != listener) || (mCurrentLoadRequestId != requestId)) {
                        return;
                    }
                    listener.onError(error, errorCode);
                }
            });
        } catch (Throwable e) {
            // A failure while configuring the player is reported to the caller's listener with the
            // decoding error code; mVideoLoading stays true.
            e.printStackTrace();
            // This error kind is shared with the playback start failure in play().
            listener.onError(
                    "Error when initializing video player with source: " + source + " / " + e, Resource.ALTETO_DECODING_ERROR);
        }
    }

    /**
     * Returns to a no-source state without releasing the player or the Surface, so the next load
     * can reuse both. Does nothing when no source is set.
     */
    private void reset() {
        if (mVideoSource != null) {
            mVideoSource = null;
            mVideoLoading = false;
            mVideoPrepared = false;
            mVideoHasCompleted = false;
            mDidAssignSurface = false;
            mLastPosition = -1;
            if (mVideoPlayer != null) {
                if (mVideoPlayer.isPlaying()) {
                    mVideoPlayer.stop();
                }
                mVideoPlayer.reset();
                if (mVideoPlayerSurface != null) {
                    // The existing Surface is handed back to the player after its reset, so frames
                    // keep going to the same TextureView.
                    mVideoPlayer.setSurface(mVideoPlayerSurface);
                }
            }
            // Clearing the last report lets the next progress event through, even if its values
            // match the old video's.
            mLastProgressPlaying = false;
            mLastProgressComplete = false;
            mLastProgressPosition = 0.0;
            mLastProgressDuration = 0.0;
        }
    }

    /**
     * Stores volume and pan for a resource not yet constructed with this id; its constructor
     * applies and removes them.
     */
    public static void setPendingAudioVolumeAndPan(int id, float volume, float pan) {
        sPendingVolume.put(id, volume);
        sPendingPan.put(id, pan);
    }

    /**
     * Repeated calls return at once; the first call marks the resource destroyed, which also ends
     * the progress poll.
     */
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        if (mActivity != null && mLifecycleCallbacks != null) {
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            mLifecycleCallbacks = null;
        }
        Resource.removeInstance(mResourceId);
        mVideoSource = null;
        mVideoLoading = false;
        mVideoPrepared = false;
        mVideoHasCompleted = false;
        mDidAssignSurface = false;
        mListener = null;
        mOriginalListener = null;
        // The player is stopped now but released 1 s later on the main looper. If
        // onSurfaceTextureDestroyed releases things first, the null checks skip them.
        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.stop();
            }
            // Release the surface and the player a bit later
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoPlayerSurface != null) {
                        mVideoPlayerSurface.release();
                        mVideoPlayerSurface = null;
                    }
                    if (mVideoPlayer != null) {
                        mVideoPlayer.release();
                        mVideoPlayer = null;
                    }
                    mTextureView = null;
                }
            }, 1000);
        }
        // Detaching the view lets the TextureView destroy its surface, which can run the immediate
        // cleanup in onSurfaceTextureDestroyed.
        if (mTextureView != null && mTextureView.getParent() != null &&
                mTextureView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mTextureView.getParent()).removeView(mTextureView);
        }
    }

    public void destroyBitmap() {
        if (mBitmap == null) {
            return;
        }
        // A bitmap that the renderer has locked is not recycled. Destruction is retried every 100
        // ms until it is unlocked, and then holds the lock itself while it recycles.
        if (mBitmapBusy.getAndSet(true)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyBitmap();
                }
            }, 100);
            return;
        }

        // Resetting the handshake means a bitmap made later by initBitmap starts with no pending
        // request and fires onBitmapReady again.
        mBitmapReady.set(false);
        mDidRequestBitmapRender.set(false);
        mDidFetchLastBitmapPixels.set(false);
        mBitmap.recycle();
        mBitmap = null;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getId() {
        return mId;
    }

    @Override
    public int getTargetBitmapFormat() {
        return mTargetBitmapFormat;
    }

    public TextureView getTextureView() {
        return mTextureView;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Creates the bitmap once, at the view's size. Later calls return the existing bitmap with its
     * original config but still update the target format.
     */
    public Bitmap initBitmap(Bitmap.Config bitmapConfig, int targetFormat) {
        mTargetBitmapFormat = targetFormat;
        if (mBitmap != null) {
            return mBitmap;
        }
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, bitmapConfig);
        return mBitmap;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Each call gets a new request id, which makes any pending load's retries and callbacks ignore
     * themselves.
     */
    public void loadVideo(final String source, final boolean loop, final boolean autoplay,
            final Listener listener) {
        final int requestId = mNextLoadRequestId++;
        mCurrentLoadRequestId = requestId;
        loadVideoInternal(source, loop, autoplay, listener, requestId);
    }

    /**
     * While still loading, clearing autoplay keeps onPrepared from starting playback.
     */
    public void pause() {
        if (mVideoLoading) {
            mAutoplay.set(false);
        }
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
        }
    }

    public void play() {
        // While a load is running, a call before preparation is remembered as autoplay. A playing
        // or released player makes the call do nothing.
        if (mVideoPlayer == null || !mVideoPrepared || mVideoPlayer.isPlaying()) {
            if (mVideoLoading) {
                mAutoplay.set(true);
            }
            return;
        }
        // While the activity is paused, playback is deferred to onActivityResumed.
        if (mCurrentlyInBackground) {
            mShouldPlayWhenResumingFromBackground = true;
            return;
        }
        try {
            mVideoPlayer.play();
            if (mListener != null) {
                // Reports playing at once instead of waiting for the next 250 ms poll.
                mListener.onProgress(true, false,
                        mVideoPlayer.getCurrentPosition() / 1000.0,
                        mVideoPlayer.getDuration() / 1000.0);
                // The listener is captured so that a completion arriving after a later load
                // replaced mListener is ignored.
                final Listener listener = mListener;
                mVideoPlayer.setOnCompletionListener(new VideoPlayer.CompletionListener() {
                    @Override
                    public void onCompletion() {
                        // A completion for a listener that a later load has replaced is dropped.
                        if (mListener != listener) {
                            return;
                        }
                        boolean wasAlreadyComplete = mVideoHasCompleted;
                        mVideoHasCompleted = true;
                        // A non-looping completion reports the end and resets once, unless the
                        // poll had already seen the completion and scheduled its own reset.
                        if (!mIsLooping) {
                            listener.onProgress(true, mVideoHasCompleted,
                                    mVideoPlayer.getCurrentPosition() / 1000.0,
                                    mVideoPlayer.getDuration() / 1000.0);
                            if (!wasAlreadyComplete) {
                                reset();
                            }
                        } else {
                            // Looping: report the playback position as the end of the video
                            listener.onProgress(true, mVideoHasCompleted,
                                    mVideoPlayer.getDuration() / 1000.0,
                                    mVideoPlayer.getDuration() / 1000.0);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onError(
                        "Error when starting video playback with source: " + mVideoSource + " / " +
                                e, Resource.ALTETO_DECODING_ERROR);
            }
        }
    }

    @Override
    public void requestBitmapRender() {
        if (mBitmap == null) {
            return;
        }
        // Without a bitmap there is nothing to copy into, so the request is not recorded.
        mDidRequestBitmapRender.set(true);
    }

    // Pan ranges from -1 (all-left) to 1 (all-right)
    public void setAudioVolumeAndPan(float volume, float pan) {
        // Pan lowers only the opposite channel. Volume 0.8 with pan -0.5 keeps left at 0.8 and
        // sets right to 0.8 × 0.5 = 0.4; pan 0.25 gives left 0.6 and right 0.8.
        float leftVolume = volume;
        float rightVolume = volume;
        if (pan < 0) {
            rightVolume *= (pan + 1);
        } else if (pan > 0) {
            leftVolume *= (1 - pan);
        }
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        // The stored values are also applied again by each loadVideoInternal.
        if (mVideoPlayer != null) {
            mVideoPlayer.setVolume(mLeftVolume, mRightVolume);
        }
    }

    @Override
    public Bitmap tryLockBitmap() {
        // Hands out the bitmap only when it holds unread pixels and the lock was free; getAndSet
        // takes the lock in the same step. After a non-null return the caller must call
        // unlockBitmap.
        if (!mDidFetchLastBitmapPixels.get() && !mBitmapBusy.getAndSet(true)) {
            return mBitmap;
        }
        return null;
    }

    @Override
    public void unlockBitmap(boolean didRenderFromBitmap) {
        // Rendering from the pixels marks them read and asks for the next frame. Unlocking without
        // rendering leaves them unread for the next tryLockBitmap.
        if (didRenderFromBitmap) {
            mDidFetchLastBitmapPixels.set(true);
            mDidRequestBitmapRender.set(true);
        }
        mBitmapBusy.set(false);
    }

    /**
     * Returns a listener that runs each event on the main thread, directly when already there and
     * otherwise posted to mHandler.
     */
    public Listener wrapListener(final Listener listener) {
        return new Listener() {
            @Override
            public void onReset() {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onReset();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReset();
                        }
                    });
                }
            }

            @Override
            public void onProgress(final boolean isPlaying, final boolean hasEnded,
                    final double currentTime, final double videoDuration) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // On the main thread, a report equal to the last one in all four values is
                    // dropped, so the 250 ms poll of a paused video sends nothing new.
                    if (mLastProgressPlaying != isPlaying || mLastProgressComplete != hasEnded ||
                            mLastProgressPosition != currentTime ||
                            mLastProgressDuration != videoDuration) {
                        mLastProgressPlaying = isPlaying;
                        mLastProgressComplete = hasEnded;
                        mLastProgressPosition = currentTime;
                        mLastProgressDuration = videoDuration;
                        listener.onProgress(isPlaying, hasEnded, currentTime, videoDuration);
                    }
                } else {
                    // Posted reports skip the duplicate check and do not update the last-report
                    // fields.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(isPlaying, hasEnded, currentTime, videoDuration);
                        }
                    });
                }
            }

            @Override
            public void onError(final String error, final int errorCode) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onError(error, errorCode);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error, errorCode);
                        }
                    });
                }
            }

            @Override
            public void onBitmapReady(final Bitmap.Config config, final int width,
                    final int height) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onBitmapReady(config, width, height);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBitmapReady(config, width, height);
                        }
                    });
                }
            }
        };
    }
}
