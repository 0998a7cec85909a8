/*
 * Settings screen that binds preference views for download formats, video quality, storage folder,
 * issue deletion, purchase sync and push options. onCreate binds the views, fetches the content,
 * download and preference singletons, then wires each item in initPreferences. On pause it updates
 * the tracking state, reschedules automatic downloads and invalidates every issue's loading state,
 * so changed settings take effect. Deleting issues shows a progress dialog until an
 * OnAllIssuesDeleted event dismisses it, and each purchase sync starts a billing client that
 * onDestroy disconnects.
 */
package heise.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.cleverpush.CleverPush;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.content.DownloadManager;
import heise.content.PurchaseVerifier;
import heise.model.json.Issue;
import heise.tracking.TrackingController;
import heise.utils.Event;
import heise.utils.FileUtils;
import heise.utils.Preferences;
import heise.utils.Utils;
import heise.view.preferences.CheckboxPreferenceItem;
import heise.view.preferences.MultipleSelectionPreferenceItem;
import heise.view.preferences.PreferenceCategoryCard;
import heise.view.preferences.TextOnlyPreferenceItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class PreferenceActivity extends BasicActivity
{
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.preference_dl_html)
	CheckboxPreferenceItem downloadHtml;
	@BindView(R.id.preference_dl_pdf)
	CheckboxPreferenceItem downloadPdf;
	@BindView(R.id.preference_dl_video)
	CheckboxPreferenceItem downloadVideo;
	@BindView(R.id.preference_video_quality)
	MultipleSelectionPreferenceItem videoQuality;
	@BindView(R.id.preference_external_storage)
	MultipleSelectionPreferenceItem externalStorage;
	@BindView(R.id.preference_delete_issues)
	TextOnlyPreferenceItem deleteIssues;
	@BindView(R.id.preference_automatic_download)
	CheckboxPreferenceItem automaticDownload;
	@BindView(R.id.preference_card_purchases)
	PreferenceCategoryCard purchasesCard;
	@BindView(R.id.preference_purchases_sync)
	TextOnlyPreferenceItem purchasesSync;
	@BindView(R.id.preference_push_settings)
	TextOnlyPreferenceItem pushSettings;
	@BindView(R.id.preference_push_topics)
	TextOnlyPreferenceItem pushTopics;
	private ContentManager contentManager;
	private DownloadManager downloadManager;
	private Preferences preferences;
	/**
	 * Created once in onCreate, shown during deletion and dismissed by the OnAllIssuesDeleted
	 * event.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Replaced on each sync click, so onDestroy only ends the connection of the most recent
	 * client.
	 */
	private BillingClient billingClient;

	public static Intent createIntent(Context context)
	{
		return new Intent(context, PreferenceActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preference);
		ButterKnife.bind(this);

		contentManager = ContentManager.getInstance(this);
		downloadManager = DownloadManager.getInstance(this);
		preferences = Preferences.getInstance(this);

		progressDialog = new ProgressDialog(PreferenceActivity.this, R.style.app_ProgressDialog);

		initToolbar();
		initPreferences();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		TrackingController.updateTrackingState();
		application.updateAutomaticDownloadScheduler();

		// Each issue's loading state is reset so it is computed again under the new settings.
		for (Issue issue : application.getIssues())
		{
			issue.invalidateLoadingState();
		}
	}

	@Override
	public void onDestroy()
	{
		disconnectBillingClient();
		super.onDestroy();
	}

	private void disconnectBillingClient()
	{
		if (this.billingClient != null)
		{
			// An IllegalArgumentException from endConnection is only logged, so destroying the
			// screen continues.
			try
			{
				this.billingClient.endConnection();
				Timber.d("Disconnected billing client");
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_preference, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (upIntent != null)
				{
					upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NavUtils.navigateUpTo(this, upIntent);
				}
				return true;

			case R.id.menu_help:
				startActivity(HtmlAssetActivity.createIntent(this, "preference-help.html", getString(R.string.menu_help)));
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initToolbar()
	{
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void initPreferences()
	{
		downloadHtml.setOnClickListener(v ->
		{
			// HTML5 can only be toggled while PDF is enabled, so at least one format stays selected
			if (!downloadPdf.isChecked())
			{
				return;
			}

			// Forwards to the item's own click handling, which toggles the checkbox.
			downloadHtml.onClick(v);
		});

		downloadPdf.setOnClickListener(v ->
		{
			// PDF can only be toggled while HTML5 is enabled, so at least one format stays selected
			if (!downloadHtml.isChecked())
			{
				return;
			}

			downloadPdf.onClick(v);
		});

		String[] entries = getResources().getStringArray(R.array.preference_video_qualities);
		// Stored values match the entries by position: the first entry stores "2" and the second
		// "1", so the string array must keep that order.
		String[] values = new String[]{"2", "1"};
		videoQuality.initialize(entries, values);

		// Each external files directory is offered by its absolute path, used both as the label
		// and as the stored value.
		List<String> folderList = Lists.transform(FileUtils.getExternalFilesDirs(this), File::getAbsolutePath);

		final String[] folders = folderList.toArray(new String[folderList.size()]);
		externalStorage.initialize(folders, folders);
		externalStorage.setOnPreferenceChangedListener((prefItem, newValue) ->
		{
			File external = new File(newValue.toString());
			// Creates a .nomedia file in the chosen folder so Android media scanning skips it;
			// createNewFile does nothing if the file already exists, and an IOException is only
			// logged.
			if (external.exists() && external.isDirectory())
			{
				File nomedia = new File(external, ".nomedia");

				try
				{
					nomedia.createNewFile();
				} catch (IOException e)
				{
					Timber.d(e);
				}
			}
		});

		deleteIssues.setOnClickListener(v -> showDeleteIssueDialog());

		// Without an account the purchases card is hidden and sync is never wired up.
		if (!preferences.hasAccount())
		{
			purchasesCard.setVisibility(View.GONE);
		} else
		{
			purchasesSync.setOnClickListener(v ->
			{
				verifyIssues();
				Toast.makeText(this, R.string.preference_purchases_sync_toast, Toast.LENGTH_SHORT).show();
			});
		}

		pushSettings.setOnClickListener(v -> startActivity(Utils.getNotificationSettingsIntent(this)));

		pushTopics.setOnClickListener(v -> CleverPush.getInstance(this).showTopicsDialog(this, null, R.style.app_Dialog));
	}

	public void verifyIssues()
	{
		// Verification starts only after billing setup reports back; a disconnect is only logged,
		// with no retry.
		BillingClientStateListener listener = new BillingClientStateListener()
		{

			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				Timber.d("Starting purchase verification");
				PurchaseVerifier verifier = new PurchaseVerifier(application);
				verifier.verifyAll(billingClient, true);
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				Timber.w("Failed to verify issues - billing service disconnected");
			}
		};

		// Purchase updates sent to this client's listener are ignored, and the connection is
		// started right after building.
		this.billingClient = BillingClient.newBuilder(application)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.setListener((billingResult, purchases) -> { }).build();
		this.billingClient.startConnection(listener);
	}

	private void showDeleteIssueDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.app_Dialog).setTitle(R.string.delete_issues_title);

		// Deletion is refused while any download is running; the dialog then offers only OK.
		if (downloadManager.isAnyDownloadActive())
		{
			builder.setMessage(R.string.delete_issues_fail).setPositiveButton(R.string.ok, null);
		} else
		{
			builder.setMessage(R.string.delete_issues_text).setPositiveButton(R.string.ok, (d, i) ->
			{
				progressDialog.setTitle(getString(R.string.delete_issues_title));
				progressDialog.setMessage(getString(R.string.delete_issues_progress));
				progressDialog.setIndeterminate(true);
				progressDialog.show();

				// The progress dialog is shown before deletion starts, because completion arrives
				// later as an event.
				contentManager.deleteAllIssues();
			}).setNegativeButton(R.string.cancel, null);
		}

		builder.create().show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Event.OnAllIssuesDeleted onIssueDeleted)
	{
		// The progress dialog is dismissed once all issues are deleted.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}
}
