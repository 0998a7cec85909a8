/*
 * Shows a bottom sheet for one issue with its download progress, used and missing storage, and
 * buttons to load or delete videos, delete the issue or request a DVD. setIssue stores the issue
 * id in the arguments so that onCreate can look the issue up again after recreation. updateDialog
 * asks the issue for its loading states, loadingStateReady sets button visibility, and it then
 * loads metadata from cache on a new thread or through an async event. onIssueMetaLoaded measures
 * files off the main thread and posts text updates to the main looper, while bus events for this
 * issue refresh progress and buttons.
 */
package heise.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.RequestDvdActivity;
import heise.content.ContentManager;
import heise.content.DownloadManager;
import heise.content.URIUtils;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Video;
import heise.utils.Event;
import heise.utils.FileUtils;
import heise.utils.NetworkStatus;
import heise.utils.Preferences;
import heise.view.IssueActionButtons;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class IssueInfoDialog extends BottomSheetDialogFragment implements Issue.LoadingStateCalculationCallback, IssueActionButtons.OnIssueActionNotify {

	@BindView(R.id.info_issue_delete)      Button                 deleteIssueButton;
	@BindView(R.id.info_video_load)        Button                 loadVideoButton;
	@BindView(R.id.info_video_delete)      Button                 deleteVideoButton;
	@BindView(R.id.info_title)             TextView               title;
	@BindView(R.id.info_missing_space)     TextView               missingSpace;
	@BindView(R.id.info_used_space)        TextView               usedSpace;
	@BindView(R.id.info_progress)          CircularProgressBar    progress;
	@BindView(R.id.info_progress_indicator)TextView               progressIndicator;
	@BindView(R.id.info_loading_view)      RelativeLayout         loadingView;
	@BindView(R.id.info_loading_view_text) TextView               loadingText;
	@BindView(R.id.info_loading_view_progress) CircularProgressView loadingProgress;
	@BindView(R.id.info_dvd_link)          Button                 dvdButton;
	@BindView(R.id.info_buttons)           IssueActionButtons     buttons;

	@BindDimen(R.dimen.kiosk_content_padding) int contentPadding;
	@BindDimen(R.dimen.kiosk_content_padding_relevance_threshold) int contentPaddingThreshold;


	/**
	 * issue is set by setIssue before showing or restored in onCreate. issueMeta keeps metadata
	 * from a successful load, so later calls to loadIssueMeta skip the content manager.
	 */
	Issue        issue;
	IssueMeta    issueMeta;

	private ContentManager contentManager;
	private DownloadManager downloadManager;
	/**
	 * Kept as a field so that fadeProgressBar can cancel a running fade before it starts a new
	 * one.
	 */
	private AnimatorSet progressAnimator = new AnimatorSet();
	private HeiseApplication application;


	/**
	 * Byte counts set in onIssueMetaLoaded. missingVideoSize feeds the video download
	 * confirmation, so it reads 0 until metadata has been processed.
	 */
	private long videoSize;
	private long missingVideoSize;
	private long missingTotalSize;
	private long totalSize;

	private static final int FADE_DURATION = 1000;
	/**
	 * Multiplies the issue's reported HTML size to compare it with bytes on disk; for example, a
	 * reported 10 becomes 8500.
	 */
	public static final int HEISE_KB_CONVERT_FACTOR = 850;
	private static final String ARG_ISSUE_ID = "issueId";


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The superclass dialog is kept so the bottom sheet behaviour stays in place. The content
		// view must be set before binding, because the views are looked up in it.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		View view = View.inflate(getContext(), R.layout.dialog_issue_info, null);
		dialog.setContentView(view);
		ButterKnife.bind(this, view);

		// The texts show 0 MB as a placeholder until onIssueMetaLoaded computes the real sizes.
		float megaByte = 0.0f;
		String megaByteText = getString(R.string.info_space_in_mb, megaByte);
		title.setText(issue.getFailsafeLongTitle());
		missingSpace.setText(getString(R.string.info_missing_space, megaByteText));
		usedSpace.setText(issue.hasVideos() ? getString(R.string.info_used_space, megaByteText, megaByteText) : getString(R.string.info_used_space_no_videos, megaByteText));

		buttons.hideIssueMenu();
		buttons.setActionNotify(this);

		// Reopening the sheet during a running download shows the current percentage at once
		// instead of waiting for the next progress event.
		if (downloadManager.isIssueDownloadActive(issue)) {
			updateProgress(downloadManager.getIssueProgress(issue));
			fadeProgressBar(1.0f);
		}

		updateDialog();

		// After setContentView, the view's parent is the sheet container inside a
		// CoordinatorLayout, so its layout params carry the sheet's behaviour.
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)((View)(view.getParent())).getLayoutParams();
		adjustMarginToContentPadding(layoutParams);
		setBottomSheetCallback(layoutParams);
		return dialog;
	}

	/**
	 * Uses the content padding as horizontal margin once it exceeds the relevance threshold.
	 */
	private void adjustMarginToContentPadding(CoordinatorLayout.LayoutParams layoutParams) {
		if (contentPadding > contentPaddingThreshold) {
			layoutParams.leftMargin = contentPadding;
			layoutParams.rightMargin = contentPadding;
		}
	}

	private void setBottomSheetCallback(CoordinatorLayout.LayoutParams layoutParams) {
		final CoordinatorLayout.Behavior<?> behavior = layoutParams.getBehavior();
		// Dragging the sheet fully down hides it, and the callback then dismisses the fragment
		// too.
		if (behavior != null && behavior instanceof BottomSheetBehavior) {
			((BottomSheetBehavior)behavior).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
				@Override
				public void onStateChanged(View bottomSheet, int newState) {
					if (newState == BottomSheetBehavior.STATE_HIDDEN) {
						dismiss();
					}
				}

				@Override
				public void onSlide(View bottomSheet, float slideOffset) {
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here pairs with unregistering in onDestroy, so events arrive for the
		// fragment's whole lifetime.
		EventBus.getDefault().register(this);
		Timber.d("Lifecycle: onCreate");

		contentManager = ContentManager.getInstance(getContext());
		downloadManager = DownloadManager.getInstance(getContext());
		application = (HeiseApplication)getContext().getApplicationContext();

		// Recreated by the framework without setIssue: the issue is found by its id, and a sheet
		// whose issue is not loaded closes.
		if (issue == null) {
			issue = application.tryGetIssue(requireArguments().getString(ARG_ISSUE_ID));
			if (issue == null) {
				// Turning off showsDialog before dismiss keeps the fragment from building a dialog
				// around an issue that could not be found.
				setShowsDialog(false);
				dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		Timber.d("Lifecycle: onDestroy");
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Event.OnIssueDeleted event) {
		// The bus delivers events for every issue, so each handler ignores those whose issue is
		// not equal to this one.
		if (!event.getIssue().equals(issue)) {
			return;
		}

		updateDialog();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Event.OnProgressOngoing event) {
		if (!event.getIssue().equals(issue)) {
			return;
		}
		updateProgress(event.getPercent());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Event.OnProgressCompleted event) {
		if (!event.getIssue().equals(issue)) {
			return;
		}
		// The bar is reset and faded out, and updateDialog re-enables the buttons now that no
		// download is active.
		progress.setProgressWithAnimation(0.0f);
		fadeProgressBar(0.0f);
		updateDialog();
	}

	@OnClick(R.id.info_video_load)
	public void onVideoLoadClick() {
		// Without a data connection only a toast appears. Otherwise the confirmation names the
		// missing video bytes measured from metadata.
		if(NetworkStatus.hasDataConnection(getContext())) {
			final String message = getString(R.string.info_confirm_download_video, formatBytes(missingVideoSize));

			new AlertDialog.Builder(getActivity(), R.style.app_Dialog)
					.setTitle(R.string.info_videos_load)
					.setMessage(message)
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						// The buttons stay disabled until OnProgressCompleted for this issue runs
						// updateDialog again.
						disableButtons();
						updateProgress(0.0f);
						fadeProgressBar(1.0f);
						downloadManager.startVideoDownload(issue);
					})
					.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
					.create().show();

		} else {
				Toast.makeText(getContext(), R.string.info_error_no_connection, Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.info_video_delete)
	public void onVideoDeleteClick() {
		new AlertDialog.Builder(getActivity(), R.style.app_Dialog)
				.setTitle(R.string.info_videos_delete)
				.setMessage(R.string.info_confirm_delete_video)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					disableButtons();
					// Video deletion and issue deletion differ only in the flag passed to
					// deleteIssue. The sheet refreshes when OnIssueDeleted arrives for this issue.
					contentManager.deleteIssue(issue, true);
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
				.create().show();
	}

	@OnClick(R.id.info_issue_delete)
	public void onIssueDeleteClick() {
		new AlertDialog.Builder(getActivity(), R.style.app_Dialog)
				.setTitle(R.string.info_issue_delete)
				.setMessage(R.string.info_confirm_delete)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					disableButtons();
					contentManager.deleteIssue(issue, false);
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
				.create().show();
	}

	@OnClick(R.id.info_dvd_link)
	public void onRequestDvdLinkClick() {
		// Only the issue id is handed to the DVD request screen.
		startActivity(RequestDvdActivity.createIntent(getContext(), issue.getId()));
	}

	/**
	 * User notification that loading has just started.
	 */
	@Override
	public void onLoadIssueNotify() {
		// Called by the action buttons when a download starts. It prepares the sheet like a video
		// load, but starting the download is left to the caller.
		disableButtons();
		updateProgress(0.0f);
		fadeProgressBar(1.0f);
	}

	@Override
	public void onReadIssueNotify() {

	}

	@Override
	public void onBuyIssueNotify() {

	}

	@Override
	public void onCancelDownloadNotify() {

	}

	/**
	 * Puts the sheet into its loading state and hides both size texts until onIssueMetaLoaded
	 * shows them again. While a download for the issue runs, all three action buttons are
	 * disabled.
	 */
	private void updateDialog() {
		loadingView.setVisibility(View.VISIBLE);
		loadingProgress.startAnimation();
		usedSpace.setVisibility(View.INVISIBLE);
		missingSpace.setVisibility(View.INVISIBLE);

		loadVideoButton.setEnabled(!downloadManager.isIssueDownloadActive(issue));
		deleteVideoButton.setEnabled(!downloadManager.isIssueDownloadActive(issue));
		deleteIssueButton.setEnabled(!downloadManager.isIssueDownloadActive(issue));

		dvdButton.setVisibility(issue.hasIsoImage() ? View.VISIBLE : View.GONE);

		// Issues without videos lose both video buttons here already; loadingStateReady repeats
		// that decision once states are known.
		if(!issue.hasVideos()) {
			loadVideoButton.setVisibility(View.GONE);
			deleteVideoButton.setVisibility(View.GONE);
		}

		// Reports back through loadingStateReady, with this fragment as the callback.
		issue.updateStates(getContext(), this);
	}

	@Override /* Issue.LoadingStateCalculationCallback */
	public void loadingStateReady(Issue issue, Issue.LoadingState issueLoadingState) {
		buttons.setIssue(issue);

		// A COMPLETE video state hides the load button, NOTHING hides the delete button, and any
		// other state shows both.
		Issue.LoadingState loadingState = issue.getLoadingStateVideo();
		loadVideoButton.setVisibility(issue.hasVideos() && loadingState != Issue.LoadingState.COMPLETE ? View.VISIBLE : View.GONE);
		deleteVideoButton.setVisibility(issue.hasVideos() && loadingState != Issue.LoadingState.NOTHING ? View.VISIBLE : View.GONE);
		deleteIssueButton.setVisibility(issue.isNothingDownloaded() ? View.GONE : View.VISIBLE);

		loadIssueMeta();
	}

	protected void loadIssueMeta() {
		// Metadata is requested from the content manager only when none is kept here and none is
		// cached, and the result then arrives as OnIssueMetaLoaded. Otherwise the kept or cached
		// metadata goes to onIssueMetaLoaded on a new thread, because that method walks
		// directories.
		if (issueMeta == null && !contentManager.isIssueMetaCached(issue)) {
			contentManager.loadIssueMeta(issue);
		} else {
			new Thread(() -> onIssueMetaLoaded(issueMeta == null ? contentManager.getIssueMeta(issue) : issueMeta)).start();
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEvent(Event.OnIssueMetaLoaded event) {
		if (!event.getIssue().equals(issue)) {
			return;
		}

		if (event.isSuccess()) {
			issueMeta = event.getValue();
			onIssueMetaLoaded(event.getValue());
		} else {
			onIssueMetaFailed();
		}
	}

	private void onIssueMetaLoaded(IssueMeta issueMeta) {
		// A detached fragment has no context, and without metadata there is nothing to measure, so
		// both cases leave the loading view as it is.
		if (null == getContext() || null == issueMeta) {
			return;
		}
		Preferences preferences = Preferences.getInstance();
		long htmlSize = getFileSizeFromAllStorages(URIUtils.getHtmlDirectory(issue));
		Timber.d("HtmlSize: %d - %d",htmlSize, this.issue.getHtmlSize());
		// Negative differences clamp to 0. For example, a reported 10 expects 8500 bytes, so 3000
		// bytes on disk leaves 5500 missing.
		long missingHtmlSize = Math.max(this.issue.getHtmlSize() * HEISE_KB_CONVERT_FACTOR - htmlSize, 0);
		Timber.d("missingHtmlSize: %d",missingHtmlSize);
		long pdfSize = getFileSizeFromAllStorages(URIUtils.getPdfDirectory(issue));
		Timber.d("PdfSize: %d - %d",pdfSize, this.issue.getPdfSize());
		// The PDF counts as all or nothing: any bytes in its directory mean nothing is missing.
		// Otherwise the reported size is multiplied by 1024, so 2000 becomes 2048000.
		long missingPdfSize = pdfSize > 0 ? 0 : this.issue.getPdfSize() * 1024;
		Timber.d("missingPdfSize: %d",missingPdfSize);
		videoSize = getFileSizeFromAllStorages(URIUtils.getVideoDirectory(issue));
		missingVideoSize = getMissingVideosSize(issueMeta); // sums the sizes of all videos not found on any storage
		// The whole issue directory is measured, so totalSize includes the HTML, PDF and video
		// bytes measured above.
		totalSize = getFileSizeFromAllStorages(URIUtils.getIssueDirectory(issue));

		// For example, a non-HTML5 issue always counts its missing PDF bytes and never its HTML
		// bytes. An HTML5 issue adds the PDF bytes only when the PDF preference is on.
		missingTotalSize =
				(preferences.downloadHtml() && this.issue.isHtml5() ? missingHtmlSize : 0) // if HTML should be downloaded and available, take missing HTML size
						+ (preferences.downloadPdf() || !this.issue.isHtml5() ? missingPdfSize : 0) // if PDF should be downloaded or no HTML available, take missing PDF size;
						+ (preferences.downloadVideo() && this.issue.hasVideos() ? missingVideoSize : 0); // if we have videos to download, add missing videos size
		
		Timber.d("missingTotalSize: %d",missingTotalSize);
			// Views are touched only on the main thread. isAdded is checked because the fragment
			// may have been removed before the posted block runs.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (!isAdded()) {
					return;
				}
				loadingView.setVisibility(View.GONE);
				loadingProgress.stopAnimation();
				// The missing-space line stays hidden once the issue download is complete, but it
				// keeps its layout space.
				missingSpace.setVisibility(issue.isIssueDownloadComplete() ? View.INVISIBLE : View.VISIBLE);
				missingSpace.setText(getString(R.string.info_missing_space, formatBytes(missingTotalSize)));

				usedSpace.setVisibility(View.VISIBLE);
				usedSpace.setText(issue.hasVideos() ? getString(R.string.info_used_space, formatBytes(totalSize), formatBytes(videoSize)) : getString(R.string.info_used_space_no_videos, formatBytes(totalSize)));
			});
	}

	private void onIssueMetaFailed() {
		// On failure the loading view stays visible; it shows an error text and its spinner is
		// hidden.
		new Handler(Looper.getMainLooper()).post(() -> {
			loadingText.setText(R.string.info_loading_error);
			loadingProgress.setVisibility(View.GONE);
			loadingProgress.stopAnimation();
		});
	}

	/**
	 * Set issues needed to display the info dialog
	 */
	public void setIssue(Issue issue) {
		// Must be called before the sheet is shown, because onCreate and onCreateDialog read the
		// issue.
		this.issue = issue;
		// Kept in the arguments, so that a sheet the framework recreates finds its issue again.
		Bundle arguments = new Bundle();
		arguments.putString(ARG_ISSUE_ID, issue.getId());
		setArguments(arguments);
	}

	public Issue getIssue() {
		return issue;
	}

	private void updateProgress(float progressValue) {
		// progressValue is a fraction; for example, 0.456 becomes 46 percent for the bar and the
		// label.
		int progressPercent = Math.round(progressValue * 100);
		progress.setProgressWithAnimation(progressPercent, 100);
		progressIndicator.setText(getString(R.string.info_progress_percent, progressPercent));
	}

	/**
	 * Sums the size of a file or directory over all mounted external storages.
	 * @param fileName path relative to each storage directory
	 * @return the total size in bytes
	 */
	private long getFileSizeFromAllStorages(String fileName) {
		// An empty path yields 0 without touching storage.
		if (TextUtils.isEmpty(fileName)) {
			return 0;
		}
		long totalSize = 0;
		// The same relative path is summed over every external files directory, skipping unmounted
		// storages and absent paths, so content spread over several storages is counted in full.
		for (File storageDirectory : FileUtils.getExternalFilesDirs(application)) {
			File file = new File(storageDirectory, fileName);
			if (FileUtils.isExternalStorageMounted(storageDirectory) && file.exists()) {
				totalSize += getFileSize(file);
			}
		}
		return totalSize;
	}

	private long getFileSize(File file) {
		long size = 0;
		if (file == null || !file.exists()) {
			return size;
		}
		if (!file.isDirectory()) {
			size = file.length();
			return size;
		}
		// A breadth-first walk with a queue instead of recursion. Each child's length is added,
		// whether file or directory, and directories are queued; a directory that lists no
		// children (null or empty) adds nothing.
		List<File> dirs = new LinkedList<>();
		dirs.add(file);
		while (!dirs.isEmpty()) {
			File dir = dirs.remove(0);
			if (!dir.exists()) {
				continue;
			}
			File[] listFiles = dir.listFiles();
			if (listFiles == null || listFiles.length == 0) {
				continue;
			}
			for (File child : listFiles) {
				size += child.length();
				if (child.isDirectory()) {
						dirs.add(child);
				}
			}
		}
		return size;
	}

	private long getMissingVideosSize(IssueMeta issueMeta) {
		long size = 0;
		// Only videos whose file the content manager cannot find add their size from the metadata.
		for (Video video : issueMeta.getVideos()) {
			if (contentManager.tryFindFile(URIUtils.getVideoFilename(issue, video)) == null) {
				size += video.getSize();
			}
		}
		return size;
	}

	/**
	 * Disables all buttons.
	 */
	private void disableButtons() {
		// Nothing here re-enables the buttons; updateDialog does that once no download for the
		// issue is active.
		loadVideoButton.setEnabled(false);
		deleteIssueButton.setEnabled(false);
		deleteVideoButton.setEnabled(false);

	}

	/**
	 * Fades progress bar from or into visibility.
     */
	private void fadeProgressBar(float endValue) {
		// Reaching the target alpha ends the call early, so repeated calls do not restart a
		// finished fade.
		if (progress.getAlpha() == endValue) {
			return;
		}

		ValueAnimator fadeBar = ObjectAnimator.ofFloat(progress, "alpha", progress.getAlpha(), endValue);

		fadeBar.setDuration(FADE_DURATION);
		ValueAnimator fadeText = ObjectAnimator.ofFloat(progressIndicator, "alpha", progressIndicator.getAlpha(), endValue);
		fadeText.setDuration(FADE_DURATION);

		// The running set is cancelled and replaced, because the old set still holds animators
		// that start from stale alpha values.
		progressAnimator.cancel();
		progressAnimator = new AnimatorSet();
		progressAnimator.playTogether(fadeBar, fadeText);
		progressAnimator.start();
	}

	private String formatBytes(long bytes) {
		// Bytes are divided as a float by 1048576; for example, 5242880 bytes give 5.0 for the MB
		// string.
		float megaByte = 1024*1024;
		return getString(R.string.info_space_in_mb, bytes/megaByte);
	}
}
