/*
 * Jackson-mapped category of a container, with a display name and a color; it is serializable
 * because Container holds one in its serialized state.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Serializable {
    @JsonProperty("name")
    private String name;
    /**
     * The color exactly as the JSON gives it, kept as an unparsed string.
     */
    @JsonProperty("html_farbe")
    private String htmlColor;

    public String getName() {
        return name;
    }

    public String getHtmlColor() {
        return htmlColor;
    }
}
