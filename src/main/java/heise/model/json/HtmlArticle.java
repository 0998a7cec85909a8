package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** Reference from a container to an article (see {@link IssueMeta#getArticle(String)}). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HtmlArticle implements Serializable {
    @JsonProperty("id")
    private String id;

    public String getId() {
        return id;
    }
}
