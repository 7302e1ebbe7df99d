/*
 * Answers device, network, privacy-preference and storage queries for callers that receive results
 * through callbacks, and opens URLs through a view intent. Each request method reads platform
 * state and invokes its callback synchronously on the calling thread, substituting null, -1 or
 * default values where something cannot be read. detectMobileConnection instead runs one check at
 * once and then keeps re-running it on the UI thread handler. GPP values are normalised through
 * gppValueToString, and openUrl routes its intent through the logging startActivity helper.
 */
package alteto.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.safedk.android.utils.Logger;

import alteto.bind.Support;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class Native {

    /**
     * Stays null until setAltetoSdkVersion is called.
     */
    public static String ALTETO_SDK_VERSION;

    // Reports whether the active network is a mobile connection.
    public static void detectMobileConnection(final Support.Func1<Boolean, Void> callback) {
        
        // The callback fires only when an active network with capabilities is found. With no
        // active network, or with neither Wi-Fi nor cellular transport, nothing is reported for
        // that round.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                ConnectivityManager connectivityManager = (ConnectivityManager) Support.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                callback.run(false);
                            }
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                callback.run(true);
                            }
                        }
                    }
                }
            }
        };

        // The first check runs synchronously on the calling thread, and later ones run on the UI
        // thread.
        runnable.run();

        // Check again every 2.49 seconds.
        detectMobileConnection_scheduleRunnable(runnable, 2.490);
    }

    /**
     * Posts the task after the interval and, after each run, posts itself again, so the check
     * repeats for as long as the UI handler processes messages. For example, 2.490 seconds becomes
     * Math.round(2490.0) = 2490 ms. Each call to detectMobileConnection starts its own independent
     * chain.
     */
    private static void detectMobileConnection_scheduleRunnable(final Runnable aTask, final double aInterval_seconds) {

        Support.getUIThreadHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                aTask.run();
                detectMobileConnection_scheduleRunnable(aTask, aInterval_seconds);
            }
        }, Math.round(aInterval_seconds * 1000));
    }

    /**
     * Turns a raw preference value into a trimmed string, or null when nothing non-blank remains.
     * Sets are flattened recursively with '_' between non-null items, in the set's iteration
     * order, and other non-strings use String.valueOf. For example, a set holding "2" and " 7 "
     * gives "2_7" or "7_2", the number 5 gives "5", and a blank string or empty set gives null.
     */
    private static String gppValueToString(Object aValue) {
        String ret = null;
        if (aValue instanceof String) {
            ret = (String) aValue;
        }
        else if (aValue instanceof Set) {
            StringBuilder builder = new StringBuilder();
            for (Object item : (Set) aValue) {
                String itemStr = gppValueToString(item);
                if (itemStr == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('_');
                }
                builder.append(itemStr);
            }
            ret = builder.toString();
        }
        else if (aValue != null) {
            ret = String.valueOf(aValue);
        }

        if (ret == null) {
            return null;
        }

        ret = ret.trim();
        if (ret.length() <= 0) {
            ret = null;
        }

        return ret;
    }

    public static void openUrl(final String aURL) {
        // Any failure, including having no app that can handle the intent, is swallowed, so the
        // caller gets no signal that nothing opened.
        try {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(
                    Support.getContext(), 
                    new Intent(Intent.ACTION_VIEW, Uri.parse(aURL))
            );
        } catch (Throwable ignored) {}
    }

    public static void requestBundleId(final Support.Func1<String, Void> callback) {
        
        callback.run(Support.getContext().getApplicationContext().getPackageName());
    }
    
    public static void requestDeviceCapabilities(final Support.Func4<Integer, Integer, Integer, Integer, Void> callback) {
    
        // Each value starts at -1, which the callback receives whenever that value cannot be read.
        int total_ram = -1;
        int processors_amount = -1;
        int version = -1;
        int is_low_ram = -1;
    
        try {
    
            ActivityManager activityManager = (ActivityManager) Support.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
    
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long totalRam = memoryInfo.totalMem;
                // Bytes are converted to mebibytes by dividing by 1048576 (1024 × 1024). For
                // example, 4,294,967,296 bytes gives 4096. A non-positive reading stays -1.
                total_ram = totalRam > 0 ? ((int) (totalRam / 1048576L)) : -1;
    
                // 1 for a low-RAM device, 0 otherwise, and -1 when the activity service is
                // unavailable or throws.
                is_low_ram = activityManager.isLowRamDevice() ? 1 : 0;
            }
        } 
        catch (Throwable ignored) {}
    
        // Each read sits in its own try, so one failure leaves the other values intact.
        try {
            processors_amount = Runtime.getRuntime().availableProcessors();
        } 
        catch (Throwable ignored) {}
    
        try {
            version = Build.VERSION.SDK_INT;
        } 
        catch (Throwable ignored) {}
    
        callback.run(total_ram, processors_amount, version, is_low_ram);
    }

    public static void requestDeviceModel(final Support.Func1<String, Void> callback) {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        
        String deviceModel = null;
        if (manufacturer != null) {
            if (model != null) {
                // Avoids repeating the manufacturer when the model already starts with it, using a
                // case-sensitive check. For example, manufacturer "acme" with model "acme x1"
                // gives "Acme X1", while model "x1 pro" gives "Acme X1 Pro". When both are null
                // the callback receives null.
                if (model.startsWith(manufacturer)) {
                    deviceModel = requestDeviceModel_capitalize(model);
                } else {
                    deviceModel = requestDeviceModel_capitalize(manufacturer) + " " + requestDeviceModel_capitalize(model);
                }
            } else {
                deviceModel = requestDeviceModel_capitalize(manufacturer);
            }
        } else if (model != null) {
            deviceModel = requestDeviceModel_capitalize(model);
        }

        callback.run(deviceModel);
    }

    /**
     * Uppercases the first letter at the start and the first letter after any whitespace, and
     * leaves other characters unchanged. Non-letters do not clear the flag, so "3d view" becomes
     * "3D View". Null or empty input is returned as is.
     */
    private static String requestDeviceModel_capitalize(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        char[] arr = string.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    public static void requestGdprConsentString(final Support.Func1<String, Void> onRequestGdprConsentString) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Support.getContext());
        // The empty default sends a missing key to the null branch. A blank value also reports
        // null, while a non-blank one is passed on untrimmed.
        String consentString = sharedPreferences.getString("IABTCF_TCString", "");
        if (consentString != null && consentString.trim().length() > 0) {
            onRequestGdprConsentString.run(consentString);
        }
        else {
            onRequestGdprConsentString.run(null);
        }
    }

    public static void requestGpp(final Support.Func2<String, String, Void> onRequestGpp) {
        // We look for the preference keys IABGPP_HDR_GppString and IABGPP_GppSID;
        // string and collection values are both stringified.

        String gppString = null;
        String gppSid = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Support.getContext());
            // Reading through getAll lets a value of any stored type reach gppValueToString, where
            // a typed getter would throw ClassCastException for a non-string.
            Map<String, ?> rawValues = preferences.getAll();

            gppString = gppValueToString(rawValues.get("IABGPP_HDR_GppString"));
            gppSid = gppValueToString(rawValues.get("IABGPP_GppSID"));
        }
        catch (Throwable ignored) {
            // If there is any error, we'll just call with null values.
        }

        onRequestGpp.run(gppString, gppSid);
    }

    public static void requestOperatingSystem(final Support.Func1<String, Void> callback) {
        
        // Prefixes the platform release string, giving for example "Android 13".
        callback.run("Android " + Build.VERSION.RELEASE);
    }

    public static void requestScreenMetrics(final Support.Func3<Integer, Integer, Integer, Void> callback) {

        DisplayMetrics metrics = new DisplayMetrics();
        
        WindowManager windowManager = (WindowManager) Support.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager or default display, metrics keeps its freshly constructed
        // values and is passed to the callback as is.
        if (windowManager != null && windowManager.getDefaultDisplay() != null) {
            Display defaultDisplay = windowManager.getDefaultDisplay();
            defaultDisplay.getRealMetrics(metrics);
        }
        
        callback.run(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
    }

    public static void requestStorageDirectories(final Support.Func2<String, String, Void> callback) {

        String filesDirectory = null;
        String cacheDirectory = null;

        try {
            // These are the app's internal directories; each one is null if it cannot be resolved.
            File filesDir = Support.getContext().getFilesDir();
            if (filesDir != null) {
                filesDirectory = filesDir.getAbsolutePath();
            }
        } catch (Throwable t) {}

        // A separate try, so failing to read the files directory does not prevent reading the
        // cache directory.
        try {
            File cacheDir = Support.getContext().getCacheDir();
            if (cacheDir != null) {
                cacheDirectory = cacheDir.getAbsolutePath();
            }
        } catch (Throwable t) {}

        callback.run(filesDirectory, cacheDirectory);
    }

    public static void setAltetoSdkVersion(String aVersion) {
        ALTETO_SDK_VERSION = aVersion;
    }

    /**
     * Logs the call, then starts the activity from the given context. A null intent is dropped
     * after logging.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context aContext, Intent aIntent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (aIntent == null) {
            return;
        }
        aContext.startActivity(aIntent);
    }
}
