/*
 * Vertical item view bound to one StreamEntry, showing its title and publication text, with the
 * date line hidden when it is empty. The background is resolved from the theme's
 * selectableItemBackground, so clicks set by the owner get the standard pressed feedback.
 */
package heise.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.heise.ct.magazin.R;

import heise.model.json.StreamEntry;

/** One news stream entry: its title and publication date. Its clicks are set by the owner. */
public class NewsEntryView extends LinearLayout {

    private final TextView title;
    private final TextView published;

    public NewsEntryView(Context context) {
        this(context, null);
    }

    public NewsEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_news_entry, this);
        title = findViewById(R.id.view_news_title);
        published = findViewById(R.id.view_news_published);

        final TypedValue background = new TypedValue();
        // With resolveRefs true, theme references are followed down to a resource, whose id then
        // becomes the background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        setBackgroundResource(background.resourceId);
    }

    public void setStreamEntry(StreamEntry entry) {
        title.setText(entry.getTitle());
        published.setText(entry.getPublished());
        // Visibility is set on every bind, so a reused view does not keep the date line state of
        // an earlier entry.
        published.setVisibility(TextUtils.isEmpty(entry.getPublished()) ? GONE : VISIBLE);
    }
}
