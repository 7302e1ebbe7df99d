package alteto.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import alteto.bind.Support;
import alteto.unity.AltetoPlugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example, run by `mvn -Pexample test`: it plays Unity's part and the engine's under
 * Robolectric. Unity makes its activity current and starts the plug-in; the engine, from a thread
 * of its own, sets and reads the SDK version and asks for the device model and the operating
 * system. The engine stand-in prints each answer it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AltetoExample {

    @Test
    public void run() throws Exception {
        // Unity's part.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AltetoPlugin.initAlteto();

        // The engine's part.
        Thread engine = new Thread(() -> {
            bind_Native.setAltetoSdkVersion("1.0.0");
            System.out.println("engine: ALTETO_SDK_VERSION is " + bind_Native.getALTETO_SDK_VERSION());
            bind_Native.requestDeviceModel("cb-device-model");
            bind_Native.requestOperatingSystem("cb-operating-system");
        }, "Engine");
        engine.start();

        // Android's part: the UI thread runs what the engine posts to it, until the engine is done.
        while (engine.isAlive()) {
            // Running the UI thread's queue between short joins lets the engine's posts run while
            // the engine thread is still alive, so a call that waits on the UI thread can't
            // deadlock.
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(10);
        }
        // One last pass runs whatever the engine posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch answered = new CountDownLatch(1);
        // A Handler runs its posts in order, so when this runs, every answer posted to the native
        // thread before it has run.
        Support.runInNativeThread(answered::countDown);
        // The result of the wait is not checked; after 10 seconds the test ends anyway.
        answered.await(10, TimeUnit.SECONDS);
    }
}
