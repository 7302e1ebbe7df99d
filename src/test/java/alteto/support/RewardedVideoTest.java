/*
 * Takes one rewarded video, id 9, through close-icon setup, loading, full-screen playback in a
 * dialog, pausing, an early close, a full close and destruction. Every media lasts 3000 ms and
 * every player made is recorded. playOnScreen shows the dialog and hands its TextureView a surface
 * whose release is recorded. The flag on the close callback tells whether the whole video was
 * played.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    @Rule
    public final Engine engine = new Engine();
    private final List<MediaPlayer> mPlayers = Engine.playMedia(3000);
    /**
     * Surfaces in the order their release was called, used to check that a closed showing gives
     * its surface back.
     */
    private final List<SurfaceTexture> mReleasedSurfaces = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        bind_RewardedVideo.destroy(9, "teardown");
        // The id is destroyed after every test; the reply is not checked.
        engine.drain();
    }

    /**
     * Shows the dialog as play does, and gives its video the surface Android would.
     */
    private Dialog playOnScreen() throws Exception {
        bind_RewardedVideo.play(9);
        engine.drain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextureView video = Engine.find(dialog.getWindow().getDecorView(), TextureView.class);
        SurfaceTexture surface = new SurfaceTexture(0) {
            @Override
            public void release() {
                mReleasedSurfaces.add(this);
                super.release();
            }
        };
        // No window draws the view under Robolectric, so the listener is called directly with a
        // 640 by 360 surface.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 360);
        return dialog;
    }

    @Test
    public void rewardedVideoPlaysFullScreenAndRewardsOnlyTheWholeVideo() throws Exception {
        bind_RewardedVideo.setupCloseIcon(Base64.encodeToString("not an image".getBytes(), Base64.DEFAULT), "icon");
        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Bytes that decode to no image answer 0; a real PNG answers 1.
        bind_RewardedVideo.setupCloseIcon(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "icon");
        bind_RewardedVideo.setAudioVolume(9, 0.3);
        bind_RewardedVideo.load(9, "https://video.test/reward.mp4", 0, 2, 5.0, null, null, 0, 0, 0,
                "progress", "ready", "close", "warning", "error", "companion");

        assertEquals("bind_RewardedVideo.callN_Void ready", engine.await("bind_RewardedVideo.callN_Void"));
        assertEquals(List.of("bind_RewardedVideo.callN_BooleanVoid icon 0", "bind_RewardedVideo.callN_BooleanVoid icon 1"),
                engine.lines.subList(0, 2));
        // The volume set before load is applied to the player once it exists.
        assertEquals(0.3f, shadowOf(mPlayers.get(0)).getLeftVolume(), 0.001f);

        Dialog dialog = playOnScreen();
        assertTrue(dialog.isShowing());
        assertEquals("bind_RewardedVideo.callN_BooleanBooleanDoubleDoubleVoid progress 1 0 0 3",
                engine.await("bind_RewardedVideo.callN_BooleanBooleanDoubleDoubleVoid progress 1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("2", Engine.find(dialog.getWindow().getDecorView(), TextView.class).getText().toString());
        bind_RewardedVideo.showCloseButton(9);
        engine.drain();
        assertEquals(View.VISIBLE, Engine.find(dialog.getWindow().getDecorView(), ImageButton.class).getVisibility());
        bind_RewardedVideo.pause(9);
        // This is checked without a drain, so pause must take effect within the call.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayers.get(0)).getState());
        bind_RewardedVideo.close(9);
        // Closing before the end answers 0, meaning no reward.
        assertEquals("bind_RewardedVideo.callN_BooleanVoid close 0", engine.await("bind_RewardedVideo.callN_BooleanVoid close"));
        assertTrue(!dialog.isShowing());

        playOnScreen();
        // By the second showing, the first showing's surface has been released exactly once.
        assertEquals(1, mReleasedSurfaces.size());
        // 2500 ms alone is short of the 3000 ms video, so reaching the end shows that playback
        // resumed from where the first showing paused, about 1.5 s in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        engine.drain();
        assertTrue(engine.printed("bind_RewardedVideo.callN_BooleanBooleanDoubleDoubleVoid progress 0 1 3 3"));
        bind_RewardedVideo.close(9);
        engine.drain();
        // After the whole video has played, close answers 1.
        assertTrue(engine.printed("bind_RewardedVideo.callN_BooleanVoid close 1"));

        playOnScreen();
        bind_RewardedVideo.destroy(9, "destroyed");
        bind_RewardedVideo.destroy(9, "destroyed");
        engine.drain();
        assertTrue(engine.printed("bind_RewardedVideo.callN_BooleanStringVoid destroyed 1 null"));
        // There are three close lines, so destroying the video while it is showing also sends a
        // close, besides the destroy reply.
        assertEquals(3, engine.lines.stream().filter(line -> line.startsWith("bind_RewardedVideo.callN_BooleanVoid close")).count());
        assertTrue(engine.printed("bind_RewardedVideo.callN_BooleanStringVoid destroyed 0 "
                + "\"No rewarded video resource to release associated with resource id #9\""));
    }
}
