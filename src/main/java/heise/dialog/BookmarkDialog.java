/*
 * Shows a single-choice list whose first entry is the container or page itself and whose other
 * entries are its articles. On OK it builds an unsaved DbBookmark from the chosen entry and hands
 * it to the host activity's onBookmarkChange. All data travels in the fragment arguments, which
 * are restored on recreation; the choice field is not saved and falls back to the first entry.
 */
package heise.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.heise.ct.magazin.R;

import heise.dao.DbBookmark;
import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.Page;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks a container or page, or one of its articles, through the host's OnBookmarkDialogListener. */
public class BookmarkDialog extends DialogFragment {

    private static final String ARG_ISSUE_ID = "issueId";
    private static final String ARG_CONTAINER_ID = "containerId";
    private static final String ARG_PAGE = "page";
    private static final String ARG_IDS = "articleIds";
    private static final String ARG_TITLES = "titles";

    /**
     * Index into the titles: 0 is the place itself, and n > 0 is the article at index n - 1 of the
     * ids.
     */
    private int choice;

    public interface OnBookmarkDialogListener {
        void onBookmarkChange(DbBookmark bookmark);

        void onBookmarkDelete(DbBookmark bookmark);
    }

    public static BookmarkDialog newInstance(Issue issue, Container container, List<Article> articles) {
        // A container bookmark carries the container's id, starting page and title.
        return create(issue, container.getId(), container.getStartingPage(), container.getTitle(), articles);
    }

    public static BookmarkDialog newInstance(Issue issue, Page page, List<Article> articles) {
        // A page bookmark has no container id and no title, so the dialog shows its page-number
        // label instead.
        return create(issue, null, page.getPageNumber(), null, articles);
    }

    /** The first title names the place itself (null: its page number), the others its articles. */
    private static BookmarkDialog create(Issue issue, String containerId, int page, String title, List<Article> articles) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // Added even when null, so titles always has one entry more than ids and the indices line
        // up.
        titles.add(title);
        for (Article article : articles) {
            ids.add(article.getId());
            titles.add(article.getTitle());
        }
        Bundle args = new Bundle();
        args.putString(ARG_ISSUE_ID, issue.getId());
        args.putString(ARG_CONTAINER_ID, containerId);
        args.putInt(ARG_PAGE, page);
        args.putStringArrayList(ARG_IDS, ids);
        args.putStringArrayList(ARG_TITLES, titles);
        BookmarkDialog dialog = new BookmarkDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final List<String> titles = args.getStringArrayList(ARG_TITLES);
        // An empty title is also replaced; for page 12 the first entry becomes the screen_page
        // text formatted with 12.
        if (TextUtils.isEmpty(titles.get(0))) {
            titles.set(0, getString(R.string.screen_page, args.getInt(ARG_PAGE)));
        }
        return new AlertDialog.Builder(requireContext(), R.style.app_Dialog)
                .setTitle(R.string.screen_bookmark_title)
                .setSingleChoiceItems(titles.toArray(new String[0]), choice, (dialog, which) -> choice = which)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    DbBookmark bookmark = new DbBookmark();
                    bookmark.setIssueId(args.getString(ARG_ISSUE_ID));
                    bookmark.setContainerId(args.getString(ARG_CONTAINER_ID));
                    bookmark.setPage(args.getInt(ARG_PAGE));
                    // Choice 2 takes ids.get(1), the second article; choice 0 gives no article id.
                    bookmark.setArticleId(choice > 0 ? args.getStringArrayList(ARG_IDS).get(choice - 1) : null);
                    bookmark.setTitle(titles.get(choice));
                    bookmark.setCreated(System.currentTimeMillis());
                    // If the host activity does not implement the listener, the built bookmark is
                    // dropped.
                    if (getActivity() instanceof OnBookmarkDialogListener) {
                        ((OnBookmarkDialogListener) getActivity()).onBookmarkChange(bookmark);
                    }
                })
                .create();
    }
}
