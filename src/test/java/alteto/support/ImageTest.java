/*
 * Loads an 800 by 400 red PNG from a loopback server through bind_Image and checks the callbacks,
 * the scaled bitmap, the lock that guards it and its release. A locked bitmap is recycled only
 * after it is unlocked. A second release, or a reuse of a bound id, fails.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alteto.support.image.ImageResource;
import alteto.support.resource.Resource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    @Rule
    public final Engine engine = new Engine();
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        Bitmap picture = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        mServer = Engine.serve(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/banner.png");
            // Only /banner.png is served; any other path gets a 404 with no body.
            Engine.answer(exchange, found ? 200 : 404, found ? png.toByteArray() : new byte[0]);
        });
    }

    @After
    public void tearDown() throws Exception {
        bind_Image.release(3, "teardown");
        bind_Image.release(4, "teardown");
        // Both ids the tests use are released after every test, whether they are bound or not.
        engine.drain();
        mServer.stop(0);
    }

    @Test
    public void imageLoadsScaledIntoTheFormatAskedForAndIsReleasedOnce() throws Exception {
        bind_Image.load(3, Engine.url(mServer, "/banner.png"), 256, 256, 1, "loaded", "ready", "warning", "error");

        assertEquals("bind_Image.callN_Void loaded", engine.await("bind_Image.callN_Void"));
        // Fitting 800 by 400 into a 256 by 256 box keeps the 2:1 ratio: the width is capped at 256
        // and the height becomes 128.
        assertEquals("bind_Image.callN_IntegerIntegerIntegerVoid ready 1 256 128",
                engine.await("bind_Image.callN_IntegerIntegerIntegerVoid"));
        // While id 3 is bound, making another resource with that id throws.
        assertThrows(RuntimeException.class, () -> new ImageResource(3, 256, 256));
        Bitmap bitmap = Resource.tryLockBitmap(3);
        // The format of 1 passed to load gives an RGB_565 bitmap.
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        // The bitmap stays locked until it is unlocked, so a second lock returns null instead of
        // waiting.
        assertNull(Resource.tryLockBitmap(3));
        Resource.unlockBitmap(3, true);
        assertNotNull(Resource.tryLockBitmap(3));
        // Loading into an id that is still bound throws at the call itself.
        assertThrows(RuntimeException.class,
                () -> bind_Image.load(3, Engine.url(mServer, "/banner.png"), 256, 256, 1, null, null, null, null));

        bind_Image.release(3, "released");
        bind_Image.release(3, "released");
        engine.drain();
        // The release leaves the bitmap alone while the test still holds its lock.
        assertFalse(bitmap.isRecycled());
        Resource.unlockBitmap(3, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Unlocking after the release lets the bitmap be recycled once the UI thread runs.
        assertTrue(bitmap.isRecycled());
        assertEquals("bind_Image.callN_BooleanStringVoid released 1 null", engine.lines.get(2));
        assertEquals("bind_Image.callN_BooleanStringVoid released 0 \"No image resource to release associated with resource id #3\"",
                engine.lines.get(3));
    }

    @Test
    public void failingUrlGivesANetworkError() throws Exception {
        String url = Engine.url(mServer, "/gone.png");
        bind_Image.load(4, url, 256, 256, 2, "loaded", "ready", "warning", "error");

        // A 404 produces the error callback with the url in its message and a trailing 1.
        assertEquals("bind_Image.callN_StringIntegerVoid error \"Failed to download bitmap from url: " + url + "\" 1",
                engine.await("bind_Image.callN_StringIntegerVoid"));
    }
}
