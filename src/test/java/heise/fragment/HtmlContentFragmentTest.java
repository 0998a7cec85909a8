/*
 * Tests the screen that shows an issue's HTML containers in a pager of WebViews, using
 * Robolectric's shadow WebView. openFromPane signs a subscriber in through the login form, opens
 * the issue's pane view and taps an entry, then builds the HtmlContentActivity from the intent the
 * pane started for result. loaded waits until a page's WebView has been handed its content. One
 * test checks the loaded page, the font setup, the font-size change, the JavaScript bridge calls
 * and the result returned on back. The other passes app links to the WebView client and checks
 * which screen or intent each link starts, including links that no activity can handle.
 */
package heise.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import de.heise.ct.magazin.R;

import heise.AppTestBase;
import heise.activity.GalleryActivity;
import heise.activity.HtmlAssetActivity;
import heise.activity.HtmlContentActivity;
import heise.activity.LoginActivity;
import heise.activity.MainActivity;
import heise.activity.MediaActivity;
import heise.activity.PaneViewActivity;
import heise.activity.PdfContentActivity;
import heise.activity.PopupHtmlActivity;
import heise.utils.SimpleJavaScriptBridge;
import heise.view.HeiseLoadingView;
import heise.view.PaneView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class HtmlContentFragmentTest extends AppTestBase {

    private static final String ID = "tr_2026_10";

    /** Signs in as the subscriber, opens the issue's pane view and taps the given container. */
    private static HtmlContentActivity openFromPane(int position) {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForStart();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("reader@example.org");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        waitFor("the sign-in", () -> login.isFinishing() && app().getIssue(ID).hasToken());
        PaneViewActivity pane = Robolectric.buildActivity(PaneViewActivity.class, PaneViewActivity.createIntent(app(), ID)).setup().get();
        PaneView paneView = pane.findViewById(R.id.pane_view);
        // The pane's adapter can still be unset right after setup, hence the wait before
        // scrolling.
        waitFor("the pane", () -> paneView.getAdapter() != null);
        paneView.scrollToPosition(position);
        waitFor("the article", () -> paneView.findViewHolderForAdapterPosition(position) != null);
        paneView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The pane starts the container screen for result, which is why the back test can read a
        // result code later.
        ShadowActivity.IntentForResult next = shadowOf(pane).getNextStartedActivityForResult();
        assertEquals(HtmlContentActivity.class.getName(), next.intent.getComponent().getClassName());
        // The screen is built from the exact intent the pane started, so its extras arrive
        // unchanged.
        return Robolectric.buildActivity(HtmlContentActivity.class, next.intent).setup().get();
    }

    /** The WebView of the page at the position, once its container is loaded into it. */
    private static WebView loaded(androidx.fragment.app.FragmentActivity activity, int position) {
        // A one-slot array carries the view out of the lambda, which can only capture effectively
        // final locals.
        WebView[] web = new WebView[1];
        waitFor("the container", () -> {
            // ViewPager2's fragment adapter tags each page "f" plus its item id, which here equals
            // the position.
            androidx.fragment.app.Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
            web[0] = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.html_content_webview);
            // A page counts as ready only once loadDataWithBaseURL has been called on its WebView,
            // not merely once the view exists.
            return web[0] != null && shadowOf(web[0]).getLastLoadDataWithBaseURL() != null;
        });
        return web[0];
    }

    /**
     * Each call to getNextStartedActivity removes one intent, so the empty loop drains earlier
     * starts and the intent read afterwards comes from this link. The URL doubles as the assertion
     * message, and the client must claim every link.
     */
    private static Intent click(Activity activity, WebView web, String url) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        waitFor("the link " + url, () -> true);
        // This is null when the link started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertTarget(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void containerIsDecryptedShownAndReportedOnBack() {
        HtmlContentActivity html = openFromPane(1);
        WebView web = loaded(html, 1);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(data.data, data.data.contains("<h2>Build your own router</h2>"));
        // Position 1 is container c2, loaded with a file: base URL inside the issue's html folder
        // so the page's relative references resolve there.
        assertTrue(data.baseUrl, data.baseUrl.startsWith("file:///") && data.baseUrl.endsWith("issues/" + ID + "/html/c2/c2.html"));
        // Finishing the page injects the bridge setup, which starts at font size 16.
        shadowOf(web).getWebViewClient().onPageFinished(web, data.baseUrl);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("Bridge.startSetup( { fontSize : 16"));

        // Menu item FIRST + 100 opens the font-size list. Picking the entry at index 3 sets size
        // 20 through the bridge.
        shadowOf(html).clickMenuItem(android.view.Menu.FIRST + 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 3, 3);
        waitFor("the font size", () -> true);
        assertEquals("javascript:window.Bridge && Bridge.setFontSize(20)", shadowOf(web).getLastLoadedUrl());

        // The object registered as AndroidBridge is called directly, the way the page's script
        // would call it.
        SimpleJavaScriptBridge bridge = (SimpleJavaScriptBridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
        HeiseLoadingView loading = ((View) web.getParent()).findViewById(R.id.html_content_loading);
        assertTrue(loading.isLoading());
        bridge.finishedLoad();
        // The loading view reports done only after the main looper has run 200 ms of posted work.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(loading.isLoading());
        // shareCode puts the code on the clipboard as the first item of the primary clip.
        bridge.shareCode("10-ROUTER");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10-ROUTER", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((ViewPager2) html.findViewById(R.id.html_content_pager)).setCurrentItem(0, false);
        loaded(html, 0);
        // Page 0 was made current and loaded just before, so back returns RESULT_OK with
        // containerId c1.
        html.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(html).getResultCode());
        assertEquals("c1", shadowOf(html).getResultIntent().getStringExtra("containerId"));
    }

    @Test
    public void linksReachTheirTargets() {
        HtmlContentActivity html = openFromPane(0);
        WebView web = loaded(html, 0);
        String s = "hviap-tr://";

        // A container in another regular issue opens a new HTML screen with that container id. The
        // issue tr_2026_s1 opens its pane view instead.
        Intent container = click(html, web, s + "showhtmlcontainer?issueid=tr_2026_12&containerid=c3");
        assertTarget(HtmlContentActivity.class, container);
        assertEquals("c3", container.getStringExtra("containerId"));
        assertTarget(PaneViewActivity.class, click(html, web, s + "showhtmlcontainer?issueid=tr_2026_s1&containerid=c1"));

        // The popup takes pre-purchase.html from the path parameter, and its own WebView receives
        // that page's text.
        Intent popup = click(html, web, s + "showpopuphtml?path=pre-purchase.html&title=Box&caption=More");
        assertTarget(PopupHtmlActivity.class, popup);
        PopupHtmlActivity box = Robolectric.buildActivity(PopupHtmlActivity.class, popup).setup().get();
        assertTrue(shadowOf(loaded(box, 0)).getLastLoadDataWithBaseURL().data.contains("With the purchase"));

        Intent pdf = click(html, web, s + "showpdfpage?issueid=" + ID + "&pageid=3");
        assertTarget(PdfContentActivity.class, pdf);
        assertEquals(3, pdf.getIntExtra("page", 0));

        // current names the second picture, so the gallery opens on it and shows its caption, B.
        Intent gallery = click(html, web, s + "gallery?title=Router&pictures=x.png;picture.png&captions=A;B&quelle=Q&current=picture.png");
        assertTarget(GalleryActivity.class, gallery);
        GalleryActivity pictures = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        assertEquals("B", ((TextView) pictures.findViewById(R.id.gallery_caption)).getText().toString());

        // Video and audio links both start the media screen with a uri extra: for sequence 1 of c1
        // the uri ends in files/video-360.mp4, and the audio file is given as a file: URI.
        Intent video = click(html, web, s + "playvideo?container=c1&sequenz=1");
        assertTarget(MediaActivity.class, video);
        assertTrue(video.getStringExtra("uri").endsWith("files/video-360.mp4"));
        Intent audio = click(html, web, s + "playaudio?filename=picture.png");
        assertTarget(MediaActivity.class, audio);
        assertTrue(audio.getStringExtra("uri").startsWith("file:/"));

        // A jump link starts nothing and instead scrolls the page to the anchor through the
        // bridge.
        assertEquals(null, click(html, web, s + "linkinjumppush?url=a1"));
        assertEquals("javascript:window.Bridge && Bridge.scrollToID('a1')", shadowOf(web).getLastLoadedUrl());

        // mailto becomes an ACTION_SENDTO intent with the address in EXTRA_EMAIL; dial becomes a
        // tel: URI as the intent data.
        Intent mail = click(html, web, s + "mailto?to=desk@example.org&subject=Hi");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("desk@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("tel:0123", click(html, web, s + "dial?tel=0123").getData().toString());

        // The terms path opens an asset screen whose WebView loads an existing local file. The
        // privacy path opens the app_privacy URL, and asset passes its file name through as an
        // extra.
        Intent terms = click(html, web, s + "showsettings?path=nutzungsbedingungen");
        assertTarget(HtmlAssetActivity.class, terms);
        HtmlAssetActivity asset = Robolectric.buildActivity(HtmlAssetActivity.class, terms).setup().get();
        WebView assetWeb = asset.findViewById(R.id.asset_webview);
        assertTrue(new java.io.File(android.net.Uri.parse(shadowOf(assetWeb).getLastLoadedUrl()).getPath()).isFile());
        assertEquals(html.getString(R.string.app_privacy), click(html, web, s + "showsettings?path=datenschutz").getData().toString());
        assertEquals("preference-help.html", click(html, web, s + "asset?file=preference-help.html&title=Help").getStringExtra("filename"));

        // A link with another app's scheme is passed on unchanged as the intent data.
        Intent other = click(html, web, "hviap-ct://showhtmlcontainer?issueid=ct_1");
        assertEquals("hviap-ct://showhtmlcontainer?issueid=ct_1", other.getData().toString());
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents no
        // activity handles. The dial link therefore starts nothing, and the other app's link shows
        // the install snackbar.
        shadowOf(app()).checkActivities(true);
        assertEquals(null, click(html, web, s + "dial?tel=0123")); // a tablet without a dialer
        assertEquals(null, click(html, web, "hviap-ct://showpdfpage?issueid=ct_1&pageid=2"));
        TextView install = html.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(html.getString(R.string.htmlcontent_snackbar_install), install.getText().toString());
        // Checking is turned off again so that the snackbar's install action can start its store
        // link.
        shadowOf(app()).checkActivities(false);
        install.performClick();
        assertEquals("market://details?id=de.heise.android.ct.magazin", shadowOf(html).getNextStartedActivity().getData().toString());

        // A select URL is mapped to an issue screen: the path segments tr, 2026 and 12 give
        // issueId tr_2026_12. Any other URL is opened unchanged as the intent data.
        Intent select = click(html, web, s + "showpopuphtml?url=https://www.heise.de/select/tr/2026/12");
        assertTarget(HtmlContentActivity.class, select);
        assertEquals("tr_2026_12", select.getStringExtra("issueId"));
        assertEquals("https://example.org/", click(html, web, s + "showpopuphtml?url=https://example.org/").getData().toString());
    }
}
