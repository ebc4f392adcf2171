/*
 * Lists expense totals grouped by an integer type, under a single header row. addGroupTotal merges
 * entries into a SparseArray keyed by type. The adapter shows the header at position 0 and then
 * one row per group, so adapter position p maps to group index p - 1 in key order. setTitle
 * supplies the header text, and row clicks go to the optional GraphItemClickListener.
 */
package telvetor.mobicar2.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import telvetor.mobicar2.R;

public class ExpenseGraphAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    /**
     * SparseArray keeps its keys sorted ascending, so rows appear ordered by expense type, not in
     * the order groups were added.
     */
    private final SparseArray<GraphEntry> groups = new SparseArray<>();
    private String title;
    private GraphItemClickListener listener;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ExpenseGraphAdapter.this.listener != null)
                ExpenseGraphAdapter.this.listener.onItemClick(view);
        }
    };

    /**
     * The first entry for a type is stored as it is, and its label becomes the group label. Later
     * entries only add their total to that stored object. For example, 100.0 then 50.5 for type 6
     * give one row showing 150.50. Unlike setTitle and clear, this does not notify the adapter.
     */
    public void addGroupTotal(int type, GraphEntry entry) {
        GraphEntry group = groups.get(type);
        if (group == null)
            groups.put(type, entry);
        else
            group.total += entry.total;
    }
    public void setTitle(String title) {
        this.title = title;
        this.notifyDataSetChanged();
    }
    public void clear() {
        groups.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty adapter still shows the title.
        return groups.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // inflate layout by viewType
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.expenses_graph_list_header, parent, false);
            return new GraphHeaderViewHolder(v);

        } else if (viewType == ITEM_VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.expenses_graph_list_item, parent, false);
            // Only item rows get the click listener; the header row is not clickable.
            v.setOnClickListener(clickListener);
            return new GraphItemViewHolder(v);

        }

        // Reached only for a view type other than the two that getItemViewType returns.
        throw new RuntimeException("Could not inflate layout");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GraphItemViewHolder) {
            final GraphItemViewHolder itemHolder = (GraphItemViewHolder) holder;

            // icon
            int expenseType = groups.keyAt(position - 1);
            // The key at position - 1 is the expense type. Types 2, 4, 5 and 6 get their own
            // icons, and every other type shares the generic purchase icon.
            switch (expenseType) {
                case 2:
                    itemHolder.iconView.setImageResource(R.drawable.ic_autoservice);
                    break;
                case 4:
                    itemHolder.iconView.setImageResource(R.drawable.ic_coffee);
                    break;
                case 5:
                    itemHolder.iconView.setImageResource(R.drawable.ic_car_wash);
                    break;
                case 6:
                    itemHolder.iconView.setImageResource(R.drawable.ic_fuel);
                    break;
                default:
                    itemHolder.iconView.setImageResource(R.drawable.ic_other_buy);
                    break;
            }
            // valueAt uses the same index as keyAt, so the icon, label and total all come from the
            // same group. The total is shown with two decimals in the device locale, so the
            // decimal separator can be a comma.
            GraphEntry entry = groups.valueAt(position - 1);

            // title
            itemHolder.titleText.setText(entry.label);

            // price
            itemHolder.priceText.setText(String.format(Locale.getDefault(), "%.2f", entry.total));

        } else if (holder instanceof GraphHeaderViewHolder) {
            ((GraphHeaderViewHolder)holder).titleText.setText(title);
        }
    }


    public interface GraphItemClickListener {
        void onItemClick(View view);
    }

    public class GraphHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public GraphHeaderViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.tv_list_title);
        }
    }
    public class GraphItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        public TextView titleText;
        public TextView priceText;

        public GraphItemViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.iv_type);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
        }
    }

    /**
     * Label and running total of one expense group. total is mutable so that addGroupTotal can add
     * later entries into the first entry stored for a type.
     */
    public static class GraphEntry {
        final String label;
        float total;

        public GraphEntry(String label, float total) {
            this.label = label;
            this.total = total;
        }
    }
}
