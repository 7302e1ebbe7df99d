/*
 * Downloads an image from a URL on a shared background thread pool, shrinks it to fit a maximum
 * size and converts it to a requested bitmap config, then hands it to the main thread, where it is
 * stored and a listener is told. A single AtomicBoolean acts as a lock shared by the loader,
 * tryLockBitmap/unlockBitmap and destroyBitmap, so the bitmap is not recycled while someone holds
 * it. Decoding and conversion read the config set by initBitmap, so that call comes before load.
 * Each instance may call load only once, and destroy removes the resource and recycles its bitmap.
 */
package alteto.support.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageResource extends Resource implements RenderBitmapResource {
    /**
     * Written only on the main thread once a load succeeds, and set back to null by destroyBitmap.
     */
    private Bitmap mBitmap;
    /**
     * Bounds that ensureBitmapWithinSize fits the downloaded image into.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    /**
     * Bound to the main looper, so every listener callback and every write of mBitmap from load
     * runs on the main thread.
     */
    private Handler mHandler;
    private boolean mDestroyed;
    /**
     * Set by load so that a second call throws instead of starting another download.
     */
    private boolean mDidRequestLoad;
    private Listener mListener;
    private Bitmap.Config mBitmapConfig;
    /**
     * Acts as a lock: true while a load is running, a caller holds the bitmap from tryLockBitmap
     * or destroyBitmap recycles it, and destroyBitmap will not recycle while another has it set.
     */
    private AtomicBoolean mBitmapBusy;
    /**
     * Set true only when load stores a bitmap, and tryLockBitmap refuses to lock until then.
     */
    private AtomicBoolean mBitmapReady;
    private int mTargetBitmapFormat;

    /**
     * One pool shared by all instances, created on the first load.
     */
    private static ExecutorService sExecutor;

    /**
     * Every callback is posted through mHandler, so it runs on the main thread.
     */
    public interface Listener {
        void onImageLoaded();
        void onError(String e, int code);
        void onBitmapReady(Bitmap.Config bitmapConfig, int width, int height);
    }

    /**
     * The handler uses the main looper whatever thread builds the resource.
     */
    public ImageResource(int resourceId, int maxWidth, int maxHeight) {
        super(resourceId);
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mBitmap = null;
        mBitmapBusy = new AtomicBoolean(false);
        mBitmapReady = new AtomicBoolean(false);
        mTargetBitmapFormat = 0;
        mDidRequestLoad = false;
        mListener = null;
        mDestroyed = false;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Later calls return at once. Clearing the listener stops a load that is still running from
     * calling back, and such a load recycles its result when it finishes.
     */
    public void destroy () {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        removeInstance(mResourceId);
        destroyBitmap();
        mListener = null;
    }

    /**
     * If the lock is taken, this retries every 100 ms on the main thread until it is free. After
     * recycling, the lock stays set, so tryLockBitmap returns null from then on.
     */
    public void destroyBitmap () {
        if (mBitmap != null) {
            // Taking the lock here keeps a holder from locking the bitmap while it is recycled.
            if (mBitmapBusy.getAndSet(true)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        destroyBitmap();
                    }
                }, 100);
            }
            else {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    /**
     * Returns the same object when the config already matches and otherwise a new immutable copy,
     * or null if the copy throws. Callers compare the result with the input by identity to decide
     * whether to recycle the input.
     */
    public Bitmap ensureBitmapConfig(Bitmap bitmap, final Bitmap.Config bitmapConfig) {
        try {
            if (bitmap.getConfig() != bitmapConfig) {
                bitmap = bitmap.copy(bitmapConfig, false);
            }
            //todo: check if the bitmap usable with gl-es format
        } catch (Throwable e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Never enlarges: an image already within both bounds comes back as the same object. A failure
     * inside scaling, such as a bound of zero giving a zero size, returns null.
     */
    public Bitmap ensureBitmapWithinSize(Bitmap bitmap, int maxWidth, int maxHeight) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w >maxWidth || h >maxHeight) {
                float fw = w;
                float fh = h;
                // The smaller ratio keeps the aspect ratio and fits both bounds, e.g. 4000x3000
                // into 1000x1000 gives min(0.25, 0.333) = 0.25, so the result is 1000x750.
                float scale = Math.min(maxWidth / fw, maxHeight / fh);
                int sw = Math.round(fw*scale);
                int sh = Math.round(fh*scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
            }
        } catch (Throwable e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public int getTargetBitmapFormat() {
        return mTargetBitmapFormat;
    }

    /**
     * Call this before load, because decoding and conversion both read mBitmapConfig.
     */
    public void initBitmap(Bitmap.Config bitmapConfig, int targetBitmapFormat) {
        mTargetBitmapFormat = targetBitmapFormat;
        mBitmapConfig = bitmapConfig;
    }

    /**
     * Throws on a second call. Each failure step posts onError together with a release of the
     * lock, and success posts the store of the bitmap, so the result is only seen on the main
     * thread.
     */
    public void load(final String url, Listener listener) {
        if (mDidRequestLoad) {
            throw new RuntimeException("Trying to load an image multiple times for the same resource id: " + mResourceId);
        }
        mListener = listener;
        mDidRequestLoad = true;
        // Taking the lock before the background work starts makes tryLockBitmap and destroyBitmap
        // wait until the load has finished or failed.
        mBitmapBusy.set(true);
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
        }
        sExecutor.execute(new Runnable() {
                              @Override
                              public void run() {
                                  final Bitmap bitmap = loadInBackground(url);
                                  if (bitmap == null) {
                                      mHandler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (mListener != null) {
                                                  mListener.onError("Failed to download bitmap from url: " + url, Resource.ALTETO_NETWORK_ERROR);
                                              }
                                              mBitmapBusy.set(false);
                                          }
                                      });
                                      return;
                                  }

                                  final Bitmap resizedBitmap = ensureBitmapWithinSize(bitmap, mMaxWidth, mMaxHeight);
                                  if (resizedBitmap == null) {
                                      mHandler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (mListener != null) {
                                                  mListener.onError("Failed to resize bitmap downloaded from url: " + url, Resource.ALTETO_DECODING_ERROR);
                                              }
                                              mBitmapBusy.set(false);
                                          }
                                      });
                                      return;
                                  }
                                  //recycle the item that is not in use anymore
                                  if (resizedBitmap != bitmap) {
                                      bitmap.recycle();
                                  }

                                  final Bitmap matchBitmap = ensureBitmapConfig(resizedBitmap, mBitmapConfig);
                                  if (matchBitmap == null) {
                                      mHandler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              if (mListener != null) {
                                                  // A failed config conversion reports the same
                                                  // message and error kind as a failed resize.
                                                  mListener.onError("Failed to resize bitmap downloaded from url: " + url, Resource.ALTETO_DECODING_ERROR);
                                              }
                                              mBitmapBusy.set(false);
                                          }
                                      });
                                      return;
                                  }
                                  //recycle the item that is not in use anymore
                                  if (matchBitmap != resizedBitmap) {
                                      resizedBitmap.recycle();
                                  }

                                  // The bitmap is committed on the main thread, where destroy also
                                  // runs, so the mDestroyed check and the store do not race with
                                  // it.
                                  mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          // A resource destroyed while loading keeps no bitmap.
                                          if (mDestroyed) {
                                              matchBitmap.recycle();
                                              return;
                                          }
                                          mBitmap = matchBitmap;
                                          // Ready is set before the lock is released, so any
                                          // caller that wins the lock also sees the bitmap as
                                          // ready.
                                          mBitmapReady.set(true);
                                          mBitmapBusy.set(false);
                                          if (mListener != null) {
                                              mListener.onImageLoaded();
                                              mListener.onBitmapReady(mBitmap.getConfig(), mBitmap.getWidth(), mBitmap.getHeight());
                                          }
                                      }
                                  });
                              }
                          }
        );
    }

    /**
     * Returns null on any network or decode failure. The connection is disconnected on every path.
     */
    public Bitmap loadInBackground(String url) {
        Bitmap bitmap = null;
        InputStream is = null;
        HttpURLConnection con = null;
        try {
            URL fileUrl = new URL(url);
            con = (HttpURLConnection) fileUrl.openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            is = con.getInputStream();
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // This only asks the decoder for a config, and ensureBitmapConfig still enforces it
            // afterwards.
            bitmapOptions.inPreferredConfig = mBitmapConfig;
            bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
            is.close();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * This does nothing here, since the bitmap is produced by load.
     */
    @Override
    public void requestBitmapRender() {
    }

    @Override
    public Bitmap tryLockBitmap() {
        // getAndSet takes the lock and checks it in one atomic step, so only one caller gets the
        // bitmap at a time, and that caller must call unlockBitmap to release it.
        if (mBitmapReady.get() && !mBitmapBusy.getAndSet(true)) {
            return mBitmap;
        }
        else {
            return null;
        }
    }

    @Override
    public void unlockBitmap(boolean invalidate) {
        // The invalidate flag is ignored, and the lock is released whoever holds it.
        mBitmapBusy.set(false);
    }
}
