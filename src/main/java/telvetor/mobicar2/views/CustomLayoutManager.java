/*
 * A LinearLayoutManager whose smoothScrollToPosition uses a slower LinearSmoothScroller. The
 * scroller asks this manager for the scroll direction and runs at a fixed time per pixel that
 * scales with screen density.
 */
package telvetor.mobicar2.views;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class CustomLayoutManager extends LinearLayoutManager {
    public CustomLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Direction comes from LinearLayoutManager's own calculation, so orientation and
                // reverse layout are respected.
                return CustomLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // Milliseconds per pixel used for the smooth scroll.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 100 divided by density gives ms per pixel; at 400 dpi that is 0.25 ms, so 1000
                // px takes about 250 ms. Raising the numerator slows the scroll.
                return 100f/displayMetrics.densityDpi;
            }
        };
        // NO_POSITION (-1) is skipped, so no scroll starts for it.
        if (position != RecyclerView.NO_POSITION) {
            // specify the item to scroll to and then start the smooth scroll
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}
