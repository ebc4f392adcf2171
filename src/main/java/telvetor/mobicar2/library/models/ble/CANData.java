/*
 * Decodes a fixed binary vehicle status record into fields using JBBP: a 32-bit odometer, a nested
 * tachometer pair of 16-bit values, then single-byte voltage, temperatures, speed, coolant
 * temperature, fuel level and signal strength. getCanData parses raw bytes with the shared
 * template and maps them onto the annotated fields; the constants give the raw values that mean no
 * reading is available.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class CANData {

    public final static int DATA_NOT_AVAILABLE_INTERNAL_TEMP = 255;
    public final static int DATA_NOT_AVAILABLE_EXTERNAL_TEMP = 255;
    public final static int DATA_NOT_AVAILABLE_SPEED = 255;
    public final static int DATA_NOT_AVAILABLE_COOLANT_TEMP = 255;
    public final static int DATA_NOT_AVAILABLE_FUEL_LEVEL = 255;
    public final static int DATA_NOT_AVAILABLE_VOLTAGE = 255;
    /**
     * getOdometer returns this value when all four odometer bytes are 0xFF.
     */
    public final static long DATA_NOT_AVAILABLE_ODOMETER = 0xffffffffL;
    public final static int DATA_NOT_AVAILABLE_TAHOMETER_RPM = 0xffff;

    /**
     * Parsed as a signed int and widened to long, so it may hold a negative value until
     * getOdometer masks it.
     */
    @Bin(type = BinType.INT)
    long odometer;
    @Bin
    TahoValues tahometer;
    @Bin(type = BinType.UBYTE)
    int voltage;
    @Bin(type = BinType.UBYTE)
    int internalTemp;
    @Bin(type = BinType.BYTE)
    int externalTemp;
    @Bin(type = BinType.UBYTE)
    int speed;
    @Bin(type = BinType.UBYTE)
    int coolantTemp;
    @Bin(type = BinType.UBYTE)
    int fuelLevel;
    @Bin(type = BinType.BYTE)
    int rssi;

    /**
     * Returns null if parsing throws an IOException.
     */
    public static CANData getCanData(byte[] data) {
        CANData canData = null;
        try {
            canData = JBBPParser.prepare(PARSED_TEMPLATE).parse(data).mapTo(CANData.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return canData;
    }

    /**
     * Only the odometer and the two tachometer words are marked "<" as little-endian; the rest are
     * single bytes, giving 15 bytes in all.
     */
    private static final String PARSED_TEMPLATE = "<int odometer;" +
            " tahometer {" +
            "   <ushort percent;"+
            "    <ushort RPM;" +
            " }ubyte voltage;" +
            " ubyte internalTemp;" +
            " byte externalTemp;" +
            " ubyte speed;" +
            " ubyte coolantTemp;" +
            " ubyte fuelLevel;" +
            " byte rssi;";

    public long getOdometer() {
        // Reinterprets the signed 32-bit value as unsigned: a raw -1 becomes 0xffffffff.
        return odometer & 0xffffffffL;
    }

    public TahoValues getTahometer() {
        return tahometer;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getInternalTemp() {
        return internalTemp;
    }

    public int getExternalTemp() {
        return externalTemp;
    }

    public int getSpeed() {
        return speed;
    }

    public int getCoolantTemp() {
        return coolantTemp;
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Filled from the nested tahometer block; an RPM of 0xffff means no reading.
     */
    public static class TahoValues {
        @Bin(type = BinType.USHORT)
        int percent;
        @Bin(type = BinType.USHORT)
        int RPM;
        public int getPercent() {
            return percent;
        }

        public int getRPM() {
            return RPM;
        }
    }
}
