/*
 * Builds the magazine kiosk start screen: a highlighted issue with its action buttons, three
 * horizontal issue rows (normal, special, owned), free and stage-extra covers, news entries, and
 * cards for notifications, promotions, push opt-in and app rating. Views are bound in
 * onCreateView, lists and listeners are wired in onViewCreated, and content is filled either at
 * once, if the application is already initialized, or when the OnAppInitialized event arrives.
 * Pull-to-refresh runs a chain of event-bus callbacks: loadIssues, then OnIssuesLoaded triggers
 * loadKiosk, OnKioskLoaded triggers loadNews, and OnNewsLoaded stops the spinner; a failure at any
 * step stops it early. All content is read from the shared application object, while onResume and
 * purchase verification only re-bind the data already held rather than reload it.
 */
package heise.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindBool;
import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cleverpush.CleverPush;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.MainActivity;
import heise.activity.NewsActivity;
import heise.activity.NotificationActivity;
import heise.adapter.IssueAdapter;
import heise.content.ContentManager;
import heise.dialog.IssueInfoDialog;
import heise.model.json.Issue;
import heise.model.json.Kiosk;
import heise.model.json.Link;
import heise.model.json.StreamEntry;
import heise.model.xml.Notification;
import heise.model.xml.Promotion;
import heise.utils.Event;
import heise.utils.Preferences;
import heise.utils.Utils;
import heise.view.HighlightIssueView;
import heise.view.IssueActionButtons;
import heise.view.IssueCoverView;
import heise.view.NewsEntryView;
import heise.view.StageCoverView;

import java.util.ArrayList;
import java.util.List;

import net.mediavrog.irr.IrrLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class KioskFragment extends StreamEntryBottomSheetFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        IssueActionButtons.OnIssueMenuClickListener {

    /**
     * The push card is offered only once the stored app-start count reaches this value, compared
     * with >= in setupPushNotification.
     */
    private static final int PUSH_APP_STARTS_THRESHOLD = 3;
    private static final int DEBUG_APP_STARTS_THRESHOLD = 1;

    /**
     * Query parameter read from an ACTION_VIEW launch URI; its presence changes both the highlight
     * title and which issue is highlighted.
     */
    private static final String QUERY_ISSUEID = "issueid";

    /**
     * Filter codes are used by getFilteredIssues and are also passed on through
     * IssuesFragment.createBundle, so the same code selects the same kind of issue in the row and
     * in the full list.
     */
    private static final int FILTER_NORMAL_ISSUE = 0;
    private static final int FILTER_SPECIAL_ISSUES = 1;
    private static final int FILTER_OWNED_ISSUES = 2;

    /**
     * Each horizontal row shows at most this many issues; with 45 normal issues the row gets the
     * first 30, with 12 it gets all 12.
     */
    private static final int MAX_LIST_ITEMS = 30;

    @BindView(R.id.kiosk_refresh) SwipeRefreshLayout refreshLayout;

    @BindView(R.id.kiosk_toolbar) Toolbar toolbar;

    @BindView(R.id.kiosk_news_container) LinearLayout newsContainer;
    @BindView(R.id.kiosk_news_title) TextView newsTitle;
    @BindView(R.id.kiosk_news_more) Button newsButton;

    @BindView(R.id.kiosk_notification_card) CardView notificationCard;
    @BindView(R.id.kiosk_notifcation_body) TextView notificationBody;
    @BindView(R.id.kiosk_notification_title) TextView notificationTitle;

    @BindView(R.id.kiosk_rating_request) IrrLayout ratingRequest;

    @BindView(R.id.kiosk_highlight_buttons) IssueActionButtons actionButtons;
    @BindView(R.id.kiosk_highlight) HighlightIssueView highlight;
    @BindView(R.id.kiosk_highlight_title) TextView highlightTitle;

    @BindView(R.id.kiosk_normal_list) RecyclerView normalList;
    @BindView(R.id.kiosk_special_list) RecyclerView specialList;
    @BindView(R.id.kiosk_owned_list) RecyclerView ownedList;

    @BindView(R.id.kiosk_special_title) TextView specialTitle;
    @BindView(R.id.kiosk_special_more) Button specialButton;

    @BindView(R.id.kiosk_promotion_card) CardView promoCard;
    @BindView(R.id.kiosk_promotion_title) TextView promoTitle;
    @BindView(R.id.kiosk_promotion_body) TextView promoBody;

    @BindView(R.id.kiosk_free_layout) LinearLayout freeCoverLayout;
    @BindView(R.id.kiosk_free_issue) IssueCoverView freeCover;

    @BindView(R.id.kiosk_cross_layout) LinearLayout crossCoverLayout;
    @BindView(R.id.kiosk_cross_issue) StageCoverView crossCover;

    @BindView(R.id.kiosk_push_card) CardView pushCard;
    @BindView(R.id.kiosk_push_decline) Button pushDeclineButton;
    @BindView(R.id.kiosk_push_activate) Button pushActivateButton;

    /**
     * Resource flag deciding whether the separate action buttons under the highlight are shown
     * (applied in onViewCreated).
     */
    @BindBool(R.bool.highlight_has_external_buttons) boolean isButtonBarVisible;

    /**
     * Pixel sizes: padding before the first cover and the gap after each cover (used by
     * SpacesItemDecoration), and the cover width given to each IssueAdapter.
     */
    @BindDimen(R.dimen.kiosk_content_padding) int contentPadding;
    @BindDimen(R.dimen.kiosk_cover_spacing) int coverSpacing;
    @BindDimen(R.dimen.kiosk_cover_width) int coverWidth;

    /**
     * Kept from bind so onDestroyView can release the bound views.
     */
    private Unbinder unbinder;

    /**
     * Created in onViewCreated; setKiosk and updateUI call into these, so they rely on
     * onViewCreated having run first.
     */
    private IssueAdapter normalAdapter;
    private IssueAdapter specialAdapter;
    private IssueAdapter ownedAdapter;

    private HeiseApplication application;
    private ContentManager contentManager;

    public static KioskFragment newInstance() {
        return new KioskFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_kiosk, container, false);

        // Binding comes before initActionBar, which reads the bound toolbar field.
        unbinder = ButterKnife.bind(this, v);
        // The activity is available here because onCreateView runs only while the fragment is
        // attached.
        application = (HeiseApplication) getActivity().getApplication();
        contentManager = ContentManager.getInstance(application);

        initActionBar();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound view fields, so code that touches views belongs between
        // onCreateView and onDestroyView.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before initialization there is no data to re-bind; first content then arrives through
        // onAppInitialized instead.
        if (application.isInitialized()) {
            updateUI();
        }
    }

    private void initActionBar() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        // After the toolbar is installed getSupportActionBar should return it; checkNotNull throws
        // at once if it does not.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = Preconditions.checkNotNull(activity.getSupportActionBar());

        // The home button shows a menu icon instead of the back arrow.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setTitle(R.string.kiosk_title);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run after binding, because it sets visibility and listeners on the push card
        // buttons.
        setupPushNotification();

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.primary_dark,
                R.color.primary, R.color.accent);

        ratingRequest.setOnUserActionListener(new OnRatingActionListener());

        highlight.setOnIssueMenuListener(this);

        actionButtons.setVisibility(isButtonBarVisible ? View.VISIBLE : View.GONE);
        actionButtons.setOnIssueMenuListener(this);

        // One decoration instance is shared by all three lists; it keeps no state and takes the
        // position from the parent passed to getItemOffsets.
        SpacesItemDecoration decoration = new SpacesItemDecoration();

        // A LayoutManager can be attached to only one RecyclerView, hence a separate horizontal
        // manager for each list.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        normalAdapter = new IssueAdapter(coverWidth);
        normalAdapter.setOnIssueMenuListener(this);

        normalList.setLayoutManager(manager);
        normalList.addItemDecoration(decoration);
        // Changing adapter contents does not change the list's own size, so RecyclerView can skip
        // re-measuring itself.
        normalList.setHasFixedSize(true);
        normalList.setAdapter(normalAdapter);

        LinearLayoutManager specialManager = new LinearLayoutManager(getContext());
        specialManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        specialAdapter = new IssueAdapter(coverWidth);
        specialAdapter.setOnIssueMenuListener(this);
        specialList.setLayoutManager(specialManager);
        specialList.addItemDecoration(decoration);
        specialList.setHasFixedSize(true);
        specialList.setAdapter(specialAdapter);

        LinearLayoutManager ownedManager = new LinearLayoutManager(getContext());
        ownedManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        ownedAdapter = new IssueAdapter(coverWidth);
        ownedAdapter.setOnIssueMenuListener(this);

        ownedList.setLayoutManager(ownedManager);
        ownedList.addItemDecoration(decoration);
        ownedList.setHasFixedSize(true);
        ownedList.setAdapter(ownedAdapter);

        // If initialization finished before this view existed, content is pulled directly;
        // otherwise the OnAppInitialized handler fills it later.
        if (application.isInitialized()) {
            onAppInitialized();
            Timber.d("Fragment: App initialized");
        } else {
            Timber.d("Fragment: App not initialized");
        }
    }

    //-----------------------------------------------------------------------------------------
    // Event Bus listener

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnAppInitialized evt) {
        Timber.d("Fragment: Event App initialized: %b", evt.isSuccess());
        // A failed initialization leaves the kiosk content unset.
        if (!evt.isSuccess()) return;

        onAppInitialized();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnLogin evt) {
        Timber.d("Fragment: Event Login: %b", evt.isSuccess());
        if (!evt.isSuccess()) return;

        // After a successful login the kiosk is reloaded with the account flag true, and
        // notifications and promotion are fetched again; results come back through the
        // OnKioskLoaded, OnNotificationsLoaded and OnPromotionLoaded handlers.
        contentManager.loadKiosk(true);
        contentManager.loadNotifications();
        contentManager.loadPromotion();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnPurchaseVerificationFinished evt) {
        Timber.d("OnPurchaseVerificationFinished: %b", evt.isSuccess());
        // Runs on success and failure alike; only the existing data is re-bound, nothing is
        // reloaded.
        updateUI();
    }

    //-----------------------------------------------------------------------------------------
    // Update methods

    private void onAppInitialized() {
        // setKiosk itself returns early if the application is not initialized.
        setKiosk(application.getKiosk());
        setNotification(application.getNotifications());
        setPromotion(application.getPromotion());
        setNews(application.getNews());
    }

    @Override
    public void onRefresh() {
        // Starts the refresh chain; the account flag passed here comes back as usedAccount in
        // OnIssuesLoaded.
        Preferences prefs = Preferences.getInstance(application);
        contentManager.loadIssues(prefs.hasAccount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnIssuesLoaded evt) {
        if (evt.isSuccess()) {
            // Next step of the refresh chain: the spinner keeps running until news has loaded.
            contentManager.loadKiosk(evt.usedAccount());
        } else {
            // No further events follow a failure, so the spinner has to be stopped here.
            refreshLayout.setRefreshing(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnKioskLoaded evt) {
        if (evt.isSuccess()) {
            setKiosk(evt.getValue());
            // News is loaded only after a successful kiosk load; OnNewsLoaded ends the refresh.
            contentManager.loadNews();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnNewsLoaded evt) {
        // Last step of the chain, so the spinner stops whether or not news loaded.
        refreshLayout.setRefreshing(false);

        if (evt.isSuccess()) {
            setNews(evt.getNews());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnPromotionLoaded evt) {
        if (evt.isSuccess()) {
            setPromotion(evt.getValue());
        } else {
            promoCard.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnNotificationsLoaded evt) {
        if (evt.isSuccess()) {
            setNotification(evt.getValue());
        } else {
            notificationCard.setVisibility(View.GONE);
        }
    }

    //-----------------------------------------------------------------------------------------
    // Update content

    private void setKiosk(Kiosk kiosk) {
        // getHighlightIssue and getFilteredIssues read the application's issue list, which is only
        // usable after initialization.
        if (!application.isInitialized()) return;

        Issue highlightIssue = getHighlightIssue(kiosk);

        // An issue link in the launch intent switches to the alternate heading.
        int titleId = isPushHighlightIssue()
                ? R.string.kiosk_highlight_alternate
                : R.string.kiosk_highlight;

        highlightTitle.setText(titleId);
        highlight.setIssue(highlightIssue);
        actionButtons.setIssue(highlightIssue);

        // Special heading, button and row are hidden together when there are no special issues.
        boolean hasSpecials = application.hasSpecials();

        specialTitle.setVisibility(hasSpecials ? View.VISIBLE : View.GONE);
        specialButton.setVisibility(hasSpecials ? View.VISIBLE : View.GONE);
        specialList.setVisibility(hasSpecials ? View.VISIBLE : View.GONE);

        // Each adapter receives a freshly filtered list on every kiosk update.
        normalAdapter.setIssues(getFilteredIssues(FILTER_NORMAL_ISSUE));
        specialAdapter.setIssues(getFilteredIssues(FILTER_SPECIAL_ISSUES));
        ownedAdapter.setIssues(getFilteredIssues(FILTER_OWNED_ISSUES));

        // Rows are made non-focusable and focus is moved to the highlight title, so focus starts
        // at the top rather than inside a row.
        normalList.setFocusable(false);
        specialList.setFocusable(false);
        ownedList.setFocusable(false);
        highlightTitle.requestFocus();

        // Null when the application finds no issue for the kiosk's free-issue id; the whole free
        // section is then hidden.
        Issue freeIssue = getFreeIssue(kiosk);

        if (freeIssue != null) {
            freeCover.setIssue(freeIssue);
            freeCover.setOnIssueMenuListener(this);
            freeCoverLayout.setVisibility(View.VISIBLE);
        } else {
            freeCoverLayout.setVisibility(View.GONE);
        }

        // Only the first extra stage entry is shown; null hides the cross section.
        Kiosk.StageEntryExtra extra = getStageExtra(kiosk);

        if (extra != null) {
            crossCover.setStageEntry(extra);
            crossCoverLayout.setVisibility(View.VISIBLE);
        } else {
            crossCoverLayout.setVisibility(View.GONE);
        }
    }

    private void setPromotion(List<Promotion> promotions) {
        // Only the first promotion in the list is displayed.
        if (promotions.size() > 0) {
            final Promotion promotion = promotions.get(0);

            promoTitle.setText(promotion.getTitle());
            promoBody.setText(promotion.getSubTitle());

            promoCard.setVisibility(View.VISIBLE);
            promoCard.setOnClickListener(view -> {
                // A promotion without a button link is shown but does nothing when tapped.
                if (TextUtils.isEmpty(promotion.getButtonLink())) return;
                Utils.openExternalLink(getActivity(), promotion.getButtonLink());
            });
        } else {
            promoCard.setVisibility(View.GONE);
        }
    }

    private void setNews(List<StreamEntry> entries) {
        if (entries.size() > 0) {
            newsTitle.setVisibility(View.VISIBLE);
            newsButton.setVisibility(View.VISIBLE);
            newsContainer.setVisibility(View.VISIBLE);

            newsButton.setOnClickListener(v -> startActivity(NewsActivity.createIntent(requireContext())));

            // Old entries are removed first so repeated calls from refresh or login do not
            // duplicate news views.
            newsContainer.removeAllViews();

            for (final StreamEntry entry : entries) {
                final NewsEntryView newsEntryView = new NewsEntryView(requireContext());
                newsEntryView.setStreamEntry(entry);
                // Entries without a link or with an empty URL ignore taps; otherwise the absolute
                // URL with campaign data is opened externally.
                newsEntryView.setOnClickListener(v -> {
                    final Link link = entry.getLink();
                    if (link != null && !TextUtils.isEmpty(link.getUrl())) {
                        final String absoluteUrl = link.getAbsoluteUrlWithCampaign(application);
                        Utils.openExternalLink(getActivity(), absoluteUrl);
                    }
                });
                // Returning true consumes the long press, so the normal click listener does not
                // fire as well.
                newsEntryView.setOnLongClickListener(v -> {
                    showBottomSheet(entry);
                    return true;
                });

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each entry gets the default vertical margin below it to separate stacked news
                // views.
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.default_vertical_margin);

                newsEntryView.setLayoutParams(params);

                newsContainer.addView(newsEntryView);
            }
        } else {
            newsTitle.setVisibility(View.GONE);
            newsButton.setVisibility(View.GONE);
            newsContainer.setVisibility(View.GONE);
        }
    }

    private void setNotification(List<Notification> notifications) {
        // The card shows the first notification, and only if it is newer than the stored
        // timestamp.
        if (notifications.size() > 0 && hasNewNotification(notifications)) {
            Notification item = notifications.get(0);
            notificationTitle.setText(item.getTitle());
            notificationBody.setText(item.getSummary());
            notificationCard.setVisibility(View.VISIBLE);

            notificationCard.setOnClickListener(view ->
                    startActivity(NotificationActivity.createIntent(getContext())));
        } else {
            notificationCard.setVisibility(View.GONE);
        }
    }

    private boolean hasNewNotification(List<Notification> notifications) {
        if (notifications.size() == 0) return false;

        Notification item = notifications.get(0);
        // The argument-less getInstance relies on Preferences having been set up with a context
        // earlier.
        Preferences prefs = Preferences.getInstance();

        // Strictly newer is required: a published value equal to the stored timestamp gives
        // compareTo 0, so the notification counts as seen and the card stays hidden.
        return item.getPublished().compareTo(prefs.getNotificationTimestamp()) > 0;
    }

    private void setupPushNotification() {
        final Preferences prefs = Preferences.getInstance();
        final CleverPush cleverPush = CleverPush.getInstance(requireContext());

        // All three conditions must hold; with 2 app starts the card is hidden, with 3 starts, no
        // earlier decline and notifications disabled it is shown.
        final boolean isEnabled = !prefs.isPushPermissionDismissed()
                && prefs.getAppStarts() >= PUSH_APP_STARTS_THRESHOLD
                && !cleverPush.areNotificationsEnabled();

        pushCard.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

        pushDeclineButton.setOnClickListener(v -> {
            // Declining is stored, so the card is not shown again; activating only hides it for
            // now.
            Preferences.getInstance().setPushPermissionDismissed();
            pushCard.setVisibility(View.GONE);
        });

        pushActivateButton.setOnClickListener(v -> {
            pushCard.setVisibility(View.GONE);

            // From Android 13 notifications need the runtime POST_NOTIFICATIONS permission; older
            // versions have no such permission, so the system notification settings are opened
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                startActivity(Utils.getNotificationSettingsIntent(requireContext()));
            }
        });
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches the created state.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                Timber.d("CleverPush permission granted: %b", isGranted);

                if (isGranted) {
                    // A granted permission subscribes the device with CleverPush.
                    CleverPush.getInstance(requireContext()).subscribe();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Timber.d("CleverPush: Skip rationale");
                } else {
                    // Denied without a rationale means the system will not show the dialog again,
                    // so the user is sent to the notification settings.
                    Timber.d("CleverPush: Show push permission settings");

                    startActivity(Utils.getNotificationSettingsIntent(requireContext()));
                }
            });

    private void updateUI() {
        // Re-renders current data only: highlight, buttons, notification card and the three rows,
        // without loading anything.
        highlight.update();
        actionButtons.update();
        setNotification(application.getNotifications());

        normalAdapter.notifyDataSetChanged();
        specialAdapter.notifyDataSetChanged();
        ownedAdapter.notifyDataSetChanged();
    }

    //-----------------------------------------------------------------------------------------
    // Helper methods

    private Issue getFreeIssue(Kiosk kiosk) {
        // Yields null when no issue matches the free-issue id, which setKiosk treats as no free
        // issue.
        return application.tryGetIssue(kiosk.getFreeIssueId());
    }

    private boolean isPushHighlightIssue() {
        Intent intent = requireActivity().getIntent();

        // Without an intent the screen counts as a normal launch.
        if (intent == null) return false;

        String action = intent.getAction();

        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            // Only the parameter's presence matters here; its value is used in getHighlightIssue.
            if (uri != null && uri.getQueryParameter(QUERY_ISSUEID) != null) return true;
        }

        return false;
    }

    // Returns the issue which should be shown in highlight space. If the launching intent carries
    // an issueid parameter, it replaces the kiosk's highlight issue id. If no issue is found for
    // the id, the first non-special issue is chosen as a fallback.
    private Issue getHighlightIssue(Kiosk kiosk) {
        Intent intent = requireActivity().getIntent();
        String action = intent.getAction();

        // Initialize with default
        String id = kiosk.getHighlightIssueId();

        // Check if app was launched by external source using a URI pointing to an issue.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            // Any VIEW URI replaces the default id; a URI without issueid sets id to null.
            if (uri != null) id = uri.getQueryParameter(QUERY_ISSUEID);
        }

        // Try to find issue with requested id and fall back to the first non-special issue.
        Issue issue = application.tryGetIssue(id);
        // Guava's Iterables.find throws NoSuchElementException if no non-special issue exists.
        return issue != null ? issue : Iterables.find(application.getIssues(), i -> !i.isSpecial());
    }

    @Nullable
    private Kiosk.StageEntryExtra getStageExtra(Kiosk kiosk) {
        // Stage entries are scanned in order and the first StageEntryExtra wins.
        for (Kiosk.StageEntry entry : kiosk.getStage()) {
            if (entry instanceof Kiosk.StageEntryExtra) return (Kiosk.StageEntryExtra) entry;
        }

        return null;
    }

    private List<Issue> getFilteredIssues(int filter) {
        // && binds tighter than ||, so each clause pairs one condition with one filter code; owned
        // is independent of special, so a special issue with a token appears in both the special
        // and owned rows.
        final ArrayList<Issue> list = Lists.newArrayList(
                Iterables.filter(application.getIssues(), input ->
                        input.isSpecial() && filter == FILTER_SPECIAL_ISSUES
                                || !input.isSpecial() && filter == FILTER_NORMAL_ISSUE
                                || input.hasToken() && filter == FILTER_OWNED_ISSUES));

        // subList returns a view of the local list, capped at MAX_LIST_ITEMS; an empty list gives
        // an empty sub-list.
        return list.subList(0, Math.min(list.size(), MAX_LIST_ITEMS));
    }

    //-----------------------------------------------------------------------------------------
    // Click listener

    @OnClick(R.id.kiosk_normal_more)
    public void onNormalMoreClick() {
        openIssuesFragment(FILTER_NORMAL_ISSUE);
    }

    @OnClick(R.id.kiosk_special_more)
    public void onSpecialMoreClick() {
        openIssuesFragment(FILTER_SPECIAL_ISSUES);
    }

    @OnClick(R.id.kiosk_owned_more)
    public void onOwnedMoreClick() {
        openIssuesFragment(FILTER_OWNED_ISSUES);
    }

    /**
     * Assumes the fragment is hosted by MainActivity; navigation passes the filter code on to the
     * full issue list.
     */
    private void openIssuesFragment(int filter) {
        MainActivity activity = (MainActivity) getActivity();
        activity.navigate(R.id.issues, IssuesFragment.createBundle(filter));
    }

    @Override
    public void onIssueMenuClick(@NonNull Issue issue) {
        // Each tap on an issue's menu opens a new info dialog for that issue.
        IssueInfoDialog dialog = new IssueInfoDialog();
        dialog.setIssue(issue);
        dialog.show(getFragmentManager(), dialog.getTag());
    }

    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The first cover gets contentPadding on its left and coverSpacing on its right; every
            // later cover gets only coverSpacing on its right, so covers stay evenly spaced.
            outRect.left = parent.getChildLayoutPosition(view) == 0 ? contentPadding : 0;
            outRect.right = coverSpacing;
            outRect.bottom = 0;
            outRect.top = 0;
        }
    }

    private class OnRatingActionListener implements IrrLayout.OnUserActionListener {

        @Override
        public void onRate(Context context) {
            // Amazon devices are sent to the Amazon store, all other devices to the Play Store.
            if (isKindleTablet()) {
                String name = getString(R.string.abo_store_amazon_package, "tr");
                launchAmazonStore(name);
            } else {
                String name = getString(R.string.abo_store_google_package, "tr");
                launchPlayStore(name);
            }
        }

        @Override
        public void onFeedback(Context context) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // Navigation to the feedback screen is skipped if the fragment is no longer
                // attached.
                activity.navigate(R.id.feedback, null);
            }
        }

        private boolean isKindleTablet() {
            // Matches either the exact manufacturer and model pair, or any model name starting
            // with KF.
            return (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire"))
                    || Build.MODEL.startsWith("KF");
        }

        private void launchPlayStore(String appName) {
            try {
                // If no app handles the market URI, startActivity throws
                // ActivityNotFoundException, which is swallowed so the rating tap simply does
                // nothing.
                Uri playUrl = Uri.parse("market://details?id=" + appName);
                startActivity(new Intent(Intent.ACTION_VIEW, playUrl));
            } catch (ActivityNotFoundException e) {
                // No store app available; ignore
            }
        }

        private void launchAmazonStore(String appName) {
            try {
                // Same handling as launchPlayStore, using the Amazon store URI scheme.
                Uri amazonUrl = Uri.parse("amzn://apps/android?p=" + appName);
                startActivity(new Intent(Intent.ACTION_VIEW, amazonUrl));
            } catch (ActivityNotFoundException e) {
                // No store app available; ignore
            }
        }
    }
}
