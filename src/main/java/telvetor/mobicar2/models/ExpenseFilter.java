/*
 * Immutable pair of start and end values that can be sent through a Parcel. isSameAs compares both
 * values.
 */
package telvetor.mobicar2.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ExpenseFilter implements Parcelable {

    private final long start;
    private final long end;

    public ExpenseFilter(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Returns false for null; otherwise true only when both start and end match exactly.
     */
    public boolean isSameAs(ExpenseFilter other) {
        return other != null &&
                other.getStartTime() == getStartTime() &&
                other.getEndTime() == getEndTime();
    }

    public long getStartTime() {
        return start;
    }

    public long getEndTime() {
        return end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.start);
        dest.writeLong(this.end);
    }

    /**
     * Reads start and then end, the same order writeToParcel writes them; swapping either side
     * would exchange the two values.
     */
    protected ExpenseFilter(Parcel in) {
        this.start = in.readLong();
        this.end = in.readLong();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<ExpenseFilter> CREATOR = new Parcelable.Creator<ExpenseFilter>() {
        @Override
        public ExpenseFilter createFromParcel(Parcel source) {
            return new ExpenseFilter(source);
        }

        @Override
        public ExpenseFilter[] newArray(int size) {
            return new ExpenseFilter[size];
        }
    };
}
