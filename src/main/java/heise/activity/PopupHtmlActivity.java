package heise.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import heise.fragment.HtmlContentFragment;

/** Shows one further HTML file of a container (a popup from an article), with its own title. */
public class PopupHtmlActivity extends HtmlContentActivity {

    private static final String EXTRA_FILENAME = "filename";
    private static final String EXTRA_CAPTION = "caption";

    public static Intent createIntent(Context context, String issueId, String containerId, String filename, String title, String caption) {
        return new Intent(context, PopupHtmlActivity.class)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_CONTAINER_ID, containerId)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CAPTION, caption);
    }

    @Override
    protected int getPageCount() {
        return 1;
    }

    @Override
    protected Fragment createPage(int position) {
        Intent intent = getIntent();
        return HtmlContentFragment.newInstance(issueId, containerId, intent.getStringExtra(EXTRA_FILENAME),
                intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CAPTION));
    }

    @Override
    public void onBackPressed() {
        // Started without a request for a result: nothing to report.
        finish();
    }
}
