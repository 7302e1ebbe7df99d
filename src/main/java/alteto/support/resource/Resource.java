package alteto.support.resource;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of resources keyed by integer id, shared process-wide through a concurrent map so the
 * static lookups below can run from any thread.
 */
public class Resource {
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // ALTETO_BITMAP_FORMAT definitions
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int ALTETO_BITMAP_FORMAT_RGB_565 = 1;
    public static final int ALTETO_BITMAP_FORMAT_RGBA_8888 = 2;
    public static final int ALTETO_BITMAP_FORMAT_BGRA_8888 = 3;
    public static final int ALTETO_BITMAP_FORMAT_ARGB_8888 = 4;
    public static final int ALTETO_BITMAP_FORMAT_ABGR_8888 = 5;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // ALTETO_RESOURCE_ERROR definitions
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int ALTETO_NETWORK_ERROR = 1;
    public static final int ALTETO_DECODING_ERROR = 2;
    public static final int ALTETO_RESOURCE_UNAVAILABLE_ERROR = 3;

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static ConcurrentHashMap<Integer, Resource> sInstances = new ConcurrentHashMap<Integer, Resource>();
    /**
     * Resources whose bitmap a caller holds through tryLockBitmap, so that its unlockBitmap still
     * reaches a resource that was removed in the meantime.
     */
    private static ConcurrentHashMap<Integer, Resource> sLockedInstances = new ConcurrentHashMap<Integer, Resource>();

    protected int mResourceId;

    /**
     * Registers the new instance under its id as a side effect of construction; a second instance
     * with an id already in the map makes the constructor throw.
     */
    public Resource(int id) {
        mResourceId = id;

        // Fail if another instance was already registered with the same id.
        if(addInstance(id, this) != null) {
            throw new RuntimeException("An instance already exists for resource id: " + id);
        }
    }

    /**
     * Stores the instance only when the id is free. Returns the instance already stored under the
     * id, which stays, or null if there was none.
     */
    public static Resource addInstance(int id, Resource instance) {
        return sInstances.putIfAbsent(id, instance);
    }

    public static Resource getInstance(int id) {
        return sInstances.get(id);
    }

    /**
     * Returns 0 when the id is unknown or the resource is not a RenderBitmapResource; 0 matches
     * none of the ALTETO_BITMAP_FORMAT values.
     */
    public static int getTargetBitmapFormat(int id) {
        int targetBitmapFormat = 0;

        Resource resource = getInstance(id);
        if(resource != null && resource instanceof RenderBitmapResource) {
            RenderBitmapResource renderBitmapResource = (RenderBitmapResource)resource;
            targetBitmapFormat = renderBitmapResource.getTargetBitmapFormat();
        }

        return targetBitmapFormat;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public static Resource removeInstance(int id) {
        return sInstances.remove(id);
    }

    /**
     * Returns null when the id is unknown or is not a bitmap resource, so callers must check for
     * null before drawing.
     */
    public static Bitmap tryLockBitmap(int id) {
        Bitmap bitmap = null;

        Resource resource = getInstance(id);
        if(resource != null && resource instanceof RenderBitmapResource) {
            RenderBitmapResource renderBitmapResource = (RenderBitmapResource)resource;
            bitmap = renderBitmapResource.tryLockBitmap();
            if (bitmap != null) {
                sLockedInstances.put(id, resource);
            }
        }

        return bitmap;
    }

    /**
     * Reaches the resource that tryLockBitmap locked, even after removeInstance. Does nothing for
     * an unknown id that holds no lock.
     */
    public static void unlockBitmap(int id, boolean bitmapModified) {
        Resource resource = sLockedInstances.remove(id);
        if (resource == null) {
            resource = getInstance(id);
        }
        if(resource != null && resource instanceof RenderBitmapResource) {
            RenderBitmapResource renderBitmapResource = (RenderBitmapResource)resource;
            renderBitmapResource.unlockBitmap(bitmapModified);
        }
    }
}
