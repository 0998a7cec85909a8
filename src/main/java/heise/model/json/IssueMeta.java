package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/** Table of contents of one issue: its HTML containers, PDF pages, articles and videos. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueMeta {
    @JsonProperty("container")
    private List<Container> containers = new ArrayList<>();
    @JsonProperty("seiten")
    private List<Page> pages = new ArrayList<>();
    @JsonProperty("artikel")
    private List<Article> articles = new ArrayList<>();
    @JsonProperty("videos")
    private List<Video> videos = new ArrayList<>();

    public List<Container> getContainers() {
        return containers;
    }

    public List<Page> getPages() {
        return pages;
    }

    public List<Video> getVideos() {
        return videos;
    }

    /** @return the article with this id, or null */
    public Article getArticle(String articleId) {
        return Iterables.tryFind(articles, a -> Objects.equal(articleId, a.getId())).orNull();
    }

    public List<Article> getArticles(String containerId) {
        return Lists.newArrayList(Iterables.filter(articles, a -> Objects.equal(containerId, a.getContainerId())));
    }

    public List<Article> getArticles(int pageNumber) {
        return Lists.newArrayList(Iterables.filter(articles, a -> a.getPage() == pageNumber));
    }

    /** @return position of the container in {@link #getContainers()}, or -1 */
    public int getContainerIndex(String containerId) {
        return Iterables.indexOf(containers, c -> Objects.equal(containerId, c.getId()));
    }

    /** @return position of the page with this (1-based) page number in {@link #getPages()}, or -1 */
    public int getPageIndex(int pageNumber) {
        return Iterables.indexOf(pages, p -> p.getPageNumber() == pageNumber);
    }

    /** The container of the page's first article, else the last one starting at or before it (else the first). */
    public String getCorrespondingContainerId(int pageNumber) {
        for (Article article : getArticles(pageNumber)) {
            if (getContainerIndex(article.getContainerId()) >= 0) {
                return article.getContainerId();
            }
        }
        Container found = null;
        for (Container container : containers) {
            if (container.getStartingPage() <= pageNumber
                    && (found == null || container.getStartingPage() >= found.getStartingPage())) {
                found = container;
            }
        }
        if (found == null && !containers.isEmpty()) {
            found = containers.get(0);
        }
        return found == null ? null : found.getId();
    }
}
