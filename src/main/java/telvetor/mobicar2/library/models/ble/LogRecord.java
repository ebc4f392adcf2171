/*
 * Decodes one six-byte entry of the device's event log and turns its time into a Date.
 * getLogRecord runs the JBBP template over a byte array and maps the three annotated fields onto a
 * new instance. getDate, getEvent and getParam then read those fields. LogRecords uses the same
 * six-byte layout for its array entries and maps them onto this class. The public constants are
 * values that callers compare against event or param; no method shown here reads them.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class LogRecord {
    /**
     * Holds a signed little-endian 32-bit count of seconds, widened into a long; getDate counts it
     * from 1 January 2000.
     */
    @Bin(type = BinType.INT)
    long timestamp;
    @Bin(type = BinType.UBYTE)
    int event;

    /**
     * The ASR_ codes and the GE_ codes below both start at 0, so an event value of 3 matches both
     * ASR_DOOR_OPEN and GE_DISARM; nothing in this class decides which set applies.
     */
    public static final int ASR_ERROR = 0;
    public static final int ASR_ENGINE_ON = 1;
    public static final int ASR_IGN_ON = 2;
    public static final int ASR_DOOR_OPEN = 3;
    public static final int ASR_HOOD_OPEN = 4;
    public static final int ASR_RESERVATION_OFF = 5;
    public static final int ASR_FIX_OFF = 6;
    public static final int ASR_BRAKE_ON = 7;
    public static final int ASR_ENGINE_OFF = 8;
    public static final int ASR_TRUNK_OPEN = 9;
    public static final int ASR_IGN_OFF = 10;
    public static final int ASR_DISABLED = 11;
    public static final int ASR_COMMAND = 12;
    public static final int ASR_ARM_OFF = 13;
    public static final int ASR_PERIMETER_CLOSE = 14;
    public static final int ASR_DISARM_ON = 15;
    public static final int ASR_THROTTLE = 16;
    public static final int ASR_TURBO_OFF = 17;
    public static final int ASR_TIMES_UP = 18;
    public static final int ASR_LAUNCHER_STOP = 19;
    public static final int ASR_PRE_HEATER_STOP = 20;
    public static final int ASR_INTERCEPT_BY_BRAKE_ON = 21;
    public static final int ASR_INTERCEPT_BY_FIX_OFF = 22;

    public static final int GE_RESET = 0;
    public static final int GE_TEST = 1;
    public static final int GE_SERVICE = 2;
    public static final int GE_DISARM = 3;
    public static final int GE_HIJACK = 4;
    public static final int GE_ARM = 5;
    public static final int GE_ARM_DEFEAT_ZONE = 44;
    public static final int GE_DOORS_ALARM = 47;
    public static final int GE_TRUNK_ALARM = 48;
    public static final int GE_HOOD_ALARM = 49;
    public static final int GE_IGN_ALARM = 50;
    public static final int GE_SHOCK_ALARM = 51;
    public static final int GE_RESET_ALARM = 52;
    public static final int GE_DOORS_DEFEATED = 53;
    public static final int GE_TRUNK_DEFEATED = 54;
    public static final int GE_HOOD_DEFEATED = 55;
    public static final int GE_IGN_DEFEATED = 56;
    public static final int GE_SHOCK_DEFEATED = 57;
    public static final int GE_TRUNK_UNLOCK = 68;
    public static final int GE_TILT_ALARM = 63;
    public static final int GE_TILT_DEFEATED = 64;
    public static final int GE_ALARM_END = 67;
    public static final int GE_MOTION_ALARM = 72;
    public static final int GE_MOTION_DEFEATED = 73;
    public static final int GE_EXTERNAL_DEFEATED = 84;
    public static final int GE_TEMP_LOCK_AUTO_ARM_DISARM_ON = 85;
    public static final int GE_TEMP_LOCK_AUTO_ARM_DISARM_OFF = 86;

    @Bin(type = BinType.UBYTE)
    int param;

    /**
     * The leading < makes only the int little-endian, since single bytes have no byte order; the
     * record is 4 + 1 + 1 = 6 bytes.
     */
    private static final String PARSED_TEMPLATE = "<int timestamp; ubyte event; ubyte param;";

    /**
     * Builds a new parser on every call and uses JBBP's default bit order. A read failure is
     * printed and swallowed, so the caller gets null instead of an exception and must check for
     * it.
     */
    public static LogRecord getLogRecord(final byte[] response){
        JBBPParser parser = JBBPParser.prepare(PARSED_TEMPLATE);
        try {
            return parser.parse(response).mapTo(LogRecord.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Date getDate(){
        // getInstance starts at the current time in the default time zone; the two set calls then
        // overwrite every field down to milliseconds, leaving local midnight of 1 January 2000 as
        // the base.
        Calendar cal = Calendar.getInstance();
        cal.set(2000, 0, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Seconds become whole minutes and the remainder is dropped: a timestamp of 3725 gives
        // 3725 / 60 = 62 minutes, which is 01:02 on 1 January 2000, local time.
        cal.add(Calendar.MINUTE, (int)(timestamp / 60));
        return cal.getTime();
    }

    public int getEvent() {
        return event;
    }

    public int getParam() {
        return param;
    }

    public static final int SRC_NONE = 0;
    public static final int SRC_INPUT = 1;
    public static final int SRC_VALET_MENU = 2;
    public static final int SRC_BRELOK = 3;
    public static final int SRC_CAN = 4;
    public static final int SRC_BLE = 5;
    public static final int SRC_HANDSFREE = 13;
    public static final int SRC_AUTO = 14;
    public static final int SRC_USB = 15;

    /**
     * Each MASK_ value is a single bit, so a flag is tested with value & mask != 0; the door,
     * trunk and open-zone groups reuse the same bits 0x1, 0x2 and 0x4, so a mask only means
     * something against the field its group belongs to.
     */
    public static final int MASK_DOOR_DRV = 0x1;
    public static final int MASK_DOOR_FP = 0x2;
    public static final int MASK_DOOR_RL = 0x4;
    public static final int MASK_DOOR_RR = 0x8;
    public static final int MASK_DOORS_LAMP = 0x10;

    public static final int MASK_TRUNK = 0x1;
    public static final int MASK_TRUNK_WINDOW = 0x2;
    public static final int MASK_TRUNK_LAMP = 0x4;

    public static final int MASK_OPEN_ZONE_DOORS = 0x1;
    public static final int MASK_OPEN_ZONE_TRUNK = 0x2;
    public static final int MASK_OPEN_ZONE_HOOD = 0x4;
    public static final int MASK_OPEN_ZONE_IGN = 0x8;
    public static final int MASK_OPEN_ZONE_ALARM = 0x10;

    public static final int PRESTART_COMMAND = 0;
    public static final int PRESTART_TIMER = 1;
    public static final int PRESTART_AKK = 2;
    public static final int PRESTART_TEMP = 4;

    public static final int ASE_COMMAND_ERROR = 0x1F;
    public static final int ASE_IDLE = 0x8;
    public static final int ASE_IGN_READY = 0x15;
    public static final int ASE_IGN_PITSTOP = 0x16;
    public static final int ASE_SET_PRESTART = 0x17;


}
