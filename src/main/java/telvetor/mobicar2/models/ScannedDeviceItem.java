package telvetor.mobicar2.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable scan result that can be passed through a Parcel.
 */
public class ScannedDeviceItem implements Parcelable {
    private final int id;
    private final String name;
    private final String address;
    private final long handle;
    private final int rssi;

    /**
     * Parameter order differs from the Parcel order. Keep writeToParcel and the Parcel constructor
     * in step with each other, not with this constructor.
     */
    public ScannedDeviceItem(int id, String name, String address, long handle, int rssi) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.handle = handle;
    }

    public int getType() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return address;
    }

    public long getSerialNumber() {
        return handle;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean hasSerialNumber() {
        // 4294967295 is 0xFFFFFFFF and marks a missing handle. Every other value, including
        // negatives, counts as a handle.
        return handle != 4294967295L;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is id, name, address, rssi, handle. The Parcel constructor reads in the same
        // order. name and address may be null.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeInt(this.rssi);
        dest.writeLong(this.handle);
    }

    protected ScannedDeviceItem(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.rssi = in.readInt();
        this.handle = in.readLong();
    }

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
