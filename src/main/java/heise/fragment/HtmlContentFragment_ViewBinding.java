/*
 * Assigns the fragment's loading view and web view from the inflated layout in the constructor,
 * and clears them in unbind(); a missing id or a view of another type makes the constructor fail
 * instead of leaving a field null.
 */
package heise.fragment;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.HeiseLoadingView;

/** Binds the loading view and the web view; unbind() nulls both. */
public class HtmlContentFragment_ViewBinding implements Unbinder {
  private HtmlContentFragment target;

  public HtmlContentFragment_ViewBinding(HtmlContentFragment target, View source) {
    this.target = target;

    target.loadingView = Utils.findRequiredViewAsType(source, R.id.html_content_loading, "field 'loadingView'", HeiseLoadingView.class);
    target.webview = Utils.findRequiredViewAsType(source, R.id.html_content_webview, "field 'webview'", WebView.class);
  }

  @Override
  public void unbind() {
    HtmlContentFragment target = this.target;
    // A second unbind() throws here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later call reaches the check above.
    this.target = null;

    target.loadingView = null;
    target.webview = null;
  }
}
