/*
 * Jackson envelope for search hits under "ergebnisse"; when the key is absent, the initial empty
 * list remains.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.SearchResult;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchWrapper {
    @JsonProperty("ergebnisse")
    private List<SearchResult> results = new ArrayList<>();

    public List<SearchResult> getResults() {
        return results;
    }
}
