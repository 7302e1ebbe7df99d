/*
 * Bridges native code to the Audio class. Every public method first moves itself onto the UI
 * thread. Calls that return nothing post a copy of themselves and return at once. The volume
 * getter blocks its caller until the UI thread has read the value. Callback handles arrive as
 * strings and are wrapped in Support.HObject, and each callback turns its boxed results into
 * primitives, with booleans sent as 1 or 0. Results go back to native code through the callN_
 * methods, always invoked from the native thread through Support.runInNativeThread.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Audio {
    public bind_Audio() {}

    /**
     * In each native entry point the first argument is the address of the callback's HObject.
     * Booleans cross as ints, 1 for true and 0 for false.
     */
    public static native void callN_BooleanBooleanDoubleDoubleVoid(
        String onProgress_java_hobj_,
        int isPlaying_jni_,
        int isCompleted_jni_,
        double currentTime_jni_,
        double duration_jni_
    );
    public static native void callN_BooleanStringVoid(
        String onRelease_java_hobj_,
        int released_jni_,
        String errorString_jni_
    );
    public static native void callN_DoubleVoid(
        String callback_java_hobj_,
        double audioVolume_jni_
    );
    public static native void callN_StringIntegerVoid(
        String onError_java_hobj_,
        String errorString_jni_,
        int errorKindCode_jni_
    );
    public static native void callN_StringVoid(
        String onWarning_java_hobj_,
        String warningString_jni_
    );

    /**
     * Holds one untyped value. The private constructor means no code outside this class can create
     * it.
     */
    public static class bind_Result {
        @SuppressWarnings("unused")
        Object value = null;

        private bind_Result() {}
    }

    /**
     * Off the UI thread this blocks the caller. It posts a re-entrant read and waits on the shared
     * BindResult until the UI thread marks it resolved. On the UI thread it reads the static field
     * directly.
     */
    public static double getSLastResolvedAudioVolume() {
        // Thread assertion
        if (!Support.isUIThread()) {
            final Support.BindResult bindResult = new Support.BindResult();
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The post and the waiter lock the same object, so the value and the resolved
                    // flag are published before notifyAll wakes the waiting thread.
                    synchronized (bindResult) {
                        try {
                            bindResult.value = getSLastResolvedAudioVolume();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        // The flag is set even when the read threw. Without it the waiting caller
                        // would block forever; in that case the value stays null.
                        bindResult.resolved = true;
                        bindResult.notifyAll();
                    }
                }
            });
            synchronized (bindResult) {
                // The wait is entered only when the value is not yet resolved, so a result that is
                // already there returns at once. An interrupt or a spurious wakeup waits again.
                while (!bindResult.resolved) {
                    try {
                        bindResult.wait();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // The re-entrant call returned a primitive double, which was boxed into the Object
            // field, so it is cast back to Double here.
            return (Double) bindResult.value;
        }

        // Execute call.
        return Audio.sLastResolvedAudioVolume;
    }

    /**
     * Off the UI thread the write is deferred. The method returns before the field changes, so a
     * read on the UI thread made right afterwards can still see the old value.
     */
    public static void setSLastResolvedAudioVolume(final double sLastResolvedAudioVolume_value) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    setSLastResolvedAudioVolume(sLastResolvedAudioVolume_value);
                }
            });
            return;
        }

        // Execute call.
        Audio.sLastResolvedAudioVolume = sLastResolvedAudioVolume_value;
    }

    /**
     * Needs the UI thread like the other calls. Each non-null callback handle gets a wrapper, and
     * each null handle is replaced by a null callback for Audio.load.
     */
    public static void load(final int resourceId, final String src, final int autoPlay_int_, final String onProgress, final String onWarning, final String onError) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    load(resourceId, src, autoPlay_int_, onProgress, onWarning, onError);
                }
            });
            return;
        }

        // Convert the incoming parameters.
        final boolean autoPlay = autoPlay_int_ != 0;
        // A handle is created only for a non-null callback string. The same null checks below
        // decide whether a callback is passed at all, so a null handle is never dereferenced.
        final Support.HObject onProgress_java_hobj_ = onProgress == null ? null : new Support.HObject(onProgress);
        final Support.HObject onWarning_java_hobj_ = onWarning == null ? null : new Support.HObject(onWarning);
        final Support.HObject onError_java_hobj_ = onError == null ? null : new Support.HObject(onError);

        // Execute call.
        Audio.load(resourceId, src, autoPlay,
            // Callbacks
            onProgress == null ? null : new Support.Func4<Boolean, Boolean, Double, Double, Void>() {
                @Override
                public Void run(
                    final Boolean isPlaying__jni_,
                    final Boolean isCompleted__jni_,
                    final Double currentTime__jni_,
                    final Double duration__jni_
                ) {
                    // Convert the returned values.
                    final int isPlaying_jni_ = isPlaying__jni_ ? 1 : 0;
                    final int isCompleted_jni_ = isCompleted__jni_ ? 1 : 0;
                    final double currentTime_jni_ = currentTime__jni_;
                    final double duration_jni_ = duration__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_BooleanBooleanDoubleDoubleVoid(
                                onProgress_java_hobj_.address,
                                isPlaying_jni_,
                                isCompleted_jni_,
                                currentTime_jni_,
                                duration_jni_
                            );
                        }
                    });
                    // Done.
                    return null;
                }
            },
            onWarning == null ? null : new Support.Func1<String, Void>() {
                @Override
                public Void run(
                    final String warningString__jni_
                ) {
                    // Convert the returned values.
                    final String warningString_jni_ = warningString__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_StringVoid(
                                onWarning_java_hobj_.address,
                                warningString_jni_
                            );
                        }
                    });
                    // Done.
                    return null;
                }
            },
            onError == null ? null : new Support.Func2<String, Integer, Void>() {
                @Override
                public Void run(
                    final String errorString__jni_,
                    final Integer errorKindCode__jni_
                ) {
                    // Convert the returned values.
                    final String errorString_jni_ = errorString__jni_;
                    // The error kind is unboxed before the thread hop, so a null Integer fails
                    // here, on the calling thread, and not on the native thread.
                    final int errorKindCode_jni_ = errorKindCode__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_StringIntegerVoid(
                                onError_java_hobj_.address,
                                errorString_jni_,
                                errorKindCode_jni_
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
     * Posts itself when called off the UI thread and returns without waiting. play below works the
     * same way.
     */
    public static void pause(final int resourceId) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    pause(resourceId);
                }
            });
            return;
        }

        // Execute call.
        Audio.pause(resourceId);
    }

    public static void play(final int resourceId) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    play(resourceId);
                }
            });
            return;
        }

        // Execute call.
        Audio.play(resourceId);
    }

    /**
     * The release result reaches native code only when a callback handle was given. A null handle
     * passes a null callback, and the outcome is then not reported.
     */
    public static void release(final int resourceId, final String onRelease) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    release(resourceId, onRelease);
                }
            });
            return;
        }

        // Convert the incoming parameters.
        final Support.HObject onRelease_java_hobj_ = onRelease == null ? null : new Support.HObject(onRelease);

        // Execute call.
        Audio.release(resourceId,
            // Callbacks
            onRelease == null ? null : new Support.Func2<Boolean, String, Void>() {
                @Override
                public Void run(
                    final Boolean released__jni_,
                    final String errorString__jni_
                ) {
                    // Convert the returned values.
                    final int released_jni_ = released__jni_ ? 1 : 0;
                    final String errorString_jni_ = errorString__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_BooleanStringVoid(
                                onRelease_java_hobj_.address,
                                released_jni_,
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

    /**
     * Asks Audio for the device volume. The single Double result must be non-null to unbox, and it
     * reaches native code on the native thread.
     */
    public static void resolveDeviceAudioVolume(final String callback) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    resolveDeviceAudioVolume(callback);
                }
            });
            return;
        }

        // Convert the incoming parameters.
        final Support.HObject callback_java_hobj_ = callback == null ? null : new Support.HObject(callback);

        // Execute call.
        Audio.resolveDeviceAudioVolume(
            // Callbacks
            callback == null ? null : new Support.Func1<Double, Void>() {
                @Override
                public Void run(
                    final Double audioVolume__jni_
                ) {
                    // Convert the returned values.
                    final double audioVolume_jni_ = audioVolume__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_DoubleVoid(
                                callback_java_hobj_.address,
                                audioVolume_jni_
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
     * Volume and pan are passed on unchanged. Their ranges are left to Audio.setAudioVolumeAndPan.
     */
    public static void setAudioVolumeAndPan(final int resourceId, final double audioVolume, final double audioPan) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    setAudioVolumeAndPan(resourceId, audioVolume, audioPan);
                }
            });
            return;
        }

        // Execute call.
        Audio.setAudioVolumeAndPan(resourceId, audioVolume, audioPan);
    }
}
