/*
 * Lists devices found by a scan, followed by one footer row when at least one device is present.
 * setItems copies the collection into an array that the adapter indexes by position. Each device
 * row shows a name, a serial number in two three-digit groups and the RSSI. Touches and clicks on
 * a row are both reported to the ScannedDeviceListener. setItems does not notify the adapter, so
 * the caller refreshes it.
 */
package telvetor.mobicar2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collection;
import java.util.Locale;

import telvetor.mobicar2.R;
import telvetor.mobicar2.models.ScannedDeviceItem;

public class ScannedDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The footer is type 1 and device rows are type 2. The footer sits at position items.length.
     */
    private static final int ITEM_VIEW_TYPE_FOOTER = 1;
    private static final int ITEM_VIEW_TYPE_ITEM = 2;

    private final Context context;

    private ScannedDeviceItem[] items;

    private ScannedDeviceListener listener;

    public interface ScannedDeviceListener {
        void onItemTouch(int position, MotionEvent event);
        void onItemClick(ScannedDeviceItem item);
    }

    public ScannedDeviceAdapter(Context context, ScannedDeviceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // With n items, positions 0..n-1 are devices and position n is the footer.
        return position == items.length ? ITEM_VIEW_TYPE_FOOTER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate layout by viewType
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            // The footer reuses the expense journal's footer layout.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.expenses_journal_list_footer, parent, false);
            return new DeviceFooterViewHolder(v);
        } else if (viewType == ITEM_VIEW_TYPE_ITEM) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.device_scan_list_item, parent, false);
            return new DeviceViewHolder(v);
        } else {
            throw new RuntimeException("Could not inflate layout");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DeviceViewHolder) {
            final DeviceViewHolder itemHolder = (DeviceViewHolder) holder;
            final ScannedDeviceItem item = items[position];

            // name
            String name = item.getName();
            // A device with an empty or null name shows the default product title string.
            if (TextUtils.isEmpty(name))
                itemHolder.nameText.setText(R.string.mobicar_v2_title);
            else
                itemHolder.nameText.setText(name);

            // address
            if (item.hasSerialNumber()) {
                // The serial is split into a high part and a low group of three digits, each
                // zero-padded to at least three. 1234567 gives 1234 and 567, shown as № 1234 567;
                // 42 gives 0 and 42, shown as № 000 042.
                long serial = item.getSerialNumber();
                long serialLo = serial % 1000;
                long serialHi = serial / 1000;
                itemHolder.addressText.setText(
                        String.format(
                            Locale.getDefault(),
                            "№ %1$03d %2$03d",
                            serialHi, serialLo
                        )
                );
            } else {
                itemHolder.addressText.setText(R.string.activity_device_add_serial_not_found_text);

            }

            // rssi
            itemHolder.rssiText.setText(String.format(Locale.getDefault(), "%1$d Db", item.getRssi()));

            // check and populate
            itemHolder.rootView.setTag(position);
            // The root view's tag holds the position the row was last bound at. The click handler
            // reads it back to pick the device from items.
            itemHolder.rootView.setOnClickListener((View view) -> {
                int pos = (int) view.getTag();
                if (listener != null)
                    listener.onItemClick(items[pos]);
            });
            itemHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves the event to the view's own handling, so a tap
                    // reaches the touch callback and still fires the click.
                    listener.onItemTouch((int)view.getTag(), motionEvent);
                    return false;
                }
            });

        }
    }



    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        // A non-empty list gets one extra footer row. An empty array shows nothing at all, not
        // even the footer.
        return items.length > 0 ? items.length + 1 : 0; // +1 отображает footer-view
    }

    public void setItems(Collection<ScannedDeviceItem> items) {
        // Copies the collection into a new array, so later changes to the collection are not seen
        // until setItems runs again.
        this.items = items.toArray(new ScannedDeviceItem[items.size()]);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        TextView nameText;
        TextView addressText;
        TextView rssiText;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            addressText = (TextView) itemView.findViewById(R.id.tv_address);
            rssiText = (TextView) itemView.findViewById(R.id.tv_rssi);
        }
    }
    class DeviceFooterViewHolder extends RecyclerView.ViewHolder {
        DeviceFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
