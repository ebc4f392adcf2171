/*
 * Lays out its children centred on top of one another and turns each by one fixed angle. onMeasure
 * measures children with the width and height specs swapped when sideways and reports their
 * largest size turned back, and onLayout places each child at its unturned measured size in the
 * centre and rotates it about its own centre.
 */
package telvetor.mobicar2.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import telvetor.mobicar2.R;

/**
 * Stacks its children centred on each other and turns them by the angle attribute (a multiple of
 * 90 degrees, 0 by default). At 90 and 270 the children are measured with width and height swapped,
 * so a match_parent child fills the layout once turned.
 */
public class RotateLayout extends ViewGroup {

    private int angle;

    public RotateLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RotateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateLayout, defStyleAttr, 0);
        int value = a.getInt(R.styleable.RotateLayout_angle, 0);
        a.recycle();
        // Normalises to 0, 90, 180 or 270: -90 gives 270, 100 gives 90 (rounded down), 450 gives
        // 90.
        angle = ((value % 360 + 360) % 360) / 90 * 90;
    }

    private boolean isSideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidthSpec = isSideways() ? heightMeasureSpec : widthMeasureSpec;
        int childHeightSpec = isSideways() ? widthMeasureSpec : heightMeasureSpec;
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, childWidthSpec, childHeightSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Example: at 90, a child measured 300 wide by 100 tall makes the layout ask for 100 by
        // 300.
        int width = isSideways() ? maxHeight : maxWidth;
        int height = isSideways() ? maxWidth : maxHeight;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Left or top can be negative when sideways: a 300 by 100 child in a 100 by 300 layout
            // gets left -100 and top 100, and turned by 90 about its centre it covers the layout
            // exactly.
            int left = (width - childWidth) / 2;
            int top = (height - childHeight) / 2;
            child.layout(left, top, left + childWidth, top + childHeight);
            // The pivot at the child's centre keeps it centred after the rotation.
            child.setPivotX(childWidth / 2f);
            child.setPivotY(childHeight / 2f);
            child.setRotation(angle);
        }
    }
}
