/*
 * Lets the user pick a start and end time through three shortcut buttons (yesterday, today, this
 * week) or two date pickers, and reports the pair to a listener when the dialog's OK or Cancel
 * button is pressed. newInstance() puts the initial range in the arguments, and onCreate() reads
 * it back, or reads the saved state after recreation, into startMillis and endMillis. Every
 * shortcut and picker writes those two fields and then refreshes both button labels. The pickers
 * also adjust the other end so start never passes end. OK reports the current fields; Cancel
 * reports 0 for both.
 */
package telvetor.mobicar2.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import telvetor.mobicar2.R;

/**
 * Dialog for picking a date range. startMillis and endMillis hold the current selection, and
 * onSaveInstanceState() saves them so the selection survives recreation.
 */
public class PeriodDialogFragment extends AppCompatDialogFragment {
    private Button startButton;
    private Button endButton;
    /**
     * Shared by the shortcuts and the pickers. The shortcuts replace it with a fresh instance,
     * while the pickers reuse it, so a picked date keeps whatever time of day the calendar
     * currently holds.
     */
    private Calendar calendar;
    private long startMillis;
    private long endMillis;
    private DateFormat dateFormat;

    public interface PeriodSelectedListener {
        void onPeriodSelected(String tag, long startMillis, long endMillis);
    }

    /**
     * Stores the range under "start" and "end". These keys differ from the "key_start" and
     * "key_end" keys used for saved state, so onCreate() reads one pair or the other, never a mix.
     */
    public static PeriodDialogFragment newInstance(long start, long end) {
        PeriodDialogFragment f = new PeriodDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("start", start);
        bundle.putLong("end", end);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = DateFormat.getDateInstance();
        calendar = Calendar.getInstance();
        // Saved state wins over the arguments, so a selection made before recreation is not reset
        // to the initial range.
        if (savedInstanceState != null) {
            startMillis = savedInstanceState.getLong("key_start");
            endMillis = savedInstanceState.getLong("key_end");
        } else {
            startMillis = getArguments().getLong("start");
            endMillis = getArguments().getLong("end");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_fragment_period, null);
        setupListeners(layout);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_fragment_period_title)
                .setCancelable(true)
                .setNegativeButton(getActivity().getString(android.R.string.cancel), (dialog, which) -> {
                    // Cancel still calls the listener, passing 0 for both ends instead of the
                    // current selection.
                    notifyListener(0, 0);
                    dismiss();
                })
                .setPositiveButton(getActivity().getString(android.R.string.ok), (dialog, which) -> {
                    notifyListener(startMillis, endMillis);
                    dismiss();
                })
                .setView(layout)
                .create();
    }

    // Delivers the period to the target fragment, or to the activity when there is none.
    private void notifyListener(long start, long end) {
        // The target fragment takes priority, and the activity is used only when no target was
        // set. If both are null, nobody is notified.
        Object target = (getTargetFragment() != null) ? getTargetFragment() : getActivity();
        if (target != null) {
            try {
                ((PeriodSelectedListener) target)
                        .onPeriodSelected(getTag(), start, end);
            } catch (ClassCastException e) {
                // A target that does not implement PeriodSelectedListener fails here with a
                // message naming it, instead of a bare cast error.
                throw new ClassCastException(target.toString()
                        + " must implement " + PeriodSelectedListener.class.getSimpleName());
            }
        }
    }

    private void setupListeners(View layout) {
        final Button yesterdayBtn = (Button) layout.findViewById(R.id.btn_yesterday);
        yesterdayBtn.setOnClickListener(v -> {
            // Both ends become the current time of day, one day back.
            calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            startMillis = calendar.getTimeInMillis();
            endMillis = startMillis;
            updateButtonTexts();
        });

        final Button todayBtn = (Button) layout.findViewById(R.id.btn_today);
        todayBtn.setOnClickListener(v -> {
            calendar = Calendar.getInstance();
            startMillis = calendar.getTimeInMillis();
            endMillis = startMillis;
            updateButtonTexts();
        });

        final Button thisWeekBtn = (Button) layout.findViewById(R.id.btn_week);
        thisWeekBtn.setOnClickListener(v -> {
            calendar = Calendar.getInstance();
            // End is now. Start moves to the locale's first day of the current week at the same
            // time of day: on Wednesday 15:00 with weeks starting Monday, start becomes Monday
            // 15:00. If today is that first day, start equals end.
            endMillis = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            startMillis = calendar.getTimeInMillis();
            updateButtonTexts();
        });

        startButton = (Button) layout.findViewById(R.id.btn_start);
        // The label starts from the initial range; later changes go through updateButtonTexts().
        startButton.setText(dateFormat.format(new Date(startMillis)));
        startButton.setOnClickListener(v -> {
            // Loading startMillis first makes the picker open on the current start date.
            calendar.setTimeInMillis(startMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                    (picker, pickedYear, pickedMonth, pickedDay) -> {
                        // pickedMonth is 0-based, as Calendar expects, so it passes straight through.
                        calendar.set(pickedYear, pickedMonth, pickedDay);
                        startMillis = calendar.getTimeInMillis();
                        // Example: with end on 10 March, picking 12 March as start moves end to 12
                        // March too, so the range never inverts.
                        if (startMillis > endMillis) endMillis = startMillis;
                        updateButtonTexts();
                    },
                    year, month, dayOfMonth);
            datePicker.show();
        });

        endButton = (Button) layout.findViewById(R.id.btn_end);
        endButton.setText(dateFormat.format(new Date(endMillis)));
        endButton.setOnClickListener(v -> {
            calendar.setTimeInMillis(endMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                    (picker, pickedYear, pickedMonth, pickedDay) -> {
                        calendar.set(pickedYear, pickedMonth, pickedDay);
                        endMillis = calendar.getTimeInMillis();
                        // This mirrors the start rule: an end before start pulls start back to the
                        // same value.
                        if (endMillis < startMillis) startMillis = endMillis;
                        updateButtonTexts();
                    },
                    year, month, dayOfMonth);
            datePicker.show();
        });
    }

    /**
     * Both labels are rewritten because a shortcut or picker can change either end. The date-only
     * format leaves the time of day off the labels.
     */
    private void updateButtonTexts() {
        startButton.setText(dateFormat.format(new Date(startMillis)));
        endButton.setText(dateFormat.format(new Date(endMillis)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate() reads back from savedInstanceState.
        outState.putLong("key_start", startMillis);
        outState.putLong("key_end", endMillis);
    }
}
