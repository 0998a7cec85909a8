/*
 * Jackson-mapped API status with a numeric code and an optional message.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Status of an API answer, also the body of error responses. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseStatus {
    @JsonProperty("code")
    private int code;
    @JsonProperty("meldung")
    private String message;

    /**
     * Used by Jackson; the int constructor makes a status locally with no message.
     */
    public ResponseStatus() {
    }

    public ResponseStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Code 404 with message "Not found" gives "404 Not found"; with no message, just "404".
        return code + (message == null ? "" : " " + message);
    }
}
