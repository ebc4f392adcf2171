/*
 * Shows an alert dialog where the user picks a time in 24-hour form and a set of weekdays for one
 * timer, then hands back a newly built AutostartScheduler. newInstance packs the timer id and
 * scheduler into the arguments. onCreateDialog reads them, or the saved state on recreation,
 * builds localized day labels, fills the views through populateViews and attaches the buttons. OK
 * and, for a non-zero id, Delete both build a scheduler from the picker and check boxes and pass
 * it to the target fragment or, failing that, the activity, which must implement
 * SchedulerListener. A timer id of 0 means a new timer, which gets a fixed title and no Delete
 * button.
 */
package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.util.Locale;

import telvetor.mobicar2.library.R;
import telvetor.mobicar2.library.models.ble.AutostartScheduler;

public class SchedulerDialogFragment extends BaseDialogFragment {

    private TimePicker timePicker;
    private CheckBox mondayBox;
    private CheckBox tuesdayBox;
    private CheckBox wednesdayBox;
    private CheckBox thursdayBox;
    private CheckBox fridayBox;
    private CheckBox saturdayBox;
    private CheckBox sundayBox;
    /**
     * Holds the values shown when the dialog opens; the buttons build a new object from the views
     * instead of changing this one.
     */
    private AutostartScheduler scheduler;
    /**
     * Indexed like DateFormatSymbols weekdays, 1 = Sunday through 7 = Saturday; slot 0 is never
     * filled and stays null.
     */
    private String[] dayNames;
    private String title;
    /**
     * 0 marks a new timer and decides both the title and whether Delete is offered.
     */
    private int timerId;

    /**
     * The argument keys written here must match those read at the start of onCreateDialog.
     */
    public static SchedulerDialogFragment newInstance(final int id,
            final AutostartScheduler scheduler) {
        SchedulerDialogFragment fragment = new SchedulerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("timer_id", id);
        bundle.putParcelable("autostart_scheduler", scheduler);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns this so it can be chained after newInstance; the target fragment, when set, receives
     * the callback in preference to the activity.
     */
    public SchedulerDialogFragment withTargetFragment(final Fragment fragment,
            final int targetRequestCode) {
        setTargetFragment(fragment, targetRequestCode);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_fragment_scheduler, null);
        //initialize TimePicker and Days of Week CheckBoxes
        timePicker = (TimePicker) rootView.findViewById(R.id.tp_time);
        mondayBox = (CheckBox) rootView.findViewById(R.id.cb_day_1);
        tuesdayBox = (CheckBox) rootView.findViewById(R.id.cb_day_2);
        wednesdayBox = (CheckBox) rootView.findViewById(R.id.cb_day_3);
        thursdayBox = (CheckBox) rootView.findViewById(R.id.cb_day_4);
        fridayBox = (CheckBox) rootView.findViewById(R.id.cb_day_5);
        saturdayBox = (CheckBox) rootView.findViewById(R.id.cb_day_6);
        sundayBox = (CheckBox) rootView.findViewById(R.id.cb_day_7);
        //customize day text elements
        String[] days = new DateFormatSymbols().getShortWeekdays();
        // getShortWeekdays returns eight entries with index 0 empty, which is why the loop runs
        // from 1 to 7.
        dayNames = new String[days.length];
        for (int i = 1; i < 8; i++) {
            // Capitalizes only the first letter, so a short name "MON" becomes "Mon"; an empty
            // name would make substring throw.
            String newDay = days[i].substring(0, 1).toUpperCase() + days[i].substring(1).toLowerCase();
            dayNames[i] = newDay;
        }
        //restore last state
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                scheduler = bundle.getParcelable("autostart_scheduler");
                timerId = bundle.getInt("timer_id");
            }
            // With no arguments timerId keeps its default 0, so the dialog is treated as a new
            // timer.
            if (timerId == 0) {
                title = getString(
                        R.string.scheduler_dialog_fragment_new_timer_title);
            } else {
                title = buildTitle();
            }
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            scheduler = savedInstanceState.getParcelable("key_key_autostart_scheduler");
            title = savedInstanceState.getString("key_title");
            timerId = savedInstanceState.getInt("key_timer_id");
        }
        //set all views states
        populateViews(rootView);
        //build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setTitle(title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Target fragment first, activity as fallback; if neither exists the click
                        // does nothing.
                        Object listener = getTargetFragment();
                        if (listener == null) {
                            listener = getActivity();
                        }
                        if (listener != null) {
                            try {
                                // The constructor takes Sunday first, unlike the Monday-first
                                // order of the check box fields.
                                AutostartScheduler scheduler = new AutostartScheduler(getHour(),
                                        getMinute(), sundayBox.isChecked(), mondayBox.isChecked(),
                                        tuesdayBox.isChecked(), wednesdayBox.isChecked(),
                                        thursdayBox.isChecked(), fridayBox.isChecked(),
                                        saturdayBox.isChecked());

                                ((SchedulerListener) listener).onSchedulerSet(timerId, scheduler);
                            } catch (ClassCastException e) {
                                // Rethrown with a message naming the interface the listener must
                                // implement.
                                throw new ClassCastException(
                                        listener.toString() + " must implement " +
                                                SchedulerListener.class
                                                        .getSimpleName());
                            }
                        }
                    }
                });
        // Only an existing timer, one with a non-zero id, gets a Delete button.
        if (timerId != 0) {
            builder.setNeutralButton(R.string.delete_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Object listener = getTargetFragment();
                            if (listener == null) {
                                listener = getActivity();
                            }
                            if (listener != null) {
                                try {
                                    AutostartScheduler scheduler = new AutostartScheduler(
                                            getHour(), getMinute(), sundayBox.isChecked(),
                                            mondayBox.isChecked(), tuesdayBox.isChecked(),
                                            wednesdayBox.isChecked(), thursdayBox.isChecked(),
                                            fridayBox.isChecked(), saturdayBox.isChecked());
                                    // Delete reports the same time and days as OK but flagged as
                                    // deleted, through the same onSchedulerSet call, so the
                                    // listener tells the two apart only by this flag.
                                    scheduler.setDeleted(true);
                                    ((SchedulerListener) listener)
                                            .onSchedulerSet(timerId, scheduler);
                                } catch (ClassCastException e) {
                                    throw new ClassCastException(
                                            listener.toString() + " must implement " +
                                                    SchedulerListener.class
                                                            .getSimpleName());
                                }
                            }
                        }
                    });
        }
        return builder.create();
    }

    /**
     * Needs scheduler and dayNames set beforehand. Each box takes the label and the selection for
     * its day number, 2 = Monday through 7 = Saturday and 1 = Sunday; day numbers absent from the
     * array read as unchecked.
     */
    private void populateViews(View rootView) {
        timePicker.setIs24HourView(true);
        //set initial time elements
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(scheduler.getHours());
            timePicker.setMinute(scheduler.getMinute());
        } else {
            timePicker.setCurrentHour(scheduler.getHours());
            timePicker.setCurrentMinute(scheduler.getMinute());
        }
        //set days of week elements
        ColorStateList colors = ContextCompat
                .getColorStateList(getActivity(),
                        R.color.selector_day_of_week_text);
        // Its keys follow the same 1 = Sunday numbering as dayNames.
        SparseBooleanArray days = scheduler.getDaysOfWeekSelection();

        mondayBox.setTextColor(colors);
        mondayBox.setText(dayNames[2]);
        mondayBox.setChecked(days.get(2));

        tuesdayBox.setTextColor(colors);
        tuesdayBox.setText(dayNames[3]);
        tuesdayBox.setChecked(days.get(3));

        wednesdayBox.setTextColor(colors);
        wednesdayBox.setText(dayNames[4]);
        wednesdayBox.setChecked(days.get(4));

        thursdayBox.setTextColor(colors);
        thursdayBox.setText(dayNames[5]);
        thursdayBox.setChecked(days.get(5));

        fridayBox.setTextColor(colors);
        fridayBox.setText(dayNames[6]);
        fridayBox.setChecked(days.get(6));

        saturdayBox.setTextColor(colors);
        saturdayBox.setText(dayNames[7]);
        saturdayBox.setChecked(days.get(7));

        sundayBox.setTextColor(colors);
        sundayBox.setText(dayNames[1]);
        sundayBox.setChecked(days.get(1));
    }

    /**
     * Reads the picker's current value, so it is valid only after onCreateDialog has assigned
     * timePicker.
     */
    public int getHour() {
        return Build.VERSION.SDK_INT >= 23 ? timePicker.getHour() : timePicker.getCurrentHour();
    }

    public int getMinute() {
        return Build.VERSION.SDK_INT >= 23 ? timePicker.getMinute() : timePicker
                .getCurrentMinute();
    }

    /**
     * Builds "H:MM" followed by the selected day names. For hours 7, minute 5 and days 2 and 1
     * set, it gives "7:05 " then dayNames[2], ", ", dayNames[1]. Hours are not zero-padded;
     * minutes are padded to two digits.
     */
    private String buildTitle() {
        StringBuilder titleDays = new StringBuilder();
        SparseBooleanArray days = scheduler.getDaysOfWeekSelection();
        // list the selected days starting with Monday and ending with Sunday
        for (int i = 2; i < 9; i++) {
            // Maps i = 2..7 to itself and i = 8 to ((8 - 1) % 7) + 1 = 1, so Sunday comes last.
            int index = ((i - 1) % 7) + 1;
            if (days.get(index)) {
                // The separator goes only between names; with no day selected the title ends in a
                // trailing space.
                if (!TextUtils.isEmpty(titleDays)) {
                    titleDays.append(", ");
                }
                titleDays.append(dayNames[index]);
            }
        }
        return String.format(Locale.getDefault(), "%d:%02d %s",
                scheduler.getHours(),
                scheduler.getMinute(), titleDays);
    }

    /**
     * Stores the scheduler as received, not the user's unsaved edits in the views.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("key_key_autostart_scheduler", scheduler);
        outState.putString("key_title", title);
        outState.putInt("key_timer_id", timerId);
    }

    public interface SchedulerListener {
        void onSchedulerSet(int timerId, AutostartScheduler scheduler);
    }
}
