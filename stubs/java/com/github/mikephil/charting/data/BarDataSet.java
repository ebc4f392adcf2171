// Plain stand-in for MPAndroidChart (com.github.PhilJay, 2.x API), which can't be had here:
// only the members that the app calls, with no real charting library behind them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bars it is given, with the colours and labels of their stack segments.
 */
public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> yVals;
    private final String label;
    private int[] colors = new int[] {Color.GRAY};
    private String[] stackLabels = new String[0];
    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<BarEntry>();
        this.label = label;
    }

    public List<BarEntry> getYVals() {
        return yVals;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    /**
     * Colour values (not resource ids), used in turn for the stack segments.
     */
    public void setColors(int... colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors;
        }
    }

    public void setStackLabels(String[] labels) {
        this.stackLabels = labels != null ? labels : new String[0];
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return yVals.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return yVals.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    @Override
    public String[] getStackLabels() {
        return stackLabels;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
