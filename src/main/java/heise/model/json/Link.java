package heise.model.json;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A link of a news entry. Relative URLs are taken relative to the API base address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {
    @JsonProperty("url")
    private String url;
    @JsonProperty("titel")
    private String title;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the absolute URL with the campaign parameters of the app's news links appended
     * (to an existing query with "&amp;", otherwise with "?"; a fragment stays at the end)
     */
    public String getAbsoluteUrlWithCampaign(Context context) {
        Uri uri = Uri.parse(url);
        if (uri.isRelative()) {
            final String base = System.getProperty("api.base", "https://api.magazine.example/");
            uri = Uri.parse(base.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", ""));
        }
        return uri.buildUpon()
                .appendQueryParameter("utm_source", "app")
                .appendQueryParameter("utm_medium", "news")
                .appendQueryParameter("utm_campaign", context.getPackageName())
                .build()
                .toString();
    }
}
