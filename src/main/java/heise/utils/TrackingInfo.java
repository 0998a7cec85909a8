package heise.utils;

import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.Issue;

/** What one page view reports: the viewed place as a path, its title and a category and label. */
public class TrackingInfo {

    private final String path;
    private final String title;
    private final String category;
    private final String label;

    private TrackingInfo(String path, String title, String category, String label) {
        this.path = path;
        this.title = title;
        this.category = category;
        this.label = label;
    }

    /** A view of an HTML container; category and label are the popup's title and caption (or null). */
    public static TrackingInfo createHtmlTrackingInfo(Issue issue, Container container, Article article, String category, String label) {
        String path = "html/" + issue.getId() + "/" + container.getId() + (article == null ? "" : "/" + article.getId());
        String title = article == null ? container.getTitle() : article.getTitle();
        if (category == null && container.getCategory() != null) category = container.getCategory().getName();
        return new TrackingInfo(path, title, category, label);
    }

    public static TrackingInfo trackPdfPageView(Issue issue, int pageNumber) {
        return new TrackingInfo("pdf/" + issue.getId() + "/" + pageNumber, issue.getFailsafeLongTitle(), "pdf", String.valueOf(pageNumber));
    }

    @Override
    public String toString() {
        return "path=" + path + ", title=" + title + ", category=" + category + ", label=" + label;
    }
}
