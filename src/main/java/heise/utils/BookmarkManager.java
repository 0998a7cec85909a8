/*
 * Keeps an in-memory snapshot of the local database's non-deleted bookmarks, sends all local rows
 * to the backend and merges the backend's answer back. addBookmark and deleteBookmark write to the
 * database, set the changed flag in Preferences and reload the snapshot. sync queues one request
 * on a single background thread, and on success merge applies the backend's list and then the flag
 * is cleared. Changes and merges are serialized on the instance's lock, so a merge never
 * interleaves with an add or a delete.
 */
package heise.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import heise.content.DatabaseManager;
import heise.dao.DbBookmark;
import heise.model.json.Bookmark;
import heise.model.json.wrapper.BookmarkWrapper;
import heise.remoting.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import timber.log.Timber;

/** The bookmarks of the local database, synced with the backend when an account with a bookmark token exists. */
public class BookmarkManager {

    private static BookmarkManager instance;

    private final Context context;
    // One sync after the other; the thread ends when idle.
    private final Executor executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * This field is replaced as a whole and never changed in place, so getBookmarks returns it
     * without locking and a reader keeps a consistent list while a reload runs.
     */
    private volatile List<DbBookmark> bookmarks = ImmutableList.of();

    /** The context is needed only on the first call, which creates the instance. */
    public static synchronized BookmarkManager getInstance(Context context) {
        if (instance == null) {
            Preconditions.checkNotNull(context);
            // Only the application context is stored, so the singleton holds no reference to the
            // caller's activity or service.
            instance = new BookmarkManager(context.getApplicationContext());
        }
        return instance;
    }

    private BookmarkManager(Context context) {
        this.context = context;
    }

    private DatabaseManager database() {
        return DatabaseManager.getInstance(context);
    }

    /** Loads the bookmarks from the database into memory. */
    public synchronized void checkoutFromDatabase() {
        // Rows flagged deleted stay in the database until a sync has reported them, but they are
        // hidden from the snapshot.
        bookmarks = ImmutableList.copyOf(Iterables.filter(database().getBookmarks(), b -> !b.isDeleted()));
    }

    /** @return the bookmarks that are not deleted, newest first */
    public List<DbBookmark> getBookmarks() {
        return bookmarks;
    }

    public synchronized void addBookmark(DbBookmark bookmark) {
        // A created time of 0 counts as unset, and created is part of the sync key, so it must be
        // fixed before the first sync.
        if (bookmark.getCreated() == 0) bookmark.setCreated(System.currentTimeMillis());
        bookmark.setSynced(false);
        database().saveBookmark(bookmark);
        Preferences.getInstance(context).setBookmarksChanged(true);
        checkoutFromDatabase();
    }

    public synchronized void deleteBookmark(DbBookmark bookmark) {
        // A synced bookmark is only flagged, so the next sync can tell the backend; one that never
        // reached the backend is removed outright.
        if (bookmark.isSynced()) {
            bookmark.setDeleted(true);
            database().saveBookmark(bookmark);
        } else {
            database().deleteBookmark(bookmark);
        }
        Preferences.getInstance(context).setBookmarksChanged(true);
        checkoutFromDatabase();
    }

    /** Sends the local bookmarks (deletions included) and merges the backend's list, off the main thread. */
    public void sync() {
        Preferences preferences = Preferences.getInstance(context);
        // Without an account and a bookmark token, no request is made and the changed flag stays
        // set.
        if (!preferences.hasAccount() || TextUtils.isEmpty(preferences.getBookmarkToken())) return;
        executor.execute(() -> {
            try {
                // Rows flagged deleted are read too, so their deletion is sent upstream.
                List<DbBookmark> local = database().getBookmarks();
                List<Bookmark> upstream = new ArrayList<>();
                for (DbBookmark bookmark : local) upstream.add(toBookmark(bookmark));
                // Runs synchronously on the executor thread and returns only once the backend has
                // answered or the call has failed.
                Response<BookmarkWrapper> response = WebService.getInstance(context).syncBookmarks(
                        preferences.getUsername(), preferences.getPassword(), upstream, preferences.getBookmarkToken());
                // On failure the changed flag and the last-sync time stay untouched, so a later
                // sync sends the same changes again.
                if (!response.isSuccessful() || response.body() == null) {
                    Timber.w("Bookmark sync failed: HTTP %d", response.code());
                    return;
                }
                merge(local, response.body().getBookmarks());
                preferences.setBookmarksChanged(false);
                preferences.setBookmarksLastSync(System.currentTimeMillis());
            } catch (Exception e) {
                Timber.w("Bookmark sync failed: %s", e);
            }
        });
    }

    /** The backend's list wins; a deletion made during the sync is kept for the next one. */
    private synchronized void merge(List<DbBookmark> sent, List<Bookmark> remote) {
        for (DbBookmark bookmark : sent) {
            // The backend has now received these deletions, so the flagged rows can go.
            if (bookmark.isDeleted()) database().deleteBookmark(bookmark);
        }
        Map<String, DbBookmark> byKey = new HashMap<>();
        // The keys come from the rows left after those deletions. For example, getKey("i1", null,
        // 3, "a7", 1000) gives "i1||3|a7|1000".
        for (DbBookmark bookmark : database().getBookmarks())
            byKey.put(getKey(bookmark.getIssueId(), bookmark.getContainerId(), bookmark.getPage(), bookmark.getArticleId(), bookmark.getCreated()), bookmark);
        for (Bookmark bookmark : remote == null ? ImmutableList.<Bookmark>of() : remote) {
            // Removing the match leaves in byKey only the local rows that the backend did not
            // return.
            DbBookmark match = byKey.remove(getKey(bookmark.getIssueId(), bookmark.getContainerId(), bookmark.getPage(), bookmark.getArticleId(), bookmark.getCreated()));
            if (bookmark.isDeleted()) {
                if (match != null) database().deleteBookmark(match);
            } else if (match == null) {
                match = toDbBookmark(bookmark);
                match.setSynced(true);
                database().saveBookmark(match);
            } else if (!match.isDeleted()) {
                match.setSynced(true);
                database().saveBookmark(match);
            }
        }
        for (DbBookmark bookmark : byKey.values()) {
            // A synced row that is missing from the backend's list is dropped, while an unsynced
            // one stays so the next sync sends it.
            if (bookmark.isSynced()) database().deleteBookmark(bookmark);
        }
        checkoutFromDatabase();
    }

    private static String getKey(String issueId, String containerId, int page, String articleId, long created) {
        // The title is not part of the key, so a changed title alone does not make a new bookmark,
        // and useForNull turns a null ID into an empty field.
        return Joiner.on('|').useForNull("").join(issueId, containerId, page, articleId, created);
    }

    private static Bookmark toBookmark(DbBookmark source) {
        Bookmark bookmark = new Bookmark();
        bookmark.setIssueId(source.getIssueId());
        bookmark.setContainerId(source.getContainerId());
        bookmark.setPage(source.getPage());
        bookmark.setArticleId(source.getArticleId());
        bookmark.setTitle(source.getTitle());
        bookmark.setCreated(source.getCreated());
        bookmark.setDeleted(source.isDeleted());
        return bookmark;
    }

    /**
     * The deleted flag is not copied, because merge converts only remote entries that are not
     * deleted.
     */
    private static DbBookmark toDbBookmark(Bookmark source) {
        DbBookmark bookmark = new DbBookmark();
        bookmark.setIssueId(source.getIssueId());
        bookmark.setContainerId(source.getContainerId());
        bookmark.setPage(source.getPage());
        bookmark.setArticleId(source.getArticleId());
        bookmark.setTitle(source.getTitle());
        bookmark.setCreated(source.getCreated());
        return bookmark;
    }
}
