/*
 * Runs as a scheduled job that fetches the issue list on its own thread and picks the first listed
 * issue with a token. It starts that issue's download unless the issue's id equals the last
 * automatic download recorded in preferences. It then waits on EventBus for that issue's
 * OnProgressCompleted. Only a successful completion records the id, so a failed download is tried
 * again on the next run. Each ending path calls jobFinished without rescheduling, while onStopJob
 * unregisters and asks for a retry.
 */
package heise.content;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.google.common.collect.Iterables;

import heise.HeiseApplication;
import heise.model.json.Issue;
import heise.model.json.wrapper.IssueWrapper;
import heise.remoting.WebService;
import heise.utils.Event;
import heise.utils.Initializer;
import heise.utils.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Response;

import timber.log.Timber;

/** Periodic job that downloads the newest owned issue once (remembered only after a complete download). */
public class AutomaticDownloadService extends JobService {

    private JobParameters parameters;
    private String issueId;

    @Override
    public boolean onStartJob(JobParameters params) {
        parameters = params;
        new Thread(this::downloadNewestIssue).start();
        // Returning true tells the system that work goes on in the thread and that jobFinished
        // will be called later.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        unregister();
        // Returning true asks the scheduler to run the job again after it was stopped.
        return true;
    }

    private void downloadNewestIssue() {
        Preferences preferences = Preferences.getInstance(this);
        Issue newest = null;
        try {
            // Without an account an empty token is sent.
            String token = preferences.hasAccount() ? preferences.getBookmarkToken() : "";
            Response<IssueWrapper> response = WebService.getInstance(this).getIssues(ContentManager.PRODUCT_ID, ContentManager.PUBLISHER_ID, token, Initializer.NORMAL_TIMEOUT);
            // A failed response, a missing list or an exception leaves newest null, which ends the
            // job below as nothing new.
            if (response.isSuccessful() && response.body() != null && response.body().getIssues() != null)
                newest = Iterables.tryFind(response.body().getIssues(), Issue::hasToken).orNull();
        } catch (Exception e) {
            Timber.w("Automatic download: failed to load issues: %s", e);
        }

        // An issue already recorded as the last automatic download is not fetched again.
        if (newest == null || newest.getId().equals(preferences.getAutomaticLastIssue())) {
            Timber.d("Automatic download: nothing new");
            jobFinished(parameters, false);
            return;
        }

        // The application's instance is used where it exists, so the kiosk shows the progress.
        Issue known = ((HeiseApplication) getApplication()).tryGetIssue(newest.getId());
        Issue issue = known != null ? known : newest;
        issueId = issue.getId();
        // Registering before startDownload means a completion posted during or right after the
        // start still reaches onEvent.
        EventBus.getDefault().register(this);
        // When the start fails, no completion event is awaited, so the job ends here.
        if (!DownloadManager.getInstance(this).startDownload(issue)) {
            unregister();
            jobFinished(parameters, false);
        }
    }

    @Subscribe
    public void onEvent(Event.OnProgressCompleted event) {
        // Completion events of other downloads are ignored.
        if (!event.getIssue().getId().equals(issueId)) return;
        unregister();
        // A failed download is tried again with the next run.
        if (event.isSuccess()) Preferences.getInstance(this).setAutomaticLastIssue(issueId);
        jobFinished(parameters, false);
    }

    /**
     * The check is needed because onStopJob may run before registration or after onEvent has
     * already unregistered.
     */
    private void unregister() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }
}
