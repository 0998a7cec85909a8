/*
 * Connects PaneViewActivity's views, buy-button click and article width to the inflated layout,
 * then releases them again. The constructor finds each required view by id, hooks the buy button
 * to onBuyClick and reads the dimension in pixels. unbind nulls those fields and removes the
 * listener; it works once only.
 */
package heise.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.PaneView;
import heise.view.PaneViewInfoBox;

public class PaneViewActivity_ViewBinding implements Unbinder {
  private PaneViewActivity target;

  /**
   * Kept so unbind can remove the click listener after the buyButton field is cleared.
   */
  private View buyButtonView;

  public PaneViewActivity_ViewBinding(PaneViewActivity target) {
    // Searches the window's decor view, so the layout must already be set; onCreate binds after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public PaneViewActivity_ViewBinding(final PaneViewActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.pane_view_toolbar, "field 'toolbar'", Toolbar.class);
    target.paneView = Utils.findRequiredViewAsType(source, R.id.pane_view, "field 'paneView'", PaneView.class);
    view = Utils.findRequiredView(source, R.id.pane_view_buy_button, "field 'buyButton' and method 'onBuyClick'");
    target.buyButton = Utils.castView(view, R.id.pane_view_buy_button, "field 'buyButton'", Button.class);
    buyButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBuyClick();
      }
    });
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.pane_view_scroll_view, "field 'scrollView'", ScrollView.class);
    target.infoView = Utils.findRequiredViewAsType(source, R.id.pane_view_info, "field 'infoView'", PaneViewInfoBox.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // Whole pixels, which the activity passes to each adapter through setArticleWidth.
    target.articleWidth = res.getDimensionPixelSize(R.dimen.pane_view_article_width);
  }

  @Override
  public void unbind() {
    PaneViewActivity target = this.target;
    // Clearing target first makes any second unbind call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.paneView = null;
    target.buyButton = null;
    target.scrollView = null;
    target.infoView = null;

    buyButtonView.setOnClickListener(null);
    buyButtonView = null;
  }
}
