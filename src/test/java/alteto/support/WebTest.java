/*
 * Exercises the web binding for resource id 7 under Robolectric: HTML loaded with injected bridge
 * scripts, the loaded and ready callbacks, simulated clicks, the JavaScript bridge, exposure
 * updates, HTML capture, bitmap locking across render modes, page errors and release. The tests
 * reach the page through ShadowWebView and call the WebViewClient and WebChromeClient callbacks
 * themselves to stand for page events. Then they drain the engine and compare its lines. Render
 * mode and HTML capture are set without a resource id, so the render-mode test sets mode 0 again
 * at its end. tearDown releases id 7 after each test.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import alteto.support.resource.Resource;
import alteto.support.webview.WebResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @Rule
    public final Engine engine = new Engine();

    @After
    public void tearDown() throws Exception {
        bind_Web.release(7, "teardown");
        engine.drain();
    }

    /**
     * Loads the fixed page into id 7 with the given bitmap size; 320 by 160 acts as the view size,
     * as the click landing at 160, 40 for fractions 0.5, 0.25 shows.
     */
    private void load(int bitmapWidth, int bitmapHeight) {
        bind_Web.load(7, "https://ad.test/", "<html><head><title>ad</title></head><body>ad</body></html>", 0,
                bitmapWidth, bitmapHeight, 320, 160, 2,
                "loaded", "ready", "impression", "click", "destroyed", "warning", "error", "capture");
    }

    @Test
    public void pageRendersIntoTheBitmapAndTalksToTheEngine() throws Exception {
        // Both scripts are set before load, and the load puts each in its own script tag at the
        // start of head, bridge first, as the assertion shows.
        bind_Web.setAltetoBridgeJs("var bridge = 1;");
        bind_Web.setAltetoBridgeJsAddon("var addon = 2;");
        load(64, 32);
        engine.drain();
        WebView webView = Engine.find(UnityPlayer.currentActivity.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(webView);
        assertEquals("<html><head><script>var bridge = 1;</script><script>var addon = 2;</script><title>ad</title></head><body>ad</body></html>",
                page.getLastLoadDataWithBaseURL().data);

        // Calling onPageFinished by hand stands for the page finishing; loaded and then ready,
        // with 2 and the 64 by 32 bitmap size, follow in that order.
        page.getWebViewClient().onPageFinished(webView, "https://ad.test/");
        engine.drain();
        assertEquals("bind_Web.callN_Void loaded", engine.lines.get(0));
        assertEquals("bind_Web.callN_IntegerIntegerIntegerVoid ready 2 64 32", engine.lines.get(1));

        // The listener records the action, x and y of each event, so the click can be checked as
        // one down and one up at the same point.
        List<Integer> touches = new ArrayList<>();
        webView.setOnTouchListener((View view, MotionEvent event) -> {
            touches.add(event.getActionMasked());
            touches.add((int) event.getX());
            touches.add((int) event.getY());
            return true;
        });
        // Fractions of the 320 by 160 view: 0.5 of 320 is 160 and 0.25 of 160 is 40.
        bind_Web.click(7, 0.5, 0.25);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, 160, 40, MotionEvent.ACTION_UP, 160, 40), touches);

        // The bridge is the object registered under WebResource.JAVASCRIPT_INTERFACE; calling it
        // directly stands for the page's script calling it.
        WebResource.PageInterface bridge = (WebResource.PageInterface) page.getJavascriptInterface(WebResource.JAVASCRIPT_INTERFACE);
        bridge.impression("{\"placement\":\"home\"}");
        // open is reported through the click callback, carrying the URL.
        bridge.open("https://shop.test/");
        engine.drain();
        assertTrue(engine.printed("bind_Web.callN_StringVoid impression \"{\"placement\":\"home\"}\""));
        assertTrue(engine.printed("bind_Web.callN_StringVoid click \"https://shop.test/\""));

        // With 1920, 1080 and 0.25 the page is asked to set an exposure of 75.0; the guard in the
        // script makes the call a no-op on pages without altetoSetExposure.
        bind_Web.setVisibility(7, 1920, 1080, 0.25);
        assertEquals("window.altetoSetExposure && window.altetoSetExposure(75.0)", page.getLastEvaluatedJavascript());

        // With capture disabled, capture-1 gives only a warning and runs no script. After
        // enabling, capture-2 runs a script that sends the outer HTML back through the bridge's
        // htmlCapture.
        bind_Web.setHtmlCaptureEnabled(0);
        bind_Web.captureHtml(7, "capture-1");
        bind_Web.setHtmlCaptureEnabled(1);
        bind_Web.captureHtml(7, "capture-2");
        assertEquals("window.AltetoWebView.htmlCapture(\"capture-2\", document.documentElement.outerHTML)", page.getLastEvaluatedJavascript());
        // Calling htmlCapture stands for the script's answer; the capture line carries JSON with
        // id and html, the slash of the closing tag escaped by a backslash.
        bridge.htmlCapture("capture-2", "<html></html>");
        engine.drain();
        assertTrue(engine.printed("bind_Web.callN_StringVoid warning \"HTML capture is disabled, capture ignored: capture-1\""));
        assertTrue(engine.printed("bind_Web.callN_StringVoid capture \"{\"id\":\"capture-2\",\"html\":\"<html><\\/html>\"}\""));
    }

    /**
     * In mode 0, unlocking with true leaves nothing to lock until requestBitmapRender is called.
     * In mode 1, a frame can be locked again right after the unlock.
     */
    @Test
    public void renderModeOneRendersAgainOnceTheFrameWasUsed() throws Exception {
        load(64, 32);
        engine.drain();
        WebView webView = Engine.find(UnityPlayer.currentActivity.getWindow().getDecorView(), WebView.class);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://ad.test/");

        bind_Web.setRenderMode(0);
        assertNotNull(Resource.tryLockBitmap(7));
        Resource.unlockBitmap(7, true);
        engine.drain();
        assertNull(Resource.tryLockBitmap(7));
        bind_Web.requestBitmapRender(7);
        engine.drain();
        assertNotNull(Resource.tryLockBitmap(7));
        bind_Web.setRenderMode(1);
        Resource.unlockBitmap(7, true);
        engine.drain();
        assertNotNull(Resource.tryLockBitmap(7));
        // The last lock is released, and mode 0 is set again because the render mode is set
        // without a resource id and outlasts this test.
        Resource.unlockBitmap(7, false);
        bind_Web.setRenderMode(0);
    }

    @Test
    public void pageEventsReachTheEngine() throws Exception {
        // The availability answer, 1, comes first in the list below, before any page event.
        bind_Web.testWebviewAvailability("available");
        load(64, 32);
        WebView webView = Engine.find(UnityPlayer.currentActivity.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(webView);
        // A main-frame GET with a user gesture; shouldOverrideUrlLoading returns true for it and
        // reports the URL through click.
        WebResourceRequest navigation = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://shop.test/item"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, navigation));
        // A host lookup failure reaches error with its description and the number 1.
        page.getWebViewClient().onReceivedError(webView, navigation, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Only the WARNING message reaches the engine, as warning; the LOG one gives no line, as
        // the whole-list comparison below shows.
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("slow script", "ad.js", 3, ConsoleMessage.MessageLevel.WARNING));
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("loaded", "ad.js", 4, ConsoleMessage.MessageLevel.LOG));
        // A gone render process reports destroyed and takes the WebView out of its parent, as the
        // null parent check shows.
        page.getWebViewClient().onRenderProcessGone(webView, null);
        engine.drain();

        // The list is compared whole; loaded and ready are absent because onPageFinished is never
        // called in this test.
        assertEquals(List.of(
                "bind_Web.callN_BooleanVoid available 1",
                "bind_Web.callN_StringVoid click \"https://shop.test/item\"",
                "bind_Web.callN_StringIntegerVoid error \"net::ERR_NAME_NOT_RESOLVED\" 1",
                "bind_Web.callN_StringVoid warning \"slow script\"",
                "bind_Web.callN_Void destroyed"), engine.lines);
        assertNull(webView.getParent());
    }

    @Test
    public void anotherBitmapSizeThrowsAndReleaseAnswersOnce() throws Exception {
        load(64, 32);
        // A second load for id 7 with another bitmap size, 64 by 64, throws.
        assertThrows(RuntimeException.class, () -> load(64, 64));

        // The first release reports destroyed, then 1 and null; the second finds no resource for
        // id 7 and answers 0 with a message.
        bind_Web.release(7, "released");
        bind_Web.release(7, "released");
        engine.drain();
        assertEquals("bind_Web.callN_Void destroyed", engine.lines.get(0));
        assertEquals("bind_Web.callN_BooleanStringVoid released 1 null", engine.lines.get(1));
        assertEquals("bind_Web.callN_BooleanStringVoid released 0 \"No web resource to release associated with resource id #7\"", engine.lines.get(2));
    }
}
