package heise.model.json;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One HTML unit of an issue: an encrypted HTML file, the files it shows and the articles it holds. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Container implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("titel")
    private String title;
    @JsonProperty("html_artikel")
    private List<HtmlArticle> htmlArticles = new ArrayList<>();
    @JsonProperty("datei")
    private String file;
    @JsonProperty("dateien")
    private List<String> files = new ArrayList<>();
    @JsonProperty("rubrik")
    private Category category;
    @JsonProperty("startseite")
    private int startingPage;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<HtmlArticle> getHtmlArticles() {
        return htmlArticles;
    }

    /** @return absolute URL of the container's encrypted HTML file */
    public String getFile() {
        return file;
    }

    /** @return absolute URLs of the further files (images) the HTML shows */
    public List<String> getFiles() {
        return files;
    }

    public Category getCategory() {
        return category;
    }

    public int getStartingPage() {
        return startingPage;
    }

    /** @return e.g. "Report: Title", the category name alone or the title alone when the other is missing */
    public String getDetailedCategoryName(Context context) {
        final String name = category == null ? null : category.getName();
        if (TextUtils.isEmpty(name)) {
            return TextUtils.isEmpty(title) ? "" : title;
        }
        return TextUtils.isEmpty(title) || title.equals(name) ? name : name + ": " + title;
    }

    public boolean hasHtmlId(String articleId) {
        return htmlArticles != null && articleId != null
                && Iterables.any(htmlArticles, a -> articleId.equals(a.getId()));
    }
}
