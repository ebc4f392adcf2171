/*
 * Shows a vehicle's Bluetooth link as an icon and, during an update, as a percentage with a
 * progress bar. It looks up the device for its vehicle id through an injected DeviceManager. It
 * then subscribes, on the main thread, to the device's connection states and UpdateProgress
 * events. refresh() drops old subscriptions and builds new ones; it runs on attach and when the id
 * changes while attached, and detach clears them. A long press on the root frame hands the vehicle
 * id to a listener, and the id is kept across saved instance state.
 */
package telvetor.mobicar2.library.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import javax.inject.Inject;

import telvetor.mobicar2.library.R;
import telvetor.mobicar2.library.ble.BleConnection2.ConnectionState;
import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.models.UpdateProgress;

public class BtStateView extends FrameLayout implements View.OnLongClickListener {

    /**
     * Filled by injection inside init, so it is null until a constructor has finished.
     */
    @Inject
    DeviceManager vehicleRepository;

    /**
     * Called from onLongClick with the vehicle id current at that moment.
     */
    public interface BtStateClickListener {
        void onBtStateClick(int vehicleId);
    }

    /**
     * {@link BtStateView} current Bluetooth state.
     */
    private ConnectionState btState;

    /** Bluetooth state button view. */
    private ImageView buttonView;

    /** Frame layout. */
    private FrameLayout rootLayout;

    /** Update progress. */
    private ProgressBar progressBar;

    /** Progress text. */
    private TextView progressText;

    /** Subscriptions. */
    private rx.subscriptions.CompositeSubscription subscriptions;

    /** Vehicle id. */
    private int vehicleId = 0;

    /** Vehicle. */
    private DeviceImageCache vehicle;

    /** Bluetooth state view click listener. */
    private BtStateClickListener clickListener;

    /**
     * Constructor.
     * @param context Application context.
     * @param vehicleId Vehicle id.
     */
    public BtStateView(Context context, int vehicleId) {
        super(context);

        this.vehicleId = vehicleId;
        init(context);
    }

    /**
     * Constructor.
     * @param context Application context.
     */
    public BtStateView(Context context) {
        super(context);
        // This constructor leaves vehicleId at 0, so refresh() looks up device 0 and
        // setOnBtStateClickListener keeps the root disabled until an id is set.
        init(context);
    }

    /**
     * Initialize view.
     * @param context Application context.
     */
    private void init(Context context) {
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // the lookups below search this layout. The injection that follows needs the application
        // context to implement InjectorProvider, or the cast throws ClassCastException.
        View view = inflate(getContext(), R.layout.view_bt_state, this);

        ((InjectorProvider) context.getApplicationContext()).getInjector().inject(this);

        rootLayout = view.findViewById(R.id.fl_root);
        // A disabled frame ignores the long press, so onLongClick cannot fire until refresh() or
        // setOnBtStateClickListener enables it.
        rootLayout.setEnabled(false);
        rootLayout.setOnLongClickListener(this);

        buttonView = view.findViewById(R.id.ib_button);

        progressBar = view.findViewById(R.id.pb_progress);
        progressText = view.findViewById(R.id.tv_progress);

        // Progress widgets stay hidden until an update start or progress event arrives.
        progressBar.setVisibility(GONE);
        progressText.setVisibility(GONE);

        // Created once and reused. clear() in refresh and unsubscribe drops the members but keeps
        // the composite open for later adds, which unsubscribe() on the composite would not.
        subscriptions = new rx.subscriptions.CompositeSubscription();
    }

    /**
     * Set vehicle id.
     * @param vehicleId Vehicle id to set.
     */
    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;

        // When detached, nothing is done now; onAttachedToWindow refreshes with the new id later.
        if (isAttachedToWindow()) {
            refresh();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d("BtStateView", "onAttachedToWindow +++");

        super.onAttachedToWindow();

        // Rebuilds subscriptions each time the view is attached, because detach cleared them.
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("BtStateView", "onDetachedFromWindow ---");

        // Cleared before detaching so no later state or progress event touches these views.
        unsubscribe();

        super.onDetachedFromWindow();
    }

    /** Refresh. */
    public void refresh() {
        // Clears first so a repeated call, such as after setVehicleId, does not leave the previous
        // device's subscriptions running.
        subscriptions.clear();

        vehicle = vehicleRepository.getDevice(vehicleId);

        // With no device, everything is hidden. setBtState(DISCONNECTED) then makes the icon
        // visible again with the disabled image. That branch never calls vehicle.getDevice(), so a
        // null vehicle is fine there. The root's enabled state is left as it was.
        if ((vehicle == null) || (vehicle.getDevice() == null)) {
            buttonView.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            progressText.setVisibility(GONE);

            setBtState(ConnectionState.DISCONNECTED);
        } else {
            subscriptions.add(vehicle.getDevice().getStateObservable().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                this::setBtState
            ));

            subscriptions.add(vehicle.getDevice().observeEvents(UpdateProgress.class).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    this::onVehicleUpdate
                ));

            // Long press is enabled only when a listener is already set, and only when a device
            // exists.
            rootLayout.setEnabled(clickListener != null);
        }
    }

    /** Unsubscribe. */
    public void unsubscribe() {
        subscriptions.clear();
    }

    /**
     * Set Bluetooth state view state.
     * @param state New Bluetooth state to set.
     */
    private void setBtState(ConnectionState state) {
        // Kept so onVehicleUpdate can redraw the icon for the last known state when an update
        // ends. If no state has arrived yet, the value is null, and that redraw falls through to
        // the connecting animation.
        btState = state;

        progressBar.setVisibility(GONE);
        progressText.setVisibility(GONE);
        buttonView.setVisibility(VISIBLE);

        if (state == ConnectionState.CONNECTED) {
            // A connected device with pending bytes shows the update icon instead of the plain
            // connected one.
            if (vehicle.getDevice().hasPendingBytes()) {
                buttonView.setImageResource(R.drawable.ic_action_update);
            } else {
                buttonView.setImageResource(R.drawable.bluetoush_ok);
            }
        } else if (state == ConnectionState.DISCONNECTED) {
            buttonView.setImageResource(R.drawable.bluetoush_disable);
        } else {
            // Any state other than connected or disconnected plays the animation list. The cast
            // requires that resource to be an AnimationDrawable.
            buttonView.setImageResource(R.drawable.bt_connecting_animation_list);
            ((AnimationDrawable) buttonView.getDrawable()).start();
        }
    }

    /**
     * Vehicle update changed.
     * @param updateProgress Vehicle update changed event.
     */
    private void onVehicleUpdate(UpdateProgress updateProgress) {
        if ((updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_END)
            || (updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_CANCELLED)
            || (updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_ERROR)
            || (updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_IDLE)) {
            // End, cancel, error and idle all hide the progress and restore the icon for the
            // remembered state.
            setBtState(btState);
        } else if ((updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_START)
            || (updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_PERFORMED)) {
            // Integer percentage. For example, 37 of 120 gives 3700 / 120 = 30. A total of 0
            // throws ArithmeticException on this division.
            int progress = updateProgress.getProgress() * 100 / updateProgress.getTotal();

            setProgress(progress);
        }
    }

    /**
     * Set update progress.
     * @param progress Progress to set.
     */
    private void setProgress(int progress) {
        // The icon and the progress widgets take turns; setBtState swaps them back.
        buttonView.setVisibility(GONE);

        progressBar.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);

        progressBar.setProgress(progress);
        // For example, 30 is shown as "30%" in the default locale.
        progressText.setText(String.format(Locale.getDefault(), "%d%%", progress));

        progressBar.setProgress(progress);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        // Only the vehicle id is saved. Subscriptions and images are rebuilt by refresh() after
        // reattach.
        savedState.selectedVehicleId = vehicleId;

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not written by this class is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);

            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Sets only the field; the views follow it at the next refresh().
        vehicleId = savedState.selectedVehicleId;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true to consume the long press only when a listener exists.
        if (clickListener != null) {
            clickListener.onBtStateClick(vehicleId);

            return true;
        }

        return false;
    }

    public void setOnBtStateClickListener(BtStateClickListener clickListener) {
        // Enabling here depends on a non-zero vehicle id, not on the listener. A later refresh()
        // with a device resets it to whether a listener is set.
        rootLayout.setEnabled(vehicleId != 0);

        this.clickListener = clickListener;
    }

    /**
     * Parcel layout is the superclass state followed by one int, the vehicle id, read back in the
     * same order.
     */
    private static class SavedState extends BaseSavedState {

        int selectedVehicleId;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.selectedVehicleId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.selectedVehicleId);
        }

        /**
         * Required by Parcelable so the framework can rebuild a SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR =
            new Creator<SavedState>() {

                @Override
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }
}
