/*
 * Shows an opened document as a horizontal list that snaps to one page at a time. Each PDF page
 * becomes a placeholder drawn only from its width-to-height ratio. openPdf reads all ratios once
 * and installs a fresh adapter. A page change is found in two ways: gotoPage jumps directly, and a
 * swipe is read once scrolling turns idle. Both update currentPage and notify the listener; the
 * idle path only does so when the page differs. A single tap that is not followed by a second is
 * reported as a blank click.
 */
package heise.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.radaee.pdf.Document;

import de.heise.ct.magazin.R;

/** Swipes through a PDF page by page; pages show as white areas of their aspect with their number. */
public class PdfLayoutView extends RecyclerView {

    public interface OnPdfLayoutListener {
        void onPdfPageChanged(int pageIndex);

        void onPdfBlankClick();
    }

    /**
     * Moves each fling or drag to exactly one page, and later tells which page view sits at the
     * snap point.
     */
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    /**
     * Fed from dispatchTouchEvent, so it sees every touch before child views or scrolling consume
     * it.
     */
    private final GestureDetector tapDetector;

    private OnPdfLayoutListener listener;
    /**
     * The last page reported to the listener. It is reset on open and close, so the first settled
     * page of a new document counts as a change.
     */
    private int currentPage = NO_POSITION;

    public PdfLayoutView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Items match the parent's size, so with a horizontal layout each swipe moves by one full
        // page.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setBackgroundColor(ContextCompat.getColor(context, R.color.view_pdf_background));
        snapHelper.attachToRecyclerView(this);

        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onPdfBlankClick();
                return true;
            }
        });
    }

    public void setOnPdfLayoutListener(OnPdfLayoutListener listener) {
        this.listener = listener;
    }

    public void openPdf(Document document) {
        final int count = document.GetPageCount();
        final float[] aspects = new float[count];
        for (int i = 0; i < count; i++) {
            // Width divided by height; for example, 595 by 842 gives about 0.71. PageView replaces
            // a ratio that is not positive with 1.
            aspects[i] = document.GetPageWidth(i) / document.GetPageHeight(i);
        }
        // Cleared before the adapter swap so the first page of the new document is reported even
        // if it has the same index as the old current page.
        currentPage = NO_POSITION;
        setAdapter(new PageAdapter(aspects));
    }

    public void closePdf() {
        currentPage = NO_POSITION;
        setAdapter(null);
    }

    public void gotoPage(int index) {
        final Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;

        // Out-of-range requests are clamped into the document: index 12 in a 10-page document goes
        // to 9, and -3 goes to 0.
        final int page = Math.max(0, Math.min(index, adapter.getItemCount() - 1));
        // Jumps without animation. The listener is told right away, without waiting for an idle
        // scroll state, and even when the page is unchanged. currentPage is set first so a later
        // idle check on that page does not report it twice.
        scrollToPosition(page);
        currentPage = page;
        if (listener != null) listener.onPdfPageChanged(page);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored and the event always goes on to the list, so swipes
        // still scroll.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only a settled list has a meaningful snap view, so dragging and settling states are
        // skipped.
        if (state != SCROLL_STATE_IDLE) return;

        final View snapView = snapHelper.findSnapView(getLayoutManager());
        // With no adapter or no children there is no snap view. A detached view gives NO_POSITION
        // as well, and both cases are ignored.
        final int page = snapView != null ? getChildAdapterPosition(snapView) : NO_POSITION;
        if (page != NO_POSITION && page != currentPage) {
            currentPage = page;
            if (listener != null) listener.onPdfPageChanged(page);
        }
    }

    /**
     * Holds only the page ratios, so the item count equals the document's page count.
     */
    private static class PageAdapter extends Adapter<ViewHolder> {
        private final float[] aspects;

        PageAdapter(float[] aspects) {
            this.aspects = aspects;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final PageView view = new PageView(parent.getContext());
            // Full-size items let each page fill the list, which the one-page-per-swipe snapping
            // relies on.
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // An empty anonymous subclass, because ViewHolder is abstract.
            return new ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ((PageView) holder.itemView).setPage(position, aspects[position]);
        }

        @Override
        public int getItemCount() {
            return aspects.length;
        }
    }

    /** A page: the largest area of the page's aspect that fits, in white, with the page number. */
    private static class PageView extends View {
        private final Paint pagePaint = new Paint();
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float margin;
        /**
         * Until setPage is bound, these defaults draw an empty label on a square page.
         */
        private String number = "";
        private float aspect = 1;

        PageView(Context context) {
            super(context);
            margin = getResources().getDimension(R.dimen.view_pdf_page_margin);
            pagePaint.setColor(ContextCompat.getColor(context, R.color.view_pdf_page));
            textPaint.setColor(ContextCompat.getColor(context, R.color.view_pdf_page_text));
            textPaint.setTextSize(getResources().getDimension(R.dimen.view_pdf_page_number_size));
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setPage(int index, float aspect) {
            // Shown numbers count from one, so position 0 reads 1. The same text is used as the
            // accessibility description.
            this.number = String.valueOf(index + 1);
            this.aspect = aspect > 0 ? aspect : 1;
            setContentDescription(number);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float availableWidth = getWidth() - 2 * margin;
            final float availableHeight = getHeight() - 2 * margin;
            // Nothing is drawn when the margins leave no room.
            if (availableWidth <= 0 || availableHeight <= 0) return;

            float width = availableWidth;
            // The page first fills the width and falls back to fitting the height if it is too
            // tall. For example, with 1000 by 1000 available and a ratio of 0.5, the width of 1000
            // gives a height of 2000. That is too tall, so the height becomes 1000 and the width
            // 500.
            float height = width / aspect;
            if (height > availableHeight) {
                height = availableHeight;
                width = height * aspect;
            }
            final float left = (getWidth() - width) / 2;
            final float top = (getHeight() - height) / 2;
            canvas.drawRect(left, top, left + width, top + height, pagePaint);
            // Subtracting half of descent plus ascent (ascent is negative) centres the glyphs on
            // the view's middle instead of putting the baseline there.
            canvas.drawText(number, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
