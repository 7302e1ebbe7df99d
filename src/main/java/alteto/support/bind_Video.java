/*
 * Lets native code drive the Video API on the UI thread and sends Video's callbacks back to native
 * code. Each entry point first checks Support.isUIThread(). If the check fails, it posts a
 * Runnable that makes the same call with the same arguments and returns at once, so the real work
 * happens in that second call. Native callback handles arrive as strings. Each is wrapped in a
 * Support.HObject and turned into a Func whose run unboxes its arguments and maps booleans to 1 or
 * 0. It then gives the HObject address and those values to a callN_ native method through
 * Support.runInNativeThread.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Video {
  public bind_Video() {}

  /**
   * Flags arrive as JNI ints and callbacks as handle strings. A null handle leaves its Func null,
   * so Video.load receives null for any callback the native side did not supply. The callback
   * wrapping happens only in the UI-thread branch, never on the calling thread.
   */
  public static void load(
      final int bm_java_resource_id,
      final int bm_video_width,
      final int bm_video_height,
      final int bm_bitmap_format,
      final String bm_source,
      final int bm_autoplay_jni_,
      final String bm_on_progress_java_hobj_,
      final String bm_on_bitmap_ready_java_hobj_,
      final String bm_on_warning_java_hobj_,
      final String bm_on_error_java_hobj_
  ) {
    // On any other thread nothing is done here but posting. The caller returns before Video.load
    // runs, and the posted Runnable repeats this call so that it can take the else branch.
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Video.load(
                  bm_java_resource_id,
                  bm_video_width,
                  bm_video_height,
                  bm_bitmap_format,
                  bm_source,
                  bm_autoplay_jni_,
                  bm_on_progress_java_hobj_,
                  bm_on_bitmap_ready_java_hobj_,
                  bm_on_warning_java_hobj_,
                  bm_on_error_java_hobj_
              );
            }
          }
      );
    } else {
      // Any nonzero int counts as true: 2 or -1 give true, and only 0 gives false.
      final boolean autoplay_java_boxed_ = (bm_autoplay_jni_ != 0);
      Support.Func4<Boolean, Boolean, Double, Double, Void> on_progress_java_func_ =
          null;
      if (bm_on_progress_java_hobj_ != null) {
        // One HObject is created per load and captured by the Func, so every later progress call
        // reports to the same native address.
        final Support.HObject bm_on_progress_java_hobj_java_hobj_ = new Support.HObject(bm_on_progress_java_hobj_);
        on_progress_java_func_ =
            new Support.Func4<Boolean, Boolean, Double, Double, Void>() {
              @Override
              public Void run(Boolean playing_java_boxed_, Boolean complete_java_boxed_, Double position_java_boxed_, Double duration_java_boxed_) {
                // Unboxing happens here, on whatever thread Video calls from, so the Runnable
                // captures only primitives. The boxed arguments must be non-null, because unboxing
                // null throws NullPointerException. Example: playing true, complete false,
                // position 1.5 and duration 10.0 reach callN_BooleanBooleanDoubleDoubleVoid as 1,
                // 0, 1.5, 10.0.
                final int playing_jni_ = (playing_java_boxed_ ? 1 : 0);
                final int complete_jni_ = (complete_java_boxed_ ? 1 : 0);
                final double position_jni_ = position_java_boxed_;
                final double duration_jni_ = duration_java_boxed_;
                // run does not wait for native code or get a result back; it returns null once the
                // call has been handed to Support.runInNativeThread.
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Video.callN_BooleanBooleanDoubleDoubleVoid(
                            bm_on_progress_java_hobj_java_hobj_.address,
                            playing_jni_,
                            complete_jni_,
                            position_jni_,
                            duration_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Support.Func3<Integer, Integer, Integer, Void> on_bitmap_ready_java_func_ =
          null;
      if (bm_on_bitmap_ready_java_hobj_ != null) {
        final Support.HObject bm_on_bitmap_ready_java_hobj_java_hobj_ = new Support.HObject(bm_on_bitmap_ready_java_hobj_);
        on_bitmap_ready_java_func_ =
            new Support.Func3<Integer, Integer, Integer, Void>() {
              @Override
              public Void run(Integer bitmap_format_java_boxed_, Integer bitmap_width_java_boxed_, Integer bitmap_height_java_boxed_) {
                // Format, width and height are unboxed in that order and passed in the same order,
                // after the address, to callN_IntegerIntegerIntegerVoid. None of them may be null.
                final int bitmap_format_jni_ = bitmap_format_java_boxed_;
                final int bitmap_width_jni_ = bitmap_width_java_boxed_;
                final int bitmap_height_jni_ = bitmap_height_java_boxed_;
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Video.callN_IntegerIntegerIntegerVoid(
                            bm_on_bitmap_ready_java_hobj_java_hobj_.address,
                            bitmap_format_jni_,
                            bitmap_width_jni_,
                            bitmap_height_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Support.Func1<String, Void> on_warning_java_func_ =
          null;
      if (bm_on_warning_java_hobj_ != null) {
        final Support.HObject bm_on_warning_java_hobj_java_hobj_ = new Support.HObject(bm_on_warning_java_hobj_);
        on_warning_java_func_ =
            new Support.Func1<String, Void>() {
              @Override
              public Void run(String message_jni_) {
                // The message String is not converted, so it reaches callN_StringVoid exactly as
                // Video gave it, null included.
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Video.callN_StringVoid(
                            bm_on_warning_java_hobj_java_hobj_.address,
                            message_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Support.Func2<String, Integer, Void> on_error_java_func_ =
          null;
      if (bm_on_error_java_hobj_ != null) {
        final Support.HObject bm_on_error_java_hobj_java_hobj_ = new Support.HObject(bm_on_error_java_hobj_);
        on_error_java_func_ =
            new Support.Func2<String, Integer, Void>() {
              @Override
              public Void run(String message_jni_, Integer error_type_java_boxed_) {
                // Only the error type is unboxed and must be non-null. The message goes through as
                // is, ahead of the type, matching callN_StringIntegerVoid's parameter order.
                final int error_type_jni_ = error_type_java_boxed_;
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Video.callN_StringIntegerVoid(
                            bm_on_error_java_hobj_java_hobj_.address,
                            message_jni_,
                            error_type_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      // By this point autoplay is a boolean and each callback is either a Func built above or
      // null. The remaining arguments keep their native values and order.
      Video.load(
          bm_java_resource_id,
          bm_video_width,
          bm_video_height,
          bm_bitmap_format,
          bm_source,
          autoplay_java_boxed_,
          on_progress_java_func_,
          on_bitmap_ready_java_func_,
          on_warning_java_func_,
          on_error_java_func_
      );
    }
  }

  /**
   * pause forwards only the resource id. As in every method here, a call from another thread is
   * posted and repeated rather than run directly.
   */
  public static void pause(
      final int bm_java_resource_id
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Video.pause(
                  bm_java_resource_id
              );
            }
          }
      );
    } else {
      Video.pause(
          bm_java_resource_id
      );
    }
  }

  public static void play(
      final int bm_java_resource_id
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Video.play(
                  bm_java_resource_id
              );
            }
          }
      );
    } else {
      Video.play(
          bm_java_resource_id
      );
    }
  }

  /**
   * The release callback gets a released flag and an error String. The flag reaches native code as
   * 1 or 0: released false with message "x" arrives as 0 and "x". A null handle gives
   * Video.release a null callback.
   */
  public static void release(
      final int bm_java_resource_id,
      final String bm_callback_java_hobj_
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Video.release(
                  bm_java_resource_id,
                  bm_callback_java_hobj_
              );
            }
          }
      );
    } else {
      Support.Func2<Boolean, String, Void> callback_java_func_ =
          null;
      if (bm_callback_java_hobj_ != null) {
        final Support.HObject bm_callback_java_hobj_java_hobj_ = new Support.HObject(bm_callback_java_hobj_);
        callback_java_func_ =
            new Support.Func2<Boolean, String, Void>() {
              @Override
              public Void run(Boolean released_java_boxed_, String error_jni_) {
                // released_java_boxed_ must be non-null; the ternary unboxes it before choosing 1
                // or 0.
                final int released_jni_ = (released_java_boxed_ ? 1 : 0);
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Video.callN_BooleanStringVoid(
                            bm_callback_java_hobj_java_hobj_.address,
                            released_jni_,
                            error_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Video.release(
          bm_java_resource_id,
          callback_java_func_
      );
    }
  }

  /**
   * Forwards the resource id to Video.requestBitmapRender on the UI thread.
   */
  public static void requestBitmapRender(
      final int bm_java_resource_id
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Video.requestBitmapRender(
                  bm_java_resource_id
              );
            }
          }
      );
    } else {
      Video.requestBitmapRender(
          bm_java_resource_id
      );
    }
  }

  /**
   * Volume and pan are doubles, passed unchanged with no range check in this method.
   */
  public static void setAudioVolumeAndPan(
      final int bm_java_resource_id,
      final double bm_volume,
      final double bm_pan
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Video.setAudioVolumeAndPan(
                  bm_java_resource_id,
                  bm_volume,
                  bm_pan
              );
            }
          }
      );
    } else {
      Video.setAudioVolumeAndPan(
          bm_java_resource_id,
          bm_volume,
          bm_pan
      );
    }
  }

  /**
   * Holds a single Object value that starts as null. The private constructor means only code
   * inside bind_Video can create one.
   */
  public static class bind_Result {
    Object value = null;

    private bind_Result() {}
  }

  /**
   * Native methods are named by their argument types followed by the return type. The first
   * argument is the HObject address string, and each Boolean arrives as int 0 or 1.
   */
  public static native void callN_BooleanBooleanDoubleDoubleVoid(String f_address_jni_, int p_0_jni_, int p_1_jni_, double p_2_jni_, double p_3_jni_);

  public static native void callN_IntegerIntegerIntegerVoid(String f_address_jni_, int p_0_jni_, int p_1_jni_, int p_2_jni_);

  public static native void callN_BooleanStringVoid(String f_address_jni_, int p_0_jni_, String p_1_jni_);

  public static native void callN_StringIntegerVoid(String f_address_jni_, String p_0_jni_, int p_1_jni_);

  public static native void callN_StringVoid(String f_address_jni_, String p_0_jni_);
}
