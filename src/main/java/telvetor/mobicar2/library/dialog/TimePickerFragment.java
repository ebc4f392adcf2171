/*
 * Wraps a platform TimePickerDialog in a fragment and reports the chosen time to the target
 * fragment or, without one, the activity, which must implement TimeSetListener. The fragment's tag
 * is passed along, so one listener can tell several pickers apart. The start time comes from the
 * arguments when there are any, otherwise from the current clock.
 */
package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface TimeSetListener {
        void onTimeSelected(String tag, int hour, int minute);
    }

    public static TimePickerFragment newInstance(int hour, int minute) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Any arguments bundle overrides the clock; getInt returns 0 for a missing key, so a
        // bundle without "hour" opens at hour 0.
        Bundle args = getArguments();
        if (args != null) {
            hour = args.getInt("hour");
            minute = args.getInt("minute");
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // If there is neither a target fragment nor an activity, the selection is dropped.
        Object timeSetListener = getTargetFragment();
        if (timeSetListener == null) {
            timeSetListener = getActivity();
        }
        if (timeSetListener != null) {
            try {
                TimeSetListener listener = (TimeSetListener) timeSetListener;
                listener.onTimeSelected(getTag(), hour, minute);
            } catch (ClassCastException e) {
                throw new ClassCastException(timeSetListener.toString() + " must implement " +
                        TimeSetListener.class.getSimpleName());
            }
        }
    }
}
