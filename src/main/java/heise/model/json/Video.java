package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.Preferences;

import java.io.Serializable;

/** A video of a container in two qualities (absolute URLs, sizes in bytes). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Video implements Serializable {
    @JsonProperty("nummer")
    private String sequence;
    @JsonProperty("container")
    private String container;
    @JsonProperty("url_360p")
    private String url360p;
    @JsonProperty("url_720p")
    private String url720p;
    @JsonProperty("groesse_360p")
    private long size360p;
    @JsonProperty("groesse_720p")
    private long size720p;

    public String getSequence() {
        return sequence;
    }

    /** @return id of the container the video belongs to */
    public String getContainer() {
        return container;
    }

    public String getUrl360p() {
        return url360p;
    }

    public String getUrl720p() {
        return url720p;
    }

    /** @return size in the quality chosen in the settings ("2" = 360p, otherwise 720p, as in Issue) */
    @JsonIgnore
    public long getSize() {
        return "2".equals(Preferences.getInstance(null).getVideoQuality()) ? size360p : size720p;
    }
}
