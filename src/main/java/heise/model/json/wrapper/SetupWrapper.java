/*
 * Jackson envelope that holds the Setup under the "setup" key; getSetup() returns null when the
 * key is absent.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.Setup;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetupWrapper {
    @JsonProperty("setup")
    private Setup setup;

    public Setup getSetup() {
        return setup;
    }
}
