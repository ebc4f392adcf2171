/*
 * Shows journal notes in a RecyclerView, newest added first. add prepends records, so position 0
 * holds the last one added. onBindViewHolder labels each record's date relative to the current
 * day: today, yesterday, or older. Every row's click goes through one shared listener that
 * forwards to the optional DashboardClickListener. add and clear do not notify the adapter, so
 * callers have to refresh it after changing the items.
 */
package telvetor.mobicar2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import telvetor.mobicar2.R;
import telvetor.mobicar2.models.NoteRecord;

public class DashboardJournalAdapter extends RecyclerView.Adapter<DashboardJournalAdapter.DashboardItemViewHolder> {
    private final List<NoteRecord> items = new ArrayList<>();
    private final Context context;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;

    private DashboardClickListener listener;
    /**
     * One instance is shared by all inflated rows. It reads listener at click time and does
     * nothing while listener is null.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null)
                listener.onItemClick(view);
        }
    };

    @Override
    public DashboardItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_dashboard_journal_list_item, parent, false);
        v.setOnClickListener(clickListener);
        return new DashboardItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DashboardItemViewHolder holder, int position) {
        NoteRecord item = items.get(position);

        // Picks the date label. A record from the same calendar day as now shows only the time.
        // One from the previous day shows the time, then the lowercased yesterday string on a new
        // line. Anything else shows the time above the day and month, for example 14:05 above 03
        // Mar in an English locale.
        Calendar today = GregorianCalendar.getInstance();
        Calendar itemDate = new GregorianCalendar();
        itemDate.setTime(item.getDate());

        if (today.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == itemDate.get(Calendar.DAY_OF_YEAR))
            holder.dateText.setText(timeFormat.format(itemDate.getTime()));
        else {
            // Steps today back by one day before comparing again. Calendar.add rolls over the
            // year, so an item from the last day of a year still counts as yesterday on the first
            // day of the next.
            today.add(Calendar.DAY_OF_YEAR, -1);
            if (today.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == itemDate.get(Calendar.DAY_OF_YEAR)) {
                String dateStr = timeFormat.format(itemDate.getTime()) + "\n" + context.getString(R.string.yesterday_text).toLowerCase();
                holder.dateText.setText(dateStr);
            } else
                holder.dateText.setText(dateTimeFormat.format(itemDate.getTime()));
        }

        holder.titleText.setText(item.getTitle());
        holder.subtitleText.setText(item.getNote());
    }

    public void add(NoteRecord item) {
        // Inserts at the head, so the record added most recently becomes position 0 and earlier
        // ones shift down by one.
        items.add(0, item);
    }
    public void clear() {
        items.clear();
    }

    /**
     * Returns null instead of throwing when the position is outside 0..size-1, including any
     * position on an empty list.
     */
    public NoteRecord getItem(int position) {
        try {
            return items.get(position);

        } catch (IndexOutOfBoundsException e) {
            return null;

        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public DashboardJournalAdapter(Context context) {
        this.context = context;

        // Both formats use the device default locale and are created once per adapter.
        // onBindViewHolder reuses them for every row.
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dateTimeFormat = new SimpleDateFormat("HH:mm\ndd MMM", Locale.getDefault());
    }

    public interface DashboardClickListener {
        void onItemClick(View view);
    }
    static class DashboardItemViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView titleText;
        public TextView subtitleText;

        public DashboardItemViewHolder(View itemView) {
            super(itemView);

            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleText = (TextView) itemView.findViewById(R.id.tv_subtitle);
        }
    }
}
