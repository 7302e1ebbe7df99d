package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import alteto.support.webview.WebResource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private Engine mEngine;

    @Before
    public void setUp() {
        mEngine = Engine.start();
    }

    @After
    public void tearDown() throws Exception {
        bind_Web.release(7, "teardown");
        mEngine.drain();
        mEngine.stop();
    }

    private void load(int bitmapWidth, int bitmapHeight) {
        bind_Web.load(7, "https://ad.test/", "<html><head><title>ad</title></head><body>ad</body></html>", 0,
                bitmapWidth, bitmapHeight, 320, 160, 2,
                "loaded", "ready", "impression", "click", "destroyed", "warning", "error", "capture");
    }

    @Test
    public void pageRendersIntoTheBitmapAndTalksToTheEngine() throws Exception {
        bind_Web.setAltetoBridgeJs("var bridge = 1;");
        bind_Web.setAltetoBridgeJsAddon("var addon = 2;");
        load(64, 32);
        mEngine.drain();
        WebView webView = Engine.find(UnityPlayer.currentActivity.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(webView);
        assertEquals("<html><head><script>var bridge = 1;</script><script>var addon = 2;</script><title>ad</title></head><body>ad</body></html>",
                page.getLastLoadDataWithBaseURL().data);

        page.getWebViewClient().onPageFinished(webView, "https://ad.test/");
        mEngine.drain();
        assertEquals("bind_Web.callN_Void loaded", mEngine.lines.get(0));
        assertEquals("bind_Web.callN_IntegerIntegerIntegerVoid ready 2 64 32", mEngine.lines.get(1));

        List<Integer> touches = new ArrayList<>();
        webView.setOnTouchListener((View view, MotionEvent event) -> {
            touches.add(event.getActionMasked());
            touches.add((int) event.getX());
            touches.add((int) event.getY());
            return true;
        });
        bind_Web.click(7, 0.5, 0.25);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, 160, 40, MotionEvent.ACTION_UP, 160, 40), touches);

        WebResource.PageInterface bridge = (WebResource.PageInterface) page.getJavascriptInterface(WebResource.JAVASCRIPT_INTERFACE);
        bridge.impression("{\"placement\":\"home\"}");
        bridge.open("https://shop.test/");
        mEngine.drain();
        assertTrue(mEngine.printed("bind_Web.callN_StringVoid impression \"{\"placement\":\"home\"}\""));
        assertTrue(mEngine.printed("bind_Web.callN_StringVoid click \"https://shop.test/\""));

        bind_Web.setVisibility(7, 1920, 1080, 0.25);
        assertEquals("window.altetoSetExposure && window.altetoSetExposure(75.0)", page.getLastEvaluatedJavascript());

        bind_Web.setHtmlCaptureEnabled(0);
        bind_Web.captureHtml(7, "capture-1");
        bind_Web.setHtmlCaptureEnabled(1);
        bind_Web.captureHtml(7, "capture-2");
        assertEquals("window.AltetoWebView.htmlCapture(\"capture-2\", document.documentElement.outerHTML)", page.getLastEvaluatedJavascript());
        bridge.htmlCapture("capture-2", "<html></html>");
        mEngine.drain();
        assertTrue(mEngine.printed("bind_Web.callN_StringVoid warning \"HTML capture is disabled, capture ignored: capture-1\""));
        assertTrue(mEngine.printed("bind_Web.callN_StringVoid capture \"{\"id\":\"capture-2\",\"html\":\"<html><\\/html>\"}\""));
    }

    @Test
    public void anotherBitmapSizeThrowsAndReleaseAnswersOnce() throws Exception {
        load(64, 32);
        assertThrows(RuntimeException.class, () -> load(64, 64));

        bind_Web.release(7, "released");
        bind_Web.release(7, "released");
        mEngine.drain();
        assertEquals("bind_Web.callN_Void destroyed", mEngine.lines.get(0));
        assertEquals("bind_Web.callN_BooleanStringVoid released 1 null", mEngine.lines.get(1));
        assertEquals("bind_Web.callN_BooleanStringVoid released 0 \"No web resource to release associated with resource id #7\"", mEngine.lines.get(2));
    }
}
