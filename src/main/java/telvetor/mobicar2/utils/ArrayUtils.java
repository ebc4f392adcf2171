/*
 * Tests whether an int array holds only zeros; an empty array counts as not all zero.
 */
package telvetor.mobicar2.utils;

public abstract class ArrayUtils {

    public static boolean isAllZero(int[] sensorInfo) {
        if (sensorInfo.length < 1) {
            return false;
        }
        for (int value : sensorInfo) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

}
