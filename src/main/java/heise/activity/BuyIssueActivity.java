/*
 * Runs the purchase screen for one issue. onCreate fills the issue card and the HTML purchase
 * texts, then connects a Play Billing client and queries the issue's single in-app product. The
 * matching ProductDetails returns through an EventBus event that shows the price and the buy
 * button. Purchases from the billing flow, and retries from the error card, go to
 * PurchaseVerifier; its OnPurchaseVerified event moves the screen to a success or error state. The
 * int state field decides which cards are visible, so adjustVisibility has to run after every
 * change to state or productDetails.
 */
package heise.activity;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import de.heise.ct.magazin.R;

import heise.content.PurchaseVerifier;
import heise.content.URIUtils;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.view.FixedAspectImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Subscribes to EventBus events from the billing callbacks and PurchaseVerifier, so it applies
 * their results on the main thread.
 */
public class BuyIssueActivity extends BasicContentActivity {

    /**
     * Screen states read by adjustVisibility: pre-purchase shows the issue and info cards,
     * progress shows only the spinner, post-purchase shows the confirmation card and close button,
     * and error shows the retry card.
     */
    private static final int STATE_PRE_PURCHASE = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_POST_PURCHASE = 2;
    private static final int STATE_POST_PURCHASE_ERROR = 3;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.buy_issue_card)
    CardView issueCard;
    @BindView(R.id.buy_issue_cover)
    FixedAspectImageView cover;

    @BindView(R.id.buy_issue_title)
    TextView title;

    @BindView(R.id.buy_issue_mode)
    TextView mode;
    @BindView(R.id.buy_issue_iso_download)
    TextView isoDownload;

    @BindView(R.id.buy_issue_price_total)
    TextView price;
    @BindView(R.id.buy_issue_price_total_label)
    TextView priceLabel;
    @BindView(R.id.buy_issue_price_info)
    TextView priceInfo;
    @BindView(R.id.buy_issue_price_asterisk)
    TextView priceAsterisk;

    @BindView(R.id.buy_issue_tos)
    TextView tos;

    @BindView(R.id.buy_issue_info_title_container)
    View infoContainer;
    @BindView(R.id.buy_issue_info_card)
    CardView infoCard;
    @BindView(R.id.buy_issue_info_expand_icon)
    ImageView expandIcon;
    @BindView(R.id.buy_issue_info_text)
    TextView infoText;

    @BindView(R.id.buy_issue_buy_button)
    Button buyButton;

    @BindView(R.id.buy_issue_error_card)
    CardView errorCard;

    @BindView(R.id.buy_issue_post_card)
    CardView postPurchaseCard;
    @BindView(R.id.buy_issue_post_text)
    TextView postPurchaseText;
    @BindView(R.id.buy_issue_post_pdf_button)
    TextView postPurchasePdfButton;
    @BindView(R.id.buy_issue_close_button)
    Button closeButton;

    @BindView(R.id.buy_issue_progress)
    CircularProgressView progress;

    /**
     * Kept in step with infoText's visibility; onCreate reads it to set the initial text
     * visibility and the icon rotation.
     */
    boolean isInfoExpanded = false;

    private BillingClient billingClient;
    /**
     * Null until OnProductDetailsReceived arrives; the buy button stays hidden while it is null,
     * so onBuyButtonClick never builds billing params without details.
     */
    private ProductDetails productDetails;

    private String issueId;
    private Issue issue;

    /**
     * Starts in pre-purchase; every assignment is followed by adjustVisibility so the visible
     * cards match it.
     */
    int state = STATE_PRE_PURCHASE;
    /**
     * Compared with each OnPurchaseVerified event so verifications for other products do not
     * change this screen.
     */
    String productId;

    /**
     * The "issueId" extra is required, because onCreate looks the issue up with it and uses the
     * result without a null check.
     */
    public static Intent createIntent(final Context context, final String issueId) {
        Intent intent = new Intent(context, BuyIssueActivity.class);
        intent.putExtra("issueId", issueId);
        return intent;
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_issue);
        ButterKnife.bind(this);
        initActionBar(toolbar);
        setActionBarTitle(R.string.buy_issue_title);

        issueId = getIntent().getStringExtra("issueId");
        issue = application.getIssue(issueId);
        productId = issue.getProductId();

        title.setText(issue.getFailsafeLongTitle());
        // Only the mode label differs between HTML5 and PDF issues; both use the same purchase
        // flow.
        mode.setText(issue.isHtml5() ? R.string.buy_issue_mode_html : R.string.buy_issue_mode_pdf);
        // INVISIBLE rather than GONE keeps the label's space, so the card layout is the same with
        // or without an ISO image.
        isoDownload.setVisibility(issue.hasIsoImage() ? VISIBLE : INVISIBLE);

        // The app's scheme string is inserted into the terms-of-service HTML, and
        // LinkMovementMethod makes the resulting links tappable.
        tos.setText(Html.fromHtml(getString(R.string.buy_issue_tos, getString(R.string.app_hviap_scheme))));
        tos.setMovementMethod(LinkMovementMethod.getInstance());

        infoText.setText(getPrepurchaseContent());
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setVisibility(isInfoExpanded ? VISIBLE : GONE);
        // A zero duration sets the icon's starting orientation at once instead of animating it on
        // screen entry.
        expandIcon.animate()
            .rotation(isInfoExpanded ? 180f : 0f)
            .setDuration(0)
            .start();

        postPurchaseText.setText(getPostpurchaseContent());

        infoContainer.setOnClickListener(this::onInfoClick);
        buyButton.setOnClickListener(this::onBuyButtonClick);
        closeButton.setOnClickListener(this::onPostCloseButtonClick);
        postPurchasePdfButton.setOnClickListener(this::onPostPdfButtonClick);

        // Disk caching is off, so the cover is read again from its URI each time; the placeholder
        // shows until it loads.
        Glide.with(this)
             .load(URIUtils.getCoverUri(this, issue))
             .diskCacheStrategy(DiskCacheStrategy.NONE)
             .placeholder(R.drawable.cover_background)
             .into(cover);

        // With the pre-purchase state and no product details yet, only the issue and info cards
        // are shown, and the buy button stays hidden.
        adjustVisibility();

        // Billing starts last because its callbacks update views that must already be bound and
        // filled.
        initializeBillingClient();
    }

    public void initializeBillingClient() {

        Timber.d("Establish connection to the billing client");

        // Every purchase update from the billing flow goes to onPurchasesUpdated; pending one-time
        // purchases are allowed.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases(PendingPurchasesParams
                .newBuilder()
                .enableOneTimeProducts()
                .build())
            .setListener(this::onPurchasesUpdated)
            .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Timber.d("Billing setup finished - querying product details");
                queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("Billing service disconnected");
                showToastAndFinish(R.string.buy_issue_no_billing_client);
            }
        });
    }

    private void showToastAndFinish(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Only an OK response with a non-null list starts verification. User cancellations and errors
     * leave the screen in its current state, so the buy button stays available. Each purchase
     * switches to the spinner and starts its own PurchaseVerifier; results come back as
     * OnPurchaseVerified events.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        Timber.d("onPurchasesUpdated: %d\n%s", billingResult.getResponseCode(), billingResult.getDebugMessage());

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Timber.d("Purchase: %s --- state: %d", Joiner.on(", ").join(purchase.getProducts()), purchase.getPurchaseState());
            }
        }

        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                state = STATE_PROGRESS;
                adjustVisibility();
                new PurchaseVerifier(application).verifyPurchase(billingClient, purchase);
            }
        }
    }

    /**
     * Asks for exactly one INAPP product, the one whose id comes from the issue; the answer
     * arrives in onProductDetailsResponse.
     */
    private void queryProductDetails() {
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(Lists.newArrayList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(issue.getProductId())
                .setProductType(BillingClient.ProductType.INAPP).build()))
            .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this::onProductDetailsResponse);
    }

    @SuppressWarnings("WeakerAccess")
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {

        int responseCode = billingResult.getResponseCode();
        Timber.d("productDetailsResponseListener: %d", responseCode);

        // An already-owned product is not offered again. All purchases are re-verified in the
        // background, and the screen closes.
        if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            new PurchaseVerifier(application).verifyAll(billingClient, false);
            showToastAndFinish(R.string.buy_issue_product_already_owned);
            return;
        }
        // The first returned entry whose id equals the issue's product id is chosen. For example,
        // with entries for ids "a" and "b" and an issue id of "b", the "b" details are posted.
        // With no match, including an empty list, the screen closes.
        Optional<ProductDetails> detailsResult = Iterables.tryFind(productDetailsResult.getProductDetailsList(),
                new Predicate<ProductDetails>() {

                    @Override
                    public boolean apply(ProductDetails productDetails) {
                        return productDetails.getProductId().equals(issue.getProductId());
                    }
                });
        Timber.d("productDetailsResponseListener: %s", detailsResult);
        if (detailsResult.isPresent()) {
            // Posting through EventBus hands the details to the MAIN-mode subscriber, so fields
            // and views change on the main thread whatever thread this callback runs on.
            EventBus.getDefault().post(new Event.OnProductDetailsReceived(detailsResult.get()));
        }
        else {
            showToastAndFinish(R.string.buy_issue_no_product_details);
        }
    }

    /**
     * When the product has no one-time offer, all four price views become INVISIBLE (they keep
     * their layout space) and the price text is cleared. Otherwise they show the formatted price
     * string exactly as the billing library returns it.
     */
    private void updatePrice() {

        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

        int vis = oneTimePurchaseOfferDetails == null ? INVISIBLE : VISIBLE;
        priceLabel.setVisibility(vis);
        price.setVisibility(vis);
        priceInfo.setVisibility(vis);
        priceAsterisk.setVisibility(vis);

        price.setText(oneTimePurchaseOfferDetails != null ? oneTimePurchaseOfferDetails.getFormattedPrice() : "");
    }

    @Override
    public void onDestroy() {
        // The connection is ended before the base class tears down the activity.
        disconnectBillingClient();
        super.onDestroy();
    }

    private void disconnectBillingClient() {
        if (billingClient != null) {
            try {
                billingClient.endConnection();
                Timber.d("Disconnected billing client");
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow behaves exactly like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decides from the text's actual visibility rather than isInfoExpanded, then brings the flag
     * back in line and rotates the icon 180 degrees over 250 ms to match.
     */
    public void onInfoClick(View v) {
        if (infoText.getVisibility() == VISIBLE) {
            infoText.setVisibility(GONE);
            isInfoExpanded = false;
            expandIcon.animate()
                .rotation(0f)
                .setDuration(250)
                .start();
        }
        else {
            infoText.setVisibility(VISIBLE);
            isInfoExpanded = true;
            expandIcon.animate()
                .rotation(180f)
                .setDuration(250)
                .start();
        }
    }

    /**
     * Relies on productDetails being set; that holds because the button only becomes visible once
     * the details have arrived. The purchase result comes later through onPurchasesUpdated, not
     * from this return value.
     */
    public void onBuyButtonClick(View v) {

        List<ProductDetailsParams> productDetailsParamsList = Lists.newArrayList(
            ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();

        BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
        Timber.d("Launch billing flow response: %d", result.getResponseCode());

        // When the flow cannot start, the screen stays in pre-purchase, so the user can tap buy
        // again.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            Toast.makeText(this, R.string.buy_issue_purchase_flow_error, Toast.LENGTH_LONG).show();
        }
    }

    public void onPostCloseButtonClick(View v) {
        finish();
    }

    /**
     * Returns quietly, with only a log entry, when the setup names no PDF or the file has not been
     * stored locally.
     */
    public void onPostPdfButtonClick(View v) {

        String postPurchasePdf = URIUtils.getPurchaseInfoFilename(application.getSetup().getPostPurchasePdf());
        if (TextUtils.isEmpty(postPurchasePdf)) {
            Timber.w("No post-purchase pdf file defined");
            return;
        }

        File postPurchasePdfFile = contentManager.tryFindFile(postPurchasePdf);
        if (postPurchasePdfFile == null) {
            Timber.w("Post-purchase pdf not found");
            return;
        }

        // The file is shared as a content URI with a one-off read grant, so an external PDF viewer
        // can open a file in the app's private storage.
        Uri uri = FileProvider.getUriForFile(this, "de.heise.android.tr.magazin.fileprovider", postPurchasePdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri, "application/pdf");
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(pdfIntent);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnProductDetailsReceived productDetailsReceived) {
        productDetails = productDetailsReceived.getProductDetails();
        updatePrice();
        adjustVisibility();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnPurchaseVerified purchaseVerified) {

        // Results for other product ids, such as restores of earlier issues, are ignored here.
        if (!purchaseVerified.getProductId().equals(productId)) {
            return;
        }

        // A failed verification with usedAccount() set leaves the screen as it is, so neither the
        // success card nor the error card appears for it.
        if (!purchaseVerified.isSuccess() && purchaseVerified.usedAccount()) {
            return;
        }

        state = purchaseVerified.isSuccess() ? STATE_POST_PURCHASE : STATE_POST_PURCHASE_ERROR;
        adjustVisibility();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.buy_issue_error_retry)
    public void onErrorRetryButtonClick() {

        state = STATE_PROGRESS;
        adjustVisibility();
        new PurchaseVerifier(application).verifyAll(billingClient, false);
    }

    private Spanned getPrepurchaseContent() {
        return adjustPurchaseInfo(application.getSetup().getPrePurchaseHtml());
    }

    private Spanned getPostpurchaseContent() {
        return adjustPurchaseInfo(application.getSetup().getPostPurchaseHtml());
    }

    /**
     * Returns an empty text when the named file is missing or unreadable. The file must contain a
     * literal "<body>" tag, because a -1 from indexOf would make substring throw. Headings h1 to
     * h5 without attributes become h6, so "<h2>Price</h2>" turns into "<h6>Price</h6>", while "<h2
     * class=x>" is left unchanged.
     */
    private Spanned adjustPurchaseInfo(String info) {

        File infoFile = contentManager.tryFindFile(URIUtils.getPurchaseInfoFilename(info));
        if (infoFile == null) {
            return new SpannableString("");
        }

        try {
            String html = Files.toString(infoFile, Charsets.UTF_8);
            // keep only the body and shrink all headings to h6
            html = html.substring(html.indexOf("<body>"))
                .replaceAll("<(/?)h[1-5]>", "<$1h6>");
            return Html.fromHtml(html);
        }
        catch (IOException e) {
            e.printStackTrace();
            return new SpannableString("");
        }
    }

    /**
     * Hides all seven state-dependent views first, so a state switch never leaves cards from the
     * previous state visible; an unknown state value shows none of them.
     */
    private void adjustVisibility() {

        issueCard.setVisibility(GONE);
        infoCard.setVisibility(GONE);
        buyButton.setVisibility(GONE);
        progress.setVisibility(GONE);
        errorCard.setVisibility(GONE);
        postPurchaseCard.setVisibility(GONE);
        closeButton.setVisibility(GONE);

        switch (state) {

            case STATE_PRE_PURCHASE:
                issueCard.setVisibility(VISIBLE);
                infoCard.setVisibility(VISIBLE);
                // In pre-purchase the buy button is also gated on productDetails; onEvent calls
                // this again once the details arrive.
                if (productDetails != null) {
                    buyButton.setVisibility(VISIBLE);
                }
                break;

            case STATE_PROGRESS:
                progress.setVisibility(VISIBLE);
                break;

            case STATE_POST_PURCHASE:
                postPurchaseCard.setVisibility(VISIBLE);
                closeButton.setVisibility(VISIBLE);
                break;

            case STATE_POST_PURCHASE_ERROR:
                errorCard.setVisibility(VISIBLE);
                break;
        }
    }
}
