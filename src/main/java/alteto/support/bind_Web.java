/*
 * Lets native code drive the Web API on the UI thread and sends Web's callbacks back to native
 * code. Each public method tests Support.isUIThread(). Off that thread, it posts a Runnable that
 * repeats the call with the same arguments and returns without waiting. Callback arguments arrive
 * as handle strings, and a null one becomes a null Func. A non-null one is wrapped in a
 * Support.HObject and turned into a Func that unboxes its arguments and maps booleans to 1 or 0.
 * It then passes the HObject address and those values to a callN_ native method through
 * Support.runInNativeThread.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Web {
  public bind_Web() {}

  /**
   * The capture id string goes to Web.captureHtml for the given resource as is. This method
   * returns nothing and registers no callback of its own.
   */
  public static void captureHtml(
      final int bm_java_resource_id,
      final String bm_capture_id_jni_
  ) {
    // The posted Runnable calls captureHtml again with both captured arguments. On the UI thread
    // that call goes straight to the else branch.
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.captureHtml(
                  bm_java_resource_id,
                  bm_capture_id_jni_
              );
            }
          }
      );
    } else {
      Web.captureHtml(
          bm_java_resource_id,
          bm_capture_id_jni_
      );
    }
  }

  /**
   * The x and y coordinates are doubles, forwarded unchanged to Web.click for the given resource
   * id.
   */
  public static void click(
      final int bm_java_resource_id,
      final double bm_x_jni_,
      final double bm_y_jni_
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.click(
                  bm_java_resource_id,
                  bm_x_jni_,
                  bm_y_jni_
              );
            }
          }
      );
    } else {
      Web.click(
          bm_java_resource_id,
          bm_x_jni_,
          bm_y_jni_
      );
    }
  }

  /**
   * Seventeen parameters go to Web.load in the same order. Only the hardware acceleration flag
   * changes type, from int to boolean. Each of the eight callback handles becomes either a Func or
   * null. All wrapping happens inside the UI-thread branch.
   */
  public static void load(
      final int bm_java_resource_id,
      final String bm_url,
      final String bm_content,
      final int bm_enable_hardware_acceleration_jni_,
      final int bm_web_view_width_jni_,
      final int bm_web_view_height_jni_,
      final int bm_content_width,
      final int bm_content_height,
      final int bm_bitmap_format,
      final String bm_on_page_loaded_java_hobj_,
      final String bm_on_bitmap_ready_java_hobj_,
      final String bm_on_impression_java_hobj_,
      final String bm_on_page_click_java_hobj_,
      final String bm_on_destroy_java_hobj_,
      final String bm_on_warning_java_hobj_,
      final String bm_on_error_java_hobj_,
      final String bm_on_html_capture_java_hobj_
  ) {
    // Nothing, not even the callback wrapping, runs on the calling thread. The whole argument list
    // is captured and replayed by the posted Runnable.
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.load(
                  bm_java_resource_id,
                  bm_url,
                  bm_content,
                  bm_enable_hardware_acceleration_jni_,
                  bm_web_view_width_jni_,
                  bm_web_view_height_jni_,
                  bm_content_width,
                  bm_content_height,
                  bm_bitmap_format,
                  bm_on_page_loaded_java_hobj_,
                  bm_on_bitmap_ready_java_hobj_,
                  bm_on_impression_java_hobj_,
                  bm_on_page_click_java_hobj_,
                  bm_on_destroy_java_hobj_,
                  bm_on_warning_java_hobj_,
                  bm_on_error_java_hobj_,
                  bm_on_html_capture_java_hobj_
              );
            }
          }
      );
    } else {
      // Any nonzero int enables the flag: 1 or -1 give true, and only 0 gives false.
      final boolean enable_hardware_acceleration_java_boxed_ = (bm_enable_hardware_acceleration_jni_ != 0);
      Support.Func0<Void> on_page_loaded_java_func_ =
          null;
      if (bm_on_page_loaded_java_hobj_ != null) {
        // The page-loaded and destroy callbacks both use callN_Void with only the address, so
        // native code can tell them apart only by which HObject address arrives.
        final Support.HObject bm_on_page_loaded_java_hobj_java_hobj_ = new Support.HObject(bm_on_page_loaded_java_hobj_);
        on_page_loaded_java_func_ =
            new Support.Func0<Void>() {
              @Override
              public Void run() {
                // run does not wait for native code. It returns null once
                // Support.runInNativeThread has been given the call.
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_Void(
                            bm_on_page_loaded_java_hobj_java_hobj_.address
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
        // One HObject per callback is created when load runs, and every later invocation of that
        // Func reuses its address.
        final Support.HObject bm_on_bitmap_ready_java_hobj_java_hobj_ = new Support.HObject(bm_on_bitmap_ready_java_hobj_);
        on_bitmap_ready_java_func_ =
            new Support.Func3<Integer, Integer, Integer, Void>() {
              @Override
              public Void run(Integer bitmap_format_java_boxed_, Integer bitmap_width_java_boxed_, Integer bitmap_height_java_boxed_) {
                // All three Integers must be non-null, since unboxing null throws
                // NullPointerException here, before anything reaches native code. Example: format
                // 1, width 640 and height 480 arrive at callN_IntegerIntegerIntegerVoid as the
                // ints 1, 640, 480.
                final int bitmap_format_jni_ = bitmap_format_java_boxed_;
                final int bitmap_width_jni_ = bitmap_width_java_boxed_;
                final int bitmap_height_jni_ = bitmap_height_java_boxed_;
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_IntegerIntegerIntegerVoid(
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
      Support.Func1<String, Void> on_impression_java_func_ =
          null;
      if (bm_on_impression_java_hobj_ != null) {
        // The impression, page-click, warning and html-capture callbacks all end in
        // callN_StringVoid. The String, here the JSON data, is passed on unconverted, null
        // included.
        final Support.HObject bm_on_impression_java_hobj_java_hobj_ = new Support.HObject(bm_on_impression_java_hobj_);
        on_impression_java_func_ =
            new Support.Func1<String, Void>() {
              @Override
              public Void run(String json_data_jni_) {
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_StringVoid(
                            bm_on_impression_java_hobj_java_hobj_.address,
                            json_data_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Support.Func1<String, Void> on_page_click_java_func_ =
          null;
      if (bm_on_page_click_java_hobj_ != null) {
        // The clicked URL string is handed to native code as given; only the HObject address
        // differs from the other String callbacks.
        final Support.HObject bm_on_page_click_java_hobj_java_hobj_ = new Support.HObject(bm_on_page_click_java_hobj_);
        on_page_click_java_func_ =
            new Support.Func1<String, Void>() {
              @Override
              public Void run(String url_jni_) {
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_StringVoid(
                            bm_on_page_click_java_hobj_java_hobj_.address,
                            url_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Support.Func0<Void> on_destroy_java_func_ =
          null;
      if (bm_on_destroy_java_hobj_ != null) {
        // Built like the page-loaded callback: no arguments, just the destroy handle's address.
        final Support.HObject bm_on_destroy_java_hobj_java_hobj_ = new Support.HObject(bm_on_destroy_java_hobj_);
        on_destroy_java_func_ =
            new Support.Func0<Void>() {
              @Override
              public Void run() {
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_Void(
                            bm_on_destroy_java_hobj_java_hobj_.address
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
        // The warning message goes to callN_StringVoid with the warning handle's address.
        final Support.HObject bm_on_warning_java_hobj_java_hobj_ = new Support.HObject(bm_on_warning_java_hobj_);
        on_warning_java_func_ =
            new Support.Func1<String, Void>() {
              @Override
              public Void run(String message_jni_) {
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_StringVoid(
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
        // The error callback takes a message and a boxed error type. Only the type is unboxed and
        // must be non-null. The message is passed as is, ahead of the type, matching
        // callN_StringIntegerVoid's parameter order.
        final Support.HObject bm_on_error_java_hobj_java_hobj_ = new Support.HObject(bm_on_error_java_hobj_);
        on_error_java_func_ =
            new Support.Func2<String, Integer, Void>() {
              @Override
              public Void run(String message_jni_, Integer error_type_java_boxed_) {
                // Unboxed before the Runnable is built, so the native call captures a plain int.
                final int error_type_jni_ = error_type_java_boxed_;
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_StringIntegerVoid(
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
      Support.Func1<String, Void> on_html_capture_java_func_ =
          null;
      if (bm_on_html_capture_java_hobj_ != null) {
        // The capture result string is passed through unchanged to callN_StringVoid with the
        // html-capture handle's address.
        final Support.HObject bm_on_html_capture_java_hobj_java_hobj_ = new Support.HObject(bm_on_html_capture_java_hobj_);
        on_html_capture_java_func_ =
            new Support.Func1<String, Void>() {
              @Override
              public Void run(String result_jni_) {
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_StringVoid(
                            bm_on_html_capture_java_hobj_java_hobj_.address,
                            result_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      // Every callback argument is either a Func built above or null. The other values keep their
      // native types, apart from the acceleration flag.
      Web.load(
          bm_java_resource_id,
          bm_url,
          bm_content,
          enable_hardware_acceleration_java_boxed_,
          bm_web_view_width_jni_,
          bm_web_view_height_jni_,
          bm_content_width,
          bm_content_height,
          bm_bitmap_format,
          on_page_loaded_java_func_,
          on_bitmap_ready_java_func_,
          on_impression_java_func_,
          on_page_click_java_func_,
          on_destroy_java_func_,
          on_warning_java_func_,
          on_error_java_func_,
          on_html_capture_java_func_
      );
    }
  }

  /**
   * The release callback gets a released flag and an error message. The flag reaches native code
   * as 1 or 0: released true with a null message arrives as 1 and null. A null handle gives
   * Web.release a null callback.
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
              bind_Web.release(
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
              public Void run(Boolean released_java_boxed_, String error_message_jni_) {
                // released_java_boxed_ must be non-null, because the ternary unboxes it.
                final int released_jni_ = (released_java_boxed_ ? 1 : 0);
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_BooleanStringVoid(
                            bm_callback_java_hobj_java_hobj_.address,
                            released_jni_,
                            error_message_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Web.release(
          bm_java_resource_id,
          callback_java_func_
      );
    }
  }

  /**
   * Forwards the resource id to Web.requestBitmapRender on the UI thread.
   */
  public static void requestBitmapRender(
      final int bm_java_resource_id
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.requestBitmapRender(
                  bm_java_resource_id
              );
            }
          }
      );
    } else {
      Web.requestBitmapRender(
          bm_java_resource_id
      );
    }
  }

  /**
   * Takes no resource id. The script string is forwarded as is to Web.setAltetoBridgeJs, after the
   * UI-thread hop when needed.
   */
  public static void setAltetoBridgeJs(
      final String bm_js_
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.setAltetoBridgeJs(
                  bm_js_
              );
            }
          }
      );
    } else {
      Web.setAltetoBridgeJs(
          bm_js_
      );
    }
  }

  /**
   * Like setAltetoBridgeJs, it takes no resource id and forwards the add-on script string
   * unchanged.
   */
  public static void setAltetoBridgeJsAddon(
      final String bm_js_addon_
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.setAltetoBridgeJsAddon(
                  bm_js_addon_
              );
            }
          }
      );
    } else {
      Web.setAltetoBridgeJsAddon(
          bm_js_addon_
      );
    }
  }

  /**
   * The flag arrives as a JNI int and is converted only in the UI-thread branch.
   */
  public static void setHtmlCaptureEnabled(
      final int bm_enabled_jni_
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.setHtmlCaptureEnabled(
                  bm_enabled_jni_
              );
            }
          }
      );
    } else {
      // 0 gives false; any other value, such as 1 or 5, gives true.
      final boolean enabled_java_boxed_ = (bm_enabled_jni_ != 0);
      Web.setHtmlCaptureEnabled(
          enabled_java_boxed_
      );
    }
  }

  /**
   * The render mode int is forwarded without conversion or range check.
   */
  public static void setRenderMode(
      final int bm_render_mode_
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.setRenderMode(
                  bm_render_mode_
              );
            }
          }
      );
    } else {
      Web.setRenderMode(
          bm_render_mode_
      );
    }
  }

  /**
   * Size, angle and occlusion are doubles, passed unchanged and in that order with the resource
   * id.
   */
  public static void setVisibility(
      final int bm_java_resource_id,
      final double bm_size,
      final double bm_angle,
      final double bm_occlusion
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.setVisibility(
                  bm_java_resource_id,
                  bm_size,
                  bm_angle,
                  bm_occlusion
              );
            }
          }
      );
    } else {
      Web.setVisibility(
          bm_java_resource_id,
          bm_size,
          bm_angle,
          bm_occlusion
      );
    }
  }

  /**
   * The only argument is the callback. Its boolean answer reaches native code as 1 or 0 through
   * callN_BooleanVoid, so true arrives as 1. With a null handle, Web.testWebviewAvailability gets
   * a null callback, and no answer can reach native code from here.
   */
  public static void testWebviewAvailability(
      final String bm_callback_java_hobj_
  ) {
    if (!Support.isUIThread()) {
      Support.getUIThreadHandler().post(
          new Runnable() {
            @Override
            public void run() {
              bind_Web.testWebviewAvailability(
                  bm_callback_java_hobj_
              );
            }
          }
      );
    } else {
      Support.Func1<Boolean, Void> callback_java_func_ =
          null;
      if (bm_callback_java_hobj_ != null) {
        final Support.HObject bm_callback_java_hobj_java_hobj_ = new Support.HObject(bm_callback_java_hobj_);
        callback_java_func_ =
            new Support.Func1<Boolean, Void>() {
              @Override
              public Void run(Boolean is_webview_available_java_boxed_) {
                // The Boolean must be non-null, because the ternary unboxes it.
                final int is_webview_available_jni_ = (is_webview_available_java_boxed_ ? 1 : 0);
                Support.runInNativeThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        bind_Web.callN_BooleanVoid(
                            bm_callback_java_hobj_java_hobj_.address,
                            is_webview_available_jni_
                        );
                      }
                    }
                );
                return null;
              }
            };
      }
      Web.testWebviewAvailability(
          callback_java_func_
      );
    }
  }

  /**
   * Holds a single Object value that starts as null. The private constructor means only code
   * inside bind_Web can create one.
   */
  public static class bind_Result {
    Object value = null;

    private bind_Result() {}
  }

  /**
   * Native methods are named by their argument types followed by the return type. The first
   * argument is always the HObject address string, and a Boolean arrives as int 0 or 1.
   */
  public static native void callN_BooleanStringVoid(String f_address_jni_, int p_0_jni_, String p_1_jni_);

  public static native void callN_BooleanVoid(String f_address_jni_, int p_0_jni_);

  public static native void callN_IntegerIntegerIntegerVoid(String f_address_jni_, int p_0_jni_, int p_1_jni_, int p_2_jni_);

  public static native void callN_StringIntegerVoid(String f_address_jni_, String p_0_jni_, int p_1_jni_);

  public static native void callN_StringVoid(String f_address_jni_, String p_0_jni_);

  /**
   * Used by both no-argument callbacks, page loaded and destroy, and takes only the address.
   */
  public static native void callN_Void(String f_address_jni_);
}
