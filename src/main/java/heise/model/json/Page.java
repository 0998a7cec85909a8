package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A PDF page with the absolute URLs of its small thumbnail and its larger preview image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page implements Serializable {
    @JsonProperty("seite")
    private int pageNumber;
    @JsonProperty("vorschaubild")
    private String thumbnail;
    @JsonProperty("vorschau")
    private String preview;

    public int getPageNumber() {
        return pageNumber;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPreview() {
        return preview;
    }
}
