/*
 * Jackson envelope for the list of bookmarks under the "lesezeichen" key.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.Bookmark;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookmarkWrapper {
    /**
     * Starts empty, so callers get an empty list, not null, when the key is absent.
     */
    @JsonProperty("lesezeichen")
    private List<Bookmark> bookmarks = new ArrayList<>();

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }
}
