/*
 * Builds a vertical row of two TextViews from an AutostartScheduler: the time, and the selected
 * weekdays as localized short names. The view is its own click listener and forwards each click to
 * the listener that was set. The id and scheduler are kept so that the listener can read them
 * back.
 */
package telvetor.mobicar2.library.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

import telvetor.mobicar2.library.models.ble.AutostartScheduler;

/**
 * One autostart timer in the scheduler list: its time and its weekdays, Monday first. A click
 * hands the timer to the listener for editing.
 */
public class WeekScheduleView extends LinearLayout implements View.OnClickListener {

    public interface ScheduleInteractListener {
        void onScheduleClicked(WeekScheduleView weekScheduleView);
    }

    private final int schedulerId;
    private final AutostartScheduler scheduler;
    private ScheduleInteractListener listener;

    public WeekScheduleView(Context context, int schedulerId, AutostartScheduler scheduler) {
        super(context);
        this.schedulerId = schedulerId;
        this.scheduler = scheduler;

        setOrientation(VERTICAL);
        // 12 dp converted to pixels for the screen density, so at density 2.0 the padding is 24
        // px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        TypedValue background = new TypedValue();
        // Uses the theme's selectable background so the row shows press feedback; if the theme
        // lacks the attribute, the row gets no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }

        TextView timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Hours are unpadded and minutes are padded to two digits, so 7 and 5 become 7:05.
        timeView.setText(String.format(Locale.getDefault(), "%d:%02d", scheduler.getHours(), scheduler.getMinute()));
        addView(timeView);

        TextView daysView = new TextView(context);
        daysView.setText(buildDays());
        addView(daysView);

        setOnClickListener(this);
    }

    /**
     * The selected weekdays' short names, Monday first and Sunday last.
     */
    private String buildDays() {
        // Indexed 1 for Sunday through 7 for Saturday, with index 0 unused; the day selection is
        // read with the same keys.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        SparseBooleanArray days = scheduler.getDaysOfWeekSelection();
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < 9; i++) {
            // i runs from 2 to 8, so the indexes go 2 to 7, then (8 - 1) % 7 + 1 = 1, which puts
            // Sunday last.
            int index = ((i - 1) % 7) + 1;
            if (days.get(index)) {
                // The separator goes only before the second and later names, so one day has no
                // comma and no days gives an empty string.
                if (!TextUtils.isEmpty(text)) {
                    text.append(", ");
                }
                text.append(names[index]);
            }
        }
        return text.toString();
    }

    public void setScheduleInteractListener(ScheduleInteractListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onScheduleClicked(this);
        }
    }

    /**
     * Minutes since midnight; the list is sorted by it.
     */
    public int getMinutes() {
        return scheduler.getMinutes();
    }

    public int getSchedulerId() {
        return schedulerId;
    }

    public AutostartScheduler getScheduler() {
        return scheduler;
    }
}
