/*
 * Horizontal row of buttons whose visibility follows one issue's state. update first checks for an
 * active download, which shows cancel plus progress. Next it checks for missing access, which
 * shows buy and subscription. Otherwise it asks the issue for its loading state, which comes back
 * in loadingStateReady and picks load and/or read. While the view is attached, it listens on the
 * EventBus for progress, completion and deletion events with the same issue id and redraws. Clicks
 * start downloads, reading or buying, and then report to an optional OnIssueActionNotify.
 */
package heise.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import de.heise.ct.magazin.R;

import heise.activity.PaneViewActivity;
import heise.content.DownloadManager;
import heise.dialog.AboDialog;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/** The actions on an issue its state allows: read, download, buy, subscription info, cancel, issue menu. */
public class IssueActionButtons extends LinearLayout implements Issue.LoadingStateCalculationCallback {

    /**
     * Receives the issue when the menu button is tapped. The button is shown only while a listener
     * is set.
     */
    public interface OnIssueMenuClickListener {
        void onIssueMenuClick(@NonNull Issue issue);
    }

    /**
     * Each method is called after its click has been handled. The subscription button has no
     * notification.
     */
    public interface OnIssueActionNotify {
        void onLoadIssueNotify();

        void onReadIssueNotify();

        void onBuyIssueNotify();

        void onCancelDownloadNotify();
    }

    private final View loadButton;
    private final View readButton;
    private final View buyButton;
    private final View aboButton;
    private final View cancelButton;
    private final View menuButton;
    private final View space;
    private final ProgressBar progress;

    /**
     * Null until setIssue is called. With no issue, every button is hidden.
     */
    private Issue issue;
    private OnIssueMenuClickListener menuListener;
    private OnIssueActionNotify actionNotify;
    /**
     * Once set by hideIssueMenu it is never cleared, so the menu stays hidden even if a listener
     * is set later.
     */
    private boolean isMenuHidden;

    public IssueActionButtons(Context context) {
        this(context, null);
    }

    public IssueActionButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.view_issue_action_buttons, this);

        loadButton = findViewById(R.id.view_issue_load);
        readButton = findViewById(R.id.view_issue_read);
        buyButton = findViewById(R.id.view_issue_buy);
        aboButton = findViewById(R.id.view_issue_abo);
        cancelButton = findViewById(R.id.view_issue_cancel);
        menuButton = findViewById(R.id.view_issue_menu);
        space = findViewById(R.id.view_issue_space);
        progress = findViewById(R.id.view_issue_progress);

        loadButton.setOnClickListener(v -> onLoadClick());
        readButton.setOnClickListener(v -> onReadClick());
        buyButton.setOnClickListener(v -> onBuyClick());
        aboButton.setOnClickListener(v -> onAboClick());
        cancelButton.setOnClickListener(v -> onCancelClick());
        // The lambda reads the fields on each tap, so a later setIssue or listener change takes
        // effect without rebinding.
        menuButton.setOnClickListener(v -> {
            if (menuListener != null && issue != null) menuListener.onIssueMenuClick(issue);
        });

        // Everything is hidden until an issue is set, and -1 marks that no download is running.
        show(false, false, false, -1);
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
        update();
    }

    public void setOnIssueMenuListener(OnIssueMenuClickListener listener) {
        menuListener = listener;
        updateMenuButton();
    }

    public void setActionNotify(OnIssueActionNotify notify) {
        actionNotify = notify;
    }

    public void hideIssueMenu() {
        isMenuHidden = true;
        updateMenuButton();
    }

    /** Re-reads the issue's state (Issue.updateStates may compute what is downloaded in the background). */
    public void update() {
        // Menu visibility depends only on the issue, the listener and the hide flag, so it is
        // refreshed before any download checks.
        updateMenuButton();
        if (issue == null) {
            show(false, false, false, -1);
            return;
        }

        final DownloadManager downloadManager = DownloadManager.getInstance(getContext());
        // An active download takes precedence over access and loaded state, so cancel and progress
        // stay visible for its whole run.
        if (downloadManager.isIssueDownloadActive(issue)) {
            show(false, false, false, downloadManager.getIssueProgress(issue));
        } else if (!issue.isAccessible()) {
            show(false, false, true, -1);
        } else {
            // The answer arrives in loadingStateReady, possibly later. Until then the buttons keep
            // their previous visibility.
            issue.updateStates(getContext(), this);
        }
    }

    @Override
    public void loadingStateReady(Issue issue, Issue.LoadingState loadingState) {
        // A result for an issue that was replaced in the meantime is dropped.
        if (issue != this.issue) return;

        final DownloadManager downloadManager = DownloadManager.getInstance(getContext());
        // Checked again because a download may have started while the loading state was being
        // computed.
        if (downloadManager.isIssueDownloadActive(issue)) {
            show(false, false, false, downloadManager.getIssueProgress(issue));
            return;
        }
        final boolean isComplete = loadingState == Issue.LoadingState.COMPLETE;
        // COMPLETE shows read only. Otherwise load is offered, and read is offered too once
        // anything is downloaded, so a half-downloaded issue shows both.
        show(!isComplete, isComplete || !issue.isNothingDownloaded(), false, -1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the bus from holding and updating a view that is off
        // screen.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnProgressOngoing event) {
        // Events are matched by issue id, so a different Issue instance for the same issue still
        // counts.
        if (isOwnIssue(event.getIssue())) {
            show(false, false, false, event.getPercent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnProgressCompleted event) {
        if (isOwnIssue(event.getIssue())) {
            // Drops the cached loading state so that update computes it afresh instead of reusing
            // the value from before the download or deletion.
            issue.invalidateLoadingState();
            update();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnIssueDeleted event) {
        if (isOwnIssue(event.getIssue())) {
            issue.invalidateLoadingState();
            update();
        }
    }

    private void onLoadClick() {
        Timber.d("Load issue %s", issue.getId());
        // The update call right after this redraws with cancel and progress if DownloadManager
        // already reports the download as active.
        DownloadManager.getInstance(getContext()).startDownload(issue);
        if (actionNotify != null) actionNotify.onLoadIssueNotify();
        update();
    }

    private void onReadClick() {
        getContext().startActivity(PaneViewActivity.createIntent(getContext(), issue.getId()));
        if (actionNotify != null) actionNotify.onReadIssueNotify();
    }

    private void onBuyClick() {
        // Buying needs a FragmentActivity. Without one the click does nothing and no notification
        // is sent.
        final FragmentActivity activity = findActivity(getContext());
        if (activity == null) return;
        Utils.startBuyIssueActivity(activity, issue);
        if (actionNotify != null) actionNotify.onBuyIssueNotify();
    }

    private void onAboClick() {
        final FragmentActivity activity = findActivity(getContext());
        if (activity != null) {
            // The dialog is shown under the tag "abo" in the activity's fragment manager, and no
            // action notification follows.
            AboDialog.newInstance(issue).show(activity.getSupportFragmentManager(), "abo");
        }
    }

    private void onCancelClick() {
        // The update call afterwards replaces cancel and progress with the buttons the issue's
        // state allows.
        DownloadManager.getInstance(getContext()).cancelDownload(issue);
        if (actionNotify != null) actionNotify.onCancelDownloadNotify();
        update();
    }

    /** @param progressFraction the download progress 0..1, or a negative value when no download runs */
    private void show(boolean load, boolean read, boolean buy, float progressFraction) {
        // Any negative value, such as -1, means no download, while 0 already counts as a running
        // download.
        final boolean isDownloading = progressFraction >= 0;
        loadButton.setVisibility(load ? VISIBLE : GONE);
        readButton.setVisibility(read ? VISIBLE : GONE);
        buyButton.setVisibility(buy ? VISIBLE : GONE);
        // Buy and subscription always appear and disappear together.
        aboButton.setVisibility(buy ? VISIBLE : GONE);
        cancelButton.setVisibility(isDownloading ? VISIBLE : GONE);
        progress.setVisibility(isDownloading ? VISIBLE : GONE);
        // The spacer takes the place of cancel and progress whenever no download is shown.
        space.setVisibility(isDownloading ? GONE : VISIBLE);
        if (isDownloading) {
            // For example, 0.25 puts 25 on the progress bar.
            progress.setProgress(Math.round(progressFraction * 100));
        }
    }

    private void updateMenuButton() {
        // Shown only with a listener, an issue and no earlier hideIssueMenu call.
        menuButton.setVisibility(menuListener != null && !isMenuHidden && issue != null ? VISIBLE : GONE);
    }

    private boolean isOwnIssue(Issue other) {
        return issue != null && other != null && issue.getId().equals(other.getId());
    }

    /** The activity behind a view's context, which may be wrapped (e.g. by a dialog's theme). */
    @Nullable
    static FragmentActivity findActivity(Context context) {
        // Unwraps ContextWrapper layers until it reaches a FragmentActivity or a context that is
        // not a wrapper. The application context therefore gives null.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof FragmentActivity ? (FragmentActivity) context : null;
    }
}
