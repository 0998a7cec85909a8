package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.primitives.Ints;

import de.heise.ct.magazin.R;

import heise.dao.DbBookmark;
import heise.dialog.BookmarkDialog;
import heise.fragment.HtmlContentFragment;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.utils.BookmarkManager;
import heise.utils.Event;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Reads an issue as HTML, one swiped page per container; back returns RESULT_OK with the "containerId" shown last. */
public class HtmlContentActivity extends BasicContentActivity implements BookmarkDialog.OnBookmarkDialogListener,
        BasicContentActivity.OnIssueMetaCallback {

    static final String EXTRA_ISSUE_ID = "issueId";
    static final String EXTRA_CONTAINER_ID = "containerId";
    static final String EXTRA_TITLE = "title";
    private static final int MENU_FONT_SIZE = Menu.FIRST + 100;

    protected String issueId;
    protected String containerId;
    protected IssueMeta issueMeta;
    private ViewPager2 pager;

    public static Intent createIntent(Context context, String issueId, String containerId) {
        return new Intent(context, HtmlContentActivity.class)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_CONTAINER_ID, containerId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_content);
        addLoadingView();
        initActionBar(findViewById(R.id.toolbar));
        pager = findViewById(R.id.html_content_pager);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                EventBus.getDefault().post(new Event.OnContentPageSelected(HtmlContentActivity.this));
            }
        });

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            issueId = data.getQueryParameter("issueid");
            containerId = data.getQueryParameter("containerid");
        } else {
            issueId = intent.getStringExtra(EXTRA_ISSUE_ID);
            containerId = intent.getStringExtra(EXTRA_CONTAINER_ID);
        }
        if (issueId == null) {
            finish();
            return;
        }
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
        if (issue == null) {
            Toast.makeText(this, R.string.content_unknown_issue_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setActionBarTitle(title != null ? title : issue.getFailsafeLongTitle());
        setLoadingMessage(getString(R.string.content_loading_progress));
        setLoading(true);
        loadIssueMeta(issue, this);
    }

    @Override
    public void onIssueMetaLoaded(Issue issue, IssueMeta meta) {
        setLoading(false);
        if (!issue.isAccessible()) {
            // Without the right to read, the pane view offers the purchase.
            startActivity(PaneViewActivity.createProxyIntent(this, issueId, containerId));
            finish();
            return;
        }
        if (issueMeta != null) return;
        issueMeta = meta;
        pager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return createPage(position);
            }

            @Override
            public int getItemCount() {
                return getPageCount();
            }
        });
        pager.setCurrentItem(Math.max(meta.getContainerIndex(containerId), 0), false);
    }

    @Override
    public void onIssueMetaError(Issue issue) {
        setLoadingError(getString(R.string.content_loading_error), v -> {
            setLoading(false);
            setLoading(true);
            loadIssueMeta(issue, this);
        });
    }

    protected int getPageCount() {
        return issueMeta.getContainers().size();
    }

    protected Fragment createPage(int position) {
        return HtmlContentFragment.newInstance(issueId, position);
    }

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_FONT_SIZE, Menu.CATEGORY_SECONDARY, R.string.screen_font_size);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_FONT_SIZE) return super.onOptionsItemSelected(item);
        final Preferences preferences = Preferences.getInstance(this);
        new AlertDialog.Builder(this, R.style.app_Dialog)
                .setTitle(R.string.screen_font_size)
                .setSingleChoiceItems(R.array.screen_font_sizes, Ints.indexOf(Preferences.FONT_SIZES, preferences.getFontSize()), (dialog, which) -> {
                    preferences.setFontSize(Preferences.FONT_SIZES[which]);
                    EventBus.getDefault().post(new Event.OnFontSizeChanged());
                    dialog.dismiss();
                })
                .show();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (issueMeta != null && getPageCount() > 0) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONTAINER_ID, issueMeta.getContainers().get(getCurrentPosition()).getId()));
        }
        super.onBackPressed();
    }

    @Override
    public void onBookmarkChange(DbBookmark bookmark) {
        BookmarkManager bookmarkManager = BookmarkManager.getInstance(this);
        bookmarkManager.addBookmark(bookmark);
        bookmarkManager.sync();
        Snackbar.make(pager, R.string.bookmark_dialog_success, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onBookmarkDelete(DbBookmark bookmark) {
    }
}
