/*
 * Holds the phone's own tag settings and turns them into a seven-byte little-endian record built
 * with JBBPOut. The record has four bytes of current time (from getTime), then one byte for the
 * three tag flags, then the arm and disarm RSSI thresholds. The no-argument constructor and
 * getPhoneLocalProperties give a fresh instance with every flag on and fixed thresholds. The
 * setters change only the thresholds, so a later toByteArray call carries the new values and a
 * newly read time.
 */
package telvetor.mobicar2.models.ble;

import com.igormaznitsa.jbbp.io.JBBPBitNumber;
import com.igormaznitsa.jbbp.io.JBBPByteOrder;
import com.igormaznitsa.jbbp.io.JBBPOut;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PhoneLocalProperties {
    /**
     * RSSI values in dBm, closer to zero being a stronger signal; toByteArray writes each
     * threshold as one byte.
     */
    private static final int DEFAULT_ARM_RSSI_THRESHOLD = -60;
    private static final int DEFAULT_DISARM_RSSI_THRESHOLD = -127;

    private int disarmRSSIThreshold;
    private int armRSSIThreshold;
    private boolean useAsArmTag;
    private boolean useAsDisarmTag;
    private boolean useAsImmoTag;

    public PhoneLocalProperties() {
        this.useAsArmTag = true;
        this.useAsDisarmTag = true;
        this.useAsImmoTag = true;
        armRSSIThreshold = DEFAULT_DISARM_RSSI_THRESHOLD;
        disarmRSSIThreshold = DEFAULT_ARM_RSSI_THRESHOLD;
    }

    public PhoneLocalProperties(boolean useAsArmTag, boolean useAsDisarmTag, boolean useAsImmoTag, int disarmRSSIThreshold, int armRSSIThreshold) {
        this.disarmRSSIThreshold = disarmRSSIThreshold;
        this.armRSSIThreshold = armRSSIThreshold;
        this.useAsArmTag = useAsArmTag;
        this.useAsDisarmTag = useAsDisarmTag;
        this.useAsImmoTag = useAsImmoTag;
    }

    public static PhoneLocalProperties getPhoneLocalProperties() {
        return new PhoneLocalProperties();
    }

    public boolean isUseAsArmTag() {
        return useAsArmTag;
    }

    public boolean isUseAsDisarmTag() {
        return useAsDisarmTag;
    }

    public boolean isUseAsImmoTag() {
        return useAsImmoTag;
    }

    /**
     * The origin is midnight in the default time zone, and the millisecond difference is cut down
     * to whole seconds. For example, one day and 500 ms past the origin gives 86400. The int cast
     * keeps the value positive for about 68 years after the origin.
     */
    public int getTime() {
        // device time in seconds since 2000
        Calendar calendar = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
        return (int) ((Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / 1000);
    }

    public byte[] toByteArray() throws IOException {
        // Order and widths are fixed: a 4-byte int, then three flag bits plus five zero bits that
        // together fill exactly one byte, then two single bytes. Byte keeps only the low 8 bits,
        // so -60 goes out as 0xC4.
        return JBBPOut.BeginBin()
                .ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                .Int(getTime())
                .Bit(this.useAsArmTag)
                .Bit(this.useAsDisarmTag)
                .Bit(this.useAsImmoTag)
                .Bits(JBBPBitNumber.BITS_5, 0)
                .Byte(armRSSIThreshold)
                .Byte(disarmRSSIThreshold)
                .End()
                .toByteArray();
    }

    public int getDisarmRSSIThreshold() {
        return disarmRSSIThreshold;
    }

    public void setDisarmRSSIThreshold(int disarmRSSIThreshold) {
        this.disarmRSSIThreshold = disarmRSSIThreshold;
    }

    public int getArmRSSIThreshold() {
        return armRSSIThreshold;
    }

    public void setArmRSSIThreshold(int armRSSIThreshold) {
        this.armRSSIThreshold = armRSSIThreshold;
    }
}
