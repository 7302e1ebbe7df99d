package alteto.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import alteto.bind.Support;
import alteto.unity.AltetoPlugin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part for a test, and reads what the engine stand-in prints: every println on
 * System.out is kept with the name of the thread that printed it.
 */
class Engine extends PrintStream {
    final List<String> lines = new ArrayList<>();
    final List<String> threads = new ArrayList<>();
    private final PrintStream mOut;

    private Engine(PrintStream out) {
        super(out, true);
        mOut = out;
    }

    /**
     * Makes a resumed activity Unity's current one, starts the plug-in and captures System.out.
     */
    static Engine start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        AltetoPlugin.initAlteto();
        Engine engine = new Engine(System.out);
        System.setOut(engine);
        return engine;
    }

    void stop() {
        System.setOut(mOut);
    }

    @Override
    public synchronized void println(String line) {
        lines.add(line);
        threads.add(Thread.currentThread().getName());
        super.println(line);
    }

    /**
     * Runs the UI thread's due tasks, then waits until the native thread has run what they
     * posted to it.
     */
    void drain() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch drained = new CountDownLatch(1);
        Support.runInNativeThread(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
    }

    synchronized boolean printed(String line) {
        return lines.contains(line);
    }
}
