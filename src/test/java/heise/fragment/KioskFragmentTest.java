/*
 * Robolectric tests that drive the kiosk screen of MainActivity through its views. Each test calls
 * start(), which sets up the activity and waits until the app is initialized and the normal issue
 * row has items. The test then works on views by id and runs the main looper dry through idle().
 * It checks what followed: visibility, texts, list sizes, the fragment in main_container, or the
 * next intent the app tried to start. Expected titles, counts and links assume the fixed data
 * served behind app() and server from AppTestBase. The activity controller is kept in a field so a
 * test can pause and resume the same activity.
 */
package heise.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cleverpush.CleverPush;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.activity.MainActivity;
import heise.activity.NewsActivity;
import heise.activity.NotificationActivity;
import heise.content.DatabaseManager;
import heise.model.json.Issue;
import heise.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class KioskFragmentTest extends AppTestBase {

    /**
     * Tracking query the app adds to news links: it follows "?" when the link has no query and "&"
     * after an existing one, as the news test expects for "solar" and "chip?ref=feed".
     */
    private static final String CAMPAIGN = "utm_source=app&utm_medium=news&utm_campaign=de.heise.android.tr.magazin";

    /**
     * Set by start() and kept so the notification test can pause and resume the running activity
     * and make the kiosk recompute its cards.
     */
    private ActivityController<MainActivity> controller;

    /**
     * setup() runs the activity through create, start and resume. Reading the lists before the
     * wait would see empty adapters, because the kiosk fills them only after the app has loaded
     * its data.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForStart();
        waitFor("the kiosk", () -> app().isInitialized() && count(controller.get(), R.id.kiosk_normal_list) > 0);
        return controller.get();
    }

    /**
     * Runs every task queued on the main looper, so work posted by click handlers and fragment
     * transactions is finished before an assertion reads the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives 0 when the id is not in the current layout; when the view exists, its adapter is
     * assumed to be set.
     */
    private static int count(Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        return list == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both give false. An id missing from the layout
     * throws instead of giving false.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depending on a boolean resource, the highlight's buy and download buttons sit either in
     * their own bar or inside the highlight view itself, so the container is chosen the same way
     * before the button is looked up.
     */
    private static boolean offers(Activity a, int button) {
        View bar = a.findViewById(a.getResources().getBoolean(R.bool.highlight_has_external_buttons) ? R.id.kiosk_highlight_buttons : R.id.kiosk_highlight);
        return bar.findViewById(button).getVisibility() == View.VISIBLE;
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * Takes the intent off Robolectric's queue of started activities, so each call consumes one
     * intent and gives null when nothing was started.
     */
    private static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Navigating to the kiosk again rebuilds it, which is how tests make it re-read changed
     * issues, preferences or notification settings.
     */
    private static void navigate(MainActivity a, int id) {
        a.navigate(id, null);
        idle();
    }

    private static Object screen(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void rowsFilterAndCapAndMoreOpensIssueLists() throws Exception {
        app();
        // Giving these three ids a token before the activity starts makes them count as owned, so
        // the owned row is built with them from the first load.
        for (String id : new String[] {"tr_2026_12", "tr_2026_10", "tr_2026_s1"}) DatabaseManager.getInstance(null).setToken(id, "t");
        MainActivity a = start(null);
        assertEquals(3, count(a, R.id.kiosk_normal_list));
        assertEquals(1, count(a, R.id.kiosk_special_list));
        assertEquals(4, count(a, R.id.kiosk_owned_list)); // with the free issue
        assertEquals("Magazine 12/2026", text(a, R.id.view_highlight_title));
        waitFor("the owned highlight's download button", () -> offers(a, R.id.view_issue_load));
        assertFalse(offers(a, R.id.view_issue_buy));
        assertTrue(shown(a, R.id.kiosk_free_layout) && shown(a, R.id.kiosk_cross_layout));

        // Each pair holds a "more" button and the size of its row above: 3 normal, 1 special, 4
        // owned. The opened IssuesFragment grid must show the same number, and back returns to the
        // kiosk for the next pair.
        int[][] more = {{R.id.kiosk_normal_more, 3}, {R.id.kiosk_special_more, 1}, {R.id.kiosk_owned_more, 4}};
        for (int[] m : more) {
            click(a.findViewById(m[0]));
            assertTrue(screen(a) instanceof IssuesFragment);
            assertEquals(m[1], count(a, R.id.issues_grid));
            a.onBackPressed();
            idle();
        }

        List<Issue> many = new ArrayList<>();
        // 35 plain issues with ids n0 to n34 and no special ones, one more than enough to show the
        // cap: the normal row keeps 30 of them.
        for (int i = 0; i < 35; i++) {
            // Each issue is read from JSON through Jackson, using the field names the Issue model
            // maps.
            many.add(new ObjectMapper().readValue("{\"id\":\"n" + i + "\",\"ausgabe\":\"" + i + "\",\"beschreibung_lang\":\"N" + i + "\"}", Issue.class));
        }
        app().setIssues(many);
        // Setting the list alone does not change the screen; navigating to the kiosk rebuilds it
        // from the new issues.
        navigate(a, R.id.kiosk);
        assertEquals(30, count(a, R.id.kiosk_normal_list));
        // With no special issue among the 35, the special list, its title and its "more" button
        // are all hidden together.
        assertFalse(shown(a, R.id.kiosk_special_list) || shown(a, R.id.kiosk_special_title) || shown(a, R.id.kiosk_special_more));
        assertFalse(shown(a, R.id.kiosk_free_layout));
        // the kiosk's highlight issue is missing: the first normal issue stands in
        assertEquals("N0", text(a, R.id.view_highlight_title));
    }

    @Test
    public void showKioskLaunchHighlightsTheIssueOrFallsBack() {
        // A showkiosk deep link with an issueid makes that issue the highlight and switches the
        // highlight heading to the alternate string. This issue has no token, so the buy button
        // shows and the download button does not.
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("hviap-tr://showkiosk?issueid=tr_2026_s1")));
        assertEquals("Special issue: Energy", text(a, R.id.view_highlight_title));
        assertEquals(a.getString(R.string.kiosk_highlight_alternate), text(a, R.id.kiosk_highlight_title));
        assertTrue(offers(a, R.id.view_issue_buy) && !offers(a, R.id.view_issue_load));

        a.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hviap-tr://showkiosk?issueid=unknown")));
        // subList(1, 4) keeps the issues at indices 1, 2 and 3. With an unknown id the highlight
        // falls back within this shortened list, giving 11/2026 here.
        app().setIssues(app().getIssues().subList(1, 4));
        navigate(a, R.id.kiosk);
        assertEquals("Magazine 11/2026", text(a, R.id.view_highlight_title));
    }

    @Test
    public void notificationCardOnlyForNewerAndScreenMarksSeen() {
        MainActivity a = start(null);
        assertTrue(shown(a, R.id.kiosk_notification_card));
        assertEquals("Issue 12/2026 is out", text(a, R.id.kiosk_notification_title));

        click(a.findViewById(R.id.kiosk_notification_card));
        // Robolectric only records the started intent; NotificationActivity must be built from it
        // explicitly for its code to run.
        Intent intent = next();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(NotificationActivity.class, intent).setup();
        // Running NotificationActivity is what stores the newest notification's timestamp as seen.
        assertEquals("2026-12-10T07:00:00Z", Preferences.getInstance().getNotificationTimestamp());
        // Resuming makes the kiosk check the stored timestamp again. With 07:00:00 stored, nothing
        // is newer and the card hides.
        controller.pause().resume();
        assertFalse(shown(a, R.id.kiosk_notification_card));

        // One second before 07:00:00, so the 12/2026 notification counts as newer again and the
        // card returns after the next resume.
        Preferences.getInstance().setNotificationTimestamp("2026-12-10T06:59:59Z");
        controller.pause().resume();
        assertTrue(shown(a, R.id.kiosk_notification_card));
    }

    @Test
    public void refreshStopsAtTheEndOrOnAFailedStep() {
        MainActivity a = start(null);
        KioskFragment kiosk = (KioskFragment) screen(a);
        SwipeRefreshLayout refresh = a.findViewById(R.id.kiosk_refresh);
        ViewGroup news = a.findViewById(R.id.kiosk_news_container);
        // The first three rounds each make one server path answer 500. The null round runs the
        // whole chain with no failure and is the only one expected to fill the three news views.
        for (String step : new String[] {"issues", "kiosk", "structure/news.json", null}) {
            if (step != null) server.fail(step, 500);
            // Clearing the news and turning the spinner on before each refresh means the assertion
            // sees only what this refresh produced, and the wait sees this refresh end.
            news.removeAllViews();
            refresh.setRefreshing(true);
            kiosk.onRefresh();
            waitFor("the spinner to stop after " + step, () -> !refresh.isRefreshing());
            // news come last: only the whole chain fills them again
            assertEquals(step == null ? 3 : 0, news.getChildCount());
            // The same step is passed again with 0, so the next round starts with only its own
            // failure.
            if (step != null) server.fail(step, 0);
        }
    }

    @Test
    public void newsTapLongPressMoreAndPromotion() {
        MainActivity a = start(null);
        ViewGroup news = a.findViewById(R.id.kiosk_news_container);
        click(news.getChildAt(0));
        assertEquals("https://example.org/news/solar?" + CAMPAIGN, next().getDataString());

        news.getChildAt(1).performLongClick();
        idle();
        // The sheet is the latest dialog; going from one of its views to the root gives a view in
        // which the sheet's other ids can be found.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.stream_entry_title).getRootView();
        assertEquals("A new chip for tiny robots", text(sheet, R.id.stream_entry_title));
        click(sheet.findViewById(R.id.stream_entry_open));
        assertEquals("https://example.org/news/chip?ref=feed&" + CAMPAIGN, next().getDataString());

        click(a.findViewById(R.id.kiosk_news_more));
        assertEquals(NewsActivity.class.getName(), next().getComponent().getClassName());
        click(a.findViewById(R.id.kiosk_promotion_card));
        assertEquals("https://example.org/subscribe", next().getDataString());
    }

    @Test
    public void pushCardNeedsThreeConditionsAndDeclineHidesIt() {
        Preferences prefs = Preferences.getInstance(app());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        MainActivity a = start(null);
        // Notifications are off, yet the card stays hidden after a single app start.
        assertFalse("one start only", shown(a, R.id.kiosk_push_card));

        // Two more tracked starts satisfy the start count; turning notifications on then shows
        // that enabled notifications alone keep the card hidden.
        prefs.trackAppStart();
        prefs.trackAppStart();
        shadowOf(manager).setNotificationsEnabled(true);
        navigate(a, R.id.kiosk);
        assertFalse("notifications on", shown(a, R.id.kiosk_push_card));

        shadowOf(manager).setNotificationsEnabled(false);
        navigate(a, R.id.kiosk);
        assertTrue(shown(a, R.id.kiosk_push_card));
        click(a.findViewById(R.id.kiosk_push_activate));
        assertFalse(shown(a, R.id.kiosk_push_card));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // The permission result is handed over by hand because Robolectric shows no permission
        // prompt. The CleverPush stub's isSubscribed then reads the stored flag.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(CleverPush.getInstance(a).isSubscribed());

        navigate(a, R.id.kiosk);
        click(a.findViewById(R.id.kiosk_push_decline));
        assertFalse(shown(a, R.id.kiosk_push_card));
        // Declining is remembered: rebuilding the kiosk does not bring the card back.
        navigate(a, R.id.kiosk);
        assertFalse("declined", shown(a, R.id.kiosk_push_card));
    }

    private static void answer(MainActivity a, int button) {
        ViewGroup irr = a.findViewById(R.id.kiosk_rating_request);
        // The buttons are reached by position: the request's first child, that child's second
        // child, then the button at the given index. A layout change in the rating request breaks
        // this helper.
        click(((ViewGroup) ((ViewGroup) irr.getChildAt(0)).getChildAt(1)).getChildAt(button));
    }

    @Test
    public void ratingRequestRatesOrOpensFeedback() {
        MainActivity a = start(null);
        // Answering 1 twice opens the store page for the app and hides the request. Answering 0
        // then 1 after a rebuild opens FeedbackFragment instead.
        answer(a, 1);
        answer(a, 1);
        assertEquals("market://details?id=de.heise.android.tr.magazin", next().getDataString());
        assertFalse(shown(a, R.id.kiosk_rating_request));

        navigate(a, R.id.kiosk);
        answer(a, 0);
        answer(a, 1);
        assertTrue(screen(a) instanceof FeedbackFragment);
    }

    @Test
    public void stageCoverOpensTheAppOrFallsBackToTheWeb() {
        MainActivity a = start(null);
        View cover = a.findViewById(R.id.kiosk_cross_issue).findViewById(R.id.issue_cover);
        // Without activity checks, Robolectric accepts any intent, so the first click records the
        // other app's deep link.
        click(cover);
        assertEquals("hviap-science://showkiosk", next().getDataString());

        String web = "https://example.org/science-magazine";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for the web address so that intent still resolves once checks
        // are on.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checks on, Robolectric throws ActivityNotFoundException for the deep link no app
        // handles, and the cover falls back to the web page.
        shadowOf(app()).checkActivities(true);
        click(cover);
        assertEquals(web, next().getDataString());
    }
}
