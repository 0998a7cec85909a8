package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import de.heise.ct.magazin.R;

import heise.content.URIUtils;
import heise.utils.HeiseWebViewClient;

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
        if (title != null) setActionBarTitle(title);

        File file = new File(new File(getFilesDir(), URIUtils.getAssetsDirectory()), getIntent().getStringExtra(EXTRA_FILENAME));
        WebView webView = findViewById(R.id.asset_webview);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new HeiseWebViewClient(this, null, null));
        webView.loadUrl(Uri.fromFile(file).toString());
    }
}
