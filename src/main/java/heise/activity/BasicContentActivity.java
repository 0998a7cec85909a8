package heise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;

import de.heise.ct.magazin.R;

import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.utils.Event;
import heise.view.HeiseLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Base of the content screens: loading view, loads of meta, pane, thumbnails and PDF, content intents. */
public class BasicContentActivity extends BasicActivity {

    public interface OnDownloadProgressCallback {
        void onDownloadProgress(int percent);
    }

    public interface OnIssueMetaCallback {
        void onIssueMetaLoaded(Issue issue, IssueMeta meta);

        void onIssueMetaError(Issue issue);
    }

    public interface OnPaneViewCallback extends OnDownloadProgressCallback {
        void onPaneViewLoaded(Issue issue, IssueMeta meta);

        void onPaneViewError(Issue issue, IssueMeta meta);
    }

    public interface OnThumbnailCallback extends OnDownloadProgressCallback {
        void onThumbnailLoaded(Issue issue, IssueMeta meta);

        void onThumbnailError(Issue issue, IssueMeta meta);
    }

    public interface OnPdfCallback extends OnDownloadProgressCallback {
        void onPdfLoaded(Issue issue);

        void onPdfError(Issue issue);
    }

    private static final String EXTRA_ISSUE_ID = "issueId";
    private static final String EXTRA_CONTAINER_ID = "containerId";
    private static final String EXTRA_PAGE = "page";

    protected ContentManager contentManager;
    protected HeiseLoadingView loadingView;

    /** Meta loads waiting for their OnIssueMetaLoaded, by issue id. */
    private final Map<String, OnIssueMetaCallback> metaCallbacks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentManager = ContentManager.getInstance(this);
    }

    /** Adds the loading view over the content below the toolbar; call after setContentView. */
    protected void addLoadingView() {
        loadingView = new HeiseLoadingView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            params.topMargin = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        addContentView(loadingView, params);
    }

    /** Loading is counted: each setLoading(true) needs a setLoading(false). */
    protected void setLoading(boolean loading) {
        loadingView.setLoading(loading);
    }

    protected boolean isLoading() {
        return loadingView.isLoading();
    }

    protected void setLoadingMessage(String message) {
        loadingView.setLoadingMessage(message);
    }

    protected void setLoadingError(String message, View.OnClickListener retry) {
        loadingView.setLoadingError(message, retry);
    }

    protected void navigateUp(Intent upIntent) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, upIntent);
    }

    /** Subclasses override this to start once the application is initialized. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized event) {
    }

    // Loads

    /** @return the meta if it is in memory or cached, else null */
    public IssueMeta getIssueMeta(Issue issue) {
        return contentManager.getIssueMeta(issue);
    }

    protected void loadIssueMeta(Issue issue, OnIssueMetaCallback callback) {
        IssueMeta meta = getIssueMeta(issue);
        if (meta != null) {
            callback.onIssueMetaLoaded(issue, meta);
            return;
        }
        metaCallbacks.put(issue.getId(), callback);
        contentManager.loadIssueMeta(issue);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueMetaEvent(Event.OnIssueMetaLoaded event) {
        OnIssueMetaCallback callback = metaCallbacks.remove(event.getIssue().getId());
        if (callback == null) return;
        if (event.isSuccess()) callback.onIssueMetaLoaded(event.getIssue(), event.getValue());
        else callback.onIssueMetaError(event.getIssue());
    }

    /** The pane of HTML mode shows the containers of the meta, so only the meta is needed. */
    protected void loadPaneView(Issue issue, IssueMeta meta, OnPaneViewCallback callback) {
        download(new ArrayList<>(), callback, success -> {
            if (success) callback.onPaneViewLoaded(issue, meta);
            else callback.onPaneViewError(issue, meta);
        });
    }

    /** Downloads the missing page thumbnails shown by the pane of PDF mode. */
    protected void loadThumbnails(Issue issue, IssueMeta meta, OnThumbnailCallback callback) {
        List<String[]> files = new ArrayList<>();
        for (Page page : meta.getPages()) {
            files.add(new String[]{page.getThumbnail(), URIUtils.getThumbnailFilename(issue, page)});
        }
        download(files, callback, success -> {
            if (success) callback.onThumbnailLoaded(issue, meta);
            else callback.onThumbnailError(issue, meta);
        });
    }

    protected void loadPdf(Issue issue, OnPdfCallback callback) {
        new Thread(() -> {
            boolean success = contentManager.downloadIfMissing(issue.getPdfFile(), URIUtils.getPdfFilename(issue),
                    (done, total) -> {
                        if (total > 0) runOnUiThread(() -> callback.onDownloadProgress((int) (done * 100 / total)));
                    });
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (success) callback.onPdfLoaded(issue);
                else callback.onPdfError(issue);
            });
        }).start();
    }

    private interface OnDownloadFinished {
        void onFinished(boolean success);
    }

    /** Downloads the missing files (url, relative name) off the main thread; the result arrives on the main thread. */
    private void download(List<String[]> files, OnDownloadProgressCallback progress, OnDownloadFinished finished) {
        new Thread(() -> {
            boolean success = contentManager.downloadMissing(files, (done, total) -> runOnUiThread(() -> progress.onDownloadProgress((int) (done * 100 / total))));
            runOnUiThread(() -> {
                if (!isDestroyed()) finished.onFinished(success);
            });
        }).start();
    }

    // Intents into the content screens

    /** The HTML reader for an issue the user may read, else the pane view, which offers the purchase. */
    public Intent createHtmlContentActivityIntent(String issueId, String containerId) {
        return mayRead(issueId) ? HtmlContentActivity.createIntent(this, issueId, containerId)
                : PaneViewActivity.createProxyIntent(this, issueId, containerId);
    }

    public Intent createPdfContentActivityIntent(String issueId, int pageNumber) {
        return mayRead(issueId) ? PdfContentActivity.createIntent(this, issueId, pageNumber)
                : createPaneViewProxyIntent(issueId, pageNumber);
    }

    public Intent createPaneViewProxyIntent(String issueId, int pageNumber) {
        return PaneViewActivity.createProxyIntent(this, issueId, pageNumber);
    }

    private boolean mayRead(String issueId) {
        Issue issue = application.tryGetIssue(issueId);
        return issue != null && issue.isAccessible();
    }

    /** Opens the place picked in contents, bookmarks or search in place of this screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        String issueId = data.getStringExtra(EXTRA_ISSUE_ID);
        String containerId = data.getStringExtra(EXTRA_CONTAINER_ID);
        int page = data.getIntExtra(EXTRA_PAGE, 0);
        if (TextUtils.isEmpty(issueId)) return;

        Intent intent;
        if (!TextUtils.isEmpty(containerId)) intent = createHtmlContentActivityIntent(issueId, containerId);
        else if (page > 0) intent = createPdfContentActivityIntent(issueId, page);
        else return;
        // The new screen reports to this screen's caller.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        finish();
    }
}
