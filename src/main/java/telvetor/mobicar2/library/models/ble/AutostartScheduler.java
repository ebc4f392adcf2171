/*
 * Encodes one autostart timer as a 3-byte record: a little-endian unsigned 16-bit time word
 * followed by a day-of-week byte. The time word holds minutes since midnight in its low 14 bits,
 * an inverted enable flag in bit 14 and a deleted flag in bit 15. getAutostartScheduler parses
 * bytes into an instance through JBBP field mapping, getBytes writes the same layout back, and the
 * Parcelable methods carry both fields between Android components.
 */
package telvetor.mobicar2.library.models.ble;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.io.JBBPByteOrder;
import com.igormaznitsa.jbbp.io.JBBPOut;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;
import java.util.Calendar;

public class AutostartScheduler implements Parcelable {

    /**
     * A set bit means the timer is disabled; a clear bit means enabled.
     */
    private final static int TIMER_ENABLED_MASK = 0x4000;
    /**
     * A set bit marks the timer as deleted.
     */
    private final static int TIMER_DELETED_MASK = 0x8000;

    /**
     * Package-private so the JBBP mapper can fill it; bits 0-13 are minutes, bits 14-15 are flags.
     */
    @Bin(type = BinType.USHORT)
    int time;
    /**
     * Bits 0-5 are Monday to Saturday and bit 6 is Sunday; bit 7 is not read by
     * getDaysOfWeekSelection.
     */
    @Bin(type = BinType.UBYTE)
    int dayMask;

    /**
     * Returns null if parsing throws an IOException.
     */
    public static AutostartScheduler getAutostartScheduler(byte[] data) {
        AutostartScheduler scheduler = null;
        try {
            // The "<" prefix makes the ushort little-endian, matching the order used in getBytes.
            scheduler = JBBPParser.prepare("<ushort time;ubyte dayMask;", JBBPBitOrder.LSB0)
                    .parse(data).mapTo(AutostartScheduler.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scheduler;
    }

    public AutostartScheduler() {
        // Uses the current hour and minute with no days selected; both flag bits are clear, so the
        // timer starts enabled and not deleted.
        init(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), false, false, false, false, false, false, false);
    }

    public AutostartScheduler(int hourOfDay, int minute, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday) {
        init(hourOfDay, minute, sunday, monday, tuesday, wednesday, thursday, friday, saturday);
    }

    private void init(int hourOfDay, int minute, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday) {
        // For 7:30 this gives 7 * 60 + 30 = 450 (0x1C2), well below the 14-bit limit of 16383.
        time = minute + hourOfDay * 60;
        // Bits are ORed onto the existing mask, which is 0 when called from a constructor.
        if (sunday) dayMask |= 0x40; //Sunday bit mask
        if (monday) dayMask |= 0x01; //Monday bit mask
        if (tuesday) dayMask |= 0x02; //Tuesday bit mask
        if (wednesday) dayMask |= 0x04; //Wednesday bit mask
        if (thursday) dayMask |= 0x08; //Thursday bit mask
        if (friday) dayMask |= 0x10; //Friday bit mask
        if (saturday) dayMask |= 0x20; //Saturday bit mask
    }

    public boolean isTimerEnabled() {
        return (time & TIMER_ENABLED_MASK) == 0;
    }

    public boolean isTimerDeleted() {
        return (time & TIMER_DELETED_MASK) > 0;
    }

    /**
     * The mask drops both flag bits first: a disabled 7:30 timer is 0x41C2, and 0x41C2 & 0x3fff =
     * 450 gives 7 hours and 30 minutes.
     */
    public int getHours() {
        return (time & 0x3fff) / 60;
    }
    public int getMinute() {
        return (time & 0x3fff) % 60;
    }
    public int getMinutes() {
        return (time & 0x3fff);
    }

    public SparseBooleanArray getDaysOfWeekSelection() {
        SparseBooleanArray result = new SparseBooleanArray();
        // A mask of 0xff is treated as no days and yields an empty result.
        if (dayMask != 0xff) {
            int shift = 0x01;
            for (int i = 0; i < 7; i++) {
                // The seventh bit (0x40) maps to Calendar.SUNDAY, which is not adjacent to
                // Saturday in Calendar numbering.
                if (i == 6) {
                    if ((dayMask & shift) > 0) result.put(Calendar.SUNDAY, true);
                } else {
                    // Bits 0-5 map to Calendar.MONDAY through Calendar.SATURDAY in order; for
                    // example a mask of 0x41 selects Monday and Sunday.
                    if ((dayMask & shift) > 0) result.put(Calendar.MONDAY + i, true);
                }
                shift <<= 1;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel must read the fields in this same order.
        dest.writeInt(time);
        dest.writeInt(dayMask);
    }

    protected AutostartScheduler(Parcel in) {
        time = in.readInt();
        dayMask = in.readInt();
    }

    public static final Creator<AutostartScheduler> CREATOR = new Creator<AutostartScheduler>() {
        @Override
        public AutostartScheduler createFromParcel(Parcel source) {
            return new AutostartScheduler(source);
        }

        @Override
        public AutostartScheduler[] newArray(int size) {
            return new AutostartScheduler[size];
        }
    };

    /**
     * Returns null if writing throws an IOException; for a 7:30 Monday timer the bytes are C2 01
     * 01.
     */
    public byte[] getBytes() {
        byte[] result = null;
        try {
            result = JBBPOut.BeginBin()
                    .ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Short(time)
                    .Byte(dayMask)
                    .End()
                    .toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setDeleted(boolean deleted) {
        // Sets or clears bit 15 only, leaving minutes and the enable bit unchanged.
        if (deleted) time |= TIMER_DELETED_MASK; else time &= ~TIMER_DELETED_MASK;
    }

    public void setEnabled(boolean enabled) {
        // Enabling clears bit 14 and disabling sets it, matching the inverted test in
        // isTimerEnabled.
        if (enabled) time &= ~TIMER_ENABLED_MASK; else time |= TIMER_ENABLED_MASK;
    }
}
