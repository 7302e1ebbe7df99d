/*
 * Drives rewarded video resources by integer id and relays their events to caller-supplied
 * callbacks. load reuses the resource already registered for an id or creates one, then starts
 * loading with the shared close icon, the close-button settings and the companion content. close,
 * pause, play, show and showCloseButton act only when the id resolves. setupCloseIcon must succeed
 * before load for an icon to be passed, because load reads the shared bitmap at call time. A
 * volume set before the resource exists is handed to the resource class as pending.
 */
package alteto.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.rewardedvideo.RewardedVideoResource;

public class RewardedVideo {

    /**
     * Shared close icon for every load. It is null until setupCloseIcon decodes one, and each
     * later setupCloseIcon call may replace it.
     */
    private static Bitmap sCloseIconBitmap;

    public static void close(int aResource_id) {
        
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.close();
        }
    }

    /**
     * Answers onDestroy in every case: (true, null) after destroy returns, or false with a message
     * when destroy throws or the id resolves to nothing.
     */
    public static void destroy(final int aResource_id, final Support.Func2<Boolean, String, Void> onDestroy) {
        
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            try {
                resource.destroy();
                onDestroy.run(true, null);
            }
            catch (Throwable error) {
                error.printStackTrace();
                onDestroy.run(false, "Failed to release rewarded video resource #" + aResource_id + ": " + error);
            }
        }
        else {
            onDestroy.run(false, "No rewarded video resource to release associated with resource id #" + aResource_id);
        }
    }

    public static void load(final int aResource_id,
                            String aSrc,
                            boolean aAutoplay,
                            final int aCloseButtonPosition, 
                            final double aCloseButtonDelay, 
                            final String aCompanionUrl,
                            final String aCompanionContent,
                            final int aCompanionWidth,
                            final int aCompanionHeight,
                            boolean aCompanionIsHtml,

                            final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress, 
                            final Support.Func0<Void> onReady, 
                            final Support.Func1<Boolean, Void> onClose, 
                            final Support.Func1<String, Void> onWarning, 
                            final Support.Func2<String, Integer, Void> onError,
                            final Support.Func1<String, Void> onCompanionClick) {

        // Reuse the resource already registered for this id, or create a new one.
        RewardedVideoResource initialRewardedVideoResource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        RewardedVideoResource lRewardedVideoResource;
        if (initialRewardedVideoResource == null) {
            // Support.getContext() must be an Activity here, otherwise the cast throws
            // ClassCastException.
            lRewardedVideoResource = new RewardedVideoResource(aResource_id, (Activity) Support.getContext());
        } 
        else {
            lRewardedVideoResource = initialRewardedVideoResource;
        }

        // Passes whatever close icon is stored at this moment. The listener forwards each event
        // unchanged to the matching callback, including the reward flag on close and the companion
        // target URL.
        lRewardedVideoResource.loadVideo(aSrc, aAutoplay, sCloseIconBitmap, aCloseButtonPosition, aCloseButtonDelay, aCompanionUrl, aCompanionContent, aCompanionWidth, aCompanionHeight, aCompanionIsHtml, new RewardedVideoResource.Listener() {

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
            public void onReady() {
                onReady.run();
            }
            
            @Override
            public void onClose(boolean rewarded) {
                onClose.run(rewarded);
            }

            @Override
            public void onWarning(String aMessage) {
                onWarning.run(aMessage);
            }

            @Override
            public void onError(String aError, int aCode) {
                onError.run(aError, aCode);
            }

            @Override
            public void onCompanionClick(String aTargetURL) {

                onCompanionClick.run(aTargetURL);
            }
        });
    }

    public static void pause(int aResource_id) {
        
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.pause();
        }
    }

    public static void play(int aResource_id) {
        
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.play();
        }
    }

    public static void setAudioVolume(final int aResource_id, double aVolume) {
        
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.setAudioVolume(aVolume);
        }
        else {
            // No resource for this id yet: keep the volume as pending.
            RewardedVideoResource.setPendingAudioVolume(aResource_id, aVolume);
        }
    }

    public static void setupCloseIcon(final String aIconBase64, final Support.Func1<Boolean, Void> onSetupCloseIcon) {
        
        try {
            // Invalid Base64 makes decode throw, which is caught below and reported as false.
            byte[] iconBytes = Base64.decode(aIconBase64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a decodable image, and that null
            // overwrites any earlier icon.
            sCloseIconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            // Reports true only when a bitmap was produced.
            onSetupCloseIcon.run(sCloseIconBitmap != null);
        }
        catch (Exception error) {
            error.printStackTrace();
            onSetupCloseIcon.run(false);
        }
    }

    public static void show(int aResource_id) {

        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.show();
        }
    }

    public static void showCloseButton(int aResource_id) {

        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.showCloseButton();
        }
    }

}
