/*
 * Shows one container of an issue as an HTML page in a WebView. It serves either a root container,
 * picked by position in the issue's container list, or an extra HTML file of a container picked by
 * id. Loading runs in stages driven by lifecycle and event-bus events. Once the app is initialized
 * and issue metadata exists, the WebView is set up and ContentManager is asked to load the HTML
 * under a tag built from issue and container ids. The matching OnHtmlLoaded event reads the file
 * into the WebView, and on page finish injected JavaScript adds a header for root containers and
 * starts the page's Bridge. Link clicks reported by the web view client become activity launches,
 * and tracking runs for the selected root page or for any non-root instance.
 */
package heise.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.BasicContentActivity;
import heise.activity.GalleryActivity;
import heise.activity.HtmlAssetActivity;
import heise.activity.HtmlContentActivity;
import heise.activity.MediaActivity;
import heise.activity.PopupHtmlActivity;
import heise.content.ContentManager;
import heise.content.CryptoTools;
import heise.content.URIUtils;
import heise.dialog.BookmarkDialog;
import heise.model.json.Article;
import heise.model.json.Container;
import heise.model.json.HtmlArticle;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Video;
import heise.remoting.Constants;
import heise.tracking.TrackingController;
import heise.utils.DeviceUtils;
import heise.utils.Event;
import heise.utils.HeiseWebViewClient;
import heise.utils.Preferences;
import heise.utils.ShareUtils;
import heise.utils.SimpleJavaScriptBridge;
import heise.utils.TrackingInfo;
import heise.utils.Utils;
import heise.view.HeiseLoadingView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The class registers itself as the WebViewCallback of its MyHeiseWebViewClient, so every link
 * type the client recognizes arrives in one of the on...LinkClick methods below.
 */
public class HtmlContentFragment extends EventBusFragment implements HeiseWebViewClient.WebViewCallback {

    private static final String BUNDLE_ISSUE_ID = "issueId";
    private static final String BUNDLE_POSITION = "position";

    /**
     * The root flag decides whether an options menu is shown, whether a page header is injected,
     * and whether tracking depends on the page being the selected one.
     */
    private static final String BUNDLE_IS_ROOT_CONTAINER = "isRootContainer";
    /**
     * Container id, file and popup texts are only set by the second factory; for root instances
     * they read back as null.
     */
    private static final String BUNDLE_CONTAINER_ID = "containerId";
    private static final String BUNDLE_CONTAINER_FILE = "containerFile";
    private static final String BUNDLE_POPUP_TITLE = "popupTitle";
    private static final String BUNDLE_POPUP_CAPTION = "popupCaption";

    @BindView(R.id.html_content_loading)
    HeiseLoadingView loadingView;

    @BindView(R.id.html_content_webview)
    WebView webview;

    protected ContentManager contentManager;
    private HeiseApplication application;
    private Unbinder unbinder;

    private Preferences preferences;
    private Handler handler;
    private String issueId;
    private Issue issue;
    private int position;
    private Container container;
    private IssueMeta issueMeta;
    /**
     * Identifies this fragment's load request; OnHtmlLoaded and OnDownloadProgress events carrying
     * any other tag are ignored.
     */
    private String htmlTag;
    /**
     * Guards against rendering twice when several success events arrive for the same tag; it is
     * reset when the view is destroyed.
     */
    private boolean isHtmlLoaded;
    private boolean isRootContainer;
    private String containerId;
    private String containerFile;
    private String popupTitle;
    private String popupCaption;
    /**
     * Set in onPageStarted and read in finishedLoad, only to log how long the page took to load.
     */
    private long start;

    private MenuItem menuBookmarkAdd;
    private MenuItem menuShare;

    /**
     * The format arguments are the category color, the starting page number and the category name.
     * The name goes into innerHTML, so it is HTML-encoded before formatting. The header div is
     * inserted before the body's first child.
     */
    private static final String JAVASCRIPT_HEADER = "javascript:var header = document.createElement('div');header.style.cssText = 'position:relative;z-index:100;line-height:normal;font-family:regular,sans-serif;color:white;background-color:%s;font-size:0.8em;font-weight:600;padding:0.5em 1em 0.3em 1em;';header.innerHTML = '<div style=\"float:right;text-align:right;white-space:nowrap;padding-left:0.5em\">S. %d</div><div style=\"text-align:left;display:block;text-overflow:ellipsis;white-space:nowrap;overflow:hidden;\">%s</div>';window.document.body.insertBefore(header, window.document.body.firstChild);";

    /**
     * If the page has no Bridge object, or startSetup returns a falsy value, the || branch calls
     * AndroidBridge.finishedLoad directly, so the loading view is still hidden.
     */
    private static final String JAVASCRIPT_START_SETUP = "javascript:window.Bridge && Bridge.startSetup( { fontSize : %d, device : '%s', platform : 'android', appVersion : '%s', mandant : '%s', orientation : '%s' })|| AndroidBridge.finishedLoad()";

    /**
     * The window.Bridge guard turns the call into a no-op on pages without a Bridge.
     */
    private static final String JAVASCRIPT_SET_FONT_SIZE = "javascript:window.Bridge && Bridge.setFontSize(%d)";

    /**
     * The id is placed inside single quotes as given.
     */
    private final static String JAVASCRIPT_SCROLL_TO_REFERENCE = "javascript:window.Bridge && Bridge.scrollToID('%s')";

    /**
     * A root instance has no container id, so getContainer falls back to the position index into
     * the issue's containers.
     */
    public static HtmlContentFragment newInstance(final String issueId, int position) {
        HtmlContentFragment fragment = new HtmlContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_ISSUE_ID, issueId);
        bundle.putInt(BUNDLE_POSITION, position);
        bundle.putBoolean(BUNDLE_IS_ROOT_CONTAINER, true);

        fragment.setArguments(bundle);
        return fragment;
    }

    // shows the specified html file of a container
    // it has no menu
    public static HtmlContentFragment newInstance(final String issueId,
                                                  final String containerId,
                                                  final String containerFile,
                                                  final String popupTitle,
                                                  String popupCaption) {
        // No position is stored here, so onCreate reads 0 for it. The root flag is false, which
        // skips the header and makes tracking independent of the selected page.
        HtmlContentFragment fragment = new HtmlContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_ISSUE_ID, issueId);
        bundle.putString(BUNDLE_CONTAINER_ID, containerId);
        bundle.putString(BUNDLE_CONTAINER_FILE, containerFile);
        bundle.putString(BUNDLE_POPUP_TITLE, popupTitle);
        bundle.putString(BUNDLE_POPUP_CAPTION, popupCaption);
        bundle.putBoolean(BUNDLE_IS_ROOT_CONTAINER, false);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        application = (HeiseApplication) getActivity().getApplication();
        contentManager = ContentManager.getInstance(getContext());
        preferences = Preferences.getInstance();
        handler = new Handler();

        // requireArguments throws if a factory was bypassed; a missing root flag defaults to true.
        Bundle arguments = requireArguments();
        issueId = arguments.getString(BUNDLE_ISSUE_ID);
        position = arguments.getInt(BUNDLE_POSITION);
        containerId = arguments.getString(BUNDLE_CONTAINER_ID);
        containerFile = arguments.getString(BUNDLE_CONTAINER_FILE);
        popupTitle = arguments.getString(BUNDLE_POPUP_TITLE);
        popupCaption = arguments.getString(BUNDLE_POPUP_CAPTION);
        isRootContainer = arguments.getBoolean(BUNDLE_IS_ROOT_CONTAINER, true);

        // Only root instances contribute menu items; popup instances never receive
        // onCreateOptionsMenu.
        setHasOptionsMenu(isRootContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_html_content, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // After unbind the bound views are cleared, which is why showError and setLoading check
        // loadingView for null. Resetting the flag lets a recreated view accept the next
        // OnHtmlLoaded event.
        super.onDestroyView();
        unbinder.unbind();
        isHtmlLoaded = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        webview.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webview.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracking is posted to run after onStart returns; track itself does nothing until issue
        // metadata has been loaded.
        new Handler().post(this::track);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onCreateView has bound the views before this runs. If the app is not yet initialized,
        // loading waits for the OnAppInitialized event instead.
        loadingView.setIndeterminate(false);
        if (application.isInitialized()) {
            Timber.d("Fragment: App initialized");
            onAppInitialized();
        } else {
            Timber.d("Fragment: App not initialized");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
        Timber.d("Fragment: Event App initialized: %b", event.isSuccess());
        // A failed initialization is ignored, so the fragment stays in its loading state.
        if (event.isSuccess()) {

            onAppInitialized();
        }
    }

    /**
     * The host must be a BasicContentActivity. If it has no metadata yet, loading continues when
     * the matching OnIssueMetaLoaded event arrives.
     */
    private void onAppInitialized() {
        issue = application.getIssue(issueId);
        IssueMeta meta = ((BasicContentActivity)getActivity()).getIssueMeta(issue);
        if (meta != null) {
            onIssueMetaLoaded(issue, meta);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnIssueMetaLoaded event) {
        // Metadata events for other issues are dropped, since several fragments for different
        // issues can be subscribed at once.
        if (!issue.equals(event.getIssue())) {
            return;
        }

        onIssueMetaLoaded(event.getIssue(), event.getValue());
    }

    /**
     * The container is resolved first because the title, the web view client and the tag all
     * depend on it. JavaScript and the AndroidBridge interface are set up before the load request,
     * so the page can call back as soon as it runs. The result arrives later as OnHtmlLoaded.
     */
    private void onIssueMetaLoaded(final Issue issue,
                                   final IssueMeta issueMeta) {
        this.issue = issue;
        this.issueMeta = issueMeta;
        container = getContainer();


        String progressMessage;
        // A container without a title gets the generic loading message instead of the formatted
        // one.
        if (TextUtils.isEmpty(container.getTitle())) {
            progressMessage = getString(R.string.htmlcontent_loading_progress_empty);
        } else {
            progressMessage = getString(R.string.htmlcontent_loading_progress, container.getTitle());
        }
        loadingView.setLoadingMessage(progressMessage);

        setLoading(true);

        MyHeiseWebViewClient webViewClient = new MyHeiseWebViewClient(issue, container);
        webViewClient.setWebViewCallback(this);

        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new JavaScriptBridge(), "AndroidBridge");
        webview.setWebViewClient(webViewClient);

        htmlTag = getHtmlTag(issue, container);
        contentManager.loadHtml(issue, container, htmlTag);

        track();
    }

    /**
     * With no container id the position indexes the list, which throws if it is out of range.
     * Otherwise Iterables.find throws NoSuchElementException when no container has that id.
     */
    private Container getContainer() {
        if (TextUtils.isEmpty(containerId)) {
            return issueMeta.getContainers().get(position);
        }

        return Iterables.find(issueMeta.getContainers(), c -> containerId.equals(c.getId()));
    }

    @Nullable
    private Article getArticle() {
        final List<HtmlArticle> htmlArticles = container.getHtmlArticles();
        Article article = null;
        if (htmlArticles != null && htmlArticles.size() > 0) {

            final HtmlArticle htmlArticle = htmlArticles.get(0);
            article = issueMeta.getArticle(htmlArticle.getId());
        }
        return article;
    }

    public Issue getIssue() {
        return issue;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_html_content_fragment, menu);
        menuBookmarkAdd = menu.findItem(R.id.menu_bookmark_add);
        menuShare = menu.findItem(R.id.menu_share);
        enableMenuEntries();
    }

    /**
     * Until metadata exists the items keep the state defined by the menu resource. menuShare comes
     * from the same inflated menu, so checking menuBookmarkAdd alone is enough.
     */
    private void enableMenuEntries() {
        if (issueMeta != null && menuBookmarkAdd != null) {
            menuBookmarkAdd.setVisible(true).setEnabled(true);
            menuShare.setVisible(true).setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {

            case R.id.menu_bookmark_add:
                showAddBookmarkDialog();
                return true;

            case R.id.menu_share:
                launchShareIntent();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void launchShareIntent() {
        // The chooser gets a null title, so the platform's default heading is shown.
        startActivity(Intent.createChooser(
                ShareUtils.getShareIntent(getContext(), issue, issueMeta.getArticles(container.getId())), null));
    }

    private void showAddBookmarkDialog() {
        // The dialog is given all articles of the current container, looked up by container id.
        BookmarkDialog
                .newInstance(issue, container, issueMeta.getArticles(container.getId()))
                .show(getFragmentManager(), "bookmark_dialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnHtmlLoaded event) {
        // Load results for other issue/container pairs are ignored by comparing the rebuilt tag
        // with this fragment's tag.
        if (!getHtmlTag(event.getIssue(), event.getContainer()).equals(htmlTag)) {
            return;
        }

        if (event.isSuccess()) {
            // A repeated success event is dropped so the WebView is not reloaded while the page
            // may already be set up.
            if (isHtmlLoaded) {
                Timber.d("Html has already been loaded - bail out");
                return;
            }
            onContentHtmlLoaded(event.getIssue(), event.getContainer());
            isHtmlLoaded = true;
        } else {
            // A failure leaves isHtmlLoaded false, so a success after a retry is still accepted.
            showError(R.string.htmlcontent_loading_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event.OnDownloadProgress event) {
        // Progress of other downloads is ignored; only events carrying this fragment's tag move
        // the progress bar.
        if (!event.getTag().equals(htmlTag)) {
            return;
        }
        loadingView.setProgress(event.getProgress());
    }

    private void onContentHtmlLoaded(final Issue issue,
                                     final Container container) {
        try {

            // Without an extra file name the container's own HTML file is used; otherwise the
            // named file inside the container.
            final String htmlFilename = TextUtils.isEmpty(containerFile)
                                        ? URIUtils.getHtmlContainerHtmlFilename(issue, container)
                                        : URIUtils.getHtmlContainerFilename(issue, container, containerFile);
            File htmlFile = contentManager.tryFindFile(htmlFilename);
            // If no file is found, the method returns quietly and the loading view stays visible.
            if (htmlFile == null) {
                return;
            }

            // the container's own html is encrypted, additional html files are plain text
            String content = TextUtils.isEmpty(containerFile)
                             ? CryptoTools.decrypt(getContext(), container.getFile(), htmlFile)
                             : Files.asCharSource(htmlFile, Charsets.UTF_8).read();
            // The file's own path is used as base URL, so relative links and images resolve next
            // to the file. This relies on file access having been enabled in onIssueMetaLoaded.
            webview.loadDataWithBaseURL("file://" + htmlFile.getPath(), content, "text/html", Constants.UTF_8.name(), null);
        } catch (Exception e) {
            showError(R.string.htmlcontent_loading_error);
        }
    }

    private void showError(final int messageId,
                           final Object... params) {
        if (loadingView == null) {
            return;
        }
        // params are passed on as format arguments for the string resource.
        final String message = getString(messageId, params);
        loadingView.setLoadingError(message, v -> {
            // Switching loading off and on resets the error state of the loading view before the
            // same tag is requested again.
            setLoading(false);
            setLoading(true);
            contentManager.loadHtml(issue, container, htmlTag);
        });
    }

    private void setLoading(final boolean isLoading) {
        if (loadingView == null) {
            return;
        }
        loadingView.setLoading(isLoading);
    }

    /**
     * Locale.US keeps the %d font size in ASCII digits. The app version and the mandant value are
     * fixed strings, and the device name comes from Build.DEVICE.
     */
    private String getJavaScriptAndroidBridge() {
        final Integer textSize = preferences.getFontSize();
        String orientation = DeviceUtils.getOrientation(getContext());

        return String.format(Locale.US,
                             JAVASCRIPT_START_SETUP,
                             textSize,
                             Build.DEVICE,
                             "3.5.10",
                             "tr",
                             orientation);
    }

    /**
     * The page calls these methods through the name AndroidBridge registered in onIssueMetaLoaded.
     * WebView runs them off the main thread, so UI work is posted to the handler created in
     * onCreate.
     */
    private class JavaScriptBridge extends SimpleJavaScriptBridge {

        @JavascriptInterface
        @Override
        public void finishedLoad() {
            Timber.d("Fragment %d: finishedLoad: %dms", position, System.currentTimeMillis() - start);
            // After a 100 ms delay the page is scrolled to the top and the loading view is hidden.
            // The webview null check covers a view destroyed within that delay.
            handler.postDelayed(() -> {
                if (webview != null) {
                    webview.scrollTo(0, 0);
                }
                setLoading(false);
            }, 100);
        }

        @JavascriptInterface
        @Override
        public void shareCode(String code) {
            // checkNotNull throws if no clipboard service is available. Otherwise the code is
            // copied with a labeled plain-text clip and a short Snackbar confirms it.
            final ClipboardManager clipboardManager = Preconditions.checkNotNull(
                    (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE));
            clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.htmlcontent_code_label), code));
            Snackbar.make(webview, R.string.htmlcontent_code_copied, Snackbar.LENGTH_SHORT).show();
        }

    }

    @Subscribe
    public void onEvent(final Event.OnFontSizeChanged event) {
        // The font size is applied through the page's Bridge without reloading the HTML. A page
        // lacking Bridge ignores the call.
        webview.loadUrl(String.format(Locale.US, JAVASCRIPT_SET_FONT_SIZE, preferences.getFontSize()));
    }

    @Override
    public void onContainerLinkClick(String containerId, String filename) {
        // The host must be an HtmlContentActivity, which builds the intent for the linked
        // container and file.
        startActivity(((HtmlContentActivity) getActivity()).createHtmlContentActivityIntent(containerId, filename));
    }

    @Override
    public void onPageLinkClick(String id, int pageIndex) {
        startActivity(((HtmlContentActivity) getActivity()).createPdfContentActivityIntent(id, pageIndex));
    }

    @Override
    public void onExternalLinkClick(String uri) {
        Utils.openExternalLink(getActivity(), uri);
        // The click is tracked with the fixed category "App-Browser" and the URI as label.
        track("App-Browser", uri);
    }

    @Override
    public void onPopupHtmlLinkClick(String issueId,
                                     String containerId,
                                     String filename,
                                     String title,
                                     String caption) {
        startActivity(PopupHtmlActivity.createIntent(
                getContext(), issueId, containerId, filename, title, caption));
        // The slide animation replaces the default transition for the popup activity just started.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onGalleryLinkClick(List<String> filenames,
                                   List<String> captions,
                                   int initialPosition,
                                   String category) {
        startActivity(GalleryActivity.createIntent(
                getContext(), filenames, captions, initialPosition, category, issue, container, getArticle()));
    }

    @Override
    public void onVideoLinkClick(String issueId,
                                 String containerId,
                                 String number) {
        // Video links pointing at another issue are ignored. A video must match both the sequence
        // number and the container id, and without a match nothing happens.
        if (!issue.getId().equals(issueId)) {
            return;
        }

        Optional<Video> video = Iterables.tryFind(
                issueMeta.getVideos(),
                v -> number.equals(v.getSequence()) && containerId.equals(v.getContainer()));

        if (!video.isPresent()) {
            return;
        }

        startActivity(MediaActivity.createIntent(
                getContext(), video.get(), issue, container, getArticle()));
    }

    @Override
    public void onAudioLinkClick(final String filename) {
        // Empty or null file names are ignored rather than opening an empty player.
        if (TextUtils.isEmpty(filename)) {
            return;
        }

        startActivity(MediaActivity.createIntent(getContext(), filename, issue, container, getArticle()));
    }

    @Override
    public void onInternalLinkClick(String id) {
        // Internal links stay in this page and scroll it to the element with that id.
        webview.loadUrl(String.format(Locale.US, JAVASCRIPT_SCROLL_TO_REFERENCE, id));
    }

    @Override
    public void onMailToLinkClick(String mail, String subject) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps; recipient and
        // subject travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Timber.w("Failed to start email app");
        }

    }

    @Override
    public void onAssetLinkClick(String filename, String title) {
        startActivity(HtmlAssetActivity.createIntent(getContext(), filename, title));
    }

    @Override
    public void onDialLinkClick(String number) {
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:" + number));
        // As with mail, a device without a dialer only logs the link.
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Timber.w("Failed to start dialer");
        }
    }

    @Override
    public void onExternalClientLinkClick(final String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // The target app is started in a new task with its old task cleared. Without a handler,
        // the user gets a Snackbar instead.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w("No activity found to handle url %s", uri);

            handleNoClientAvailable(uri);
        }
    }

    /**
     * Only schemes known to getPackageNameFromScheme get an install action; other schemes show the
     * message alone.
     */
    private void handleNoClientAvailable(final Uri uri) {
        Snackbar snackbar = Snackbar.make(webview, R.string.htmlcontent_no_activity, Snackbar.LENGTH_LONG);

        final String packageName = getPackageNameFromScheme(uri.getScheme());
        if (packageName != null) {
            snackbar.setAction(R.string.htmlcontent_snackbar_install, view -> launchPlayStore(packageName));
        }

        snackbar.show();
    }

    private void onAmazonStoreClick(final String packageName, View view) {
        launchAmazonStore(packageName);
    }

    @Nullable
    private String getPackageNameFromScheme(final String scheme) {
        switch (scheme) {

            case "hviap-ct":
            case "hviap":
                return "de.heise.android.ct.magazin";

            case "hviap-tr":
                return "de.heise.android.tr.magazin";

            case "hviap-ix":
                return "de.heise.android.ix.magazin";

            case "hviap-mi":
                return "de.heise.android.mi.magazin";

            case "hviap-df":
                return "de.heise.android.df.magazin";

            case "hviap-ch":
                return "de.heise.android.ch.magazin";

            default:
                return null;
        }
    }

    private void launchPlayStore(final String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // no store app installed
        }
    }

    private void launchAmazonStore(final String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // no store app installed
        }
    }

    private String getHtmlTag(final Issue issue,
                              final Container container) {
        // For an issue with id "A1" and a container with id "c7" the tag is "html_A1_c7". Two
        // fragments showing the same container share one tag and both react to its events.
        return "html_" + issue.getId() + "_" + container.getId();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnContentPageSelected event) {
        // Page selection events from other activities are ignored.
        if (getActivity() != event.getActivity()) {
            return;
        }
        track();
    }

    private boolean isSelected() {
        // The result is false whenever the host is not an HtmlContentActivity.
        return getActivity() instanceof HtmlContentActivity
                && ((HtmlContentActivity) getActivity()).getCurrentPosition() == position;
    }

    private void track() {
        track(popupTitle, popupCaption);
    }

    private void track(String htmlCategory, String htmlLabel) {
        // A root page is tracked only while it is the selected position. For example, position 2
        // is skipped while the activity shows 3. Popup instances pass this check at any position.
        if (!isSelected() && isRootContainer) {
            return;
        }

        // container is assigned together with issueMeta in onIssueMetaLoaded, so passing this
        // check means the container lookup below has something to read.
        if (issueMeta == null) {
            return;
        }

        final List<Article> articles = issueMeta.getArticles(container.getId());
        // The first article of the container is attached, or null if it has none. Root instances
        // send null category and label, because their popup fields are never set.
        TrackingController.track(TrackingInfo.createHtmlTrackingInfo(
                issue,
                container,
                articles.isEmpty() ? null : articles.get(0),
                htmlCategory,
                htmlLabel));
    }

    /**
     * Adds page timing, header injection and bridge setup to the shared client, which handles link
     * routing through the callback set in onIssueMetaLoaded.
     */
    private class MyHeiseWebViewClient extends HeiseWebViewClient {

        public MyHeiseWebViewClient(final Issue issue,
                                    final Container container) {
            super(getContext(), issue, container);
        }

        @Override
        public void onPageStarted(WebView view,
                                  String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Timber.d("Fragment %d: onPageStarted - url: %s", position, url);
            // Starts the timer that finishedLoad uses to log the load duration.
            start = System.currentTimeMillis();
        }

        @Override
        public void onPageFinished(WebView view,
                                   String url) {
            super.onPageFinished(view, url);
            Timber.d("Fragment %d: onPageFinished", position);

            final Context context = getContext();
            // A detached fragment has no context; in that case nothing is injected.
            if (context == null) { // abort
                return;
            }

            // The header is inserted before the setup script runs. The page number is formatted
            // with %d and the category name is encoded for HTML.
            if (isRootContainer) {
                String categoryColor = container.getCategory().getHtmlColor();
                view.loadUrl(String.format(Locale.US,
                                           JAVASCRIPT_HEADER,
                                           categoryColor,
                                           container.getStartingPage(),
                                           TextUtils.htmlEncode(container.getDetailedCategoryName(context))));
            }

            // Runs for every instance and ends, through Bridge or the || fallback, in
            // finishedLoad, which hides the loading view.
            view.loadUrl(getJavaScriptAndroidBridge());
        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            // Errors are only logged; the loading view keeps its current state.
            super.onReceivedError(view, request, error);
            Timber.e("Received error for html in position: %d.\nRequest: %s\nError: %s",
                     position,
                     request.getUrl(),
                     error.getDescription().toString());
        }

    }

}
