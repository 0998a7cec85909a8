/*
 * Tests the issue pane in its two modes, containers and PDF pages, along with the table of
 * contents, search, bookmark, share and purchase flows started from it. The static helpers are
 * shared with the PDF reader test: they follow an activity's next started intent, build the target
 * activity from it, pick toolbar items, and pass a finished picker's result back to its host. They
 * also idle or wait on the main looper until lists or the info box reach an expected state. A test
 * signs in or just starts the app, opens a pane with createIntent, and chains next, open and
 * result to go through each screen and back. Reading positions are checked after forcing onPause.
 */
package heise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.content.ContentManager;
import heise.dao.DbBookmark;
import heise.model.json.Bookmark;
import heise.remoting.WebService;
import heise.utils.BookmarkManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PaneViewActivityTest extends AppTestBase {

    /**
     * ID is the issue most tests open. USER and PASS are the subscriber credentials the server
     * accepts.
     */
    static final String ID = "tr_2026_12", USER = "reader@example.org", PASS = "secret";

    /** Starts the app and signs in as the subscriber on the sign-in screen. */
    static MainActivity signIn() {
        MainActivity main = start();
        // LoginActivity is built directly here, not through the drawer. The wait also requires ID
        // to hold a token, meaning the issue list was reloaded with the account's entitlements.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(USER);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASS);
        login.findViewById(R.id.login_button).performClick();
        waitFor("the sign-in", () -> login.isFinishing() && app().getIssue(ID).hasToken());
        return main;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForStart();
        return main;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks the intent's target class before building, so a launch to the wrong screen fails
        // here with a clear message.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static PaneViewActivity pane(Intent intent) {
        PaneViewActivity pane = open(PaneViewActivity.class, intent);
        // The pane counts as ready once its list has an adapter and its loading flag is clear.
        waitFor("the pane", () -> items(pane).getAdapter() != null && !pane.isLoading());
        return pane;
    }

    static Intent next(Activity activity) {
        // Idling first lets activity starts posted to the looper be recorded. A missing start
        // fails at the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Picks the toolbar's menu item, which must be shown. */
    static void menu(Activity activity, int toolbar, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(id);
        // Requires the item to be visible and enabled, so a test never triggers an action the user
        // could not reach.
        assertTrue(item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
    }

    /** Hands the finished picker's result to the host that started it. */
    static void result(Activity host, Intent request, Activity picker) {
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and data to the host's result handler, keyed by the
        // request intent that started the picker. The idle then runs what the handler posts.
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Activity activity, int rows) {
        ListView list = activity.findViewById(R.id.list_view);
        // Returns only once the adapter holds exactly this many rows, so callers can click by
        // position right away.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Waits until the info box describes the item in focus with this title. */
    static void at(Activity pane, String title) {
        TextView info = pane.findViewById(R.id.view_info_item_title);
        // contentEquals compares against the CharSequence from getText without converting it
        // first.
        waitFor(title, () -> title.contentEquals(info.getText()));
    }

    static void swipe(RecyclerView view, int position) {
        view.smoothScrollToPosition(position);
        // Two seconds of looper time let the smooth scroll finish, so the focused item and the
        // info box update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static RecyclerView items(Activity pane) {
        return pane.findViewById(R.id.pane_view);
    }

    static void assertOpens(Activity host, Class<?> type, String issueId, String containerId, int page) {
        Intent intent = next(host);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(issueId, intent.getStringExtra("issueId"));
        assertEquals(containerId, intent.getStringExtra("containerId"));
        // getIntExtra defaults to 0, so a missing page extra matches page 0. A null containerId
        // matches an absent extra.
        assertEquals(page, intent.getIntExtra("page", 0));
    }

    @Test
    public void readFromKioskShowsBothModesAndKeepsThePlace() {
        MainActivity main = signIn();
        View highlight = main.findViewById(R.id.kiosk_highlight);
        // After sign-in the highlighted issue offers loading; reading is offered once the load
        // finishes.
        waitFor("the load button", () -> highlight.findViewById(R.id.view_issue_load).getVisibility() == View.VISIBLE);
        highlight.findViewById(R.id.view_issue_load).performClick();
        waitFor("the read button", () -> highlight.findViewById(R.id.view_issue_read).getVisibility() == View.VISIBLE);
        highlight.findViewById(R.id.view_issue_read).performClick();
        PaneViewActivity pane = pane(next(main));

        // The signed-in reader sees three containers, starting at the first, and no buy button.
        assertEquals(3, items(pane).getAdapter().getItemCount());
        at(pane, "Editorial");
        assertEquals(View.GONE, pane.findViewById(R.id.pane_view_buy_button).getVisibility());
        swipe(items(pane), 1);
        at(pane, "Batteries that last");
        assertTrue(((TextView) pane.findViewById(R.id.view_info_articles)).getText().toString().contains("Recycling lithium"));

        // thumbnails that fail after the reader has left PDF mode do not cover the containers
        server.fail("files/page.png", 500);
        // Both mode switches happen while the server's lock is held, the way the settings test
        // keeps a download pending. The thumbnail requests started by PDF mode can only fail after
        // the pane is back in containers mode.
        synchronized (server) {
            menu(pane, R.id.pane_view_toolbar, R.id.menu_view_mode);
            menu(pane, R.id.pane_view_toolbar, R.id.menu_view_mode);
        }
        // Polls until no thread is still running a download lambda, so every thumbnail request has
        // ended before the error view is checked.
        waitFor("the thumbnails", () -> Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.toString(t).contains("lambda$download")));
        assertEquals(View.GONE, pane.findViewById(R.id.view_loading_error).getVisibility());
        // Status 0 lifts the page image failure before PDF mode is used for real.
        server.fail("files/page.png", 0);

        // PDF mode shows the pages, on the container's starting page; back from page 3 to its container
        menu(pane, R.id.pane_view_toolbar, R.id.menu_view_mode);
        // PDF mode lists four pages and opens on page 2, where the focused container starts.
        // Switching back from page 3 refocuses the container holding that page.
        waitFor("the pages", () -> items(pane).getAdapter().getItemCount() == 4 && !pane.isLoading());
        at(pane, "Page 2");
        swipe(items(pane), 2);
        at(pane, "Page 3");
        menu(pane, R.id.pane_view_toolbar, R.id.menu_view_mode);
        waitFor("the containers", () -> items(pane).getAdapter().getItemCount() == 3 && !pane.isLoading());
        at(pane, "Batteries that last");

        // a tap reads the container; where the reader stopped moves the pane, and a pause keeps it
        items(pane).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent content = next(pane);
        assertEquals("c2", content.getStringExtra("containerId"));
        shadowOf(pane).receiveResult(content, Activity.RESULT_OK, new Intent().putExtra("containerId", "c3"));
        at(pane, "Robots at home");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(pane);
        // onPause stores the page of the focused container, so c3 gives 4.
        assertEquals(4, app().getReadingPosition(ID));
    }

    @Test
    public void anotherIssueStartsAtItsReadingPositionAndAnUnlistedStartingPageFallsBackToTheFirst() {
        start();
        // The stored position belongs to ID, so the other issue still starts at its own first
        // container. onNewIntent then switches to ID and restores position 4.
        app().setReadingPosition(ID, 4);
        PaneViewActivity pane = pane(PaneViewActivity.createIntent(app(), "tr_2026_10"));
        at(pane, "Video special");
        pane.onNewIntent(PaneViewActivity.createIntent(app(), ID));
        waitFor("the other issue", () -> items(pane).getAdapter().getItemCount() == 3 && !pane.isLoading());
        at(pane, "Robots at home");

        // the meta lists no page 4, where this container starts: a pause before the pages are shown keeps the first
        ContentManager.getInstance(app()).getIssueMeta(app().getIssue(ID)).getPages().remove(3);
        synchronized (server) {
            menu(pane, R.id.pane_view_toolbar, R.id.menu_view_mode);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(pane);
        }
        assertEquals(1, app().getReadingPosition(ID));
    }

    @Test
    public void readingPositionTocAndSearchMoveThePaneOrOpenContent() {
        signIn();
        app().setReadingPosition(ID, 4);
        PaneViewActivity pane = pane(PaneViewActivity.createIntent(app(), ID));
        at(pane, "Robots at home");

        menu(pane, R.id.pane_view_toolbar, R.id.menu_toc);
        Intent request = next(pane);
        TocActivity toc = open(TocActivity.class, request);
        // The table of contents checks the focused container's row. Picking row 0 moves the pane
        // back to the first container and, since the reader is signed in, opens its content.
        assertEquals(2, list(toc, 3).getCheckedItemPosition());
        list(toc, 3).performItemClick(null, 0, 0);
        result(pane, request, toc);
        at(pane, "Editorial");
        assertOpens(pane, HtmlContentActivity.class, ID, "c1", 0);

        menu(pane, R.id.pane_view_toolbar, R.id.menu_search);
        request = next(pane);
        SearchActivity search = open(SearchActivity.class, request);
        search.findViewById(R.id.list_search).performClick();
        // An empty query is refused with a field error; "robot" then yields exactly one hit.
        assertNotNull(((EditText) search.findViewById(R.id.list_query)).getError());
        ((EditText) search.findViewById(R.id.list_query)).setText("robot");
        search.findViewById(R.id.list_search).performClick();
        list(search, 1).performItemClick(null, 0, 0);
        result(pane, request, search);
        at(pane, "Robots at home");
        assertOpens(pane, HtmlContentActivity.class, ID, "c3", 0);

        // a hit in another issue opens its content: the reader for an owned one
        shadowOf(pane).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("issueId", "tr_2026_10").putExtra("containerId", "c2"));
        assertOpens(pane, HtmlContentActivity.class, "tr_2026_10", "c2", 0);
    }

    @Test
    public void bookmarksAreAddedListedDeletedAndSynced() throws Exception {
        signIn();
        // another device of the account keeps a bookmark of the special issue
        String token = web().getBookmarkToken(USER, PASS).body().getToken();
        Bookmark remote = new Bookmark();
        remote.setIssueId("tr_2026_s1");
        remote.setPage(1);
        remote.setCreated(1000);
        sync(token, remote);

        PaneViewActivity pane = pane(PaneViewActivity.createIntent(app(), ID));
        menu(pane, R.id.pane_view_toolbar, R.id.menu_bookmark_add);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog choice at position 1 becomes a bookmark with this title, container c1,
        // article a1 and page 1. The wait ends once both bookmarks are local and the new one,
        // first in the list, is synced.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BookmarkManager bookmarks = BookmarkManager.getInstance(app());
        waitFor("the sync", () -> bookmarks.getBookmarks().size() == 2 && bookmarks.getBookmarks().get(0).isSynced());
        DbBookmark added = bookmarks.getBookmarks().get(0);
        assertEquals("Why batteries matter|c1|a1|1", added.getTitle() + "|" + added.getContainerId() + "|" + added.getArticleId() + "|" + added.getPage());
        // Sending nothing returns the server's full list, which now holds both bookmarks.
        assertEquals(2, sync(token).size());

        menu(pane, R.id.pane_view_toolbar, R.id.menu_bookmarks);
        Intent request = next(pane);
        BookmarkActivity list = open(BookmarkActivity.class, request);
        list(list, 2).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a long-click on the new bookmark's row and a confirm, the server keeps a1 flagged
        // as deleted rather than dropping it.
        waitFor("the deletion on the backend", () -> sync(token).stream().anyMatch(b -> "a1".equals(b.getArticleId()) && b.isDeleted()));

        // the special issue is not owned: its page opens in the pane view, which offers the purchase
        list(list, 1).performItemClick(null, 0, 0);
        result(pane, request, list);
        assertOpens(pane, PaneViewActivity.class, "tr_2026_s1", null, 1);
    }

    static WebService web() {
        return WebService.getInstance(app());
    }

    static List<Bookmark> sync(String token, Bookmark... sent) {
        try {
            return web().syncBookmarks(USER, PASS, Arrays.asList(sent), token).body().getBookmarks();
        } catch (IOException e) {
            // Wrapping the IOException in an unchecked exception lets sync be called inside the
            // lambdas given to waitFor.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void withoutTokenTapsLeadToThePurchaseAndShareNamesTheArticles() {
        start();
        PaneViewActivity pane = pane(PaneViewActivity.createIntent(app(), ID));
        // Without signing in ID has no token: the buy button shows, and tapping a container opens
        // the purchase screen for that issue.
        assertEquals(View.VISIBLE, pane.findViewById(R.id.pane_view_buy_button).getVisibility());
        items(pane).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent buy = next(pane);
        assertEquals(BuyIssueActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(ID, buy.getStringExtra("issueId"));

        menu(pane, R.id.pane_view_toolbar, R.id.menu_share);
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = next(pane).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Magazine 12/2026", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Why batteries matter\n\nhttps://example.org/issues/12-2026", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
