package alteto.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import alteto.bind.Support;
import alteto.unity.AltetoPlugin;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part for each test: a resumed activity as Unity's current one, then the plug-in
 * started. Reads what the engine stand-in prints: every println on System.out is kept with the
 * name of the thread that printed it.
 */
public class Engine extends PrintStream implements TestRule {
    final List<String> lines = new ArrayList<>();
    final List<String> threads = new ArrayList<>();
    private final PrintStream mOut;

    public Engine() {
        // Autoflush on, writing through to the System.out held at construction, before setOut
        // replaces it.
        super(System.out, true);
        // Put back after the test, so later output does not reach this rule.
        mOut = System.out;
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The activity must exist before initAlteto, which binds Unity's current activity
                // and binds nothing without one.
                UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
                AltetoPlugin.initAlteto();
                // Set only after the start, so nothing printed while starting is kept and indices
                // in lines count from the test's own calls.
                System.setOut(Engine.this);
                try {
                    test.evaluate();
                } finally {
                    System.setOut(mOut);
                }
            }
        };
    }

    @Override
    public synchronized void println(String line) {
        // Synchronized because the test thread and the native thread both print; lines and threads
        // stay at matching indices.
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
        // Posted after the UI tasks ran, so the latch falls only once the native thread has passed
        // everything queued before it.
        Support.runInNativeThread(drained::countDown);
        // After 10 seconds this returns anyway; nothing here signals the timeout, the assertions
        // that follow do.
        drained.await(10, TimeUnit.SECONDS);
    }

    synchronized boolean printed(String line) {
        return lines.contains(line);
    }

    synchronized boolean printedMatching(String regex) {
        return lines.stream().anyMatch(line -> line.matches(regex));
    }

    /**
     * Lets the UI and native threads run, the UI thread's clock going as fast as the wall clock,
     * until a line starting with the prefix is printed, and gives that line.
     */
    String await(String prefix) throws InterruptedException {
        // Gives up after 10 seconds of wall time with an AssertionError listing every line.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drain();
            synchronized (this) {
                // Scans every line kept so far, so a line printed earlier, or already given by an
                // earlier await, still matches.
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The engine got no " + prefix + " in " + lines);
    }

    static <T> T fromEngineThread(Callable<T> call) throws Exception {
        return fromEngineThread(call, false);
    }

    /**
     * Calls from a thread of the engine's own, running the UI thread's tasks while it waits. With
     * interrupted, that thread is interrupted once while it waits for the UI thread, and the UI
     * thread runs only once the interrupt has been taken.
     */
    static <T> T fromEngineThread(Callable<T> call, boolean interrupted) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task, "Engine");
        thread.start();
        if (interrupted) {
            // Waits until the engine thread has posted to the UI thread and blocks; neither loop
            // has a time limit.
            while (shadowOf(Looper.getMainLooper()).isIdle() || thread.getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
            thread.interrupt();
            // The interrupt counts as taken once the flag is clear again and the thread waits
            // again or has ended.
            while (thread.isInterrupted()
                    || (thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TERMINATED)) {
                Thread.sleep(1);
            }
        }
        while (!task.isDone()) {
            // The callee may wait on UI tasks, so they are run while the task is not done.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /**
     * Every media the players open lasts durationMs; gives the players as they are created.
     */
    static List<MediaPlayer> playMedia(int durationMs) {
        List<MediaPlayer> players = new ArrayList<>();
        // Static shadow hooks: they hold for every player made after this call.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /**
     * The first view of the type in the tree under root, depth first.
     */
    static <T extends View> T find(View root, Class<T> type) {
        // Checks root before its children, and gives null when nothing in the tree matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A loopback HTTP server for one test, serving the handler at every path.
     */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default. With no
        // executor set, requests are handled one at a time, so a handler that blocks holds back
        // the rest.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every path.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 means no body; 0 would announce a chunked body instead.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
