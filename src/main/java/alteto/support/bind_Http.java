/*
 * Bridges native code to Http.download and Http.sendHttpRequest. Each call moves onto the UI
 * thread, parses the request from a JSON string into a Map, and wraps the callback handle in a
 * Support.HObject. The result is returned to native code on the native thread: a download path as
 * a plain string, or a response Map serialized back to JSON.
 */
package alteto.support;

import alteto.bind.Support;

import java.util.Map;

class bind_Http {
    public bind_Http() {}

    /**
     * Receives the callback's handle address and the path reported by Http.download, null
     * included.
     */
    public static native void callN_StringVoid(
        String callback_java_hobj_,
        String downloadDataPath_jni_
    );

    /**
     * Posts itself when called off the UI thread, so any parse failure then happens during the
     * posted run and not in the caller.
     */
    public static void download(final String request_JS, final String toPath, final String callback) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    download(request_JS, toPath, callback);
                }
            });
            return;
        }

        // Convert the incoming parameters.
        final Map request = (Map) Support.fromJSONString(request_JS);
        final Support.HObject callback_java_hobj_ = callback == null ? null : new Support.HObject(callback);

        // Execute call.
        Http.download(request, toPath,
            // Callbacks
            callback == null ? null : new Support.Func1<String, Void>() {
                @Override
                public Void run(
                    final String downloadDataPath__jni_
                ) {
                    // Convert the returned values.
                    final String downloadDataPath_jni_ = downloadDataPath__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_StringVoid(
                                callback_java_hobj_.address,
                                downloadDataPath_jni_
                            );
                        }
                    });
                    // Done.
                    return null;
                }
            }
        );
    }

    /**
     * Despite the Map in its name, the response arrives here as a JSON string, because it is
     * serialized before it crosses to native code.
     */
    public static native void callN_MapVoid(
        String callback_java_hobj_,
        String response_jni_
    );

    public static class bind_Result {
        @SuppressWarnings("unused")
        Object value = null;

        private bind_Result() {}
    }

    /**
     * Works like download, but the result is a response map and not a file path.
     */
    public static void sendHttpRequest(final String request_JS, final String callback) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    sendHttpRequest(request_JS, callback);
                }
            });
            return;
        }

        // Convert the incoming parameters.
        final Map request = (Map) Support.fromJSONString(request_JS);
        final Support.HObject callback_java_hobj_ = callback == null ? null : new Support.HObject(callback);

        // Execute call.
        Http.sendHttpRequest(request,
            // Callbacks
            callback == null ? null : new Support.Func1<Map<String, Object>, Void>() {
                @Override
                public Void run(

                    final Map<String, Object> response__jni_
                ) {
                    // Convert the returned values.
                    final String response_jni_ = Support.toJSONString(response__jni_);
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_MapVoid(
                                callback_java_hobj_.address,
                                response_jni_
                            );
                        }
                    });
                    // Done.
                    return null;
                }
            }
        );
    }

}
