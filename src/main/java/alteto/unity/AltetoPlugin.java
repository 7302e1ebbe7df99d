package alteto.unity;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import alteto.sdk.Alteto;

public class AltetoPlugin {
    static {
        // Load the native Alteto library.
        System.loadLibrary("alteto");
    }

    // Binds the Alteto SDK to the current Unity activity and starts its thread.
    public static void initAlteto() {
        Activity activity = UnityPlayer.currentActivity;
        // With no current activity, nothing is bound and only an error is logged.
        if (activity != null) {
            try {
                Log.i("AltetoPlugin", "Bind Alteto SDK");

                Alteto.bind(activity);
                // Runs only after bind succeeds; if bind throws, the thread is not created.
                Alteto.createThread();
            } catch (Exception e) {
                // Failures are logged, never rethrown to the caller.
                Log.e("AltetoPlugin", "Error initializing Alteto: " + e.toString());
            }
        } else {
            Log.e("AltetoPlugin", "No activity to initialize Alteto!");
        }
    }

}
