/*
 * Wires BuyIssueActivity's annotated view fields to the views found by id under a root view, which
 * is the window's decor view when only the activity is given. It also sets a click listener on the
 * error card's retry view that calls onErrorRetryButtonClick. The constructor must run after the
 * layout is set. unbind clears every field and the listener and may be called only once.
 */
package heise.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import de.heise.ct.magazin.R;

import heise.view.FixedAspectImageView;

public class BuyIssueActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; the null value is how a second unbind is detected.
   */
  private BuyIssueActivity target;

  /**
   * Kept only so that unbind can remove the listener from the retry view; the activity has no
   * field for this view.
   */
  private View errorRetryView;

  @UiThread
  public BuyIssueActivity_ViewBinding(BuyIssueActivity target) {
    // Searches the whole window hierarchy, so the activity's content view has to be set before
    // this constructor is called.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BuyIssueActivity_ViewBinding(final BuyIssueActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when the id is missing or the view has another type, and the message
    // names the field, such as "field 'toolbar'".
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.issueCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_card, "field 'issueCard'", CardView.class);
    target.cover = Utils.findRequiredViewAsType(source, R.id.buy_issue_cover, "field 'cover'", FixedAspectImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.buy_issue_title, "field 'title'", TextView.class);
    target.mode = Utils.findRequiredViewAsType(source, R.id.buy_issue_mode, "field 'mode'", TextView.class);
    target.isoDownload = Utils.findRequiredViewAsType(source, R.id.buy_issue_iso_download, "field 'isoDownload'", TextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_total, "field 'price'", TextView.class);
    target.priceLabel = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_total_label, "field 'priceLabel'", TextView.class);
    target.priceInfo = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_info, "field 'priceInfo'", TextView.class);
    target.priceAsterisk = Utils.findRequiredViewAsType(source, R.id.buy_issue_price_asterisk, "field 'priceAsterisk'", TextView.class);
    target.tos = Utils.findRequiredViewAsType(source, R.id.buy_issue_tos, "field 'tos'", TextView.class);
    // Bound as a plain View with no type cast, because the activity only sets a click listener on
    // it.
    target.infoContainer = Utils.findRequiredView(source, R.id.buy_issue_info_title_container, "field 'infoContainer'");
    target.infoCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_info_card, "field 'infoCard'", CardView.class);
    target.expandIcon = Utils.findRequiredViewAsType(source, R.id.buy_issue_info_expand_icon, "field 'expandIcon'", ImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.buy_issue_info_text, "field 'infoText'", TextView.class);
    target.buyButton = Utils.findRequiredViewAsType(source, R.id.buy_issue_buy_button, "field 'buyButton'", Button.class);
    target.errorCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_error_card, "field 'errorCard'", CardView.class);
    target.postPurchaseCard = Utils.findRequiredViewAsType(source, R.id.buy_issue_post_card, "field 'postPurchaseCard'", CardView.class);
    target.postPurchaseText = Utils.findRequiredViewAsType(source, R.id.buy_issue_post_text, "field 'postPurchaseText'", TextView.class);
    target.postPurchasePdfButton = Utils.findRequiredViewAsType(source, R.id.buy_issue_post_pdf_button, "field 'postPurchasePdfButton'", TextView.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.buy_issue_close_button, "field 'closeButton'", Button.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.buy_issue_progress, "field 'progress'", CircularProgressView.class);
    view = Utils.findRequiredView(source, R.id.buy_issue_error_retry, "method 'onErrorRetryButtonClick'");
    errorRetryView = view;
    // The debouncing listener ignores rapid repeated clicks, so a double tap does not start two
    // verification passes.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onErrorRetryButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BuyIssueActivity target = this.target;
    // Calling unbind a second time fails here instead of silently running the cleanup again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to its views after the bindings are
    // released.
    target.toolbar = null;
    target.issueCard = null;
    target.cover = null;
    target.title = null;
    target.mode = null;
    target.isoDownload = null;
    target.price = null;
    target.priceLabel = null;
    target.priceInfo = null;
    target.priceAsterisk = null;
    target.tos = null;
    target.infoContainer = null;
    target.infoCard = null;
    target.expandIcon = null;
    target.infoText = null;
    target.buyButton = null;
    target.errorCard = null;
    target.postPurchaseCard = null;
    target.postPurchaseText = null;
    target.postPurchasePdfButton = null;
    target.closeButton = null;
    target.progress = null;

    // Removing the listener frees the view's reference to the anonymous listener, which holds the
    // activity.
    errorRetryView.setOnClickListener(null);
    errorRetryView = null;
  }
}
