/*
 * Bridges image loading by integer id. load builds an ImageResource of a fixed size, sets up its
 * bitmap format and requests a render. It then starts loading the source and relays image-loaded,
 * bitmap-ready and error events to the caller's callbacks. release destroys the resource for an id
 * and answers through its callback in every case.
 */
package alteto.support;

import android.graphics.Bitmap;

import alteto.bind.Support;
import alteto.support.image.ImageResource;
import alteto.support.resource.Resource;

public class Image {
    
    public static void load(final int aResource_id,
                              final String aSrc,
                              final int aWidth,
                              final int aHeight,
                              final int aFormat_id,
                              final Support.Func0<Void> onImageLoaded,
                              final Support.Func3<Integer, Integer, Integer, Void> onBitmapReady,
                              final Support.Func1<String, Void> onWarning,
                              final Support.Func2<String, Integer, Void> onError) {
        
        // An id that already resolves to a resource is rejected with a RuntimeException before a
        // new one is built.
        if (Resource.getInstance(aResource_id) != null) {
            throw new RuntimeException("Cannot request the same image resource id: " + aResource_id);
        }

        final ImageResource imageResource = new ImageResource(aResource_id, aWidth, aHeight);
        // Only the RGB_565 format id selects Bitmap.Config.RGB_565. Every other id, known or not,
        // falls back to ARGB_8888, and the id itself is passed along to the resource.
        imageResource.initBitmap(
                aFormat_id == Resource.ALTETO_BITMAP_FORMAT_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, 
                aFormat_id
        );
        imageResource.requestBitmapRender();
        imageResource.load(aSrc, new ImageResource.Listener() {
            
            @Override
            public void onImageLoaded() {
                onImageLoaded.run();
            }

            @Override
            public void onBitmapReady(Bitmap.Config aTargetFormat, int aBitmapWidth, int aBitmapHeight) {
                // The format sent to the caller comes from the resource's own
                // getTargetBitmapFormat, not from the Bitmap.Config the listener receives, which
                // matches the callback's Integer parameter.
                onBitmapReady.run(imageResource.getTargetBitmapFormat(), aBitmapWidth, aBitmapHeight);
            }

            @Override
            public void onError(String aError, int aCode) {
                onError.run(aError, aCode);
            }
        });
    }
    
    /**
     * Calls onRelease with (true, null) on success, and with false plus a message when destroy
     * throws or no resource resolves for the id.
     */
    public static void release(int aResource_id, Support.Func2<Boolean, String, Void> onRelease) {
        
        ImageResource resource = (ImageResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            try {
                resource.destroy();
                onRelease.run(true, null);
            }
            catch (Throwable error) {
                error.printStackTrace();
                onRelease.run(false, "Failed to release image resource #" + aResource_id + ": " + error);
            }
        }
        else {
            onRelease.run(false, "No image resource to release associated with resource id #" + aResource_id);
        }
    }
}
