/*
 * Connects a StageCoverView to its layout. It finds the cover and title by id and stores them in
 * the view's fields. It gives each one a click listener that calls the matching handler, and it
 * reads the corner radius and elevation dimensions. The view relies on all of these being set
 * before it styles itself or shows an entry. unbind undoes the fields and listeners and may run
 * only once.
 */
package heise.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

public class StageCoverView_ViewBinding implements Unbinder {
  private StageCoverView target;

  private View coverClick;
  private View titleClick;

  public StageCoverView_ViewBinding(StageCoverView target) {
    // The single-argument form searches the target itself for the child views.
    this(target, target);
  }

  public StageCoverView_ViewBinding(final StageCoverView target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent from the layout; the message names the field and method that
    // needed it.
    view = Utils.findRequiredView(source, R.id.issue_cover, "field 'cover' and method 'onClick'");
    target.cover = Utils.castView(view, R.id.issue_cover, "field 'cover'", FixedAspectImageView.class);
    // Kept so unbind can detach the listener later.
    coverClick = view;
    // Debouncing ignores a rapid repeat click, so one tap does not launch the link twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.issue_title, "field 'title' and method 'onIssueTitleClick'");
    target.title = Utils.castView(view, R.id.issue_title, "field 'title'", TextView.class);
    titleClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onIssueTitleClick();
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    // getDimension returns the value converted to pixels as a float.
    target.cornerRadius = res.getDimension(R.dimen.default_card_view_corner_radius);
    target.elevation = res.getDimension(R.dimen.default_card_view_elevation);
  }

  @Override
  public void unbind() {
    StageCoverView target = this.target;
    // Calling unbind a second time throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.title = null;

    // Removing the listener stops the child view from holding a reference to the released target.
    coverClick.setOnClickListener(null);
    coverClick = null;
    titleClick.setOnClickListener(null);
    titleClick = null;
  }
}
