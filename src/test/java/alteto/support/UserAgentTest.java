/*
 * Checks two bindings that answer the engine under Robolectric: the user agent request answers the
 * WebView default user agent of the current activity. The advertising id request answers a
 * 36-character id, then 3 and null, and its line is awaited by prefix.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;

import android.webkit.WebSettings;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {
    @Rule
    public final Engine engine = new Engine();

    @Test
    public void userAgentIsTheWebViewDefault() throws Exception {
        bind_UserAgent.requestUserAgent("agent");
        engine.drain();

        assertEquals("bind_UserAgent.callN_StringVoid agent \""
                + WebSettings.getDefaultUserAgent(UnityPlayer.currentActivity) + "\"", engine.lines.get(0));
    }

    @Test
    public void advertisingIdIsAuthorized() throws Exception {
        bind_AdvertisingId.requestAdvertisingId("ad-id");

        String line = engine.await("bind_AdvertisingId.callN_StringIntegerStringVoid ad-id ");
        // The pattern allows only lowercase hex digits and dashes, 36 of them, for the id and
        // fixes every other part of the line.
        assertEquals(true, line.matches("bind_AdvertisingId.callN_StringIntegerStringVoid ad-id \"[0-9a-f-]{36}\" 3 null"));
    }
}
