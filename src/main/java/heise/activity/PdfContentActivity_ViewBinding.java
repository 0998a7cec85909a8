package heise.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import de.heise.ct.magazin.R;

import heise.view.PdfLayoutView;

/** Sets the toolbar, app bar and PDF view of the activity; unbind clears them again. */
public class PdfContentActivity_ViewBinding implements Unbinder {
  private PdfContentActivity target;

  public PdfContentActivity_ViewBinding(PdfContentActivity target) {
    // Binds against the window's decor view, so setContentView must run first.
    this(target, target.getWindow().getDecorView());
  }

  public PdfContentActivity_ViewBinding(PdfContentActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    target.pdfView = Utils.findRequiredViewAsType(source, R.id.pdf_view, "field 'pdfView'", PdfLayoutView.class);
  }

  @Override
  public void unbind() {
    PdfContentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.appBarLayout = null;
    target.pdfView = null;
  }
}
