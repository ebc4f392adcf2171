/*
 * A custom view that draws one drawable stretched over its whole area and reports taps through
 * OnBookmarkClickListener. Touch events are not read by the view itself: the owner must pass each
 * MotionEvent to handleTouchEvent. That method records the raw screen point on ACTION_DOWN and
 * fires the listener on ACTION_UP only if both points lie inside the view's on-screen bounds.
 * setOffset stores a value and asks for a redraw.
 */
package telvetor.mobicar2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import telvetor.mobicar2.R;

public class DrawerBookmarkView extends View {
    private float strokeWidth;
    private Paint paint;
    private Path path;
    private float arrowWidth;

    private CornerPathEffect cornerEffect;
    private int strokeInset;
    private Drawable icon;
    private float offset;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared against the ACTION_UP point in
     * isTapInside.
     */
    private float touchDownX;
    private float touchDownY;

    public interface OnBookmarkClickListener {
        void onBookmarkClick(View view);
    }

    private OnBookmarkClickListener bookmarkClickListener;

    public DrawerBookmarkView(Context context) {
        super(context);
        init(context, null);
    }

    public DrawerBookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DrawerBookmarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DrawerBookmarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, metrics);
        strokeInset = (int) (strokeWidth / 2.f + 1);
        arrowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.f, metrics);
        paint = new Paint();
        path = new Path();
        cornerEffect = new CornerPathEffect(strokeWidth);
        // Loaded once here and drawn on every onDraw.
        icon = ContextCompat.getDrawable(context, R.drawable.more_comand);
    }

    /**
     * Actions other than ACTION_DOWN and ACTION_UP, including move and cancel, are ignored. A new
     * ACTION_DOWN overwrites the stored point, and a missing listener turns a tap into a no-op.
     */
    public void handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (isTapInside(touchDownX, touchDownY, event.getRawX(), event.getRawY())) {
                    if (bookmarkClickListener != null) {
                        bookmarkClickListener.onBookmarkClick(this);
                    }
                }
                break;
        }
    }

    /**
     * Raw event coordinates and getLocationOnScreen are both in screen space, so they can be
     * compared directly. The bounds are strict: for a view at left 100 that is 50 px wide, x must
     * be above 100 and below 150, so points on an edge count as outside.
     */
    private boolean isTapInside(float downX, float downY, float upX, float upY) {
        int location[] = new int[2];
        getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];
        int right = left + getWidth();
        int bottom = top + getHeight();

        return upX > left && upX < right &&
                downX > left && downX < right &&
                upY > top && upY < bottom  &&
                downY > top && downY < bottom;
    }

    public void setOnBookmarkClickListener(OnBookmarkClickListener listener) {
        bookmarkClickListener = listener;
    }

    /**
     * postInvalidate queues a redraw and can be called from a non-UI thread.
     */
    public void setOffset(float offset) {
        this.offset = offset;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Bounds are reset on each draw, so the icon follows size changes and fills the view
        // without keeping its aspect ratio.
        icon.setBounds(0, 0, getWidth(), getHeight());
        icon.draw(canvas);
    }
}
