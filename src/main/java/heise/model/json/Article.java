/*
 * Jackson-mapped article of an issue's table of contents; it is serializable and ignores unknown
 * JSON keys.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Article implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("titel")
    private String title;
    @JsonProperty("seite")
    private int page;
    /**
     * Id of the Container that holds the article's HTML; IssueMeta groups articles by it.
     */
    @JsonProperty("container_id")
    private String containerId;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** @return the (1-based) PDF page number the article starts on */
    public int getPage() {
        return page;
    }

    public String getContainerId() {
        return containerId;
    }
}
