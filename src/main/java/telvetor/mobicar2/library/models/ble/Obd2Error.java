/*
 * Keeps one decoded trouble code as five characters and lets Android pass it between components as
 * a Parcelable. The public constructor takes the characters that OBD2ByteErrors decodes. The
 * Parcel constructor and writeToParcel move the same char array, so the two must stay in step.
 */
package telvetor.mobicar2.library.models.ble;

import android.os.Parcel;
import android.os.Parcelable;

public class Obd2Error implements Parcelable {
    private char[] errorCode = new char[5];
    public Obd2Error(char k, char n, char x, char y, char z){
        errorCode[0] = k;
        errorCode[1] = n;
        errorCode[2] = x;
        errorCode[3] = y;
        errorCode[4] = z;
    }

    protected Obd2Error(Parcel in) {
        // Replaces the default five-element array with whatever array the parcel holds; the
        // getters below index positions 0 to 4.
        errorCode = in.createCharArray();
    }

    public static final Parcelable.Creator<Obd2Error> CREATOR = new Parcelable.Creator<Obd2Error>() {
        @Override
        public Obd2Error createFromParcel(Parcel in) {
            return new Obd2Error(in);
        }

        @Override
        public Obd2Error[] newArray(int size) {
            return new Obd2Error[size];
        }
    };

    public String getErrorCode() {
        return new String(errorCode);
    }

    public char getK() {
        return errorCode[0];
    }

    public char getN() {
        return errorCode[1];
    }

    public char getX() {
        return errorCode[2];
    }

    public char getY() {
        return errorCode[3];
    }

    public char getZ() {
        return errorCode[4];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeCharArray(errorCode);
    }
}
