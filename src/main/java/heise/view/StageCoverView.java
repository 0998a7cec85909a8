/*
 * Displays a stage entry's cover image under a fixed app title, and on a tap opens the entry's app
 * link in another activity. If that fails, it opens the web address in the "url" query parameter
 * of the entry's no-app link. Views and dimensions are bound during construction, before the
 * radius and elevation are applied. setStageEntry stores the entry that the click handlers read
 * later. A tap on the title and a tap on the cover both end in onClick.
 */
package heise.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.model.json.Kiosk;
import heise.utils.Utils;

public class StageCoverView extends CardView {

    private static final String QUERY_URL = "url";

    @BindView(R.id.issue_cover)
    FixedAspectImageView cover;
    @BindView(R.id.issue_title)
    TextView title;

    @BindDimen(R.dimen.default_card_view_corner_radius)
    float cornerRadius;

    @BindDimen(R.dimen.default_card_view_elevation)
    float elevation;

    private Kiosk.StageEntryExtra entry;

    public StageCoverView(Context context) {
        this(context, null);
    }

    public StageCoverView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true adds the layout as children of this card. Binding here,
        // before setRadius, fills cornerRadius and elevation from resources; otherwise they would
        // still be 0.
        ButterKnife.bind(
            this, LayoutInflater.from(context).inflate(R.layout.view_issue_cover, this, true)
        );
        setRadius(cornerRadius);
        setCardElevation(elevation);
        setMaxCardElevation(elevation);
    }

    public Kiosk.StageEntryExtra getStageEntry() {
        return entry;
    }

    public void setStageEntry(Kiosk.StageEntryExtra entry) {

        this.entry = entry;

        // Disk caching is off, so the cover is fetched again on each call and the placeholder
        // shows until the load ends.
        Glide.with(getContext())
            .load(URIUtils.getStageCoverUri(getContext(), entry)
            )
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.drawable.cover_background)
            .into(cover);

        // The title text and its trailing icon are the same for every entry.
        title.setText(R.string.stage_cover_app);
        title.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(getContext(), R.drawable.ic_cover_app),
                null
        );
    }

    @OnClick(R.id.issue_title)
    public void onIssueTitleClick() {
        onClick();
    }

    @OnClick(R.id.issue_cover)
    public void onClick() {

        // Both links must be non-empty even though the with-app link is tried first, so an entry
        // without a no-app link ignores taps.
        if(entry != null && !TextUtils.isEmpty(entry.getNoAppLink()) && !TextUtils.isEmpty(entry.getWithAppLink())) {
            launchExternalClient();
        }
    }


    public void launchExternalClient() {

        try {
            final Uri uri = Uri.parse(entry.getWithAppLink());
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed when the context is not an Activity, and CLEAR_TASK requires it.
            // Together they clear the target's existing task before the new activity starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getContext().startActivity(intent);

        } catch (Exception e) {

            // Any failure, such as no app handling the link, falls back to the web address.
            showAlternativeCustomTab();
        }
    }

    public void showAlternativeCustomTab() {

        try {
            // the no-app link carries the web target in its "url" query parameter
            final Uri uri = Uri.parse(entry.getNoAppLink());
            // Exceptions thrown while parsing or opening the link are dropped, so the tap then
            // does nothing.
            Utils.openExternalLink(getContext(), uri.getQueryParameter(QUERY_URL));

        } catch (Exception ignored) {}
    }
}
