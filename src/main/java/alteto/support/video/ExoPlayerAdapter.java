/*
 * Implements VideoPlayer on Media3 ExoPlayer, emulating prepare, completion and error callbacks by
 * polling the player on the main thread every 50 ms rather than registering player listeners.
 * Every ExoPlayer call goes through a small exo* wrapper; most public methods first check usable()
 * and catch LinkageError, which marks this instance and the factory unusable and reports the error
 * once. prepareAsync stores the PrepareListener and starts polling; each poll reports a new error,
 * fires onPrepared when the state reaches READY or ENDED, fires completion on the transition into
 * ENDED, then reschedules itself. stop, reset and release cancel polling and drop any pending
 * prepare, and release nulls the player so later guarded calls return defaults.
 */
package alteto.support.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import alteto.support.resource.Resource;

/**
 * Adapter that implements VideoPlayer interface using AndroidX Media3 ExoPlayer.
 */
public class ExoPlayerAdapter implements VideoPlayer {
    private static final String TAG = "AltetoVideoPlayer";

    /**
     * About 20 state checks per second while polling is active.
     */
    private static final long POLL_INTERVAL_MS = 50;

    private Context mContext;
    private Handler mHandler;
    private ExoPlayer mExoPlayer;

    private CompletionListener mCompletionListener;
    private ErrorListener mErrorListener;

    /**
     * The flag is cleared before poll runs so that schedulePoll, called at the end of poll, can
     * post the next tick.
     */
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            mPollScheduled = false;
            poll();
        }
    };
    /**
     * Guards against posting the runnable twice, which would double the poll rate.
     */
    private boolean mPollScheduled = false;
    private boolean mPolling = false;
    private boolean mIsLooping = false;
    private PrepareListener mPendingPrepare = null;
    /**
     * Previous tick's state; completion fires only on the change into STATE_ENDED, so an ended
     * player reports it once.
     */
    private int mLastState = Player.STATE_IDLE;
    /**
     * Compared by reference so each error object is reported once, not on every tick it stays set.
     */
    private PlaybackException mLastError = null;
    /**
     * Set once in onLinkageError and never cleared, so this instance stays unusable for good.
     */
    private boolean mUnlinkable = false;

    // The following exo* methods are the only place where Media3/ExoPlayer calls are made;
    // callers wrap them to catch LinkageError.

    private void exoClearMediaItems() { mExoPlayer.clearMediaItems(); }

    private long exoCurrentPosition() { return mExoPlayer.getCurrentPosition(); }

    private long exoDuration() { return mExoPlayer.getDuration(); }

    // Connection failures and timeouts are network errors, any other playback error a decoding
    // error.
    private static int exoErrorKind(PlaybackException error) {
        // Only the connection-failure and connection-timeout codes map to a network error; every
        // other code, including other I/O errors, counts as decoding.
        int code = error.errorCode;
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return Resource.ALTETO_NETWORK_ERROR;
        }
        return Resource.ALTETO_DECODING_ERROR;
    }

    private boolean exoIsPlaying() { return mExoPlayer.isPlaying(); }

    private static MediaItem exoMediaItem(Uri uri) { return MediaItem.fromUri(uri); }

    private void exoPause() { mExoPlayer.pause(); }

    private void exoPlay() { mExoPlayer.play(); }

    private int exoPlaybackState() { return mExoPlayer.getPlaybackState(); }

    private PlaybackException exoPlayerError() { return mExoPlayer.getPlayerError(); }

    private void exoPrepare() { mExoPlayer.prepare(); }

    private void exoRelease() { mExoPlayer.release(); }

    private void exoSetMediaItem(String dataSource) {
        mExoPlayer.setMediaItem(exoMediaItem(Uri.parse(dataSource)));
    }

    private void exoSetRepeatMode(boolean looping) {
        mExoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    private void exoSetVideoSurface(Surface surface) { mExoPlayer.setVideoSurface(surface); }

    private void exoSetVideoTextureView(TextureView view) { mExoPlayer.setVideoTextureView(view); }

    private void exoSetVolume(float volume) { mExoPlayer.setVolume(volume); }

    private void exoStop() { mExoPlayer.stop(); }

    /**
     * Reports 0 when the player gives no video size.
     */
    private int exoVideoHeight() { VideoSize size = exoVideoSize(); return (size != null) ? size.height : 0; }

    private VideoSize exoVideoSize() { return mExoPlayer.getVideoSize(); }

    private int exoVideoWidth() { VideoSize size = exoVideoSize(); return (size != null) ? size.width : 0; }

    /**
     * Construct the adapter.  The player is built with the application Context.
     */
    public ExoPlayerAdapter(Context context) {
        mContext = context.getApplicationContext();
        // Polling and every listener callback it triggers run on the main thread through this
        // handler.
        mHandler = new Handler(Looper.getMainLooper());
        mExoPlayer = new ExoPlayer.Builder(mContext).build();
    }

    @Override
    public int getCurrentPosition() {
        if (!usable()) return 0;
        try {
            return (int) exoCurrentPosition();
        } catch (LinkageError e) {
            onLinkageError("getCurrentPosition", e);
            return 0;
        }
    }

    @Override
    public int getDuration() {
        if (!usable()) return 0;
        try {
            long dur = exoDuration();
            // ExoPlayer reports an unknown duration as a negative value, which is returned as 0.
            return (dur > 0) ? (int) dur : 0;
        } catch (LinkageError e) {
            onLinkageError("getDuration", e);
            return 0;
        }
    }

    @Override
    public int getVideoHeight() {
        if (!usable()) return 0;
        try {
            return exoVideoHeight();
        } catch (LinkageError e) {
            onLinkageError("getVideoHeight", e);
            return 0;
        }
    }

    @Override
    public int getVideoWidth() {
        if (!usable()) return 0;
        try {
            return exoVideoWidth();
        } catch (LinkageError e) {
            onLinkageError("getVideoWidth", e);
            return 0;
        }
    }

    public boolean isLooping() {
        return mIsLooping;
    }

    @Override
    public boolean isPlaying() {
        if (!usable()) return false;
        try {
            return exoIsPlaying();
        } catch (LinkageError e) {
            onLinkageError("isPlaying", e);
            return false;
        }
    }

    @Override
    public void pause() {
        if (!usable()) return;
        try {
            exoPause();
        } catch (LinkageError e) {
            onLinkageError("pause", e);
        }
    }

    @Override
    public void play() {
        if (!usable()) return;
        try {
            exoPlay();
        } catch (LinkageError e) {
            onLinkageError("play", e);
        }
    }

    @Override
    public void prepareAsync(final PrepareListener listener) {
        // Unlike the guarded methods, which return silently, prepareAsync tells the listener why
        // it cannot prepare.
        if (mExoPlayer == null) {
            if (listener != null) {
                listener.onError("ExoPlayer not initialized", Resource.ALTETO_DECODING_ERROR);
            }
            return;
        }
        if (mUnlinkable) {
            if (listener != null) {
                listener.onError("ExoPlayer cannot be linked",
                                 Resource.ALTETO_DECODING_ERROR);
            }
            return;
        }

        // A new prepare replaces any pending listener; the earlier one gets no callback.
        mPendingPrepare = listener;
        mLastError = null;

        try {
            // Capture starting state before prepare() kicks asynchronous work.
            mLastState = exoPlaybackState();
            exoPrepare();
        } catch (LinkageError e) {
            onLinkageError("prepareAsync", e);
            return;
        }
        // Polling is what later delivers onPrepared or onError to the stored listener.
        startPolling();
    }

    @Override
    public void release() {
        stopPolling();
        mPendingPrepare = null;

        if (mExoPlayer != null) {
            // The reference is dropped even when release fails to link, so usable() is false
            // afterwards either way.
            try {
                exoRelease();
            } catch (LinkageError e) {
                // No listener is notified here; just log and mark ExoPlayer unusable.
                Log.w(TAG, "ExoPlayer cannot be linked (release)", e);
                VideoPlayerFactory.markExoPlayerUnusable();
            }
            mExoPlayer = null;
        }
    }

    @Override
    public void reset() {
        // Clears the tracked state so the next prepare starts fresh; the player is stopped and
        // emptied but not released, so setDataSource and prepareAsync can follow.
        stopPolling();
        mPendingPrepare = null;
        mLastError = null;
        mLastState = Player.STATE_IDLE;

        if (mExoPlayer == null) return;
        try {
            // reset and stop check only for a null player, not mUnlinkable, and mark the factory
            // directly instead of going through onLinkageError, so no listener is told.
            exoStop();
            exoClearMediaItems();
        } catch (LinkageError e) {
            Log.w(TAG, "ExoPlayer cannot be linked (reset)", e);
            VideoPlayerFactory.markExoPlayerUnusable();
        }
    }

    @Override
    public void setDataSource(String dataSource) {
        if (!usable()) return;
        try {
            exoSetMediaItem(dataSource);
        } catch (LinkageError e) {
            onLinkageError("setDataSource", e);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        // Stored even when the player is unusable, so isLooping reflects the last request.
        mIsLooping = looping;
        if (!usable()) return;
        try {
            exoSetRepeatMode(looping);
        } catch (LinkageError e) {
            onLinkageError("setLooping", e);
        }
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        mCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setSurface(Surface surface) {
        if (!usable()) return;
        try {
            exoSetVideoSurface(surface);
        } catch (LinkageError e) {
            onLinkageError("setSurface", e);
        }
    }

    @Override
    public void setTextureView(TextureView textureView) {
        if (!usable()) return;
        try {
            exoSetVideoTextureView(textureView);
        } catch (LinkageError e) {
            onLinkageError("setTextureView", e);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (!usable()) return;
        // ExoPlayer's setVolume accepts a single float; average the two channels.
        float volume = (leftVolume + rightVolume) / 2.0f;
        try {
            exoSetVolume(volume);
        } catch (LinkageError e) {
            onLinkageError("setVolume", e);
        }
    }

    @Override
    public void stop() {
        stopPolling();
        mPendingPrepare = null;

        if (mExoPlayer == null) return;
        try {
            exoStop();
        } catch (LinkageError e) {
            Log.w(TAG, "ExoPlayer cannot be linked (stop)", e);
            VideoPlayerFactory.markExoPlayerUnusable();
        }
    }

    /**
     * Cheap idempotent calls that touch the ExoPlayer API surface used by this adapter.
     */
    public void warmUp() {
        // No usable() check and no LinkageError catch: a missing ExoPlayer class or method
        // surfaces to the caller. The last call only builds a media item and never sets it.
        exoSetVolume(1f);
        exoSetRepeatMode(false);
        exoPause();
        exoStop();
        exoClearMediaItems();
        exoSetVideoSurface(null);
        exoSetVideoTextureView(null);
        exoIsPlaying();
        exoCurrentPosition();
        exoDuration();
        exoVideoWidth();
        exoVideoHeight();
        exoPlaybackState();
        exoPlayerError();
        exoMediaItem(Uri.EMPTY);
    }

    // ----------------------------------------------------------------------
    // Internals
    // ----------------------------------------------------------------------

    /**
     * Handle a {@link LinkageError} from any ExoPlayer call: mark this instance
     * and the factory as unusable, stop polling and report the error to any
     * pending listener.
     */
    private void onLinkageError(String operation, LinkageError e) {
        // Only the first LinkageError is logged and reported; later ones return at once.
        if (mUnlinkable) return;
        mUnlinkable = true;
        Log.w(TAG, "ExoPlayer cannot be linked (" + operation + ")", e);
        VideoPlayerFactory.markExoPlayerUnusable();
        stopPolling();
        // Reported with the decoding error kind, to a pending prepare listener and to the error
        // listener.
        reportError("ExoPlayer cannot be linked (" + operation + "): " + e,
                    Resource.ALTETO_DECODING_ERROR);
    }

    /**
     * Returns false once the player has been released or a LinkageError has
     * been observed.  All entry points should early-return when this is false.
     */
    private boolean usable() {
        return mExoPlayer != null && !mUnlinkable;
    }

    private void poll() {
        // A tick that was already dequeued when stopPolling ran returns here without rescheduling.
        if (!mPolling || !usable()) return;

        int state;
        PlaybackException error;
        int kind;
        try {
            state = exoPlaybackState();
            error = exoPlayerError();
            // Only classify a fresh error (one that wasn't there last tick).
            kind = Resource.ALTETO_DECODING_ERROR;
            // The kind is looked up only for an error object not seen on the previous tick.
            if (error != null && error != mLastError) {
                kind = exoErrorKind(error);
            }
        } catch (LinkageError e) {
            onLinkageError("poll", e);
            return;
        }

        // When the error clears back to null, mLastError resets silently, so a later error is
        // reported again.
        if (error != mLastError) {
            mLastError = error;
            if (error != null) {
                reportError("ExoPlayer error: " + error.getMessage(), kind);
                if (!usable()) return;  // a listener may have released this player
            }
        }

        // STATE_ENDED also counts as prepared, so a source that ends before a READY tick is seen
        // still releases the waiting listener.
        if (mPendingPrepare != null &&
            (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
            // The pending listener is cleared before the callback so a listener that calls
            // prepareAsync again keeps its new registration.
            PrepareListener listener = mPendingPrepare;
            mPendingPrepare = null;
            listener.onPrepared();
            if (!usable()) return;
        }

        // mLastState is updated before the callback so a re-entrant poll does not fire completion
        // twice.
        if (state == Player.STATE_ENDED && mLastState != Player.STATE_ENDED) {
            mLastState = state;
            if (mCompletionListener != null) {
                mCompletionListener.onCompletion();
            }
            if (!usable()) return;
        }
        mLastState = state;

        // Polling continues for as long as the player is prepared, not just until preparation
        // ends; only stop, reset, release or a LinkageError ends it.
        schedulePoll();
    }

    private void reportError(String description, int kind) {
        // Read and cleared before calling out, so a listener that starts a new prepare is not
        // cleared afterwards.
        PrepareListener pending = mPendingPrepare;
        mPendingPrepare = null;
        if (pending != null) {
            pending.onError(description, kind);
        }
        if (mErrorListener != null) {
            mErrorListener.onError(description, kind);
        }
    }

    private void schedulePoll() {
        // Posts only while polling is on, no tick is already queued and the player is still
        // usable.
        if (mPolling && !mPollScheduled && usable()) {
            mPollScheduled = true;
            mHandler.postDelayed(mPollRunnable, POLL_INTERVAL_MS);
        }
    }

    private void startPolling() {
        mPolling = true;
        schedulePoll();
    }

    private void stopPolling() {
        mPolling = false;
        mPollScheduled = false;
        // Removes a queued tick; together with the mPolling check in poll, no further tick runs
        // after this.
        mHandler.removeCallbacks(mPollRunnable);
    }
}
