/*
 * Bridges native code to Image.load and Image.release. Each call moves onto the UI thread, and
 * each callback handle string is wrapped in a Support.HObject. Non-null callbacks are replaced by
 * Func objects that turn boxed results into primitives and call the matching callN_ method on the
 * native thread. The image load reports four events: load complete, bitmap ready with format and
 * texture size, warnings, and errors with a kind code.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Image {
    public bind_Image() {}

    /**
     * Each native method takes the callback's handle address first. callN_Void has nothing else to
     * pass, because the loaded event carries no data.
     */
    public static native void callN_Void(
        String onImageLoaded_java_hobj_
    );
    public static native void callN_BooleanStringVoid(
        String onRelease_java_hobj_,
        int released_jni_,
        String errorString_jni_
    );
    /**
     * Receives the integer bitmap format code and the texture width and height, in that order, as
     * reported to onBitmapReady.
     */
    public static native void callN_IntegerIntegerIntegerVoid(
        String onBitmapReady_java_hobj_,
        int targetBitmapFormat_jni_,
        int targetTextureWidth_jni_,
        int targetTextureHeight_jni_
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

    public static class bind_Result {
        @SuppressWarnings("unused")
        Object value = null;

        private bind_Result() {}
    }

    /**
     * Posts itself and returns when called off the UI thread. The size and format arguments are
     * passed to Image.load unchanged.
     */
    public static void load(final int resourceId, final String imageUrl, final int bitmapWidth, final int bitmapHeight, final int targetBitmapFormat, final String onImageLoaded, final String onBitmapReady, final String onWarning, final String onError) {
        // Thread assertion
        if (!Support.isUIThread()) {
            // Marshall call to the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    load(resourceId, imageUrl, bitmapWidth, bitmapHeight, targetBitmapFormat, onImageLoaded, onBitmapReady, onWarning, onError);
                }
            });
            return;
        }

        // Convert the incoming parameters.
        final Support.HObject onImageLoaded_java_hobj_ = onImageLoaded == null ? null : new Support.HObject(onImageLoaded);
        final Support.HObject onBitmapReady_java_hobj_ = onBitmapReady == null ? null : new Support.HObject(onBitmapReady);
        final Support.HObject onWarning_java_hobj_ = onWarning == null ? null : new Support.HObject(onWarning);
        final Support.HObject onError_java_hobj_ = onError == null ? null : new Support.HObject(onError);

        // Execute call.
        Image.load(
            resourceId, imageUrl, bitmapWidth, bitmapHeight, targetBitmapFormat,
            // Callbacks
            onImageLoaded == null ? null : new Support.Func0<Void>() {
                @Override
                public Void run() {
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            callN_Void(
                                onImageLoaded_java_hobj_.address
                            );
                        }
                    });
                    // Done.
                    return null;
                }
            },
            onBitmapReady == null ? null : new Support.Func3<Integer, Integer, Integer, Void>() {
                @Override
                public Void run(
                    final Integer targetBitmapFormat__jni_,
                    final Integer targetTextureWidth__jni_,
                    final Integer targetTextureHeight__jni_
                ) {
                    // Convert the returned values.
                    final int targetBitmapFormat_jni_ = targetBitmapFormat__jni_;
                    final int targetTextureWidth_jni_ = targetTextureWidth__jni_;
                    final int targetTextureHeight_jni_ = targetTextureHeight__jni_;
                    // Call native code from the native thread.
                    Support.runInNativeThread(new Runnable() {
                        @Override
                        public void run() {
                            // Arguments go out in the same order they came from Image: format
                            // code, then width, then height.
                            callN_IntegerIntegerIntegerVoid(
                                onBitmapReady_java_hobj_.address,
                                targetBitmapFormat_jni_,
                                targetTextureWidth_jni_,
                                targetTextureHeight_jni_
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
                    // Unboxing happens here on the calling thread, so native code receives a plain
                    // int kind code.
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
     * Reports the release result only when a handle is given. With a null handle, Image.release
     * receives a null callback.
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
        Image.release(resourceId,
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

}
