/*
 * Bridges static calls, which carry string callback handles and primitive arguments, to the Native
 * class, and runs that work on the UI thread. Each forwarding method checks Support.isUIThread.
 * Off that thread it posts a Runnable that repeats the same call and returns at once, so the
 * caller gets no result and the work happens later. On the UI thread, a non-null callback handle
 * is wrapped in a Support.HObject and turned into a typed listener. When Native invokes that
 * listener, its arguments become primitives and go through Support.runInNativeThread to a matching
 * native callN_ method. getALTETO_SDK_VERSION is the only method here that returns a value, and it
 * blocks a non-UI caller until the UI thread has read it.
 */
package alteto.support;

import alteto.bind.Support;

/**
 * Package-private, so only code in alteto.support can call these forwarding methods directly.
 */
class bind_Native {

    /**
     * Holder type with a private constructor, so only this class can create one;
     * getALTETO_SDK_VERSION uses Support.BindResult instead.
     */
    public static class bind_Result {
        Object value = null;

        private bind_Result() {
        }
    }

    /**
     * Every member is static, so an instance made with this constructor carries no state.
     */
    public bind_Native() {
    }

    /**
     * Asks Native to detect the mobile connection and report a Boolean to the callback handle. A
     * null callback gives a null listener, so nothing is reported back.
     */
    public static void detectMobileConnection(final String callback) {
            // Off the UI thread the request is re-queued instead of run here. If the handler runs
            // the repeated call on the UI thread, isUIThread is then true and the call takes the
            // direct path instead of posting again.
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.detectMobileConnection(callback);
                    }
                });
                return;
            }

            final Support.Func1<Boolean, Void> listener;
            // The handle is wrapped once, before the listener exists, so each later invocation of
            // the listener reports to the same HObject address. The null check below guarantees
            // hobj is non-null whenever the listener can run.
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func1<Boolean, Void>() {
                    @Override
                    public Void run(final Boolean _p1) {
                        // Encodes the result for JNI, so true becomes 1 and false becomes 0. A
                        // null Boolean would throw NullPointerException here while unboxing,
                        // before anything is queued.
                        final int _p1_jni_ = _p1 ? 1 : 0;
                        // The native callback is not invoked on the thread that calls the
                        // listener. It is handed to Support.runInNativeThread, and the listener
                        // returns null straight away.
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_BooleanVoid(hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            // Reached only on the UI thread, and listener is null when no callback was given.
            Native.detectMobileConnection(listener);
    }

    /**
     * Returns the version string. On the UI thread it reads Native.ALTETO_SDK_VERSION directly; on
     * any other thread it queues the read and blocks until it has run.
     */
    public static String getALTETO_SDK_VERSION() {
        if (!Support.isUIThread()) {
            // Read on the UI thread and block the caller until the value is available
            final Support.BindResult result = new Support.BindResult();
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The task holds the result lock while it reads and publishes. The caller's
                    // check of resolved and its wait therefore cannot interleave with the update
                    // and miss the notify.
                    synchronized (result) {
                        try {
                            // This recursive call runs on the UI thread, so it takes the direct
                            // field read at the end of the method instead of posting again.
                            result.value = bind_Native.getALTETO_SDK_VERSION();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // resolved is set even when the read threw, so the waiting caller is still
                        // released. In that case value keeps whatever BindResult started with.
                        result.resolved = true;
                        result.notifyAll();
                    }
                }
            });
            synchronized (result) {
                // If the task already ran before the caller took the lock, the wait is skipped;
                // otherwise the caller waits until the task has run.
                while (!result.resolved)
                    try {
                        // An interrupt is printed and swallowed, and the caller waits again.
                        result.wait();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
            }
            // Only the String from the recursive read, or the initial value of BindResult.value,
            // can be here when resolved is true.
            return (String) result.value;
        }
        // The UI thread reads the static field with no queueing and no locking.
        return Native.ALTETO_SDK_VERSION;
    }

    /**
     * Opens the given url through Native.openUrl on the UI thread. Off that thread the call is
     * queued and returns before the url is handled.
     */
    public static void openUrl(final String url) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.openUrl(url);
                    }
                });
                return;
            }
            Native.openUrl(url);
    }

    /**
     * Requests the bundle id. Native reports a String, which is forwarded unchanged, including
     * null, to callN_StringVoid with the callback's address.
     */
    public static void requestBundleId(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestBundleId(callback);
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
                        // Copied into a final local so the queued Runnable sends exactly the value
                        // the listener received.
                        final String _p1_jni_ = _p1;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_StringVoid(hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestBundleId(listener);
    }

    /**
     * Requests device capabilities. Native reports four Integers, and each is unboxed to int
     * before anything is queued, so none of them may be null.
     */
    public static void requestDeviceCapabilities(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestDeviceCapabilities(callback);
                    }
                });
                return;
            }

            final Support.Func4<Integer, Integer, Integer, Integer, Void> listener;
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func4<Integer, Integer, Integer, Integer, Void>() {
                    @Override
                    public Void run(final Integer _p1, final Integer _p2, final Integer _p3, final Integer _p4) {
                        final int _p1_jni_ = _p1;
                        final int _p2_jni_ = _p2;
                        final int _p3_jni_ = _p3;
                        final int _p4_jni_ = _p4;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                // All four ints were fixed in final locals beforehand and keep
                                // their order. For example, a report of (1, 2, 3, 4) arrives as
                                // (address, 1, 2, 3, 4).
                                bind_Native.callN_IntegerIntegerIntegerIntegerVoid(hobj.address, _p1_jni_, _p2_jni_, _p3_jni_, _p4_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestDeviceCapabilities(listener);
    }

    /**
     * Requests the device model over the same single-String path that requestBundleId uses, ending
     * in callN_StringVoid.
     */
    public static void requestDeviceModel(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestDeviceModel(callback);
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
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_StringVoid(hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestDeviceModel(listener);
    }

    /**
     * Requests the GDPR consent string. The String goes back unchanged through callN_StringVoid to
     * this call's own callback address.
     */
    public static void requestGdprConsentString(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestGdprConsentString(callback);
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
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_StringVoid(hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestGdprConsentString(listener);
    }

    /**
     * Requests GPP data. Native reports two Strings, which go to callN_StringStringVoid in the
     * order received, with null values passed through as they are.
     */
    public static void requestGpp(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestGpp(callback);
                    }
                });
                return;
            }

            final Support.Func2<String, String, Void> listener;
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func2<String, String, Void>() {
                    @Override
                    public Void run(final String _p1, final String _p2) {
                        final String _p1_jni_ = _p1;
                        final String _p2_jni_ = _p2;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_StringStringVoid(hobj.address, _p1_jni_, _p2_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestGpp(listener);
    }

    /**
     * Requests the operating system name over the single-String path shared with the bundle id,
     * device model and consent string requests.
     */
    public static void requestOperatingSystem(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestOperatingSystem(callback);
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
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_StringVoid(hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestOperatingSystem(listener);
    }

    /**
     * Requests screen metrics. Native reports three Integers, which are unboxed to int, so a null
     * one throws NullPointerException in the listener before anything is queued.
     */
    public static void requestScreenMetrics(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestScreenMetrics(callback);
                    }
                });
                return;
            }

            final Support.Func3<Integer, Integer, Integer, Void> listener;
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func3<Integer, Integer, Integer, Void>() {
                    @Override
                    public Void run(final Integer _p1, final Integer _p2, final Integer _p3) {
                        final int _p1_jni_ = _p1;
                        final int _p2_jni_ = _p2;
                        final int _p3_jni_ = _p3;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_IntegerIntegerIntegerVoid(hobj.address, _p1_jni_, _p2_jni_, _p3_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestScreenMetrics(listener);
    }

    /**
     * Requests storage directories as two Strings. They reach the same native entry point as
     * requestGpp, and only the HObject address differs between the two uses.
     */
    public static void requestStorageDirectories(final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.requestStorageDirectories(callback);
                    }
                });
                return;
            }

            final Support.Func2<String, String, Void> listener;
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func2<String, String, Void>() {
                    @Override
                    public Void run(final String _p1, final String _p2) {
                        final String _p1_jni_ = _p1;
                        final String _p2_jni_ = _p2;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_Native.callN_StringStringVoid(hobj.address, _p1_jni_, _p2_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            Native.requestStorageDirectories(listener);
    }

    /**
     * Writes the field directly on the UI thread. A later getALTETO_SDK_VERSION from another
     * thread reads on the UI thread too, so it sees this value if it was queued first.
     */
    public static void setALTETO_SDK_VERSION(final String ALTETO_SDK_VERSION) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.setALTETO_SDK_VERSION(ALTETO_SDK_VERSION);
                    }
                });
                return;
            }
            Native.ALTETO_SDK_VERSION = ALTETO_SDK_VERSION;
    }

    /**
     * Forwards to Native.setAltetoSdkVersion, which is separate from the raw field write in
     * setALTETO_SDK_VERSION.
     */
    public static void setAltetoSdkVersion(final String sdkVersion) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_Native.setAltetoSdkVersion(sdkVersion);
                    }
                });
                return;
            }
            Native.setAltetoSdkVersion(sdkVersion);
    }

    /**
     * Native entry points implemented through JNI. Each name lists the Java parameter types and
     * then the return type. The first argument is always the HObject address, and a Boolean
     * arrives as int 1 or 0.
     */
    public native static void callN_BooleanVoid(String address, int p1);

    /**
     * Receives the four ints from requestDeviceCapabilities in the order the listener got them.
     */
    public native static void callN_IntegerIntegerIntegerIntegerVoid(String address, int p1, int p2, int p3, int p4);

    /**
     * Receives the three ints from the requestScreenMetrics listener.
     */
    public native static void callN_IntegerIntegerIntegerVoid(String address, int p1, int p2, int p3);

    /**
     * Shared by requestGpp and requestStorageDirectories.
     */
    public native static void callN_StringStringVoid(String address, String p1, String p2);

    /**
     * Shared by every single-String request in this class: bundle id, device model, GDPR consent
     * string and operating system.
     */
    public native static void callN_StringVoid(String address, String p1);
}
