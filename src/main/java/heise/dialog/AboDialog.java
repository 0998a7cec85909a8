/*
 * Shows a subscription offer for one issue and sends the user either to a subscription web page or
 * to an app store. newInstance puts the issue into the fragment arguments, and onCreateDialog
 * reads it back to choose the description text. For special issues, onCreateDialog also hides the
 * registration part. The positive button routes to onClick, which picks the Amazon or Google Play
 * store by device manufacturer and model and opens the store page through a view intent.
 */
package heise.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;

import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.model.json.Issue;
import heise.utils.Utils;

import timber.log.Timber;

public class AboDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String EXTRA_ISSUE = "issues";

	/**
	 * The issue travels in the arguments bundle instead of a field, so a fragment the framework
	 * recreates still finds it in onCreateDialog.
	 */
	public static AboDialog newInstance(Issue issue) {
		AboDialog dialog = new AboDialog();
		Bundle args = new Bundle();

		args.putParcelable(EXTRA_ISSUE, issue);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_abo, null);
		ButterKnife.bind(this, view);

		// An instance made with the plain constructor has no arguments, so dialog creation fails
		// here or at the checkNotNull below.
		Bundle args = getArguments();
		Issue issue = args.getParcelable(EXTRA_ISSUE);
		Preconditions.checkNotNull(issue);

		TextView registerText = view.findViewById(R.id.abo_dialog_register_text);
		Button   registerButton = view.findViewById(R.id.abo_dialog_register);
		registerButton.setOnClickListener(new OnRegisterClickListener());

		TextView description = view.findViewById(R.id.abo_dialog_description_text);
		description.setText(issue.isSpecial() ? R.string.abo_special_description : R.string.abo_periodicals_description);

		// Special issues keep only the store button; the registration text and its button are
		// removed from the layout with GONE.
		if (issue.isSpecial()) {
			registerText.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
		}

		// The negative button has no listener and only closes the dialog, while this fragment
		// handles the positive button in onClick.
		return new AlertDialog.Builder(getContext(), R.style.app_Dialog)
				.setTitle(R.string.abo_title)
				.setView(view)
				.setPositiveButton(R.string.abo_store, this)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String pkg;

		// Both branches format the package name from a string resource with the same argument, so
		// only the resource and the URI scheme differ between stores.
		if (isKindleTablet()) {
			Timber.d("Launch Amazon Store");
			pkg = getString(R.string.abo_store_amazon_package, "tr");
			launchAmazonStore(pkg);
		} else {
			Timber.d("Launch Google Play Store");
			pkg = getString(R.string.abo_store_google_package, "tr");
			launchPlayStore(pkg);
		}
	}


	/**
	 * Enter play store application.
	 */
	private void launchPlayStore(String playStore) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playStore)));
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Enter amazon store application.
	 */
	private void launchAmazonStore(String amazonStore) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + amazonStore)));
		} catch (ActivityNotFoundException e) {
		}
	}


	/**
	 * Check if the app is running on a kindle device.
	 * @return true if kindle is detected.
	 */
	private boolean isKindleTablet() {
		// Because && binds tighter than ||, this is true when both manufacturer and model match,
		// or for any model starting with "KF" whatever the manufacturer.
		return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF");
	}

	private class OnRegisterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The subscription page opens through the shared link helper, outside this dialog.
			Utils.openExternalLink(getActivity(), "https://shop.publisher.example/magazine-subscription-digital");
		}
	}
}
