/*
 * Shows a header child and expands or collapses the second child below it. setExpanded either
 * applies the state at once through finish, or animates the content's layout height from its
 * current height to its measured or zero height and then calls finish. The animator field marks
 * the one live animation: a new change clears it before cancelling the old run, and callbacks from
 * any other animator return early, so a cancelled run never finishes or notifies.
 */
package telvetor.mobicar2.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is the header, always shown, and whose second child is the
 * content, which expands (shows) and collapses (hides). It starts collapsed.
 */
public class ExpandableLayout extends LinearLayout {

    public interface OnExpandListener {
        /**
         * Called when an animated change has ended.
         */
        void onExpandChanged(ExpandableLayout layout, View header, boolean expand);

        /**
         * Called on every step of an animated change; position runs from 0 to 1.
         */
        void onExpandAnimating(ExpandableLayout layout, View header, float position, boolean expandState);
    }

    /**
     * False at start; onFinishInflate applies it to the content, so a state set before inflation
     * ends is kept.
     */
    private boolean expanded;
    private OnExpandListener listener;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getContent();
        if (content != null) {
            content.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    public View getHeader() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public View getContent() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    /**
     * Without animation the state is set at once and the listener is not called (as when a list
     * row is bound); with animation the content's height runs to its new size and the listener
     * follows it.
     */
    public void setExpanded(boolean expand, boolean animate) {
        if (animator != null) {
            // Cleared before cancel, because cancel still runs onAnimationEnd, which must see the
            // old animator as stale.
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        boolean changed = expanded != expand;
        expanded = expand;
        final View content = getContent();
        if (content == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A zero width means no layout yet, so the content cannot be measured and the state is
        // applied at once; the listener is told only if an animated change was asked for.
        if (!animate || !changed || width <= 0) {
            finish(content, expand);
            if (animate && changed && listener != null) {
                listener.onExpandChanged(this, getHeader(), expand);
            }
            return;
        }

        // Exact width and unbounded height give the content's natural height as the expand target.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Starting from the current height lets a reversal continue smoothly: collapsing a run
        // stopped at 80 of 200 px goes from 80 to 0.
        final int from = content.getVisibility() == VISIBLE ? content.getHeight() : 0;
        final int to = expand ? content.getMeasuredHeight() : 0;
        // The height is pinned to the start value before the content is made visible, so it does
        // not show at full size for a frame.
        content.getLayoutParams().height = from;
        content.setVisibility(VISIBLE);
        content.requestLayout();

        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(animation -> {
            if (animator != animation) {
                return;
            }
            float fraction = (float) animation.getAnimatedValue();
            // Example: from 0 to 200 at fraction 0.25 gives 50 px.
            content.getLayoutParams().height = (int) (from + (to - from) * fraction);
            content.requestLayout();
            if (listener != null) {
                listener.onExpandAnimating(ExpandableLayout.this, getHeader(), fraction, expand);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator != animation) {
                    return;
                }
                animator = null;
                finish(content, expand);
                if (listener != null) {
                    listener.onExpandChanged(ExpandableLayout.this, getHeader(), expand);
                }
            }
        });
        animator = valueAnimator;
        valueAnimator.start();
    }

    private void finish(View content, boolean expand) {
        // WRAP_CONTENT lets expanded content follow its own later size changes instead of keeping
        // the last animated height.
        content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        content.setVisibility(expand ? VISIBLE : GONE);
        content.requestLayout();
    }
}
