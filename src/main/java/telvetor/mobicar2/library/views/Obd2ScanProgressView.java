package telvetor.mobicar2.library.views;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Draws a gradient band that sweeps down and back up, shading the areas above and below it.
 */
public class Obd2ScanProgressView extends FrameLayout {

    /**
     * Both shade colors are the same, so the overlays look alike in either direction.
     */
    public static final int SHADE_START_COLOR = Color.argb(158, 0, 0, 0);

    public static final int SHADE_END_COLOR = Color.argb(158, 0, 0, 0);

    /**
     * One pass takes 2000 ms, so a full down-and-up cycle takes 4000 ms.
     */
    private static final long SCAN_PERIOD_MS = 2000;

    /**
     * An array of colors for the gradient drawn while moving up.
     */
    public static final int[] BOTTOM_GRADIENT_COLORS = {
        SHADE_START_COLOR, Color.argb(120, 124, 124, 124), Color.argb(125, 255, 255, 255), Color.argb(110, 88, 88, 88), SHADE_END_COLOR
    };

    /**
     * Must have as many stops as BOTTOM_GRADIENT_COLORS, rising from 0 to 1. The bright white stop
     * sits near the top edge, at 0.15.
     */
    private static final float[] BOTTOM_GRADIENT_STOPS = new float[]{0f, 0.1f, 0.15f, 0.5f, 1f};

    /**
     * An array of colors for the gradient drawn while moving down.
     */
    public static final int[] TOP_GRADIENT_COLORS = {
        SHADE_END_COLOR, Color.argb(110, 88, 88, 88), Color.argb(125, 255, 255, 255), Color.argb(120, 124, 124, 124), SHADE_START_COLOR
    };

    /**
     * Mirror of the bottom stops, since 1 - 0.15 = 0.85 and 1 - 0.1 = 0.9, so the bright stop
     * leads at the lower edge.
     */
    private static final float[] TOP_GRADIENT_STOPS = new float[]{0f, 0.5f, 0.85f, 0.9f, 1f};

    /**
     * Gradient drawable drawn while moving down.
     */
    private ShapeDrawable topDrawable;

    /**
     * Gradient drawable drawn while moving up.
     */
    private ShapeDrawable bottomDrawable;

    /**
     * Paint with the top gradient shader.
     */
    private Paint topPaint;

    /**
     * Paint with the bottom gradient shader.
     */
    private Paint bottomPaint;

    /**
     * Used for the overlay shade of the scan progress view.
     */
    private Paint topOverlayPaint;

    /**
     * Used for the overlay shade of the scan progress view.
     */
    private Paint bottomOverlayPaint;

    /**
     * The height of the gradient.
     */
    private int gradientHeight;

    /**
     * The minimum offset of the gradient from the top or bottom of the scan progress view.
     */
    private int minOffset;

    /**
     * The height of the scan prograssView.
     */
    private int viewHeight = 0;

    /**
     * The width of the scan prograssView.
     */
    private int viewWidth = 0;

    /**
     * Current position of the gradient.
     */
    private float scanPosition;

    /**
     * A flag to track the direction that we are currently moving in.
     */
    private boolean movingDown = true;

    /**
     * The animator used to move the scanner gradient.
     */
    private TimeAnimator animator;

    public Obd2ScanProgressView(Context context) {
        super(context);

        initPaints(context);
    }

    public Obd2ScanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    public Obd2ScanProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Obd2ScanProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaints(context);
    }

    /**
     * Initialize the drawing paints.
     * @param context the context we are currently in.
     */
    private void initPaints(final Context context) {
        // 60 dp and 10 dp in pixels; at density 2.0 that gives 120 and 20.
        gradientHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        minOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        topPaint = new Paint();
        bottomPaint = new Paint();
        topOverlayPaint = new Paint();
        bottomOverlayPaint = new Paint();

        topOverlayPaint.setColor(SHADE_START_COLOR);
        bottomOverlayPaint.setColor(SHADE_END_COLOR);

        topDrawable = new ShapeDrawable();
        // The shader is rebuilt on every resize to span the drawable's bounds. The band height set
        // in onDraw therefore always holds the whole gradient.
        topDrawable.setShaderFactory(
            new ShapeDrawable.ShaderFactory() {

                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, 0, height, TOP_GRADIENT_COLORS, TOP_GRADIENT_STOPS, Shader.TileMode.CLAMP);
                }
            }
        );
        topDrawable.setShape(new RectShape());

        bottomDrawable = new ShapeDrawable();
        bottomDrawable.setShaderFactory(
            new ShapeDrawable.ShaderFactory() {

                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, 0, height, BOTTOM_GRADIENT_COLORS, BOTTOM_GRADIENT_STOPS, Shader.TileMode.CLAMP);
                }
            }
        );
        bottomDrawable.setShape(new RectShape());

        // animator stays null in edit mode, so startAnimation and stopAnimation must not run
        // there.
        if (!isInEditMode()) {
            animator = new TimeAnimator();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getWidth();
        viewHeight = getHeight();

        topPaint.setShader(null);

        LinearGradient topGradient = new LinearGradient(0, 0, 0, gradientHeight, TOP_GRADIENT_COLORS, TOP_GRADIENT_STOPS, Shader.TileMode.CLAMP);

        topPaint.setShader(topGradient);
        bottomPaint.setShader(null);

        LinearGradient bottomGradient = new LinearGradient(0, 0, 0, gradientHeight, BOTTOM_GRADIENT_COLORS, BOTTOM_GRADIENT_STOPS,
            Shader.TileMode.CLAMP);

        bottomPaint.setShader(bottomGradient);

        if (!isInEditMode()) {
            // Runs on every size change; startAnimation cancels the running animation first.
            startAnimation();
        } else {
            // In edit mode the band is shown still, at mid-height.
            scanPosition = viewHeight / 2;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // The band travels viewHeight + gradientHeight so it can fully enter and leave the view.
        float topOffset = viewHeight + gradientHeight;
        float topScaleFactor = clampToBounds(scanPosition);
        float bottomScaleFactor = clampToBounds(topOffset - scanPosition);

        // The band thins near both ends. With viewHeight 400, gradientHeight 120 and minOffset 20,
        // at position 50 it is min(50, 120) = 50 px tall, and at 510 it is min(120, 20) = 20 px.
        float scaleFactor = Math.min(topScaleFactor, bottomScaleFactor);

        int overlayOffset = (int) scanPosition;

        // The overlay edge stays within minOffset and viewHeight even while the band's position
        // runs past them.
        if (scanPosition < minOffset) {
            overlayOffset = minOffset;
        } else if (scanPosition > viewHeight) {
            overlayOffset = viewHeight;
        }

        // Moving down, the band sits just above overlayOffset with the top gradient; moving up, it
        // uses the bottom gradient. The shade fills the rest.
        if (movingDown) {
            canvas.drawRect(0, 0, viewWidth, (int) (overlayOffset - scaleFactor), bottomOverlayPaint);
            topDrawable.setBounds(0, (int) (overlayOffset - scaleFactor), viewWidth, (int) (overlayOffset));
            topDrawable.draw(canvas);

            canvas.drawRect(0, overlayOffset, viewWidth, viewHeight, topOverlayPaint);
        } else {
            canvas.drawRect(0, overlayOffset, viewWidth, viewHeight, bottomOverlayPaint);
            bottomDrawable.setBounds(0, (int) (overlayOffset - scaleFactor), viewWidth, (int) (overlayOffset));
            bottomDrawable.draw(canvas);

            canvas.drawRect(0, 0, viewWidth, (int) (overlayOffset - scaleFactor), topOverlayPaint);
        }

        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view out of its window stops the sweep; animator is null in edit mode.
        if (!isInEditMode()) {
            stopAnimation();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Starts the animation to move the scanner.
     */
    public void startAnimation() {
        // Cancelled before the listener is replaced, so a restart begins again at totalTime 0.
        stopAnimation();

        animator.setTimeListener((animator, totalTime, deltaTime) -> {
            // Even periods move down, odd ones up: 0 to 1999 ms down, 2000 to 3999 ms up.
            movingDown = (totalTime / SCAN_PERIOD_MS) % 2 == 0;

            float topOffset = viewHeight + gradientHeight;
            // timeOffset rises from 0 to 2000 going down and falls back going up, so the position
            // never jumps at a turn. At totalTime 2500 it is 2000 - 500 = 1500.
            float timeOffset = movingDown ? totalTime % SCAN_PERIOD_MS : SCAN_PERIOD_MS - totalTime % SCAN_PERIOD_MS;

            // Ranges from 0 to topOffset. With topOffset 520 and timeOffset 1500 it is 520 / 2000
            // * 1500 = 390.
            scanPosition = (topOffset / SCAN_PERIOD_MS) * timeOffset;

            // Invalidates drawing view to schedule repainting
            invalidate();
        });

        animator.start();
    }

    /**
     * Stop the animator to pause progression.
     */
    public void stopAnimation() {
        animator.cancel();
    }

    /**
     * Clamps the passed in value between a min offset and the size of the animation gradient.
     * @param scaleFactor the offset to be clamped.
     * @return the clamped offset value.
     */
    public float clampToBounds(float scaleFactor) {
        // Below minOffset gives minOffset; gradientHeight or more gives gradientHeight. This needs
        // minOffset no larger than gradientHeight, which holds for 10 dp and 60 dp.
        if (scaleFactor < minOffset) {
            scaleFactor = minOffset;
        } else if (!(scaleFactor < gradientHeight)) {
            scaleFactor = gradientHeight;
        }

        return scaleFactor;
    }
}
