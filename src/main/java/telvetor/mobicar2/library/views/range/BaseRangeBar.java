package telvetor.mobicar2.library.views.range;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import telvetor.mobicar2.library.R;

/**
 * A RangeBar driven by values rather than tick indexes: the thumb is set to a value, stepped tick
 * by tick, and a live level (such as the current signal strength) can be marked on the bar.
 */
public class BaseRangeBar extends RangeBar {

    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float currentLevel = Float.NaN;

    public BaseRangeBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BaseRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BaseRangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar, defStyle, 0);
        try {
            levelPaint.setColor(a.getColor(R.styleable.RangeBar_levelColor, getResources().getColor(R.color.library_range_level)));
        } finally {
            a.recycle();
        }
        levelPaint.setStrokeWidth(dp(3));
        levelPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getMinValue() {
        return getTickStart();
    }

    /**
     * Moves the thumb to the tick nearest to the value, clamped to the bar.
     */
    public void setSeekPinByValue(float value) {
        setSeekPinByIndex(Math.round((value - getTickStart()) / getTickInterval()));
    }

    /**
     * Moves the thumb by the given number of ticks, staying on the bar.
     */
    public void stepBy(int steps) {
        setSeekPinByIndex(getRightIndex() + steps);
    }

    /**
     * True when both ends lie on the bar and the left one is not past the right one.
     */
    public boolean isInRange(float leftValue, float rightValue) {
        return leftValue >= getTickStart() && rightValue <= getTickEnd() && leftValue <= rightValue;
    }

    /**
     * Marks a live level on the bar; NaN removes the mark.
     */
    public void setCurrentLevel(float level) {
        currentLevel = level;
        invalidate();
    }

    /**
     * Draws the bar again with its current thumb and level.
     */
    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Float.isNaN(currentLevel) || Float.isNaN(getBarY())) {
            return;
        }
        float x = xOfValue(currentLevel);
        float y = getBarY();
        canvas.drawLine(x, y - dp(8), x, y + dp(8), levelPaint);
    }
}
