/*
 * Bridges rewarded-video commands, most of them keyed by an int resourceId, from callers on any
 * thread to RewardedVideo on the UI thread. Each forwarding method checks Support.isUIThread. Off
 * that thread it posts a Runnable that repeats the same call and returns at once. Commands without
 * callbacks pass their arguments straight through. load, destroy and setupCloseIcon first wrap
 * each non-null callback handle in a Support.HObject and build a typed listener. That listener
 * converts its arguments to primitives and forwards them through Support.runInNativeThread to the
 * native callN_ method that matches their types. Int flags from the caller become booleans, and
 * booleans going back become 1 or 0.
 */
package alteto.support;

import alteto.bind.Support;

class bind_RewardedVideo {

    public static class bind_Result {
        Object value = null;

        private bind_Result() {
        }
    }

    /**
     * Every command is static, so an instance made with this constructor holds no state.
     */
    public bind_RewardedVideo() {
    }

    /**
     * Forwards close for the given resource. Off the UI thread the call is queued and returns
     * before the video is closed.
     */
    public static void close(final int resourceId) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.close(resourceId);
                    }
                });
                return;
            }
            RewardedVideo.close(resourceId);
    }

    /**
     * Destroys the resource and reports a Boolean and a String to the callback. A null callback
     * gives a null listener, so the destroy still happens with nothing reported back.
     */
    public static void destroy(final int resourceId, final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.destroy(resourceId, callback);
                    }
                });
                return;
            }

            final Support.Func2<Boolean, String, Void> listener;
            // Wrapped before the listener is built, so every report from this destroy goes to one
            // address.
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func2<Boolean, String, Void>() {
                    @Override
                    public Void run(final Boolean _p1, final String _p2) {
                        // true is sent as 1 and false as 0. A null Boolean throws
                        // NullPointerException while unboxing, before the native call is queued.
                        final int _p1_jni_ = _p1 ? 1 : 0;
                        final String _p2_jni_ = _p2;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_BooleanStringVoid(hobj.address, _p1_jni_, _p2_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            RewardedVideo.destroy(resourceId, listener);
    }

    /**
     * Native entry points named by their Java parameter types and then the return type. The
     * HObject address always comes first, and each Boolean is passed as int 1 or 0. This one
     * serves onProgress.
     */
    public native static void callN_BooleanBooleanDoubleDoubleVoid(String address, int p1, int p2, double p3, double p4);

    /**
     * Serves the destroy callback: the encoded Boolean, then the String.
     */
    public native static void callN_BooleanStringVoid(String address, int p1, String p2);

    /**
     * Shared by onClose and setupCloseIcon.
     */
    public native static void callN_BooleanVoid(String address, int p1);

    /**
     * Serves onError, with its String and its unboxed int.
     */
    public native static void callN_StringIntegerVoid(String address, String p1, int p2);

    /**
     * Shared by onWarning and onCompanionClicked, which are told apart only by their addresses.
     */
    public native static void callN_StringVoid(String address, String p1);

    /**
     * Serves onReady, which carries no arguments.
     */
    public native static void callN_Void(String address);

    /**
     * Loads a video for resourceId with an optional companion creative and six optional callbacks.
     * Each null callback becomes a null listener, so any of them can be left out on its own.
     */
    public static void load(final int resourceId, final String source, final int autoplay, final int closeButtonPosition, final double secondsToCloseButton, final String companionLandscapeSource, final String companionPortraitSource, final int companionWidth, final int companionHeight, final int companionCreativeIsHtml, final String onProgress, final String onReady, final String onClose, final String onWarning, final String onError, final String onCompanionClicked) {
            // All sixteen arguments are final and captured, so the queued call repeats load with
            // the same values.
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.load(resourceId, source, autoplay, closeButtonPosition, secondsToCloseButton, companionLandscapeSource, companionPortraitSource, companionWidth, companionHeight, companionCreativeIsHtml, onProgress, onReady, onClose, onWarning, onError, onCompanionClicked);
                    }
                });
                return;
            }
            // Any nonzero int counts as true. For example, autoplay 1 or 2 gives true and 0 gives
            // false, and companionCreativeIsHtml follows the same rule.
            final boolean autoplay_ = autoplay != 0;
            final boolean companionCreativeIsHtml_ = companionCreativeIsHtml != 0;

            final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress_;
            // Each callback gets its own HObject, so the six listeners report to separate
            // addresses even where they share a native entry point.
            final Support.HObject onProgress_hobj = onProgress == null ? null : new Support.HObject(onProgress);
            if (onProgress == null) {
                onProgress_ = null;
            } else {
                onProgress_ = new Support.Func4<Boolean, Boolean, Double, Double, Void>() {
                    @Override
                    public Void run(final Boolean _p1, final Boolean _p2, final Double _p3, final Double _p4) {
                        // For example, a progress report of (true, false, 3.5, 30.0) reaches
                        // callN_BooleanBooleanDoubleDoubleVoid as (address, 1, 0, 3.5, 30.0). Any
                        // null argument would throw while unboxing.
                        final int _p1_jni_ = _p1 ? 1 : 0;
                        final int _p2_jni_ = _p2 ? 1 : 0;
                        final double _p3_jni_ = _p3;
                        final double _p4_jni_ = _p4;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_BooleanBooleanDoubleDoubleVoid(onProgress_hobj.address, _p1_jni_, _p2_jni_, _p3_jni_, _p4_jni_);
                            }
                        });
                        return null;
                    }
                };
            }

            final Support.Func0<Void> onReady_;
            final Support.HObject onReady_hobj = onReady == null ? null : new Support.HObject(onReady);
            if (onReady == null) {
                onReady_ = null;
            } else {
                onReady_ = new Support.Func0<Void>() {
                    @Override
                    public Void run() {
                        // With no arguments to convert, this listener only queues callN_Void with
                        // the onReady address.
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_Void(onReady_hobj.address);
                            }
                        });
                        return null;
                    }
                };
            }

            final Support.Func1<Boolean, Void> onClose_;
            final Support.HObject onClose_hobj = onClose == null ? null : new Support.HObject(onClose);
            if (onClose == null) {
                onClose_ = null;
            } else {
                onClose_ = new Support.Func1<Boolean, Void>() {
                    @Override
                    public Void run(final Boolean _p1) {
                        // The close flag is encoded as 1 or 0 before being queued.
                        final int _p1_jni_ = _p1 ? 1 : 0;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_BooleanVoid(onClose_hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }

            final Support.Func1<String, Void> onWarning_;
            final Support.HObject onWarning_hobj = onWarning == null ? null : new Support.HObject(onWarning);
            if (onWarning == null) {
                onWarning_ = null;
            } else {
                onWarning_ = new Support.Func1<String, Void>() {
                    @Override
                    public Void run(final String _p1) {
                        final String _p1_jni_ = _p1;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_StringVoid(onWarning_hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }

            final Support.Func2<String, Integer, Void> onError_;
            final Support.HObject onError_hobj = onError == null ? null : new Support.HObject(onError);
            if (onError == null) {
                onError_ = null;
            } else {
                onError_ = new Support.Func2<String, Integer, Void>() {
                    @Override
                    public Void run(final String _p1, final Integer _p2) {
                        final String _p1_jni_ = _p1;
                        // Unboxed here, so a null Integer throws NullPointerException before the
                        // call is queued.
                        final int _p2_jni_ = _p2;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_StringIntegerVoid(onError_hobj.address, _p1_jni_, _p2_jni_);
                            }
                        });
                        return null;
                    }
                };
            }

            final Support.Func1<String, Void> onCompanionClicked_;
            final Support.HObject onCompanionClicked_hobj = onCompanionClicked == null ? null : new Support.HObject(onCompanionClicked);
            if (onCompanionClicked == null) {
                onCompanionClicked_ = null;
            } else {
                onCompanionClicked_ = new Support.Func1<String, Void>() {
                    @Override
                    public Void run(final String _p1) {
                        final String _p1_jni_ = _p1;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_StringVoid(onCompanionClicked_hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }

            // Only the two flags were converted. The other int, double and String arguments reach
            // RewardedVideo unchanged.
            RewardedVideo.load(resourceId, source, autoplay_, closeButtonPosition, secondsToCloseButton, companionLandscapeSource, companionPortraitSource, companionWidth, companionHeight, companionCreativeIsHtml_, onProgress_, onReady_, onClose_, onWarning_, onError_, onCompanionClicked_);
    }

    /**
     * Forwards pause for the resource. A call queued from another thread returns before the pause
     * takes effect.
     */
    public static void pause(final int resourceId) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.pause(resourceId);
                    }
                });
                return;
            }
            RewardedVideo.pause(resourceId);
    }

    /**
     * Forwards play. The posted Runnable captures resourceId, so a play queued from a worker
     * thread still targets the same resource.
     */
    public static void play(final int resourceId) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.play(resourceId);
                    }
                });
                return;
            }
            RewardedVideo.play(resourceId);
    }

    /**
     * The volume double is passed through unchanged, and no range is checked here.
     */
    public static void setAudioVolume(final int resourceId, final double audioVolume) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.setAudioVolume(resourceId, audioVolume);
                    }
                });
                return;
            }
            RewardedVideo.setAudioVolume(resourceId, audioVolume);
    }

    /**
     * Takes no resourceId. The icon string and a Boolean-reporting callback go to
     * RewardedVideo.setupCloseIcon, and the Boolean comes back as 1 or 0 through
     * callN_BooleanVoid.
     */
    public static void setupCloseIcon(final String linkOrBase64, final String callback) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.setupCloseIcon(linkOrBase64, callback);
                    }
                });
                return;
            }

            final Support.Func1<Boolean, Void> listener;
            final Support.HObject hobj = callback == null ? null : new Support.HObject(callback);
            if (callback == null) {
                listener = null;
            } else {
                listener = new Support.Func1<Boolean, Void>() {
                    @Override
                    public Void run(final Boolean _p1) {
                        final int _p1_jni_ = _p1 ? 1 : 0;
                        Support.runInNativeThread(new Runnable() {
                            @Override
                            public void run() {
                                bind_RewardedVideo.callN_BooleanVoid(hobj.address, _p1_jni_);
                            }
                        });
                        return null;
                    }
                };
            }
            RewardedVideo.setupCloseIcon(linkOrBase64, listener);
    }

    /**
     * Forwards show for the resource, queued first when called off the UI thread.
     */
    public static void show(final int resourceId) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.show(resourceId);
                    }
                });
                return;
            }
            RewardedVideo.show(resourceId);
    }

    /**
     * Forwards showCloseButton for the resource on the UI thread, with the same posting rule as
     * the other commands.
     */
    public static void showCloseButton(final int resourceId) {
            if (!Support.isUIThread()) {
                Support.getUIThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                bind_RewardedVideo.showCloseButton(resourceId);
                    }
                });
                return;
            }
            RewardedVideo.showCloseButton(resourceId);
    }
}
