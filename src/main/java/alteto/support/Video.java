/*
 * Drives video resources that render into bitmaps of a fixed size, keyed by integer id. For a new
 * id, load creates a VideoResource, sets its bitmap format and makes a first render request. For
 * an existing id it reuses the resource after checking that the size matches. It then starts
 * looping playback and relays progress, bitmap-ready and error events. The other methods act only
 * when the id resolves, except release, which answers in every case, and setAudioVolumeAndPan,
 * which stores values as pending for an unknown id.
 */
package alteto.support;

import android.app.Activity;
import android.graphics.Bitmap;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.video.VideoResource;

public class Video {

    public static void load(final int aResource_id,
                            final int aWidth,
                            final int aHeight,
                            final int aFormat_id,
                            final String aSrc,
                            final boolean aAutoplay,
                            final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress,
                            final Support.Func3<Integer, Integer, Integer, Void> onBitmapReady,
                            final Support.Func1<String, Void> onWarning,
                            final Support.Func2<String, Integer, Void> onError) {

        VideoResource newlyVideoResource = null;
        VideoResource lvideoResource = (VideoResource) Resource.getInstance(aResource_id);
        if (lvideoResource == null) {
            // Support.getContext() must be an Activity. The new resource is also kept in
            // newlyVideoResource, so only a freshly created resource gets the bitmap setup below.
            lvideoResource = newlyVideoResource = new VideoResource(aResource_id, (Activity) Support.getContext(), aWidth, aHeight);
        }
        else {
            // A reused id must ask for the size it was created with. For example, a resource
            // created at 512×256 and requested again at 512×512 throws here, before any loading
            // starts.
            if (lvideoResource.getWidth() != aWidth || lvideoResource.getHeight() != aHeight) {
                throw new RuntimeException("Requesting a texture size different from the initial call for the same resource id: " + aResource_id);
            }
        }
        if (newlyVideoResource != null) {
            // Only the RGB_565 id selects Bitmap.Config.RGB_565, and any other id uses ARGB_8888.
            // A reused resource keeps the format from its first load, because aFormat_id is not
            // consulted again.
            newlyVideoResource.initBitmap(
                    aFormat_id == Resource.ALTETO_BITMAP_FORMAT_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888,
                    aFormat_id
            );
            newlyVideoResource.requestBitmapRender();
        }

        final VideoResource videoResource = lvideoResource;
        // The video always loops. onWarning is never invoked from this listener,
        // and onReset is ignored.
        lvideoResource.loadVideo(aSrc, true, aAutoplay, new VideoResource.Listener() {

            @Override
            public void onProgress(boolean aLoading, boolean aReady, double aNormalized_position, double aNormalized_length) {
                onProgress.run(
                        aLoading,
                        aReady,
                        aNormalized_position,
                        aNormalized_length
                );
            }

            @Override
            public void onBitmapReady(Bitmap.Config aTargetFormat, int aBitmapWidth, int aBitmapHeight) {
                // The reported format comes from the resource's getTargetBitmapFormat, not from
                // the Bitmap.Config the listener receives.
                onBitmapReady.run(videoResource.getTargetBitmapFormat(), aBitmapWidth, aBitmapHeight);
            }

            @Override
            public void onReset() {
            }

            @Override
            public void onError(String aError, int aCode) {
                onError.run(aError, aCode);
            }
        });
    }

    public static void pause(int aResource_id) {

        VideoResource resource = (VideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.pause();
        }
    }

    public static void play(int aResource_id) {

        VideoResource resource = (VideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.play();
        }
    }

    /**
     * Answers onRelease in every case: (true, null) after destroy returns, or false with a message
     * when destroy throws or no resource resolves.
     */
    public static void release(int aResource_id, Support.Func2<Boolean, String, Void> onRelease) {

        VideoResource resource = (VideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            try {
                resource.destroy();
                onRelease.run(true, null);
            }
            catch (Throwable error) {
                error.printStackTrace();
                onRelease.run(false, "Failed to release video resource #" + aResource_id + ": " + error);
            }
        }
        else {
            onRelease.run(false, "No video resource to release associated with resource id #" + aResource_id);
        }
    }

    /**
     * Asks an existing resource for another bitmap render, and ignores an unknown id.
     */
    public static void requestBitmapRender(final int aResource_id) {

        VideoResource resource = (VideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.requestBitmapRender();
        }
    }
    
    public static void setAudioVolumeAndPan(final int aResource_id,
                                            final double aVolume,
                                            final double aPan) {

        VideoResource resource = (VideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.setAudioVolumeAndPan((float) aVolume, (float) aPan);
        }
        else {
            // No resource for this id yet: keep volume and pan as pending.
            VideoResource.setPendingAudioVolumeAndPan(aResource_id, (float) aVolume, (float) aPan);
        }
    }
}
