package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alteto.bind.Support;
import alteto.unity.AltetoPlugin;

@RunWith(RobolectricTestRunner.class)
public class AltetoPluginTest {
    private Engine mEngine;

    @After
    public void tearDown() {
        if (mEngine != null) {
            mEngine.stop();
        }
    }

    @Test
    public void startBindsTheActivityAndAnswersOnTheNativeThread() throws Exception {
        mEngine = Engine.start();
        assertEquals(UnityPlayer.currentActivity, Support.getContext());

        bind_Native.requestOperatingSystem("cb-1");
        mEngine.drain();

        assertEquals("bind_Native.callN_StringVoid cb-1 \"Android 15\"", mEngine.lines.get(0));
        assertEquals("AltetoNative", mEngine.threads.get(0));
    }

    @Test
    public void startWithoutAnActivityBindsNothing() {
        Support.setContext(null);
        UnityPlayer.currentActivity = null;

        AltetoPlugin.initAlteto();

        assertNull(Support.getContext());
    }
}
