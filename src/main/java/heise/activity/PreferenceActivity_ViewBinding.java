/*
 * Connects the preference screen's views to PreferenceActivity's fields and releases them again.
 * The constructor looks up each required view by id and expected type and assigns it to the
 * matching field. unbind nulls those fields so the activity no longer holds the views. Binding
 * must follow setContentView, because the lookups start at the window's decor view. unbind may be
 * called once per binding; a second call throws.
 */
package heise.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.heise.ct.magazin.R;

import heise.view.preferences.CheckboxPreferenceItem;
import heise.view.preferences.MultipleSelectionPreferenceItem;
import heise.view.preferences.PreferenceCategoryCard;
import heise.view.preferences.TextOnlyPreferenceItem;

/** Binds the toolbar and preference item fields; the activity wires the click listeners itself. */
public class PreferenceActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. Nulling it is how unbind detects a repeated call.
   */
  private PreferenceActivity target;

  /**
   * Uses the window's decor view as the lookup root, so any view in the content layout, including
   * the toolbar, can be found.
   */
  public PreferenceActivity_ViewBinding(PreferenceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * findRequiredViewAsType throws, naming the field, when an id is missing or the view has another
   * type, so a mismatch between layout and fields fails here rather than at first use.
   */
  public PreferenceActivity_ViewBinding(PreferenceActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.downloadHtml = Utils.findRequiredViewAsType(source, R.id.preference_dl_html, "field 'downloadHtml'", CheckboxPreferenceItem.class);
    target.downloadPdf = Utils.findRequiredViewAsType(source, R.id.preference_dl_pdf, "field 'downloadPdf'", CheckboxPreferenceItem.class);
    target.downloadVideo = Utils.findRequiredViewAsType(source, R.id.preference_dl_video, "field 'downloadVideo'", CheckboxPreferenceItem.class);
    target.videoQuality = Utils.findRequiredViewAsType(source, R.id.preference_video_quality, "field 'videoQuality'", MultipleSelectionPreferenceItem.class);
    target.externalStorage = Utils.findRequiredViewAsType(source, R.id.preference_external_storage, "field 'externalStorage'", MultipleSelectionPreferenceItem.class);
    target.deleteIssues = Utils.findRequiredViewAsType(source, R.id.preference_delete_issues, "field 'deleteIssues'", TextOnlyPreferenceItem.class);
    target.automaticDownload = Utils.findRequiredViewAsType(source, R.id.preference_automatic_download, "field 'automaticDownload'", CheckboxPreferenceItem.class);
    target.purchasesCard = Utils.findRequiredViewAsType(source, R.id.preference_card_purchases, "field 'purchasesCard'", PreferenceCategoryCard.class);
    target.purchasesSync = Utils.findRequiredViewAsType(source, R.id.preference_purchases_sync, "field 'purchasesSync'", TextOnlyPreferenceItem.class);
    target.pushSettings = Utils.findRequiredViewAsType(source, R.id.preference_push_settings, "field 'pushSettings'", TextOnlyPreferenceItem.class);
    target.pushTopics = Utils.findRequiredViewAsType(source, R.id.preference_push_topics, "field 'pushTopics'", TextOnlyPreferenceItem.class);
  }

  @Override
  public void unbind() {
    PreferenceActivity target = this.target;
    // A second unbind is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is cleared here, so the views and their context are no
    // longer referenced through the activity.
    target.toolbar = null;
    target.downloadHtml = null;
    target.downloadPdf = null;
    target.downloadVideo = null;
    target.videoQuality = null;
    target.externalStorage = null;
    target.deleteIssues = null;
    target.automaticDownload = null;
    target.purchasesCard = null;
    target.purchasesSync = null;
    target.pushSettings = null;
    target.pushTopics = null;
  }
}
