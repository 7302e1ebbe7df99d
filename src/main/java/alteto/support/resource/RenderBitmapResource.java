package alteto.support.resource;

import android.graphics.Bitmap;

/**
 * A resource whose pixels the engine's renderer reads from a bitmap, through the static lookups
 * of Resource.
 */
public interface RenderBitmapResource {
    int getTargetBitmapFormat();

    void requestBitmapRender();

    /**
     * Returns the bitmap and holds it until unlockBitmap, or null when it can't be read now.
     */
    Bitmap tryLockBitmap();

    /**
     * Ends the lock taken by tryLockBitmap; the flag tells whether the pixels were used.
     */
    void unlockBitmap(boolean bitmapModified);
}
