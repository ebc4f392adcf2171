/*
 * Draws one thumb of a range bar: a filled circle at its center and, above it, an icon with a text
 * label whose size is fitted to the icon's width. configure must run before draw, because it
 * creates the paints, the color filters and the default icon. Callers move the thumb through setX,
 * which only stores the center that draw and containsPoint use. press and release mark the touch
 * state; press also latches, so with pressedOnly set the icon and label stay visible after the
 * first press.
 */
package telvetor.mobicar2.library.views.range;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

/**
 * Displays a pressable thumb on the range bar
 */

/* package */class RangeThumb extends View {

    private Paint circlePaint;
    private Paint textPaint;
    private float circleRadius;

    /**
     * Gap in pixels between the circle center and the bottom of the icon box; also shifts the
     * touch area upward.
     */
    private float verticalOffset;
    /**
     * Half the side of the square touch area around the icon, in pixels.
     */
    private float touchRadius;

    private float centerX;
    private float centerY;

    private boolean pressed = false;
    private String label;
    private float textPadding;
    private Rect bounds = new Rect();
    private int halfWidth;
    private float density;
    /**
     * Defaults are replaced in configure by the given sizes divided by density, which is the unit
     * fitText compares in.
     */
    private float minTextSize = 8;
    private float maxTextSize = 24;
    private boolean pressedOnly;
    /**
     * Set by press and never cleared, unlike pressed, so once pressed the icon keeps drawing even
     * when pressedOnly is set.
     */
    private boolean latched = false;
    private Drawable defaultIcon;
    private Drawable customIcon;
    private ColorFilter disabledFilter;
    private ColorFilter enabledFilter;
    private Resources resources;

    private LabelFormatter formatter;

    public RangeThumb(Context context) {
        super(context);
    }

    public void setFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Must run before the first draw; until then the paints, the filters and defaultIcon are null.
     * A width of -1 selects the 14 dp default half width; any other width is taken as dp.
     */
    public void configure(Context context,
                          float centerY,
                          float width,
                          int textColor,
                          int labelTextColor,
                          float circleRadius,
                          int circleColor,
                          float minTextSize,
                          float maxTextSize,
                          boolean pressedOnly,
                          Drawable customIcon) {
        resources = context.getResources();
        this.defaultIcon = android.support.v4.content.ContextCompat.getDrawable(context, telvetor.mobicar2.library.AppResources.drawable.range_bar_rotate);
        this.customIcon = customIcon;
        density = getResources().getDisplayMetrics().density;
        // Stored divided by density so fitText can compare them with its density-divided size; the
        // clamp then acts in the same units as these arguments.
        this.minTextSize = minTextSize / density;
        this.maxTextSize = maxTextSize / density;
        this.pressedOnly = pressedOnly;

        verticalOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        this.circleRadius = circleRadius;
        textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        if (width == -1) {
            halfWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, resources.getDisplayMetrics());
        } else {
            halfWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics());
        }
        // Starting text size only; fitText resets it on every draw.
        int scaledSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, resources.getDisplayMetrics());

        textPaint = new Paint();
        textPaint.setColor(labelTextColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(scaledSize);

        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);

        // Applied only to the default icon, tinting it with textColor; a custom icon keeps its own
        // colors.
        enabledFilter = new LightingColorFilter(textColor, textColor);
        disabledFilter = new LightingColorFilter( 0xff888888, 0xff888888);

        // Takes the larger of 24 and halfWidth. halfWidth is already in pixels here, and the
        // result is converted from dp again. Example: at density 2, halfWidth 14 dp becomes 28 px,
        // so this converts 28 dp and gives a 56 px radius.
        touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (int)Math.max(24, this.halfWidth), resources.getDisplayMetrics());

        this.centerY = centerY;
    }

    /**
     * Passing null falls back to defaultIcon on the next draw.
     */
    public void setCustomIcon(Drawable icon) {
        customIcon = icon;

        invalidate();
    }

    /**
     * Only records the center used by draw, containsPoint and the bar's tick math; the View itself
     * is not translated and no redraw is requested.
     */
    @Override
    public void setX(float x) {
        centerX = x;
    }

    @Override
    public float getX() {
        return centerX;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean isPressed() {
        return pressed;
    }

    /**
     * Sets the latch as well; release clears only pressed.
     */
    public void press() {
        pressed = true;
        latched = true;
    }

    /**
     * Values are truncated to whole pixels. touchRadius is not recomputed, so the hit area keeps
     * its size from configure.
     */
    public void setDimensions(float halfWidth, float verticalOffset) {
        this.verticalOffset = (int)verticalOffset;
        this.halfWidth = (int)halfWidth;
        invalidate();
    }


    public void release() {
        pressed = false;
    }

    /**
     * Square hit test centered at (centerX, centerY - verticalOffset). Example: centerX 100,
     * centerY 200, offset 40, touchRadius 56 accepts x 44..156 and y 104..216.
     */
    public boolean containsPoint(float x, float y) {
        return (Math.abs(x - centerX) <= touchRadius) &&
                (Math.abs(y - centerY + verticalOffset) <= touchRadius);
    }

    @Override
    public void draw(Canvas canvas) {
        int border = 0;
        // The circle is drawn in every state; only the icon and label below depend on halfWidth
        // and the latch.
        canvas.drawCircle(centerX, centerY, circleRadius, circlePaint);
        Drawable drawableBar;

        if (customIcon != null) {
            drawableBar = customIcon;
        } else {
            drawableBar = defaultIcon;
        }

        // Icon and label appear only with a positive halfWidth, and only after the first press
        // when pressedOnly is set.
        if (halfWidth > 0 && (latched || !pressedOnly)) {
            if (!isEnabled()) {
                drawableBar.setColorFilter(disabledFilter);
            } else {
                // Clears any filter left from a disabled draw, since the same Drawable instance is
                // reused on every frame.
                drawableBar.setColorFilter(null);
                if (customIcon == null) drawableBar.setColorFilter(enabledFilter);
            }

            // A custom icon's box is stretched by half the vertical offset at both top and bottom.
            if (customIcon != null) {
                border = (int)(verticalOffset / 2);
            }

            // Box is 2 * halfWidth wide and tall, with its bottom verticalOffset above the center.
            // Example: center (100, 200), halfWidth 30, offset 40, no border gives left 70, top
            // 100, right 130, bottom 160.
            bounds.set((int)centerX - halfWidth,(int) centerY - halfWidth*2 - (int)verticalOffset - border,
                    (int)centerX + halfWidth, (int)centerY - (int)verticalOffset + border);

            drawableBar.setBounds(bounds);

            // The label must be non-null here, even after formatting, because its length is read
            // below.
            String labelText = label;
            if(formatter != null) {
                labelText = formatter.format(labelText);
            }

            // Must run while bounds still holds the icon box; getTextBounds on the next line
            // overwrites bounds with the text's extent.
            fitText(textPaint, labelText, bounds.width());
            textPaint.getTextBounds(labelText, 0, labelText.length(), bounds);

            textPaint.setTextAlign(Paint.Align.CENTER);
            drawableBar.draw(canvas);

            // The baseline sits at the icon box's vertical middle (centerY - halfWidth -
            // verticalOffset) pushed down by textPadding.
            canvas.drawText(labelText, centerX,
                    (centerY - halfWidth - verticalOffset + textPadding), textPaint);
        }

        super.draw(canvas);
    }

    /**
     * Given a paint and width, scale the text so it fits.
     */
    private void fitText(Paint paint, String text, float desiredWidth) {
        // Measuring at a fixed size of 10 gives a width that scales linearly with the text size.
        paint.setTextSize(10);
        float measuredWidth = paint.measureText(text);
        // The size that makes the text fill 80% of desiredWidth. Example: desiredWidth 60 and a
        // width of 40 at size 10 give 12. Empty text measures 0, so the float division gives
        // Infinity, which the clamp turns into maxTextSize.
        float desiredTextSize = desiredWidth * 8 / measuredWidth;
        float scaledTextSize = desiredTextSize / density;

        // Example: density 2 with configured sizes 8 and 24 stores 4 and 12; a desired 12 px
        // becomes 6, lies inside the range, and is set back as 12 px.
        if(scaledTextSize < minTextSize) {
            scaledTextSize = minTextSize;
        } else if(scaledTextSize > maxTextSize) {
            scaledTextSize = maxTextSize;
        }

        paint.setTextSize(scaledTextSize * density);
    }
}
