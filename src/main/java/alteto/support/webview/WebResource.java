/*
 * Renders a web page into a bitmap that the engine's renderer reads. load lays the WebView out at
 * the content size and loads HTML with the bridge scripts put ahead of the page's own.
 * requestBitmapRender posts a render, which waits until the page is loaded, initBitmap has made a
 * bitmap and a request is pending, then draws the view scaled into that bitmap. The renderer takes
 * the bitmap with tryLockBitmap and returns it with unlockBitmap. mBitmapBusy is the lock that
 * render and destroyBitmap share with them, and mDidFetchLastBitmapPixels keeps the same pixels
 * from being handed out twice.
 */
package alteto.support.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web page rendered into a bitmap for the engine. The WebView is laid out at the content size
 * and hidden off-screen in the activity's root view, so it still lays out and draws; a requested
 * render draws it into the bitmap, scaled to the bitmap's size.
 */
public class WebResource extends Resource implements RenderBitmapResource {

    /**
     * The page's JavaScript interface: impression(json), open(url) and htmlCapture(id, html).
     */
    public static final String JAVASCRIPT_INTERFACE = "AltetoWebView";

    /**
     * The bridge script's function that receives the exposure percentage.
     */
    public static final String EXPOSURE_FUNCTION = "altetoSetExposure";

    public interface Listener {
        void onPageLoaded();

        /**
         * Sent by the first render after construction, after each load and after destroyBitmap,
         * with the bitmap's config and size.
         */
        void onBitmapReady(Bitmap.Config config, int width, int height);

        void onImpression(String json);

        void onPageClick(String url);

        void onDestroyWebView();

        void onWarning(String message);

        /**
         * errorCode is Resource.ALTETO_NETWORK_ERROR when the main frame fails to load, or
         * Resource.ALTETO_RESOURCE_UNAVAILABLE_ERROR when load is called after the web view was
         * destroyed.
         */
        void onError(String error, int errorCode);

        void onHtmlCapture(String json);

        /**
         * Sent to the old listener when load replaces it.
         */
        void onReset();
    }

    /**
     * These statics are shared by every instance and read when load runs, so a change reaches only
     * later loads.
     */
    private static String sBridgeJavascript;
    private static String sBridgeJavascriptAddon;
    private static boolean sHtmlCaptureEnabled = false;
    // 0 renders only when asked; 1 also renders again once the renderer used the last frame.
    private static volatile int sRenderMode = 0;

    private Activity mActivity;
    private Handler mHandler;
    private WebView mWebView;
    private boolean mDestroyed;
    private boolean mPageLoaded;
    private Listener mListener;
    /**
     * A negative value is not sent when the page finishes loading; mraidSetExposure sends any
     * value once the page is loaded.
     */
    private double mExposure;

    // Bitmap, texture and content size
    private volatile Bitmap mBitmap;
    private AtomicBoolean mDidRequestBitmapRender;
    private AtomicBoolean mDidFetchLastBitmapPixels;
    private AtomicBoolean mBitmapReady;
    /**
     * Lock on mBitmap: the caller whose getAndSet turns it from false to true owns the bitmap
     * until it sets the flag back to false.
     */
    private AtomicBoolean mBitmapBusy;
    /**
     * Stored only to be reported back through getTargetBitmapFormat.
     */
    private int mTargetBitmapFormat;
    private int mWidth;
    private int mHeight;
    /**
     * mWidth and mHeight size the bitmap, while the content size is the WebView's layout size;
     * render scales one to the other.
     */
    private int mContentWidth;
    private int mContentHeight;

    /**
     * One shared instance, so removeCallbacks in destroy drops every render still queued.
     */
    private final Runnable mRenderRunnable = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };

    public WebResource(int resourceId, Activity activity, boolean hardwareAccelerated, int width,
            int height, double exposure) {
        super(resourceId);
        mActivity = activity;
        // Renders and page callbacks are posted here, so they all run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mDestroyed = false;
        mPageLoaded = false;
        mListener = null;
        mExposure = exposure;

        mBitmap = null;
        mDidRequestBitmapRender = new AtomicBoolean(false);
        mDidFetchLastBitmapPixels = new AtomicBoolean(false);
        mBitmapReady = new AtomicBoolean(false);
        mBitmapBusy = new AtomicBoolean(false);
        mTargetBitmapFormat = 0;
        mWidth = width;
        mHeight = height;
        // The content size starts equal to the bitmap size and changes only when load is called.
        mContentWidth = width;
        mContentHeight = height;

        initWebView(hardwareAccelerated);
    }

    private void initWebView(boolean hardwareAccelerated) {
        mWebView = new WebView(mActivity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setLayerType(hardwareAccelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        // Exposes PageInterface's annotated methods to the page as window.AltetoWebView.
        mWebView.addJavascriptInterface(new PageInterface(), JAVASCRIPT_INTERFACE);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mPageLoaded = true;
                if (mListener != null) {
                    mListener.onPageLoaded();
                }
                // With mExposure left at a negative value, the page receives no exposure until
                // mraidSetExposure is called.
                if (mExposure >= 0) {
                    sendExposure();
                }
                // A render asked for while the page was loading happens now.
                render();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images are not reported; only a main-frame
                // failure is.
                if (request.isForMainFrame() && mListener != null) {
                    mListener.onError(String.valueOf(error.getDescription()), Resource.ALTETO_NETWORK_ERROR);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The page stays; the engine decides what a click opens.
                if (mListener != null) {
                    mListener.onPageClick(request.getUrl().toString());
                }
                // Returning true cancels the navigation.
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app alive, so the WebView must not be used again.
                destroyWebView();
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
                if ((level == ConsoleMessage.MessageLevel.WARNING || level == ConsoleMessage.MessageLevel.ERROR)
                        && mListener != null) {
                    mListener.onWarning(consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Kept far off-screen rather than removed, as VideoResource keeps its TextureView.
        mWebView.setTranslationX(-1_000_000_000f);
        mWebView.setTranslationY(-1_000_000_000f);
        // The view is added to the root at the content size so that it keeps laying out and
        // drawing while off-screen.
        ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
        parent.addView(mWebView, new FrameLayout.LayoutParams(mContentWidth, mContentHeight));
    }

    /**
     * Called by the page from a JavaScript thread; every call is posted to the UI thread.
     */
    public class PageInterface {
        @JavascriptInterface
        public void impression(final String json) {
            // JavaScript interface methods are called on a WebView background thread, so each one
            // is moved to the UI thread before it touches mListener.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onImpression(json);
                    }
                }
            });
        }

        @JavascriptInterface
        public void open(final String url) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onPageClick(url);
                    }
                }
            });
        }

        @JavascriptInterface
        public void htmlCapture(final String captureId, final String html) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener == null) {
                        return;
                    }
                    // Any failure while building the JSON is turned into a warning rather than
                    // thrown out of the posted runnable.
                    try {
                        mListener.onHtmlCapture(new JSONObject().put("id", captureId).put("html", html).toString());
                    } catch (Throwable t) {
                        mListener.onWarning("Failed to report the captured HTML: " + t);
                    }
                }
            });
        }
    }

    private void render() {
        // A render waits for the page, for a bitmap and for a request.
        if (!mPageLoaded || mWebView == null || mBitmap == null || !mDidRequestBitmapRender.get()) {
            return;
        }
        // While the renderer holds the bitmap the request stays, and unlockBitmap renders it.
        if (mBitmapBusy.getAndSet(true)) {
            return;
        }
        // The request is cleared before drawing, so a request that arrives during the draw stays
        // set and its own posted runnable renders again.
        mDidRequestBitmapRender.set(false);
        // Erasing first keeps transparent parts of the page from showing the previous frame.
        mBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mBitmap);
        // For example, content of 600x400 drawn into a 300x200 bitmap is scaled by 0.5 on each
        // axis.
        canvas.scale((float) mWidth / mContentWidth, (float) mHeight / mContentHeight);
        mWebView.draw(canvas);
        // The new pixels are unread, so tryLockBitmap hands the bitmap out again.
        mDidFetchLastBitmapPixels.set(false);
        boolean firstRender = !mBitmapReady.getAndSet(true);
        // The lock is released before the listener is called, so the listener can lock the bitmap
        // at once.
        mBitmapBusy.set(false);
        if (firstRender && mListener != null) {
            mListener.onBitmapReady(mBitmap.getConfig(), mBitmap.getWidth(), mBitmap.getHeight());
        }
    }

    private void sendExposure() {
        if (mWebView != null) {
            // The call runs only if the page defines the function; an exposure of 50.0 runs
            // altetoSetExposure(50.0).
            mWebView.evaluateJavascript("window." + EXPOSURE_FUNCTION + " && window." + EXPOSURE_FUNCTION + "(" + mExposure + ")", null);
        }
    }

    /**
     * The bridge script, then its addon, go ahead of the page's own scripts: into its head, or
     * before everything when it has none.
     */
    private static String withBridgeJavascript(String html) {
        StringBuilder scripts = new StringBuilder();
        for (String script : new String[]{sBridgeJavascript, sBridgeJavascriptAddon}) {
            if (script != null) {
                scripts.append("<script>").append(script).append("</script>");
            }
        }
        if (html == null) {
            // With null HTML, the page is only the bridge scripts.
            return scripts.toString();
        }
        // Case-insensitive, and only the first match counts: for "<html><HEAD lang=x><title>", the
        // scripts go right after "<HEAD lang=x>".
        Matcher head = Pattern.compile("(?i)<head[^>]*>").matcher(html);
        int at = head.find() ? head.end() : 0;
        return html.substring(0, at) + scripts + html.substring(at);
    }

    public static void setAltetoBridgeJavascript(String javascript) {
        sBridgeJavascript = javascript;
    }

    public static void setAltetoBridgeJavascriptAddon(String javascript) {
        sBridgeJavascriptAddon = javascript;
    }

    public static void setHtmlCaptureEnabled(boolean enabled) {
        sHtmlCaptureEnabled = enabled;
    }

    /**
     * 0 and 1 are the modes unlockBitmap checks for; 1 queues a new render each time the renderer
     * uses a frame.
     */
    public static void setRenderMode(int renderMode) {
        sRenderMode = renderMode;
    }

    public void captureHtml(String captureId) {
        if (!sHtmlCaptureEnabled) {
            if (mListener != null) {
                mListener.onWarning("HTML capture is disabled, capture ignored: " + captureId);
            }
            return;
        }
        if (mWebView != null) {
            // quote turns the id into a JavaScript string literal. The page's answer comes back
            // through PageInterface.htmlCapture as {"id", "html"}.
            mWebView.evaluateJavascript("window." + JAVASCRIPT_INTERFACE + ".htmlCapture(" + JSONObject.quote(captureId)
                    + ", document.documentElement.outerHTML)", null);
        }
    }

    /**
     * A touch down and up at a point in content pixels.
     */
    public void click(int x, int y) {
        if (mWebView == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Coordinates are not scaled, because the WebView is laid out at the content size. The up
        // event is stamped 50 ms after the down event, but both are dispatched right away.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        mWebView.dispatchTouchEvent(down);
        mWebView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    public void destroy() {
        if (mDestroyed) {
            return;
        }
        // Setting the flag first makes any later call to destroy do nothing.
        mDestroyed = true;
        Resource.removeInstance(mResourceId);
        // Queued renders are dropped before the web view and the bitmap go away.
        mHandler.removeCallbacks(mRenderRunnable);
        destroyWebView();
        // The listener is cleared only after destroyWebView, so onDestroyWebView still reaches it.
        mListener = null;
        destroyBitmap();
    }

    /**
     * Recycling waits until the renderer unlocks the bitmap, retried every 100 ms, and then holds
     * the lock itself.
     */
    public void destroyBitmap() {
        if (mBitmap == null) {
            return;
        }
        if (mBitmapBusy.getAndSet(true)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyBitmap();
                }
            }, 100);
            return;
        }

        // The flags are reset so that a later initBitmap starts over: the next render reports
        // onBitmapReady again.
        mBitmapReady.set(false);
        mDidRequestBitmapRender.set(false);
        mDidFetchLastBitmapPixels.set(false);
        mBitmap.recycle();
        mBitmap = null;
    }

    private void destroyWebView() {
        if (mWebView == null) {
            return;
        }
        WebView webView = mWebView;
        // The field is cleared before anything else, so render, click and load all see that no web
        // view is left.
        mWebView = null;
        mPageLoaded = false;
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        // This also runs when the renderer process is gone, not only from destroy.
        if (mListener != null) {
            mListener.onDestroyWebView();
        }
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getTargetBitmapFormat() {
        return mTargetBitmapFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public void initBitmap(Bitmap.Config bitmapConfig, int targetFormat) {
        mTargetBitmapFormat = targetFormat;
        // An existing bitmap is kept as it is: a second call changes only the target format, not
        // the config or size.
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, bitmapConfig);
        }
    }

    public void load(String baseUrl, String html, int contentWidth, int contentHeight, Listener listener) {
        if (mListener != null) {
            mListener.onReset();
        }
        // The new listener is set before the web view check, so the error below reaches it.
        mListener = listener;
        mPageLoaded = false;
        // The first render of the new page reports onBitmapReady again.
        mBitmapReady.set(false);
        if (mWebView == null) {
            mListener.onError("The web view was destroyed", Resource.ALTETO_RESOURCE_UNAVAILABLE_ERROR);
            return;
        }
        mContentWidth = contentWidth;
        mContentHeight = contentHeight;
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, contentHeight));
        // The view is measured and laid out at exactly the content size now, so the page and each
        // draw have that size without waiting for the parent's layout pass.
        mWebView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));
        mWebView.layout(0, 0, contentWidth, contentHeight);
        // Relative URLs in the HTML resolve against baseUrl.
        mWebView.loadDataWithBaseURL(baseUrl, withBridgeJavascript(html), "text/html", "UTF-8", null);
    }

    public void mraidSetExposure(float percent) {
        mExposure = percent;
        // Before the page has loaded, the value is only stored; onPageFinished sends it if it is
        // not negative.
        if (mPageLoaded) {
            sendExposure();
        }
    }

    @Override
    public void requestBitmapRender() {
        // Without a bitmap the request is dropped, not remembered for a later initBitmap.
        if (mBitmap == null) {
            return;
        }
        mDidRequestBitmapRender.set(true);
        mHandler.post(mRenderRunnable);
    }

    @Override
    public Bitmap tryLockBitmap() {
        // As in VideoResource: only unread pixels are handed out, and only to one holder.
        if (!mDidFetchLastBitmapPixels.get() && !mBitmapBusy.getAndSet(true)) {
            return mBitmap;
        }
        return null;
    }

    @Override
    public void unlockBitmap(boolean didRenderFromBitmap) {
        if (didRenderFromBitmap) {
            // The pixels count as read only when the renderer says it used them; otherwise the
            // same frame can be locked again.
            mDidFetchLastBitmapPixels.set(true);
            if (sRenderMode == 1) {
                mDidRequestBitmapRender.set(true);
            }
        }
        mBitmapBusy.set(false);
        // A render that waited for the lock, or the one asked for above, runs now.
        if (mDidRequestBitmapRender.get()) {
            // The request may have been set by a render that found the bitmap busy, or by render
            // mode 1 above.
            mHandler.post(mRenderRunnable);
        }
    }
}
