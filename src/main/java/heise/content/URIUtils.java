package heise.content;

import android.content.Context;
import android.text.TextUtils;

import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.Kiosk;
import heise.model.json.Page;
import heise.model.json.Video;

import java.io.File;

/** Names of the app's files, relative to a storage directory (see ContentManager.tryFindFile). */
public final class URIUtils {

    private static final String ISSUES = "issues";
    private static final String COVERS = "covers";
    private static final String STAGE = "stage";
    private static final String PURCHASE = "purchase";
    private static final String ASSETS = "assets";

    private URIUtils() {
    }

    public static String getIssueDirectory(Issue issue) {
        return ISSUES + "/" + issue.getId();
    }

    public static String getHtmlDirectory(Issue issue) {
        return getIssueDirectory(issue) + "/html";
    }

    public static String getPdfDirectory(Issue issue) {
        return getIssueDirectory(issue) + "/pdf";
    }

    public static String getVideoDirectory(Issue issue) {
        return getIssueDirectory(issue) + "/videos";
    }

    public static String getIssueMetaFilename(Issue issue) {
        return getIssueDirectory(issue) + "/meta.json";
    }

    public static String getThumbnailFilename(Issue issue, Page page) {
        return getIssueDirectory(issue) + "/thumbnails/" + page.getPageNumber() + ".jpg";
    }

    /** Covers lie outside the issue directory, so deleting an issue keeps its cover. */
    public static String getCoverFilename(Issue issue) {
        return COVERS + "/" + issue.getId() + ".jpg";
    }

    /** The container's main (encrypted) HTML file. */
    public static String getHtmlContainerHtmlFilename(Issue issue, Container container) {
        return getHtmlContainerFilename(issue, container, container.getFile());
    }

    /** A file of the container, named by the last path segment of its URL or relative path. */
    public static String getHtmlContainerFilename(Issue issue, Container container, String relativePath) {
        return getHtmlDirectory(issue) + "/" + container.getId() + "/" + getLastPathSegment(relativePath);
    }

    public static String getPdfFilename(Issue issue) {
        return getPdfDirectory(issue) + "/" + issue.getCleanedPdfFilename();
    }

    public static String getVideoFilename(Issue issue, Video video) {
        return getVideoDirectory(issue) + "/" + video.getSequence() + ".mp4";
    }

    /** @return "" for an empty setup value */
    public static String getPurchaseInfoFilename(String setupValue) {
        return TextUtils.isEmpty(setupValue) ? "" : PURCHASE + "/" + getLastPathSegment(setupValue);
    }

    public static String getStageCoverFilename(Kiosk.StageEntry entry) {
        return STAGE + "/" + getLastPathSegment(entry.getCover());
    }

    /** A directory under Context.getFilesDir(). */
    public static String getAssetsDirectory() {
        return ASSETS;
    }

    /** The downloaded cover file, or its URL while it is not downloaded. */
    public static Object getCoverUri(Context context, Issue issue) {
        File file = ContentManager.getInstance(context).tryFindFile(getCoverFilename(issue));
        return file != null ? file : issue.getCover();
    }

    /** The downloaded stage cover file, or its URL while it is not downloaded. */
    public static Object getStageCoverUri(Context context, Kiosk.StageEntryExtra entry) {
        File file = ContentManager.getInstance(context).tryFindFile(getStageCoverFilename(entry));
        return file != null ? file : entry.getCover();
    }

    /** The part after the last slash, without query or fragment: "a/b/c.html?x=1" gives "c.html". */
    private static String getLastPathSegment(String path) {
        String name = path;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        name = name.substring(0, end);
        while (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
