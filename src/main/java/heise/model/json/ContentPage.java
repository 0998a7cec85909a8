package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A content page of the base structure; the app reads none of its fields. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentPage {
}
