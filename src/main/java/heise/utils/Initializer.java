/*
 * Runs app start-up once as an AsyncTask and reports its end through the event bus. doInBackground
 * checks storage, clears old client data once, creates .nomedia files and starts the issue load
 * and bookmark work. The remaining loads finish later as events. A counting lock tracks
 * outstanding loads: requests take slots, the subscribed handlers release them, and a handler also
 * releases the slots of follow-up loads it does not start. When the lock reports onUnlock, the
 * billing connection ends, the object unsubscribes and OnAppInitialized is posted with the first
 * recorded failure; getFullStatus folds the lock into the task status.
 */
package heise.utils;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.content.ContentManager;
import heise.content.PurchaseVerifier;
import heise.model.json.Issue;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class Initializer extends AsyncTask<Void, Void, Void> implements Lock.OnLockChangedListener {

    /**
     * Shared instance; an AsyncTask can be executed only once, so a fresh run needs resetInstance.
     */
    protected static Initializer instance;

    /**
     * Load timeouts in milliseconds; the reduced one is used after the issue request answered with
     * status 500.
     */
    public static final int NORMAL_TIMEOUT = 8000;
    public static final int REDUCED_TIMEOUT = 5000;
    /**
     * Cap on how many issues at the head of the list get their states updated at start-up.
     */
    public static final int MAX_PRELOADED_ISSUE_STATES = 30;

    private final HeiseApplication application;
    private final Preferences preferences;
    private final ContentManager contentManager;
    private final BookmarkManager bookmarkManager;

    private BillingClient billingClient;

    /**
     * Start time for the duration logged in onUnlock.
     */
    private long started;
    /**
     * Created in doInBackground, so the event handlers and getFullStatus depend on the task having
     * started.
     */
    private Lock loadingLock;
    /**
     * Starts as success with no message; setSuccess records only the first failure.
     */
    private boolean success = true;
    private int errorMessage;

    private Initializer(Context context) {
        application = (HeiseApplication) context.getApplicationContext();
        preferences = Preferences.getInstance(application);
        contentManager = ContentManager.getInstance(application);
        bookmarkManager = BookmarkManager.getInstance(application);
    }

    /**
     * Creates the instance lazily; the context is checked only on the first call, and later calls
     * ignore it.
     */
    public synchronized static Initializer getInstance(Context context) {
        if (instance == null) {
            Preconditions.checkNotNull(context);
            instance = new Initializer(context);
        }
        return instance;
    }

    public synchronized static Initializer resetInstance(Context context) {
        // Precondition: the current task has finished. It is replaced by a new, unstarted one.
        Preconditions.checkState(instance.getStatus() == Status.FINISHED);

        Preconditions.checkNotNull(context);
        instance = new Initializer(context);

        return instance;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Timber.d("Starting initialization");
        started = System.currentTimeMillis();

        loadingLock = new Lock();
        // The listener is attached before the first set, so onLock can subscribe before any load
        // starts. The ten slots cover one load each for issues, kiosk, setup, promotion,
        // notifications, base structure and news, plus three that OnSetupLoaded releases when
        // setup fails.
        loadingLock.setOnLockChangedListener(this);
        loadingLock.set(10);

        if (!isExternalStorageAvailable()) {
            setSuccess(false, R.string.initializer_loading_error_storage);
            // No loads have been started yet, so initialization is finished directly as a failure;
            // releasing the whole count lets getFullStatus report the end.
            loadingLock.set(0);
            return null;
        }

        deleteFilesFromDeprecatedClient();
        createNoMediaFiles();

        contentManager.initPackedAssets();
        // Starts the chain: the OnIssuesLoaded handler then requests kiosk, setup and the other
        // loads.
        contentManager.loadIssues(preferences.hasAccount(), NORMAL_TIMEOUT);

        bookmarkManager.checkoutFromDatabase();
        if (preferences.hasAccount()) {
            if (preferences.isBookmarkTokenMissing()) {
                Timber.d("Found credentials - Could not find bookmark token - retry");
                // The token request holds an extra slot, released by OnBookmarkTokenReceived; the
                // sync below takes none here.
                loadingLock.increase();
                contentManager.getBookmarkToken();
            } else {
                Timber.d("Starting bookmark sync");
                bookmarkManager.sync();
            }
        }

        return null;
    }

    /**
     * True if any external files directory is mounted.
     */
    private boolean isExternalStorageAvailable() {
        for (File externalDirectory : FileUtils.getExternalFilesDirs(application)) {
            if (FileUtils.isExternalStorageMounted(externalDirectory))
                return true;
        }
        return false;
    }

    /**
     * Wipes the internal and external cache and files directories, skipping null external entries.
     * The flag is set only after all deletions ran without exception; an exception is swallowed
     * and leaves the flag unset, so the next start tries again.
     */
    private void deleteFilesFromDeprecatedClient() {
        if (preferences.isOldDataDeleted()) return;

        Timber.d("Deleting old data");
        try {
            FileUtils.deleteRecursive(application.getCacheDir());
            for (File externalCacheDir : ContextCompat.getExternalCacheDirs(application))
                if (externalCacheDir != null)
                    FileUtils.deleteRecursive(externalCacheDir);

            FileUtils.deleteRecursive(application.getFilesDir());
            for (File externalFilesDir : ContextCompat.getExternalFilesDirs(application, null))
                if (externalFilesDir != null)
                    FileUtils.deleteRecursive(externalFilesDir);

            preferences.setOldDataDeleted(true);
        } catch (Exception ex) {
        }
    }

    private void createNoMediaFiles() {
        // Writes a .nomedia file into each mounted external files directory so the media scanner
        // skips it; an error in one directory does not stop the loop.
        for (File externalFileDir : FileUtils.getExternalFilesDirs(application)) {
            if (FileUtils.isExternalStorageMounted(externalFileDir)) {
                try {
                    File noMediaFolder = new File(externalFileDir, ".nomedia");
                    if (!noMediaFolder.exists())
                        noMediaFolder.createNewFile();
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onLock() {
        // Subscribes to the load events handled below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onUnlock() {
        // Called through the lock listener when loading ends; after unsubscribing, it marks the
        // application and posts the result.
        disconnectBillingClient();

        EventBus.getDefault().unregister(this);
        Timber.d("Finished initialization in %dms", System.currentTimeMillis() - started);

        application.setInitialized(isSuccess());
        EventBus.getDefault().post(new Event.OnAppInitialized(isSuccess()));
    }

    private void disconnectBillingClient() {
        if (billingClient != null) {
            try {
                billingClient.endConnection();
                Timber.d("Disconnected billing client");
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Base loading

    @Subscribe
    public void onEvent(Event.OnIssuesLoaded event) {
        // A failed load with account data is retried once without it. Returning here keeps the
        // issues slot held for the retry's event, and the retry cannot loop because it does not
        // use the account.
        if (!event.isSuccess() && event.usedAccount()) {
            Timber.w("Failed to load issues with current account data");
            contentManager.loadIssues(false, NORMAL_TIMEOUT);
            return;
        }

        Timber.d("OnIssuesLoaded: Code: %s - Success: %b", event.getAPIStatus().getCode(), event.isSuccess());

        // For status 500, promotion and notifications are not requested, so their two slots are
        // released here, and kiosk and setup get the reduced timeout.
        if (event.getAPIStatus().getCode() == 500) {
            loadingLock.decrease();
            loadingLock.decrease();
            contentManager.loadKiosk(event.usedAccount(), REDUCED_TIMEOUT);
            contentManager.loadSetup(REDUCED_TIMEOUT);
        } else {
            contentManager.loadKiosk(event.usedAccount(), NORMAL_TIMEOUT);
            contentManager.loadSetup(NORMAL_TIMEOUT);
            contentManager.loadPromotion(NORMAL_TIMEOUT);
            contentManager.loadNotifications(NORMAL_TIMEOUT);
        }

        setSuccess(event.isSuccess(), R.string.initializer_loading_error_issues);

        if (event.isSuccess()) {
            List<Issue> issues = application.getIssues();

            // Updates at most 30 issues, e.g. 12 issues give 12 updates and 80 give the first 30.
            for (int i = 0, j = Math.min(MAX_PRELOADED_ISSUE_STATES, issues.size()); i < j; i++)
                issues.get(i).updateStates(application, null);

            // verifyIssues takes its slot before this handler releases the issues slot below, so
            // the lock stays held until verification ends.
            verifyIssues();

            contentManager.loadIssueCovers(issues);
        }

        loadingLock.decrease();
    }

    public void verifyIssues() {
        // The slot is released by OnPurchaseVerificationFinished, or by a disconnect before setup
        // finished. The client is kept in a field so onUnlock can end its connection.
        loadingLock.increase();
        Timber.d("Pre purchase verification");

        billingClient = BillingClient.newBuilder(application)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((billingResult, purchases) -> {})
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            // Once the verification has started, its finish event releases the slot, not a later disconnect.
            private boolean verificationStarted;

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                verificationStarted = true;
                Timber.d("Starting purchase verification");
                new PurchaseVerifier(application).verifyAll(billingClient, false);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.w("Failed to verify issues - billing service disconnected");
                if (!verificationStarted) loadingLock.decrease();
            }
        });
    }

    @Subscribe
    public void onEvent(Event.OnPurchaseVerificationFinished event) {
        loadingLock.decrease();
    }

    @Subscribe
    public void onEvent(Event.OnSetupLoaded event) {
        // On success, purchase files and setup assets take over the reserved slots; on failure,
        // three slots are released because those loads never start.
        setSuccess(event.isSuccess(), R.string.initializer_loading_error_setup);

        loadingLock.decrease();

        if (event.isSuccess()) {
            preferences.setFeedbackRecipient(event.getValue().getFeedbackEmail());
            contentManager.loadPurchaseFiles(event.getValue());
            contentManager.loadSetupAssets(event.getValue());
        } else {
            loadingLock.decrease();
            loadingLock.decrease();
            loadingLock.decrease();
        }
    }

    @Subscribe
    public void onEvent(Event.OnPurchaseFileLoaded event) {
        setSuccess(event.isSuccess(), R.string.initializer_loading_error_setup);
        loadingLock.decrease();
    }

    @Subscribe
    public void onEvent(Event.OnKioskLoaded event) {
        setSuccess(event.isSuccess(), R.string.initializer_loading_error_kiosk);
        // On failure, the base structure and news slots are released, since neither load starts.
        loadingLock.decrease();

        if (event.isSuccess()) {
            contentManager.loadBaseStructure(event.getValue());
            contentManager.loadKioskCovers(event.getValue());
        } else {
            loadingLock.decrease();
            loadingLock.decrease();
        }
    }

    @Subscribe
    public void onEvent(Event.OnBaseStructureLoaded event) {
        Timber.d("Event.OnBaseStructureLoaded: %s", event.getValue());

        loadingLock.decrease();

        // On failure, the news slot is released.
        if (event.isSuccess()) contentManager.loadNews();
        else loadingLock.decrease();
    }

    @Subscribe
    public void onEvent(Event.OnNewsLoaded event) {
        Timber.d("Event.OnNewsLoaded: %s", event.getValue());
        loadingLock.decrease();
    }

    @Subscribe
    public void onEvent(Event.OnNotificationsLoaded event) {
        Timber.d("Event.OnNotificationsLoaded: %s", event.getValue());
        loadingLock.decrease();
    }

    @Subscribe
    public void onEvent(Event.OnPromotionLoaded event) {
        Timber.d("Event.OnPromotionLoaded: %s", event.getValue());
        loadingLock.decrease();
    }

    @Subscribe
    public void onEvent(Event.OnBookmarkTokenReceived event) {
        loadingLock.decrease();
    }

    // Utils

    public Status getFullStatus() {
        Status status = getStatus();
        // The AsyncTask finishes when doInBackground returns, while the loads go on; as long as
        // the lock is held, the status stays RUNNING.
        return (status.equals(Status.FINISHED) && loadingLock.isLocked()) ? Status.RUNNING : status;
    }

    /**
     * Keeps the first failure. If setup fails and then kiosk fails, errorMessage stays the setup
     * message, and later successes do not reset it.
     */
    private synchronized void setSuccess(boolean success, int errorMessage) {
        if (this.success && !success) {
            this.success = false;
            this.errorMessage = errorMessage;
        }
    }

    private boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        // 0 means no failure was recorded.
        return (errorMessage == 0) ? "" : application.getString(errorMessage);
    }
}
