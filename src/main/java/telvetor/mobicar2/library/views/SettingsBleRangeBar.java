/*
 * Binds a range bar's right value to one numeric device setting. On attach it follows the device
 * id stream. Each id swaps in a device, resets the pin to the minimum and resubscribes to that
 * device's setting reads, write results and the local value relay. Reads are decoded by a
 * RangeValueInterpreter into the pin position, and user changes from a drag or the step buttons
 * are written after a 600 ms quiet period. A failed write disables the bar and requests the value
 * again. With settingId and increment both 0, the bar counts as initialized at once and never
 * writes; it only reports values to its ValueUpdateListener.
 */
package telvetor.mobicar2.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.library.AppResources;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.library.views.range.BaseRangeBar;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class SettingsBleRangeBar extends BaseRangeBar implements BleCallback {

    @Inject
    DeviceManager bleManager;
    @Inject
    EventRelay deviceProvider;
    private Subscription deviceSubscription;
    private rx.subscriptions.CompositeSubscription subscriptions;
    private Short settingId;
    private Integer settingIncrement;
    /**
     * Carries user-chosen right values into the debounced write pipeline; null in layout previews.
     */
    private com.jakewharton.rxrelay.PublishRelay<Float> valueSubject;
    /**
     * Right value at touch-down, compared at release to decide whether the user changed anything.
     */
    private float touchStartValue;
    private ImageButton incButton;
    private ImageButton decButton;
    private DeviceImageCache device;
    private byte[] data;
    private RangeValueInterpreter valueInterpreter;
    private ShortValueListener settingUpdateListener;
    private ValueUpdateListener valueUpdateListener;
    private boolean initialized;
    private boolean requestedEnabled = true;
    /**
     * Set only while setValue moves the pin from a device read.
     */
    private boolean showingReadValue;

    public SettingsBleRangeBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SettingsBleRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SettingsBleRangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Injects the device services and creates the relay outside edit mode, then reads the id,
     * increment and enabled attributes.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (!isInEditMode()) {
            ((InjectorProvider) context.getApplicationContext()).getInjector().inject(this);
            this.valueSubject = com.jakewharton.rxrelay.PublishRelay.create();
        }

        TypedArray a = context.obtainStyledAttributes(
                attrs, AppResources.StyleableResources.BleSettings, defStyle, 0);
        try {
            settingId = (short) a.getInt(AppResources.StyleableResources.BleSettings_settingId, 0);
            settingIncrement = a.getInt(AppResources.StyleableResources.BleSettings_settingIncreaseIdByValue, 0);
            if (!isInEditMode()) {
                // Runs while initialized is still false, so the bar starts disabled until a value
                // arrives or a device id is seen with id and increment both 0.
                setEnabled(a.getBoolean(AppResources.StyleableResources.BleSettings_settingEnabled, true));
            }
        } finally {
            a.recycle();
        }
    }

    public void setValueInterpretationListener(RangeValueInterpreter listener) {
        this.valueInterpreter = listener;
    }

    public void setValueUpdateListener(ValueUpdateListener valueUpdateListener) {
        this.valueUpdateListener = valueUpdateListener;
    }

    public void setOnSettingUpdateListener(ShortValueListener listener) {
        settingUpdateListener = listener;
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

    public void subscribe() {
        if (deviceSubscription != null) {
            deviceSubscription.unsubscribe();
        }
        deviceSubscription = deviceProvider.intStream()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(deviceId -> {
                    device = bleManager.getDevice(deviceId);
                    // A bar with no setting (id 0 and increment 0) is treated as already read; an
                    // id of 12 instead leaves it disabled until the device reports setting 12.
                    setInitialized(settingId == 0 && settingIncrement == 0);
                    // Resets the pin to the minimum so the previous device's value is not shown.
                    setSeekPinByValue(getMinValue());
                    subscribeToSettings();
                });
    }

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
        // Drops the previous device's streams first.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
        if (device == null || device.getDevice() == null) {
            return;
        }
        subscriptions = new rx.subscriptions.CompositeSubscription();
        // Reads of this id within 100 ms of each other collapse to the last one.
        subscriptions.add(
                device.getDevice().observeSettings()
                        .filter(setting -> setting.getId().equals(settingId.intValue()))
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(setting -> setValue(setting.getValue())));
        subscriptions.add(
                device.getDevice().observeSettingWriteResult()
                        .subscribeOn(Schedulers.io())
                        .filter(result -> result.getId().equals(settingId.intValue()))
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> {
                                    // A rejected write disables the bar and re-requests the
                                    // setting, so the pin returns to the device's value.
                                    if (!result.isWritten()) {
                                        setInitialized(false);
                                        onReady();
                                    }
                                },
                                e -> Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show()));
        // Drags and button steps within 600 ms produce one write of the last right value; five
        // quick increment presses, for example, send a single value.
        subscriptions.add(
                valueSubject
                        .debounce(600, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(value -> {
                            writeSetting(value);
                            if (settingUpdateListener != null) {
                                settingUpdateListener.onSettingUpdated(settingId);
                            }
                        }));
    }

    private void setValue(byte[] value) {
        setInitialized(true);

        data = value;
        if (valueInterpreter != null) {
            try {
                // The flag is raised around setSeekPinByValue so listeners can ignore this move;
                // finally clears it even when decoding throws.
                showingReadValue = true;
                setSeekPinByValue(valueInterpreter.decodeValue(settingId + settingIncrement, data));
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from decoding or positioning is printed and
                // swallowed, and the bar stays initialized.
                e.printStackTrace();
            } finally {
                showingReadValue = false;
            }
        }
    }

    private void writeSetting(Float value) {
        // The listener hears every debounced value before the guards, so it is told even when
        // nothing is written, as with settingId 0.
        if (valueUpdateListener != null) {
            valueUpdateListener.onValueUpdated(value);
        }
        // Writes need an interpreter, a device, read bytes and a nonzero id.
        if (valueInterpreter == null || device == null || data == null || settingId == 0) {
            return;
        }
        // The device gets the plain settingId, while the interpreter gets settingId plus
        // settingIncrement and the last read bytes.
        Setting setting = new Setting(settingId,
                valueInterpreter.encodeValue(settingId + settingIncrement, value, data));
        device.getDevice().writeSetting(setting);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base class handles the touch first, so getRightValue already reflects the move when
        // the action is checked.
        boolean result = super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartValue = getRightValue();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float currentValue = getRightValue();
                // A tap or drag that ends where it began publishes nothing.
                if (touchStartValue != currentValue) {
                    publishValue();
                }
                break;
            default:
                break;
        }

        return result;
    }


    // The view is only enabled once it was requested enabled and the setting value has been read.
    @Override
    public void setEnabled(boolean isEnabled) {
        requestedEnabled = isEnabled;
        // True only when both requestedEnabled and initialized are true.
        applyEnabled(requestedEnabled == initialized && requestedEnabled);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
        applyEnabled(requestedEnabled == this.initialized && requestedEnabled);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] dataFromParent) {
        setValue(dataFromParent);
    }

    private void applyEnabled(boolean enabled) {
        // The step buttons follow the bar's state once they have been attached.
        super.setEnabled(enabled);
        if (incButton != null) {
            incButton.setEnabled(enabled);
        }
        if (decButton != null) {
            decButton.setEnabled(enabled);
        }
    }

    public void setDecButton(ImageButton decButton) {
        this.decButton = decButton;
        // The button takes the current state at once; later changes reach it through applyEnabled.
        this.decButton.setEnabled(isEnabled());
        this.decButton.setOnClickListener(v -> {
            // Each press moves one step and publishes, so presses also go through the 600 ms
            // debounce.
            stepBy(-1);
            publishValue();
        });
    }

    public void setIncButton(ImageButton incButton) {
        this.incButton = incButton;
        this.incButton.setEnabled(isEnabled());
        this.incButton.setOnClickListener(v -> {
            stepBy(1);
            publishValue();
        });
    }

    /**
     * True while a value read from the device moves the pin, so a change listener can tell it from
     * the user's move.
     */
    public boolean isShowingReadValue() {
        return showingReadValue;
    }

    /**
     * Pushes the current right value to the debounced writer; the relay exists only outside edit
     * mode.
     */
    public void publishValue() {
        valueSubject.call(getRightValue());
    }

    @Override
    public void onReady() {
        // Requires a device with a non-null inner device, as on the write-failure path.
        device.getDevice().requestSetting(settingId);
    }

    /**
     * The 16-bit id, widened to int.
     */
    public int getSettingId() {
        return settingId;
    }

    @Override
    public void onDeviceUpdated(rx.subscriptions.CompositeSubscription compositeSubscription, BleConnection deviceState) {

    }

    /**
     * Converts between raw setting bytes and pin values; both methods get settingId plus
     * settingIncrement.
     */
    public interface RangeValueInterpreter {
        float decodeValue(final int settingId, final byte[] data);

        byte[] encodeValue(final int settingId, final float value, final byte[] currentData);
    }

    /**
     * Receives each debounced value, whether or not it is written.
     */
    public interface ValueUpdateListener {
        void onValueUpdated(final float value);
    }
}
