/*
 * Vertical view filled from one Issue. It shows the long title, a highlight text hidden when
 * empty, and the cover that Glide loads from the URI given by URIUtils, with a placeholder until
 * it arrives. The issue, refresh calls and the menu listener are all forwarded to an embedded
 * IssueActionButtons row, which works out what actions to offer.
 */
package heise.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.model.json.Issue;

/** The kiosk's highlighted issue: cover, title, highlight text and (unless the layout has its own) action buttons. */
public class HighlightIssueView extends LinearLayout {

    private final FixedAspectImageView cover;
    private final TextView title;
    private final TextView text;
    private final IssueActionButtons buttons;

    public HighlightIssueView(Context context) {
        this(context, null);
    }

    public HighlightIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_highlight_issue, this);
        cover = findViewById(R.id.view_highlight_cover);
        title = findViewById(R.id.view_highlight_title);
        text = findViewById(R.id.view_highlight_text);
        buttons = findViewById(R.id.view_highlight_buttons);
        // A boolean resource decides whether this row is shown. When it is hidden, the buttons
        // still receive every setIssue, update and listener call.
        buttons.setVisibility(getResources().getBoolean(R.bool.highlight_has_external_buttons) ? GONE : VISIBLE);
    }

    public void setIssue(Issue issue) {
        title.setText(issue.getFailsafeLongTitle());
        text.setText(issue.getHighlightText());
        // Visibility is set on each bind, so a view reused for another issue does not keep a stale
        // state.
        text.setVisibility(TextUtils.isEmpty(issue.getHighlightText()) ? GONE : VISIBLE);

        Glide.with(getContext())
                .load(URIUtils.getCoverUri(getContext(), issue))
                .placeholder(R.drawable.cover_background)
                .into(cover);

        // The buttons compute their state from the issue, which may finish later through
        // Issue.updateStates.
        buttons.setIssue(issue);
    }

    public void update() {
        // Only the buttons depend on changing state, so title, text and cover are not reloaded
        // here.
        buttons.update();
    }

    public void setOnIssueMenuListener(IssueActionButtons.OnIssueMenuClickListener listener) {
        buttons.setOnIssueMenuListener(listener);
    }
}
