package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.dao.DbBookmark;
import heise.model.json.Issue;
import heise.utils.BookmarkManager;

import java.util.Collections;
import java.util.List;

/** The bookmarks; a long press deletes one, a tap opens it (picking: RESULT_OK with issueId, containerId, page). */
public class BookmarkActivity extends BasicContentActivity {

    private static final String EXTRA_PICK = "pick";

    private BookmarkManager bookmarkManager;

    public static Intent createIntent(Context context, boolean pick) {
        return new Intent(context, BookmarkActivity.class).putExtra(EXTRA_PICK, pick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initActionBar(findViewById(R.id.toolbar));
        setActionBarTitle(R.string.menu_bookmarks);
        bookmarkManager = BookmarkManager.getInstance(this);
        showBookmarks();
    }

    private void showBookmarks() {
        List<DbBookmark> stored = bookmarkManager.getBookmarks();
        final List<DbBookmark> bookmarks = stored != null ? stored : Collections.emptyList();
        ListView list = showList(Lists.transform(bookmarks, b -> Strings.nullToEmpty(b.getTitle())), Lists.transform(bookmarks, this::describe));
        list.setOnItemClickListener((parent, view, position, id) -> open(bookmarks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(bookmarks.get(position));
            return true;
        });
    }

    private String describe(DbBookmark bookmark) {
        Issue issue = application.tryGetIssue(bookmark.getIssueId());
        String date = DateFormat.getDateFormat(this).format(bookmark.getCreated());
        return issue != null ? issue.getFailsafeLongTitle() + " · " + date : date;
    }

    private void open(DbBookmark bookmark) {
        if (getIntent().getBooleanExtra(EXTRA_PICK, false)) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("issueId", bookmark.getIssueId())
                    .putExtra("containerId", bookmark.getContainerId())
                    .putExtra("page", bookmark.getPage()));
            finish();
        } else if (!TextUtils.isEmpty(bookmark.getContainerId())) {
            startActivity(createHtmlContentActivityIntent(bookmark.getIssueId(), bookmark.getContainerId()));
        } else {
            startActivity(createPdfContentActivityIntent(bookmark.getIssueId(), bookmark.getPage()));
        }
    }

    private void confirmDelete(DbBookmark bookmark) {
        new AlertDialog.Builder(this, R.style.app_Dialog)
                .setTitle(bookmark.getTitle())
                .setMessage(R.string.screen_bookmark_delete)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    bookmarkManager.deleteBookmark(bookmark);
                    bookmarkManager.sync();
                    showBookmarks();
                })
                .show();
    }
}
