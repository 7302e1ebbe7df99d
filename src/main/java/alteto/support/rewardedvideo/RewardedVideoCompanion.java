/*
 * Shows a companion creative either as HTML in a WebView or as an image downloaded on a background
 * thread, sized to keep the aspect ratio of its density-scaled width and height. The constructor
 * only stores the source and size; loadCompanion adds the single child view and starts loading,
 * and destroy tears down the web view and the executor. Clicks reach the Listener in two ways: for
 * images a click anywhere on the view passes null, while for HTML each navigation the page
 * attempts is intercepted and its URL passed instead. onMeasure combines the parent's measure
 * specs, optional limits from setMaxSize and a cap at twice the original size.
 */
package alteto.support.rewardedvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RewardedVideoCompanion extends FrameLayout {
    private static final float MAX_SCALE_FACTOR = 2.0f;

    public interface Listener {
        void onCompanionClick(String companionClickThroughUrl);
    }

    private String mCompanionUrl;
    private String mCompanionContent;
    private int mOriginalWidth;
    private int mOriginalHeight;
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;
    private boolean mIsHtml;
    private boolean mIsLoaded;

    private WebView mWebView;
    private ImageView mImageView;
    private Handler mHandler;
    private ExecutorService mExecutor;

    private Listener mListener;

    public RewardedVideoCompanion(Context context, String url, String content, int width, int height, boolean isHtml) {
        super(context);

        mCompanionUrl = url;
        mCompanionContent = content;
        float density = context.getResources().getDisplayMetrics().density;
        // Converts the given dp sizes to pixels, e.g. 320x50 at density 2.0 becomes 640x100, so
        // the ratio used in onMeasure is 6.4.
        mOriginalWidth = Math.round(width * density);
        mOriginalHeight = Math.round(height * density);
        mIsHtml = isHtml;
        mIsLoaded = false;

        // Bound to the main looper so the downloaded bitmap is applied on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // A single worker thread, so image downloads run one after another, off the UI thread.
        mExecutor = Executors.newSingleThreadExecutor();

        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(true);
        setClickable(true);

        // HTML companions get no view-level click handler; their clicks arrive through URL
        // interception in the WebViewClient.
        if (!mIsHtml) {
            setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onCompanionClick(null);
                }
            });
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no usable original size there is no ratio to keep, so plain FrameLayout measuring
        // is used.
        if (mOriginalWidth <= 0 || mOriginalHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float ratio = (float) mOriginalWidth / mOriginalHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Exact width, free height: height follows from the ratio, e.g. width 1080 with ratio 6.4
        // gives height 168.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            width = widthSize;
            height = (int) (width / ratio);
            if (mMaxHeight > 0 && height > mMaxHeight) {
                // Clamp to the max height; the width never grows past the given size.
                height = mMaxHeight;
                width = (int) Math.min(height * ratio, widthSize);
            }
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            height = heightSize;
            width = (int) (height * ratio);
            if (mMaxWidth > 0 && width > mMaxWidth) {
                // Clamp to the max width; the height never grows past the given size.
                width = mMaxWidth;
                height = (int) Math.min(width / ratio, heightSize);
            }
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            height = heightSize;
        } else {
            // An UNSPECIFIED spec may carry size 0, so the original pixel size stands in for that
            // dimension.
            int effectiveWidth = widthSize > 0 ? widthSize : mOriginalWidth;
            int effectiveHeight = heightSize > 0 ? heightSize : mOriginalHeight;

            float containerRatio = (float) effectiveWidth / effectiveHeight;
            // Fits inside the container on the limiting side, e.g. a 1080x1920 container has ratio
            // 0.5625 < 6.4, so width 1080 and height 168.
            if (ratio > containerRatio) {
                width = effectiveWidth;
                height = (int) (width / ratio);
            } else {
                height = effectiveHeight;
                width = (int) (height * ratio);
            }

            if (mMaxWidth > 0 && width > mMaxWidth) {
                width = mMaxWidth;
                height = (int) (width / ratio);
            }
            if (mMaxHeight > 0 && height > mMaxHeight) {
                height = mMaxHeight;
                width = (int) (height * ratio);
            }
        }

        // Caps growth at twice the original size: 640x100 allows at most 1280x200.
        int maxWidthLimit = (int) (mOriginalWidth * MAX_SCALE_FACTOR);
        int maxHeightLimit = (int) (mOriginalHeight * MAX_SCALE_FACTOR);
        
        if (width > maxWidthLimit || height > maxHeightLimit) {
            // Scaling both sides by the smaller factor keeps the ratio, e.g. 1440x225 scales by
            // 0.888… to 1280x200.
            float scaleW = (float) maxWidthLimit / width;
            float scaleH = (float) maxHeightLimit / height;
            float scale = Math.min(scaleW, scaleH);
            
            width = (int) (width * scale);
            height = (int) (height * scale);
        }

        setMeasuredDimension(width, height);
        
        // Children receive exactly the computed size, so the MATCH_PARENT WebView or ImageView
        // fills the companion.
        measureChildren(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Values are compared with pixel sizes in onMeasure; 0 or less disables a limit, and
     * requestLayout makes the new limits take effect.
     */
    public void setMaxSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
        requestLayout();
    }

    public void loadCompanion() {
        // After a load has been marked complete, repeat calls do nothing.
        if (mIsLoaded) {
            return;
        }

        if (mIsHtml) {
            loadHtmlContent();
        } else {
            loadImageContent();
        }
    }

    private void loadHtmlContent() {
        mWebView = new WebView(getContext());
        
        WebSettings settings = mWebView.getSettings();
        // JavaScript, DOM storage and media autoplay without a user gesture are enabled for the
        // HTML creative.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mIsLoaded = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation the page starts is handed to the listener as a click URL;
                // returning true keeps the WebView on the current page.
                String url = request.getUrl().toString();
                if (mListener != null) {
                    mListener.onCompanionClick(url);
                }
                return true;
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mWebView, params);

        // Inline HTML takes precedence over the URL; if both are null or empty nothing is loaded
        // and mIsLoaded stays false.
        if (mCompanionContent != null && !mCompanionContent.isEmpty()) {
            mWebView.loadDataWithBaseURL(null, mCompanionContent, "text/html", "UTF-8", null);
            mIsLoaded = true;
        } else if (mCompanionUrl != null && !mCompanionUrl.isEmpty()) {
            mWebView.loadUrl(mCompanionUrl);
            mIsLoaded = true;
        }
    }

    private void loadImageContent() {
        // Without a URL no ImageView is added and the companion stays empty.
        if (mCompanionUrl == null || mCompanionUrl.isEmpty()) {
            return;
        }

        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mImageView, params);

        mExecutor.execute(() -> {
            try {
                URL url = new URL(mCompanionUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, in which case nothing is
                // posted and mIsLoaded stays false.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                if (bitmap != null) {
                    mHandler.post(() -> {
                        // The view may have been destroyed while the image was downloading.
                        if (mImageView == null) {
                            return;
                        }
                        mImageView.setImageBitmap(bitmap);
                        mIsLoaded = true;
                    });
                }
            } catch (Exception e) {
                // Download or decode failures are only logged; the ImageView stays blank.
                e.printStackTrace();
            }
        });
    }

    public void destroy() {
        if (mWebView != null) {
            // A web view leaves the view hierarchy before it is destroyed.
            removeView(mWebView);
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        if (mExecutor != null) {
            // shutdown stops the worker from accepting new downloads; a download already running
            // can still post, which the null check on mImageView then ignores.
            mExecutor.shutdown();
            mExecutor = null;
        }
        mImageView = null;
        mListener = null;
    }
}
