/*
 * Mutable holder for one bookmark row, filled by DatabaseManager.getBookmarks and BookmarkDialog
 * and written back by DatabaseManager.saveBookmark.
 */
package heise.dao;

/** A bookmark as stored in the local database. id is 0 until it is saved. */
public class DbBookmark {

    private long id;
    private String issueId;
    /**
     * Null for a bookmark made on a page rather than a container.
     */
    private String containerId;
    /**
     * For a container bookmark this is the container's starting page.
     */
    private int page;
    /**
     * Null when the bookmark points at the container or page itself rather than one of its
     * articles.
     */
    private String articleId;
    /**
     * The text of the entry chosen in the dialog.
     */
    private String title;
    /**
     * Milliseconds as set by the dialog; getBookmarks sorts by it, newest first.
     */
    private long created;
    /**
     * Stored as 1 or 0; getBookmarks returns flagged rows too.
     */
    private boolean deleted;
    private boolean synced;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
