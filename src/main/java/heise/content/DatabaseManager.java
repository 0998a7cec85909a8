/*
 * Keeps per-issue abo tokens, per-issue view modes and bookmarks in one SQLite database, reached
 * through a process-wide singleton. Tokens and view modes are keyed by issue id and written with
 * replace-on-conflict, so each issue has at most one row in either table; both are read back
 * through queryString. Bookmarks have an autoincrement id that saveBookmark writes back into the
 * object, and later updates and deleteBookmark match rows by that id.
 */
package heise.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Preconditions;

import heise.dao.DbBookmark;
import heise.model.json.Issue;

import java.util.ArrayList;
import java.util.List;

/** Local storage of abo tokens, view modes and bookmarks. */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "magazine.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TOKENS = "tokens";
    private static final String VIEW_MODES = "viewmodes";
    private static final String BOOKMARKS = "bookmarks";

    private static final String ISSUE_ID = "issue_id";
    private static final String TOKEN = "token";
    private static final String MODE = "mode";
    private static final String ID = "_id";
    private static final String CONTAINER_ID = "container_id";
    private static final String PAGE = "page";
    private static final String ARTICLE_ID = "article_id";
    private static final String TITLE = "title";
    private static final String CREATED = "created";
    private static final String DELETED = "deleted";
    private static final String SYNCED = "synced";

    /**
     * Created lazily under the class lock that getInstance holds.
     */
    private static DatabaseManager instance;

    /** The context is needed only on the first call, which creates the instance. */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            Preconditions.checkNotNull(context);
            // The application context is kept, so the singleton does not hold on to an activity.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; at version 1 onUpgrade is not reached.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ISSUE_ID as primary key turns a second write for the same issue into a conflict, which
        // the CONFLICT_REPLACE writes resolve by overwriting.
        db.execSQL("CREATE TABLE " + TOKENS + " (" + ISSUE_ID + " TEXT PRIMARY KEY, " + TOKEN + " TEXT)");
        db.execSQL("CREATE TABLE " + VIEW_MODES + " (" + ISSUE_ID + " TEXT PRIMARY KEY, " + MODE + " INTEGER)");
        // deleted and synced hold 1 or 0 as saveBookmark writes them; created is sorted on by
        // getBookmarks.
        db.execSQL("CREATE TABLE " + BOOKMARKS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + ISSUE_ID + " TEXT, " + CONTAINER_ID + " TEXT, " + PAGE + " INTEGER, " + ARTICLE_ID + " TEXT, "
                   + TITLE + " TEXT, " + CREATED + " INTEGER, " + DELETED + " INTEGER, " + SYNCED + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Tokens

    /** @return the locally stored abo token, or null */
    public String getToken(Issue issue) {
        return queryString(TOKENS, TOKEN, issue.getId());
    }

    public void setToken(String issueId, String token) {
        ContentValues values = new ContentValues();
        values.put(ISSUE_ID, issueId);
        values.put(TOKEN, token);
        // CONFLICT_REPLACE drops the old row and inserts the new one, so setting a token twice for
        // one issue leaves a single row with the last token.
        getWritableDatabase().insertWithOnConflict(TOKENS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // View modes

    /** @param viewMode null removes the stored mode */
    public void setViewMode(Issue issue, Integer viewMode) {
        SQLiteDatabase db = getWritableDatabase();
        if (viewMode == null) {
            // Deleting a row that is not there is no error; getViewMode then returns null.
            db.delete(VIEW_MODES, ISSUE_ID + " = ?", new String[]{issue.getId()});
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ISSUE_ID, issue.getId());
        values.put(MODE, viewMode);
        db.insertWithOnConflict(VIEW_MODES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** @return the stored view mode, or null if none is stored */
    public Integer getViewMode(Issue issue) {
        String mode = queryString(VIEW_MODES, MODE, issue.getId());
        // MODE is an INTEGER column but is read through getString, so a stored 2 comes back as "2"
        // and Integer.valueOf turns it back into 2.
        return mode == null ? null : Integer.valueOf(mode);
    }

    private String queryString(String table, String column, String issueId) {
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{column}, ISSUE_ID + " = ?",
                                                         new String[]{issueId}, null, null, null)) {
            // Only the first row is read, and with ISSUE_ID as primary key at most one row can
            // match. try-with-resources closes the cursor even when the read throws.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    // Bookmarks

    public List<DbBookmark> getBookmarks() {
        List<DbBookmark> bookmarks = new ArrayList<>();
        // A null column list selects every column, and getColumnIndexOrThrow looks each one up by
        // name, so the column order in CREATE TABLE does not matter. Rows come newest first, and
        // rows flagged deleted are included.
        try (Cursor c = getReadableDatabase().query(BOOKMARKS, null, null, null, null, null, CREATED + " DESC")) {
            while (c.moveToNext()) {
                DbBookmark bookmark = new DbBookmark();
                bookmark.setId(c.getLong(c.getColumnIndexOrThrow(ID)));
                bookmark.setIssueId(c.getString(c.getColumnIndexOrThrow(ISSUE_ID)));
                bookmark.setContainerId(c.getString(c.getColumnIndexOrThrow(CONTAINER_ID)));
                bookmark.setPage(c.getInt(c.getColumnIndexOrThrow(PAGE)));
                bookmark.setArticleId(c.getString(c.getColumnIndexOrThrow(ARTICLE_ID)));
                bookmark.setTitle(c.getString(c.getColumnIndexOrThrow(TITLE)));
                bookmark.setCreated(c.getLong(c.getColumnIndexOrThrow(CREATED)));
                // Any non-zero value counts as true, which matches the 1/0 that saveBookmark
                // writes.
                bookmark.setDeleted(c.getInt(c.getColumnIndexOrThrow(DELETED)) != 0);
                bookmark.setSynced(c.getInt(c.getColumnIndexOrThrow(SYNCED)) != 0);
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    /** Updates the bookmark's row, or inserts it (and sets its id) when it has none yet. */
    public void saveBookmark(DbBookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put(ISSUE_ID, bookmark.getIssueId());
        values.put(CONTAINER_ID, bookmark.getContainerId());
        values.put(PAGE, bookmark.getPage());
        values.put(ARTICLE_ID, bookmark.getArticleId());
        values.put(TITLE, bookmark.getTitle());
        values.put(CREATED, bookmark.getCreated());
        values.put(DELETED, bookmark.isDeleted() ? 1 : 0);
        values.put(SYNCED, bookmark.isSynced() ? 1 : 0);

        SQLiteDatabase db = getWritableDatabase();
        // An id of 0 (never saved) skips the update. A positive id whose row is gone makes update
        // return 0, so the bookmark falls through and is inserted again under a new id.
        if (bookmark.getId() > 0
            && db.update(BOOKMARKS, values, ID + " = ?", new String[]{String.valueOf(bookmark.getId())}) > 0) {
            return;
        }
        // insertOrThrow throws SQLException instead of returning -1, so a failed insert never
        // stores -1 as the id.
        bookmark.setId(db.insertOrThrow(BOOKMARKS, null, values));
    }

    public void deleteBookmark(DbBookmark bookmark) {
        // Only the row goes; the object keeps its id, so a later saveBookmark finds no row to
        // update and inserts a new one.
        getWritableDatabase().delete(BOOKMARKS, ID + " = ?", new String[]{String.valueOf(bookmark.getId())});
    }
}
