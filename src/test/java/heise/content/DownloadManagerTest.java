/*
 * Exercises issue downloads from the kiosk's info sheet. It covers which actions an issue offers
 * with and without a token, a full download with progress, the video download, the DVD request,
 * deletion, cancellation, and the space figures a partly loaded issue shows. kiosk() waits for the
 * app start, optionally signs in and fetches a bookmark token until an issue has a verified token,
 * then registers the test on EventBus and opens the main screen. From then on the three subscriber
 * methods collect progress, completion and delete events into one list, which the tests filter by
 * type. sheet() opens an issue's IssueInfoDialog from a cover, and click() taps only visible views
 * and then idles the main looper.
 */
package heise.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static heise.model.json.Issue.LoadingState.COMPLETE;
import static heise.model.json.Issue.LoadingState.NOTHING;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.activity.MainActivity;
import heise.activity.PaneViewActivity;
import heise.activity.RequestDvdActivity;
import heise.dialog.IssueInfoDialog;
import heise.model.json.Issue;
import heise.remoting.WebService;
import heise.utils.Event;
import heise.utils.Preferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DownloadManagerTest extends AppTestBase {

    /**
     * Copy-on-write, since events can be added from other threads while the test thread polls the
     * list. All three event types share the list, so their arrival order is kept.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe public void on(Event.OnProgressOngoing e) { events.add(e); }
    @Subscribe public void on(Event.OnProgressCompleted e) { events.add(e); }
    @Subscribe public void on(Event.OnIssueDeleted e) { events.add(e); }

    /**
     * Builds a filtered copy in arrival order. Each call sees only the events collected so far,
     * which is why wait conditions call it again on every check.
     */
    private <T> List<T> of(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).toList();
    }

    private List<Event.OnProgressCompleted> completed() {
        return of(Event.OnProgressCompleted.class);
    }

    /**
     * Kept so a test can recreate the activity and reach the new instance through get().
     */
    private ActivityController<MainActivity> controller;

    private MainActivity kiosk(boolean signIn) throws Exception {
        app();
        waitForStart();
        if (signIn) {
            // The account is stored and a bookmark token is fetched directly from the web service.
            // The issues are then reloaded, and the wait lasts until tr_2026_10 reports a verified
            // token.
            Preferences p = Preferences.getInstance(null);
            p.setAccount("reader@example.org", "secret");
            p.setBookmarkToken(WebService.getInstance(null).getBookmarkToken("reader@example.org", "secret").body().getToken());
            ContentManager.getInstance(null).loadIssues(true);
            waitFor("the tokens", () -> app().getIssue("tr_2026_10").hasVerifiedToken());
        }
        // Registering only now keeps the list limited to events posted after the start and the
        // sign-in.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The list view can be absent right after setup, hence the null check before its child
        // count is read.
        waitFor("the kiosk", () -> activity.findViewById(R.id.kiosk_normal_list) != null
                && ((RecyclerView) activity.findViewById(R.id.kiosk_normal_list)).getChildCount() > 0);
        return activity;
    }

    private static void click(View view) {
        // Asserting visibility first makes a hidden button fail the test instead of being clicked
        // anyway.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // Idling the main looper runs the UI work the click posted before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // button1 is the positive button of the latest dialog, so this accepts the question the
        // previous click raised.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
    }

    private static View v(IssueInfoDialog sheet, int id) {
        return sheet.getDialog().findViewById(id);
    }

    private static List<IssueInfoDialog> sheets(MainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof IssueInfoDialog).map(f -> (IssueInfoDialog) f).toList();
    }

    private static IssueInfoDialog sheet(MainActivity activity, View cover) {
        click(cover.findViewById(R.id.view_issue_cover_menu));
        // The newest IssueInfoDialog fragment is taken, because an earlier sheet can still be
        // among the fragments.
        IssueInfoDialog found = sheets(activity).get(sheets(activity).size() - 1);
        // Checks on the sheet start only after its loading view is gone.
        waitFor("the sizes", () -> v(found, R.id.info_loading_view).getVisibility() == View.GONE);
        return found;
    }

    private static void gone(View... views) {
        for (View view : views) assertEquals(View.GONE, view.getVisibility());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static long du(File file) {
        // Sums, for each child, its own length plus the total below it. A plain file has no
        // children, so only its length counts, and an unreadable or missing directory adds 0.
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) size += child.length() + du(child);
        return size;
    }

    private static String mb(long bytes) {
        // Divides by 1024 × 1024 before formatting, so for example 1,572,864 bytes become 1.5.
        return app().getString(R.string.info_space_in_mb, bytes / (1024f * 1024f));
    }

    @Test
    public void actionsFollowTokenAndFreeFlag() throws Exception {
        MainActivity activity = kiosk(false);
        // Without sign-in the highlight offers only the subscription button; load and read stay
        // hidden.
        View highlight = activity.findViewById(R.id.kiosk_highlight);
        assertEquals(View.VISIBLE, highlight.findViewById(R.id.view_issue_abo).getVisibility());
        gone(highlight.findViewById(R.id.view_issue_load), highlight.findViewById(R.id.view_issue_read));

        View free = activity.findViewById(R.id.kiosk_free_issue);
        // Tapping the free issue's cover opens the pane view.
        click(free.findViewById(R.id.view_issue_cover_image));
        assertEquals(PaneViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        IssueInfoDialog sheet = sheet(activity, free);
        waitFor("the load button", () -> v(sheet, R.id.view_issue_load).getVisibility() == View.VISIBLE);
        gone(v(sheet, R.id.view_issue_buy), v(sheet, R.id.view_issue_menu), v(sheet, R.id.info_dvd_link));

        // Without sign-in tr_2026_10 has no token, so startDownload refuses it, and the DVD screen
        // shows the no-token text with no request button.
        assertFalse(DownloadManager.getInstance(null).startDownload(app().getIssue("tr_2026_10")));
        RequestDvdActivity dvd = Robolectric.buildActivity(RequestDvdActivity.class, RequestDvdActivity.createIntent(activity, "tr_2026_10")).setup().get();
        assertEquals(dvd.getString(R.string.screen_dvd_no_token), text(dvd.findViewById(R.id.dvd_text)));
        gone(dvd.findViewById(R.id.dvd_request));
    }

    @Test
    public void aRecreatedSheetFindsItsIssueAgainOrClosesWithoutIt() throws Exception {
        MainActivity activity = kiosk(false);
        RecyclerView normal = activity.findViewById(R.id.kiosk_normal_list);
        // Position 2 of the normal list holds tr_2026_10, the third normal issue. Scrolling and
        // idling bind its view holder before its cover is used.
        normal.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        sheet(activity, normal.findViewHolderForAdapterPosition(2).itemView);
        // After recreation the restored sheet finds its issue again by id and shows that issue's
        // long title.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        IssueInfoDialog sheet = sheets(controller.get()).get(0);
        assertEquals(app().getIssue("tr_2026_10").getFailsafeLongTitle(), text(v(sheet, R.id.info_title)));

        // the issue is no longer among the loaded ones
        app().setIssues(app().getIssues().stream().filter(issue -> !issue.getId().equals("tr_2026_10")).toList());
        // With the issue removed from the app's list, the restored sheet finds nothing and closes,
        // so no sheet remains.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), sheets(controller.get()));
    }

    @Test
    public void downloadCompletesWithProgressThenVideosDvdAndDelete() throws Exception {
        MainActivity activity = kiosk(true);
        // PDF download is switched on before loading, which the state check below confirms as
        // COMPLETE for the PDF.
        Preferences.getInstance(null).set(Preferences.DOWNLOAD_PDF, true);
        Issue issue = app().getIssue("tr_2026_10");
        RecyclerView normal = activity.findViewById(R.id.kiosk_normal_list);
        normal.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        IssueInfoDialog sheet = sheet(activity, normal.findViewHolderForAdapterPosition(2).itemView);
        // Signed in with a verified token, the sheet hides the buy button.
        gone(v(sheet, R.id.view_issue_buy));
        click(v(sheet, R.id.view_issue_load));
        waitFor("the download", () -> completed().size() == 1);
        // Progress must never fall from one event to the next and must end at 1, so percent is a
        // fraction here.
        float last = 0;
        for (Event.OnProgressOngoing e : of(Event.OnProgressOngoing.class)) {
            assertTrue(e.getPercent() >= last);
            last = e.getPercent();
        }
        assertEquals(1f, last, 0.001f);
        assertTrue(completed().get(0).isSuccess());
        // The states are in the order HTML, PDF, video, overall. Videos stay NOTHING after this
        // download, yet the overall state is COMPLETE.
        assertEquals(Arrays.asList(COMPLETE, COMPLETE, NOTHING, COMPLETE),
                Arrays.asList(issue.getLoadingStateHtml(), issue.getLoadingStatePdf(), issue.getLoadingStateVideo(), issue.getLoadingState()));
        waitFor("the read button", () -> v(sheet, R.id.view_issue_read).getVisibility() == View.VISIBLE);
        click(v(sheet, R.id.view_issue_read));
        assertEquals(PaneViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the video button only shows the no-connection toast. The saved
        // network info is restored before the second tap.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(v(sheet, R.id.info_video_load));
        assertEquals(app().getString(R.string.info_error_no_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // This time the tap asks for confirmation, and the video download posts the second
        // completion event.
        click(v(sheet, R.id.info_video_load));
        confirm();
        waitFor("the videos", () -> completed().size() == 2 && issue.getLoadingStateVideo() == COMPLETE);

        click(v(sheet, R.id.info_dvd_link));
        RequestDvdActivity dvd = Robolectric.buildActivity(RequestDvdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        click(dvd.findViewById(R.id.dvd_request));
        waitFor("the DVD link", () -> text(dvd.findViewById(R.id.dvd_result)).equals(dvd.getString(R.string.screen_dvd_success)));
        // The server recorded the DVD request with the issue's own token.
        assertEquals(issue.getToken(), server.dvdRequests.get(0).get("token"));

        // Deleting the videos posts the first delete event and leaves the HTML content in place.
        click(v(sheet, R.id.info_video_delete));
        confirm();
        waitFor("deleted videos", () -> of(Event.OnIssueDeleted.class).size() == 1 && issue.getLoadingStateVideo() == NOTHING);
        assertEquals(COMPLETE, issue.getLoadingStateHtml());
        // Deleting the issue posts the second delete event. Afterwards nothing is downloaded and
        // the sheet hides its delete button.
        click(v(sheet, R.id.info_issue_delete));
        confirm();
        waitFor("the deleted issue", () -> of(Event.OnIssueDeleted.class).size() == 2 && issue.isNothingDownloaded()
                && v(sheet, R.id.info_issue_delete).getVisibility() == View.GONE);
    }

    @Test
    public void cancelStopsDownloadAndSheetShowsPartialSizes() throws Exception {
        // The free issue tr_2026_11 is used without any sign-in.
        MainActivity activity = kiosk(false);
        Issue issue = app().getIssue("tr_2026_11");
        IssueInfoDialog sheet = sheet(activity, activity.findViewById(R.id.kiosk_free_issue));
        synchronized (server) { // the stand-in answers nothing while the test holds it, so the download is still running
            v(sheet, R.id.view_issue_load).performClick();
            click(v(sheet, R.id.view_issue_cancel));
        }
        // This runs just after the lock is released, and the download is already inactive. The
        // completion that follows reports failure, and the issue is not COMPLETE.
        assertFalse(DownloadManager.getInstance(null).isIssueDownloadActive(issue));
        waitFor("the cancelled download", () -> completed().size() == 1);
        assertFalse(completed().get(0).isSuccess());
        assertFalse(issue.getLoadingState() == COMPLETE);

        waitFor("the load button", () -> v(sheet, R.id.view_issue_load).getVisibility() == View.VISIBLE);
        // A fresh load after the cancel still completes, and the wait is for the HTML download.
        click(v(sheet, R.id.view_issue_load));
        waitFor("the HTML download", () -> completed().size() == 2 && issue.getLoadingState() == COMPLETE);
        sheet.dismiss();
        // PDF download is switched on only after the HTML download finished, so the new sheet sees
        // the issue as partly loaded and reports the space still missing.
        Preferences.getInstance(null).set(Preferences.DOWNLOAD_PDF, true);
        IssueInfoDialog partial = sheet(activity, activity.findViewById(R.id.kiosk_free_issue));
        File dir = ContentManager.getInstance(null).tryFindFile(URIUtils.getIssueDirectory(issue));
        // The expected value is 100 × 850 = 85,000 bytes minus what the html folder holds, floored
        // at 0, plus 150 × 1024 = 153,600 bytes. With that folder at 85,000 bytes or more, mb
        // receives 153,600 bytes, about 0.146.
        long missing = Math.max(100 * 850 - du(new File(dir, "html")), 0) + 150 * 1024;
        assertEquals(app().getString(R.string.info_missing_space, mb(missing)), text(v(partial, R.id.info_missing_space)));
        assertEquals(View.VISIBLE, v(partial, R.id.info_missing_space).getVisibility());
        // Used space is the whole issue folder as counted by du, shown with the no-videos text.
        assertEquals(app().getString(R.string.info_used_space_no_videos, mb(du(dir))), text(v(partial, R.id.info_used_space)));
    }
}
