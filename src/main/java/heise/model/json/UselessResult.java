package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Answer of calls whose body the app does not read (feedback, DVD link, push token). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UselessResult {
}
