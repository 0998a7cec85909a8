/*
 * Static helpers for handing off to other screens: opening a URL in another app, building the
 * system notification-settings intent for this package, and starting the purchase screen for an
 * issue.
 */
package heise.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import de.heise.ct.magazin.R;

import heise.activity.BuyIssueActivity;
import heise.model.json.Issue;

import timber.log.Timber;

public final class Utils {

    private Utils() {
    }

    /** Opens the URL in another app; a toast tells when no app can open it. */
    public static void openExternalLink(Context context, String url) {
        // Null or empty URLs are ignored without any message.
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context, such as the application, requires a
        // new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only the case with no handling app is caught. Any other exception from startActivity
            // reaches the caller.
            Timber.w("No activity for %s", url);
            Toast.makeText(context, R.string.htmlcontent_no_activity, Toast.LENGTH_SHORT).show();
        }
    }

    /** The system screen of the app's notification settings (its app details before Android 8). */
    public static Intent getNotificationSettingsIntent(Context context) {
        // Android 8 (API 26) introduced the per-app notification settings screen and its package
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        // The package: URI points the app details screen at this app.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    public static void startBuyIssueActivity(Activity activity, Issue issue) {
        // Only the issue id is handed on, and BuyIssueActivity.createIntent builds the intent from
        // it.
        activity.startActivity(BuyIssueActivity.createIntent(activity, issue.getId()));
    }
}
