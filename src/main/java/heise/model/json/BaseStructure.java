package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Entry points of the content served beside the issues (path taken from {@link Kiosk#getBaseStructurePath()}). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseStructure {
    @JsonProperty("news_stream_pfad")
    private String newsStreamPath;

    public String getNewsStreamPath() {
        return newsStreamPath;
    }
}
