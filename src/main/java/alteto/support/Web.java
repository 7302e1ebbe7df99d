/*
 * Exposes static entry points that render web pages into bitmaps, most of them keyed by an integer
 * resource id that is looked up through Resource.getInstance. load creates a WebResource on the
 * first call for an id, sets up its bitmap and requests a render, then loads HTML with a listener
 * that forwards page events to the matching Support callbacks. requestBitmapRender, click,
 * setVisibility and captureHtml act on an existing resource and do nothing for an unknown id,
 * while release reports its outcome through a callback. The bridge, capture and render-mode
 * setters pass class-level settings straight to WebResource and take no resource id.
 */
package alteto.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.webview.WebResource;

/**
 * API class for using WebView features.
 */
public class Web {
    /**
     * Probes WebView support by building a throwaway WebView and destroying it at once. Any
     * Exception reports false, including a ClassCastException when the context is not an Activity.
     * Errors are not caught.
     */
    public static void testWebviewAvailability(Support.Func1<Boolean, Void> onTestResult) {
        try {
            WebView testWebview = new WebView((Activity) Support.getContext());
            testWebview.destroy();
            onTestResult.run(true);
        } catch (Exception ex) {
            onTestResult.run(false);
        }
    }
    /**
     * Forces a render of the web page bitmap.
     * @param resourceId the web resource resource id.
     */
    public static void requestBitmapRender(int resourceId) {
        // A null lookup means no resource exists for this id, and the call is then ignored.
        WebResource webResource = (WebResource) Resource.getInstance(resourceId);
        if (webResource != null) {
            webResource.requestBitmapRender();
        }
    }

    /**
     * The first call for an id creates the resource and fixes its bitmap size. Later calls reuse
     * that instance and must pass the same bitmap width and height. Each call then loads new HTML
     * with a fresh listener.
     */
    public static void load(int resourceId, String baseUrl, String htmlData, boolean hardwareAccelerated, int bitmapWidth, int bitmapHeight, int textureWidth, int textureHeight, int targetBitmapFormat, Support.Func0<Void> nativeOnPageLoaded, Support.Func3<Integer, Integer, Integer, Void> nativeOnBitmapReady, Support.Func1<String, Void> nativeOnImpression, Support.Func1<String, Void> nativeOnPageClicked, Support.Func0<Void> nativeOnDestroyWebview, Support.Func1<String, Void> nativeOnWarning, Support.Func2<String, Integer, Void> nativeOnError, Support.Func1<String, Void> nativeOnHtmlCaptureComplete) {
		WebResource resource = (WebResource) Resource.getInstance(resourceId);
		WebResource webResource = resource;
		if (resource == null) {
			webResource = new WebResource(resourceId, (Activity) Support.getContext(), hardwareAccelerated, bitmapWidth, bitmapHeight, -1.0);
		} else {
		    // Only the bitmap size is checked on reuse. Texture size, format and hardware
		    // acceleration from later calls do not rebuild the resource.
		    if (resource.getWidth() != bitmapWidth || resource.getHeight() != bitmapHeight) {
		        throw new RuntimeException("Requesting a texture size different from the initial call for the same resource id: " + resourceId);
            }
        }
        if (resource == null) {
            // Only the RGB_565 code selects RGB_565; every other format code falls back to
            // ARGB_8888. The format code itself is also handed over, so it can be reported back
            // later.
            webResource.initBitmap(targetBitmapFormat == Resource.ALTETO_BITMAP_FORMAT_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, targetBitmapFormat);
            webResource.requestBitmapRender();
        }
        // The anonymous listener below can only capture a final local, so the chosen instance is
        // copied into one.
        final WebResource webViewInstance = webResource;
		webViewInstance.load(baseUrl, htmlData, textureWidth, textureHeight, new WebResource.Listener() {
            @Override
            public void onPageLoaded() {
                nativeOnPageLoaded.run();
            }

            @Override
            public void onBitmapReady(Bitmap.Config textureConfiguration, int textureWidth, int textureHeight) {
                // Native code receives the resource's integer format code, not the Bitmap.Config
                // passed to this method, together with the texture size.
                nativeOnBitmapReady.run(webViewInstance.getTargetBitmapFormat(), textureWidth, textureHeight);
            }

            @Override
            public void onImpression(String json) {
                nativeOnImpression.run(json);
            }

            @Override
            public void onPageClick(String url) {
                nativeOnPageClicked.run(url);
            }

            @Override
            public void onDestroyWebView() {
                nativeOnDestroyWebview.run();
            }

            @Override
            public void onWarning(String errorStringOrNull) {
                nativeOnWarning.run(errorStringOrNull);
            }

            @Override
            public void onError(String errorStringOrNull, int errorKindCode) {
                nativeOnError.run(errorStringOrNull, errorKindCode);
            }

            @Override
            public void onHtmlCapture(String jsonContent) {
                nativeOnHtmlCaptureComplete.run(jsonContent);
            }

            // No native callback exists for reset, so this event goes no further than the
            // listener.
            @Override
            public void onReset() {

            }
        });
    }

	/**
	 * Reports true with a null message after destroy returns. Any Throwable, including an Error,
	 * is printed and reported as false with the exception text. An unknown id is reported as false
	 * without trying anything.
	 */
	public static void release(int resourceId, Support.Func2<Boolean, String, Void> nativeOnRelease) {
		WebResource webResource = (WebResource) Resource.getInstance(resourceId);
		if (webResource != null) {
			try {
				webResource.destroy();
				nativeOnRelease.run(true, null);
			} catch (Throwable ex) {
				ex.printStackTrace();
				nativeOnRelease.run(false, "Failed to release web resource #" + resourceId + ": " + ex);
			}
		} else {
			nativeOnRelease.run(false, "No web resource to release associated with resource id #" + resourceId);
		}
	}
    
	/**
	 * This setting and the three that follow are stored on WebResource as class-level values, not
	 * on one resource.
	 */
	public static void setAltetoBridgeJs(String bridgeJavascript) {
	    WebResource.setAltetoBridgeJavascript(bridgeJavascript);
    }
    public static void setAltetoBridgeJsAddon(String bridgeJavascript) {
	    WebResource.setAltetoBridgeJavascriptAddon(bridgeJavascript);
    }
    public static void setHtmlCaptureEnabled(boolean enabled) {
	    WebResource.setHtmlCaptureEnabled(enabled);
    }

    public static void setRenderMode(int renderMode) {
	    WebResource.setRenderMode(renderMode);
    }

    /**
     * @param resourceId the resource id for the web view.
     * @param safeTouchX the touch x position, normalized to the 0-1 range, from left to right.
     * @param safeTouchY the touch y position, normalized to the 0-1 range, from top to bottom.
     */
    public static void click(int resourceId, double safeTouchX, double safeTouchY) {
        WebResource webResource = (WebResource) Resource.getInstance(resourceId);
        if (webResource != null) {
            // Normalized coordinates are scaled to content pixels and rounded. For example,
            // content width 320 with x 0.5 gives 160, and x 0.501 gives 160.32, which rounds to
            // 160.
            webResource.click((int) Math.round(webResource.getContentWidth() * safeTouchX), (int) Math.round(webResource.getContentHeight() * safeTouchY));
        }
    }
    public static void setVisibility(int resourceId, double screenWidth, double screenHeight, double safeRatioOfWebViewToHide) {
        WebResource webResource = (WebResource) Resource.getInstance(resourceId);
        if (webResource != null) {
            // The hidden ratio becomes an exposure percentage. A ratio of 0.25 gives (1 - 0.25) *
            // 100 = 75. The screen size arguments play no part in the result.
            webResource.mraidSetExposure((1.0f - (float)safeRatioOfWebViewToHide) * 100.0f);
        }
    }
    /**
     * The settings JSON is passed on unchanged. An unknown id is ignored, and no callback reports
     * that case.
     */
    public static void captureHtml(int resourceId, String captureSettingsJson) {
        WebResource webResource = (WebResource) Resource.getInstance(resourceId);
        if (webResource != null) {
            webResource.captureHtml(captureSettingsJson);
        }
    }
}
