package heise.model.json;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A link of a news entry. Relative URLs are taken relative to the API base address. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {
    @JsonProperty("url")
    private String url;

    public String getUrl() {
        return url;
    }

    /** @return the absolute URL with the app's campaign parameters appended */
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
