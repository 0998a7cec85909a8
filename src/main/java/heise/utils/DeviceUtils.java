/*
 * Only ORIENTATION_LANDSCAPE gives "landscape"; any other value, undefined included, gives
 * "portrait".
 */
package heise.utils;

import android.content.Context;
import android.content.res.Configuration;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** @return "landscape" or "portrait" */
    public static String getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
               ? "landscape" : "portrait";
    }
}
