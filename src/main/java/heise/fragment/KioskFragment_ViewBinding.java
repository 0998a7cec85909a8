/*
 * Fills a KioskFragment's view fields, click handlers and layout values from an inflated view
 * tree, and later clears them again. The constructor looks up each required view by id and assigns
 * it to the fragment. It attaches debounced click listeners to three "more" views and keeps those
 * views so the listeners can be removed. It then reads a boolean and three pixel sizes from
 * resources. The expected order is construct once, then call unbind once; a second unbind throws
 * IllegalStateException.
 */
package heise.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.HighlightIssueView;
import heise.view.IssueActionButtons;
import heise.view.IssueCoverView;
import heise.view.StageCoverView;

import net.mediavrog.irr.IrrLayout;

public class KioskFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind; unbind sets it to null and uses that null to detect a
   * repeated call.
   */
  private KioskFragment target;

  /**
   * This and the next two fields are kept only so unbind can detach the click listeners; the
   * fragment itself never receives them.
   */
  private View specialMoreView;

  private View normalMoreView;

  private View ownedMoreView;

  public KioskFragment_ViewBinding(final KioskFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from source or the view has the wrong class. The
    // description string names the field in that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.kiosk_toolbar, "field 'toolbar'", Toolbar.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.kiosk_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.highlightTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_highlight_title, "field 'highlightTitle'", TextView.class);
    target.highlight = Utils.findRequiredViewAsType(source, R.id.kiosk_highlight, "field 'highlight'", HighlightIssueView.class);
    target.actionButtons = Utils.findRequiredViewAsType(source, R.id.kiosk_highlight_buttons, "field 'actionButtons'", IssueActionButtons.class);
    target.newsTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_news_title, "field 'newsTitle'", TextView.class);
    target.newsButton = Utils.findRequiredViewAsType(source, R.id.kiosk_news_more, "field 'newsButton'", Button.class);
    target.newsContainer = Utils.findRequiredViewAsType(source, R.id.kiosk_news_container, "field 'newsContainer'", LinearLayout.class);
    target.specialTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_special_title, "field 'specialTitle'", TextView.class);
    // This view is both a field and a click target, so it is fetched once as a plain View and then
    // cast. The description therefore names both the field and the method.
    view = Utils.findRequiredView(source, R.id.kiosk_special_more, "field 'specialButton' and method 'onSpecialMoreClick'");
    target.specialButton = Utils.castView(view, R.id.kiosk_special_more, "field 'specialButton'", Button.class);
    specialMoreView = view;
    // The debouncing listener ignores extra clicks that arrive before it re-enables itself, so
    // rapid taps call onSpecialMoreClick once. The anonymous class captures target, which unbind
    // must later release.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSpecialMoreClick();
      }
    });
    target.normalList = Utils.findRequiredViewAsType(source, R.id.kiosk_normal_list, "field 'normalList'", RecyclerView.class);
    target.specialList = Utils.findRequiredViewAsType(source, R.id.kiosk_special_list, "field 'specialList'", RecyclerView.class);
    target.ownedList = Utils.findRequiredViewAsType(source, R.id.kiosk_owned_list, "field 'ownedList'", RecyclerView.class);
    target.freeCoverLayout = Utils.findRequiredViewAsType(source, R.id.kiosk_free_layout, "field 'freeCoverLayout'", LinearLayout.class);
    target.crossCoverLayout = Utils.findRequiredViewAsType(source, R.id.kiosk_cross_layout, "field 'crossCoverLayout'", LinearLayout.class);
    target.freeCover = Utils.findRequiredViewAsType(source, R.id.kiosk_free_issue, "field 'freeCover'", IssueCoverView.class);
    target.crossCover = Utils.findRequiredViewAsType(source, R.id.kiosk_cross_issue, "field 'crossCover'", StageCoverView.class);
    target.notificationCard = Utils.findRequiredViewAsType(source, R.id.kiosk_notification_card, "field 'notificationCard'", CardView.class);
    target.notificationTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_notification_title, "field 'notificationTitle'", TextView.class);
    target.notificationBody = Utils.findRequiredViewAsType(source, R.id.kiosk_notifcation_body, "field 'notificationBody'", TextView.class);
    target.promoCard = Utils.findRequiredViewAsType(source, R.id.kiosk_promotion_card, "field 'promoCard'", CardView.class);
    target.promoTitle = Utils.findRequiredViewAsType(source, R.id.kiosk_promotion_title, "field 'promoTitle'", TextView.class);
    target.promoBody = Utils.findRequiredViewAsType(source, R.id.kiosk_promotion_body, "field 'promoBody'", TextView.class);
    target.ratingRequest = Utils.findRequiredViewAsType(source, R.id.kiosk_rating_request, "field 'ratingRequest'", IrrLayout.class);
    target.pushCard = Utils.findRequiredViewAsType(source, R.id.kiosk_push_card, "field 'pushCard'", CardView.class);
    target.pushDeclineButton = Utils.findRequiredViewAsType(source, R.id.kiosk_push_decline, "field 'pushDeclineButton'", Button.class);
    target.pushActivateButton = Utils.findRequiredViewAsType(source, R.id.kiosk_push_activate, "field 'pushActivateButton'", Button.class);
    // Only a click handler is bound here, with no fragment field, so the view exists just in
    // normalMoreView. The owned "more" view below works the same way.
    view = Utils.findRequiredView(source, R.id.kiosk_normal_more, "method 'onNormalMoreClick'");
    normalMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNormalMoreClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.kiosk_owned_more, "method 'onOwnedMoreClick'");
    ownedMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOwnedMoreClick();
      }
    });

    // Resources come from the source view's context, so the values follow that context's current
    // configuration and qualifiers.
    Context context = source.getContext();
    Resources res = context.getResources();

    target.isButtonBarVisible = res.getBoolean(R.bool.highlight_has_external_buttons);
    // getDimensionPixelSize converts the dimension to whole pixels for the current density, so the
    // fragment gets integers ready for layout maths.
    target.coverWidth = res.getDimensionPixelSize(R.dimen.kiosk_cover_width);
    target.coverSpacing = res.getDimensionPixelSize(R.dimen.kiosk_cover_spacing);
    target.contentPadding = res.getDimensionPixelSize(R.dimen.kiosk_content_padding);
  }

  @Override
  public void unbind() {
    KioskFragment target = this.target;
    // A second unbind finds target already null and fails here instead of dereferencing null
    // fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so the guard trips even if a later step throws.
    this.target = null;

    // After this block the fragment holds none of the bound views, and any code that reads these
    // fields afterwards gets null.
    target.toolbar = null;
    target.refreshLayout = null;
    target.highlightTitle = null;
    target.highlight = null;
    target.actionButtons = null;
    target.newsTitle = null;
    target.newsButton = null;
    target.newsContainer = null;
    target.specialTitle = null;
    target.specialButton = null;
    target.normalList = null;
    target.specialList = null;
    target.ownedList = null;
    target.freeCoverLayout = null;
    target.crossCoverLayout = null;
    target.freeCover = null;
    target.crossCover = null;
    target.notificationCard = null;
    target.notificationTitle = null;
    target.notificationBody = null;
    target.promoCard = null;
    target.promoTitle = null;
    target.promoBody = null;
    target.ratingRequest = null;
    target.pushCard = null;
    target.pushDeclineButton = null;
    target.pushActivateButton = null;

    // Removing each listener breaks the link from the view to the anonymous listener, which
    // otherwise still references the fragment through its captured target.
    specialMoreView.setOnClickListener(null);
    specialMoreView = null;
    normalMoreView.setOnClickListener(null);
    normalMoreView = null;
    ownedMoreView.setOnClickListener(null);
    ownedMoreView = null;
  }
}
