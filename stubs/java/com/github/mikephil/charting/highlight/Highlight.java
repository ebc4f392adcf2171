// Plain stand-in for MPAndroidChart (com.github.PhilJay, 2.x API), which can't be had here:
// only the members that the app calls, with no real charting library behind them.
package com.github.mikephil.charting.highlight;

/**
 * The picked bar: its x index and the index of its data set.
 */
public class Highlight {

    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
