package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Answer of the video info call; the app reads none of its fields. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInfo {
}
