// Plain stand-in for MPAndroidChart (com.github.PhilJay, 2.x API), which can't be had here:
// only the members that the app calls, with no real charting library behind them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A view that keeps the bar data it is given and draws it as plain (stacked) bars, one slot per
 * x index, with the x labels, the left axis values and a legend. A tap on a bar picks it and
 * reports it to the listener; a tap beside the bars, or on the picked bar again, clears the pick.
 * A sideways drag moves the view when more x indices exist than the visible range allows.
 */
public class BarChart extends View {

    private BarData data;
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlight;
    private String description;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewportLeft;
    private boolean scaleXEnabled = true;
    private boolean highlightFullBarEnabled;
    private float extraBottomOffset;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downViewportLeft;
    private boolean dragging;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setData(BarData data) {
        this.data = data;
        this.highlight = null;
        clampViewport();
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
        clampViewport();
        invalidate();
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        this.highlightFullBarEnabled = enabled;
    }

    public boolean isHighlightFullBarEnabled() {
        return highlightFullBarEnabled;
    }

    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
        invalidate();
    }

    /**
     * Moves the left edge of the visible range to the x index (kept within the data); this
     * stand-in moves at once.
     */
    public void moveViewToAnimated(float xIndex, float yValue, YAxis.AxisDependency axis, long duration) {
        // The yValue, axis and duration arguments are ignored here; the library also moves the
        // view vertically so that yValue sits at its centre.
        viewportLeft = xIndex;
        clampViewport();
        invalidate();
    }

    /**
     * This stand-in draws at once, without animation.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public Highlight getHighlighted() {
        return highlight;
    }

    public void highlightValue(int xIndex, int dataSetIndex) {
        highlightValue(new Highlight(xIndex, dataSetIndex), true);
    }

    /**
     * Picks the bar of the highlight (null, or a highlight with no bar, clears the pick) and, if
     * asked, tells the listener.
     */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry entry = null;
        if (high != null && data != null && high.getDataSetIndex() >= 0
                && high.getDataSetIndex() < data.getDataSetCount()) {
            entry = data.getEntryForXIndex(high.getDataSetIndex(), high.getXIndex());
        }
        highlight = entry != null ? high : null;
        invalidate();
        if (callListener && selectionListener != null) {
            if (entry != null) {
                selectionListener.onValueSelected(entry, high.getDataSetIndex(), high);
            } else {
                selectionListener.onNothingSelected();
            }
        }
    }

    private float xMin() {
        return xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : -0.5f;
    }

    private float xMax() {
        if (xAxis.isAxisMaxCustom()) {
            return xAxis.getAxisMaximum();
        }
        return data != null ? data.getXValCount() - 0.5f : 0.5f;
    }

    private float visibleRange() {
        float range = Math.max(xMax() - xMin(), 1f);
        return Math.min(range, Math.max(visibleXRangeMaximum, 1f));
    }

    private void clampViewport() {
        float max = Math.max(xMax() - visibleRange(), xMin());
        viewportLeft = Math.max(xMin(), Math.min(viewportLeft, max));
    }

    private float dp(float value) {
        return value * density;
    }

    private float contentLeft() {
        return getPaddingLeft() + (axisLeft.isEnabled() ? dp(56) : dp(8));
    }

    private float contentRight() {
        // The right axis only takes room in this stub; no labels are drawn for it, unlike the
        // library, which draws them when it is enabled.
        return getWidth() - getPaddingRight() - (axisRight.isEnabled() ? dp(56) : dp(8));
    }

    private float contentTop() {
        return getPaddingTop() + (legend.isEnabled() && isLegendAbove() ? dp(24) : dp(8));
    }

    private float contentBottom() {
        float bottom = getHeight() - getPaddingBottom() - dp(extraBottomOffset) - dp(xAxis.getTextSize()) - dp(xAxis.getYOffset());
        if (legend.isEnabled() && !isLegendAbove()) {
            bottom -= dp(24);
        }
        return bottom;
    }

    private boolean isLegendAbove() {
        return legend.getPosition().name().startsWith("ABOVE");
    }

    private float xToPixel(float x) {
        return contentLeft() + (x - viewportLeft) / visibleRange() * (contentRight() - contentLeft());
    }

    private float pixelToX(float pixel) {
        return viewportLeft + (pixel - contentLeft()) / (contentRight() - contentLeft()) * visibleRange();
    }

    private float yMaxValue() {
        float max = 0f;
        if (data != null) {
            for (IBarDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    max = Math.max(max, set.getEntryForIndex(i).getVal());
                }
            }
        }
        // The left axis's setAxisMaxValue is never read here, unlike the library, which caps the
        // axis at it; the top is always 10% above the largest entry value.
        return max > 0f ? max * 1.1f : 1f;
    }

    private float yMinValue() {
        return axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float left = contentLeft();
        float right = contentRight();
        float top = contentTop();
        float bottom = contentBottom();
        float yMin = yMinValue();
        float yMax = Math.max(yMaxValue(), yMin + 1f);
        float slot = (right - left) / visibleRange();

        // left axis values
        if (axisLeft.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axisLeft.getTextColor());
            paint.setTextSize(dp(axisLeft.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i <= 4; i++) {
                float value = yMin + (yMax - yMin) * i / 4f;
                float y = bottom - (bottom - top) * i / 4f;
                canvas.drawText(axisLeft.getFormattedLabel(value), left - dp(4), y, paint);
                paint.setAlpha(60);
                // Grid lines are drawn whatever setDrawGridLines says, unlike the library, which
                // honours that setting.
                canvas.drawLine(left, y, right, y, paint);
                paint.setAlpha(255);
            }
        }

        canvas.save();
        canvas.clipRect(left, 0, right, getHeight());
        // bars, segment by segment from the bottom
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float center = xToPixel(entry.getXIndex());
                float half = slot * 0.35f;
                float[] vals = entry.isStacked() ? entry.getVals() : new float[] {entry.getVal()};
                float base = yMin;
                paint.setStyle(Paint.Style.FILL);
                for (int k = 0; k < vals.length; k++) {
                    float y0 = bottom - (base - yMin) / (yMax - yMin) * (bottom - top);
                    base += vals[k];
                    float y1 = bottom - (base - yMin) / (yMax - yMin) * (bottom - top);
                    paint.setColor(set.getColor(k));
                    rect.set(center - half, y1, center + half, y0);
                    canvas.drawRect(rect, paint);
                }
                // The pick is shown as an outline in the x axis text colour, and
                // highlightFullBarEnabled is ignored; the library instead draws a translucent
                // highlight overlay.
                if (highlight != null && highlight.getXIndex() == entry.getXIndex()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2));
                    paint.setColor(xAxis.getTextColor());
                    float y1 = bottom - (entry.getVal() - yMin) / (yMax - yMin) * (bottom - top);
                    rect.set(center - half, y1, center + half, bottom);
                    canvas.drawRect(rect, paint);
                }
            }
        }

        // x labels
        if (xAxis.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            // Every label is drawn below the bars, ignoring setLabelsToSkip and the axis position;
            // the library's default TOP position puts the labels above the bars.
            for (int i = 0; i < data.getXValCount(); i++) {
                String label = data.getXVals().get(i);
                if (label != null && label.length() > 0) {
                    canvas.drawText(label, xToPixel(i), bottom + dp(xAxis.getYOffset()) + dp(xAxis.getTextSize()) / 2f, paint);
                }
            }
        }
        canvas.restore();

        // legend: one circle or square and label per stack label of each set
        if (legend.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(legend.getTextSize()));
            paint.setTextAlign(Paint.Align.LEFT);
            float x = getPaddingLeft() + dp(8);
            float y = isLegendAbove() ? getPaddingTop() + dp(16) : getHeight() - getPaddingBottom() - dp(8);
            float form = dp(8);
            for (IBarDataSet set : data.getDataSets()) {
                String[] labels = set.getStackLabels();
                for (int k = 0; k < labels.length; k++) {
                    paint.setColor(set.getColor(k));
                    // The LINE form falls back to a square, and the forms run in one row, ignoring
                    // word wrap and maxSizePercent, unlike the library.
                    if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                        canvas.drawCircle(x + form / 2f, y - form / 2f, form / 2f, paint);
                    } else {
                        canvas.drawRect(x, y - form, x + form, y, paint);
                    }
                    x += form + dp(4);
                    paint.setColor(legend.getTextColor());
                    canvas.drawText(labels[k], x, y, paint);
                    x += paint.measureText(labels[k]) + dp(10);
                }
            }
        }

        if (description != null && description.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(8), getHeight() - getPaddingBottom() - dp(4), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downViewportLeft = viewportLeft;
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                // Here scaleXEnabled gates panning and there is no pinch zoom; in the library it
                // governs x zooming, and panning is set apart by setDragEnabled.
                if (dragging && scaleXEnabled) {
                    float dx = (event.getX() - downX) / (contentRight() - contentLeft()) * visibleRange();
                    viewportLeft = downViewportLeft - dx;
                    clampViewport();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (!dragging) {
                    performClick();
                    int xIndex = Math.round(pixelToX(event.getX()));
                    Highlight picked = null;
                    for (int s = 0; s < data.getDataSetCount() && picked == null; s++) {
                        if (data.getEntryForXIndex(s, xIndex) != null) {
                            picked = new Highlight(xIndex, s);
                        }
                    }
                    if (picked != null && highlight != null && highlight.getXIndex() == xIndex) {
                        picked = null;
                    }
                    highlightValue(picked, true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
