/*
 * Defines each event as a static nested class, so a subscriber tells events apart by their class
 * and each kind of news needs its own type. Most of them extend Result, which pairs a success flag
 * with a payload whose type the subclass fixes, and they add typed getters or context such as the
 * issue concerned. The others carry only their own fields or none. Every field is final and set in
 * the constructor.
 */
package heise.utils;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;

import heise.model.json.BaseStructure;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.IssueMeta;
import heise.model.json.Kiosk;
import heise.model.json.ResponseStatus;
import heise.model.json.Setup;
import heise.model.json.StreamEntry;
import heise.model.xml.Notification;
import heise.model.xml.Promotion;

import java.util.List;

/** The events posted on the EventBus. */
public final class Event {

    private Event() {
    }

    /**
     * The value may be null even when success is true, and the subclasses typed Void always pass
     * null.
     */
    public static class Result<T> {
        private final boolean success;
        private final T value;

        public Result(boolean success, T value) {
            this.success = success;
            this.value = value;
        }

        public boolean isSuccess() {
            return success;
        }

        public T getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Uses the runtime class name, so a logged event reads, for example,
            // OnKioskLoaded{success=true, value=...}, with the value's own toString filling the
            // value part.
            return getClass().getSimpleName() + "{success=" + success + ", value=" + value + "}";
        }
    }

    // Start and account

    public static class OnAppInitialized extends Result<Void> {
        public OnAppInitialized(boolean success) {
            super(success, null);
        }
    }

    public static class OnCredentialsChanged {
        public OnCredentialsChanged(String user, String pass) {
        }
    }

    public static class OnLogin extends Result<Void> {
        public OnLogin(boolean success) {
            super(success, null);
        }
    }

    public static class OnBookmarkTokenReceived extends Result<Void> {
        public OnBookmarkTokenReceived(boolean success) {
            super(success, null);
        }
    }

    // Purchases

    public static class OnProductDetailsReceived {
        private final ProductDetails productDetails;

        public OnProductDetailsReceived(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }
    }

    public static class OnPurchaseVerificationFinished extends Result<Void> {
        public OnPurchaseVerificationFinished(boolean success) {
            super(success, null);
        }
    }

    public static class OnPurchaseVerified extends Result<String> {
        private final boolean usedAccount;

        /**
         * The product ID is stored as the Result value, so getValue and getProductId return the
         * same string, and usedAccount is kept apart from the success flag.
         */
        public OnPurchaseVerified(String productId, boolean success, boolean usedAccount) {
            super(success, productId);
            this.usedAccount = usedAccount;
        }

        public String getProductId() {
            return getValue();
        }

        public boolean usedAccount() {
            return usedAccount;
        }
    }

    // Loads

    public static class OnIssuesLoaded extends Result<List<Issue>> {
        private final boolean usedAccount;
        private final ResponseStatus status;

        public OnIssuesLoaded(boolean success, boolean usedAccount, ResponseStatus status, List<Issue> issues) {
            super(success, issues);
            this.usedAccount = usedAccount;
            // A missing status is filled in from the flag, so getAPIStatus never returns null:
            // true gives ResponseStatus(200) and false gives ResponseStatus(0).
            this.status = status != null ? status : new ResponseStatus(success ? 200 : 0);
        }

        public boolean usedAccount() {
            return usedAccount;
        }

        public ResponseStatus getAPIStatus() {
            return status;
        }
    }

    public static class OnIssueMetaLoaded extends Result<IssueMeta> {
        private final Issue issue;

        /**
         * The issue is kept beside the result, so a subscriber can tell which issue the metadata
         * belongs to.
         */
        public OnIssueMetaLoaded(Issue issue, boolean success, IssueMeta meta) {
            super(success, meta);
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }
    }

    public static class OnKioskLoaded extends Result<Kiosk> {
        public OnKioskLoaded(boolean success, Kiosk kiosk) {
            super(success, kiosk);
        }
    }

    public static class OnNewsLoaded extends Result<List<StreamEntry>> {
        public OnNewsLoaded(boolean success, List<StreamEntry> news) {
            super(success, news);
        }

        /**
         * Returns the same object as getValue, under a name that matches the payload.
         */
        public List<StreamEntry> getNews() {
            return getValue();
        }
    }

    public static class OnPromotionLoaded extends Result<List<Promotion>> {
        public OnPromotionLoaded(boolean success, List<Promotion> promotions) {
            super(success, promotions);
        }
    }

    public static class OnNotificationsLoaded extends Result<List<Notification>> {
        public OnNotificationsLoaded(boolean success, List<Notification> notifications) {
            super(success, notifications);
        }
    }

    public static class OnSetupLoaded extends Result<Setup> {
        public OnSetupLoaded(boolean success, Setup setup) {
            super(success, setup);
        }
    }

    public static class OnPurchaseFileLoaded extends Result<String> {
        public OnPurchaseFileLoaded(boolean success, String filename) {
            super(success, filename);
        }
    }

    public static class OnBaseStructureLoaded extends Result<BaseStructure> {
        public OnBaseStructureLoaded(boolean success, BaseStructure baseStructure) {
            super(success, baseStructure);
        }
    }

    // Content

    public static class OnHtmlLoaded extends Result<Container> {
        private final Issue issue;

        /**
         * The argument order differs from Result: issue and container come before the success
         * flag.
         */
        public OnHtmlLoaded(Issue issue, Container container, boolean success) {
            super(success, container);
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }

        public Container getContainer() {
            return getValue();
        }
    }

    public static class OnDownloadProgress {
        private final String tag;
        private final int progress;

        /**
         * Carries no success flag, and subscribers match the download by its tag.
         */
        public OnDownloadProgress(String tag, int progress) {
            this.tag = tag;
            this.progress = progress;
        }

        public String getTag() {
            return tag;
        }

        public int getProgress() {
            return progress;
        }
    }

    /**
     * Has no fields, so the event's type alone tells subscribers to react.
     */
    public static class OnFontSizeChanged {
    }

    public static class OnContentPageSelected {
        private final Activity activity;

        public OnContentPageSelected(Activity activity) {
            this.activity = activity;
        }

        public Activity getActivity() {
            return activity;
        }
    }

    // Issue downloads

    public static class OnIssueDeleted {
        private final Issue issue;

        public OnIssueDeleted(Issue issue) {
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }
    }

    public static class OnAllIssuesDeleted {
    }

    public static class OnProgressOngoing {
        private final Issue issue;
        private final float fraction;

        public OnProgressOngoing(Issue issue, float fraction) {
            this.issue = issue;
            this.fraction = fraction;
        }

        public Issue getIssue() {
            return issue;
        }

        /** The progress as a fraction from 0 to 1. */
        public float getPercent() {
            // Returns the stored value unscaled, for example 0.25 when a quarter is done, and does
            // not multiply it by 100.
            return fraction;
        }
    }

    public static class OnProgressCompleted extends Result<Void> {
        private final Issue issue;

        /**
         * Unlike OnProgressOngoing, it reports the outcome through the Result flag and carries no
         * fraction.
         */
        public OnProgressCompleted(Issue issue, boolean success) {
            super(success, null);
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }
    }
}
