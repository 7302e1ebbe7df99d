package alteto.support.video;

import android.content.Context;
import android.util.Log;

/**
 * Creates the video players. A Media3 that is missing or doesn't match shows as a LinkageError,
 * after which ExoPlayer is not used again and create returns null.
 */
public class VideoPlayerFactory {
    private static final String TAG = "AltetoVideoPlayer";

    /**
     * Volatile, so a mark made on any thread is seen by later create calls on other threads. Once
     * set, it is never cleared.
     */
    private static volatile boolean sExoPlayerUnusable = false;

    public static VideoPlayer create(Context context) {
        if (sExoPlayerUnusable) {
            return null;
        }
        try {
            ExoPlayerAdapter player = new ExoPlayerAdapter(context);
            // warmUp is inside the try, so a LinkageError raised there also marks ExoPlayer
            // unusable.
            player.warmUp();
            return player;
        } catch (LinkageError e) {
            Log.w(TAG, "ExoPlayer cannot be linked (create)", e);
            markExoPlayerUnusable();
            return null;
        }
    }

    /**
     * After this, create returns null for the rest of the process.
     */
    public static void markExoPlayerUnusable() {
        sExoPlayerUnusable = true;
    }
}
