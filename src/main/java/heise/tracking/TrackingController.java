package heise.tracking;

import heise.utils.Preferences;
import heise.utils.TrackingInfo;

import timber.log.Timber;

/** Stand-in for the analytics service: logs what it would send, only while tracking is enabled in the settings. */
public final class TrackingController {

    private static Boolean enabled;

    private TrackingController() {
    }

    public static synchronized void track(TrackingInfo info) {
        if (enabled == null) updateTrackingState();
        if (enabled) Timber.d("Tracking page view: %s", info);
    }

    /** Re-reads the tracking setting. */
    public static synchronized void updateTrackingState() {
        enabled = Preferences.getInstance().isTrackingEnabled();
    }
}
