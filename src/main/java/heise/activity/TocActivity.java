/*
 * Shows an issue's table of contents and returns the user's pick to the caller. It waits until the
 * application is initialized, then loads the issue's metadata. With a containerId extra it lists
 * containers with their starting page; otherwise it lists pages with their article titles. The
 * current container or page is checked and scrolled to. A pick sets RESULT_OK with the issue id
 * and either containerId or page, then finishes.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.utils.Event;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Contents of an issue (containers or pages); a pick returns RESULT_OK with issueId and containerId or page. */
public class TocActivity extends BasicContentActivity implements BasicContentActivity.OnIssueMetaCallback {

    private static final String EXTRA_ISSUE_ID = "issueId";
    private static final String EXTRA_CONTAINER_ID = "containerId";
    private static final String EXTRA_PAGE = "page";

    private String issueId;

    public static Intent createIntent(Context context, String issueId, String containerId) {
        return new Intent(context, TocActivity.class).putExtra(EXTRA_ISSUE_ID, issueId).putExtra(EXTRA_CONTAINER_ID, containerId);
    }

    public static Intent createIntent(Context context, String issueId, int pageNumber) {
        return new Intent(context, TocActivity.class).putExtra(EXTRA_ISSUE_ID, issueId).putExtra(EXTRA_PAGE, pageNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        addLoadingView();
        initActionBar(findViewById(R.id.toolbar));
        setActionBarTitle(R.string.menu_toc);
        issueId = getIntent().getStringExtra(EXTRA_ISSUE_ID);
        // If the application is already initialized, loading starts now; otherwise the
        // OnAppInitialized handler starts it after a successful initialization.
        if (application.isInitialized()) onAppInitialized();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(Event.OnAppInitialized event) {
        super.onEvent(event);
        if (event.isSuccess()) onAppInitialized();
    }

    private void onAppInitialized() {
        Issue issue = application.tryGetIssue(issueId);
        // An unknown issue closes the screen without setting a result.
        if (issue == null) {
            finish();
            return;
        }
        setLoading(true);
        loadIssueMeta(issue, this);
    }

    @Override
    public void onIssueMetaLoaded(Issue issue, IssueMeta meta) {
        setLoading(false);
        // The mere presence of a containerId extra chooses the container list; otherwise the page
        // list is used, even if no page extra was given.
        final String containerId = getIntent().getStringExtra(EXTRA_CONTAINER_ID);
        final ListView list;
        final int current;
        if (containerId != null) {
            final List<Container> containers = meta.getContainers();
            list = showList(Lists.transform(containers, c -> Strings.nullToEmpty(c.getTitle())),
                    Lists.transform(containers, c -> getString(R.string.screen_page, c.getStartingPage())));
            list.setOnItemClickListener((parent, view, position, id) -> pick(new Intent().putExtra(EXTRA_CONTAINER_ID, containers.get(position).getId())));
            current = meta.getContainerIndex(containerId);
        } else {
            // Each page row's subtitle joins the titles of that page's articles with ", ", for
            // example "A, B". A page without articles gets an empty subtitle.
            final List<Page> pages = meta.getPages();
            list = showList(Lists.transform(pages, p -> getString(R.string.screen_page, p.getPageNumber())),
                    Lists.transform(pages, p -> Joiner.on(", ").join(Lists.transform(meta.getArticles(p.getPageNumber()), Article::getTitle))));
            list.setOnItemClickListener((parent, view, position, id) -> pick(new Intent().putExtra(EXTRA_PAGE, pages.get(position).getPageNumber())));
            // The page extra defaults to 1 when absent.
            current = meta.getPageIndex(getIntent().getIntExtra(EXTRA_PAGE, 1));
        }
        // Only a non-negative index is checked and scrolled to; otherwise the list is shown
        // without a selection.
        if (current >= 0) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setItemChecked(current, true);
            list.setSelection(current);
        }
    }

    @Override
    public void onIssueMetaError(Issue issue) {
        // The retry turns the loading state off and on again before loading the same issue's
        // metadata again.
        setLoadingError(getString(R.string.content_loading_error), v -> {
            setLoading(false);
            setLoading(true);
            loadIssueMeta(issue, this);
        });
    }

    private void pick(Intent result) {
        // Every result carries the issue id in addition to the container id or page number it
        // already holds.
        setResult(RESULT_OK, result.putExtra(EXTRA_ISSUE_ID, issueId));
        finish();
    }
}
