/*
 * Card showing an issue's title and cover image, which Glide loads with a placeholder. A tap on
 * the cover opens the reader for an accessible issue and the buy screen otherwise. The menu button
 * is visible only while a listener is set, and hands the current issue to that listener. Corner
 * radius and elevation come from dimension resources, not from XML attributes.
 */
package heise.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import de.heise.ct.magazin.R;

import heise.activity.PaneViewActivity;
import heise.content.URIUtils;
import heise.model.json.Issue;
import heise.utils.Utils;

/** Card with an issue's cover and title: a tap opens or buys the issue, the menu button opens the issue menu. */
public class IssueCoverView extends CardView {

    private final FixedAspectImageView cover;
    private final TextView title;
    private final View menuButton;

    private Issue issue;
    private IssueActionButtons.OnIssueMenuClickListener menuListener;

    public IssueCoverView(Context context) {
        this(context, null);
    }

    public IssueCoverView(Context context, AttributeSet attrs) {
        // Passing defStyleAttr 0 skips the theme's card style, which is why radius and elevation
        // are set in code below.
        super(context, attrs, 0);
        inflate(context, R.layout.view_issue_cover_item, this);
        cover = findViewById(R.id.view_issue_cover_image);
        title = findViewById(R.id.view_issue_cover_title);
        menuButton = findViewById(R.id.view_issue_cover_menu);

        final float elevation = getResources().getDimension(R.dimen.default_card_view_elevation);
        setRadius(getResources().getDimension(R.dimen.default_card_view_corner_radius));
        setCardElevation(elevation);
        setMaxCardElevation(elevation);

        // Only the cover opens the issue. Taps on the title or elsewhere on the card do nothing
        // here.
        cover.setOnClickListener(v -> openIssue());
        menuButton.setOnClickListener(v -> {
            if (menuListener != null && issue != null) menuListener.onIssueMenuClick(issue);
        });
        // Hidden until setOnIssueMenuListener supplies a listener.
        menuButton.setVisibility(GONE);
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
        // Uses the short title, whereas HighlightIssueView shows the long failsafe title.
        title.setText(issue.getTitle());
        Glide.with(getContext())
                .load(URIUtils.getCoverUri(getContext(), issue))
                .placeholder(R.drawable.cover_background)
                .into(cover);
    }

    public void setOnIssueMenuListener(IssueActionButtons.OnIssueMenuClickListener listener) {
        menuListener = listener;
        menuButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    private void openIssue() {
        // A tap before setIssue is ignored.
        if (issue == null) return;

        if (issue.isAccessible()) {
            // Access alone decides. A not yet downloaded issue still opens the reader and not a
            // download.
            getContext().startActivity(PaneViewActivity.createIntent(getContext(), issue.getId()));
            return;
        }
        // Buying needs an activity. The activity is looked up through context wrappers, and
        // nothing happens when none is found.
        final Activity activity = IssueActionButtons.findActivity(getContext());
        if (activity != null) {
            Utils.startBuyIssueActivity(activity, issue);
        }
    }
}
