/*
 * Shows one PaneArticleView per item of an issue. When the container list is non-null, it alone
 * decides the items and the page list is ignored; otherwise the pages are shown. For a page, a
 * thumbnail file already in storage is looked up through ContentManager, and the page's own
 * thumbnail is the fallback. Clicks report the adapter position to the listener. setArticleWidth
 * rebinds all rows so each view gets new layout params.
 */
package heise.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import heise.content.ContentManager;
import heise.content.URIUtils;
import heise.model.json.Container;
import heise.model.json.Issue;
import heise.model.json.Page;
import heise.view.PaneArticleView;

import java.io.File;
import java.util.List;

/** The items of the pane view: the issue's containers (HTML mode) when they are given, else its pages (PDF mode). */
public class PaneViewAdapter extends RecyclerView.Adapter<PaneViewAdapter.ViewHolder> {

    private final Context context;
    private final Issue issue;
    private final List<Container> containers;
    private final List<Page> pages;

    private int articleWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private PaneArticleView.OnArticleClickListener listener;

    public PaneViewAdapter(Context context, Issue issue, List<Container> containers, List<Page> pages) {
        this.context = context;
        this.issue = issue;
        this.containers = containers;
        this.pages = pages;
    }

    public void setOnArticleClickListener(PaneArticleView.OnArticleClickListener listener) {
        this.listener = listener;
    }

    public void setArticleWidth(int px) {
        articleWidth = px;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(new PaneArticleView(parent.getContext()));
        // The handler is attached once per holder and reads the position only at click time, so it
        // stays right after rows move. NO_POSITION is skipped because it means the holder has no
        // current place in this adapter.
        holder.view.setOnClickListener(v -> {
            final int position = holder.getBindingAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onArticleClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The layout params are replaced on every bind so that a width set later by
        // setArticleWidth also reaches recycled views. The height always fills the parent.
        holder.view.setLayoutParams(new RecyclerView.LayoutParams(articleWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        if (containers != null) {
            holder.view.setContainer(containers.get(position));
        } else {
            final Page page = pages.get(position);
            // A downloaded thumbnail is preferred. When no storage directory holds it, the page's
            // own thumbnail value is passed instead.
            final File file = ContentManager.getInstance(context).tryFindFile(URIUtils.getThumbnailFilename(issue, page));
            holder.view.setPage(page, file != null ? file : page.getThumbnail());
        }
    }

    @Override
    public int getItemCount() {
        if (containers != null) return containers.size();
        // With both lists null the adapter shows nothing rather than failing.
        return pages != null ? pages.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final PaneArticleView view;

        ViewHolder(PaneArticleView view) {
            super(view);
            this.view = view;
        }
    }
}
