/*
 * Jackson-mapped news entry; StreamEntryBottomSheetFragment shows its title and opens or shares
 * its link.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An entry of the news stream. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamEntry {
    @JsonProperty("titel")
    private String title;
    /**
     * May be null, which leaves both buttons of the sheet disabled.
     */
    @JsonProperty("link")
    private Link link;
    /**
     * Publication time kept as the raw, unparsed JSON string.
     */
    @JsonProperty("veroeffentlicht")
    private String published;

    public String getTitle() {
        return title;
    }

    public Link getLink() {
        return link;
    }

    public String getPublished() {
        return published;
    }
}
