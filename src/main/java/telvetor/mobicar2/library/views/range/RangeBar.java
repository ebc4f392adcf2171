/*
 * Draws a bar of evenly spaced ticks with one thumb that settles on a tick, and reports the
 * thumb's tick index and its value as text. The range and colours are read once in init, but the
 * ticks, track line and thumb are built only in onSizeChanged, so code that uses them is guarded
 * for the time before layout. rightIndex is the shared state: moveThumb changes it from touches,
 * setSeekPinByIndex sets it directly, and placeThumb turns it into the thumb's position and label.
 */
package telvetor.mobicar2.library.views.range;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Locale;

import telvetor.mobicar2.library.R;

/**
 * A bar of ticks from tickStart to tickEnd, tickInterval apart, with one thumb that snaps to a
 * tick. The thumb is dragged or moved by a tap; every change of its tick is reported to the
 * listener. The left end is fixed at the first tick.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeBarChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                               String leftPinValue, String rightPinValue);
    }

    private static final int DISABLED_COLOR = 0xff888888;

    private float tickStart;
    private float tickEnd;
    private float tickInterval;
    /**
     * Ticks including both ends; may be 1 when tickEnd equals tickStart.
     */
    private int tickCount;

    private int barColor;
    private int tickColor;
    private int lineColor;
    private int thumbColor;
    private int labelColor;
    private Drawable thumbIcon;

    private RangeTicks ticks;
    private TrackLine trackLine;
    private RangeThumb thumb;
    private LabelFormatter formatter;

    /**
     * The thumb's tick, 0 to tickCount - 1; a value set before layout is applied by placeThumb
     * from onSizeChanged.
     */
    private int rightIndex;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar, defStyle, 0);
        try {
            tickStart = a.getFloat(R.styleable.RangeBar_tickStart, 0);
            tickEnd = a.getFloat(R.styleable.RangeBar_tickEnd, 5);
            tickInterval = a.getFloat(R.styleable.RangeBar_tickInterval, 1);
            barColor = a.getColor(R.styleable.RangeBar_barColor, getResources().getColor(R.color.library_range_bar));
            tickColor = a.getColor(R.styleable.RangeBar_tickColor, getResources().getColor(R.color.library_range_tick));
            lineColor = a.getColor(R.styleable.RangeBar_connectingLineColor, getResources().getColor(R.color.library_range_line));
            thumbColor = a.getColor(R.styleable.RangeBar_thumbColor, getResources().getColor(R.color.library_range_thumb));
            labelColor = a.getColor(R.styleable.RangeBar_thumbLabelColor, getResources().getColor(R.color.library_range_label));
            thumbIcon = a.getDrawable(R.styleable.RangeBar_thumbIcon);
        } finally {
            a.recycle();
        }
        // A step of zero or below, or a reversed range, would give no valid tick count.
        if (tickInterval <= 0 || tickEnd < tickStart) {
            throw new IllegalArgumentException("RangeBar needs tickInterval > 0 and tickEnd >= tickStart");
        }
        // Example: 0 to 5 with step 1 gives round(5 / 1) + 1 = 6 ticks; 0 to 2 with step 0.5 gives
        // 5.
        tickCount = Math.round((tickEnd - tickStart) / tickInterval) + 1;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) dp(250), widthMeasureSpec);
        int height = resolveSize((int) dp(56), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Context context = getContext();
        float padding = dp(28);
        float y = h - dp(14);

        // Rebuilt on every size change. The bar length stays at least 1 px on very narrow views,
        // and RangeTicks gets at least 2 ticks even when tickCount is 1.
        ticks = new RangeTicks(context, padding, y, Math.max(w - 2 * padding, 1), Math.max(tickCount, 2),
                2, tickColor, dp(2), barColor);
        trackLine = new TrackLine(context, y, 4, isEnabled() ? lineColor : DISABLED_COLOR);
        thumb = new RangeThumb(context);
        thumb.configure(context, y, 12, thumbColor, labelColor, dp(6), lineColor, dp(8), dp(20), false, thumbIcon);
        // The formatter and enabled state may have been set before layout, so the new thumb takes
        // them here.
        thumb.setFormatter(formatter);
        thumb.setEnabled(isEnabled());
        placeThumb();
    }

    private void placeThumb() {
        if (ticks == null) {
            return;
        }
        // With one tick the step is 0, so the thumb stays at the start. Example: start 50, end 550
        // and 6 ticks give a step of 100, so index 3 puts the thumb at 350.
        float step = tickCount > 1 ? (ticks.getEndX() - ticks.getStartX()) / (tickCount - 1) : 0;
        thumb.setX(ticks.getStartX() + rightIndex * step);
        thumb.setLabel(getPinValue(rightIndex));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ticks == null) {
            return;
        }
        ticks.drawLine(canvas);
        trackLine.drawSegmentFrom(canvas, ticks.getStartX(), thumb);
        ticks.drawTicks(canvas);
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || ticks == null) {
            return false;
        }
        float x = event.getX();
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down that misses the thumb is still consumed, so the up arrives and can act as
                // a tap.
                if (thumb.containsPoint(x, event.getY())) {
                    thumb.press();
                }
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (thumb.isPressed()) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (thumb.isPressed()) {
                    thumb.release();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveThumb(x);
                }
                // The thumb comes to rest on its tick.
                placeThumb();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return false;
        }
    }

    private void moveThumb(float x) {
        // During a drag the thumb follows the finger, clamped to the bar ends; it snaps to a tick
        // only in placeThumb on release.
        thumb.setX(Math.max(ticks.getStartX(), Math.min(ticks.getEndX(), x)));
        int index = Math.max(0, Math.min(tickCount - 1, ticks.indexOf(thumb)));
        // The label and listener change only when the index changes, so moving within one tick's
        // span reports nothing.
        if (index != rightIndex) {
            rightIndex = index;
            thumb.setLabel(getPinValue(rightIndex));
            notifyListener();
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            // The left end is fixed, so the listener always gets index 0 and the first tick's
            // value for it.
            listener.onRangeBarChanged(this, 0, rightIndex, getPinValue(0), getPinValue(rightIndex));
        }
    }

    /**
     * The value of a tick as text: whole values without decimals, others with one.
     */
    protected String getPinValue(int index) {
        float value = valueOf(index);
        // Example: 3.0 gives "3" and 2.5 gives "2.5"; the default locale picks the decimal
        // separator.
        if (value == Math.rint(value)) {
            return String.format(Locale.getDefault(), "%d", (int) value);
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    /**
     * Moves the thumb to the tick (clamped to the bar) and reports it to the listener.
     */
    public void setSeekPinByIndex(int index) {
        // Example: -2 is clamped to 0. The listener is called even if the index is unchanged or
        // the view is not laid out yet.
        rightIndex = Math.max(0, Math.min(tickCount - 1, index));
        placeThumb();
        notifyListener();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
        if (thumb != null) {
            thumb.setFormatter(formatter);
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // thumb and trackLine are built together, so this check covers both; before layout,
        // onSizeChanged reads isEnabled instead.
        if (thumb != null) {
            thumb.setEnabled(enabled);
            trackLine.setColor(enabled ? lineColor : DISABLED_COLOR);
        }
        invalidate();
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public float getRightValue() {
        return valueOf(rightIndex);
    }

    /**
     * The value of a tick, rounded so that steps such as 0.1 add up without float drift.
     */
    private float valueOf(int index) {
        // Example: start 0, step 0.1 and index 3 give 0.30000000000000004 in double; times 10000
        // that rounds to 3000, so the result is 0.3.
        return (float) (Math.round((tickStart + index * (double) tickInterval) * 10000) / 10000.0);
    }

    public float getTickStart() {
        return tickStart;
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public float getTickInterval() {
        return tickInterval;
    }

    /**
     * The x of a value on the bar, clamped to its ends; NaN before the first layout.
     */
    protected float xOfValue(float value) {
        if (ticks == null) {
            return Float.NaN;
        }
        // Example: range 0 to 5 and value 2 give fraction 0.4; values outside the range clamp to
        // the ends, and a zero-width range maps every value to the start.
        float fraction = tickEnd > tickStart ? (value - tickStart) / (tickEnd - tickStart) : 0;
        fraction = Math.max(0, Math.min(1, fraction));
        return ticks.getStartX() + fraction * (ticks.getEndX() - ticks.getStartX());
    }

    protected float getBarY() {
        return ticks != null ? ticks.getY() : Float.NaN;
    }
}
