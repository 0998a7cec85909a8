/*
 * Routes WebView navigation and resource loading for magazine content. shouldInterceptRequest
 * serves URLs that point into the app's asset folder straight from internal storage, after a
 * canonical-path check that the file lies inside that folder. shouldOverrideUrlLoading parses each
 * navigation URL. Links with the client scheme, or any link when neither issue nor container is
 * set, go through a chain of handlers keyed on the lower-cased URI host; each handler reads its
 * query parameters and forwards them to the WebViewCallback. Other schemes starting with hviap go
 * to the external-client handler, and all remaining URLs load normally.
 */
package heise.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.model.json.Container;
import heise.model.json.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class HeiseWebViewClient extends WebViewClient {

    /**
     * Scheme prefix checked by isHviapLink; the constants after it are link hosts, written in
     * lower case because they are compared against getLowerCaseHost.
     */
    private static final String HVIAP_SCHEME_PREFIX = "hviap";
    private static final String HVIAP_SHOWHTMLCONTAINER = "showhtmlcontainer";
    private static final String HVIAP_SHOWPOPUPHTML = "showpopuphtml";
    private static final String HVIAP_SHOWPDFPAGE = "showpdfpage";
    private static final String HVIAP_MEDIA_GALLERY = "gallery";
    private static final String HVIAP_MEDIA_VIDEO = "playvideo";
    private static final String HVIAP_MEDIA_AUDIO = "playaudio";
    private static final String HVIAP_LINKINJUMPPUSH = "linkinjumppush";
    private static final String HVIAP_MAILTO = "mailto";
    private static final String HVIAP_ASSET = "asset";
    private static final String HVIAP_DIAL = "dial";
    private static final String HVIAP_SHOWSETTINGS = "showsettings";

    /**
     * Query parameter names read from link URIs; unlike the host, these lookups are
     * case-sensitive.
     */
    private static final String QUERY_ISSUEID = "issueid";
    private static final String QUERY_CONTAINERID = "containerid";
    private static final String QUERY_CONTAINER = "container";
    private static final String QUERY_PATH = "path";
    private static final String QUERY_FILE = "file";
    private static final String QUERY_URL = "url";
    private static final String QUERY_TITLE = "title";
    private static final String QUERY_CAPTION = "caption";
    private static final String QUERY_CAPTIONS = "captions";
    private static final String QUERY_SOURCES = "quelle";
    private static final String QUERY_FILENAME = "filename";
    private static final String QUERY_PICTURES = "pictures";
    private static final String QUERY_SEQUENCE = "sequenz";
    private static final String QUERY_CURRENT = "current";
    private static final String QUERY_TO = "to";
    private static final String QUERY_SUBJECT = "subject";
    private static final String QUERY_PAGEID = "pageid";
    private static final String QUERY_TEL = "tel";


    private final Context context;
    private final Issue issue;
    private final Container container;

    /**
     * Internal files directory; intercepted asset requests are resolved against it.
     */
    private final File filesDir;
    /**
     * Marker searched for in request URLs: the files directory's own name followed by the assets
     * subdirectory, so only URLs naming that folder are intercepted.
     */
    private final String assetDir;

    private WebViewCallback callback;

    public HeiseWebViewClient(Context context, Issue issue, Container container) {
        this.context = context;
        this.issue = issue;
        this.container = container;

        filesDir = context.getFilesDir();
        assetDir = filesDir.getName() + File.separator + URIUtils.getAssetsDirectory();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.contains(assetDir)) {
            Timber.d("Intercept request: %s", url);

            // Keeps the URL from the first occurrence of the assets directory name onward, e.g. a
            // URL ending in <files>/<assets>/img/a.png becomes <assets>/img/a.png, which is then
            // resolved under filesDir.
            String filepath = url.substring(url.indexOf(URIUtils.getAssetsDirectory()));
            File file = new File(filesDir, filepath);
            // Rejects paths that leave the asset folder, such as ones with .. segments; returning
            // null lets the WebView load the request the default way.
            if (!isInsideAssetDirectory(file)) return null;
            try {
                // Null MIME type and encoding leave content detection to the WebView; the opened
                // stream is handed to the response.
                return new WebResourceResponse(null, null, new FileInputStream(file));
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The trailing
     * separator stops a sibling folder whose name only starts with the base name: with base
     * /x/assets, /x/assets2/a.png fails while /x/assets/a.png passes. Any I/O error counts as
     * outside.
     */
    private boolean isInsideAssetDirectory(File file) {
        try {
            String basePath = new File(filesDir, URIUtils.getAssetsDirectory()).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        Timber.d("shouldOverrideUrlLoading: %s", url);
        // && binds tighter than ||, so the handler chain runs for client-scheme links or, when the
        // client has neither issue nor container, for every URL; in that second case a URL no
        // handler matches is still consumed.
        if (isClientLink(uri) || issue == null && container == null) {
            // Without a callback, client links are swallowed: returning true stops the WebView
            // from loading them.
            if (callback == null) return true;

            // Handlers are tried in order and the first whose host matches wins; each returns true
            // once its host matches, even when required parameters are missing and nothing is
            // dispatched.
            if (onShowHtmlContainerLinkClick(uri)) return true;
            else if (onShowPopupHtmlLinkClick(uri)) return true;
            else if (onShowPdfPageLinkClick(uri)) return true;
            else if (onGalleryLinkClick(uri)) return true;
            else if (onVideoLinkClick(uri)) return true;
            else if (onAudioLinkClick(uri)) return true;
            else if (onInternalLinkClick(uri)) return true;
            else if (onMailToLinkClick(uri)) return true;
            else if (onShowsettingsLinkClick(uri)) return true;
            else if (onAssetLinkClick(uri)) return true;

            // The dial handler is last; the link is consumed whether or not its host matches.
            onDialLinkClick(uri);
            return true;

        } else if (isHviapLink(uri)) {
            // Any other scheme starting with the prefix, such as hviap-other, reaches this
            // handler; hviap-tr also matches the prefix but is caught earlier by isClientLink.
            onExternalClientLinkClick(uri);
            return true;
        }
        // false lets the WebView navigate itself, e.g. for a plain http link when an issue or
        // container is set.
        return false;
    }

    /**
     * Splitting the constant "hviap-tr" yields a one-element list, so only that scheme matches,
     * compared in lower case.
     */
    private boolean isClientLink(Uri uri) {
        // Client schemes are a semicolon-separated list
        return Lists.newArrayList(Splitter.on(";").split("hviap-tr")).contains(uri.getScheme().toLowerCase());
    }

    private boolean isHviapLink(Uri uri) {
        return uri.getScheme().toLowerCase().startsWith(HVIAP_SCHEME_PREFIX);
    }

    private boolean onShowHtmlContainerLinkClick(Uri uri) {
        if (!HVIAP_SHOWHTMLCONTAINER.equals(getLowerCaseHost(uri))) return false;

        String issueId = uri.getQueryParameter(QUERY_ISSUEID);
        // An empty containerid becomes null, so the callback never sees "" for it; a missing or
        // empty issueid consumes the link without a call.
        String containerId = Strings.emptyToNull(uri.getQueryParameter(QUERY_CONTAINERID));

        if (TextUtils.isEmpty(issueId)) return true;

        callback.onContainerLinkClick(issueId, containerId);
        return true;
    }

    private boolean onShowPopupHtmlLinkClick(Uri uri) {
        if (!HVIAP_SHOWPOPUPHTML.equals(getLowerCaseHost(uri))) return false;

        // With a url parameter the link is resolved through SelectUrlConverter; without it, a path
        // inside the current issue and container is shown as a popup.
        String url = uri.getQueryParameter(QUERY_URL);
        if (TextUtils.isEmpty(url)) {
            String path = uri.getQueryParameter(QUERY_PATH);
            String title = Strings.emptyToNull(uri.getQueryParameter(QUERY_TITLE));
            String caption = Strings.emptyToNull(uri.getQueryParameter(QUERY_CAPTION));

            if (TextUtils.isEmpty(path)) return true;

            // Uses the ids of the issue and container given to the constructor, not ids from the
            // query; title and caption arrive as null when empty.
            callback.onPopupHtmlLinkClick(issue.getId(), container.getId(), path, title, caption);
        } else {
            // The converter reports either an external URL, opened as is, or a link URL whose
            // issueid and containerid query values open a container.
            new SelectUrlConverter(context, url).run((externalUrl, linkUrl) -> {
                if (TextUtils.isEmpty(linkUrl))
                    callback.onExternalLinkClick(externalUrl);
                else {
                    Uri linkUri = Uri.parse(linkUrl);
                    callback.onContainerLinkClick(linkUri.getQueryParameter(QUERY_ISSUEID), linkUri.getQueryParameter(QUERY_CONTAINERID));
                }
            });
        }

        return true;
    }

    private boolean onShowPdfPageLinkClick(Uri uri) {
        if (!HVIAP_SHOWPDFPAGE.equals(getLowerCaseHost(uri))) return false;

        String issueId = uri.getQueryParameter(QUERY_ISSUEID);
        String pageId = Strings.emptyToNull(uri.getQueryParameter(QUERY_PAGEID));

        // The page defaults to 1 when pageid is missing, empty or not a number.
        int page = 1;
        // e.g. pageid=12 gives page 12, while pageid=abc gives 1 because tryParse returns null and
        // firstNonNull falls back.
        if (pageId != null) page = MoreObjects.firstNonNull(Ints.tryParse(pageId), 1);

        if (TextUtils.isEmpty(issueId)) return true;

        callback.onPageLinkClick(issueId, page);
        return true;
    }

    private boolean onGalleryLinkClick(Uri uri) {
        if (!HVIAP_MEDIA_GALLERY.equals(getLowerCaseHost(uri))) return false;

        int currentPosition = 0;
        String title = Strings.emptyToNull(uri.getQueryParameter(QUERY_TITLE));
        // Captions come from whichever of caption or captions appears first among the URI's
        // parameter names; all three lists are split on semicolons.
        List<String> captions = getQueryParameterList(uri, QUERY_CAPTION, QUERY_CAPTIONS);
        List<String> sources = getQueryParameterList(uri, QUERY_SOURCES);
        List<String> filenames = getQueryParameterList(uri, QUERY_PICTURES);
        String currentFilename = uri.getQueryParameter(QUERY_CURRENT);

        // Only an absent pictures parameter gives an empty list, since splitting an empty value
        // still yields one empty entry.
        if (filenames.size() == 0) return true;

        // Lists.transform returns a lazy view, so the file lookup runs on each element read. e.g.
        // pictures=a.jpg;b.jpg with current=b.jpg opens at position 1, while an unknown current
        // keeps position 0.
        List<String> absoluteFilenames = Lists.transform(filenames, new ConvertRelativeToAbsoluteUri(issue, container));
        // The current picture is given by its relative name
        if (filenames.contains(currentFilename)) currentPosition = filenames.indexOf(currentFilename);

        captions = combineCaptions(captions, sources);

        callback.onGalleryLinkClick(absoluteFilenames, captions, currentPosition, title);
        return true;
    }

    private boolean onVideoLinkClick(Uri uri) {
        if (!HVIAP_MEDIA_VIDEO.equals(getLowerCaseHost(uri))) return false;

        // The container id comes from the query, while the issue id comes from the constructor's
        // issue.
        String containerId = uri.getQueryParameter(QUERY_CONTAINER);
        String sequenceId = uri.getQueryParameter(QUERY_SEQUENCE);

        if (TextUtils.isEmpty(sequenceId) || TextUtils.isEmpty(containerId)) return true;

        callback.onVideoLinkClick(issue.getId(), containerId, sequenceId);
        return true;
    }

    private boolean onAudioLinkClick(Uri uri) {
        if (!HVIAP_MEDIA_AUDIO.equals(getLowerCaseHost(uri))) return false;

        List<String> filenames = getQueryParameterList(uri, QUERY_FILENAME);

        // Exactly one filename is accepted: filename=a.mp3 plays, while a.mp3;b.mp3 or an absent
        // parameter is consumed without playing.
        if (filenames.size() != 1) return true;

        filenames = Lists.transform(filenames, new ConvertRelativeToAbsoluteUri(issue, container));
        callback.onAudioLinkClick(filenames.get(0));
        return true;
    }

    private boolean onInternalLinkClick(Uri uri) {
        if (!HVIAP_LINKINJUMPPUSH.equals(getLowerCaseHost(uri))) return false;

        String link = uri.getQueryParameter(QUERY_URL);
        if (TextUtils.isEmpty(link)) return true;

        callback.onInternalLinkClick(link);
        return true;
    }

    private boolean onMailToLinkClick(Uri uri) {
        if (!HVIAP_MAILTO.equals(getLowerCaseHost(uri))) return false;

        String to = uri.getQueryParameter(QUERY_TO);
        // A missing subject becomes ""; only a missing or empty to parameter stops the call.
        String subject = Strings.nullToEmpty(uri.getQueryParameter(QUERY_SUBJECT));

        if (TextUtils.isEmpty(to)) return true;

        callback.onMailToLinkClick(to, subject);
        return true;
    }

    private boolean onShowsettingsLinkClick(Uri uri) {
        if (!HVIAP_SHOWSETTINGS.equals(getLowerCaseHost(uri))) return false;

        String path = uri.getQueryParameter(QUERY_PATH);
        // Two settings paths are recognised: the terms path opens a bundled asset with the drawer
        // title, and the privacy path opens the configured external URL. Any other path is
        // consumed without action.
        if (path != null && path.equals("nutzungsbedingungen")) {
            callback.onAssetLinkClick("nutzungsbedingungen_settings.html", context.getString(R.string.drawer_terms));
        } else if (path != null && path.equals("datenschutz")) {
            callback.onExternalLinkClick(context.getString(R.string.app_privacy));
        }
        return true;
    }

    private boolean onAssetLinkClick(Uri uri) {
        if (!HVIAP_ASSET.equals(getLowerCaseHost(uri))) return false;

        String file = uri.getQueryParameter(QUERY_FILE);
        // title is passed on as given and may be null.
        String title = uri.getQueryParameter(QUERY_TITLE);
        if (TextUtils.isEmpty(file)) return true;

        callback.onAssetLinkClick(file, title);
        return true;
    }

    private boolean onDialLinkClick(Uri uri) {
        if (!HVIAP_DIAL.equals(getLowerCaseHost(uri))) return false;

        String number = uri.getQueryParameter(QUERY_TEL);
        if (TextUtils.isEmpty(number)) return true;

        callback.onDialLinkClick(number);
        return true;
    }

    private boolean onExternalClientLinkClick(Uri uri) {
        String host = getLowerCaseHost(uri);
        // Only container and PDF-page links of another hviap scheme are forwarded, as the full URI
        // string, and only with a non-empty issueid.
        if (!HVIAP_SHOWHTMLCONTAINER.equals(host) && !HVIAP_SHOWPDFPAGE.equals(host)) return false;
        if (TextUtils.isEmpty(uri.getQueryParameter(QUERY_ISSUEID))) return true;

        callback.onExternalClientLinkClick(uri.toString());
        return true;
    }


    /** Opaque links (mailto:, tel:) have no host; they match no handler. */
    private static String getLowerCaseHost(Uri uri) {
        return Strings.nullToEmpty(uri.getHost()).toLowerCase();
    }

    /**
     * Must be called before client links are clicked; until then shouldOverrideUrlLoading consumes
     * them without action.
     */
    public void setWebViewCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Pairs captions with sources by index; a missing or empty source leaves the caption
     * unchanged. e.g. captions Foo;Bar with sources X give "Foo - X" and "Bar". The result has as
     * many entries as captions, whatever the picture count.
     */
    private List<String> combineCaptions(List<String> captions, List<String> sources) {
        List<String> combinedCaptions = new ArrayList<>(captions.size());
        for (int i = 0; i < captions.size(); i++) {
            String caption = captions.get(i);
            String source = Iterables.get(sources, i, "");
            if (!TextUtils.isEmpty(source)) caption += " - " + source;
            combinedCaptions.add(caption);
        }
        return combinedCaptions;
    }

    /**
     * Takes the first of the URI's parameter names that is one of the keys, in the URI's order,
     * and reads that name's first value. Empty segments survive the split: a;;b gives three
     * entries.
     */
    private List<String> getQueryParameterList(Uri uri, final String... keys) {
        Optional<String> queryParameterName = Iterables.tryFind(uri.getQueryParameterNames(), key -> Arrays.asList(keys).contains(key));
        if (queryParameterName.isPresent()) {
            String queryParameter = Objects.requireNonNull(uri.getQueryParameter(queryParameterName.get()));
            return Lists.newArrayList(Splitter.on(';').split(queryParameter));
        }
        return Lists.newArrayList();
    }

    /**
     * Maps a path relative to the current issue and container to a file: URI string for the file
     * ContentManager finds.
     */
    private static class ConvertRelativeToAbsoluteUri implements Function<String, String> {
        private final Issue issue;
        private final Container container;

        public ConvertRelativeToAbsoluteUri(Issue issue, Container container) {
            this.issue = issue;
            this.container = container;
        }

        @Override
        public String apply(String relativePath) {
            File absoluteFile = ContentManager.getInstance(null).tryFindFile(URIUtils.getHtmlContainerFilename(issue, container, relativePath));
            if (absoluteFile != null) return Uri.fromFile(absoluteFile).toString();
            Timber.w("Unable to convert relative filename %s to absolute file uri", relativePath);
            // An unresolved path becomes an empty string rather than being dropped, so gallery
            // positions still line up with the relative names and captions.
            return "";
        }
    }

    /**
     * Implemented by the hosting screen to act on parsed links. In onGalleryLinkClick, names holds
     * the captions combined with their sources; in onPopupHtmlLinkClick, description receives the
     * caption parameter.
     */
    public interface WebViewCallback {
        void onPageLinkClick(String issueId, int page);

        void onContainerLinkClick(String issueId, String containerId);

        void onGalleryLinkClick(List<String> filenames, List<String> names, int currentPosition, String title);

        void onVideoLinkClick(String issueId, String containerId, String sequenceId);

        void onAudioLinkClick(String filename);

        void onInternalLinkClick(String link);

        void onPopupHtmlLinkClick(String issueId, String containerId, String path, String title, String description);

        void onMailToLinkClick(String to, String subject);

        void onDialLinkClick(String number);

        void onExternalLinkClick(String link);

        void onExternalClientLinkClick(String uri);

        void onAssetLinkClick(String file, String title);
    }
}
