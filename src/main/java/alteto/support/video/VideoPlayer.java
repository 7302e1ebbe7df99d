package alteto.support.video;

import android.view.Surface;
import android.view.TextureView;

/**
 * The video player that VideoResource and RewardedVideoResource play through. Times are in
 * milliseconds, and error kinds are 1 for network failures and 2 for any other.
 */
public interface VideoPlayer {

    /**
     * The listener given to prepareAsync; an error reports one of the error kinds above.
     */
    interface PrepareListener {
        void onPrepared();

        void onError(String error, int errorCode);
    }

    interface CompletionListener {
        void onCompletion();
    }

    interface ErrorListener {
        void onError(String error, int errorCode);
    }

    /**
     * In milliseconds, as are all times here.
     */
    int getCurrentPosition();

    int getDuration();

    int getVideoHeight();

    int getVideoWidth();

    boolean isPlaying();

    void pause();

    void play();

    void prepareAsync(PrepareListener listener);

    void release();

    void reset();

    void setDataSource(String dataSource);

    void setLooping(boolean looping);

    void setOnCompletionListener(CompletionListener listener);

    void setOnErrorListener(ErrorListener listener);

    void setSurface(Surface surface);

    void setTextureView(TextureView textureView);

    void setVolume(float leftVolume, float rightVolume);

    void stop();
}
