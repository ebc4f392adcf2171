/*
 * Adapts a single Cursor to a RecyclerView. The item count follows the cursor's row count. Each
 * bind moves the cursor to the bound position and then hands it to the subclass's bindViewHolder.
 */
package telvetor.mobicar2.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Адаптер расширен методами работы с Cursor.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    /**
     * Closes the cursor being replaced before storing the new one, so no caller may keep using the
     * old cursor. Passing null empties the list.
     */
    public void swapCursor(Cursor newCursor) {
        if (this.cursor != null)
            this.cursor.close();
        this.cursor = newCursor;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public Cursor getCursorAt(int position) {
        if (cursor != null && !cursor.isClosed())
            cursor.moveToPosition(position);
        return this.cursor;
    }
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        bindViewHolder(viewHolder, getCursorAt(position), position);
    }
    public abstract void bindViewHolder(VH viewHolder, Cursor cursor, int position);
}
