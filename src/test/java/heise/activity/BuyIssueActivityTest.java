/*
 * Drives the purchase flow of the highlighted kiosk issue through the UI, against the test backend
 * and the billing client's test hooks. Each test starts the main activity lazily through highlight
 * and opens the buy screen from the intent the kiosk's buy button fires. It then sets a store
 * state: no purchase, a test purchase, a failing verification endpoint or an already owned
 * product. Assertions check the visible cards, toasts and whether the issue now holds a token. The
 * last test covers the subscription dialog for the periodical and for a special issue.
 */
package heise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.fragment.KioskFragment;
import heise.model.json.Issue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BuyIssueActivityTest extends AppTestBase {

    /**
     * Created on first use by highlight and reused for the rest of the test. JUnit makes a new
     * instance per test, so each test starts its own kiosk.
     */
    private MainActivity kiosk;

    private View highlight(int id) {
        if (kiosk == null) {
            // Under lazy loading, asking for the application first creates it, so its start-up can
            // be awaited before the activity is built.
            app();
            waitForStart();
            kiosk = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("the kiosk", () -> kiosk.findViewById(R.id.kiosk_highlight) != null);
        }
        // The lookup runs inside the highlight section, so ids that other issue views in the kiosk
        // share resolve to the highlighted issue.
        return kiosk.findViewById(R.id.kiosk_highlight).findViewById(id);
    }

    private static void click(View view) {
        // Fails fast on a hidden view, since performClick would still run the listener of an
        // invisible view.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        // Idling runs the work the click posted to the main looper before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Opens the purchase of the highlighted issue (12/2026) from the kiosk's buy button. */
    private BuyIssueActivity buy() {
        click(highlight(R.id.view_issue_buy));
        // Started activities are only recorded by Robolectric, so the recorded intent is replayed
        // into a built BuyIssueActivity.
        Intent intent = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(BuyIssueActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BuyIssueActivity.class, intent).setup().get();
    }

    private static void buyAndWaitFor(BuyIssueActivity buy, int card) {
        // The buy button appears only after the product details have loaded, which happens off the
        // main thread.
        waitFor("the buy button", () -> buy.findViewById(R.id.buy_issue_buy_button).getVisibility() == View.VISIBLE);
        click(buy.findViewById(R.id.buy_issue_buy_button));
        waitFor("the card after the purchase", () -> buy.findViewById(card).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unpaidStoreShowsDetailsAndRefusesPurchase() {
        BuyIssueActivity buy = buy();
        Issue issue = app().getIssue("tr_2026_12");
        waitFor("the product details", () -> buy.findViewById(R.id.buy_issue_buy_button).getVisibility() == View.VISIBLE);
        assertEquals(issue.getFailsafeLongTitle(), text(buy.findViewById(R.id.buy_issue_title)));
        assertEquals(buy.getString(R.string.buy_issue_mode_html), text(buy.findViewById(R.id.buy_issue_mode)));
        assertEquals(View.INVISIBLE, buy.findViewById(R.id.buy_issue_iso_download).getVisibility());
        assertEquals("4,99 €", text(buy.findViewById(R.id.buy_issue_price_total)));
        TextView info = buy.findViewById(R.id.buy_issue_info_text);
        assertTrue(info.getText().toString().startsWith("With the purchase you get the issue"));
        // The info text starts collapsed, and each tap on its header toggles it.
        assertEquals(View.GONE, info.getVisibility());
        click(buy.findViewById(R.id.buy_issue_info_title_container));
        assertEquals(View.VISIBLE, info.getVisibility());
        click(buy.findViewById(R.id.buy_issue_info_title_container));
        assertEquals(View.GONE, info.getVisibility());

        // No purchase is prepared for the billing client, so the flow fails to start: a toast
        // shows, the buy card stays and the issue gets no token.
        click(buy.findViewById(R.id.buy_issue_buy_button));
        assertEquals(buy.getString(R.string.buy_issue_purchase_flow_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_issue_card).getVisibility());
        assertFalse(issue.hasToken());

        // the terms links open the terms asset and the privacy page
        TextView tos = buy.findViewById(R.id.buy_issue_tos);
        android.text.style.URLSpan[] links = ((android.text.Spanned) tos.getText()).getSpans(0, tos.length(), android.text.style.URLSpan.class);
        // The first span opens the terms asset inside the app. Its intent is resolved through the
        // package manager to check which activity it targets.
        links[0].onClick(tos);
        Intent terms = shadowOf(buy).getNextStartedActivity();
        assertEquals(HtmlAssetActivity.class.getName(), buy.getPackageManager().resolveActivity(terms, 0).activityInfo.name);
        HtmlAssetActivity asset = Robolectric.buildActivity(HtmlAssetActivity.class, terms).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) asset.findViewById(R.id.asset_webview)).getLastLoadedUrl().endsWith("/nutzungsbedingungen_settings.html"));
        // The second span goes through the same asset activity, which forwards the privacy address
        // as a new intent and finishes itself.
        links[1].onClick(tos);
        HtmlAssetActivity privacy = Robolectric.buildActivity(HtmlAssetActivity.class, shadowOf(buy).getNextStartedActivity()).setup().get();
        assertEquals(buy.getString(R.string.app_privacy), shadowOf(privacy).getNextStartedActivity().getDataString());
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void purchaseIsVerifiedAndThenOwnedInTheKiosk() {
        BuyIssueActivity buy = buy();
        // Prepares a purchase that the billing client reports for this issue when the purchase
        // flow runs.
        BillingClient.setTestPurchase("tr_2026_12");
        buyAndWaitFor(buy, R.id.buy_issue_post_card);
        assertTrue(app().getIssue("tr_2026_12").hasToken());
        // The PDF button hands the file on through a content URI from the app's file provider.
        click(buy.findViewById(R.id.buy_issue_post_pdf_button));
        Intent pdf = shadowOf(buy).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("de.heise.android.tr.magazin.fileprovider", pdf.getData().getAuthority());
        click(buy.findViewById(R.id.buy_issue_close_button));
        assertTrue(buy.isFinishing());

        // The kiosk does not refresh by itself after the purchase; onRefresh reloads it so the
        // owned list and the load button can appear.
        for (androidx.fragment.app.Fragment f : kiosk.getSupportFragmentManager().getFragments())
            if (f instanceof KioskFragment) ((KioskFragment) f).onRefresh();
        RecyclerView owned = kiosk.findViewById(R.id.kiosk_owned_list);
        // Exactly one owned row is expected, since one issue was bought in this test and state is
        // reset between tests.
        waitFor("the owned row", () -> owned.getAdapter().getItemCount() == 1);
        waitFor("the load button", () -> highlight(R.id.view_issue_load).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedVerificationShowsErrorAndRetryVerifiesAll() {
        BuyIssueActivity buy = buy();
        BillingClient.setTestPurchase("tr_2026_12");
        // Forces the verification endpoint to answer with HTTP 500, so the purchase ends on the
        // error card without a token.
        server.fail("verify/google", 500);
        buyAndWaitFor(buy, R.id.buy_issue_error_card);
        assertFalse(app().getIssue("tr_2026_12").hasToken());
        // Status 0 is used to lift the forced failure, so the retry reaches a working endpoint.
        server.fail("verify/google", 0);
        click(buy.findViewById(R.id.buy_issue_error_retry));
        waitFor("the post-purchase card", () -> buy.findViewById(R.id.buy_issue_post_card).getVisibility() == View.VISIBLE);
        assertTrue(app().getIssue("tr_2026_12").hasToken());
    }

    @Test
    public void ownedProductIsVerifiedAndTheScreenCloses() {
        // The kiosk is set up before the product is marked as owned, so the owned state is first
        // met when the buy screen opens.
        highlight(R.id.view_issue_buy);
        BillingClient.setTestAlreadyOwned("tr_2026_12");
        BuyIssueActivity buy = buy();
        // With the product already owned, the buy screen verifies it by itself, then closes and
        // shows a toast without any buy click.
        waitFor("the verification", () -> app().getIssue("tr_2026_12").hasToken());
        assertTrue(buy.isFinishing());
        assertEquals(buy.getString(R.string.buy_issue_product_already_owned), ShadowToast.getTextOfLatestToast());
    }

    private Dialog abo(View button) {
        click(button);
        // click has already idled the looper, so the dialog fragment has been committed and can be
        // found by its tag.
        return ((DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag("abo")).getDialog();
    }

    @Test
    public void aboDialogForPeriodicalAndSpecialIssue() {
        Dialog periodical = abo(highlight(R.id.view_issue_abo));
        assertEquals(kiosk.getString(R.string.abo_periodicals_description), text(periodical.findViewById(R.id.abo_dialog_description_text)));
        click(periodical.findViewById(R.id.abo_dialog_register));
        // The register button opens the subscription shop page, and the dialog's positive button
        // (button1) opens the app's store listing.
        assertEquals("https://shop.publisher.example/magazine-subscription-digital", shadowOf(kiosk).getNextStartedActivity().getDataString());
        click(periodical.findViewById(android.R.id.button1));
        assertEquals("market://details?id=de.heise.android.tr.magazin", shadowOf(kiosk).getNextStartedActivity().getDataString());

        RecyclerView specials = kiosk.findViewById(R.id.kiosk_special_list);
        // The special issue list loads asynchronously; the backend data holds exactly one special
        // issue.
        waitFor("the special issue", () -> specials.getChildCount() == 1);
        click(specials.getChildAt(0).findViewById(R.id.view_issue_cover_menu));
        // The cover menu shows a sheet as the most recently added fragment. Its abo button opens
        // the same dialog, which for special issues hides both register views.
        Dialog sheet = ((DialogFragment) kiosk.getSupportFragmentManager().getFragments().get(kiosk.getSupportFragmentManager().getFragments().size() - 1)).getDialog();
        Dialog special = abo(sheet.findViewById(R.id.view_issue_abo));
        assertEquals(kiosk.getString(R.string.abo_special_description), text(special.findViewById(R.id.abo_dialog_description_text)));
        assertEquals(View.GONE, special.findViewById(R.id.abo_dialog_register).getVisibility());
        assertEquals(View.GONE, special.findViewById(R.id.abo_dialog_register_text).getVisibility());
    }
}
