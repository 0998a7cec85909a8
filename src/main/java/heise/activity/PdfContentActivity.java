/*
 * Shows one issue's PDF. The issue id comes from a VIEW intent's query or from an extra, and once
 * the app is initialized the activity loads issue metadata, picks the start page, then loads the
 * PDF file. Issues without a token are sent to a pane view proxy instead. The downloaded file is
 * opened with a password derived from the issue and product ids, page sizes are measured on a
 * background OpenTask, and only then does the view open the document and jump to the page. Page
 * changes update currentPage and currentPageNumber, which drive bookmarks, sharing, tracking, the
 * saved reading position and the page returned on back and up.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.dao.DbBookmark;
import heise.dialog.BookmarkDialog;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Page;
import heise.tracking.TrackingController;
import heise.utils.BookmarkManager;
import heise.utils.Event;
import heise.utils.Lock;
import heise.utils.ShareUtils;
import heise.utils.TrackingInfo;
import heise.view.PdfLayoutView;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * show PDF files
 */
public class PdfContentActivity extends BasicContentActivity
	implements BasicContentActivity.OnIssueMetaCallback, BasicContentActivity.OnPdfCallback, PdfLayoutView.OnPdfLayoutListener,
	BookmarkDialog.OnBookmarkDialogListener, Lock.OnLockChangedListener {

	/**
	 * Query parameter names read from ACTION_VIEW URIs: the issue id in onCreate and the printed
	 * page number in onIssueMetaLoaded.
	 */
	private static final String QUERY_ISSUEID = "issueid";
	private static final String QUERY_PAGEID = "pageid";

	/**
	 * Milliseconds between the PDF becoming visible and the app bar collapsing on its own.
	 */
	private static final int APP_BAR_AUTOHIDE_DELAY = 4000;

	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.appbar)
	AppBarLayout appBarLayout;
	/**
	 * Zero-based index into the metadata page list, while currentPageNumber is the printed page
	 * number; -1 means no page has been chosen yet, so onIssueMetaLoaded picks the start page only
	 * once and a later metadata load keeps the current position.
	 */
	int currentPage = -1;
	int currentPageNumber = -1;
	@BindView(R.id.pdf_view)
	PdfLayoutView pdfView;
	private String issueId;
	private Issue issue;
	private IssueMeta issueMeta;
	/**
	 * Held by the activity from a successful Open until onDestroy; once OpenTask exists, the task
	 * keeps its own reference and closes it if cancelled.
	 */
	private Document document;
	private OpenTask openTask;
	private MenuItem menuBookmarkAdd;
	/**
	 * The collapsed state is tracked here rather than read from the AppBarLayout, so
	 * toggleActionBar and onBackPressed depend on every change going through toggleActionBar.
	 */
	private boolean isAppBarCollapsed;
	private Handler appBarHandler = new Handler();
	/**
	 * Posted once loading finishes so the app bar collapses after the delay; a blank tap removes
	 * it so the bar isn't toggled a second time.
	 */
	private Runnable appBarRunnable = this::toggleActionBar;
	private MenuItem menuToc;
	private MenuItem menuViewingMode;
	private MenuItem menuShare;

	/**
	 * The "issueId" and "page" extras are read back in onCreate and onIssueMetaLoaded when the
	 * intent is not ACTION_VIEW.
	 */
	public static Intent createIntent(Context context, String issueId, int pageNumber) {
		Intent intent = new Intent(context, PdfContentActivity.class);
		intent.putExtra("issueId", issueId);
		intent.putExtra("page", pageNumber);

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_content);

		//	add loading UI once
		addLoadingView();
		// Determinate because onDownloadProgress feeds it download percentages; the lock listener
		// hides the PDF view while loading is shown.
		loadingView.setIndeterminate(false);
		loadingView.setOnLoadingLockChangedListener(this);

		ButterKnife.bind(this);
		initActionBar(toolbar);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			Uri data = intent.getData();
			if (data != null) {
				issueId = data.getQueryParameter(QUERY_ISSUEID);
			}
		} else {
			issueId = intent.getStringExtra("issueId");
		}

		// Without an issue id there is nothing to show, so the activity closes at once.
		if (TextUtils.isEmpty(issueId)) {
			finish();
			return;
		}

		// If the app is still initializing, the OnAppInitialized event runs the same path later.
		if (application.isInitialized()) {
			onAppInitialized();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracks the page again on every start once one is known, such as when returning from the
		// TOC or search; posting defers the call until after onStart returns.
		if (issue != null && currentPageNumber > -1) {
			new Handler().post(() -> TrackingController.track(TrackingInfo.trackPdfPageView(issue, currentPageNumber)));
		}
	}

	@Override
	public void onDestroy() {
		if (null != document) {
			// The view lets go of the document before it is closed.
			pdfView.closePdf();
			// A task still pending or running closes the document itself once its work is done.
			if (openTask == null || !openTask.cancel(false)) document.Close();
			document = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLock() {
		pdfView.setVisibility(View.GONE);
	}

	@Override
	public void onUnlock() {
		pdfView.setVisibility(View.VISIBLE);
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Event.OnAppInitialized onAppInitialized) {
		super.onEvent(onAppInitialized);
		if (onAppInitialized.isSuccess()) {
			onAppInitialized();
		}
	}

	private void onAppInitialized() {
		setLoadingMessage(getString(R.string.content_loading_progress));
		setLoading(true);

		final Issue realIssue;
		// An unknown issue ends the activity with a toast; otherwise the loading UI stays up
		// through metadata and PDF loading until OpenTask finishes or an error replaces it.
		if (null == (realIssue = application.tryGetIssue(issueId))) {
			Toast.makeText(PdfContentActivity.this, R.string.content_unknown_issue_error, Toast.LENGTH_LONG).show();
			finish();
		} else {
			issue = realIssue;
			setActionBarTitle(realIssue.getFailsafeLongTitle());
			//  first load issue meta data
			loadIssueMeta(realIssue, this);
		}
	}

	@Override
	public void onIssueMetaLoaded(final Issue realIssue, final IssueMeta issueMeta) {

		// Prepare variables for loadPdf()
		this.issue = realIssue;
		this.issueMeta = issueMeta;

		// set the target page (either from intent extra, or intent uri)
		if (currentPage == -1 && getIntent() != null) {
			String action = getIntent().getAction();
			if (action != null && action.equals(Intent.ACTION_VIEW)) {
				Uri data = getIntent().getData();
				String pageId = null;
				if (data != null) {
					pageId = Strings.emptyToNull(data.getQueryParameter(QUERY_PAGEID));
				}
				currentPageNumber = (pageId != null) ? MoreObjects.firstNonNull(Ints.tryParse(pageId), 1) : 1;
			} else {
				currentPageNumber = getIntent().getIntExtra("page", 1);
			}

			currentPage = (currentPageNumber > 0) ? issueMeta.getPageIndex(currentPageNumber) : 0;
		}

		// Issues without a token never load a PDF: the page number is forwarded to the proxy and
		// this activity finishes.
		if (!realIssue.hasToken()) {
			Intent redirectIntent = createPaneViewProxyIntent(issueId, currentPageNumber);
			startActivity(redirectIntent);
			finish();

			return;
		}

		//  second load PDF
		realIssue.setViewMode(Issue.VIEW_MODE_PDF);

		// The PDF library must be initialized before loadPdf leads to Document.Open in
		// onPdfLoaded.
		Global.Init(this, 0, "Example Publisher GmbH", "licensee@mail.example",
				"YOUR-PDF-LICENSE-KEY");

		// Registered before loading so page changes and blank taps from the view reach this
		// activity.
		pdfView.setOnPdfLayoutListener(this);
		loadPdf(realIssue, this);
		enableMenuEntries();
	}


	@Override
	public void onIssueMetaError(Issue realIssue) {
		// retry loading the issue meta data
		setLoadingError(getString(R.string.content_loading_error), view -> {
			// Turning loading off and on replaces the error UI with a fresh loading UI before the
			// retry.
			setLoading(false);
			setLoading(true);
			loadIssueMeta(realIssue, this);
		});
	}

	@Override
	public void onPdfLoaded(Issue issue) {
		// Both the file and its password are needed; if either is missing the activity just
		// finishes, and a non-zero Open result is shown as an error code in the toast.
		File pdf = contentManager.tryFindFile(URIUtils.getPdfFilename(issue));
		String pwd = generatePassword(issue);

		if (pdf != null && pwd != null) {
			document = new Document();

			int ret = document.Open(pdf.getPath(), pwd);
			if (ret != 0) {
				document.Close();
				document = null;
				Toast.makeText(PdfContentActivity.this, getString(R.string.pdfcontent_open_error, ret), Toast.LENGTH_LONG).show();
				finish();
			} else {
				// Page sizes are measured off the main thread; the view only receives the document
				// in OpenTask.onPostExecute.
				openTask = new OpenTask();
				openTask.execute();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onPdfError(Issue issue) {
		// retry loading the PDF
		setLoadingError(getString(R.string.pdfcontent_loading_error), view -> {
			setLoading(false);
			setLoading(true);
			loadPdf(issue, this);
		});
	}

	@Override
	public void onDownloadProgress(int i) {
		loadingView.setProgress(i);
	}

	@Override
	public void onPdfPageChanged(int page) {
		// Maps the view's page index to its printed number via the metadata, falling back to 1
		// when no page model is found, and tracks that number.
		this.currentPage = page;
		Page pageModel = getPageModel(page);
		int pageNumber = (pageModel != null) ? pageModel.getPageNumber() : 1;
		currentPageNumber = pageNumber;
		TrackingController.track(TrackingInfo.trackPdfPageView(issue, pageNumber));
	}

	@Override
	public void onPdfBlankClick() {
		// Cancels the pending auto-hide so it does not undo the manual toggle.
		appBarHandler.removeCallbacks(appBarRunnable);
		toggleActionBar();
	}

	protected void toggleActionBar() {
		if (isAppBarCollapsed) {
			appBarLayout.setExpanded(true, true);
			isAppBarCollapsed = false;
		} else {
			appBarLayout.setExpanded(false, true);
			isAppBarCollapsed = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the page on every pause so leaving the screen keeps the reading position.
		storeReadingPosition();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pdf_content_activity, menu);
		menuToc = menu.findItem(R.id.menu_toc);
		menuBookmarkAdd = menu.findItem(R.id.menu_bookmark_add);
		menuViewingMode = menu.findItem(R.id.menu_view_mode);
		menuShare = menu.findItem(R.id.menu_share);

		// The menu may be created before or after metadata loads, so both paths call
		// enableMenuEntries, which acts only once both exist.
		enableMenuEntries();

		return true;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up is ignored until the app is initialized; the parent receives the issue and a
				// page number of at least 1 so it can open at the same page.
				if (!application.isInitialized()) return true;
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (upIntent != null) {
					upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					upIntent.putExtra("issueId", issueId);
					upIntent.putExtra("page", currentPageNumber > 0 ? currentPageNumber : 1);
					navigateUp(upIntent);
				}
				return true;
			case R.id.menu_search:
				startActivityForResult(SearchActivity.createIntent(this, issueId), 3);
				return true;
			case R.id.menu_toc:
				startActivityForResult(TocActivity.createIntent(this, issue.getId(), currentPageNumber), 1);
				return true;
			case R.id.menu_bookmarks:
				startActivityForResult(BookmarkActivity.createIntent(this, true), 2);
				return true;
			case R.id.menu_bookmark_add:
				showAddBookmarkDialog();
				return true;
			case R.id.menu_share:
				launchShareIntent();
				return true;
			case R.id.menu_view_mode:
				// Switches to the HTML view at the container that corresponds to the current
				// printed page.
				startActivityForResult(createHtmlContentActivityIntent(issue.getId(), issueMeta.getCorrespondingContainerId(currentPageNumber)),
					4);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showAddBookmarkDialog() {
		FragmentManager manager = getSupportFragmentManager();

		// No page model exists before metadata loads, so the dialog is not shown then.
		Page pageModel = getPageModel(currentPage);
		if (null == pageModel) return;

		// The dialog receives the articles found on the current printed page.
		BookmarkDialog dialog = BookmarkDialog.newInstance(issue, pageModel, issueMeta.getArticles(pageModel.getPageNumber()));
		dialog.show(manager, "bookmark_dialog");
	}

	private void launchShareIntent() {
		Page pageModel = getPageModel(currentPage);
		if (null == pageModel) return;

		startActivity(Intent.createChooser(ShareUtils.getShareIntent(this, issue, issueMeta.getArticles(pageModel.getPageNumber())), null));
	}

	@Override
	public void onBookmarkChange(DbBookmark bookmark) {
		// Stores the bookmark locally, then syncs it.
		BookmarkManager bookmarkManager = BookmarkManager.getInstance(this);
		bookmarkManager.addBookmark(bookmark);
		bookmarkManager.sync();

		Snackbar.make(pdfView, R.string.bookmark_dialog_success, Snackbar.LENGTH_SHORT).show();
	}

	@Override
	public void onBookmarkDelete(DbBookmark bookmark) {
	}

	@Override
	public void onBackPressed() {
		if (!application.isInitialized()) return;
		// With the bar collapsed, back first expands it; otherwise the current page (at least 1)
		// is returned as the result.
		if (isAppBarCollapsed) {
			toggleActionBar();
		} else {
			Intent result = new Intent();
			result.putExtra("page", currentPageNumber > 0 ? currentPageNumber : 1);
			setResult(RESULT_OK, result);
			super.onBackPressed();
		}
	}

	private void enableMenuEntries() {
		if (issueMeta != null && this.menuToc != null) {
			this.menuToc.setVisible(true).setEnabled(true);
			this.menuBookmarkAdd.setVisible(true).setEnabled(true);
			// The view mode entry is only visible for issues that have an HTML5 version.
			this.menuViewingMode.setVisible(issue.isHtml5()).setEnabled(true);
			this.menuShare.setVisible(true).setEnabled(true);
		}
	}

	/**
	 * derives the PDF password from issue id and (mapped) product id as MD5 hex string
	 */
	private String generatePassword(Issue realIssue) {
		try {
			String productid = realIssue.getProductId();
			if (productid.startsWith("de.heise.mc_"))
				productid = productid.replace("de.heise.mc_", "de.heise.cc_");
			else if (productid.startsWith("de.heise.cm_"))
				productid = productid.replace("de.heise.cm_", "de.heise.mi_");
			else if (productid.startsWith("de.heise.cc_"))
				productid = productid.replace("de.heise.cc_2011_20", "de.heise.ch_2011_20");
			String hash_str = realIssue.getId() + " " + productid + " shared_secret\n";

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(hash_str.getBytes());
			byte[] pdfdigest = md.digest();
			StringBuilder key_string = new StringBuilder();
			for (byte digestByte : pdfdigest) {
				// Masking with 0xFF keeps negative bytes unsigned: byte -1 becomes "ff" rather
				// than "ffffffff", and byte 10 becomes "a", which the next step pads to "0a".
				String s = Integer.toHexString(digestByte & 0xFF);
				if (s.length() == 1)
					key_string.append('0');
				key_string.append(s);
			}
			return key_string.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private void storeReadingPosition() {
		// Only positive page numbers are stored, so the -1 "unknown" value never overwrites a
		// saved position.
		if (currentPageNumber <= 0) return;

		application.setReadingPosition(issueId, currentPageNumber);
	}

	private Page getPageModel(int page) {
		// Indexes the metadata page list with the view's zero-based page index.
		if (null == issueMeta) return null;
		if (currentPage < 0) return null;
		return issueMeta.getPages().get(page);
	}

	/*
	calculate page sizes
 */
	class OpenTask extends AsyncTask<Void, Integer, Integer> {
		// onDestroy drops the activity's reference while this task may still use the document.
		private final Document document = PdfContentActivity.this.document;

		/**
		 * Measures every page's maximum size on a worker thread so the view can lay out pages
		 * without blocking the UI; the Integer result is unused.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			document.GetPagesMaxSize();
			return null;
		}

		@Override
		protected void onCancelled(Integer integer) {
			// Runs when onDestroy cancels the task, which then skips closing the document itself.
			document.Close();
		}

		@Override
		protected void onPostExecute(Integer integer) {
			// The view needs a size before gotoPage, so the jump happens now if layout is done, or
			// on the first global layout pass; the listener removes itself so it fires once.
			pdfView.openPdf(document);
			if (ViewCompat.isLaidOut(pdfView)) {
				pdfView.gotoPage(currentPage);
			} else {
				pdfView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (ViewCompat.isLaidOut(pdfView)) {
							pdfView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							pdfView.gotoPage(currentPage);
						}
					}
				});
			}

			// Loading ends only here, and the app bar auto-hide is scheduled from this point.
			setLoading(false);
			appBarHandler.postDelayed(appBarRunnable, APP_BAR_AUTOHIDE_DELAY);
		}
	}
}
