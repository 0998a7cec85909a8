package heise.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Horizontal list of containers or pages; reports the first completely visible item when it changes. */
public class PaneView extends RecyclerView {

    public interface OnItemScrollListener {
        void onItemScroll(int position);
    }

    private OnItemScrollListener listener;
    private int focusedPosition = NO_POSITION;
    /** The position asked for by scrollToPosition; it keeps the focus while it is fully visible. */
    private int targetPosition = NO_POSITION;

    public PaneView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemScrollListener(OnItemScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // A new adapter holds other items, so its first focus is reported even at the same index.
        focusedPosition = NO_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(int position) {
        targetPosition = position;
        super.scrollToPosition(position);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        reportFocusedItem();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            targetPosition = NO_POSITION;
        } else if (state == SCROLL_STATE_IDLE) {
            reportFocusedItem();
        }
    }

    private void reportFocusedItem() {
        if (listener == null || !(getLayoutManager() instanceof LinearLayoutManager)) return;

        final LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        final int first = manager.findFirstCompletelyVisibleItemPosition();
        final int last = manager.findLastCompletelyVisibleItemPosition();
        int position;
        if (targetPosition != NO_POSITION && first != NO_POSITION && targetPosition >= first && targetPosition <= last) {
            // At the end of the list the target cannot move to the start, but stays the focus.
            position = targetPosition;
        } else {
            position = first != NO_POSITION ? first : manager.findFirstVisibleItemPosition();
        }

        if (position == NO_POSITION || position == focusedPosition) return;
        focusedPosition = position;
        listener.onItemScroll(position);
    }
}
