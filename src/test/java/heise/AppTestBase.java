package heise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.android.billingclient.api.BillingClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Runs the app under Robolectric against the backend stand-in: the server starts once, the app reads
 * its address from api.base, the app starts after each test's set-up and its singletons are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    protected static final BackendServer server = startServer();

    private static BackendServer startServer() {
        try {
            BackendServer server = new BackendServer(0);
            System.setProperty("api.base", server.getBase());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static HeiseApplication app() {
        return (HeiseApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app's loads run on background threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForStart() {
        waitFor("the start", () -> heise.utils.Initializer.getInstance(null).getFullStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** A device has an ANDROID_ID and mounted storage; Robolectric's has neither until they are set, before the app starts. */
    @Before
    public void setUpDevice() throws Exception {
        resetApp(); // work left running by an earlier test may have made new singletons
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(new java.io.File("/"), android.os.Environment.MEDIA_MOUNTED);
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        android.provider.Settings.Secure.putString(null, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** Lets the app's background work end, so that it cannot remake singletons for the next test. */
    @After
    public void finishApp() throws Exception {
        waitFor("the app's background work", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e ->
                e.getKey() != Thread.currentThread() && java.util.Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("heise.") && !f.getClassName().startsWith("heise.AppTestBase"))));
        resetApp();
    }

    public void resetApp() throws Exception {
        for (String name : new String[] {"heise.remoting.WebService", "heise.utils.Initializer", "heise.content.ContentManager",
                "heise.content.DatabaseManager", "heise.content.DownloadManager", "heise.utils.BookmarkManager",
                "heise.utils.Preferences", "com.cleverpush.CleverPush", "org.greenrobot.eventbus.EventBus"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        com.bumptech.glide.Glide.tearDown();
        BillingClient.resetTestState();
        server.reset();
    }
}
