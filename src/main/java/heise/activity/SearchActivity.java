/*
 * Searches the articles of one issue through the backend and lets the user pick a hit. search
 * validates the query, disables the search button and runs the request on a background thread.
 * showResults then lists titles and text snippets on the UI thread and re-enables the button.
 * Picking a hit sets RESULT_OK with issueId, containerId and page, and closes the screen so the
 * caller can open that place.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.model.json.SearchResult;
import heise.model.json.wrapper.SearchWrapper;
import heise.remoting.WebService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;
import timber.log.Timber;

/** Searches an issue's articles on the backend; a picked hit returns RESULT_OK with issueId, containerId and page. */
public class SearchActivity extends BasicActivity {

    private static final String EXTRA_ISSUE_ID = "issueId";
    /**
     * Page size of the single request: results start at offset 0, so at most the first 50 hits are
     * listed.
     */
    private static final int MAX_RESULTS = 50;

    private String issueId;
    private EditText query;
    private View search;
    private TextView empty;

    public static Intent createIntent(Context context, String issueId) {
        return new Intent(context, SearchActivity.class).putExtra(EXTRA_ISSUE_ID, issueId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initActionBar(findViewById(R.id.toolbar));
        setActionBarTitle(R.string.menu_search);
        issueId = getIntent().getStringExtra(EXTRA_ISSUE_ID);

        findViewById(R.id.list_search_bar).setVisibility(View.VISIBLE);
        query = findViewById(R.id.list_query);
        search = findViewById(R.id.list_search);
        empty = findViewById(R.id.list_empty);
        search.setOnClickListener(v -> search());
        // The keyboard's search action runs the same search. Other editor actions return false and
        // keep their default handling.
        query.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search();
            return true;
        });
    }

    private void search() {
        final String text = query.getText().toString().trim();
        // An all-blank query is trimmed to empty and flagged instead of being sent.
        if (TextUtils.isEmpty(text)) {
            query.setError(getString(R.string.screen_field_required));
            return;
        }
        search.setEnabled(false);
        // The network call runs off the main thread. An IOException or an unsuccessful or bodiless
        // response leaves results null.
        new Thread(() -> {
            List<SearchResult> results = null;
            try {
                Response<SearchWrapper> response = WebService.getInstance(application)
                        .search(Collections.singletonList(issueId), text, 0, MAX_RESULTS);
                if (response.isSuccessful() && response.body() != null) results = response.body().getResults();
            } catch (IOException e) {
                Timber.w("Search failed: %s", e.getMessage());
            }
            final List<SearchResult> found = results;
            runOnUiThread(() -> showResults(found));
        }).start();
    }

    private void showResults(final List<SearchResult> results) {
        // Does nothing once the activity is finishing, so a late response cannot touch a closed
        // screen.
        if (isFinishing()) return;
        search.setEnabled(true);
        // null means the request failed, while an empty list means no hits. Both show an empty
        // list, and only the empty-view text at the end tells them apart.
        final List<SearchResult> hits = results != null ? results : Collections.emptyList();
        showList(Lists.transform(hits, r -> Strings.nullToEmpty(r.getTitle())), Lists.transform(hits, r -> Strings.nullToEmpty(r.getText())))
                .setOnItemClickListener((parent, view, position, id) -> {
                    SearchResult hit = hits.get(position);
                    // A hit without its own issue id falls back to the issue that was searched.
                    setResult(RESULT_OK, new Intent()
                            .putExtra("issueId", Strings.isNullOrEmpty(hit.getIssueId()) ? issueId : hit.getIssueId())
                            .putExtra("containerId", hit.getContainerId())
                            .putExtra("page", hit.getPage()));
                    finish();
                });
        empty.setText(results != null ? R.string.screen_search_none : R.string.screen_search_failure);
    }
}
