/*
 * Checks the device, app, consent and network facts that bind_Native reports, each through a
 * callback line, with the facts set up through Robolectric shadows. Answers arrive in the order
 * they were asked, so whole lists of lines are compared. It also checks that the SDK version is
 * readable from another thread and that openUrl starts a view intent.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    @Rule
    public final Engine engine = new Engine();

    @Test
    public void sdkVersionSetIsReadFromTheEngineThread() throws Exception {
        bind_Native.setAltetoSdkVersion("2.1.0");

        assertEquals("2.1.0", Engine.fromEngineThread(bind_Native::getALTETO_SDK_VERSION));
        // The read still succeeds when the calling thread is interrupted once while it waits for
        // the UI thread.
        assertEquals("2.1.0", Engine.fromEngineThread(bind_Native::getALTETO_SDK_VERSION, true));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceAndAppFacts() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung galaxy s24");
        // The build values are read when the request is made, not when the native thread answers:
        // they change before the drain, yet model-1 still gets the first pair.
        bind_Native.requestDeviceModel("model-1");
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("pixel fold");
        // A model that already starts with the maker's name is used alone; otherwise the maker is
        // put in front. In both cases each word is capitalised.
        bind_Native.requestDeviceModel("model-2");
        ShadowBuild.setVersionRelease("15");
        bind_Native.requestOperatingSystem("os");
        Context context = UnityPlayer.currentActivity;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4294967296 bytes is 4096 MiB, the first value on the capabilities line.
        memory.totalMem = 4294967296L;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The low-RAM flag is reported as the last value, 1.
        shadowOf(context.getSystemService(ActivityManager.class)).setIsLowRamDevice(true);
        bind_Native.requestDeviceCapabilities("capabilities");
        bind_Native.requestScreenMetrics("screen");
        bind_Native.requestBundleId("bundle");
        bind_Native.requestStorageDirectories("storage");
        engine.drain();

        assertEquals(List.of(
                "bind_Native.callN_StringVoid model-1 \"Samsung Galaxy S24\"",
                "bind_Native.callN_StringVoid model-2 \"Google Pixel Fold\"",
                "bind_Native.callN_StringVoid os \"Android 15\"",
                "bind_Native.callN_IntegerIntegerIntegerIntegerVoid capabilities 4096 "
                        + Runtime.getRuntime().availableProcessors() + " 35 1",
                "bind_Native.callN_IntegerIntegerIntegerVoid screen 720 1280 320",
                "bind_Native.callN_StringVoid bundle \"org.robolectric.default\"",
                "bind_Native.callN_StringStringVoid storage \"" + context.getFilesDir().getAbsolutePath()
                        + "\" \"" + context.getCacheDir().getAbsolutePath() + "\""), engine.lines);
    }

    @Test
    public void consentStrings() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        preferences.edit().putString("IABTCF_TCString", "CPzHq4APzHq4AAHABBENAUEAAAAAAAAAAAAAAAAAAAAA").commit();
        bind_Native.requestGdprConsentString("tcf-1");
        // A value made only of spaces is reported as null.
        preferences.edit().putString("IABTCF_TCString", "  ").commit();
        bind_Native.requestGdprConsentString("tcf-2");
        // The GPP section ids are joined with underscores in the reply, here giving 2_7.
        preferences.edit().putString("IABGPP_HDR_GppString", "DBABMA~CPzHq4APzHq4AAHABBENAUEAAAAAAAAAAAAAAAAAAAAA")
                .putStringSet("IABGPP_GppSID", Set.of("2", "7")).commit();
        bind_Native.requestGpp("gpp");
        engine.drain();

        assertEquals(List.of(
                "bind_Native.callN_StringVoid tcf-1 \"CPzHq4APzHq4AAHABBENAUEAAAAAAAAAAAAAAAAAAAAA\"",
                "bind_Native.callN_StringVoid tcf-2 null",
                "bind_Native.callN_StringStringVoid gpp \"DBABMA~CPzHq4APzHq4AAHABBENAUEAAAAAAAAAAAAAAAAAAAAA\" \"2_7\""),
                engine.lines);
    }

    @Test
    public void connectionTypeIsCheckedAgainEveryFewSeconds() throws Exception {
        ConnectivityManager connectivity = UnityPlayer.currentActivity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        bind_Native.detectMobileConnection("connection");
        // The first check sees the Wi-Fi transport and reports 0.
        engine.drain();
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        // 2490 ms of UI-thread time is enough for the next check to run and report the cellular
        // transport as 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2490));
        engine.drain();

        assertEquals(List.of("bind_Native.callN_BooleanVoid connection 0", "bind_Native.callN_BooleanVoid connection 1"),
                engine.lines);
    }

    @Test
    public void openUrlStartsAViewIntent() {
        bind_Native.openUrl("https://offer.test/deal?id=3");

        // The view intent is started within the call, with no drain needed.
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://offer.test/deal?id=3", intent.getDataString());
    }
}
