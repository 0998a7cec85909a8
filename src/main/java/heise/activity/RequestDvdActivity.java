/*
 * Asks the backend to provide a DVD download link for an issue that has an ISO image and an access
 * token. onCreate looks up the issue and either explains why no request is possible, hiding the
 * button, or enables it. requestLink sends the request on a background thread and reports the
 * outcome on the UI thread.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.heise.ct.magazin.R;

import heise.model.json.Issue;
import heise.remoting.WebService;

import java.io.IOException;

import timber.log.Timber;

/** Requests the download link of an owned issue's DVD (ISO image) with the issue's token. */
public class RequestDvdActivity extends BasicActivity {

    private static final String EXTRA_ISSUE_ID = "issueId";

    private TextView result;
    private View request;

    public static Intent createIntent(Context context, String issueId) {
        return new Intent(context, RequestDvdActivity.class).putExtra(EXTRA_ISSUE_ID, issueId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_dvd);
        initActionBar(findViewById(R.id.toolbar));
        setActionBarTitle(R.string.info_dvd_link);

        TextView text = findViewById(R.id.dvd_text);
        result = findViewById(R.id.dvd_result);
        request = findViewById(R.id.dvd_request);

        // There are three cases: an unknown issue or one without an ISO image, an issue without a
        // token, or a requestable issue whose long title is inserted into the text.
        final Issue issue = application.tryGetIssue(getIntent().getStringExtra(EXTRA_ISSUE_ID));
        if (issue == null || !issue.hasIsoImage()) {
            text.setText(R.string.screen_dvd_no_iso);
            request.setVisibility(View.GONE);
        } else if (!issue.hasToken()) {
            text.setText(R.string.screen_dvd_no_token);
            request.setVisibility(View.GONE);
        } else {
            text.setText(getString(R.string.screen_dvd_text, issue.getFailsafeLongTitle()));
            request.setOnClickListener(v -> requestLink(issue.getId(), issue.getToken()));
        }
    }

    private void requestLink(String issueId, String token) {
        request.setEnabled(false);
        result.setText(R.string.screen_dvd_progress);
        // The network call runs off the main thread. An IOException is treated like an
        // unsuccessful response.
        new Thread(() -> {
            boolean success;
            try {
                success = WebService.getInstance(application).requestDvdLink(issueId, token).isSuccessful();
            } catch (IOException e) {
                Timber.w("DVD link request failed: %s", e.getMessage());
                success = false;
            }
            final boolean requested = success;
            runOnUiThread(() -> {
                // After a success the button stays disabled, so the link is requested once per
                // screen. After a failure it is re-enabled for another try.
                request.setEnabled(!requested);
                result.setText(requested ? R.string.screen_dvd_success : R.string.screen_dvd_failure);
            });
        }).start();
    }
}
