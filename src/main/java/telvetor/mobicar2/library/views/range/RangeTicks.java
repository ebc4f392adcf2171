/*
 * Lays out evenly spaced tick positions on a horizontal base line and snaps thumbs to them. The
 * constructor turns a tick count into a gap width. indexOf rounds a thumb's x to the nearest tick
 * index, and positionOf maps that index back to an x on the line. drawLine and drawTicks paint the
 * line and the tick circles.
 */
package telvetor.mobicar2.library.views.range;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Base line and "tick" marks of a range bar
 */
public class RangeTicks {

    private final float radius;
    private final Paint tickPaint;
    private final Paint linePaint;

    private final float startX;
    private final float endX;
    private final float y;
    private float step;
    /**
     * Number of gaps between ticks, one less than the tick count passed to the constructor.
     */
    private int segments;

    public RangeTicks(Context context, float startX, float y, float width, int segments,
                      float radius, int color, float strokeWidth, int lineColor) {
        this.startX = startX;
        this.endX = startX + width;
        this.y = y;
        // Needs at least two ticks; with one, the gap count is 0 and width / 0 gives an infinite
        // step.
        this.segments = segments - 1;
        this.step = width / this.segments;
        // The tick radius is converted from dp, while strokeWidth below is used as raw pixels.
        this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,radius,context.getResources().getDisplayMetrics());

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAntiAlias(true);

        tickPaint = new Paint();
        tickPaint.setColor(color);
        tickPaint.setStrokeWidth(strokeWidth);
        tickPaint.setAntiAlias(true);
    }

    public void drawLine(Canvas canvas) {
        canvas.drawLine(startX, y, endX, y, linePaint);
    }

    public float getStartX() {
        return startX;
    }

    public float getEndX() {
        return endX;
    }

    public float getY() {
        return y;
    }

    /**
     * Snaps to the nearest tick. Example: startX 0, step 50, thumb at 74 gives index 1 and
     * position 50.
     */
    public float positionOf(RangeThumb thumb) {
        int index = indexOf(thumb);
        return startX + (index * step);
    }

    /**
     * Adding half a step before the int cast rounds to the nearest tick: x 74 gives 1.98, so 1,
     * and x 76 gives 2.02, so 2. Truncation goes toward zero, so x -40 yields 0. Nothing clamps
     * the result to the tick count.
     */
    public int indexOf(RangeThumb thumb) {
        return (int)(((thumb.getX() - startX) + (step / 2)) / step);
    }

    public void drawTicks(Canvas canvas) {
        // Draws every tick except the last; the last is drawn at endX so float error in step
        // cannot shift it off the line's end.
        for (int i = 0; i < segments; i++) {
            canvas.drawCircle(startX + (i * step), y, radius, tickPaint);
        }
        canvas.drawCircle(endX, y, radius, tickPaint);
    }
}
