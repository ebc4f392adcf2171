/*
 * Draws the colored stretch of a range bar at a fixed y, from a thumb or from a given x to another
 * thumb, reading each thumb's stored center through getX.
 */
package telvetor.mobicar2.library.views.range;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Draws the connecting line between the thumbs in the range bar
 */

public class TrackLine {

    private final Paint paint;
    private final float y;

    public TrackLine(Context context, float y, float strokeWidth, int color) {
        // The stroke width is taken as dp and converted to pixels.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,strokeWidth,context.getResources().getDisplayMetrics());

        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(width);
        // Round caps extend each end by half the stroke width past the thumb centers.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        this.y = y;
    }

    public void drawSegment(Canvas canvas, RangeThumb leftThumb, RangeThumb rightThumb) {
        canvas.drawLine(leftThumb.getX(), y, rightThumb.getX(), y, paint);
    }

    public void drawSegmentFrom(Canvas canvas, float start, RangeThumb to) {
        canvas.drawLine(start, y, to.getX(), y, paint);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }
}
