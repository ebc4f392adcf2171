/*
 * Binds a check box row to one on/off device setting. On attach it follows the device id stream.
 * Each id swaps in a device, disables and unchecks the row, and resubscribes to that device's
 * setting reads, write results and the local click relay. Reads are decoded by a
 * CheckedValueInterpreter into the check state, while clicks toggle the box at once and are
 * written back after a 600 ms quiet period. A failed write disables the row and requests the value
 * again, and the row and its dependents are enabled only when enabling was requested and a value
 * has arrived.
 */
package telvetor.mobicar2.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxrelay.PublishRelay;

import java.util.ArrayList;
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

public class SettingsBleCheckBox extends LinearLayout implements BleCallback {

    protected CheckBox checkBox;
    @Inject
    DeviceManager bleManager;
    @Inject
    EventRelay deviceProvider;
    private View rootLayout;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout textContainer;
    private Subscription deviceSubscription;
    private rx.subscriptions.CompositeSubscription subscriptions;
    /**
     * Carries each click's new check state into the debounced write pipeline; it is created only
     * outside edit mode, so it stays null in layout previews.
     */
    private PublishRelay<Boolean> checkedSubject;
    /**
     * Setting id from the layout attribute, narrowed to 16 bits and 0 when the attribute is
     * absent; reads are filtered and writes addressed by this id alone.
     */
    private Short settingId;
    private DeviceImageCache device;
    /**
     * Last raw bytes read for this setting or passed to setData; writes are refused until it is
     * set, because both encodings start from these bytes.
     */
    private byte[] data;
    private CheckedValueInterpreter valueListener;
    private ShortValueListener settingUpdateListener;
    /**
     * Views enabled only while this row is enabled and checked; the list below gets the reverse
     * rule for the unchecked state.
     */
    private ArrayList<View> enabledViews = new ArrayList<>();
    private ArrayList<View> disabledViews = new ArrayList<>();
    /**
     * Kept so setColorFilter can tint and reapply it; null when no settingDrawable attribute was
     * given.
     */
    private Drawable buttonDrawable;
    /**
     * Enabled state asked for by callers; setEnabled and setInitialized combine it with
     * initialized.
     */
    private boolean requestedEnabled = true;
    /**
     * True once a value has been read for the current device; a device change or a failed write
     * resets it.
     */
    private boolean initialized;
    /**
     * Added to settingId only when calling the interpreter: id 5 with increment 2 makes the
     * interpreter see 7, while reads and writes still use 5.
     */
    private Integer settingIncrement;

    public SettingsBleCheckBox(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SettingsBleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SettingsBleCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Runs from every constructor: inflates the row into this layout, injects the device services
     * except in layout previews, wires the click toggle and applies the BleSettings attributes.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        View rootView = inflate(context, AppResources.LayoutResources.view_settings_check_box, this);
        if (!this.isInEditMode()) {
            ((InjectorProvider) context.getApplicationContext()).getInjector().inject(this);
        }
        this.rootLayout = rootView.findViewById(AppResources.IdResources.ll_root);
        this.checkBox = (CheckBox) rootView.findViewById(AppResources.IdResources.cb_setting);
        this.titleView = (TextView) rootView.findViewById(AppResources.IdResources.tv_title);
        this.subtitleView = (TextView) rootView.findViewById(AppResources.IdResources.tv_subtitle);
        this.textContainer = (LinearLayout) rootView.findViewById(AppResources.IdResources.ll_text);
        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until an interpreter, a device and a read value all exist,
                // since no write could be encoded without them.
                if (valueListener == null || device == null || data == null) {
                    return;
                }
                // The box toggles locally first so the row responds at once; the device write
                // follows after the debounce.
                checkBox.setChecked(!checkBox.isChecked());
                updateDependentViews();
                checkedSubject.call(checkBox.isChecked());
            }
        });
        if (!isInEditMode()) {
            this.checkedSubject = PublishRelay.create();
        }

        TypedArray a = context.obtainStyledAttributes(
                attrs, AppResources.StyleableResources.BleSettings, defStyle, 0);
        try {
            settingId = (short) a.getInt(AppResources.StyleableResources.BleSettings_settingId, 0);
            settingIncrement = a.getInt(AppResources.StyleableResources.BleSettings_settingIncreaseIdByValue, 0);

            int drawableId = a.getResourceId(AppResources.StyleableResources.BleSettings_settingDrawable, 0);
            if (drawableId != 0) {
                this.buttonDrawable = android.support.v4.content.ContextCompat.getDrawable(context, drawableId);
                checkBox.setButtonDrawable(buttonDrawable);
            }
            String title = a.getString(AppResources.StyleableResources.BleSettings_android_title);
            String subTitle = a.getString(AppResources.StyleableResources.BleSettings_android_subtitle);
            // With neither text set, the text column is hidden and the root shrinks to wrap the
            // check box with no padding.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle)) {
                textContainer.setVisibility(GONE);
                rootLayout.setPadding(0, 0, 0, 0);
                LayoutParams lp = (LayoutParams) rootLayout.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rootLayout.setLayoutParams(lp);
            } else {
                setTitle(a.getString(AppResources.StyleableResources.BleSettings_android_title));
                setSubtitle(a.getString(AppResources.StyleableResources.BleSettings_android_subtitle));
            }
            if (!isInEditMode()) {
                // Called while initialized is still false, so the row starts disabled whatever the
                // attribute says and becomes enabled when the first value arrives.
                setEnabled(a.getBoolean(AppResources.StyleableResources.BleSettings_settingEnabled, true));
            }
        } finally {
            a.recycle();
        }
    }

    public void setChecked(boolean value) {
        this.checkBox.setChecked(value);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkBox.setOnCheckedChangeListener(listener);
    }

    /**
     * Tints only a drawable given by the settingDrawable attribute; with the default button this
     * does nothing.
     */
    public void setColorFilter(int color) {
        if (this.buttonDrawable != null) {
            this.buttonDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            checkBox.setButtonDrawable(buttonDrawable);
        }
    }

    public void setValueInterpretationListener(CheckedValueInterpreter listener) {
        this.valueListener = listener;
    }

    public void setOnSettingUpdateListener(ShortValueListener listener) {
        settingUpdateListener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        // A null or empty subtitle hides the subtitle view, and a later one shows it again.
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        }
    }

    /**
     * The new view's state follows the check state alone here; this row's own enabled state is
     * applied at the next updateDependentViews call.
     */
    public void addCheckedDependent(View view) {
        view.setEnabled(checkBox.isChecked());
        enabledViews.add(view);
    }

    public void addUncheckedDependent(View view) {
        view.setEnabled(!checkBox.isChecked());
        disabledViews.add(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            subscribe();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unsubscribe();
        super.onDetachedFromWindow();
    }

    /**
     * Replaces any earlier device-id subscription, so calling this twice leaves one listener.
     */
    public void subscribe() {
        if (deviceSubscription != null) {
            deviceSubscription.unsubscribe();
        }
        deviceSubscription = deviceProvider.intStream()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(deviceId -> {
                    // Each new device id starts from a blank state: the row is disabled and
                    // unchecked until that device reports the setting.
                    device = bleManager.getDevice(deviceId);
                    setInitialized(false);
                    checkBox.setChecked(false);
                    updateDependentViews();
                    subscribeToSettings();
                });
    }

    /**
     * Stops both the device-id stream and the per-device streams; each field is nulled afterwards,
     * so a second call does nothing.
     */
    public void unsubscribe() {
        if (deviceSubscription != null) {
            deviceSubscription.unsubscribe();
            deviceSubscription = null;
        }
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    private void subscribeToSettings() {
        // Drops the previous device's streams before subscribing to the new one.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
        // With no device nothing is subscribed and the row stays disabled.
        if (device == null || device.getDevice() == null) {
            return;
        }
        subscriptions = new rx.subscriptions.CompositeSubscription();
        // Reads of this setting id arriving within 100 ms of each other collapse to the last one,
        // which is decoded on the main thread.
        subscriptions.add(
                device.getDevice().observeSettings()
                        .filter(setting -> setting.getId().equals(settingId.intValue()))
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(setting -> setValue(setting.getValue())));
        subscriptions.add(
                device.getDevice().observeSettingWriteResult()
                        .filter(result -> result.getId().equals(settingId.intValue()))
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> {
                                    // A failed write disables the row and asks the device for the
                                    // current value; the reply re-enables it and restores the real
                                    // check state through setValue.
                                    if (!result.isWritten()) {
                                        setInitialized(false);
                                        onReady();
                                    }
                                },
                                e -> Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show()));
        // Taps within 600 ms collapse into one write: three quick taps starting from unchecked end
        // checked and send a single checked write.
        subscriptions.add(
                checkedSubject
                        .debounce(600, TimeUnit.MILLISECONDS)
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(checked -> {
                            writeSetting(checked);
                            if (settingUpdateListener != null) {
                                settingUpdateListener.onSettingUpdated(settingId);
                            }
                        }));
    }

    private void setValue(byte[] value) {
        // Marks the row initialized before decoding so it becomes enabled if enabling was
        // requested; the bytes are kept even without an interpreter.
        setInitialized(true);

        data = value;
        if (valueListener != null) {
            // setChecked also fires any listener set through setOnCheckedChangeListener, so such a
            // listener sees device reads as well as taps.
            checkBox.setChecked(valueListener.decodeChecked(settingId + settingIncrement, data));
            updateDependentViews();
        }
    }

    private void writeSetting(Boolean checked) {
        // Skipped until a value has been read, since both encodings take the current bytes as
        // input.
        if (valueListener == null || device == null || data == null) {
            return;
        }
        // The device gets the plain settingId; only the interpreter sees settingId plus
        // settingIncrement, along with the last read bytes.
        Setting setting = new Setting(settingId,
                checked ? valueListener.encodeChecked(settingId + settingIncrement, data) : valueListener.encodeUnchecked(settingId + settingIncrement, data));
        device.getDevice().writeSetting(setting);
    }

    // The view is only enabled once it was requested enabled and the setting value has been read.
    @Override
    public void setEnabled(boolean isEnabled) {
        requestedEnabled = isEnabled;
        // Equivalent to requestedEnabled && initialized: when both are false the equality holds,
        // but the second operand is false.
        applyEnabled(requestedEnabled == initialized && requestedEnabled);
    }

    /**
     * Public so a parent can mark the row ready or not; every call reapplies the combined enabled
     * state.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
        applyEnabled(requestedEnabled == this.initialized && requestedEnabled);
    }

    /**
     * Returns the stored array itself, the same one given to setValue.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Lets a parent supply the bytes as if read from the device: the row becomes initialized and
     * the box is decoded from them.
     */
    public void setData(byte[] dataFromParent) {
        setValue(dataFromParent);
    }

    private void applyEnabled(boolean enabled) {
        // super.setEnabled runs first because updateDependentViews reads isEnabled(); a disabled
        // root also stops its click listener from toggling the box.
        super.setEnabled(enabled);
        rootLayout.setEnabled(enabled);
        titleView.setEnabled(enabled);
        subtitleView.setEnabled(enabled);
        checkBox.setEnabled(enabled);

        updateDependentViews();
    }

    private void updateDependentViews() {
        for (View view : this.enabledViews) {
            // While this row is disabled, every dependent is disabled whatever the check state.
            view.setEnabled(this.isEnabled() && checkBox.isChecked());
        }
        for (View view : this.disabledViews) {
            view.setEnabled(this.isEnabled() && !checkBox.isChecked());
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Children's states go into this view's own SparseArray rather than the window-wide
        // container, so several instances whose children share ids do not overwrite each other.
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);

        savedState.childStates = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(savedState.childStates);
        }

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).restoreHierarchyState(ss.childStates);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezing only this view keeps children out of the shared container; their state travels
        // inside SavedState instead.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void onReady() {
        Log.d("SettingsBleCheckBox", ""+settingId);
        // Requires device and its inner device to be non-null; on the write-failure path this
        // holds, because those subscriptions exist only for such a device.
        device.getDevice().requestSetting(settingId);
    }

    @Override
    public void onDeviceUpdated(rx.subscriptions.CompositeSubscription compositeSubscription, BleConnection deviceState) {

    }

    /**
     * Maps raw setting bytes to and from the check state; each method gets settingId plus
     * settingIncrement, and the encoders get the last read bytes to build the value to write.
     */
    public interface CheckedValueInterpreter {
        public byte[] encodeUnchecked(final int settingId, final byte[] currentData);

        public byte[] encodeChecked(final int settingId, final byte[] currentData);

        public boolean decodeChecked(final int settingId, final byte[] data);
    }

    /**
     * Holds the children's saved states so each instance restores its own.
     */
    static class SavedState extends BaseSavedState {

        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, null);
            }

            // The loader variant is used so readSparseArray can recreate the children's state
            // classes.
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        SparseArray childStates;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in, ClassLoader loader) {
            super(in);
            this.childStates = in.readSparseArray(loader);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(this.childStates);
        }
    }
}
