/*
 * Sends store purchases to the backend for checking, each on its own background thread because
 * verify makes a blocking web call. verifyPurchase handles one purchase. verifyAll asks the
 * billing client for all in-app purchases and verifies, one after the other, those in the
 * PURCHASED state. For every returned issue that carries a verified token, verify stores the token
 * in the database; if the application has that issue loaded, it also sets the token on the issue
 * and resets its loading state.
 */
package heise.content;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.Iterables;

import heise.HeiseApplication;
import heise.model.json.Issue;
import heise.model.json.wrapper.IssueWrapper;
import heise.remoting.WebService;
import heise.utils.Event;
import heise.utils.Preferences;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

import timber.log.Timber;

/** Has the backend verify store purchases; stores a verified token and posts OnPurchaseVerified for each. */
public class PurchaseVerifier {

    /**
     * Gives verify its web service, database, preferences and the loaded issues.
     */
    private final HeiseApplication application;

    public PurchaseVerifier(HeiseApplication application) {
        this.application = application;
    }

    public void verifyPurchase(BillingClient billingClient, Purchase purchase) {
        // A new thread per call, since verify blocks on the network.
        new Thread(() -> verify(purchase)).start();
    }

    /** Verifies every purchase the store reports, then posts OnPurchaseVerificationFinished. */
    public void verifyAll(BillingClient billingClient, boolean userTriggered) {
        Timber.d("Verifying all purchases (user triggered: %b)", userTriggered);
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        // Verification moves off the billing callback onto its own thread, because each verify
        // call waits for the backend.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> new Thread(() -> {
            boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (success && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Pending purchases are skipped and leave the result alone. One failed
                    // verification makes the overall result false, but the remaining purchases are
                    // still verified. With no purchases at all, the result is just the query's
                    // response code.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) success &= verify(purchase);
                }
            }
            EventBus.getDefault().post(new Event.OnPurchaseVerificationFinished(success));
        }).start());
    }

    /** Runs on the caller's thread. */
    private boolean verify(Purchase purchase) {
        // Only the first product is sent; it is "" when the purchase lists none.
        String productId = Iterables.getFirst(purchase.getProducts(), "");
        boolean success = false;
        try {
            Response<IssueWrapper> response = WebService.getInstance(application).verifyGooglePurchase(
                    purchase.getOrderId(), purchase.getPurchaseToken(), productId, purchase.getOriginalJson());
            List<Issue> issues = response.isSuccessful() && response.body() != null ? response.body().getIssues() : null;
            if (issues != null) {
                for (Issue verified : issues) {
                    // Issues without a verified token are skipped. success turns true once any
                    // token is stored, so a response in which no issue is verified counts as
                    // failure.
                    if (!verified.hasVerifiedToken()) continue;
                    DatabaseManager.getInstance(application).setToken(verified.getId(), verified.getToken());
                    Issue issue = application.tryGetIssue(verified.getId());
                    if (issue != null) {
                        issue.setAboToken(verified.getToken());
                        issue.invalidateLoadingState();
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
            Timber.w("Failed to verify purchase of %s: %s", productId, e);
        }
        Timber.d("Verification of %s: %b", productId, success);
        // usedAccount is true only for a successful verification while an account is set in
        // preferences.
        boolean usedAccount = success && Preferences.getInstance(application).hasAccount();
        EventBus.getDefault().post(new Event.OnPurchaseVerified(productId, success, usedAccount));
        return success;
    }
}
