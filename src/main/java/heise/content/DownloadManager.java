/*
 * Runs issue downloads on a single background thread, with one Job per issue id in a concurrent
 * map that also serves as the set of active downloads. start registers a job only when none exists
 * for that issue. run loads or fetches the issue metadata, lists the wanted files not yet on disk
 * and downloads them in order while posting progress. finish removes the job and posts the
 * completion event. cancelDownload flags the job and finishes it at once, and the running job sees
 * the flag in its loop or progress callback.
 */
package heise.content;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.model.json.Video;
import heise.utils.Event;
import heise.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/** Downloads issues one job after the other, posting OnProgressOngoing (0..1) and at the end OnProgressCompleted. */
public class DownloadManager {

    private static DownloadManager instance;

    private final Context context;
    private final ContentManager contentManager;
    // One job after the other; the thread ends when idle.
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Keyed by issue id; an entry lives from start until finish, which is what the
     * isIssueDownloadActive and isAnyDownloadActive queries read.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private static class Job {
        final Issue issue;
        final boolean videosOnly;
        /**
         * finish can be reached both from cancelDownload and from run, and this flag lets only the
         * first call act.
         */
        final AtomicBoolean finished = new AtomicBoolean();
        /**
         * cancelled is written on the caller's thread and read on the executor thread, hence
         * volatile.
         */
        volatile boolean cancelled;
        volatile float progress;

        Job(Issue issue, boolean videosOnly) {
            this.issue = issue;
            this.videosOnly = videosOnly;
        }
    }

    /** The context is needed only on the first call, which creates the instance. */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            Preconditions.checkNotNull(context);
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadManager(Context context) {
        this.context = context;
        this.contentManager = ContentManager.getInstance(context);
    }

    /** Downloads the issue's content as the settings ask; false when the issue is neither owned nor free. */
    public boolean startDownload(Issue issue) {
        return start(issue, false);
    }

    /** Downloads only the issue's videos. */
    public boolean startVideoDownload(Issue issue) {
        return start(issue, true);
    }

    private boolean start(Issue issue, boolean videosOnly) {
        if (!issue.isAccessible()) {
            Timber.w("Refused download of issue %s without token", issue.getId());
            return false;
        }
        Job job = new Job(issue, videosOnly);
        // If a job for the issue is already queued or running, this still returns true but queues
        // nothing, and the earlier job's videosOnly setting stays in effect.
        if (jobs.putIfAbsent(issue.getId(), job) == null) executor.execute(() -> run(job));
        return true;
    }

    /** Stops the issue's download before its next file or chunk; the partial file is deleted. */
    public void cancelDownload(Issue issue) {
        Job job = jobs.get(issue.getId());
        if (job == null) return;
        job.cancelled = true;
        // The job leaves the map at once, so the issue counts as inactive and can be started
        // again; the later finish call from run does nothing.
        finish(job, false);
    }

    public boolean isIssueDownloadActive(Issue issue) {
        return jobs.containsKey(issue.getId());
    }

    /** @return the progress of the issue's download as a fraction from 0 to 1 */
    public float getIssueProgress(Issue issue) {
        Job job = jobs.get(issue.getId());
        return job == null ? 0f : job.progress;
    }

    public boolean isAnyDownloadActive() {
        return !jobs.isEmpty();
    }

    private void run(Job job) {
        // A job cancelled while still queued stops here without calling finish, because
        // cancelDownload already did.
        if (job.cancelled) return;
        Issue issue = job.issue;
        boolean success = false;
        try {
            IssueMeta meta = contentManager.getIssueMeta(issue);
            // Stored metadata is used first and is fetched only when absent; a null result leaves
            // success false, so completion is reported as failed.
            if (meta == null) meta = contentManager.fetchIssueMeta(issue);
            if (meta != null) {
                List<String[]> files = getMissingFiles(issue, meta, job.videosOnly);
                // An empty list counts as success, because nothing was missing.
                success = true;
                for (int i = 0; i < files.size() && !job.cancelled; i++) {
                    // Each file gets an equal share of the bar. With 4 files, index 2 covers 0.5
                    // to 0.75, and halfway through it the progress is 0.5 + 0.25 * 0.5 = 0.625.
                    final float start = (float) i / files.size();
                    final float share = 1f / files.size();
                    success &= contentManager.downloadFile(files.get(i)[0], contentManager.getDownloadFile(files.get(i)[1]), (done, total) -> {
                        // Throwing here leaves the transfer through the callback; if the exception
                        // reaches run, it is caught below and the job ends unsuccessfully.
                        if (job.cancelled) throw new CancellationException();
                        // When the total is unknown (0 or less), nothing is posted until the file
                        // ends.
                        if (total > 0) setProgress(job, start + share * done / total);
                    });
                    // The file's end mark is set even when it failed. Through the &= above, one
                    // failed file makes the whole job report failure, while the remaining files
                    // are still tried.
                    setProgress(job, start + share);
                }
            }
        } catch (CancellationException e) {
            Timber.d("Download of issue %s cancelled", issue.getId());
        }
        // A cancelled job reports false; if cancelDownload already finished the job, this call
        // does nothing.
        finish(job, success && !job.cancelled);
    }

    /** @return pairs of URL and relative file name of the wanted files that are not present */
    private List<String[]> getMissingFiles(Issue issue, IssueMeta meta, boolean videosOnly) {
        Preferences preferences = Preferences.getInstance(context);
        List<String[]> files = new ArrayList<>();
        // HTML containers are fetched only for HTML5 issues and only when the setting asks. The
        // PDF and thumbnails are fetched when their setting asks, and always for issues that are
        // not HTML5.
        if (!videosOnly && preferences.downloadHtml() && issue.isHtml5()) {
            for (Container container : meta.getContainers())
                for (String[] file : ContentManager.getContainerFiles(issue, container)) addIfMissing(files, file[0], file[1]);
        }
        if (!videosOnly && (preferences.downloadPdf() || !issue.isHtml5())) {
            if (!TextUtils.isEmpty(issue.getPdfFile()))
                addIfMissing(files, issue.getPdfFile(), URIUtils.getPdfFilename(issue));
            for (Page page : meta.getPages())
                addIfMissing(files, page.getThumbnail(), URIUtils.getThumbnailFilename(issue, page));
        }
        // && binds tighter than ||, so videosOnly alone is enough; otherwise both the video
        // setting and the issue having videos are needed.
        if (videosOnly || preferences.downloadVideo() && issue.hasVideos()) {
            // Any quality setting other than 360p downloads the 720p URL.
            boolean lowQuality = Preferences.VIDEO_QUALITY_360P.equals(preferences.getVideoQuality());
            for (Video video : meta.getVideos())
                addIfMissing(files, lowQuality ? video.getUrl360p() : video.getUrl720p(), URIUtils.getVideoFilename(issue, video));
        }
        return files;
    }

    private void addIfMissing(List<String[]> files, String url, String relativeName) {
        // Empty URLs are skipped, and files already found on disk are not fetched again, so a
        // restarted download only fetches what is still missing.
        if (!TextUtils.isEmpty(url) && contentManager.tryFindFile(relativeName) == null)
            files.add(new String[]{url, relativeName});
    }

    /** Posts progress only when the rounded percentage changes. */
    private void setProgress(Job job, float progress) {
        // Progress values 0.123 and 0.1249 both round to 12, so nothing is posted between them;
        // 0.125 rounds to 13 and is posted.
        boolean changed = Math.round(progress * 100) != Math.round(job.progress * 100);
        job.progress = progress;
        if (changed && !job.cancelled) EventBus.getDefault().post(new Event.OnProgressOngoing(job.issue, progress));
    }

    /** Ends the job once: the loading state is recomputed, then OnProgressCompleted is posted. */
    private void finish(Job job, boolean success) {
        if (!job.finished.compareAndSet(false, true)) return;
        // The two-argument remove deletes the entry only while it still maps to this job, so a
        // newer job started for the issue after a cancel stays registered.
        jobs.remove(job.issue.getId(), job);
        job.issue.invalidateLoadingState();
        job.issue.updateStates(context, (issue, state) -> EventBus.getDefault().post(new Event.OnProgressCompleted(issue, success)));
    }
}
