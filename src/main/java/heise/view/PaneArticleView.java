/*
 * Vertical list item that is bound either as a container or as a PDF page. Each bind sets the
 * visibility of every part it uses, so one instance can switch between the two kinds when it is
 * reused. Both kinds show a page number from the same format string. Containers add a category
 * tinted with the category's colour and a title, while pages add a thumbnail that Glide loads with
 * a placeholder.
 */
package heise.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import de.heise.ct.magazin.R;

import heise.model.json.Category;
import heise.model.json.Container;
import heise.model.json.Page;

/** An item of the pane view: a container (category, title, page) or a PDF page (thumbnail, number). */
public class PaneArticleView extends LinearLayout {

    public interface OnArticleClickListener {
        void onArticleClick(int position);
    }

    private final ImageView thumbnail;
    private final TextView pageNumber;
    private final TextView category;
    private final TextView title;

    public PaneArticleView(Context context) {
        this(context, null);
    }

    public PaneArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_pane_article, this);
        thumbnail = findViewById(R.id.view_pane_article_thumbnail);
        pageNumber = findViewById(R.id.view_pane_article_page);
        category = findViewById(R.id.view_pane_article_category);
        title = findViewById(R.id.view_pane_article_title);

        final int padding = getResources().getDimensionPixelSize(R.dimen.default_vertical_margin);
        setPadding(padding, padding, padding, padding);
        final TypedValue background = new TypedValue();
        // Resolving selectableItemBackground gives the item the theme's pressed and focus
        // feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        setBackgroundResource(background.resourceId);
    }

    public void setContainer(Container container) {
        // A container shows no thumbnail. The title is made visible again because setPage hides
        // it.
        thumbnail.setVisibility(GONE);
        pageNumber.setText(getContext().getString(R.string.view_page_number, container.getStartingPage()));

        final Category containerCategory = container.getCategory();
        // A container without a category shows no category line, but the colour is still set.
        final String name = containerCategory != null ? containerCategory.getName() : null;
        category.setText(name);
        category.setVisibility(TextUtils.isEmpty(name) ? GONE : VISIBLE);
        // parseColor falls back to the accent colour when the category or its colour is missing or
        // unreadable.
        category.setTextColor(parseColor(containerCategory));

        title.setText(container.getTitle());
        title.setVisibility(VISIBLE);
    }

    /** @param thumbnailSource the downloaded thumbnail file, or its URL */
    public void setPage(Page page, Object thumbnailSource) {
        // Glide's load takes an Object, so either a File or a URL string can be passed through
        // unchanged.
        thumbnail.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(thumbnailSource)
                .placeholder(R.drawable.cover_background)
                .into(thumbnail);
        pageNumber.setText(getContext().getString(R.string.view_page_number, page.getPageNumber()));
        // Category and title are hidden, leaving the page number as the only text beside the
        // thumbnail.
        category.setVisibility(GONE);
        title.setVisibility(GONE);
    }

    private int parseColor(Category category) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of colour names, so for example
        // "#ff0000" gives opaque red.
        if (category != null && !TextUtils.isEmpty(category.getHtmlColor())) {
            try {
                return Color.parseColor(category.getHtmlColor());
            } catch (IllegalArgumentException ignored) {
                // An unreadable colour keeps the default one.
            }
        }
        return ContextCompat.getColor(getContext(), R.color.accent);
    }
}
