/*
 * Displays the expense journal from a Cursor as an accordion. Tapping a row expands it and
 * collapses the one expanded before, which expandedPosition tracks. One footer row follows all
 * cursor rows. Each bind reads columns by name from the cursor moved to that row. It also wires
 * the delete and edit buttons to the JournalListener with the row's expense_id. Row clicks and
 * expansions are reported to the same listener.
 */
package telvetor.mobicar2.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import telvetor.mobicar2.R;
import telvetor.mobicar2.views.ExpandableLayout;

/**
 * Адаптер для отображения журнала расходов
 */
public class ExpenseJournalAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> implements View.OnClickListener, ExpandableLayout.OnExpandListener {

    /**
     * Receives the expand, delete, edit and click callbacks. It is set once, in the constructor.
     */
    private JournalListener listener;

    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat isoFormat;
    private final LayoutInflater inflater;

    /**
     * Adapter position of the one expanded row, or -1 when none is expanded. bind reads it to give
     * recycled rows the right state.
     */
    private int expandedPosition = -1;

    @Override
    public void onClick(View view) {
        // Casts the parent to RecyclerView; this holds for the rows that onCreateViewHolder
        // attaches to the list.
        RecyclerView recyclerView = (RecyclerView)view.getParent();
        int position = recyclerView.getChildAdapterPosition(view);
        // RecyclerView returns NO_POSITION for a view it cannot currently map to an adapter
        // position, and the click is then ignored.
        if (position == RecyclerView.NO_POSITION)
            return;

        ExpandableLayout expandableLayout = (ExpandableLayout)view.findViewById(R.id.expandable_layout);

        if (expandedPosition != position) {

            // close previous expanded item
            if (expandedPosition != -1 && getItemViewType(expandedPosition) == ITEM_VIEW_TYPE_ITEM) {
                // The previous row may be scrolled off screen. Then no holder is found, and only
                // expandedPosition changes; bind draws that row collapsed when it is shown again.
                // The view-type check above stops a stored position that now falls on the footer
                // from being cast to a journal row.
                JournalViewHolder holder = (JournalViewHolder) recyclerView.findViewHolderForAdapterPosition(expandedPosition);
                if (holder != null) {
                    holder.expandableLayout.setExpanded(false, true);
                }
            }

            // expand current item
            expandableLayout.setExpanded(true, true);
            expandedPosition = position;

        } else {
            // collapse current item
            expandableLayout.setExpanded(false, true);
            expandedPosition = -1;
        }

        // The click is reported after the expand state has changed, with the cursor moved to the
        // clicked row.
        Cursor cursor = getCursorAt(position);
        listener.onItemClick(view, cursor);
    }

    @Override
    public void onExpandChanged(ExpandableLayout layout, View header, boolean expand) {
        // Only expansions are reported. The listener gets expandedPosition, which onClick set to
        // the tapped row.
        if (expand)
            listener.onExpand(expandedPosition);
    }

    @Override
    public void onExpandAnimating(ExpandableLayout layout, View header, float position, boolean expandState) {
    }

    public interface JournalListener {
        void onExpand(int position);
        void onDelete(long id);
        void onEdit(long id);
        void onItemClick(View view, Cursor cursor);
    }

    /**
     * The footer is type 0 and item rows type 1. getItemViewType treats every position past the
     * cursor rows as the footer.
     */
    private static final int ITEM_VIEW_TYPE_FOOTER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    public ExpenseJournalAdapter(Context context, JournalListener listener) {
        this.timeFormat = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());
        // Pattern expected in the time column; text that does not match it shows as error.
        this.isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        // With n cursor rows, positions 0..n-1 are items and position n is the footer. With no
        // cursor, every position is the footer type.
        if (cursor != null && position < cursor.getCount())
            return ITEM_VIEW_TYPE_ITEM;
        return ITEM_VIEW_TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        Cursor cursor = getCursor();
        // Overrides the base count to add the footer: n cursor rows give n + 1 items, and no
        // cursor gives none.
        return cursor != null ? cursor.getCount() + 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate layout by viewType
        if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.expenses_journal_list_footer, parent, false);
            return new JournalFooterViewHolder(v);

        } else if (viewType == ITEM_VIEW_TYPE_ITEM) {
            // Item rows use the inflater built in the constructor and send their clicks to this
            // adapter's onClick.
            View v = inflater.inflate(R.layout.expenses_journal_list_item, parent, false);
            v.setOnClickListener(this);
            return new JournalViewHolder(v);
        }
        throw new RuntimeException("Could not inflate layout");
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        // Footer rows carry no data; only journal rows are bound.
        if (holder instanceof JournalViewHolder) {
            ((JournalViewHolder)holder).bind(position, cursor, listener);
        }
        else if (holder instanceof JournalFooterViewHolder) {
            // нам здесь делать нечего
        }
    }

    /**
    * Версия холдера для элемента записи в журнале
    */
    public class JournalViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleText;
        TextView priceText;
        TextView timeText;
        TextView odometerText;
        TextView commentText;
        TextView addressText;
        Button deleteButton;
        Button editButton;

        ExpandableLayout expandableLayout;

        public final View rootView;

        public JournalViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.iv_type);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            odometerText = (TextView) itemView.findViewById(R.id.tv_odometer);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment);
            addressText = (TextView) itemView.findViewById(R.id.tv_address);
            deleteButton = (Button)itemView.findViewById(R.id.btn_delete);
            editButton = (Button)itemView.findViewById(R.id.btn_change);

            expandableLayout = (ExpandableLayout)itemView.findViewById(R.id.expandable_layout);

            rootView = itemView;
        }

        public void bind(int position, Cursor cursor, JournalListener listener) {
            // An absent or closed cursor leaves the holder showing whatever it last displayed.
            if (cursor == null || cursor.isClosed())
                return;

            // allow expand item by click
            expandableLayout.setExpanded(expandedPosition == position, false);
            // The expand state set just above is applied without animation, so a recycled view
            // matches expandedPosition at once. The adapter registers itself to hear later expand
            // changes.
            expandableLayout.setOnExpandListener(ExpenseJournalAdapter.this);

            // icon
            int typeId = (int) cursor.getLong(cursor.getColumnIndex("type_id"));
            // type_id is read as a long and narrowed to int. Types 2 and 3 share the service icon,
            // and unlisted types get the generic one.
            switch (typeId) {
                case 2:
                case 3:
                    iconView.setImageResource(R.drawable.ic_autoservice);
                    break;
                case 4:
                    iconView.setImageResource(R.drawable.ic_coffee);
                    break;
                case 5:
                    iconView.setImageResource(R.drawable.ic_car_wash);
                    break;
                case 6:
                    iconView.setImageResource(R.drawable.ic_fuel);
                    break;
                default:
                    iconView.setImageResource(R.drawable.ic_other_buy);
                    break;
            }
            // title
            titleText.setText(cursor.getString(cursor.getColumnIndex("title")));

            // price
            priceText.setText(String.format(Locale.getDefault(), "%.2f",
                    cursor.getFloat(cursor.getColumnIndex("price"))));

            // time
            String dateStr = cursor.getString(cursor.getColumnIndex("time"));
            // The stored time text is parsed with isoFormat and shown again with timeFormat, in
            // the device locale.
            try {
                Date date = isoFormat.parse(dateStr);
                timeText.setText(timeFormat.format(date));

            } catch (ParseException e) {
                timeText.setText("error");
            }

            // odometer
            odometerText.setText(String.format(Locale.getDefault(), "%d",
                    cursor.getInt(cursor.getColumnIndex("odometer"))));

            // comment
            String comment = cursor.getString(cursor.getColumnIndex("comment"));
            // Comment and address each use GONE when they are null or empty, and are set VISIBLE
            // again otherwise. This is needed because a recycled holder may have hidden them for
            // an earlier row.
            if (TextUtils.isEmpty(comment))
                commentText.setVisibility(View.GONE);
            else {
                commentText.setVisibility(View.VISIBLE);
                commentText.setText(comment);
            }

            // address
            String address = cursor.getString(cursor.getColumnIndex("address"));
            if (TextUtils.isEmpty(address))
                addressText.setVisibility(View.GONE);
            else {
                addressText.setVisibility(View.VISIBLE);
                addressText.setText(address);
            }

            // The id rides in each button's tag and is read back in the lambda, so the listener
            // receives the expense_id of the row the button currently shows.
            long id = cursor.getLong(cursor.getColumnIndex("expense_id"));
            deleteButton.setTag(id);
            deleteButton.setOnClickListener(view -> {
                long expenseId = (long)view.getTag();
                listener.onDelete(expenseId);
            });
            editButton.setTag(id);
            editButton.setOnClickListener(view -> {
                long expenseId = (long)view.getTag();
                listener.onEdit(expenseId);
            });
        }
    }

    /**
    * Версия холдера для элемента подвала списка
    */
    public class JournalFooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds no views of its own; bindViewHolder leaves footer rows untouched.
         */
        public JournalFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
