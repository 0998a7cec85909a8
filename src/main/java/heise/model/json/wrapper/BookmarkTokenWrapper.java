/*
 * Jackson envelope that reads a single "token" string from a response and ignores any other keys.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookmarkTokenWrapper {
    @JsonProperty("token")
    private String token;

    public String getToken() {
        return token;
    }
}
