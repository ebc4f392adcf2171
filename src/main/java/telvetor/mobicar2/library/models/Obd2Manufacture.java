package telvetor.mobicar2.library.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A make of the OBD2 dictionary (assets/obd2/manufactures.json), read by Gson: its key, the VIN
 * prefix (WMI) it is found by and its name, under which the codes table keeps its own codes.
 */
public class Obd2Manufacture implements Parcelable {
    private String manufacture;
    private String wmi;
    private String name;

    public Obd2Manufacture(String manufacture, String wmi, String name) {
        this.manufacture = manufacture;
        this.wmi = wmi;
        this.name = name;
    }

    protected Obd2Manufacture(Parcel in) {
        manufacture = in.readString();
        wmi = in.readString();
        name = in.readString();
    }

    public static final Creator<Obd2Manufacture> CREATOR = new Creator<Obd2Manufacture>() {
        @Override
        public Obd2Manufacture createFromParcel(Parcel in) {
            return new Obd2Manufacture(in);
        }

        @Override
        public Obd2Manufacture[] newArray(int size) {
            return new Obd2Manufacture[size];
        }
    };

    public String getManufacture() {
        return manufacture;
    }

    public String getWmi() {
        return wmi;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(manufacture);
        dest.writeString(wmi);
        dest.writeString(name);
    }
}
