package alteto.support;

import android.webkit.WebSettings;

import alteto.bind.Support;

/**
 * The user agent that the WebView sends for the bound context.
 */
public class UserAgent {

    /**
     * Without a callback there is no one to answer, and nothing is read.
     */
    public static void requestUserAgent(final Support.Func1<String, Void> callback) {
        if (callback == null) {
            return;
        }
        // Runs and answers on the caller's thread, unlike the other requests, which post their
        // answers to the UI thread.
        callback.run(WebSettings.getDefaultUserAgent(Support.getContext()));
    }
}
