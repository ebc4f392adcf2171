/*
 * Reserves a gap under each row in getItemOffsets and paints the divider into that gap in onDraw.
 * Both methods apply the same first and last rules through isLast, so the painted strip and the
 * reserved gap have the same height. A null drawable turns the decoration off.
 */
package telvetor.mobicar2.library.views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable between the rows of a vertical list, and optionally above the first
 * and below the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean showFirstDivider;
    private final boolean showLastDivider;

    public DividerItemDecoration(Drawable divider) {
        this(divider, false, false);
    }

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        this.divider = divider;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A null divider reserves no space, which matches onDraw drawing nothing of its own in
        // that case.
        if (divider == null) {
            return;
        }
        int position = parent.getChildAdapterPosition(view);
        // A view that is being removed or is not yet bound has NO_POSITION and gets no offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position == 0 && showFirstDivider) {
            outRect.top = divider.getIntrinsicHeight();
        }
        // Every row but the last gets a bottom gap, and the last row gets one only with
        // showLastDivider. For example, with 3 items, positions 0 and 1 get the divider's height
        // below them, and position 2 gets 0 unless the flag is set.
        if (!isLast(position, parent, state) || showLastDivider) {
            outRect.bottom = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDraw(c, parent, state);
            return;
        }
        // The divider spans the list's inner width, between its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = divider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = parent.getChildAdapterPosition(child);
            if (position == 0 && showFirstDivider) {
                // The top divider ends where the first row's top margin begins, so it fills the
                // top gap.
                int bottom = child.getTop() - params.topMargin;
                divider.setBounds(left, bottom - height, right, bottom);
                divider.draw(c);
            }
            if (!isLast(position, parent, state) || showLastDivider) {
                // Drawn from below the bottom margin downward, filling the gap that getItemOffsets
                // reserved.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(left, top, right, top + height);
                divider.draw(c);
            }
        }
    }

    private boolean isLast(int position, RecyclerView parent, RecyclerView.State state) {
        // Compared with the adapter's item count in State, not with the number of visible
        // children, so a row counts as last only when it is the final item, even mid-scroll.
        return position == state.getItemCount() - 1;
    }
}
