/*
 * Jackson-mapped PDF page entry that IssueMeta finds by page number; it is serializable and
 * ignores unknown keys.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A PDF page with the absolute URL of its thumbnail. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page implements Serializable {
    /**
     * The number matched by IssueMeta.getPageIndex; it is 0 when missing from the JSON.
     */
    @JsonProperty("seite")
    private int pageNumber;
    @JsonProperty("vorschaubild")
    private String thumbnail;

    public int getPageNumber() {
        return pageNumber;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
