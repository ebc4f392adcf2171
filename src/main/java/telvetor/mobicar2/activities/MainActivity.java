/*
 * On a fresh start, onCreate puts the default car's dashboard in main_container, starts
 * InitService and lets the rate dialog show when it is due. Every later screen replaces the
 * dashboard through show and is pushed on the back stack. render stores the default car and
 * invalidates the menu, and onPrepareOptionsMenu then rebuilds the car list and loads the car's
 * picture off the main thread. The activity is also the callback target of its fragments: settings
 * subpages, setting a PIN, OBD2 results and clearing, and the expense period, which is held in a
 * BehaviorRelay that expense screens get from filterObservable.
 */
package telvetor.mobicar2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.jakewharton.rxrelay.BehaviorRelay;
import com.polidea.rxandroidble.RxBleClient;

import java.io.File;
import java.util.ArrayList;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.dialogs.PeriodDialogFragment;
import telvetor.mobicar2.filter.FilterSource;
import telvetor.mobicar2.fragments.AutostartFragment;
import telvetor.mobicar2.fragments.DashboardFragment;
import telvetor.mobicar2.fragments.DeviceUpdateFragment;
import telvetor.mobicar2.fragments.ExpensesFragment;
import telvetor.mobicar2.fragments.LightsIndicationFragment;
import telvetor.mobicar2.fragments.LockedObd2ScanFragment;
import telvetor.mobicar2.fragments.Obd2ScanFragment;
import telvetor.mobicar2.fragments.ObdErrorListFragment;
import telvetor.mobicar2.fragments.SecurityManagementFragment;
import telvetor.mobicar2.fragments.SensorsSensitivityFragment;
import telvetor.mobicar2.fragments.SettingsFragment;
import telvetor.mobicar2.fragments.SettingsSecurityFragment;
import telvetor.mobicar2.fragments.SoundSettingsFragment;
import telvetor.mobicar2.fragments.UserCommandsFragment;
import telvetor.mobicar2.library.base.SubscribingActivity;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.dialog.RateDialog;
import telvetor.mobicar2.library.g.StateCallback;
import telvetor.mobicar2.library.g.StateListener;
import telvetor.mobicar2.library.h.ApiService;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.views.BtStateView;
import telvetor.mobicar2.models.ExpenseFilter;
import telvetor.mobicar2.library.models.Obd2ErrorItem;
import telvetor.mobicar2.services.InitService;
import telvetor.mobicar2.utils.ZipUtils;

/**
 * The main screen: it opens on the dashboard of the default car and, from its menu, opens the
 * other screens above it (Back returns). It hosts what those screens ask of their activity.
 */
public class MainActivity extends SubscribingActivity implements StateListener, SettingsFragment.SettingsListener,
        SettingsSecurityFragment.PinCodeListener, Obd2ScanFragment.OnScanResultListener,
        ObdErrorListFragment.ErrorsClearedListener, FilterSource, PeriodDialogFragment.PeriodSelectedListener {

    /**
     * This tag lets onErrorsCleared find the scan screen lying under the error list.
     */
    private static final String OBD2_TAG = "obd2";

    @Inject
    RxBleClient bleClient;
    @Inject
    VehicleDatabase dataStore;
    @Inject
    ApiService apiService;
    @Inject
    EventRelay eventBus;
    @Inject
    DeviceManager vehicleRepository;

    private final StateCallbacks stateCallbacks = new StateCallbacks();
    // No period (0, 0) until one is picked
    private final BehaviorRelay<ExpenseFilter> filter = BehaviorRelay.create(new ExpenseFilter(0, 0));
    /**
     * The last car passed to render, used for the car item's title and picture; it is null until
     * the first render.
     */
    private DeviceImageCache car;
    /**
     * Only one picture load runs at a time: each menu preparation replaces it, and onDestroy
     * cancels it.
     */
    private Subscription iconSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getAppComponent().inject(this);
        setContentView(R.layout.activity_main);

        // This runs only on a fresh start: after a recreation the fragment manager restores the
        // fragments, and InitService and the rate dialog are not repeated.
        if (savedInstanceState == null) {
            DeviceImageCache defaultCar = vehicleRepository.getDefaultDevice();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, DashboardFragment.newInstance(
                            defaultCar != null ? defaultCar.getName() : getString(R.string.app_name), elevation()))
                    .commit();

            InitService.start(this);
            RateDialog.showIfDue(this, getSupportFragmentManager());
        }
    }

    @Override
    protected void onDestroy() {
        if (iconSubscription != null) iconSubscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Called with the default car whenever it changes; without a car the add-car screen opens.
     */
    @Override
    public void render(DeviceImageCache device) {
        if (device == null) {
            startActivity(new Intent(this, DeviceAdd2Activity.class));
            finish();
            return;
        }
        car = device;
        // The title follows the car only while the dashboard is uncovered; a subpage keeps its own
        // title.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(device.getName());
        }
        // Makes the menu rebuild, so the car list and picture show the new car.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // The link state of the default car; a long press toggles its auto-connect, kept in the database.
        BtStateView btState = new BtStateView(this, vehicleRepository.getDefaultDeviceId());
        btState.setOnBtStateClickListener(this::toggleLink);
        menu.findItem(R.id.action_bt_state).setActionView(btState);
        return true;
    }

    private void toggleLink(int vehicleId) {
        // A paused link is resumed and a running one is paused; the value then stored is the
        // link's paused state after the toggle.
        BleConnection c = vehicleRepository.getDevice(vehicleId).getDevice();
        if (c.isPaused()) c.resume(); else c.pause();
        dataStore.setVehicleAutoConnect(vehicleId, c.isPaused());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The car item shows the default car's picture and lists the cars to switch to.
        MenuItem carItem = menu.findItem(R.id.action_car);
        SubMenu cars = carItem.getSubMenu();
        // The menu is prepared every time it opens, so the list is cleared first to keep cars from
        // piling up.
        cars.clear();
        for (DeviceImageCache item : vehicleRepository.getDevices()) {
            // Each car goes into group action_car with its id as the item id; for example, the car
            // with id 7 becomes item 7, and onOptionsItemSelected makes it the default.
            cars.add(R.id.action_car, item.getId(), Menu.NONE, item.getName());
        }
        // The add-car entry is outside the car group, so it is never taken for a car.
        cars.add(Menu.NONE, R.id.action_add_car, Menu.NONE, R.string.activity_main_add_car_menu);

        if (car != null) {
            // The local copy ties the load to the car shown now, even if render replaces car while
            // the load runs.
            DeviceImageCache shown = car;
            carItem.setTitle(shown.getName());
            if (iconSubscription != null) iconSubscription.unsubscribe();
            // The picture loads on the io scheduler; car_default_image is passed as the fallback,
            // and the result is set as the item's icon on the main thread.
            iconSubscription = Observable.fromCallable(() -> shown.loadDrawable(this, R.drawable.car_default_image))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(MenuIconCallback.create(carItem));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group membership marks a car item, and its item id is the car id.
        if (item.getGroupId() == R.id.action_car) {
            vehicleRepository.setDefaultDeviceId(item.getItemId());
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_add_car:
                startActivity(new Intent(this, DeviceAdd2Activity.class));
                return true;
            case R.id.action_settings:
                // Each subpage is given its title and the toolbar elevation.
                show(SettingsFragment.newInstance(getString(R.string.activity_main_settings_menu), elevation()), null);
                return true;
            case R.id.action_autostart:
                show(AutostartFragment.newInstance(getString(R.string.activity_main_autostart_menu), elevation()), null);
                return true;
            case R.id.action_obd2:
                show(LockedObd2ScanFragment.newInstance(getString(R.string.activity_main_obd2_menu), elevation()), OBD2_TAG);
                return true;
            case R.id.action_update:
                show(DeviceUpdateFragment.newInstance(getString(R.string.activity_main_update_menu), elevation()), null);
                return true;
            case R.id.action_expenses:
                show(ExpensesFragment.newInstance(getString(R.string.activity_main_expenses_menu), elevation()), null);
                return true;
            case R.id.action_app_security:
                // This fragment is built without a title, so the activity sets the title itself.
                show(new SettingsSecurityFragment(), null);
                setTitle(R.string.activity_main_security_menu);
                return true;
            case R.id.action_share_logs:
                shareLogs();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (stateCallbacks.deactivateFirst()) return;
        super.onBackPressed();
    }

    private int elevation() {
        // getDimension returns pixels, and the cast drops the fraction.
        return (int) getResources().getDimension(R.dimen.toolbar_elevation);
    }

    private void show(Fragment fragment, String tag) {
        // replace keeps a single screen in main_container, and addToBackStack lets Back bring the
        // previous one back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    // Zips the day log files and offers the zip to another app.
    private void shareLogs() {
        // listFiles returns null when the log directory is missing or unreadable, and then nothing
        // is shared; an empty directory still gives an empty zip.
        File[] logs = new File(getFilesDir(), "log").listFiles();
        if (logs == null) return;
        // The same cache file is overwritten on every share.
        File zip = new File(getCacheDir(), "logs.zip");
        ZipUtils.zipFiles(logs, zip);
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".logprovider", zip);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.activity_main_share_logs_title)));
    }

    @Override
    public void addListener(StateCallback callback) {
        stateCallbacks.addListener(callback);
    }

    @Override
    public void onSoundsClicked() {
        show(SoundSettingsFragment.newInstance(getString(R.string.activity_main_sounds_title), elevation()), null);
    }

    @Override
    public void onLightsClicked() {
        show(LightsIndicationFragment.newInstance(getString(R.string.activity_main_lights_title), elevation()), null);
    }

    @Override
    public void onSensitivityClicked() {
        show(SensorsSensitivityFragment.newInstance(getString(R.string.activity_main_sensitivity_title), elevation()), null);
    }

    @Override
    public void onSecurityClicked() {
        show(SecurityManagementFragment.newInstance(getString(R.string.activity_main_security_management_title), elevation()), null);
    }

    @Override
    public void onUserCommandsClicked() {
        show(UserCommandsFragment.newInstance(getString(R.string.activity_main_user_commands_title), elevation()), null);
    }

    @Override
    public void requestPinCode() {
        // The extra puts PinCodeActivity in its mode for setting or changing the PIN.
        startActivity(new Intent(this, PinCodeActivity.class).putExtra(PinCodeActivity.EXTRA_PIN_CODE, true));
    }

    @Override
    public void onScanFinished(ArrayList<Obd2ErrorItem> errorList) {
        show(ObdErrorListFragment.newInstance(getString(R.string.activity_main_obd2_errors_title), elevation(), errorList), null);
    }

    @Override
    public void onErrorsCleared() {
        // The list has popped itself; the scan screen under it sends the clear command.
        getSupportFragmentManager().executePendingTransactions();
        Fragment scan = getSupportFragmentManager().findFragmentByTag(OBD2_TAG);
        // The instanceof check is also false when no fragment has the tag.
        if (scan instanceof Obd2ScanFragment) {
            ((Obd2ScanFragment) scan).clearErrors();
        }
    }

    /**
     * Opens the period dialog for the expense screen named by the query, on the current period.
     */
    @Override
    public void setQuery(String newFilter) {
        // A start or end of 0 means that no period has been picked.
        ExpenseFilter current = filter.getValue();
        long now = System.currentTimeMillis();
        // With no period yet, (0, 0), both ends open on now; newFilter becomes the dialog's tag
        // and comes back as tag in onPeriodSelected.
        PeriodDialogFragment.newInstance(current.getStartTime() != 0 ? current.getStartTime() : now,
                current.getEndTime() != 0 ? current.getEndTime() : now)
                .show(getSupportFragmentManager(), newFilter);
    }

    @Override
    public BehaviorRelay<ExpenseFilter> filterObservable() {
        return filter;
    }

    // Cancel gives (0, 0), which clears the filter.
    @Override
    public void onPeriodSelected(String tag, long startMillis, long endMillis) {
        // The new value reaches every subscriber of filterObservable and is what setQuery reads
        // the next time.
        filter.call(new ExpenseFilter(startMillis, endMillis));
    }
}
