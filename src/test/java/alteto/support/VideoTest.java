/*
 * Drives the video binding for resource id 8 through loading, the surface arriving, progress and
 * ready callbacks, pause and play, a refused second load and a double release. It checks the lines
 * the engine receives and the state of the first MediaPlayer from Engine.playMedia. tearDown
 * releases id 8 and drains after each test, so a resource left by a failed assertion is not found
 * by the next one.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import alteto.support.resource.Resource;
import alteto.support.video.VideoResource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static final String CLIP = "https://video.test/clip.mp4";

    @Rule
    public final Engine engine = new Engine();
    private final List<MediaPlayer> mPlayers = Engine.playMedia(3000);

    @After
    public void tearDown() throws Exception {
        bind_Video.release(8, "teardown");
        engine.drain();
    }

    @Test
    public void videoPlaysIntoTheTextureOnceItsSurfaceIsThere() throws Exception {
        // Set before load; the volume check after load shows the setting is kept for id 8 and
        // applied to the player.
        bind_Video.setAudioVolumeAndPan(8, 0.5, 0.5);
        bind_Video.load(8, 64, 36, 2, CLIP, 1, "progress", "ready", "warning", "error");
        // The resource's volume, left 0.25 and right 0.5, goes to the player averaged.
        assertEquals(0.375f, shadowOf(mPlayers.get(0)).getLeftVolume(), 0.001f);
        assertEquals(8, ((VideoResource) Resource.getInstance(8)).getId());
        // Robolectric draws nothing, so the test calls the surface listener itself to stand for
        // the surface becoming available.
        TextureView view = Engine.find(UnityPlayer.currentActivity.getWindow().getDecorView(), TextureView.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 64, 36);

        assertEquals("bind_Video.callN_BooleanBooleanDoubleDoubleVoid progress 1 0 0 3",
                engine.await("bind_Video.callN_BooleanBooleanDoubleDoubleVoid"));
        // Advancing the main looper by one second lets playback move on. A later progress line
        // must then show a decimal from 0.1 up to below 1 where the first line had 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        engine.drain();
        assertTrue(engine.printedMatching("bind_Video.callN_BooleanBooleanDoubleDoubleVoid progress 1 0 0\\.[1-9]\\d* 3"));

        // ready comes only after a frame update reaches the texture, and carries 2 and the 64 by
        // 36 size given to load.
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
        engine.drain();
        assertTrue(engine.printed("bind_Video.callN_IntegerIntegerIntegerVoid ready 2 64 36"));

        bind_Video.pause(8);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayers.get(0)).getState());
        bind_Video.play(8);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mPlayers.get(0)).getState());
        // A second load for the bound id with another size, 128 by 72, throws.
        assertThrows(RuntimeException.class,
                () -> bind_Video.load(8, 128, 72, 2, CLIP, 1, "progress", "ready", "warning", "error"));

        // The first release answers 1 and null; the second finds nothing bound to id 8 and answers
        // 0 with a message.
        bind_Video.release(8, "released");
        bind_Video.release(8, "released");
        engine.drain();
        assertTrue(engine.printed("bind_Video.callN_BooleanStringVoid released 1 null"));
        assertTrue(engine.printed("bind_Video.callN_BooleanStringVoid released 0 \"No video resource to release associated with resource id #8\""));
    }
}
