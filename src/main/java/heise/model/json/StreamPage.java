package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A page of the news stream (path taken from {@link BaseStructure#getNewsStreamPath()}). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamPage {
    @JsonProperty("eintraege")
    private List<StreamEntry> entries = new ArrayList<>();

    public List<StreamEntry> getEntries() {
        return entries;
    }
}
