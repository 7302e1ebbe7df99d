/*
 * Exposes static entry points that drive audio resources by integer id. load creates an
 * AudioResource and forwards its progress and error events to the caller's callbacks. pause, play,
 * setAudioVolumeAndPan and release look the resource up through Resource.getInstance; the first
 * three do nothing for an unknown id, while release reports failure through its callback.
 * resolveDeviceAudioVolume reads the device media volume on a background thread, hands the result
 * back on the UI thread and caches it in a shared static field.
 */
package alteto.support;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import alteto.bind.Support;
import alteto.support.audio.AudioResource;
import alteto.support.resource.Resource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Audio {

    /**
     * One worker thread serves every resolveDeviceAudioVolume call, so volume reads run one at a
     * time in submission order and never block the UI thread.
     */
    private static final ExecutorService sResolveAudioVolumeExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Last volume handed to a resolveDeviceAudioVolume callback, in the 0..1 range. It is only
     * written inside runnables posted to the UI thread handler, just before the callback runs, and
     * stays 0 until the first resolution.
     */
    public static double sLastResolvedAudioVolume = 0d;

    public static void load(final int aResource_id,
                            final String aSrc,
                            final boolean aAutoplay,
                            final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress,
                            final Support.Func1<String, Void> onWarning,
                            final Support.Func2<String, Integer, Void> onError) {
        
        // An id that still resolves to a resource is rejected with a RuntimeException before
        // anything is created, so two loads cannot share an id.
        if (Resource.getInstance(aResource_id) != null) {
            throw new RuntimeException("Cannot request the same audio resource id: " + aResource_id);
        }
        
        // Support.getContext() must be an Activity here, otherwise the cast throws
        // ClassCastException. The listener below maps each resource event one-to-one onto the
        // caller's callbacks.
        new AudioResource(aResource_id, (Activity) Support.getContext()).load(aSrc, aAutoplay, new AudioResource.Listener() {

            @Override
            public void onProgress(boolean aLoading, boolean aReady, double aNormalized_position, double aNormalized_length) {
                // onWarning is never invoked from this listener; readiness reaches the caller only
                // through the aReady flag of onProgress.
                onProgress.run(
                        aLoading,
                        aReady, 
                        aNormalized_position, 
                        aNormalized_length
                );
            }

            @Override
            public void onError(String aError, int aCode) {
                onError.run(aError, aCode);
            }
        });
    }

    public static void pause(final int aResource_id) {
        AudioResource resource = (AudioResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.pause();
        }
    }

    public static void play(final int aResource_id) {
        AudioResource resource = (AudioResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            resource.play();
        }
    }

    /**
     * Reports through onRelease in every case: (true, null) after destroy returns, or (false,
     * message) when destroy throws or no resource resolves for the id.
     */
    public static void release(int aResource_id, Support.Func2<Boolean, String, Void> onRelease) {
        AudioResource resource = (AudioResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            try {
                resource.destroy();
                onRelease.run(true, null);
            }
            catch (Throwable error) {
                error.printStackTrace();
                onRelease.run(false, "Failed to release audio resource #" + aResource_id + ": " + error);
            }
        }
        else {
            onRelease.run(false, "No audio resource to release associated with resource id #" + aResource_id);
        }
    }

    // Reads the media stream volume as a 0..1 ratio off the UI thread, stores it and reports it back on the UI thread.
    public static void resolveDeviceAudioVolume(final Support.Func1<Double, Void> callback) {
        
        try {
            final AudioManager audio = (AudioManager) ((Activity) Support.getContext()).getSystemService(Context.AUDIO_SERVICE);
            // With no audio service the result is still delivered asynchronously on the UI thread
            // as 0, so callers see the same threading whether or not a volume was read.
            if (audio == null) {
                Support.getUIThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        sLastResolvedAudioVolume = 0d;
                        callback.run(0d);
                    }
                });
                return;
            }

            // The service queries run on the executor thread, and the result goes back through a
            // post below rather than a direct callback from that thread.
            sResolveAudioVolumeExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    double lAudioVolume = 0.0;
                    try {
                        // STREAM_MUSIC is the audio stream used by media and games
                        int lAudioCurrentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int lAudioMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // A zero maximum yields 0 instead of dividing by zero. Otherwise, for
                        // example, a current index of 7 with a maximum of 15 gives 7 / 15 ≈ 0.467.
                        // Any exception from the service leaves the value at 0.
                        lAudioVolume = lAudioMaxVolume > 0 ? (1.0f * lAudioCurrentVolume / lAudioMaxVolume) : 0.0;
                    } catch (Throwable ignored) {}

                    // Copied into a final local so the UI-thread runnable can capture it.
                    final double lFinalAudioVolume = lAudioVolume;
                    Support.getUIThreadHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            sLastResolvedAudioVolume = lFinalAudioVolume;
                            callback.run(lFinalAudioVolume);
                        }
                    });
                }
            });
        }
        catch (Throwable ignored) {
            // Failures before scheduling, such as a context that is not an Activity, fall back to
            // reporting 0 on the UI thread.
            Support.getUIThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    sLastResolvedAudioVolume = 0d;
                    callback.run(0d);
                }
            });
        }
    }
    
    public static void setAudioVolumeAndPan(final int aResource_id, final double aVolume, final double aPan) {
        
        AudioResource resource = (AudioResource) Resource.getInstance(aResource_id);
        if (resource != null) {
            // Volume and pan arrive as doubles and are narrowed to float. An unknown id is ignored
            // here rather than stored as pending.
            resource.setAudioVolumeAndPan((float) aVolume, (float) aPan);
        }
    }
}
