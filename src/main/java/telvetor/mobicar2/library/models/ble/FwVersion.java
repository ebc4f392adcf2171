/*
 * Holds the four unsigned bytes day, month, year and version that CoreInfo parses from its version
 * block. getVersion widens version to long, and the mask keeps it in 0–255.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

public  class FwVersion {
    @Bin(type = BinType.UBYTE)
    int day;
    @Bin(type = BinType.UBYTE)
    int month;
    @Bin(type = BinType.UBYTE)
    int year;
    /**
     * When CoreInfo maps this block, the parsed byte replaces the initial 2.
     */
    @Bin(type = BinType.UBYTE)
    int version =  2;

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public long getVersion() {
        return version & 0xFFFFFFFFL;
    }
}
