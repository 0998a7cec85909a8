package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A search hit: the issue, the container (HTML) and the page (PDF) where the text was found. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult {
    @JsonProperty("ausgabe_id")
    private String issueId;
    @JsonProperty("container_id")
    private String containerId;
    @JsonProperty("seite")
    private int page;
    @JsonProperty("titel")
    private String title;
    @JsonProperty("text")
    private String text;

    public String getIssueId() {
        return issueId;
    }

    public String getContainerId() {
        return containerId;
    }

    public int getPage() {
        return page;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
