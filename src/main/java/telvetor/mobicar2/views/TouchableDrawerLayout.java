package telvetor.mobicar2.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout that reports every touch event it receives to its listener before dispatching it
 * as usual, so views under or beside the drawers (the dashboard's bookmark) can follow touches.
 */
public class TouchableDrawerLayout extends DrawerLayout {

    public interface OnTouchEventListener {
        void onTouchEvent(MotionEvent ev);
    }

    private OnTouchEventListener touchEventListener;

    public TouchableDrawerLayout(Context context) {
        super(context);
    }

    public TouchableDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        touchEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEventListener != null) {
            touchEventListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
