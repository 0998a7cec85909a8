/*
 * Shows the issues held by the application in a grid, narrowed by the filter from the fragment
 * arguments, with as many columns as whole covers fit across the screen. The list is rebuilt from
 * the application after each successful issues-loaded event on the main thread, and the adapter is
 * refreshed on resume. The issue menu opens an info dialog.
 */
package heise.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.HeiseApplication;
import heise.activity.MainActivity;
import heise.adapter.IssueAdapter;
import heise.dialog.IssueInfoDialog;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.view.IssueActionButtons;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** All issues of one kind in a grid: the filters are those of the kiosk rows (0 normal, 1 special, 2 owned). */
public class IssuesFragment extends EventBusFragment implements IssueActionButtons.OnIssueMenuClickListener {

    private static final String BUNDLE_FILTER = "filter";
    private static final int FILTER_SPECIAL_ISSUES = 1;
    private static final int FILTER_OWNED_ISSUES = 2;
    /**
     * Indexed by filter, so any filter outside 0 to 2 makes onCreateView throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TITLES = {R.string.kiosk_normal_title, R.string.kiosk_special_title, R.string.kiosk_owned_title};

    private IssueAdapter adapter;
    private int filter;

    /**
     * Arguments for a new instance; onCreateView reads the filter back.
     */
    public static Bundle createBundle(int filter) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_FILTER, filter);
        return bundle;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issues, container, false);
        // Without arguments, or without the key, the filter is 0, because Bundle.getInt defaults
        // to 0.
        filter = getArguments() != null ? getArguments().getInt(BUNDLE_FILTER) : 0;
        ((MainActivity) requireActivity()).setDrawerToolbar(view.findViewById(R.id.toolbar), TITLES[filter]);

        int coverWidth = getResources().getDimensionPixelSize(R.dimen.kiosk_cover_width);
        int spacing = getResources().getDimensionPixelSize(R.dimen.kiosk_cover_spacing);
        // Integer division, for example a 1080 px screen with 300 px covers and 60 px spacing
        // gives 1080 / 360 = 3 columns; max(1, ...) keeps one column when even a single cover plus
        // spacing is wider than the screen.
        int columns = Math.max(1, getResources().getDisplayMetrics().widthPixels / (coverWidth + spacing));

        adapter = new IssueAdapter(coverWidth);
        adapter.setOnIssueMenuListener(this);
        adapter.setIssues(getFilteredIssues(filter));

        RecyclerView grid = view.findViewById(R.id.issues_grid);
        grid.setLayoutManager(new GridLayoutManager(getContext(), columns));
        grid.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download and purchase states may have changed while another screen was shown.
        adapter.notifyDataSetChanged();
    }

    /** Issues reloaded after a sign-in or sign-out carry other tokens. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnIssuesLoaded event) {
        // A failed load keeps the list already shown.
        if (event.isSuccess()) adapter.setIssues(getFilteredIssues(filter));
    }

    /**
     * Returns a new list each time, empty while the application holds no issues.
     */
    private List<Issue> getFilteredIssues(int filter) {
        List<Issue> issues = ((HeiseApplication) requireActivity().getApplication()).getIssues();
        if (issues == null) return Collections.emptyList();
        // Filter 2 keeps every issue with a token, special or not; filter 1 keeps special issues,
        // and any other value keeps the non-special ones.
        return Lists.newArrayList(Iterables.filter(issues, issue ->
                filter == FILTER_OWNED_ISSUES ? issue.hasToken() : issue.isSpecial() == (filter == FILTER_SPECIAL_ISSUES)));
    }

    @Override
    public void onIssueMenuClick(@NonNull Issue issue) {
        IssueInfoDialog dialog = new IssueInfoDialog();
        dialog.setIssue(issue);
        dialog.show(getParentFragmentManager(), dialog.getTag());
    }
}
