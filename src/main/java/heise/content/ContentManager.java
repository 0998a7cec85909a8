/*
 * A process-wide singleton that runs backend requests and file downloads on a cached thread pool.
 * It stores each successful result in HeiseApplication, then posts an EventBus event with a
 * success flag and the stored value, or null on failure. Issue files live in the mounted external
 * files directories, preferred one first: lookups search all of them and downloads go to the
 * first. Downloads and the meta cache write a ".part" file and rename it to the target at the end.
 * Issue meta is kept both in a concurrent map and as a JSON file, and loading-state checks only
 * test whether files are present.
 */
package heise.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;

import heise.HeiseApplication;
import heise.model.json.BaseStructure;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Kiosk;
import heise.model.json.Page;
import heise.model.json.ResponseStatus;
import heise.model.json.Setup;
import heise.model.json.StreamPage;
import heise.model.json.Video;
import heise.model.json.wrapper.BookmarkTokenWrapper;
import heise.model.json.wrapper.IssueWrapper;
import heise.model.json.wrapper.KioskWrapper;
import heise.model.json.wrapper.SetupWrapper;
import heise.model.xml.wrapper.NotificationsWrapper;
import heise.model.xml.wrapper.PromotionWrapper;
import heise.remoting.WebService;
import heise.utils.Event;
import heise.utils.FileUtils;
import heise.utils.Initializer;
import heise.utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

import timber.log.Timber;

/** Loads backend data and issue files off the main thread; stores each result in the application, then posts it. */
public class ContentManager {

    public static final String PRODUCT_ID = "tr";
    public static final String PUBLISHER_ID = "kiosk";

    /**
     * Added to a target's path to name the file being written until it is complete.
     */
    private static final String PART_SUFFIX = ".part";

    private static ContentManager instance;

    private final HeiseApplication application;
    private final Preferences preferences;
    /**
     * This pool has no bound, so load calls run in parallel and their events may arrive in any
     * order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Reads and writes IssueMeta only through its fields, ignoring getters and setters, so the
     * cache file holds exactly the object's fields.
     */
    private final ObjectMapper metaMapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    /**
     * In-memory meta keyed by issue id. It is concurrent because pool threads and callers read and
     * write it.
     */
    private final Map<String, IssueMeta> issueMetas = new ConcurrentHashMap<>();

    /** Progress of a single download in bytes; total is -1 when the size is unknown. */
    public interface OnProgressListener {
        void onProgress(long done, long total);
    }

    /** The context is needed only on the first call, which creates the instance. */
    public static synchronized ContentManager getInstance(Context context) {
        // Synchronized so two threads cannot each create an instance. The application context is
        // kept instead of the one passed in, so an Activity given here is not held.
        if (instance == null) {
            Preconditions.checkNotNull(context);
            instance = new ContentManager((HeiseApplication) context.getApplicationContext());
        }
        return instance;
    }

    private ContentManager(HeiseApplication application) {
        this.application = application;
        this.preferences = Preferences.getInstance(application);
    }

    private WebService webService() {
        return WebService.getInstance(application);
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    private String getIdentityToken(boolean useAccount) {
        // Without an account an empty token is sent.
        return useAccount ? preferences.getBookmarkToken() : "";
    }

    private ResponseStatus getErrorStatus(Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        ResponseStatus status = errorBody == null ? null : webService().convertErrorBody(errorBody);
        // The parsed error body is used only when its code matches the HTTP code. For example, a
        // 401 response whose body says code 0 yields a new status holding only 401.
        return status != null && status.getCode() == response.code() ? status : new ResponseStatus(response.code());
    }

    // Backend data

    public void loadIssues(boolean useAccount) {
        loadIssues(useAccount, Initializer.NORMAL_TIMEOUT);
    }

    public void loadIssues(boolean useAccount, int timeout) {
        executor.execute(() -> {
            try {
                Response<IssueWrapper> response = webService().getIssues(PRODUCT_ID, PUBLISHER_ID, getIdentityToken(useAccount), timeout);
                if (response.isSuccessful() && response.body() != null) {
                    // A missing list counts as empty, so a successful call still replaces the
                    // stored issues.
                    List<Issue> issues = response.body().getIssues() == null ? ImmutableList.of() : response.body().getIssues();
                    application.setIssues(issues);
                    // The event carries the application's list after setIssues, not the response's
                    // list.
                    post(new Event.OnIssuesLoaded(true, useAccount, new ResponseStatus(response.code()), application.getIssues()));
                } else {
                    post(new Event.OnIssuesLoaded(false, useAccount, getErrorStatus(response), null));
                }
            } catch (Exception e) {
                Timber.w("Failed to load issues: %s", e);
                // Code 0 marks an exception, such as a timeout, as opposed to an HTTP error code.
                post(new Event.OnIssuesLoaded(false, useAccount, new ResponseStatus(0), null));
            }
        });
    }

    public void loadKiosk(boolean useAccount) {
        loadKiosk(useAccount, Initializer.NORMAL_TIMEOUT);
    }

    public void loadKiosk(boolean useAccount, int timeout) {
        executor.execute(() -> {
            KioskWrapper wrapper = fetch("kiosk", () -> webService().getKiosk(preferences.isSubscriber(), PRODUCT_ID, PUBLISHER_ID, getIdentityToken(useAccount), timeout));
            Kiosk kiosk = wrapper == null ? null : wrapper.getKiosk();
            // On failure the kiosk stored earlier is kept, while the event carries null.
            if (kiosk != null) application.setKiosk(kiosk);
            post(new Event.OnKioskLoaded(kiosk != null, kiosk));
        });
    }

    public void loadSetup(int timeout) {
        executor.execute(() -> {
            // The token depends on whether an account exists, not on a caller's flag as in the
            // other loads.
            SetupWrapper wrapper = fetch("setup", () -> webService().getSetup(preferences.isSubscriber(), getIdentityToken(preferences.hasAccount()), timeout));
            Setup setup = wrapper == null ? null : wrapper.getSetup();
            if (setup != null) application.setSetup(setup);
            post(new Event.OnSetupLoaded(setup != null, setup));
        });
    }

    public void loadPromotion() {
        loadPromotion(Initializer.NORMAL_TIMEOUT);
    }

    public void loadPromotion(int timeout) {
        executor.execute(() -> {
            PromotionWrapper wrapper = fetch("promotion", () -> webService().getPromotion(preferences.isSubscriber(), timeout));
            if (wrapper != null) application.setPromotion(wrapper.getPromotions());
            // The event carries what the application returns after storing, not the wrapper's list
            // itself.
            post(new Event.OnPromotionLoaded(wrapper != null, wrapper == null ? null : application.getPromotion()));
        });
    }

    public void loadNotifications() {
        loadNotifications(Initializer.NORMAL_TIMEOUT);
    }

    public void loadNotifications(int timeout) {
        executor.execute(() -> {
            NotificationsWrapper wrapper = fetch("notifications", () -> webService().getNotifications(preferences.isSubscriber(), timeout));
            if (wrapper != null) application.setNotifications(wrapper.getNotifications());
            post(new Event.OnNotificationsLoaded(wrapper != null, wrapper == null ? null : application.getNotifications()));
        });
    }

    public void loadBaseStructure(Kiosk kiosk) {
        executor.execute(() -> {
            // An empty base structure path skips the request and is reported as failure.
            BaseStructure baseStructure = TextUtils.isEmpty(kiosk.getBaseStructurePath()) ? null
                    : fetch("base structure", () -> webService().getBaseStructure(kiosk.getBaseStructurePath()));
            if (baseStructure != null) application.setBaseStructure(baseStructure);
            post(new Event.OnBaseStructureLoaded(baseStructure != null, baseStructure));
        });
    }

    public void loadNews() {
        executor.execute(() -> {
            BaseStructure baseStructure = application.getBaseStructure();
            // This needs a base structure stored by loadBaseStructure first; without one, failure
            // is posted without any request.
            StreamPage page = baseStructure == null || TextUtils.isEmpty(baseStructure.getNewsStreamPath()) ? null
                    : fetch("news", () -> webService().getStreamPage(baseStructure.getNewsStreamPath()));
            if (page != null) application.setNews(page.getEntries());
            post(new Event.OnNewsLoaded(page != null, page == null ? null : application.getNews()));
        });
    }

    /** Requests a bookmark token with the stored credentials and stores it. */
    public void getBookmarkToken() {
        executor.execute(() -> {
            BookmarkTokenWrapper wrapper = fetch("bookmark token", () -> webService().getBookmarkToken(preferences.getUsername(), preferences.getPassword()));
            // An empty token counts as failure and leaves the stored token unchanged.
            boolean success = wrapper != null && !TextUtils.isEmpty(wrapper.getToken());
            if (success) preferences.setBookmarkToken(wrapper.getToken());
            post(new Event.OnBookmarkTokenReceived(success));
        });
    }

    /** @return the body of a successful response, or null */
    private <T> T fetch(String what, Callable<Response<T>> call) {
        try {
            Response<T> response = call.call();
            // A successful response without a body also gives null, which every caller treats as
            // failure.
            if (response.isSuccessful()) return response.body();
            Timber.w("Failed to load %s: HTTP %d", what, response.code());
        } catch (Exception e) {
            Timber.w("Failed to load %s: %s", what, e);
        }
        return null;
    }

    // Files of the setup and the kiosk

    private File getAssetsDirectory() {
        return new File(application.getFilesDir(), URIUtils.getAssetsDirectory());
    }

    /** Copies the HTML, CSS and JavaScript files packed with the app into the assets directory. */
    public void initPackedAssets() {
        try {
            // An empty path lists the top level of the packed assets.
            String[] names = application.getAssets().list("");
            if (names == null) return;
            File directory = getAssetsDirectory();
            directory.mkdirs();
            for (String name : names) {
                // Only top-level .html, .css and .js assets are copied, and a file of the same
                // name already in the directory is overwritten.
                if (!name.endsWith(".html") && !name.endsWith(".css") && !name.endsWith(".js")) continue;
                try (InputStream in = application.getAssets().open(name);
                     OutputStream out = new FileOutputStream(new File(directory, name))) {
                    ByteStreams.copy(in, out);
                }
            }
        } catch (IOException e) {
            // An IOException on any one file also ends the copying of all later files.
            Timber.w("Failed to unpack assets: %s", e.getMessage());
        }
    }

    public void loadSetupAssets(Setup setup) {
        executor.execute(() -> {
            for (String url : setup.getAssets()) {
                // Each file is named after the URL's last path segment, and URLs without one are
                // skipped. Unlike the covers, these files are downloaded again on every call.
                String name = Uri.parse(url).getLastPathSegment();
                if (!TextUtils.isEmpty(name)) downloadFile(url, new File(getAssetsDirectory(), name), null);
            }
        });
    }

    /** Downloads the three purchase files, posting OnPurchaseFileLoaded once each (an empty value counts as loaded). */
    public void loadPurchaseFiles(Setup setup) {
        executor.execute(() -> {
            for (String value : new String[]{setup.getPrePurchaseHtml(), setup.getPostPurchaseHtml(), setup.getPostPurchasePdf()}) {
                String filename = URIUtils.getPurchaseInfoFilename(value);
                // URIUtils turns each value into a file name. An empty name skips the download but
                // still posts success, so listeners always get three events.
                boolean success = TextUtils.isEmpty(filename) || downloadFile(value, getDownloadFile(filename), null);
                post(new Event.OnPurchaseFileLoaded(success, filename));
            }
        });
    }

    public void loadIssueCovers(List<Issue> issues) {
        // The list is copied before the task runs so that later changes to the caller's list do
        // not affect the loop.
        List<Issue> copy = new ArrayList<>(issues);
        executor.execute(() -> {
            for (Issue issue : copy) downloadIfMissing(issue.getCover(), URIUtils.getCoverFilename(issue), null);
        });
    }

    public void loadKioskCovers(Kiosk kiosk) {
        executor.execute(() -> {
            for (Kiosk.StageEntry entry : kiosk.getStage()) {
                // Stage entries without a cover URL are skipped.
                if (!TextUtils.isEmpty(entry.getCover()))
                    downloadIfMissing(entry.getCover(), URIUtils.getStageCoverFilename(entry), null);
            }
        });
    }

    // Storage

    /** The mounted external files directories, the preferred one (setting "externalStorage") first. */
    private List<File> getStorageDirectories() {
        String preferred = preferences.getString(Preferences.EXTERNAL_STORAGE);
        List<File> directories = new ArrayList<>();
        for (File directory : FileUtils.getExternalFilesDirs(application)) {
            if (!FileUtils.isExternalStorageMounted(directory)) continue;
            // For example, with directories A and B and B preferred, the list becomes [B, A]. A
            // preferred directory that is not mounted is left out.
            if (directory.getAbsolutePath().equals(preferred)) directories.add(0, directory);
            else directories.add(directory);
        }
        return directories;
    }

    /** @return the file with this relative name in any storage directory, or null */
    public File tryFindFile(String relativeName) {
        if (TextUtils.isEmpty(relativeName)) return null;
        for (File directory : getStorageDirectories()) {
            File file = new File(directory, relativeName);
            if (file.exists()) return file;
        }
        return null;
    }

    /** @return the file with this relative name in the preferred storage directory, parents created */
    public File getDownloadFile(String relativeName) {
        List<File> directories = getStorageDirectories();
        // With no mounted external directory, the file goes to internal storage, which tryFindFile
        // does not search.
        File directory = directories.isEmpty() ? application.getFilesDir() : directories.get(0);
        File file = new File(directory, relativeName);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Downloads a URL via a ".part" file that replaces the target only when complete; true on success. */
    public boolean downloadFile(String url, File target, OnProgressListener listener) {
        if (TextUtils.isEmpty(url)) return false;
        File part = new File(target.getPath() + PART_SUFFIX);
        try (okhttp3.Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Timber.w("Download of %s failed: HTTP %d", url, response.code());
                return false;
            }
            target.getParentFile().mkdirs();
            // contentLength gives -1 when the size is unknown, and the listener receives that
            // value as total.
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (listener != null) listener.onProgress(done, total);
                }
            }
            // The old target is removed first so the rename can take its name. A failed rename
            // returns false, and the finally then removes the .part file.
            if (target.exists()) target.delete();
            return part.renameTo(target);
        } catch (IOException | IllegalArgumentException e) {
            Timber.w("Download of %s failed: %s", url, e.getMessage());
            return false;
        } finally {
            // This runs on every path. After a successful rename no .part file is left, so only
            // partial data from a failure is removed.
            part.delete();
        }
    }

    /** Downloads the URL to the relative name unless a file of that name exists. */
    public boolean downloadIfMissing(String url, String relativeName, OnProgressListener listener) {
        // A file found in any storage directory skips the download, whatever URL it came from. A
        // new file goes to the preferred directory.
        return tryFindFile(relativeName) != null || downloadFile(url, getDownloadFile(relativeName), listener);
    }

    // Issue meta

    public void loadIssueMeta(Issue issue) {
        executor.execute(() -> {
            IssueMeta meta = fetchIssueMeta(issue);
            post(new Event.OnIssueMetaLoaded(issue, meta != null, meta));
        });
    }

    /** Loads the meta from the backend and caches it as a file; null on failure. */
    public IssueMeta fetchIssueMeta(Issue issue) {
        IssueMeta meta = fetch("issue meta", () -> webService().getIssueMeta(issue.getProductId(), issue.getId()));
        if (meta == null) return null;
        // The meta goes into memory before the file write, so it is returned and kept even when
        // caching to disk fails.
        issueMetas.put(issue.getId(), meta);
        File file = getDownloadFile(URIUtils.getIssueMetaFilename(issue));
        File part = new File(file.getPath() + PART_SUFFIX);
        try {
            // It is written to the .part file first and renamed afterwards, so the final name does
            // not hold half-written JSON.
            metaMapper.writeValue(part, meta);
            if (!part.renameTo(file)) Timber.w("Failed to cache meta of issue %s", issue.getId());
        } catch (IOException e) {
            Timber.w("Failed to cache meta of issue %s: %s", issue.getId(), e.getMessage());
        }
        return meta;
    }

    /** @return the meta from memory or the cache file, or null */
    public IssueMeta getIssueMeta(Issue issue) {
        // Memory is checked first, then the file in any storage directory. A successful read fills
        // the map, so later calls skip the disk.
        IssueMeta meta = issueMetas.get(issue.getId());
        if (meta != null) return meta;
        File file = tryFindFile(URIUtils.getIssueMetaFilename(issue));
        if (file == null) return null;
        try {
            meta = metaMapper.readValue(file, IssueMeta.class);
            issueMetas.put(issue.getId(), meta);
            return meta;
        } catch (IOException e) {
            Timber.w("Failed to read cached meta of issue %s: %s", issue.getId(), e.getMessage());
            return null;
        }
    }

    public boolean isIssueMetaCached(Issue issue) {
        return tryFindFile(URIUtils.getIssueMetaFilename(issue)) != null;
    }

    public boolean isIssueMetaLoaded(Issue issue) {
        // Either the in-memory entry or the cache file is enough.
        return issueMetas.containsKey(issue.getId()) || isIssueMetaCached(issue);
    }

    // Loading states

    /** The meta is cached and, when the PDF is wanted, the page thumbnails are present. */
    public boolean isIssueMetadataComplete(Issue issue, boolean downloadHtml, boolean downloadPdf) {
        // For example, with downloadPdf false a cached meta file alone makes the metadata
        // complete.
        return isIssueMetaCached(issue) && (!downloadPdf || isThumbnailsComplete(issue));
    }

    public boolean isIssueHtmlComplete(Issue issue, IssueMeta meta) {
        // The meta must not be null. An empty container list counts as complete.
        for (Container container : meta.getContainers()) {
            if (!isContainerComplete(issue, container)) return false;
        }
        return true;
    }

    /** The container's HTML file and every further file it shows are present. */
    private boolean isContainerComplete(Issue issue, Container container) {
        for (String[] file : getContainerFiles(issue, container)) {
            // Only the relative name at index 1 matters for presence; the URL at index 0 is not
            // used here.
            if (tryFindFile(file[1]) == null) return false;
        }
        return true;
    }

    /** @return pairs of URL and relative file name: the container's HTML file, then the files it shows */
    static List<String[]> getContainerFiles(Issue issue, Container container) {
        List<String[]> files = new ArrayList<>();
        // The container's own HTML file is always first, so the list is never empty and
        // downloadMissing fetches it first.
        files.add(new String[]{container.getFile(), URIUtils.getHtmlContainerHtmlFilename(issue, container)});
        for (String url : container.getFiles()) files.add(new String[]{url, URIUtils.getHtmlContainerFilename(issue, container, url)});
        return files;
    }

    public boolean isIssueHtmlPartiallyLoaded(Issue issue) {
        return hasFiles(URIUtils.getHtmlDirectory(issue));
    }

    public boolean isIssuePdfComplete(Issue issue) {
        // An issue without a PDF URL is never complete, even when a file of that name exists.
        return !TextUtils.isEmpty(issue.getPdfFile()) && tryFindFile(URIUtils.getPdfFilename(issue)) != null;
    }

    public boolean isIssueVideoComplete(Issue issue, IssueMeta meta) {
        for (Video video : meta.getVideos()) {
            // An issue whose meta lists no videos counts as complete.
            if (tryFindFile(URIUtils.getVideoFilename(issue, video)) == null) return false;
        }
        return true;
    }

    public boolean isIssueVideoPartiallyLoaded(Issue issue) {
        return hasFiles(URIUtils.getVideoDirectory(issue));
    }

    /** In HTML mode the pane shows the containers of the meta, so it needs the meta only. */
    public boolean isPaneViewComplete(Issue issue) {
        return isIssueMetaCached(issue);
    }

    public boolean isThumbnailsComplete(Issue issue) {
        // getIssueMeta may read the cache file, so this check can touch the disk for the meta and
        // once per page.
        IssueMeta meta = getIssueMeta(issue);
        if (meta == null) return false;
        for (Page page : meta.getPages()) {
            if (tryFindFile(URIUtils.getThumbnailFilename(issue, page)) == null) return false;
        }
        return true;
    }

    private boolean hasFiles(String relativeDirectory) {
        for (File directory : getStorageDirectories()) {
            // list gives null for a missing directory. One non-empty directory in any storage is
            // enough.
            String[] names = new File(directory, relativeDirectory).list();
            if (names != null && names.length > 0) return true;
        }
        return false;
    }

    // Issue content

    /** Downloads the container's missing files, posting OnDownloadProgress and OnHtmlLoaded (fails if not readable). */
    public void loadHtml(Issue issue, Container container, String tag) {
        executor.execute(() -> {
            // When isAccessible is false nothing is downloaded and failure is posted. Progress is
            // the share of files handled as a percent; for example, 3 of 4 files posts 75. total
            // is never 0 because the HTML file is always in the list.
            boolean success = issue.isAccessible() && downloadMissing(getContainerFiles(issue, container),
                    (done, total) -> post(new Event.OnDownloadProgress(tag, (int) (done * 100 / total))));
            post(new Event.OnHtmlLoaded(issue, container, success));
        });
    }

    /** Downloads the missing files (URL, relative name); the listener counts files. Runs on the caller's thread. */
    public boolean downloadMissing(List<String[]> files, OnProgressListener listener) {
        boolean success = true;
        for (int i = 0; i < files.size(); i++) {
            // The loop keeps going after a failure, so every file is tried, and the result is
            // false if any single file failed.
            success &= downloadIfMissing(files.get(i)[0], files.get(i)[1], null);
            // This is reported after each file, whether it was downloaded, already present or
            // failed.
            listener.onProgress(i + 1, files.size());
        }
        return success;
    }

    public void deleteIssue(Issue issue, boolean videosOnly) {
        executor.execute(() -> {
            // With videosOnly only the video directory goes and the meta stays in memory.
            // Otherwise the whole issue directory and the issue's memory entry are dropped.
            deleteFromAllStorages(videosOnly ? URIUtils.getVideoDirectory(issue) : URIUtils.getIssueDirectory(issue));
            if (!videosOnly) issueMetas.remove(issue.getId());
            issue.invalidateLoadingState();
            post(new Event.OnIssueDeleted(issue));
        });
    }

    public void deleteAllIssues() {
        executor.execute(() -> {
            // Only issues in the application's current list are deleted; directories of issues not
            // in it stay.
            for (Issue issue : application.getIssues()) {
                deleteFromAllStorages(URIUtils.getIssueDirectory(issue));
                issue.invalidateLoadingState();
            }
            issueMetas.clear();
            post(new Event.OnAllIssuesDeleted());
        });
    }

    private void deleteFromAllStorages(String relativeName) {
        for (File directory : getStorageDirectories()) {
            try {
                // Each directory is tried even when deleting in another one fails.
                FileUtils.deleteRecursive(new File(directory, relativeName));
            } catch (Exception e) {
                Timber.w("Failed to delete %s: %s", relativeName, e.getMessage());
            }
        }
    }
}
