/*
 * Drives the main screen through successful and failing app starts under Robolectric and checks
 * what the kiosk and the error area show. The test registers itself on the default EventBus and
 * records one line for each OnAppInitialized event. awaitStart polls for the n-th line, then
 * checks the initialized flag, the status and retry views and the error text against it. Failures
 * come from pointing api.base at a closed port, unmounting storage, or telling the shared server
 * to answer one request with an error status; clicking retry starts the next start.
 */
package heise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.remoting.WebService;
import heise.utils.Event;
import heise.utils.Initializer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    /** Each end of a start: success, then news, notifications and setup as loaded at that moment. */
    private final List<String> starts = new CopyOnWriteArrayList<>();

    // last among the event's subscribers, so the screen's handlers are queued when it is seen
    @Subscribe(priority = -1)
    public void onEvent(Event.OnAppInitialized event) {
        // Each entry lists success, the news count, the notification count and whether a setup is
        // present, e.g. "true 3 2 true". The list is copy-on-write because EventBus delivers on
        // the posting thread by default, which need not be the test thread that polls the list.
        starts.add(event.isSuccess() + " " + app().getNews().size() + " " + app().getNotifications().size() + " " + (app().getSetup() != null));
    }

    private MainActivity launch() {
        // Registration comes before the activity is built, because setup() runs the activity's
        // creation and a start could end before a later registration.
        EventBus.getDefault().register(this);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the n-th end of a start: the screen shows the error message with a retry, or nothing over the kiosk. */
    private String awaitStart(MainActivity activity, int n) {
        // Counting ends, rather than waiting on a flag, tells a retry apart from the first start:
        // after one retry, n is 2.
        waitFor("the start", () -> starts.size() == n);
        boolean failed = starts.get(n - 1).startsWith("false");
        // The app counts as initialized exactly when the reported start succeeded. A failed start
        // shows both the status and the retry button, and a successful one hides both.
        assertEquals(!failed, app().isInitialized());
        assertEquals(failed ? View.VISIBLE : View.GONE, activity.findViewById(R.id.main_status).getVisibility());
        assertEquals(failed ? View.VISIBLE : View.GONE, activity.findViewById(R.id.main_retry).getVisibility());
        if (failed) assertEquals(Initializer.getInstance(null).getErrorMessage(), text(activity, R.id.main_error));
        return starts.get(n - 1);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int count(MainActivity activity, int list) {
        RecyclerView view = activity.findViewById(list);
        // A list that is not yet inflated counts as empty, so polling for a positive count can
        // begin before the kiosk exists.
        return view == null ? 0 : view.getAdapter().getItemCount();
    }

    private static void assertKiosk(MainActivity activity) {
        waitFor("the kiosk", () -> count(activity, R.id.kiosk_normal_list) > 0);
        // There are four issues in all: three in the normal list and one in the special list.
        assertEquals(4, app().getIssues().size());
        assertEquals(activity.getString(R.string.kiosk_highlight), text(activity, R.id.kiosk_highlight_title));
        // normal issues: 12, 11, 10; the special one has its own row
        assertEquals(3, count(activity, R.id.kiosk_normal_list));
        assertEquals(1, count(activity, R.id.kiosk_special_list));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kiosk_special_list).getVisibility());
    }

    @Test
    public void launcherStartsAndFillsTheKiosk() {
        MainActivity activity = launch();
        assertEquals("true 3 2 true", awaitStart(activity, 1));
        assertKiosk(activity);
    }

    @Test
    public void startWithoutBackendFailsAndItsRetryWorksOnceTheBackendRuns() throws Exception {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the first start's requests fail to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("api.base", "http://127.0.0.1:" + port + "/");
        BackendServer backend = null;
        try {
            MainActivity activity = launch();
            assertEquals("false 0 0 false", awaitStart(activity, 1));
            assertNotEquals("", text(activity, R.id.main_error));
            // The backend starts on that same port only after the failure, so the retry reaches it
            // without api.base being changed.
            backend = new BackendServer(port);
            activity.findViewById(R.id.main_retry).performClick();
            assertEquals("true 3 2 true", awaitStart(activity, 2));
            assertKiosk(activity);
        } finally {
            // This is restored in finally so later tests reach the shared server again, even after
            // a failed assertion.
            System.setProperty("api.base", server.getBase());
            if (backend != null) backend.stop();
        }
    }

    @Test
    public void startWithoutStorageFailsAtOnce() {
        // With storage unmounted the start fails at once, so news, notifications and setup all
        // stay empty.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(new java.io.File("/"), android.os.Environment.MEDIA_UNMOUNTED);
        MainActivity activity = launch();
        assertEquals("false 0 0 false", awaitStart(activity, 1));
        assertEquals(activity.getString(R.string.initializer_loading_error_storage), text(activity, R.id.main_error));
    }

    @Test
    public void failedIssuesOrSetupStillEndTheStart() throws Exception {
        // Only the issues request answers with status 500 here.
        server.fail("issues", 500);
        MainActivity activity = launch();
        // the status comes from the error body; a body that is no JSON gives 400
        WebService webService = WebService.getInstance(app());
        assertEquals("500 Failure of issues", webService.convertErrorBody(webService.getIssues("tr", "kiosk", "", 0).errorBody()).toString());
        assertEquals("400", webService.convertErrorBody(ResponseBody.create(MediaType.parse("text/html"), "<html>Bad gateway</html>")).toString());
        // on 500 promotion and notifications are skipped; kiosk (up to the news) and setup still load
        assertEquals("false 3 0 true", awaitStart(activity, 1));
        assertEquals(activity.getString(R.string.initializer_loading_error_issues), text(activity, R.id.main_error));

        // A status of 0 lifts the issues failure, so now only setup fails. The retry reports 3
        // news, 2 notifications and a present setup, even though the setup request failed.
        server.fail("issues", 0);
        server.fail("setup", 500);
        activity.findViewById(R.id.main_retry).performClick();
        assertEquals("false 3 2 true", awaitStart(activity, 2));
        assertEquals(activity.getString(R.string.initializer_loading_error_setup), text(activity, R.id.main_error));
    }
}
