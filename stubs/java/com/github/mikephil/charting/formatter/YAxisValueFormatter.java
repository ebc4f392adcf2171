// Plain stand-in for MPAndroidChart (com.github.PhilJay, 2.x API), which can't be had here:
// only the members that the app calls, with no real charting library behind them.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/**
 * Turns a value of the y axis into its label.
 */
public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
