package telvetor.mobicar2.library.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One OBD2 error as listed: its priority (1 high, 2 normal, 3 low), its code (e.g. "P0133"), its
 * description and the dictionary group it was found in ("common", a make's key, or "" when
 * unknown).
 */
public class Obd2ErrorItem implements Parcelable {
    private int priority;
    private String code;
    private String description;
    private String manufacture;

    public Obd2ErrorItem(int priority, String code, String description, String manufacture) {
        this.priority = priority;
        this.code = code;
        this.description = description;
        this.manufacture = manufacture;
    }

    protected Obd2ErrorItem(Parcel in) {
        priority = in.readInt();
        code = in.readString();
        description = in.readString();
        manufacture = in.readString();
    }

    public static final Creator<Obd2ErrorItem> CREATOR = new Creator<Obd2ErrorItem>() {
        @Override
        public Obd2ErrorItem createFromParcel(Parcel in) {
            return new Obd2ErrorItem(in);
        }

        @Override
        public Obd2ErrorItem[] newArray(int size) {
            return new Obd2ErrorItem[size];
        }
    };

    public int getPriority() {
        return priority;
    }

    public String getCode() {
        return code;
    }

    /**
     * The error's title as listed: its code.
     */
    public String getError() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(manufacture);
    }
}
