// Plain stand-in for MPAndroidChart (com.github.PhilJay, 2.x API), which can't be had here:
// only the members that the app calls, with no real charting library behind them.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * A y axis (left or right) and how its values are written.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;
    private YAxisValueFormatter valueFormatter;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * The label of a value: through the formatter when one is set.
     */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return String.valueOf(value);
    }
}
