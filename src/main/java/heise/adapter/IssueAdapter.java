/*
 * Keeps its own copy of an issue list and shows each issue in an IssueCoverView with a fixed pixel
 * width and wrapped height. Both setIssues and setOnIssueMenuListener redraw every row. Each bind
 * hands the current listener to the row's view, so a listener set after the rows appear still
 * reaches them.
 */
package heise.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import heise.model.json.Issue;
import heise.view.IssueActionButtons;
import heise.view.IssueCoverView;

import java.util.ArrayList;
import java.util.List;

/** A row of issue covers, each of the given width. */
public class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.ViewHolder> {

    private final int coverWidth;
    private final List<Issue> issues = new ArrayList<>();
    private IssueActionButtons.OnIssueMenuClickListener menuListener;

    public IssueAdapter(int coverWidthPx) {
        this.coverWidth = coverWidthPx;
    }

    public void setIssues(List<Issue> issues) {
        // Copied, because the caller hands in a view of a list that may change later.
        this.issues.clear();
        this.issues.addAll(issues);
        notifyDataSetChanged();
    }

    public void setOnIssueMenuListener(IssueActionButtons.OnIssueMenuClickListener listener) {
        menuListener = listener;
        // Rebinding every row is how the new listener reaches views already on screen, since
        // onBindViewHolder is the only place it is applied.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final IssueCoverView view = new IssueCoverView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(coverWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.view.setIssue(issues.get(position));
        // This is set on every bind, so a recycled view never keeps an older listener. It may be
        // null when no listener was set.
        holder.view.setOnIssueMenuListener(menuListener);
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final IssueCoverView view;

        ViewHolder(IssueCoverView view) {
            super(view);
            this.view = view;
        }
    }
}
