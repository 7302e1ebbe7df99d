package alteto.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import alteto.bind.Support;

/**
 * Binds the SDK to the game's activity and starts the thread on which the engine receives every
 * answer.
 */
public class Alteto {

    public static void bind(Activity activity) {
        Support.setContext(activity);
    }

    public static void createThread() {
        // Each call starts a new thread and replaces the handler, so answers go only to the newest
        // thread.
        HandlerThread thread = new HandlerThread("AltetoNative");
        thread.start();
        Support.setNativeThreadHandler(new Handler(thread.getLooper()));
    }
}
