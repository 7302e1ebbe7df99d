// Stand-in for SafeDK's Logger, which the app brings: it logs each message through android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
