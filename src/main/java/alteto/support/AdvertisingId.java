package alteto.support;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import alteto.bind.Support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The advertising id from Google Play services, read off the UI thread and answered on it with a
 * tracking status: 3 authorized, 2 limited by the user, 0 when the id couldn't be read.
 */
public class AdvertisingId {

    /**
     * With one thread, requests are read one after another and answered in the order they were
     * made.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void requestAdvertisingId(final Support.Func3<String, Integer, String, Void> callback) {
        // Without a callback there is no one to answer, and nothing is read.
        if (callback == null) {
            return;
        }
        sExecutor.execute(new Runnable() {

            @Override
            public void run() {
                String id = null;
                int status = 0;
                String error = null;
                try {
                    // This call blocks and can't be made on the main thread, which is why it runs
                    // on the executor.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Support.getContext());
                    id = info.getId();
                    status = info.isLimitAdTrackingEnabled() ? 2 : 3;
                } catch (Throwable t) {
                    error = "Failed to read the advertising id: " + t;
                }

                final String finalId = id;
                final int finalStatus = status;
                final String finalError = error;
                // The answer is always posted, whatever the outcome, so the callback runs on the
                // UI thread.
                Support.getUIThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        callback.run(finalId, finalStatus, finalError);
                    }
                });
            }
        });
    }
}
