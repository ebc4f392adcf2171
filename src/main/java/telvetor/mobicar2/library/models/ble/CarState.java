/*
 * Decodes a fixed bit-packed status frame into a CarState and offers read-only accessors over the
 * decoded flags. getCarState runs the text template through JBBP, and mapTo fills the annotated
 * fields by name, so the template and the field declarations must change together. The frame holds
 * a guard-mode nibble with four one-bit flags, then four identical Zones blocks, then a byte of
 * lamp and engine flags. The accessors only read what the mapping set, and isAlarm folds one Zones
 * block into a single answer.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitNumber;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

/**
 * A CarState built with new rather than getCarState keeps Java defaults: zero, false and null
 * Zones. On such an instance isAlarm throws NullPointerException on the null alarmZones.
 */
public class CarState {

    /**
     * The template reads fields in order with the parser's default bit order: 4+1+1+1+1 = 8 bits
     * fill the first byte. Each of the four Zones blocks is 16 single bits + 6 reserved + 2 single
     * bits = 24 bits, and the closing flags take 8 bits, so a full frame is 1 + 4×3 + 1 = 14
     * bytes. Block names must equal CarState field names, and bit names must equal Zones field
     * names, for mapTo to find them.
     */
    private static final String parsed_template = "bit:4 guardMode; " +
            "bit:1 reserved; " +
            "bit:1 panic; " +
            "bit:1 locked; " +
            "bit:1 unlocked; " +
            "disabledZones {" +
            "   bit:1 ign; " +
            "   bit:1 hood; " +
            "   bit:1 doorDrv; " +
            "   bit:1 doorFP;" +
            "   bit:1 doorRL;" +
            "   bit:1 doorRR;" +
            "   bit:1 trunk;" +
            "   bit:1 trunkWindow;" +
            "   bit:1 shock;" +
            "   bit:1 tilt;" +
            "   bit:1 motion;" +
            "   bit:1 doorsLamp;" +
            "   bit:1 trunkLamp;" +
            "   bit:1 brake;" +
            "   bit:1 hBrake;" +
            "   bit:1 park;" +
            "   bit:6 reserved;" +
            "   bit:1 external;" +
            "   bit:1 reset;" +
            "}" +
            "historyZones {" +
            "   bit:1 ign; " +
            "   bit:1 hood; " +
            "   bit:1 doorDrv; " +
            "   bit:1 doorFP;" +
            "   bit:1 doorRL;" +
            "   bit:1 doorRR;" +
            "   bit:1 trunk;" +
            "   bit:1 trunkWindow;" +
            "   bit:1 shock;" +
            "   bit:1 tilt;" +
            "   bit:1 motion;" +
            "   bit:1 doorsLamp;" +
            "   bit:1 trunkLamp;" +
            "   bit:1 brake;" +
            "   bit:1 hBrake;" +
            "   bit:1 park;" +
            "   bit:6 reserved;" +
            "   bit:1 external;" +
            "   bit:1 reset;" +
            "}" +
            "alarmZones {" +
            "   bit:1 ign; " +
            "   bit:1 hood; " +
            "   bit:1 doorDrv; " +
            "   bit:1 doorFP;" +
            "   bit:1 doorRL;" +
            "   bit:1 doorRR;" +
            "   bit:1 trunk;" +
            "   bit:1 trunkWindow;" +
            "   bit:1 shock;" +
            "   bit:1 tilt;" +
            "   bit:1 motion;" +
            "   bit:1 doorsLamp;" +
            "   bit:1 trunkLamp;" +
            "   bit:1 brake;" +
            "   bit:1 hBrake;" +
            "   bit:1 park;" +
            "   bit:6 reserved;" +
            "   bit:1 external;" +
            "   bit:1 reset;" +
            "}" +
            "activeZones {" +
            "   bit:1 ign; " +
            "   bit:1 hood; " +
            "   bit:1 doorDrv; " +
            "   bit:1 doorFP;" +
            "   bit:1 doorRL;" +
            "   bit:1 doorRR;" +
            "   bit:1 trunk;" +
            "   bit:1 trunkWindow;" +
            "   bit:1 shock;" +
            "   bit:1 tilt;" +
            "   bit:1 motion;" +
            "   bit:1 doorsLamp;" +
            "   bit:1 trunkLamp;" +
            "   bit:1 brake;" +
            "   bit:1 hBrake;" +
            "   bit:1 park;" +
            "   bit:6 reserved;" +
            "   bit:1 external;" +
            "   bit:1 reset;" +
            "}" +
            "bit:1 headLamp; " +
            "bit:1 leftTurnLight; " +
            "bit:1 rightTurnLight; " +
            "bit:1 engineRuns; " +
            "bit:1 reservation; " +
            "bit:1 ison;" +
            "bit:1 preheater; " +
            "bit:1 autostart;";

    /**
     * Parses one status frame. On an IOException from the parser it prints the stack trace and
     * returns null, so callers must check for null. Unchecked exceptions from parsing or mapping
     * are not caught and still propagate.
     */
    static public CarState getCarState(byte[] data)
    {
        CarState cs = null;
        try {
            // prepare compiles the template anew on each call, parse reads the bits from data, and
            // mapTo creates the CarState and its four Zones objects from the parsed structure.
            cs = JBBPParser.prepare(parsed_template).parse(data).mapTo(CarState.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cs;
    }

    /**
     * True when any of the 18 named bits in alarmZones is set; the 6-bit reserved field is not
     * consulted. For example, an alarm block with only shock set gives true. An all-zero alarm
     * block gives false even when historyZones or activeZones have bits set.
     */
    public boolean isAlarm()
    {
        if (alarmZones.ign
                || alarmZones.hood
                || alarmZones.doorDrv
                || alarmZones.doorFP
                || alarmZones.doorRL
                || alarmZones.doorRR
                || alarmZones.trunk
                || alarmZones.trunkWindow
                || alarmZones.shock
                || alarmZones.tilt
                || alarmZones.motion
                || alarmZones.doorsLamp
                || alarmZones.trunkLamp
                || alarmZones.brake
                || alarmZones.hBrake
                || alarmZones.park
                || alarmZones.external
                || alarmZones.reset) {
            return true;
        } else
            return false;

    }

    /**
     * One 24-bit block of per-zone flags, used four times per frame. mapTo fills these fields by
     * name from the matching nested block in the template.
     */
    public static class Zones {
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean ign;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean hood;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean doorDrv;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean doorFP;

        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean doorRL;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean doorRR;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean trunk;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean trunkWindow;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean shock;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean tilt;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean motion;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean doorsLamp;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean trunkLamp;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)

        boolean brake;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean hBrake;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean park;
        /**
         * The template reads these six bits so that external and reset land on the last two bits
         * of the block. It is mapped as a number from 0 to 63 and has no getter.
         */
        @Bin(outBitNumber = JBBPBitNumber.BITS_6, type = BinType.BIT)
        int reserved;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean external;
        @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
        boolean reset;


        public boolean isIgn() {
            return ign;
        }

        public boolean isHood() {
            return hood;
        }

        public boolean isDoorDrv() {
            return doorDrv;
        }

        public boolean isDoorFP() {
            return doorFP;
        }

        public boolean isDoorRL() {
            return doorRL;
        }

        public boolean isDoorRR() {
            return doorRR;
        }

        public boolean isTrunk() {
            return trunk;
        }

        public boolean isTrunkWindow() {
            return trunkWindow;
        }

        public boolean isShock() {
            return shock;
        }

        public boolean isTilt() {
            return tilt;
        }

        public boolean isMotion() {
            return motion;
        }

        public boolean isDoorsLamp() {
            return doorsLamp;
        }

        public boolean isTrunkLamp() {
            return trunkLamp;
        }

        public boolean isBrake() {
            return brake;
        }

        public boolean ishBrake() {
            return hBrake;
        }

        public boolean isPark() {
            return park;
        }

        public boolean isExternal() {
            return external;
        }

        public boolean isReset() {
            return reset;
        }
    }

    /**
     * These are values of the 4-bit guardMode field. That field can carry 0 to 15, so getGuardMode
     * can return 6 to 15, which match none of these constants.
     */
    public static final int GUARD_MODE_RESET = 0;
    public static final int GUARD_MODE_TEST = 1;
    public static final int GUARD_MODE_SERVICE = 2;
    public static final int GUARD_MODE_DISARM = 3;
    public static final int GUARD_MODE_HIJACK = 4;
    public static final int GUARD_MODE_ARM = 5;

    /**
     * Read from the first four bits of the frame.
     */
    @Bin(outBitNumber = JBBPBitNumber.BITS_4, type = BinType.BIT)
    int guardMode;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    int reserved;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean panic;
    /**
     * locked and unlocked come from separate bits, so a frame can have both set or both clear.
     */
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean locked;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean unlocked;
    /**
     * The Zones blocks follow the first byte in this order, 3 bytes each: disabledZones at byte 1,
     * historyZones at byte 4, alarmZones at byte 7 and activeZones at byte 10.
     */
    @Bin
    Zones disabledZones;
    @Bin
    Zones historyZones;
    @Bin
    Zones alarmZones;
    @Bin
    Zones activeZones;
    /**
     * The final frame byte, at offset 13, starts here; headLamp through autostart are its eight
     * single bits.
     */
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean headLamp;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean leftTurnLight;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean rightTurnLight;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean engineRuns;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean reservation;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean ison;


    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean preheater;
    @Bin(outBitNumber = JBBPBitNumber.BITS_1, type = BinType.BIT)
    boolean autostart;


    public int getGuardMode() {
        return guardMode;
    }

    public boolean isPanic() {
        return panic;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public Zones getDisabledZones() {
        return disabledZones;
    }

    public Zones getHistoryZones() {
        return historyZones;
    }

    public Zones getAlarmZones() {
        return alarmZones;
    }


    public Zones getActiveZones() {
        return activeZones;
    }

    public boolean isHeadLamp() {
        return headLamp;
    }

    public boolean isLeftTurnLight() {
        return leftTurnLight;
    }

    public boolean isRightTurnLight() {
        return rightTurnLight;
    }

    public boolean isEngineRuns() {
        return engineRuns;
    }

    public boolean ison() {
        return ison;
    }

    public boolean isReservation() {
        return reservation;
    }

    public boolean isPreheater() {
        return preheater;
    }

    public boolean isAutostart() {
        return autostart;
    }


}
