// Plain stand-in for MPAndroidChart (com.github.PhilJay, 2.x API), which can't be had here:
// only the members that the app calls, with no real charting library behind them.
package com.github.mikephil.charting.data;

/**
 * One value at an x index.
 */
public class Entry {

    private float val;
    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
