/*
 * Checks that starting the plug-in binds Unity's current activity as the shared context and that
 * native requests are answered on the AltetoNative thread. It also checks that a start with no
 * activity leaves the context unset.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alteto.bind.Support;
import alteto.unity.AltetoPlugin;

@RunWith(RobolectricTestRunner.class)
public class AltetoPluginTest {
    @Rule
    public final Engine engine = new Engine();

    @Test
    public void startBindsTheActivityAndAnswersOnTheNativeThread() throws Exception {
        assertEquals(UnityPlayer.currentActivity, Support.getContext());

        bind_Native.requestOperatingSystem("cb-1");
        // drain runs the UI thread's pending work and then waits for the native thread, so the
        // reply is printed before the asserts run.
        engine.drain();

        assertEquals("bind_Native.callN_StringVoid cb-1 \"Android 15\"", engine.lines.get(0));
        assertEquals("AltetoNative", engine.threads.get(0));
    }

    @Test
    public void startWithoutAnActivityBindsNothing() {
        Support.setContext(null);
        UnityPlayer.currentActivity = null;

        AltetoPlugin.initAlteto();

        assertNull(Support.getContext());
    }
}
