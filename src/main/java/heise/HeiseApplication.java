package heise;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import heise.content.AutomaticDownloadService;
import heise.content.ContentManager;
import heise.content.DatabaseManager;
import heise.model.json.BaseStructure;
import heise.model.json.Issue;
import heise.model.json.Kiosk;
import heise.model.json.Setup;
import heise.model.json.StreamEntry;
import heise.model.xml.Notification;
import heise.model.xml.Promotion;
import heise.utils.Initializer;
import heise.utils.Preferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/** Sets up the app's singletons, starts the initialization and holds the loaded backend data. */
public class HeiseApplication extends Application {

    public static final int AUTOMATIC_DOWNLOAD_JOB_ID = 1;
    private static final long AUTOMATIC_DOWNLOAD_INTERVAL = TimeUnit.HOURS.toMillis(6);

    private volatile boolean initialized;
    private volatile List<Issue> issues = ImmutableList.of();
    private volatile Kiosk kiosk;
    private volatile Setup setup;
    private volatile BaseStructure baseStructure;
    private volatile List<Promotion> promotion = ImmutableList.of();
    private volatile List<Notification> notifications = ImmutableList.of();
    private volatile List<StreamEntry> news = ImmutableList.of();

    @Override
    public void onCreate() {
        super.onCreate();
        Preferences preferences = Preferences.getInstance(this);
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        DatabaseManager.getInstance(this);
        ContentManager.getInstance(this);
        preferences.trackAppStart();
        Initializer.getInstance(this).execute();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    // Issues

    public List<Issue> getIssues() {
        return issues;
    }

    public void setIssues(List<Issue> issues) {
        this.issues = ImmutableList.copyOf(issues);
    }

    /** @throws NullPointerException for an unknown id */
    public Issue getIssue(String issueId) {
        return Preconditions.checkNotNull(tryGetIssue(issueId), "Unknown issue %s", issueId);
    }

    /** @return the issue with this id, or null */
    public Issue tryGetIssue(String issueId) {
        return Iterables.tryFind(issues, issue -> issue.getId().equals(issueId)).orNull();
    }

    public boolean hasSpecials() {
        return Iterables.any(issues, Issue::isSpecial);
    }

    // Other backend data

    public Kiosk getKiosk() {
        return kiosk;
    }

    public void setKiosk(Kiosk kiosk) {
        this.kiosk = kiosk;
    }

    public Setup getSetup() {
        return setup;
    }

    public void setSetup(Setup setup) {
        this.setup = setup;
    }

    public BaseStructure getBaseStructure() {
        return baseStructure;
    }

    public void setBaseStructure(BaseStructure baseStructure) {
        this.baseStructure = baseStructure;
    }

    public List<Promotion> getPromotion() {
        return promotion;
    }

    public void setPromotion(List<Promotion> promotion) {
        this.promotion = promotion == null ? ImmutableList.of() : ImmutableList.copyOf(promotion);
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications == null ? ImmutableList.of() : ImmutableList.copyOf(notifications);
    }

    public List<StreamEntry> getNews() {
        return news;
    }

    public void setNews(List<StreamEntry> news) {
        this.news = news == null ? ImmutableList.of() : ImmutableList.copyOf(news);
    }

    // Reading positions, stored as "issueId:page;issueId:page"

    private Map<String, String> getReadingPositions() {
        String positions = Strings.nullToEmpty(Preferences.getInstance().getReadingPositions());
        Map<String, String> map = new LinkedHashMap<>();
        for (String entry : Splitter.on(';').omitEmptyStrings().split(positions)) {
            int separator = entry.lastIndexOf(':');
            if (separator > 0) map.put(entry.substring(0, separator), entry.substring(separator + 1));
        }
        return map;
    }

    /** @return the stored page of the issue, 1 if none is stored */
    public int getReadingPosition(String issueId) {
        try {
            return Integer.parseInt(Strings.nullToEmpty(getReadingPositions().get(issueId)));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public synchronized void setReadingPosition(String issueId, int page) {
        Map<String, String> positions = getReadingPositions();
        positions.put(issueId, String.valueOf(page));
        Preferences.getInstance().setReadingPositions(Joiner.on(';').withKeyValueSeparator(":").join(positions));
    }

    /** Schedules the periodic automatic download when the setting is on, cancels it otherwise. */
    public void updateAutomaticDownloadScheduler() {
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (Preferences.getInstance().isAutomaticDownload()) {
            scheduler.schedule(new JobInfo.Builder(AUTOMATIC_DOWNLOAD_JOB_ID, new ComponentName(this, AutomaticDownloadService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(AUTOMATIC_DOWNLOAD_INTERVAL)
                    .build());
        } else {
            scheduler.cancel(AUTOMATIC_DOWNLOAD_JOB_ID);
        }
    }
}
