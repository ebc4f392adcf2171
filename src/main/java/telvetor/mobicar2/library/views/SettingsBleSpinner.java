/*
 * Shows a titled row for one device setting, picked by settingId, whose byte value is mapped to
 * and from an index in a string-array entry list by a ValueInterpreter the caller supplies.
 * Attaching to a window subscribes to the injected event stream. Each event picks a device, marks
 * the row uninitialized and rebuilds three subscriptions: incoming values for this setting, write
 * results, and debounced user picks. A pick in the tap dialog updates the subtitle at once and is
 * written to the device after a 600 ms pause. The row is enabled only while setEnabled(true) holds
 * and data has arrived, and a failed write asks the device for the value again.
 */
package telvetor.mobicar2.library.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxrelay.PublishRelay;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.library.AppResources;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.models.ble.Setting;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class SettingsBleSpinner extends LinearLayout implements BleCallback {

    @Inject DeviceManager bleRepository;
    @Inject EventRelay eventRelay;

    private Context context;
    private TextView titleView;
    private TextView subtitleView;

    private String[] entries;
    /**
     * Read from the settingId attribute, 0 when absent, and narrowed to short. It filters incoming
     * settings and write results, and it tags outgoing writes.
     */
    private Short settingId;

    /**
     * Combined with enabledState so the row can't be used before a value arrives. setValue sets
     * it; a new device or a failed write clears it.
     */
    private boolean initializedState; // true if data arrived
    private boolean enabledState = true; // enabled by call to setEnabled()

    /**
     * Carries dialog picks to the debounced write subscription. It is created only outside edit
     * mode.
     */
    private PublishRelay<Integer> writeSubject;
    /**
     * Holds the per-device subscriptions so a device switch or a detach drops them together.
     */
    private rx.subscriptions.CompositeSubscription subscriptions;
    /**
     * Subscription to the device-selection events; it is replaced on each subscribe() and cleared
     * on detach.
     */
    private Subscription connectionSubscription;
    private ValueInterpreter valueInterpreter;
    private ShortValueListener updateListener;

    private DeviceImageCache connection;
    /**
     * Index checked in the dialog, taken either from decoded data after clamping or from the
     * user's pick.
     */
    private int selectedIndex;
    /**
     * Last raw value received for this setting. It stays null until the first value arrives, and
     * while null the dialog and writes stay off.
     */
    private byte[] data;

    public SettingsBleSpinner(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SettingsBleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SettingsBleSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        View root = inflate(context, AppResources.LayoutResources.view_settings_spinner, this);
        // Edit mode skips injection, so bleRepository and eventRelay stay null there. This is why
        // subscribe() is also skipped in edit mode.
        if (!isInEditMode()) {
            ((InjectorProvider) context.getApplicationContext()).getInjector().inject(this);
        }
        titleView = (TextView) root.findViewById(AppResources.IdResources.tv_title);
        subtitleView = (TextView) root.findViewById(AppResources.IdResources.tv_subtitle);

        root.findViewById(AppResources.IdResources.ll_root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only once an interpreter is set, a device is chosen and a value
                // has arrived, so the checked index reflects real data.
                if (valueInterpreter == null || connection == null || data == null) return;
                new AlertDialog.Builder(SettingsBleSpinner.this.context)
                        .setCancelable(true)
                        .setTitle(titleView.getText())
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(entries, selectedIndex, (dialog, which) -> {
                            dialog.dismiss();
                            selectedIndex = which;
                            setSubtitle(which);
                            // The pick is only queued here. The write runs after a 600 ms
                            // debounce, so several quick picks send only the last one.
                            writeSubject.call(which);
                        })
                        .create().show();
            }
        });

        if (!isInEditMode()) {
            writeSubject = PublishRelay.create();
        }

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableResources.BleSettings, defStyle, 0);
        try {
            // The attribute int is cast to short, so values outside the short range wrap.
            settingId = (short) a.getInt(AppResources.StyleableResources.BleSettings_settingId, 0);
            setTitle(a.getString(AppResources.StyleableResources.BleSettings_android_title));
            subtitleView.setText(null);

            // A missing entries attribute gives resource id 0, whose lookup throws
            // NotFoundException. The exception is swallowed, which leaves entries null;
            // setSubtitle and the clamp in setValue both handle null.
            int entriesId = a.getResourceId(AppResources.StyleableResources.BleSettings_settingEntriesList, 0);
            try {
                entries = context.getResources().getStringArray(entriesId);
            } catch (Resources.NotFoundException e) {
            }
            if (!isInEditMode()) {
                // Goes through the overridden setEnabled, so the row starts disabled until data
                // arrives, whatever the attribute says.
                setEnabled(a.getBoolean(AppResources.StyleableResources.BleSettings_settingEnabled, true));
            }
        } finally {
            a.recycle();
        }
    }

    public void setValueInterpretationListener(ValueInterpreter listener) {
        this.valueInterpreter = listener;
    }

    public void setOnSettingUpdateListener(ShortValueListener listener) {
        this.updateListener = listener;
    }


    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * With null entries the subtitle is left unchanged; otherwise index must lie inside the array.
     */
    public void setSubtitle(int index) {
        if (entries != null) subtitleView.setText(entries[index]);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) subscribe();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subscriptions are dropped before super detaches, so no callback reaches a detached view.
        unsubscribe();
        super.onDetachedFromWindow();
    }

    /**
     * The previous connection subscription is dropped first, so repeated attach calls never leave
     * two listeners on the event stream.
     */
    public void subscribe() {
        if (connectionSubscription != null) connectionSubscription.unsubscribe();
        connectionSubscription =  eventRelay.intStream().subscribe(nextIntEvent -> {
            // Every event swaps the device, disables the row until fresh data arrives, shows the
            // first entry as a placeholder, and resubscribes to the new device.
            connection = bleRepository.getDevice(nextIntEvent);
            setInitialized(false);
            setSubtitle(0);
            subscribeToSettings();
        });
    }

    public void unsubscribe() {
        if (connectionSubscription != null) {
            connectionSubscription.unsubscribe();
            connectionSubscription = null;
        }
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    private void subscribeToSettings() {
        if (subscriptions!= null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }

        // With no device, the old subscriptions are already gone and none are created, so the row
        // stays uninitialized and disabled.
        if (connection == null || connection.getDevice() == null) return;
        subscriptions = new rx.subscriptions.CompositeSubscription();
        // Listens only for this setting, because settingId is cast to int so it boxes as an
        // Integer for equals. The 100 ms debounce keeps just the last value of a burst. Values are
        // delivered on the main thread because they update views.
        subscriptions.add(
                connection.getDevice().observeSettings()
                        .filter(setting -> setting.getId().equals((int) settingId))
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(setting -> {
                            setValue(setting.getValue());
                        })
        );

        // When the device reports a write as not written, the row is marked uninitialized (which
        // disables it) and the value is requested again. The reply comes through the first
        // subscription, which re-enables the row and restores the subtitle. Stream errors are
        // shown as a short toast.
        subscriptions.add(
                connection.getDevice().observeSettingWriteResult()
                        .subscribeOn(Schedulers.io())
                        .filter(w -> w.getId().equals((int) settingId))
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(w -> {
                            if (!w.isWritten()) {
                                setInitialized(false);
                                onReady();
                            }
                        }, throwable -> {
                            Toast.makeText(getContext(), throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        })
        );

        // Debounced user picks become device writes, and the update listener is then told which
        // setting changed.
        subscriptions.add(
                writeSubject
                        .debounce(600, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(index -> {
                            writeSetting(index);
                            if (updateListener != null) updateListener.onSettingUpdated(settingId);
                        })
        );
    }

    private void setValue(byte[] value) {
        // Setting initialized here re-enables the row if setEnabled(true) is in force.
        setInitialized(true);
        data = value;
        if (valueInterpreter != null) {
            selectedIndex = valueInterpreter.decodeIndex(settingId, data);
            // A negative index, or one past the end of non-null entries, falls back to 0. With 3
            // entries, a decoded 2 stays 2, while 5 or -1 becomes 0. With null entries any
            // non-negative index is kept.
            selectedIndex = ((entries == null || selectedIndex < entries.length) && selectedIndex >= 0) ? selectedIndex : 0;
            setSubtitle(selectedIndex);
        }
    }

    private void writeSetting(Integer index) {
        if (valueInterpreter == null || connection == null || data == null) return;
        // The interpreter turns the index back into bytes, and they are sent with this row's id.
        // The local name hides the data field, which is not changed here.
        Setting data = new Setting(this.settingId, valueInterpreter.encodeIndex(settingId, index));
        connection.getDevice().writeSetting(data);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Keeps the caller's wish apart from data arrival, so a later setInitialized can apply it
        // again.
        enabledState = enabled;
        // Reduces to enabledState && initializedState. For example, enabled true with no data yet
        // gives false, and enabled false gives false whatever the data state.
        applyEnabled(enabledState && (enabledState == initializedState));
    }

    public void setInitialized(boolean initialized) {
        this.initializedState = initialized;
        applyEnabled(enabledState && (enabledState == initializedState));
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Goes through setValue, so it also marks the row initialized and updates the index and
     * subtitle.
     */
    public void setData(byte[] data) {
        setValue(data);
    }

    private void applyEnabled(boolean enabled) {
        // Calls super rather than the override, so enabledState isn't overwritten with the
        // combined result.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);
    }

    /**
     * Converts between a setting's raw bytes and an entry index, in both directions, for a given
     * setting id.
     */
    public interface ValueInterpreter {
        int decodeIndex(int settingId, byte[] data);
        byte[] encodeIndex(int settingId, int value);
    }

    @Override
    public void onReady() {
        // Needs connection and its device to be non-null. The answer arrives through the settings
        // subscription.
        connection.getDevice().requestSetting(settingId);
    }

    @Override
    public void onDeviceUpdated(rx.subscriptions.CompositeSubscription d, BleConnection newValue) {

    }
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Children's states go into this view's own SparseArray, so they aren't mixed into the
        // shared container under their ids.
        ss.childStates = new SparseArray();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(ss.childStates);
        }

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state is expected to be the SavedState produced by onSaveInstanceState above.
        SavedState ss = (SavedState)state;

        super.onRestoreInstanceState(ss.getSuperState());

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(ss.childStates);
        }
    }


//  Child states are kept in SavedState, so only this view's own state is dispatched.
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

//  Child states are restored from SavedState, so only this view's own state is dispatched.
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    static class SavedState extends BaseSavedState {
        String extra;
        SparseArray childStates;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in, ClassLoader classLoaderParam) {
            super(in);
            // Read order must match writeToParcel exactly: child states first, then extra.
            this.childStates = in.readSparseArray(classLoaderParam);
            this.extra = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(this.childStates);
            out.writeString(this.extra);
        }

        public static final ClassLoaderCreator<SavedState> CREATOR
                = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return createFromParcel(in, null);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
