/*
 * Jackson bean for a bookmark; its German JSON keys map to English fields. It points into an issue
 * both by HTML container and article and by PDF page. Unlike most of the models it has setters, so
 * an instance can be filled in locally as well as read from JSON.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A bookmark as exchanged with the bookmark sync service. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bookmark {
    @JsonProperty("ausgabe_id")
    private String issueId;
    @JsonProperty("container_id")
    private String containerId;
    /**
     * PDF page number; it is 0 when the JSON omits it.
     */
    @JsonProperty("seite")
    private int page;
    @JsonProperty("artikel_id")
    private String articleId;
    @JsonProperty("titel")
    private String title;
    /**
     * Creation time as a long; it is 0 when the key is absent.
     */
    @JsonProperty("erstellt")
    private long created;
    /**
     * Marks the bookmark as deleted while keeping the record; it is false when the key is absent.
     */
    @JsonProperty("geloescht")
    private boolean deleted;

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
}
