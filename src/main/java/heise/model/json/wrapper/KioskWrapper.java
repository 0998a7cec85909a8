/*
 * Jackson envelope that holds the Kiosk under the "kiosk" key; getKiosk() returns null when the
 * key is absent.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.Kiosk;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KioskWrapper {
    @JsonProperty("kiosk")
    private Kiosk kiosk;

    public Kiosk getKiosk() {
        return kiosk;
    }
}
