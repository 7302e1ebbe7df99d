/*
 * Requests the user agent string from UserAgent on the UI thread and returns it to a callback
 * handle through the native callN_StringVoid. Off the UI thread the call is posted and repeated
 * there. A null callback gives a null listener; otherwise the String is queued through
 * Support.runInNativeThread with the handle's Support.HObject address.
 */
package alteto.support;

import alteto.bind.Support;

class bind_UserAgent {

    public static class bind_Result {
        Object value = null;

        private bind_Result() {
        }
    }

    public bind_UserAgent() {
    }

    /**
     * Native entry point that receives the callback address and the user agent String unchanged,
     * so the String may be null.
     */
    public native static void callN_StringVoid(String address, String p1);

    public static void requestUserAgent(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_UserAgent.requestUserAgent(callback);
                    }
                });
                return;
            }

            final Support.Func1<String, Void> listener;
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func1<String, Void>() {
                    @Override
                    public Void run(final String _p1) {
                        final String _p1_jni_ = _p1;
                        // The listener returns before the native callback runs.
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_UserAgent.callN_StringVoid(hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            UserAgent.requestUserAgent(listener);
    }
}
