/*
 * Shows a list of OBD2 errors, each with a priority icon, the error code text and its description.
 * setErrors replaces the whole list and refreshes the view. Row clicks go through one shared
 * listener to the optional ErrorClickListener.
 */
package telvetor.mobicar2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.models.Obd2ErrorItem;

public class Obd2ErrorAdapter extends RecyclerView.Adapter<Obd2ErrorAdapter.ErrorViewHolder> {
    private ErrorClickListener listener;
    private List<Obd2ErrorItem> errors = new ArrayList<>();
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing while listener is null.
            if (listener != null)
                listener.onItemClick(view);
        }
    };

    /**
     * Stores the given list itself, not a copy, so later edits to it reach the view only after
     * another notify.
     */
    public void setErrors(List<Obd2ErrorItem> errors) {
        this.errors = errors;
        this.notifyDataSetChanged();
    }

    @Override
    public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_obd2_scan_list_item, parent, false);
        v.setOnClickListener(clickListener);
        return new ErrorViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ErrorViewHolder holder, int position) {
        Obd2ErrorItem obd2Error = errors.get(position);
        // Priorities 1, 2 and 3 map to the high, normal and low icons. Any other value clears the
        // image, so a recycled row does not keep an earlier icon.
        switch (obd2Error.getPriority()) {
            case 1:
                holder.priorityIcon.setImageResource(R.drawable.obd_skan_error_high);
                break;
            case 2:
                holder.priorityIcon.setImageResource(R.drawable.obd_skan_error_normal);
                break;
            case 3:
                holder.priorityIcon.setImageResource(R.drawable.obd_skan_error_low);
                break;
            default:
                holder.priorityIcon.setImageDrawable(null);
                break;
        }

        holder.errorText.setText(obd2Error.getError());
        holder.descriptionText.setText(obd2Error.getDescription());
    }

    @Override
    public int getItemCount() {
        return errors.size();
    }



    public interface ErrorClickListener {
        void onItemClick(View view);
    }
    static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public ImageView priorityIcon;
        public TextView errorText;
        public TextView descriptionText;

        public ErrorViewHolder(View itemView) {
            super(itemView);

            priorityIcon = (ImageView)itemView.findViewById(R.id.iv_priority);
            errorText = (TextView)itemView.findViewById(R.id.tv_error);
            descriptionText = (TextView)itemView.findViewById(R.id.tv_description);
        }
    }
}
