package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/** Kiosk layout: free and highlight issue, the stage entries and the path of the base structure. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Kiosk {
    @JsonProperty("gratis_ausgabe_id")
    private String freeIssueId;
    @JsonProperty("highlight_ausgabe_id")
    private String highlightIssueId;
    @JsonProperty("buehne")
    private List<StageEntry> stage = new ArrayList<>();
    @JsonProperty("basisstruktur_pfad")
    private String baseStructurePath;

    public String getFreeIssueId() {
        return freeIssueId;
    }

    public String getHighlightIssueId() {
        return highlightIssueId;
    }

    public List<StageEntry> getStage() {
        return stage;
    }

    public String getBaseStructurePath() {
        return baseStructurePath;
    }

    /** A stage entry; "typ": "extra" makes it a {@link StageEntryExtra}, any other type a plain entry. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "typ", defaultImpl = StageEntry.class)
    @JsonSubTypes(@JsonSubTypes.Type(value = StageEntryExtra.class, name = "extra"))
    public static class StageEntry {
        @JsonProperty("deckblatt")
        private String cover;

        public String getCover() {
            return cover;
        }
    }

    /** Cross-promotion entry: a link into another app and a web link for devices without it. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StageEntryExtra extends StageEntry {
        @JsonProperty("link_ohne_app")
        private String noAppLink;
        @JsonProperty("link_mit_app")
        private String withAppLink;

        public String getNoAppLink() {
            return noAppLink;
        }

        public String getWithAppLink() {
            return withAppLink;
        }
    }
}
