/*
 * Runs HTTP requests described by maps on a thread pool and posts each answer to the UI thread
 * through answer. open turns a request map into an HttpURLConnection, with the body already
 * written. sendHttpRequest then reads the status, headers and body into a result map, while
 * download streams a 2xx body into a file. Both disconnect the connection in a finally block and
 * post one answer after it, whether the request succeeded or failed; a null callback still runs
 * the request but posts nothing.
 */
package alteto.support;

import android.text.TextUtils;

import alteto.bind.Support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests given as maps: url, method (GET by default), headers, body (sent as UTF-8) and
 * timeout (seconds). The work runs off the UI thread, and every answer is posted back to it.
 */
public class Http {

    /**
     * A cached pool gives each waiting request a thread of its own, so one slow request does not
     * hold up the rest.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Answers status, headers and body (the error body for 4xx and 5xx); when no answer came, the
     * status is 0 and error says why.
     */
    public static void sendHttpRequest(final Map request, final Support.Func1<Map<String, Object>, Void> callback) {
        sExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final Map<String, Object> response = new HashMap<>();
                HttpURLConnection connection = null;
                try {
                    connection = open(request);
                    // getResponseCode sends the request and waits for the answer, so connection
                    // and read timeouts surface here as exceptions.
                    int status = connection.getResponseCode();
                    Map<String, Object> headers = new HashMap<>();
                    // Each header name maps to a list of values, joined into one string: two
                    // values "a=1" and "b=2" become "a=1, b=2".
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        // The status line is listed under a null name.
                        if (header.getKey() != null) {
                            headers.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                        }
                    }
                    // For 4xx and 5xx, getInputStream throws, so the body is read from
                    // getErrorStream; that stream can be null when the server sent no body, and
                    // the body is then the empty string.
                    InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (body != null) {
                        copy(body, bytes);
                    }
                    response.put("status", status);
                    response.put("headers", headers);
                    // The body is decoded as UTF-8 whatever charset the server declared.
                    response.put("body", new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                } catch (Throwable t) {
                    // Clearing keeps the failure answer to exactly status 0 and error, with no
                    // keys from a partly read answer.
                    response.clear();
                    response.put("status", 0);
                    response.put("error", String.valueOf(t));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The answer is posted only after disconnect, so the callback never sees a
                // connection still in use.
                answer(callback, response);
            }
        });
    }

    /**
     * Writes the body of a 2xx answer to toPath, making its folders, and answers toPath; any other
     * outcome answers null and leaves no partial file.
     */
    public static void download(final Map request, final String toPath, final Support.Func1<String, Void> callback) {
        sExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Stays null for a non-2xx status or any failure, which is what the callback then
                // receives.
                String downloadedPath = null;
                File file = new File(toPath);
                // Marks that the file may have been created or truncated. Only after that does a
                // failure delete it, so a failed connection leaves any file already at toPath
                // untouched.
                boolean writing = false;
                HttpURLConnection connection = null;
                try {
                    connection = open(request);
                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        File folder = file.getParentFile();
                        if (folder != null) {
                            // The result of mkdirs is not checked; if the folders can't be made,
                            // FileOutputStream throws and the answer is null.
                            folder.mkdirs();
                        }
                        writing = true;
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            copy(in, out);
                        } finally {
                            // Closing in finally releases the file before the catch tries to
                            // delete it.
                            out.close();
                        }
                        downloadedPath = toPath;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (writing) {
                        file.delete();
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                answer(callback, downloadedPath);
            }
        });
    }

    /**
     * Posting makes every callback run on the UI thread, whichever pool thread finished the work.
     */
    private static <T> void answer(final Support.Func1<T, Void> callback, final T value) {
        if (callback == null) {
            return;
        }
        Support.getUIThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                callback.run(value);
            }
        });
    }

    /**
     * The input stream is closed here but the output is not; each caller closes its own output.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        in.close();
    }

    private static HttpURLConnection open(Map request) throws IOException {
        // This IOException is caught like any network failure: sendHttpRequest answers status 0
        // with this message, and download answers null.
        if (request == null || request.get("url") == null) {
            throw new IOException("The request has no url");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.get("url").toString()).openConnection();
        Object method = request.get("method");
        connection.setRequestMethod(method == null ? "GET" : method.toString());
        Object timeout = request.get("timeout");
        if (timeout instanceof Number) {
            // Seconds become milliseconds, rounded: 2.5 gives 2500. A timeout that is not a
            // Number, such as the string "5", is ignored and the defaults stay.
            int timeoutMs = (int) Math.round(((Number) timeout).doubleValue() * 1000.0);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
        }
        Object headers = request.get("headers");
        if (headers instanceof Map) {
            for (Map.Entry<?, ?> header : ((Map<?, ?>) headers).entrySet()) {
                // Keys and values pass through String.valueOf, so a number header value is sent as
                // its text.
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        Object body = request.get("body");
        if (body != null) {
            // Getting the output stream connects, so the method, timeouts and headers must all be
            // set before this point.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // Any body object is sent as the UTF-8 bytes of its toString.
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        return connection;
    }
}
