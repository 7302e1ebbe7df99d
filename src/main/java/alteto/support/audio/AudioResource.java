/*
 * Plays one audio clip from a URL on Android through MediaPlayer and reports playing state,
 * completion, position and duration to a caller-supplied Listener. load hands the work to a shared
 * background executor: autoplay streams straight from the URL, while non-autoplay first downloads
 * the whole file into memory and serves it through an in-memory data source. Player callbacks,
 * lifecycle callbacks and a repeating progress poll are all posted to a main-looper Handler, so
 * the flags and the player are changed on the main thread. A registered lifecycle callback pauses
 * playback when the owning activity pauses and resumes it on return. finish releases the player
 * and buffers once, and destroy also unregisters the callbacks and stops the poll.
 */
package alteto.support.audio;

import android.app.Activity;
import android.app.Application;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import alteto.support.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioResource extends Resource {
    /**
     * Shared by every instance and created lazily by the first load call; finish also uses it to
     * delete a temporary file off the main thread.
     */
    private static ExecutorService sExecutor;
    /**
     * Example: with a 10.0 s clip, a polled position of 9.96 s is at or past 9.95 s, so
     * checkProgress marks the clip complete before the player reports completion.
     */
    private static double COMPLETE_THRESHOLD = 0.05; // seconds; end of audio = complete when this close to end
    /**
     * In seconds; the poll delay is Math.round(0.0625 * 1000) = 63 ms (62.5 rounds up), about 16
     * polls a second.
     */
    private static double PROGRESS_INTERVAL = 0.0625;


    private Activity mActivity;
    private Handler mHandler;
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    /**
     * Set when playback is interrupted by the activity pausing, or when play() is called while in
     * the background; consumed once in onActivityResumed.
     */
    private boolean mShouldPlayWhenResumingFromBackground = false;
    private boolean mCurrentlyInBackground = false;

    private String mAudioUrl;
    private byte[] mAudioData;
    private File mTemporaryFile;
    private FileInputStream mFileInputStream;
    private ByteArrayInputStream mAudioInputStream;
    private MediaDataSource mMediaDataSource;

    private MediaPlayer mMediaPlayer;
    /**
     * Pending start request, set by an autoplay load or by play() while loading and cleared by
     * pause() while loading; the prepared callback starts playback when it is still set.
     */
    private boolean mPlayRequested;
    private boolean mAudioLoading = false;
    private boolean mAudioHasCompleted = false;
    private boolean mAudioPrepared = false;
    private float mLeftVolume;
    private float mRightVolume;
    /**
     * These four hold the last values delivered on the main thread, so wrapListener can drop
     * progress calls that repeat them exactly.
     */
    private boolean mLastProgressPlaying;
    private boolean mLastProgressComplete;
    private double mLastProgressPosition;
    private double mLastProgressDuration;
    private boolean mFinished = false;
    private boolean mDestroyed = false;
    /**
     * Guards load so that a resource id can only be loaded once.
     */
    private boolean mDidRequestLoad = false;

    /**
     * Positions and durations are passed in seconds; error codes are Resource constants.
     */
    public interface Listener {
        void onProgress(final boolean playing, final boolean complete, final double position, final double duration);
        void onError(final String message, final int code);
    }

    private Listener mListener;

    /**
     * Starts with no player and a centred volume of 0.75, registers the lifecycle callbacks on the
     * whole Application and starts the progress poll at once, so polling runs even before load is
     * called.
     */
    public AudioResource(int resourceId, Activity activity) {
        super(resourceId);
        mMediaPlayer = null;
        mAudioData = null;
        mAudioUrl = null;
        mMediaDataSource = null;
        mTemporaryFile = null;
        mPlayRequested = false;
        mFinished = false;
        mDestroyed = false;
        mAudioLoading = false;
        mAudioHasCompleted = false;
        mAudioPrepared = false;
        mListener = null;
        mDidRequestLoad = false;
        mActivity = activity;
        // Every state change and listener call is funnelled through this main-looper Handler,
        // which lets the fields be used without locks.
        mHandler = new Handler(Looper.getMainLooper());
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0;
        mLastProgressDuration = 0;
        setAudioVolumeAndPan(0.75f, 0);
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(final Activity activity) {
                // Callbacks are normally on the main thread already; this re-post keeps the state
                // changes below on the main thread if one arrives elsewhere.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Recursively call the same function, now from the main thread.
                            onActivityResumed(activity);
                        }
                    });
                    return;
                }

                // The callbacks are registered application-wide, so they fire for every activity;
                // only the activity that created this resource counts.
                if (activity == mActivity) {
                    mCurrentlyInBackground = false;
                    if (mShouldPlayWhenResumingFromBackground) {
                        mShouldPlayWhenResumingFromBackground = false;
                        play();
                    }
                }
            }

            @Override
            public void onActivityPaused(final Activity activity) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Recursively call the same function, now from the main thread.
                            onActivityPaused(activity);
                        }
                    });
                    return;
                }

                if (activity == mActivity) {
                    mCurrentlyInBackground = true;
                    boolean currentlyPlaying = (mMediaPlayer != null && mMediaPlayer.isPlaying());
                    // The OR keeps an earlier request, such as a play() that came while already in
                    // the background, rather than overwriting it with false.
                    mShouldPlayWhenResumingFromBackground = mShouldPlayWhenResumingFromBackground || currentlyPlaying;
                    if (currentlyPlaying) {
                        pause();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);

        initProgressTracker();
    }

    /**
     * Reports progress only while a prepared, unfinished player is playing or has not yet
     * completed, so a paused player is still polled until completion. mMediaPlayer is non-null
     * whenever mAudioPrepared is true, because finish clears the flag before releasing the player.
     */
    private void checkProgress() {
        if (!mFinished && mAudioPrepared && (mMediaPlayer.isPlaying() || !(mAudioHasCompleted)) && mListener != null) {
            // MediaPlayer reports milliseconds; dividing by 1000 gives seconds, for example 4250
            // ms becomes 4.25 s.
            double currentPosition = ((double) mMediaPlayer.getCurrentPosition()) / 1000.0f;
            double duration = ((double) mMediaPlayer.getDuration()) / 1000.0f;
            boolean alreadyCompleted = mAudioHasCompleted;
            if (!alreadyCompleted && currentPosition >= duration - COMPLETE_THRESHOLD) {
                mAudioHasCompleted = true;
            }
            mListener.onProgress(mMediaPlayer.isPlaying(), mAudioHasCompleted, currentPosition, duration);
            // Only the poll that first reaches the threshold schedules finish; later polls are
            // skipped by the guard above, and finish ignores a second call if the completion
            // callback also fires.
            if (mAudioHasCompleted && !alreadyCompleted) {
                // Finish 100ms after completion has been reached.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
            }
        }
    }

    /**
     * The runnable reschedules itself after each run and stops only when destroy sets mDestroyed;
     * there is no other way to cancel it.
     */
    private void initProgressTracker() {
        Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    checkProgress();

                    // Queue this again in the next PROGRESS_INTERVAL seconds.
                    mHandler.postDelayed(this, Math.round(PROGRESS_INTERVAL * 1000.0));
                }
            }
        };

        // Queue the progress runnable for the first update in PROGRESS_INTERVAL seconds.
        mHandler.postDelayed(progressRunnable, Math.round(PROGRESS_INTERVAL * 1000.0));
    }

    /**
     * Idempotent. The listener is cleared before finish, so finish sends no final progress update
     * after destruction. removeInstance is then called with this resource id.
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
        mListener = null;
        finish();

        removeInstance(mResourceId);
    }

    /**
     * Runs on the executor thread and reads the whole response body into memory in 1 KB chunks.
     * Any exception is printed and yields null, which load reports as a network error. The loop
     * ends when read returns -1 at end of stream.
     */
    public byte[] downloadAudio(String url) {
        byte[] data = null;
        try {
            URL audioUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) audioUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                byteStream.write(buffer, 0, bytesRead);
            }

            data = byteStream.toByteArray();
            byteStream.close();

            inputStream.close();
            connection.disconnect();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return data;
    }

    /**
     * Serves MediaPlayer reads directly from the downloaded byte array, so the preloaded clip
     * never has to be written to a file.
     */
    public class ByteArrayMediaDataSource extends MediaDataSource {
        private byte[] data;

        public ByteArrayMediaDataSource(byte[] data) {
            this.data = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            // Reading at or past the end returns -1, which signals end of stream to the player.
            if (position >= data.length) {
                return -1;
            }
            // Trims the request to the bytes left: with 100 bytes, position 90 and size 20, size
            // becomes 10 and 10 is returned.
            if (position + size > data.length) {
                size -= (position + size) - data.length;
            }
            System.arraycopy(data, (int) position, buffer, offset, size);
            return size;
        }

        @Override
        public long getSize() {
            return data.length;
        }

        @Override
        public void close() {
        }
    }

    /**
     * One-shot teardown: once mFinished is set it is never cleared, and load can only run once, so
     * a finished resource cannot play again. Prepared is cleared first so that the poll and play()
     * stop touching the player before it is released. It runs at completion as well as on destroy.
     */
    public void finish() {
        if (mFinished) {
            return;
        }

        mFinished = true;

        mAudioPrepared = false;

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                // Sends one last playing = false update, since the player is stopped here and
                // neither the poll nor the completion callback will report it.
                if (!mDestroyed && mListener != null) {
                    // Final audio progress update: no longer playing!
                    mListener.onProgress(false, mAudioHasCompleted, mMediaPlayer.getCurrentPosition() / 1000.0, mMediaPlayer.getDuration() / 1000.0);
                }

                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            mFileInputStream = null;
        }
        if (mTemporaryFile != null) {
            // The file reference is copied and the field cleared before the asynchronous delete,
            // so a repeat call cannot schedule it twice.
            File tempFile = mTemporaryFile;
            mTemporaryFile = null;
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        tempFile.delete();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
        if (mMediaDataSource != null) {
            try {
                mMediaDataSource.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            mMediaDataSource = null;
        }

        // Drops the in-memory clip so its bytes can be reclaimed.
        mAudioData = null;
    }

    /**
     * Called on the executor thread from load. It uses the downloaded bytes when present and
     * otherwise lets MediaPlayer stream the URL. It returns false, after printing the stack trace,
     * if setup throws. Each MediaPlayer callback only posts work to the main Handler, where the
     * shared flags are changed.
     */
    public boolean initMediaPlayer() {
        try {
            Log.e("ALTETO", "AUDIO CREATE MEDIA PLAYER");

            mMediaPlayer = new MediaPlayer();

            if (mAudioData != null) {
                mAudioInputStream = new ByteArrayInputStream(mAudioData);
                if (mAudioInputStream.markSupported()) {
                    mAudioInputStream.mark(mAudioData.length);
                }
                mMediaDataSource = new ByteArrayMediaDataSource(mAudioData);
                mMediaPlayer.setDataSource(mMediaDataSource);
            }
            else {
                mMediaPlayer.setDataSource(mAudioUrl);
            }

            // Applies the volume and pan stored by setAudioVolumeAndPan, which may have been
            // called before any player existed.
            mMediaPlayer.setVolume(mLeftVolume, mRightVolume);

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A player created on the executor after finish ran is released here.
                            if (mFinished) {
                                mediaPlayer.release();
                                mMediaPlayer = null;
                                return;
                            }
                            mAudioLoading = false;
                            Log.e("ALTETO", "AUDIO PREPARED");
                            mAudioPrepared = true;
                            // A play request made while loading is honoured here; otherwise the
                            // listener gets an initial paused update so it learns the duration
                            // before playback.
                            if (mPlayRequested) {
                                play();
                            } else if (mListener != null) {
                                mListener.onProgress(false, false, mediaPlayer.getCurrentPosition() / 1000.0, mediaPlayer.getDuration() / 1000.0);
                            }
                        }
                    });
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, final int what, final int extra) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAudioLoading = false;
                            if (mListener != null) {
                                // Server-died errors are network errors, all others decoding
                                // errors; returning true marks the error as handled.
                                mListener.onError("Error in media player with url: " + mAudioUrl + " / " + what + " / " + extra, what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? Resource.ALTETO_NETWORK_ERROR : Resource.ALTETO_DECODING_ERROR);
                            }
                        }
                    });
                    return true;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The completion callback and the threshold check in checkProgress can
                            // both mark completion; remembering the earlier value ensures finish
                            // is triggered only by whichever of them comes first.
                            boolean alreadyCompleted = mAudioHasCompleted;
                            mAudioHasCompleted = true;
                            // Completion always makes the progress at maximum, with playing = false and
                            // complete = true.
                            if (mListener != null) {
                                mListener.onProgress(false, true, mediaPlayer.getDuration() / 1000.0, mediaPlayer.getDuration() / 1000.0);
                            }
                            if (mAudioHasCompleted && !alreadyCompleted) {
                                finish();
                            }
                        }
                    });
                }
            });
            mMediaPlayer.setLooping(false);
            // Preparation is asynchronous, so this returns at once and the prepared or error
            // listener reports the outcome later on the main thread.
            mMediaPlayer.prepareAsync();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Throws if called twice. The listener is wrapped so every callback reaches the main thread.
     * With autoplay the player streams from the URL and playback starts once prepared; without it,
     * the whole file is downloaded first and the player waits for play().
     */
    public void load(final String url, final boolean autoplay, final AudioResource.Listener listener) {
        if (mDidRequestLoad) {
            throw new RuntimeException("Trying to load audio multiple times for the same resource id: " + mResourceId);
        }
        mListener = wrapListener(listener);
        mDidRequestLoad = true;
        mAudioLoading = true;
        mAudioUrl = url;
        if (autoplay) {
            mPlayRequested = true;
        }
        // The pool is created on first use and shared by all later instances.
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
        }
        sExecutor.execute(new Runnable() {
            public void run() {
                if (!autoplay) {
                    // Pre-download the audio before initializing the MediaPlayer.
                    mAudioData = downloadAudio(url);
                    // A failed download reports a network error and never creates a player, so
                    // mAudioLoading stays true.
                    if (mAudioData == null) {
                        if (mListener != null) {
                            mListener.onError("Failed to download audio from url: " + url, Resource.ALTETO_NETWORK_ERROR);
                        }
                        return;
                    }
                }
                else {
                    // A null mAudioData tells initMediaPlayer to use the URL as the data source.
                    mAudioData = null;
                }
                // A player that fails to initialise reports a decoding error.
                if (!initMediaPlayer()) {
                    if (mListener != null) {
                        mListener.onError("Failed to initialize media player for audio from url: " + url, Resource.ALTETO_DECODING_ERROR);
                    }
                }
            }
        });
    }

    /**
     * While still loading this cancels a pending start; afterwards it pauses only if the player is
     * actually playing. It does not clear a resume-from-background request.
     */
    public void pause() {
        if (mAudioLoading) {
            // The audio hasn't been loaded yet, so we don't want to start it once loaded
            mPlayRequested = false;
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    /**
     * There are three outcomes: start a prepared, idle player; while in the background, defer the
     * start until the activity resumes; or, while still loading, record the request for the
     * prepared callback.
     */
    public void play() {
        if (mMediaPlayer != null && mAudioPrepared && !mMediaPlayer.isPlaying()) {
            if (mCurrentlyInBackground) {
                // Can't play now. Request to play when resuming.
                mShouldPlayWhenResumingFromBackground = true;
                return;
            }

            try {
                mMediaPlayer.start();
                if (mListener != null) {
                    // Update playing = true.
                    mListener.onProgress(true, false, mMediaPlayer.getCurrentPosition() / 1000.0, mMediaPlayer.getDuration() / 1000.0);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                if (mListener != null) {
                    mListener.onError("Error when starting media player playback with source: " + mAudioUrl + " / " + t, Resource.ALTETO_DECODING_ERROR);
                }
            }
        }
        else if (mAudioLoading) {
            // The audio hasn't been loaded yet, so we will start once it's loaded
            mPlayRequested = true;
        }
    }

    /**
     * Pan from -1 (left) to 1 (right) lowers only the opposite channel. Example: volume 0.8 with
     * pan -0.5 gives left 0.8 and right 0.4; pan 0.25 gives left 0.6 and right 0.8; pan -1
     * silences the right channel.
     */
    public void setAudioVolumeAndPan(float volume, float pan) {
        float leftVolume;
        float rightVolume;
        if (pan < 0) {
            leftVolume = volume;
            rightVolume = (1.0f + pan) * volume;
        } else if (pan > 0) {
            leftVolume = (1.0f - pan) * volume;
            rightVolume = volume;
        } else {
            leftVolume = rightVolume = volume;
        }

        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;

        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Delivers every callback on the main thread. Calls already on the main thread run
     * immediately; others are posted. Only the immediate progress path compares against and
     * updates the last-progress fields, so posted progress calls always pass through.
     */
    public Listener wrapListener(final Listener listener) {
        return new Listener() {
            @Override
            public void onError(final String message, final int code) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onError(message, code);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(message, code);
                        }
                    });
                }
            }

            @Override
            public void onProgress(final boolean playing, final boolean complete, final double position, final double duration) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // For example, two polls while paused at 3.2 s of a 10 s clip give identical
                    // values, so the second call is dropped.
                    if (mLastProgressPlaying != playing ||
                            mLastProgressComplete != complete ||
                            mLastProgressPosition != position ||
                            mLastProgressDuration != duration) {
                        mLastProgressPlaying = playing;
                        mLastProgressComplete = complete;
                        mLastProgressPosition = position;
                        mLastProgressDuration = duration;
                        listener.onProgress(playing, complete, position, duration);
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(playing, complete, position, duration);
                        }
                    });
                }
            }
        };
    }
}
