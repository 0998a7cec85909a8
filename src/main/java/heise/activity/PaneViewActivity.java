package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.adapter.PaneViewAdapter;
import heise.dao.DbBookmark;
import heise.dialog.BookmarkDialog;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.utils.BookmarkManager;
import heise.utils.Event;
import heise.utils.ShareUtils;
import heise.utils.Utils;
import heise.view.PaneArticleView;
import heise.view.PaneView;
import heise.view.PaneViewInfoBox;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * View modes of an issue: Issue.VIEW_MODE_HTML shows the html containers, Issue.VIEW_MODE_PDF shows the pdf page thumbnails.
 */
public class PaneViewActivity extends BasicContentActivity implements BasicContentActivity.OnPaneViewCallback, BasicContentActivity.OnThumbnailCallback, BasicContentActivity.OnIssueMetaCallback, PaneView.OnItemScrollListener, PaneArticleView.OnArticleClickListener, BookmarkDialog.OnBookmarkDialogListener {
    /**
     * Intent extra keys. The same keys are read back from result intents in onActivityResult, so
     * result senders must use these names.
     */
    private static final String EXTRA_PAGE_NUMBER = "page";
    private static final String EXTRA_CONTAINER_ID = "containerId";
    private static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_READING_POSITION = "readingPosition";
    public static final String EXTRA_IS_PROXY = "isProxy";
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them.
     */
    private static final int REQ_TOC = 1;
    private static final int REQ_BOOKMARKS = 2;
    private static final int REQ_SEARCH = 3;
    private static final int REQ_CONTENT = 4;
    @BindDimen(R.dimen.pane_view_article_width)
    int articleWidth;
    @BindView(R.id.pane_view_toolbar)
    Toolbar toolbar;
    @BindView(R.id.pane_view)
    PaneView paneView;
    @BindView(R.id.pane_view_buy_button)
    Button buyButton;
    @BindView(R.id.pane_view_scroll_view)
    ScrollView scrollView;
    @BindView(R.id.pane_view_info)
    PaneViewInfoBox infoView;
    private Issue issue;

    private IssueMeta issueMeta;

    private String issueId;

    private String containerId;

    private int pageNumber;

    private int readingPosition;

    private boolean isActivityProxy;

    /**
     * The index of the item in focus within the container/page list.
     */
    int scrollPosition = -1;

    private MenuItem menuToc;

    private MenuItem menuViewingMode;

    private MenuItem menuBookmarkAdd;

    private MenuItem menuShare;

    /**
     * Attaches the reading position stored in the application for this issue. It is used only when
     * neither a container id nor a page number is given.
     */
    public static Intent createIntent(Context context, String issueId) {
        HeiseApplication app = (HeiseApplication)context.getApplicationContext();
        Intent intent = new Intent(context, PaneViewActivity.class);
        intent.putExtra(EXTRA_ISSUE_ID, issueId);
        intent.putExtra(EXTRA_READING_POSITION, app.getReadingPosition(issueId));
        return intent;
    }

    /**
     * Opens on a given container. Proxy mode makes onArticleClick start the content activity and
     * then finish this one.
     */
    public static Intent createProxyIntent(Context context, String issueId, String containerId) {
        Intent intent = createIntent(context, issueId);
        intent.putExtra(EXTRA_CONTAINER_ID, containerId);
        intent.putExtra(EXTRA_IS_PROXY, true);
        return intent;
    }

    /**
     * Opens on a given page. A page number of 0 or less counts as absent, because readers test
     * pageNumber > 0.
     */
    public static Intent createProxyIntent(Context context, String issueId, int page) {
        Intent intent = createIntent(context, issueId);
        intent.putExtra(EXTRA_PAGE_NUMBER, page);
        intent.putExtra(EXTRA_IS_PROXY, true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paneview);
        addLoadingView();
        // Determinate progress, so onDownloadProgress values show as a fill level.
        loadingView.setIndeterminate(false);
        ButterKnife.bind(this);

        final LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        paneView.setLayoutManager(manager);

        initActionBar(toolbar);

        setLoading(true);
        setLoadingMessage(getString(R.string.pane_view_loading_message));

        // Read extras first so that the issue and container ids are set
        // before the content is loaded.
        readIntentExtras(getIntent());

        // If the application is not ready yet, loading starts later from the OnAppInitialized
        // event instead.
        if(application.isInitialized()) {
            onAppInitialized();
        }
    }

    // -- BOF Activity Lifecycle

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the position survives the activity being killed.
        storeReadingPosition();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extras are replaced even before initialization. The OnAppInitialized handler then loads
        // the new issue.
        readIntentExtras(intent);

        if(!application.isInitialized()) {
            return;
        }

        // If the same issue is already shown, just scroll to the requested
        // position without showing the loading view.
        if(issue != null && issue.getId().equals(issueId)) {
            setScrollPositionAndViewModeFromIntent();
        }
        else {
            // The old position belongs to the old issue; -1 lets the new one start at its reading position.
            scrollPosition = -1;
            setLoading(true);
            setLoadingMessage(getString(R.string.pane_view_loading_message));
            onAppInitialized();
        }
    }
    // -- EOF Activity Lifecycle

    /**
     * Reads the activity parameters from the given intent.
     */
    private void readIntentExtras(Intent intent) {
        // Absent extras give a null container id, page 0 and reading position 1. Of these, only
        // the container id or a positive page number select a target.
        issueId = intent.getStringExtra(EXTRA_ISSUE_ID);
        containerId = intent.getStringExtra(EXTRA_CONTAINER_ID);
        pageNumber = intent.getIntExtra(EXTRA_PAGE_NUMBER, 0);
        readingPosition = intent.getIntExtra(EXTRA_READING_POSITION, 1);
        isActivityProxy = intent.getBooleanExtra(EXTRA_IS_PROXY, false);
    }

    // -- BOF EventBus

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);
        if(event.isSuccess()) {
            onAppInitialized();
        }
    }
    // -- EOF EventBus

    private void onAppInitialized() {
        // Both createIntent overloads guarantee issueId. Everything later relies on issue being
        // set from here.
        issue = application.getIssue(issueId);

        setActionBarTitle(issue.getFailsafeLongTitle());

        // Results arrive in onIssueMetaLoaded or onIssueMetaError.
        loadIssueMeta(issue, this);
    }

    // -- BOF Callbacks

    @Override
    public void onIssueMetaLoaded(Issue issue, IssueMeta meta) {
        // Meta must be stored before setScrollPositionAndViewModeFromIntent, which indexes into
        // it.
        this.issue = issue;
        this.issueMeta = meta;
        Timber.d("onIssueMetaLoaded");

        infoView.setIssueData(issue, meta);
        buyButton.setVisibility(issue.hasToken() ? View.GONE : View.VISIBLE);

        paneView.setOnItemScrollListener(this);

        // This call picks the view mode, and setViewMode starts the pane or thumbnail loading.
        setScrollPositionAndViewModeFromIntent();

        // A content load started by setViewMode may raise loading again. assignAdapter clears it
        // once the adapter is set.
        setLoading(false);
    }

    @Override
    public void onPaneViewLoaded(Issue issue, IssueMeta meta) {
        // A result for a mode the user has since left is dropped, so it cannot replace the adapter
        // of the current mode.
        if(issue.getViewMode() != Issue.VIEW_MODE_HTML) {
            return;
        }
        // Container mode passes containers and no pages; the thumbnail mode does the reverse.
        PaneViewAdapter adapter = new PaneViewAdapter(getApplication(), issue, meta.getContainers(), null);
        assignAdapter(adapter);
    }

    @Override
    public void onPaneViewError(Issue issue, IssueMeta meta) {
        setLoadingError(getString(R.string.pane_view_loading_error_message), v -> {
            // Clears the error state first, then shows the loading view again for the retry.
            setLoading(false);
            setLoading(true);
            loadPaneView(issue, meta, this);
        });
    }

    @Override
    public void onThumbnailLoaded(Issue issue, IssueMeta meta) {
        if(issue.getViewMode() != Issue.VIEW_MODE_PDF) {
            return;
        }
        PaneViewAdapter adapter = new PaneViewAdapter(getApplication(), issue, null, meta.getPages());
        assignAdapter(adapter);
    }

    @Override
    public void onThumbnailError(Issue issue, IssueMeta meta) {
        if(issue.getViewMode() != Issue.VIEW_MODE_PDF) {
            return;
        }
        setLoadingError(getString(R.string.pane_view_loading_error_message), v -> {
            setLoading(false);
            setLoading(true);
            loadThumbnails(issue, meta, this);
        });
    }

    /**
     * Drives the determinate progress set in onCreate. setViewMode resets it to 0 on each mode
     * change.
     */
    @Override
    public void onDownloadProgress(int val) {
        loadingView.setProgress(val);
    }

    private void assignAdapter(PaneViewAdapter adapter) {
        adapter.setOnArticleClickListener(this);
        adapter.setArticleWidth(articleWidth);
        paneView.setAdapter(adapter);
        // Restores the focused item in the new adapter. Both modes share this one index.
        paneView.scrollToPosition(scrollPosition);

        // The adapter is now set, so the position-dependent menu entries can be enabled.
        enableMenuEntries();

        // Several setLoading(true) calls can precede this one (onCreate, onNewIntent, setViewMode,
        // retries). The loop repeats until isLoading() reports false.
        while(isLoading()) {
            setLoading(false);
        }
    }

    @Override
    public void onIssueMetaError(Issue issue) {
        setLoadingError(getString(R.string.pane_view_loading_error_message), v -> {
            setLoading(false);
            setLoading(true);
            loadIssueMeta(issue, this);
        });
    }

    // -- EOF Callbacks

    // -- BOF Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pane_view, menu);
        // Menu items are cached for enableMenuEntries. The menu may be created before or after the
        // meta and adapter arrive.
        menuToc = menu.findItem(R.id.menu_toc);
        menuBookmarkAdd = menu.findItem(R.id.menu_bookmark_add);
        menuViewingMode = menu.findItem(R.id.menu_view_mode);
        menuShare = menu.findItem(R.id.menu_share);
        enableMenuEntries();
        return true;
    }

    /**
     * Implement click listeners for menu items provided in the menu XML.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if(upIntent != null) {
                    upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    navigateUp(upIntent);
                }
                return true;

            case R.id.menu_toc:
                startTocActivity();
                return true;

            case R.id.menu_bookmarks:
                startActivityForResult(BookmarkActivity.createIntent(this, true), REQ_BOOKMARKS);
                return true;

            case R.id.menu_bookmark_add:
                showAddBookmarkDialog();
                return true;

            case R.id.menu_share:
                launchShareIntent();
                return true;

            case R.id.menu_view_mode:
                changeViewMode();
                return true;

            case R.id.menu_search:
                startActivityForResult(SearchActivity.createIntent(this, issueId), REQ_SEARCH);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startTocActivity() {
        Intent intent = null;
        // scrollPosition indexes containers in html mode and pages in pdf mode. Any other mode starts
        // nothing.
        switch(issue.getViewMode()) {
            case Issue.VIEW_MODE_HTML:
                // This entry is shown only once an adapter exists, which means scrollPosition has
                // been set.
                Container container = issueMeta.getContainers().get(scrollPosition);
                intent = TocActivity.createIntent(this, issue.getId(), container.getId());
                break;

            case Issue.VIEW_MODE_PDF:
                Page page = issueMeta.getPages().get(scrollPosition);
                intent = TocActivity.createIntent(this, issue.getId(), page.getPageNumber());
                break;
        }
        if(intent != null) {
            startActivityForResult(intent, REQ_TOC);
        }
    }

    private void showAddBookmarkDialog() {
        FragmentManager fm = getSupportFragmentManager();

        final BookmarkDialog dialog;

        switch(issue.getViewMode()) {
            case Issue.VIEW_MODE_HTML:
                Container container = issueMeta.getContainers().get(scrollPosition);
                dialog = BookmarkDialog.newInstance(issue, container, issueMeta.getArticles(container.getId()));
                break;

            case Issue.VIEW_MODE_PDF:
                Page page = issueMeta.getPages().get(scrollPosition);
                dialog = BookmarkDialog.newInstance(issue, page, issueMeta.getArticles(page.getPageNumber()));
                break;

            default:
                dialog = null;
                break;
        }

        if(dialog != null) {
            dialog.show(fm, "bookmark_dialog");
        }
    }

    /**
     * UC: User selects share menu entry. Launches a chooser dialog to share the
     * articles at the current position.
     */
    private void launchShareIntent() {
        switch(issue.getViewMode()) {
            case Issue.VIEW_MODE_HTML:
                Container container = issueMeta.getContainers().get(scrollPosition);
                startActivity(Intent.createChooser(ShareUtils.getShareIntent(this, issue, issueMeta.getArticles(container.getId())), null));
                break;

            case Issue.VIEW_MODE_PDF:
                Page page = issueMeta.getPages().get(scrollPosition);
                startActivity(Intent.createChooser(ShareUtils.getShareIntent(this, issue, issueMeta.getArticles(page.getPageNumber())), null));
                break;
        }
    }

    // -- EOF Menu

    @Override
    public void onBookmarkChange(DbBookmark bookmark) {
        // The bookmark is stored locally and then synced.
        BookmarkManager bookmarkManager = BookmarkManager.getInstance(this);
        bookmarkManager.addBookmark(bookmark);
        bookmarkManager.sync();

        Snackbar.make(paneView, R.string.bookmark_dialog_success, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onBookmarkDelete(DbBookmark bookmark) {
        // Nothing to do
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled or failed result leaves the position unchanged. It also keeps data from
        // being read, which may be null.
        if(resultCode != RESULT_OK) {
            return;
        }

        switch(requestCode) {
            case REQ_TOC:
            case REQ_BOOKMARKS:
            case REQ_SEARCH:
                final String issueId = data.getStringExtra(EXTRA_ISSUE_ID);
                final String containerId = data.getStringExtra(EXTRA_CONTAINER_ID);
                final int pageNumber = data.getIntExtra(EXTRA_PAGE_NUMBER, 0);

                // Results without an issue id are ignored.
                if(TextUtils.isEmpty(issueId)) {
                    return;
                }
                // A container id takes precedence over a page number. If neither is given, nothing
                // happens.
                if(!TextUtils.isEmpty(containerId)) {
                    // Navigate to the content, if a related html article is selected
                    // and the user is currently reading the same issue
                    if(issue.getId().equals(issueId)) {
                        // An index below 0 falls back to the first container.
                        scrollPosition = Math.max(issueMeta.getContainerIndex(containerId), 0);
                        // Switches to html mode even from pdf mode, because the target is a
                        // container.
                        setViewMode(Issue.VIEW_MODE_HTML);

                        if(issue.hasToken()) {
                            // Start the content activity directly if the user holds an active
                            // token for the requested issue, otherwise stay on the pane view
                            // which provides the buy button
                            onArticleClick(scrollPosition);
                        }
                    }
                    // Otherwise launch the html activity
                    else {
                        startActivity(createHtmlContentActivityIntent(issueId, containerId));
                    }
                }
                else if(pageNumber > 0) {
                    // Navigate to the content, if a related pdf page is selected and the user
                    // is currently reading the same issue
                    if(issue.getId().equals(issueId)) {
                        // An index below 0 falls back to the first page.
                        scrollPosition = Math.max(issueMeta.getPageIndex(pageNumber), 0);
                        setViewMode(Issue.VIEW_MODE_PDF);

                        if(issue.hasToken()) {
                            // Start the content activity directly if the user holds an active
                            // token for the requested issue, otherwise stay on the pane view
                            // which provides the buy button
                            onArticleClick(scrollPosition);
                        }
                    }
                    // Otherwise launch the pdf activity
                    else {
                        startActivity(createPdfContentActivityIntent(issueId, pageNumber));
                    }
                }
                break;

            case REQ_CONTENT:
                // The content activity reports where the reader stopped, so the pane follows it.
                final String contentContainerId = data.getStringExtra(EXTRA_CONTAINER_ID);
                final int contentPageNumber = data.getIntExtra(EXTRA_PAGE_NUMBER, 0);

                // Reconfigure the current pane view position, which might be
                // out of date.
                if(!TextUtils.isEmpty(contentContainerId)) {
                    scrollPosition = Math.max(issueMeta.getContainerIndex(contentContainerId), 0);
                    setViewMode(Issue.VIEW_MODE_HTML);
                }
                else if(contentPageNumber > 0) {
                    scrollPosition = Math.max(issueMeta.getPageIndex(contentPageNumber), 0);
                    setViewMode(Issue.VIEW_MODE_PDF);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnPurchaseVerified event) {
        // Events can arrive before onAppInitialized has set issue.
        if(issue == null) {
            return;
        }
        buyButton.setVisibility(issue.hasToken() ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.pane_view_buy_button)
    public void onBuyClick() {
        Utils.startBuyIssueActivity(this, issue);
    }

    @Override
    public void onArticleClick(int position) {
        // Without a token every tap leads to the purchase instead of the content.
        if(issue.hasToken()) {
            Intent intent = null;
            switch(issue.getViewMode()) {
                case Issue.VIEW_MODE_HTML:
                    Container container = issueMeta.getContainers().get(position);
                    intent = createHtmlContentActivityIntent(issue.getId(), container.getId());
                    break;

                case Issue.VIEW_MODE_PDF:
                    Page page = issueMeta.getPages().get(position);
                    intent = createPdfContentActivityIntent(issue.getId(), page.getPageNumber());
                    break;
            }
            if(intent != null) {
                // In proxy mode hand over to the content activity and close this one.
                // See the companion methods createProxyIntent().
                if(isActivityProxy) {
                    startActivity(intent);
                    finish();
                }
                else {
                    // Started for a result so that REQ_CONTENT can resync the position afterwards.
                    startActivityForResult(intent, REQ_CONTENT);
                }
            }
        }
        else {
            Utils.startBuyIssueActivity(this, issue);
        }
    }

    @Override
    public void onItemScroll(int position) {
        // This position is used by toc, bookmark, share, mode switching and storeReadingPosition.
        scrollPosition = position;

        // Reset the info box scroll view to its top
        scrollView.scrollTo(0, 0);

        switch(issue.getViewMode()) {
            case Issue.VIEW_MODE_HTML:
                Container container = issueMeta.getContainers().get(position);
                infoView.setContainer(container);
                break;

            case Issue.VIEW_MODE_PDF:
                Page page = issueMeta.getPages().get(position);
                infoView.setPage(page);
                break;

            default:
                break;
        }
    }

    private void enableMenuEntries() {
        // Runs only once both the meta and the menu exist. Both onCreateOptionsMenu and
        // assignAdapter call it, because either may come first.
        if(issueMeta == null || menuToc == null) {
            return;
        }
        int currentViewMode = issue.getViewMode();

        // Show view mode item only if the issue is available as html5
        menuViewingMode.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuViewingMode.setVisible(issue.isHtml5()).setEnabled(true);

        // Set title & icon matching the other view mode which the user can switch to
        menuViewingMode.setTitle(currentViewMode == Issue.VIEW_MODE_HTML ? R.string.menu_view_mode_pdf : R.string.menu_view_mode_html);
        menuViewingMode.setIcon(currentViewMode == Issue.VIEW_MODE_HTML ? R.drawable.ic_menu_view_pdf : R.drawable.ic_menu_view_html);

        // Finally let other menu entries appear once an adapter has been assigned
        // since the user won't be able to navigate to any position if it is null
        if(paneView.getAdapter() != null) {
            menuToc.setVisible(true).setEnabled(true);
            menuBookmarkAdd.setVisible(true).setEnabled(true);
            menuShare.setVisible(true).setEnabled(true);

            menuViewingMode.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * For details see {@link heise.activity.PaneViewActivity#readIntentExtras(Intent)}.
     */
    private void setScrollPositionAndViewModeFromIntent() {
        // Priority order: explicit container, then explicit page, then the stored reading position
        // (only if no position is known yet), then the issue's current mode.
        if(!TextUtils.isEmpty(containerId)) {
            scrollPosition = Math.max(issueMeta.getContainerIndex(containerId), 0);
            setViewMode(Issue.VIEW_MODE_HTML);
        }
        else if(pageNumber > 0) {
            scrollPosition = Math.max(issueMeta.getPageIndex(pageNumber), 0);
            setViewMode(Issue.VIEW_MODE_PDF);
        }
        else if(scrollPosition == -1) {
            switch(issue.getViewMode()) {
                case Issue.VIEW_MODE_HTML:
                    // The reading position is a page number, so html mode maps it to its container
                    // first. Example: a stored page of 12 focuses the container that
                    // getCorrespondingContainerId returns for page 12.
                    scrollPosition = Math.max(issueMeta.getContainerIndex(issueMeta.getCorrespondingContainerId(readingPosition)), 0);
                    setViewMode(Issue.VIEW_MODE_HTML);
                    break;

                case Issue.VIEW_MODE_PDF:
                    scrollPosition = Math.max(issueMeta.getPageIndex(readingPosition), 0);
                    setViewMode(Issue.VIEW_MODE_PDF);
                    break;
            }
        }
        else {
            setViewMode(issue.getViewMode());
        }
    }

    /**
     * Toggle the view mode and adjust the position to the matching item of the other mode.
     */
    private void changeViewMode() {
        if(issue.getViewMode() == Issue.VIEW_MODE_PDF) {
            // Maps the focused page to its container, so the reader stays at the same place in the
            // other mode.
            Page page = issueMeta.getPages().get(scrollPosition);
            scrollPosition = Math.max(issueMeta.getContainerIndex(issueMeta.getCorrespondingContainerId(page.getPageNumber())), 0);
            setViewMode(Issue.VIEW_MODE_HTML);
        }
        else {
            Container container = issueMeta.getContainers().get(scrollPosition);
            // A container is matched by its starting page; an unlisted page falls back to the first.
            scrollPosition = Math.max(issueMeta.getPageIndex(container.getStartingPage()), 0);
            setViewMode(Issue.VIEW_MODE_PDF);
        }
    }

    /**
     * Set the current view mode and load the matching content. The adapter
     * scrolls to the current scroll position once it is assigned.
     *
     * @param viewMode The mode to switch to.
     */
    private void setViewMode(int viewMode) {
        // The mode is stored on the issue, and the callbacks and menu methods read it from there.
        issue.setViewMode(viewMode);
        int issueViewMode = issue.getViewMode();

        loadingView.setProgress(0);

        // Updates the mode menu item's title and icon to offer the other mode.
        enableMenuEntries();

        switch(issueViewMode) {
            case Issue.VIEW_MODE_HTML:
                // Loading is shown only when content is still missing, so cached content switches
                // without the loading view.
                if(!contentManager.isPaneViewComplete(issue)) {
                    setLoading(true);
                }
                loadPaneView(issue, issueMeta, this);
                break;

            case Issue.VIEW_MODE_PDF:
                if(!contentManager.isThumbnailsComplete(issue)) {
                    setLoading(true);
                }
                loadThumbnails(issue, issueMeta, this);
                break;
        }
    }

    /**
     * This method stores the reading position according to the view mode entered on
     * this activity's onPause event.
     */
    private void storeReadingPosition() {
        // A pause before the meta has loaded has no position to save.
        if(issueMeta == null) {
            return;
        }
        switch(issue.getViewMode()) {
            case Issue.VIEW_MODE_HTML:
                // Just store the starting page of the container which is
                // placed in the view finder for reference
                Container container = issueMeta.getContainers().get(scrollPosition);
                application.setReadingPosition(issueId, container.getStartingPage());
                break;

            case Issue.VIEW_MODE_PDF:
                Page page = issueMeta.getPages().get(scrollPosition);
                application.setReadingPosition(issueId, page.getPageNumber());
                break;
        }
    }
}
