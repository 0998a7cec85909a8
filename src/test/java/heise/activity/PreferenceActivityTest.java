/*
 * Drives the settings screen reached through the launcher's drawer: download formats, video
 * quality, storage folder, deleting issues, automatic download, purchase sync, help and push
 * settings. openSettings fills the shared controller and settings fields, which click needs. click
 * and choose idle the main looper after each action, so dialogs and preference writes are done
 * before they are checked, and dialog returns the latest dialog shown. signIn stores the account
 * and bookmark token directly through Preferences. It reloads the issue list only if the app is
 * already initialized, so it works before or after the screen is opened.
 */
package heise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.content.AutomaticDownloadService;
import heise.content.ContentManager;
import heise.content.DownloadManager;
import heise.content.URIUtils;
import heise.model.json.Issue;
import heise.remoting.WebService;
import heise.utils.FileUtils;
import heise.utils.Preferences;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PreferenceActivityTest extends AppTestBase {

    private ActivityController<PreferenceActivity> controller;
    private PreferenceActivity settings;

    /** Launcher → drawer → settings. */
    private void openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForStart();
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(R.id.settings, 0);
        // The controller is kept so tests can pause, resume or destroy the screen, which triggers
        // scheduling and lets the screen be reopened.
        controller = Robolectric.buildActivity(PreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settings = controller.get();
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int position) {
        ListView list = dialog().getListView();
        // getChildAt counts from the first visible row, so positions must be on screen, which
        // holds for these short lists.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Preferences prefs() {
        return Preferences.getInstance();
    }

    private static File issueDir(Issue issue) {
        return ContentManager.getInstance(app()).tryFindFile(URIUtils.getIssueDirectory(issue));
    }

    private static void signIn() throws Exception {
        String token = WebService.getInstance(app()).getBookmarkToken("reader@example.org", "secret").body().getToken();
        prefs().setAccount("reader@example.org", "secret");
        prefs().setBookmarkToken(token);
        if (app().isInitialized()) {
            // Reloading with the stored account gives the newest issue its token. Without it, the
            // automatic download and purchase checks would see the issue as not owned.
            ContentManager.getInstance(app()).loadIssues(true);
            waitFor("the account's issues", () -> app().getIssue("tr_2026_12").hasToken());
        }
    }

    @Test
    public void downloadFormatsVideoQualityAndStorageFolder() {
        openSettings();
        // One format must stay on: with PDF off, HTML cannot be turned off. After PDF is turned
        // on, HTML can be turned off, and PDF then cannot.
        click(R.id.preference_dl_html);
        assertTrue("HTML stays on while PDF is off", prefs().downloadHtml());
        click(R.id.preference_dl_pdf);
        click(R.id.preference_dl_html);
        assertFalse(prefs().downloadHtml());
        click(R.id.preference_dl_pdf);
        assertTrue("PDF stays on while HTML is off", prefs().downloadPdf());
        click(R.id.preference_dl_video);
        assertTrue(prefs().downloadVideo());

        click(R.id.preference_video_quality);
        // In the quality dialog, row 1 selects 720p and row 0 selects 360p.
        choose(1);
        assertEquals(Preferences.VIDEO_QUALITY_720P, prefs().getVideoQuality());
        click(R.id.preference_video_quality);
        choose(0);
        assertEquals(Preferences.VIDEO_QUALITY_360P, prefs().getVideoQuality());

        // Row 0 of the storage dialog is the first external files folder. Picking it stores its
        // absolute path and creates a .nomedia file there.
        File folder = FileUtils.getExternalFilesDirs(settings).get(0);
        click(R.id.preference_external_storage);
        choose(0);
        assertEquals(folder.getAbsolutePath(), prefs().getString(Preferences.EXTERNAL_STORAGE));
        assertTrue(new File(folder, ".nomedia").exists());
    }

    @Test
    public void deleteAllIssuesAsksAndIsRefusedWhileADownloadRuns() {
        openSettings();
        Issue free = app().getIssue("tr_2026_11");
        DownloadManager downloads = DownloadManager.getInstance(app());
        // the server answers no request while its lock is held, so the download stays active
        synchronized (server) {
            assertTrue(downloads.startDownload(free));
            click(R.id.preference_delete_issues);
            // While a download runs, the delete action only shows the refusal with a single OK
            // button, and the issue's files stay.
            assertEquals(settings.getString(R.string.delete_issues_fail), message(dialog()));
            assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor("the download", () -> !downloads.isAnyDownloadActive());
        assertNotNull(issueDir(free));

        // Once no download runs, confirming shows a progress dialog that closes when the deletion
        // is done, and the issue folder no longer exists.
        click(R.id.preference_delete_issues);
        assertEquals(settings.getString(R.string.delete_issues_text), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("the deletion", () -> !progress.isShowing());
        assertNull(issueDir(free));
    }

    @Test
    public void automaticDownloadIsScheduledCancelledAndRunsOnce() throws Exception {
        openSettings();
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        click(R.id.preference_automatic_download);
        // The job is registered only after the screen pauses. Turning the option off and pausing
        // again removes it.
        controller.pause();
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(AutomaticDownloadService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());
        controller.resume();
        click(R.id.preference_automatic_download);
        controller.pause();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        signIn();
        Issue newest = app().getIssue("tr_2026_12");
        for (int run = 0; run < 2; run++) {
            AutomaticDownloadService service = Robolectric.buildService(AutomaticDownloadService.class).create().get();
            // Called with null job parameters; finishing is read from the service's shadow. Each
            // run records the newest issue as the last automatic one.
            service.onStartJob(null);
            waitFor("the job", () -> shadowOf(service).getIsJobFinished());
            assertEquals("tr_2026_12", prefs().getAutomaticLastIssue());
            // the first run downloads the issue; the second, after the files are gone, leaves it alone
            assertEquals(run == 0, issueDir(newest) != null);
            if (run == 0) FileUtils.deleteRecursive(issueDir(newest));
        }
    }

    @Test
    public void purchasesSyncHelpAndPushSettings() throws Exception {
        openSettings();
        // Without an account the purchases card is hidden. The screen is destroyed so it can be
        // reopened after signing in.
        assertEquals(View.GONE, settings.findViewById(R.id.preference_card_purchases).getVisibility());
        controller.pause().stop().destroy();

        signIn();
        // The billing client reports the special issue as already bought, so syncing purchases
        // verifies it and the issue gains a token.
        BillingClient.setTestAlreadyOwned("tr_2026_s1");
        openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.preference_card_purchases).getVisibility());
        click(R.id.preference_purchases_sync);
        assertEquals(settings.getString(R.string.preference_purchases_sync_toast), ShadowToast.getTextOfLatestToast());
        waitFor("the verified purchase", () -> app().getIssue("tr_2026_s1").hasToken());

        shadowOf(settings).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(settings).getNextStartedActivity();
        HtmlAssetActivity asset = Robolectric.buildActivity(HtmlAssetActivity.class, help).setup().get();
        // Help opens the asset screen, whose web view must load preference-help.html from a file
        // that exists and is not empty.
        String url = shadowOf((android.webkit.WebView) asset.findViewById(R.id.asset_webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/preference-help.html"));
        assertTrue(new File(android.net.Uri.parse(url).getPath()).length() > 0);

        click(R.id.preference_push_settings);
        // Push settings opens the system notification settings. Push topics shows a dialog listing
        // at least one topic.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        click(R.id.preference_push_topics);
        assertTrue(dialog().isShowing());
        assertTrue(dialog().getListView().getCount() > 0);
    }
}
