/*
 * Connects an IssueInfoDialog to its inflated layout. The constructor finds each required view
 * under the given root, stores it in the dialog's fields, and attaches debounced click listeners
 * that forward to the dialog's handler methods. It also reads two padding dimensions. unbind
 * undoes this by nulling the dialog's view fields and detaching the four listeners. It can run
 * only once per binding, because a second call finds target already null and throws. The four
 * clickable views are also kept in this object's own fields, so unbind can still reach them after
 * the dialog's references are cleared.
 */
package heise.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import de.heise.ct.magazin.R;

import heise.view.IssueActionButtons;

public class IssueInfoDialog_ViewBinding implements Unbinder {
  private IssueInfoDialog target;

  private View loadVideoView;
  private View deleteVideoView;
  private View dvdView;
  private View deleteIssueView;

  public IssueInfoDialog_ViewBinding(final IssueInfoDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if no view with this id exists under source or if it is not a
    // TextView. The quoted description names the field in that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.info_title, "field 'title'", TextView.class);
    target.usedSpace = Utils.findRequiredViewAsType(source, R.id.info_used_space, "field 'usedSpace'", TextView.class);
    target.missingSpace = Utils.findRequiredViewAsType(source, R.id.info_missing_space, "field 'missingSpace'", TextView.class);
    target.buttons = Utils.findRequiredViewAsType(source, R.id.info_buttons, "field 'buttons'", IssueActionButtons.class);
    // Lookup and cast are split here so the untyped view stays available for the click listener,
    // while the dialog's field gets the Button type.
    loadVideoView = Utils.findRequiredView(source, R.id.info_video_load, "field 'loadVideoButton' and method 'onVideoLoadClick'");
    target.loadVideoButton = Utils.castView(loadVideoView, R.id.info_video_load, "field 'loadVideoButton'", Button.class);
    // The debouncing listener ignores further clicks until re-enabled on a later main-thread pass,
    // so a quick double tap does not call onVideoLoadClick twice. The anonymous class captures the
    // final target parameter.
    loadVideoView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVideoLoadClick();
      }
    });
    deleteVideoView = Utils.findRequiredView(source, R.id.info_video_delete, "field 'deleteVideoButton' and method 'onVideoDeleteClick'");
    target.deleteVideoButton = Utils.castView(deleteVideoView, R.id.info_video_delete, "field 'deleteVideoButton'", Button.class);
    deleteVideoView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVideoDeleteClick();
      }
    });
    dvdView = Utils.findRequiredView(source, R.id.info_dvd_link, "field 'dvdButton' and method 'onRequestDvdLinkClick'");
    target.dvdButton = Utils.castView(dvdView, R.id.info_dvd_link, "field 'dvdButton'", Button.class);
    dvdView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRequestDvdLinkClick();
      }
    });
    deleteIssueView = Utils.findRequiredView(source, R.id.info_issue_delete, "field 'deleteIssueButton' and method 'onIssueDeleteClick'");
    target.deleteIssueButton = Utils.castView(deleteIssueView, R.id.info_issue_delete, "field 'deleteIssueButton'", Button.class);
    deleteIssueView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onIssueDeleteClick();
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, R.id.info_progress, "field 'progress'", CircularProgressBar.class);
    target.progressIndicator = Utils.findRequiredViewAsType(source, R.id.info_progress_indicator, "field 'progressIndicator'", TextView.class);
    target.loadingProgress = Utils.findRequiredViewAsType(source, R.id.info_loading_view_progress, "field 'loadingProgress'", CircularProgressView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.info_loading_view, "field 'loadingView'", RelativeLayout.class);
    target.loadingText = Utils.findRequiredViewAsType(source, R.id.info_loading_view_text, "field 'loadingText'", TextView.class);

    // getDimensionPixelSize converts the dimension to whole pixels for the current density. For
    // example, 16dp at density 2.0 yields 32.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.contentPadding = res.getDimensionPixelSize(R.dimen.kiosk_content_padding);
    target.contentPaddingThreshold = res.getDimensionPixelSize(R.dimen.kiosk_content_padding_relevance_threshold);
  }

  @Override
  public void unbind() {
    IssueInfoDialog target = this.target;
    // Throws on a repeated unbind, so a binding cannot be cleared twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.usedSpace = null;
    target.missingSpace = null;
    target.buttons = null;
    target.loadVideoButton = null;
    target.deleteVideoButton = null;
    target.dvdButton = null;
    target.deleteIssueButton = null;
    target.progress = null;
    target.progressIndicator = null;
    target.loadingProgress = null;
    target.loadingView = null;
    target.loadingText = null;

    // Each listener holds the captured dialog, so it is removed here. Otherwise a view outliving
    // the dialog would keep the dialog reachable.
    loadVideoView.setOnClickListener(null);
    loadVideoView = null;
    deleteVideoView.setOnClickListener(null);
    deleteVideoView = null;
    dvdView.setOnClickListener(null);
    dvdView = null;
    deleteIssueView.setOnClickListener(null);
    deleteIssueView = null;
  }
}
