/*
 * Bridges native code to AdvertisingId.requestAdvertisingId. The request is always made on the UI
 * thread. The callback's string handle is wrapped in a Support.HObject, and the result is sent
 * back through a native method on the native thread.
 */
package alteto.support;

import alteto.bind.Support;

class bind_AdvertisingId {
    public bind_AdvertisingId() {}

    public static native void callN_StringIntegerStringVoid(
        String callback_java_hobj_,
        String advertisingId_jni_,
        int trackingAuthStatus_jni_,
        String errorString_jni_
    );

    public static class bind_Result {
        @SuppressWarnings("unused")
        Object value = null;

        private bind_Result() {}
    }

    /**
     * Runs synchronously only when already on the UI thread. Otherwise it posts itself and returns
     * right away, so the caller never waits for the result.
     */
    public static void requestAdvertisingId(final String callback) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The re-entered call now runs on the UI thread, so the thread check passes
                    // and the request is made.
                    requestAdvertisingId(callback);
                }
            });
            return;
        }

        // Convert the incoming parameters.
        final Support.HObject callback_java_hobj_ = callback == null ? null : new Support.HObject(callback);

        // Execute call.
        AdvertisingId.requestAdvertisingId(
            // Callbacks
            callback == null ? null : new Support.Func3<String, Integer, String, Void>() {
                @Override
                public Void run(
                    final String advertisingId__jni_,
                    final Integer trackingAuthStatus__jni_,
                    final String errorString__jni_
                ) {
                    // Convert the returned values.
                    final String advertisingId_jni_ = advertisingId__jni_;
                    // The boxed status must be non-null, because unboxing a null Integer throws
                    // NullPointerException.
                    final int trackingAuthStatus_jni_ = trackingAuthStatus__jni_;
                    final String errorString_jni_ = errorString__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_StringIntegerStringVoid(
                                callback_java_hobj_.address,
                                advertisingId_jni_,
                                trackingAuthStatus_jni_,
                                errorString_jni_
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
