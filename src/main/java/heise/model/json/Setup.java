/*
 * Jackson-mapped app setup, read from the "setup" key of SetupWrapper; string keys missing from
 * the JSON stay null.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** App setup: feedback address, the three purchase files and the asset files (absolute URLs). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Setup {
    @JsonProperty("feedback_email")
    private String feedbackEmail;
    /**
     * This and the next two fields are the before-purchase HTML and the after-purchase HTML and
     * PDF, each a URL string.
     */
    @JsonProperty("kauf_vorher_html")
    private String prePurchaseHtml;
    @JsonProperty("kauf_nachher_html")
    private String postPurchaseHtml;
    @JsonProperty("kauf_nachher_pdf")
    private String postPurchasePdf;
    /**
     * Starts empty, so getAssets() returns a list rather than null when the key is absent.
     */
    @JsonProperty("assets")
    private List<String> assets = new ArrayList<>();

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public String getPrePurchaseHtml() {
        return prePurchaseHtml;
    }

    public String getPostPurchaseHtml() {
        return postPurchaseHtml;
    }

    public String getPostPurchasePdf() {
        return postPurchasePdf;
    }

    public List<String> getAssets() {
        return assets;
    }
}
