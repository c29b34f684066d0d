package com.dralalix.lagudjremixpalingviral;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of the RecyclerView.
 * <p>
 * The span count is computed when the RecyclerView is attached to the window, or after its
 * first layout if its width is not known yet.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starting minimum number of grid columns.
     */
    protected int spanCount;

    /**
     * Weak reference that becomes null if the RecyclerView it is set to gets garbage collected.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * The GridLayoutManager constructor calls setSpanCount, which stores the starting count in
     * spanCount.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Span count whose column width is closest to the target column width for the specified RecyclerView.
     */
    protected final int computeSpanCount(int minSpanCount) {
        // The reference is empty before attachment and after detachment.
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            // Nothing to compute
            return minSpanCount;
        }
        // Each listener removes itself after firing once, so another one is added only on a later
        // zero-width call.
        if (recyclerView != null && recyclerView.getWidth() == 0) {
            // Not measured yet. Recompute after the next layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return minSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerWidth = recyclerView.getWidth();
            // minSpanCount must be positive, because zero divides by zero here. This is the target
            // column width.
            final int minSpanSize = DisplayUtils.getScreenWidth(context) / minSpanCount;
            int offset = 0;
            int closestDifference = Integer.MAX_VALUE;
            int bestSpanCount = minSpanCount;

            int previousDifference = Integer.MAX_VALUE;
            // This tries minSpanCount to minSpanCount + 8 and stops once the difference grows.
            // Example: screen 1200, min 2 gives a target of 600. A width of 1800 gives 900 (diff
            // 300), then 600 (diff 0), then 450 (diff 150, growing), so the result is 3.
            while (offset < 9) {
                int newSpanCount = minSpanCount + offset;
                int difference = Math.abs((recyclerWidth / newSpanCount) - minSpanSize);
                if (difference < closestDifference) {
                    bestSpanCount = newSpanCount;
                    closestDifference = difference;
                } else if (difference > previousDifference) {
                    // Difference is increasing, so stop searching.
                    return bestSpanCount;
                }
                offset++;
                previousDifference = difference;
            }
            return bestSpanCount;
        } else {
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // spanCount keeps the starting minimum, so each recomputation starts from it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first call, from the superclass constructor, sets the starting minimum. That is
        // why spanCount has no field initializer, which would reset it afterwards.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }

    /**
     * Recomputes the span count once layout and measurement are complete.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed before recomputing, so the listener runs once. The older name is the
                // only one available before Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
