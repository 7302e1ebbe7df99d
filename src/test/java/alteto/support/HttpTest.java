/*
 * Exercises bind_Http requests and downloads against a loopback server that records each request's
 * method, X-Game header and body. The server answers /missing with a 404 and every other path with
 * a 201, a header and UTF-8 text. The request goes in as JSON and comes back through the callback
 * as a printed map, which answer parses back into JSON; downloads report either the saved path or
 * null.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule
    public final Engine engine = new Engine();
    private HttpServer mServer;
    private String mRequest;

    @Before
    public void setUp() throws Exception {
        mServer = Engine.serve(exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // This is written on the server's thread for each request, so it holds the most recent
            // request.
            mRequest = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + body;
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // The 404 still carries a body, which the answer map is expected to pass on.
                Engine.answer(exchange, 404, "no such file".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().add("X-Answer", "yes");
            Engine.answer(exchange, 201, "created é".getBytes(StandardCharsets.UTF_8));
        });
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private static JSONObject answer(String line, String prefix) throws Exception {
        // The map argument is printed in quotes after the callback id, so the prefix must be
        // followed by a quote and the line must end with one; both are cut off before parsing.
        assertTrue(line, line.startsWith(prefix + "\""));
        return new JSONObject(line.substring(prefix.length() + 1, line.length() - 1));
    }

    @Test
    public void requestAndAnswerCrossAsJson() throws Exception {
        bind_Http.sendHttpRequest("{\"url\":\"" + Engine.url(mServer, "/score") + "\",\"method\":\"PUT\","
                + "\"headers\":{\"X-Game\":\"tiles\"},\"body\":\"level=3\",\"timeout\":5}", "answer");

        // await returns the first printed line with this prefix, whatever order the answers arrive
        // in.
        JSONObject answer = answer(engine.await("bind_Http.callN_MapVoid answer "), "bind_Http.callN_MapVoid answer ");
        assertEquals("PUT tiles level=3", mRequest);
        assertEquals(201, answer.getInt("status"));
        // The key arrives as X-answer because the JDK server's header map stores names with only
        // the first letter in upper case.
        assertEquals("yes", answer.getJSONObject("headers").getString("X-answer"));
        // The é survives the round trip only if the body is read as UTF-8.
        assertEquals("created é", answer.getString("body"));
        assertFalse(answer.has("error"));
    }

    @Test
    public void noAnswerGivesStatusZeroWithAnError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening on it, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        bind_Http.sendHttpRequest("{\"url\":\"http://127.0.0.1:" + closedPort + "/\"}", "refused");
        // A request with no url is still answered through the callback, with status 0 and an
        // error.
        bind_Http.sendHttpRequest("{\"method\":\"GET\"}", "no-url");
        bind_Http.sendHttpRequest("{\"url\":\"" + Engine.url(mServer, "/missing") + "\"}", "missing");

        JSONObject refused = answer(engine.await("bind_Http.callN_MapVoid refused "), "bind_Http.callN_MapVoid refused ");
        JSONObject noUrl = answer(engine.await("bind_Http.callN_MapVoid no-url "), "bind_Http.callN_MapVoid no-url ");
        JSONObject missing = answer(engine.await("bind_Http.callN_MapVoid missing "), "bind_Http.callN_MapVoid missing ");
        assertEquals(0, refused.getInt("status"));
        assertTrue(refused.getString("error"), refused.getString("error").contains("Connect"));
        assertEquals(0, noUrl.getInt("status"));
        assertTrue(noUrl.getString("error").contains("no url"));
        // An HTTP error status is passed on as it is, with its body, while a failed connection
        // gives status 0.
        assertEquals(404, missing.getInt("status"));
        assertEquals("no such file", missing.getString("body"));
    }

    @Test
    public void downloadWritesTheBodyOnlyForASuccess() throws Exception {
        // Nothing here creates downloads/ads, so the download itself has to make those folders for
        // offer.txt to be written.
        File folder = new File(UnityPlayer.currentActivity.getCacheDir(), "downloads/ads");
        String saved = new File(folder, "offer.txt").getAbsolutePath();
        String missing = new File(folder, "missing.txt").getAbsolutePath();
        bind_Http.download("{\"url\":\"" + Engine.url(mServer, "/offer") + "\"}", saved, "saved");
        bind_Http.download("{\"url\":\"" + Engine.url(mServer, "/missing") + "\"}", missing, "missing");

        assertEquals("bind_Http.callN_StringVoid saved \"" + saved + "\"", engine.await("bind_Http.callN_StringVoid saved "));
        // A 404 answers null instead of a path, and no file is left at that path.
        assertEquals("bind_Http.callN_StringVoid missing null", engine.await("bind_Http.callN_StringVoid missing "));
        assertEquals("created é", new String(Files.readAllBytes(new File(saved).toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(missing).exists());
    }
}
