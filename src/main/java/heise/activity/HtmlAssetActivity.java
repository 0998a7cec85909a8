package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.utils.HeiseWebViewClient;
import heise.utils.Utils;

import java.io.File;

/** Shows an HTML file of the assets directory (help, terms), served by HeiseWebViewClient. */
public class HtmlAssetActivity extends BasicActivity {

    private static final String EXTRA_FILENAME = "filename";
    private static final String EXTRA_TITLE = "title";

    public static Intent createIntent(Context context, String filename, String title) {
        return new Intent(context, HtmlAssetActivity.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_asset);
        initActionBar(findViewById(R.id.toolbar));
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String filename = getIntent().getStringExtra(EXTRA_FILENAME);
        // a settings link (hviap-tr://showsettings?path=…, e.g. in the purchase terms): the terms asset, or the privacy page
        Uri link = getIntent().getData();
        if (link != null && "datenschutz".equals(link.getQueryParameter("path"))) {
            Utils.openExternalLink(this, getString(R.string.app_privacy));
            finish();
            return;
        } else if (link != null) {
            filename = "nutzungsbedingungen_settings.html";
            title = getString(R.string.drawer_terms);
        }
        if (title != null) setActionBarTitle(title);

        File file = new File(new File(getFilesDir(), URIUtils.getAssetsDirectory()), filename);
        WebView webView = findViewById(R.id.asset_webview);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new HeiseWebViewClient(this, null, null));
        webView.loadUrl(Uri.fromFile(file).toString());
    }
}
