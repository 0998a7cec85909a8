package heise.remoting;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Constants {
    /** Device name sent with the API calls. */
    public static final String DEVICE_NAME = Build.MODEL;

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Constants() {
    }
}
