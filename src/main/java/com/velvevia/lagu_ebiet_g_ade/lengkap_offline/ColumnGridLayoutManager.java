/*
 * Picks a GridLayoutManager column count that, on tablets, keeps each column close to the width it
 * would have if the base count spanned the whole screen. The base count lives in its own field,
 * while the computed count goes straight to the superclass, so each attach recomputes from the
 * same base. If the view has no width yet, a self-removing layout listener runs the computation
 * after the next layout.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Removes itself on its first callback, so each registration recomputes the span count exactly
     * once.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter, so the base spanCount field stays unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected int spanCount;
    /**
     * Weak, so the manager does not keep the view alive; it is empty outside attach and detach,
     * and computeSpanCount then returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Scores up to nine candidates, spanCount to spanCount+8, by how far view width / candidate
     * lies from screen width / spanCount. With screen 1200, base 3 and view 1600, the scores are
     * 133 for 3, 0 for 4 and 80 for 5; that rise stops the search and 4 is used. Non-tablets get
     * the base count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        int spans;
        // A zero width means the view is not laid out yet, so the base count is returned now and
        // the listener corrects it later.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            spans = spanCount;
        } else {
            Context context = recyclerView.getContext();

            if (ScreenUtils.isTablet(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int screenWidth = ScreenUtils.getScreenWidth(context);
                int columnWidthInPixels = screenWidth / spanCount;

                int difference = Integer.MAX_VALUE;
                int lastDifference = Integer.MAX_VALUE;
                spans = spanCount;
                int extraColumns = 0;
                int candidateSpans;
                int candidateDifference;
                while (extraColumns < 9) {
                    candidateSpans = spanCount + extraColumns;
                    candidateDifference =
                            Math.abs((recyclerViewWidth / candidateSpans) - columnWidthInPixels);
                    if (candidateDifference < difference) {
                        difference = candidateDifference;
                        spans = candidateSpans;
                    } else if (candidateDifference > lastDifference) {   // bij een stijgend verschil kan de zoektocht worden afgebroken
                        break;
                    }
                    lastDifference = candidateDifference;
                    extraColumns++;
                }
            } else {
                spans = spanCount;
            }
        }
        return spans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The computed count bypasses setSpanCount, so spanCount stays the base that a later
        // attach starts its search from.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes later computations fall back to the base count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only this setter records the base count.
        this.spanCount = spanCount;
    }
}
