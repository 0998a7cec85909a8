/*
 * Fills the panel in two steps: setIssueData stores the issue's metadata and writes the issue
 * lines, then setContainer or setPage rewrites the item lines each time another item is focused.
 * An item's article list is looked up in the stored metadata. If setIssueData has not been called
 * yet, meta is null and the list stays hidden. An empty subtitle or an empty article list is
 * hidden rather than shown blank.
 */
package heise.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;

import java.util.List;

/** Describes the issue and the item focused in the pane view, with the titles of its articles. */
public class PaneViewInfoBox extends LinearLayout {

    private final TextView issueTitle;
    private final TextView issueDetail;
    private final TextView itemTitle;
    private final TextView itemSubtitle;
    private final TextView articles;

    /**
     * Set only by setIssueData; while it is null, setContainer and setPage hide the article list.
     */
    private IssueMeta meta;

    public PaneViewInfoBox(Context context) {
        this(context, null);
    }

    public PaneViewInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_pane_info_box, this);
        issueTitle = findViewById(R.id.view_info_issue_title);
        issueDetail = findViewById(R.id.view_info_issue_detail);
        itemTitle = findViewById(R.id.view_info_item_title);
        itemSubtitle = findViewById(R.id.view_info_item_subtitle);
        articles = findViewById(R.id.view_info_articles);
    }

    public void setIssueData(Issue issue, IssueMeta meta) {
        this.meta = meta;
        issueTitle.setText(issue.getFailsafeLongTitle());
        // The count of page entries in the metadata wins; if that list is null or empty, the
        // issue's own page count is used. For example, no page entries and getNumPages() of 100
        // shows 100.
        final int pageCount = meta.getPages() != null && !meta.getPages().isEmpty() ? meta.getPages().size() : issue.getNumPages();
        issueDetail.setText(getContext().getString(R.string.view_info_pages, pageCount));
    }

    public void setContainer(Container container) {
        itemTitle.setText(container.getTitle());
        // A container without a category gets a null subtitle, which setSubtitle hides.
        final String category = container.getCategory() != null ? container.getCategory().getName() : null;
        setSubtitle(category);
        setArticles(meta != null ? meta.getArticles(container.getId()) : null);
    }

    public void setPage(Page page) {
        itemTitle.setText(getContext().getString(R.string.view_page_number, page.getPageNumber()));
        setSubtitle(null);
        // Pages look up their articles by page number and containers by id, both in the same
        // metadata.
        setArticles(meta != null ? meta.getArticles(page.getPageNumber()) : null);
    }

    private void setSubtitle(String text) {
        itemSubtitle.setText(text);
        itemSubtitle.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private void setArticles(List<Article> list) {
        final boolean isEmpty = list == null || list.isEmpty();
        // When the list is empty the old text is left in place but the view is gone, so nothing
        // stale shows.
        articles.setVisibility(isEmpty ? GONE : VISIBLE);
        if (!isEmpty) {
            // Each article becomes one bulleted line, and a null title gives a bare bullet instead
            // of the word null. For example, titles A and null join to "• A", a line break, then
            // "• ".
            articles.setText(Joiner.on('\n').join(Lists.transform(list, a -> "• " + Strings.nullToEmpty(a.getTitle()))));
        }
    }
}
