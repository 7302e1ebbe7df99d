// Stand-in for Media3's ExoPlayer (Media3 is not served by the registries here): the calls that
// ExoPlayerAdapter makes, handing the work to android.media.MediaPlayer. The playback state moves
// as Media3's does: IDLE, BUFFERING while preparing, READY, ENDED at the end, and back to IDLE on
// an error, which getPlayerError then gives.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

public class ExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final class Builder {
        /**
         * The context is ignored in this stub, while Media3's builder uses it to build the player.
         */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private MediaItem mMediaItem;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private PlaybackException mError;
    private Surface mSurface;
    private float mVolume = 1f;
    private boolean mLooping;

    private ExoPlayer() {
        mMediaPlayer.setOnPreparedListener(player -> {
            mState = STATE_READY;
            if (mPlayWhenReady) {
                player.start();
            }
        });
        mMediaPlayer.setOnCompletionListener(player -> mState = STATE_ENDED);
        mMediaPlayer.setOnErrorListener((player, what, extra) -> {
            int code = PlaybackException.ERROR_CODE_UNSPECIFIED;
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || extra == MediaPlayer.MEDIA_ERROR_IO) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            }
            fail(new PlaybackException("MediaPlayer error " + what + " / " + extra, null, code));
            return true;
        });
    }

    private void fail(PlaybackException error) {
        mError = error;
        mState = STATE_IDLE;
        mMediaPlayer.reset();
    }

    private boolean prepared() {
        return mState == STATE_READY || mState == STATE_ENDED;
    }

    /**
     * Only the stored item is dropped here, and the MediaPlayer and the state stay as they were,
     * while Media3 also ends playback of the cleared item.
     */
    public void clearMediaItems() {
        mMediaItem = null;
    }

    public long getCurrentPosition() {
        return prepared() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared() ? mMediaPlayer.getDuration() : TIME_UNSET;
    }

    public int getPlaybackState() {
        return mState;
    }

    public PlaybackException getPlayerError() {
        return mError;
    }

    public VideoSize getVideoSize() {
        return prepared() ? new VideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight()) : new VideoSize(0, 0);
    }

    public boolean isPlaying() {
        return mState == STATE_READY && mMediaPlayer.isPlaying();
    }

    public void pause() {
        mPlayWhenReady = false;
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void play() {
        mPlayWhenReady = true;
        if (mState == STATE_READY && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void prepare() {
        if (mMediaItem == null || mState != STATE_IDLE) {
            return;
        }
        mError = null;
        try {
            mMediaPlayer.setDataSource(mMediaItem.uri.toString());
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setVolume(mVolume, mVolume);
            mMediaPlayer.setLooping(mLooping);
            mMediaPlayer.prepareAsync();
            mState = STATE_BUFFERING;
        } catch (Exception e) {
            fail(new PlaybackException(String.valueOf(e), e, PlaybackException.ERROR_CODE_UNSPECIFIED));
        }
    }

    public void release() {
        mMediaPlayer.release();
        mState = STATE_IDLE;
    }

    public void setMediaItem(MediaItem mediaItem) {
        mMediaItem = mediaItem;
    }

    public void setRepeatMode(int repeatMode) {
        mLooping = repeatMode != REPEAT_MODE_OFF;
        mMediaPlayer.setLooping(mLooping);
    }

    public void setVideoSurface(Surface surface) {
        mSurface = surface;
        mMediaPlayer.setSurface(surface);
    }

    /**
     * The surface is taken once and is null if the texture is not yet available; Media3 instead
     * listens on the TextureView and picks the surface up when it appears.
     */
    public void setVideoTextureView(TextureView textureView) {
        setVideoSurface(textureView == null || textureView.getSurfaceTexture() == null
                ? null : new Surface(textureView.getSurfaceTexture()));
    }

    public void setVolume(float volume) {
        mVolume = volume;
        mMediaPlayer.setVolume(volume, volume);
    }

    public void stop() {
        mError = null;
        mState = STATE_IDLE;
        mMediaPlayer.reset();
    }
}
