/*
 * Drives audio resources through bind_Audio against a loopback HTTP server and Robolectric's
 * shadow media players, checking progress lines, volume and pan, release, failed downloads and
 * device volume. Every player made is recorded in order. The latch holds back the slow file's
 * answer so that a release can land while the download is still in flight.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Rule
    public final Engine engine = new Engine();
    private HttpServer mServer;
    /**
     * Every opened media lasts 2000 ms, which the progress lines report as a duration of 2.
     */
    private final List<MediaPlayer> mPlayers = Engine.playMedia(2000);
    private final CountDownLatch mSlowAnswer = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        mServer = Engine.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/slow.ogg")) {
                    // Holds the answer until the test counts the latch down, for at most ten
                    // seconds, so the download is still running when release is called.
                    mSlowAnswer.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean found = path.equals("/coin.ogg") || path.equals("/slow.ogg");
            // Only the two known files get a 4096-byte body; any other path gets a 404 with no
            // body.
            Engine.answer(exchange, found ? 200 : 404, found ? new byte[4096] : new byte[0]);
        });
    }

    @After
    public void tearDown() throws Exception {
        // Both ids the tests use are released after every test, whether loaded or not; these
        // replies are not checked.
        bind_Audio.release(5, "teardown");
        bind_Audio.release(6, "teardown");
        engine.drain();
        mServer.stop(0);
    }

    @Test
    public void audioPlaysToTheEndAndIsReleasedOnce() throws Exception {
        bind_Audio.load(5, Engine.url(mServer, "/coin.ogg"), 0, "progress", "warning", "error");
        assertEquals("bind_Audio.callN_BooleanBooleanDoubleDoubleVoid progress 0 0 0 2",
                engine.await("bind_Audio.callN_BooleanBooleanDoubleDoubleVoid"));
        bind_Audio.setAudioVolumeAndPan(5, 0.8, -0.5);
        assertEquals(0.8f, shadowOf(mPlayers.get(0)).getLeftVolume(), 0.001f);
        // A pan of -0.5 leaves the left side at the full 0.8 and scales the right side: 0.8 × (1 −
        // 0.5) = 0.4.
        assertEquals(0.4f, shadowOf(mPlayers.get(0)).getRightVolume(), 0.001f);

        bind_Audio.play(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bind_Audio.pause(5);
        engine.drain();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayers.get(0)).getState());
        bind_Audio.play(5);
        // 500 ms played before the pause plus 2000 ms now goes past the 2000 ms media, so playback
        // reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        engine.drain();
        assertTrue(engine.printed("bind_Audio.callN_BooleanBooleanDoubleDoubleVoid progress 1 0 0 2"));
        // The first flag turns 1 once play starts; at the end the second flag is 1 and the
        // position equals the duration, 2.
        assertTrue(engine.printed("bind_Audio.callN_BooleanBooleanDoubleDoubleVoid progress 0 1 2 2"));

        bind_Audio.release(5, "released");
        // A second release of the same id is answered through the callback with a flag of 0 and a
        // message, not with a throw.
        bind_Audio.release(5, "released");
        engine.drain();
        assertTrue(engine.printed("bind_Audio.callN_BooleanStringVoid released 1 null"));
        assertTrue(engine.printed("bind_Audio.callN_BooleanStringVoid released 0 \"No audio resource to release associated with resource id #5\""));
    }

    @Test
    public void audioReleasedWhileDownloadingReleasesThePlayerItMakesAfterwards() throws Exception {
        bind_Audio.load(6, Engine.url(mServer, "/slow.ogg"), 0, "progress", "warning", "error");
        bind_Audio.release(6, "released");
        mSlowAnswer.countDown();
        // Polls up to 1000 times at 10 ms each for the first player to exist and reach PREPARING,
        // which comes only after the held download finishes.
        for (int i = 0; i < 1000 && (mPlayers.isEmpty() || shadowOf(mPlayers.get(0)).getState() != ShadowMediaPlayer.State.PREPARING); i++) {
            Thread.sleep(10);
        }
        engine.drain();

        // END means the player made after the release was itself released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState());
    }

    @Test
    public void failingDownloadGivesANetworkError() throws Exception {
        String url = Engine.url(mServer, "/lost.ogg");
        bind_Audio.load(6, url, 0, "progress", "warning", "error");

        // A 404 produces the error callback with the url in its message and a trailing 1.
        assertEquals("bind_Audio.callN_StringIntegerVoid error \"Failed to download audio from url: " + url + "\" 1",
                engine.await("bind_Audio.callN_StringIntegerVoid"));
    }

    @Test
    public void deviceVolumeIsStreamVolumeOverItsMaximum() throws Exception {
        AudioManager audio = UnityPlayer.currentActivity.getSystemService(AudioManager.class);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        bind_Audio.resolveDeviceAudioVolume("volume");

        // 7 out of a maximum of 15 gives 7 / 15 ≈ 0.466667, printed to six decimals.
        assertEquals("bind_Audio.callN_DoubleVoid volume 0.466667", engine.await("bind_Audio.callN_DoubleVoid"));
        assertEquals(7.0 / 15.0, Engine.fromEngineThread(bind_Audio::getSLastResolvedAudioVolume), 0.0001);
        // The same value is still read when the calling thread is interrupted once while it waits
        // for the UI thread.
        assertEquals(7.0 / 15.0, Engine.fromEngineThread(bind_Audio::getSLastResolvedAudioVolume, true), 0.0001);
    }
}
