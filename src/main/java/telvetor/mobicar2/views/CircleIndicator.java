package telvetor.mobicar2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import telvetor.mobicar2.R;

/**
 * Row of dots under an endless pager: one dot per card, the dot of the current page (its position
 * modulo the card count) drawn in the selected colour.
 */
public class CircleIndicator extends View {

    /**
     * An adapter that repeats its cards endlessly tells the indicator how many cards there are.
     */
    public interface CardCounter {
        int getFragmentCount();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float spacing;
    private int normalColor;
    private int selectedColor;

    private ViewPager viewPager;
    private int count;
    private int selected;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelectedPosition(position);
        }
    };

    public CircleIndicator(Context context) {
        super(context);
        init(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        normalColor = ContextCompat.getColor(context, R.color.colorCircleIndicatorNormal);
        selectedColor = ContextCompat.getColor(context, R.color.colorCircleIndicatorSelected);
    }

    /**
     * Takes the card count from the pager's adapter (its getCount when it is not endless) and
     * follows the pager's page changes. Call it after the adapter is set.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof CardCounter) {
            count = ((CardCounter) adapter).getFragmentCount();
        } else {
            count = adapter != null ? adapter.getCount() : 0;
        }
        pager.addOnPageChangeListener(pageChangeListener);
        setSelectedPosition(pager.getCurrentItem());
        requestLayout();
    }

    private void setSelectedPosition(int position) {
        selected = count > 0 ? position % count : 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count == 0) return;
        float total = count * 2 * radius + (count - 1) * spacing;
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? selectedColor : normalColor);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + spacing;
        }
    }
}
