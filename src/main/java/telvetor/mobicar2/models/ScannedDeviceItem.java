/*
 * One device found by a scan: type, name, address, serial number and signal strength, all fixed at
 * construction. It can cross a Parcel, and hasSerialNumber treats one reserved value as "no
 * serial". Fields are stored exactly as given, with no checks.
 */
package telvetor.mobicar2.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ScannedDeviceItem implements Parcelable {
    private final int type;
    private final String name;
    private final String address;
    private final long serialNumber;
    private final int rssi;

    public ScannedDeviceItem(int type, String name, String address, long serialNumber, int rssi) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.serialNumber = serialNumber;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the address string as given to the constructor; its format is not checked.
     */
    public String getMacAddress() {
        return address;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean hasSerialNumber() {
        // 4294967295 is 0xFFFFFFFF and marks a missing serial number. Every other value, including
        // negatives, counts as a serial number.
        return serialNumber != 4294967295L;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is type, name, address, rssi, serialNumber. The Parcel constructor reads in the same
        // order. name and address may be null.
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeInt(this.rssi);
        dest.writeLong(this.serialNumber);
    }

    /**
     * Any field added later must be written and read at the same position in both methods, or
     * every value after it is read shifted.
     */
    protected ScannedDeviceItem(Parcel in) {
        this.type = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.rssi = in.readInt();
        this.serialNumber = in.readLong();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<ScannedDeviceItem> CREATOR = new Creator<ScannedDeviceItem>() {
        @Override
        public ScannedDeviceItem createFromParcel(Parcel source) {
            return new ScannedDeviceItem(source);
        }

        @Override
        public ScannedDeviceItem[] newArray(int size) {
            return new ScannedDeviceItem[size];
        }
    };
}
