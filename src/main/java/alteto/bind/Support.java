package alteto.bind;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shared plumbing of the bind classes: callback types, the handle of a native callback, the bound
 * context, the UI thread, the native thread and the JSON that crosses the JNI boundary as text.
 */
public class Support {

    public interface Func0<R> {
        R run();
    }

    public interface Func1<P1, R> {
        R run(P1 p1);
    }

    public interface Func2<P1, P2, R> {
        R run(P1 p1, P2 p2);
    }

    public interface Func3<P1, P2, P3, R> {
        R run(P1 p1, P2 p2, P3 p3);
    }

    public interface Func4<P1, P2, P3, P4, R> {
        R run(P1 p1, P2 p2, P3 p3, P4 p4);
    }

    /**
     * Handle of a native callback: the engine addresses its answer by this string.
     */
    public static class HObject {
        public final String address;

        public HObject(String address) {
            this.address = address;
        }
    }

    /**
     * Value handed from the UI thread to a caller that waits on this object until resolved.
     */
    public static class BindResult {
        public Object value = null;
        public boolean resolved = false;
    }

    private static Context sContext;
    /**
     * Built when the class loads and bound to the main looper, so a post from any thread runs on
     * the UI thread.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());
    private static Handler sNativeThreadHandler;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Handler getUIThreadHandler() {
        return sUIThreadHandler;
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void setNativeThreadHandler(Handler handler) {
        sNativeThreadHandler = handler;
    }

    public static void runInNativeThread(Runnable runnable) {
        // Precondition: setNativeThreadHandler has been called; until then the handler is null.
        sNativeThreadHandler.post(runnable);
    }

    /**
     * A JSON object becomes a Map and an array a List, at every depth; other values stay as
     * org.json gives them, and JSON null becomes null. Text that isn't JSON gives null.
     */
    public static Object fromJSONString(String json) {
        if (json == null) {
            return null;
        }
        try {
            // Only the first JSON value in the text is parsed; malformed text throws and yields
            // null.
            return fromJSON(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Object fromJSON(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Recursion converts nested objects and arrays too, e.g. {"a":[1,{"b":2}]} gives a
                // Map holding a List holding a Map.
                map.put(key, fromJSON(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a sentinel object, so it is compared by identity.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Maps, collections and arrays become JSON objects and arrays; a string is quoted.
     */
    public static String toJSONString(Object value) {
        // wrap turns null into JSONObject.NULL, which prints as null.
        Object json = JSONObject.wrap(value);
        if (json instanceof String) {
            // A string comes back from wrap unchanged, so it is quoted and escaped here: hi
            // becomes "hi".
            return JSONObject.quote((String) json);
        }
        // JSONObject and JSONArray print as compact JSON; numbers and booleans print as they are.
        return String.valueOf(json);
    }
}
