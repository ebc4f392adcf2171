/*
 * Dialog fragment that shows a date picker preset to the date in its arguments, or to today when
 * it has none. The picked date goes to the target fragment or the host activity through
 * DateSetListener.
 */
package telvetor.mobicar2.library.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends android.support.v4.app.DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public interface DateSetListener {

        public void onDateSelected(String fragmentTag, int year, int month, int day);
    }

    public DatePickerFragment() {
    }

    /**
     * month must be Calendar's 0-based value, since it reaches DatePickerDialog unchanged. For
     * example, 0 opens January.
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Today's date is used only when there is no arguments bundle at all; a bundle that lacks
        // a key yields 0 for it.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Bundle args = getArguments();
        if (args != null) {
            year = args.getInt("year");
            month = args.getInt("month");
            day = args.getInt("day");
        }

        // This fragment is its own OnDateSetListener, so the picked date comes back through
        // onDateSet().
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    /**
     * month also arrives 0-based and is passed on unchanged, with getTag() as the first argument.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The receiver is the target fragment, or else the activity. A receiver that does not
        // implement DateSetListener makes this callback throw ClassCastException naming it, and
        // when both are null nothing is reported.
        Object dateSetListener = getTargetFragment();
        if (dateSetListener == null) dateSetListener = getActivity();
        if (dateSetListener != null) {
            try {
                DateSetListener listener = (DateSetListener) dateSetListener;
                listener.onDateSelected(getTag(), year, month, day);
            } catch (ClassCastException e) {
                throw new ClassCastException(dateSetListener.toString()
                        + " must implement " + DateSetListener.class.getSimpleName());
            }
        }
    }
}
