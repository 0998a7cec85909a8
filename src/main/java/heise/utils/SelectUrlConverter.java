/*
 * Turns a web URL for a magazine issue or article into an in-app URL, loading data on demand. run
 * matches the URL against SELECT_PATTERN. If the matching issue is not yet available, or an
 * article link's issue meta is not cached, run asks ContentManager to load it and waits for
 * OnIssuesLoaded or OnIssueMetaLoaded on the default EventBus. Conversion finishes in
 * fireOnUrlConvertedListener, which unregisters from the bus and passes the original URL to the
 * listener. It also passes the converted URL, or an empty string when the URL does not match or
 * the data stays missing.
 */
package heise.utils;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.content.ContentManager;
import heise.model.json.Container;
import heise.model.json.Issue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SelectUrlConverter {

	private static final String HVIAP_SHOWKIOSK = "showkiosk";
	private static final String HVIAP_SHOWHTMLCONTAINER = "showhtmlcontainer";

	private static final String QUERY_ISSUEID = "issueid";
	private static final String QUERY_CONTAINERID = "containerid";

	private static final String SELECT_PATTERN = "^https://www\\.heise\\.de/select/([^/]+)(?:/archiv)?/([0-9]+)/([0-9]+)(?:/([0-9]+))?(?:\\?.*)?";

	private static final int GROUP_PUBLICATION = 1;
	private static final int GROUP_YEAR = 2;
	private static final int GROUP_ISSUE = 3;
	private static final int GROUP_ARTICLE = 4;

	/**
	 * Stages limit what loadMissingInformation may start: from STAGE_INITIAL it may load issues or
	 * meta, from STAGE_ISSUES only meta. Each feed is therefore requested at most once per
	 * conversion.
	 */
	private static final int STAGE_INITIAL = 1;
	private static final int STAGE_ISSUES = 2;
	private static final int STAGE_META = 3;

	private final HeiseApplication application;
	private final ContentManager contentManager;
	private final boolean hasAccount;
	/**
	 * Built once in the constructor; the group getters read the groups of the match made in run,
	 * so matches() must have succeeded before they are used.
	 */
	private final Matcher matcher;
	private final String selectUrl;
	private OnUrlConvertedListener listener;

	public SelectUrlConverter(final Context context, final String selectUrl) {
		application = (HeiseApplication) context.getApplicationContext();

		contentManager = ContentManager.getInstance(application);
		// Read once at construction, so later account changes do not affect which issues this
		// converter loads.
		hasAccount = Preferences.getInstance(application).hasAccount();
		matcher = Pattern.compile(SELECT_PATTERN).matcher(selectUrl);

		this.selectUrl = selectUrl;
	}

	public void run(final OnUrlConvertedListener listener) {
		this.listener = listener;

		// Registered before any branch so that load events are caught; the immediate outcomes in
		// run still unregister through fireOnUrlConvertedListener.
		EventBus.getDefault().register(this);

		if (matcher.matches()) {
			if (isInformationMissing()) {
				loadMissingInformation(STAGE_INITIAL);
			} else {
				fireOnUrlConvertedListener(convertUrl());
			}
		} else {
			fireOnUrlConvertedListener("");
		}
	}

	private boolean isInformationMissing() {
		final Optional<Issue> optIssue = tryGetIssue();

		// Information is missing when no issue matches, or when the link names an article and that
		// issue's meta is not cached; a plain issue link needs no meta.
		return !optIssue.isPresent() || getArticleId() != null && !contentManager.isIssueMetaCached(optIssue.get());
	}

	/**
	 * This method loads all required information, that is the issue and its meta data. This will require loading the issues json feed as well as potentially
	 * the issue meta json feed.
	 *
	 * @return true if loading was started
	 */
	private boolean loadMissingInformation(final int stage) {
		final Optional<Issue> optIssue = tryGetIssue();

		if (!optIssue.isPresent() && stage < STAGE_ISSUES) {
			Timber.d("Start loading issues in stage %d", stage);

			contentManager.loadIssues(hasAccount);

			return true;
		}

		if (optIssue.isPresent() && getArticleId() != null && !contentManager.isIssueMetaCached(optIssue.get()) && stage < STAGE_META) {
			contentManager.loadIssueMeta(optIssue.get());

			return true;
		}

		return false;
	}

	@Subscribe
	public void onEvent(final Event.OnIssuesLoaded event) {
		Timber.d(event.isSuccess() ? "Issues successfully loaded" : "Failed to load issues");

		if (isInformationMissing()) {
			if (!loadMissingInformation(STAGE_ISSUES)) {
				Timber.d("Required information still missing OnIssuesLoaded - bailing out!");

				fireOnUrlConvertedListener("");
			}
		} else {
			fireOnUrlConvertedListener(convertUrl());
		}
	}

	@Subscribe
	public void onEvent(final Event.OnIssueMetaLoaded event) {
		Timber.d(event.isSuccess() ? "Issues meta for issue %s successfully loaded" : "Failed to load issue meta for issue %s", event.getIssue().getId());

		// Events for other issues are ignored, and the converter stays registered. checkNotNull
		// throws if no loaded issue matches the URL any more.
		if (!Preconditions.checkNotNull(tryGetIssue().orNull()).getId().equals(event.getIssue().getId())) {
			return;
		}

		if (isInformationMissing()) {
			Timber.d("Required information still missing OnIssueMetaLoaded - bailing out!");

			fireOnUrlConvertedListener("");
		} else {
			fireOnUrlConvertedListener(convertUrl());
		}
	}

	private String convertUrl() {
		final Issue issue = Preconditions.checkNotNull(tryGetIssue().orNull());
		final Uri.Builder builder = new Uri.Builder()
				.scheme(application.getString(R.string.app_hviap_scheme));

		if (getArticleId() != null) {
			// Looks for the first container whose HTML id equals the article number; when none
			// matches, the link falls back to the issue's kiosk view.
			final Optional<Container> optContainer = Iterables.tryFind(contentManager.getIssueMeta(issue).getContainers(),
					container -> container.hasHtmlId(getArticleId()));

			if (optContainer.isPresent()) {
				builder
						.authority(HVIAP_SHOWHTMLCONTAINER)
						.appendQueryParameter(QUERY_ISSUEID, issue.getId())
						.appendQueryParameter(QUERY_CONTAINERID, optContainer.get().getId());
			} else {
				builder.authority(HVIAP_SHOWKIOSK)
						.appendQueryParameter(QUERY_ISSUEID, issue.getId());
			}
		} else {
			builder.authority(HVIAP_SHOWKIOSK);
			builder.appendQueryParameter(QUERY_ISSUEID, issue.getId());
		}

		// Example result: <scheme>://showhtmlcontainer?issueid=ID&containerid=CID, with the scheme
		// taken from the app_hviap_scheme string resource.
		return builder.build().toString();
	}

	private void fireOnUrlConvertedListener(final String convertedUrl) {
		// Unregisters first so that no later event can call the listener a second time.
		EventBus.getDefault().unregister(this);

		Timber.d("fireOnUrlConvertedListener\noriginal: %s\nconverted: %s", selectUrl, convertedUrl);

		listener.onUrlConverted(selectUrl, convertedUrl);
	}

	private String getYear() {
		return matcher.group(GROUP_YEAR);
	}

	private String getNumIssue() {
		return matcher.group(GROUP_ISSUE);
	}

	private String getArticleId() {
		return matcher.group(GROUP_ARTICLE);
	}

	/**
	 * Any publication other than tr counts as special and can only match an issue whose isSpecial
	 * is true.
	 */
	private boolean isSpecial() {
		return !"tr".equals(matcher.group(GROUP_PUBLICATION));
	}

	private Optional<Issue> tryGetIssue() {
		// A null issue list from the application is treated as empty, so the result is absent
		// instead of an exception.
		return Iterables.tryFind(Optional.fromNullable(application.getIssues()).or(ImmutableList.<Issue>of()),
				issue -> getYear().equals(Integer.toString(issue.getYear())) && getNumIssue().equals(issue.getNumIssue()) && isSpecial() == issue.isSpecial());
	}

	public interface OnUrlConvertedListener {
		void onUrlConverted(String original, String converted);
	}
}
