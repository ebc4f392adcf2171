/*
 * The add-car screen is driven by its presenter, which the delegate builds and injects from the
 * app component. The presenter calls setState, setSerial, showFragment, the show*Unavailable
 * methods and the result dialog, and the screen sends Next, Help and serial clicks back to it. The
 * delegate must get the restored bundle in onCreate, then onResume and onPause, so that the
 * presenter is attached only while the screen runs. Fragments opened above the screen sit on the
 * back stack in one container, which is hidden whenever the stack is empty.
 */
package telvetor.mobicar2.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import nucleus.view.PresenterLifecycleDelegate;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.fragments.DeviceScanFragment;
import telvetor.mobicar2.library.base.AppActivity;
import telvetor.mobicar2.library.g.StateCallback;
import telvetor.mobicar2.library.g.StateListener;
import telvetor.mobicar2.library.j.DeviceUtils;
import telvetor.mobicar2.models.ScannedDeviceItem;

/**
 * The add-car screen, the view of DeviceAddPresenter: it shows the scan state and the unit found,
 * and hands the user's clicks to the presenter. The presenter outlives a recreation of the screen.
 */
public class DeviceAdd2Activity extends AppActivity implements DeviceScanFragment.DeviceScanListener, StateListener {

    /**
     * The delegate's own bundle is nested under this key in the activity's saved state;
     * onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String PRESENTER_STATE_KEY = "presenter_state";

    // The presenter is injected before the delegate calls its onCreate.
    private final PresenterLifecycleDelegate<DeviceAddPresenter> presenterDelegate = new PresenterLifecycleDelegate<>(() -> {
        DeviceAddPresenter presenter = new DeviceAddPresenter();
        App.getAppComponent().inject(presenter);
        return presenter;
    });

    /**
     * Collects the StateCallbacks that child fragments register through addListener; onBackPressed
     * offers Back to them before anything else.
     */
    private final StateCallbacks stateCallbacks = new StateCallbacks();
    /**
     * One dialog helper for the screen's whole life; the presenter reaches it through
     * getResultDialog.
     */
    private final ResultDialog resultDialog = new ResultDialog();

    private TextView stateText;
    private TextView serialText;
    private ProgressBar progressBar;
    private View errorPanel;
    private TextView errorText;
    private Button errorButton;
    private Button helpButton;
    private Button nextButton;
    private View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        setTitle(R.string.activity_device_add_title);

        // Views are looked up once here; every later method assumes they are set, so none of them
        // may run before onCreate.
        stateText = (TextView) findViewById(R.id.tv_state);
        serialText = (TextView) findViewById(R.id.tv_serial);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        errorPanel = findViewById(R.id.ll_error);
        errorText = (TextView) findViewById(R.id.tv_error);
        errorButton = (Button) findViewById(R.id.btn_error_action);
        helpButton = (Button) findViewById(R.id.btn_help);
        nextButton = (Button) findViewById(R.id.btn_next);
        fragmentContainer = findViewById(R.id.fragment_container);

        // getPresenter is called at click time, so a click always goes to the presenter the
        // delegate holds at that moment.
        nextButton.setOnClickListener(v -> getPresenter().onNextClicked());
        helpButton.setOnClickListener(v -> getPresenter().onHelpClicked());
        serialText.setOnClickListener(v -> getPresenter().showSerialHelp(this));

        // The found units and the guides open above the screen and close with Back.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        // The listener only fires on changes, so this direct call makes the container and title
        // match a back stack already restored after a recreation.
        onBackStackChanged();

        // On a recreation only the presenter's state is restored, and permissions are asked only
        // on a fresh start, so rotating the screen does not prompt again.
        if (savedInstanceState != null) {
            presenterDelegate.onRestoreInstanceState(savedInstanceState.getBundle(PRESENTER_STATE_KEY));
        } else if (!DeviceUtils.hasLocationPermission(this)) {
            requestScanPermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaches this screen as the presenter's view, so its calls to setState and the other
        // view methods reach the current activity.
        presenterDelegate.onResume(this);
    }

    @Override
    protected void onPause() {
        // The delegate is paused before super, and isFinishing tells it whether the screen is
        // really ending or only being recreated.
        presenterDelegate.onPause(isFinishing());
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(PRESENTER_STATE_KEY, presenterDelegate.onSaveInstanceState());
    }

    public DeviceAddPresenter getPresenter() {
        return presenterDelegate.getPresenter();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: an active state callback takes it; otherwise, with
        // nothing stacked on top, a busy presenter resets and takes it; otherwise the default
        // handling pops a fragment or closes the screen.
        if (stateCallbacks.deactivateFirst()) return;
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getPresenter().resetIfBusy()) return;
        super.onBackPressed();
    }

    @Override
    public void addListener(StateCallback callback) {
        stateCallbacks.addListener(callback);
    }

    private void onBackStackChanged() {
        boolean covered = getSupportFragmentManager().getBackStackEntryCount() > 0;
        fragmentContainer.setVisibility(covered ? View.VISIBLE : View.GONE);
        // Puts the screen's own title back once the last covering fragment is gone.
        if (!covered && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.activity_device_add_title);
        }
    }

    private void requestScanPermissions() {
        // From Android 12 (S) on, scanning and connecting also need the Bluetooth runtime
        // permissions; older versions are asked only for location.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    // Called by the presenter (restartable 100) with each state it enters
    void setState(DeviceAddPresenter.ScanState state) {
        // Both scans and linking count as busy: the progress bar shows, any error panel is hidden
        // and Next is hidden.
        boolean busy = state == DeviceAddPresenter.ScanState.CS_SHORT_SCAN_IN_PROGRESS
                || state == DeviceAddPresenter.ScanState.CS_LONG_SCAN_IN_PROGRESS
                || state == DeviceAddPresenter.ScanState.CS_LINK_IN_PROGRESS;
        progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        if (busy) errorPanel.setVisibility(View.GONE);

        // Help is disabled while the user chooses among several units and while linking runs.
        helpButton.setEnabled(state != DeviceAddPresenter.ScanState.CS_FOUND_SEVERAL_DEVICES
                && state != DeviceAddPresenter.ScanState.CS_LINK_IN_PROGRESS);
        // Help turns into the demo button only when the screen is ready to scan and the user has
        // no car yet.
        helpButton.setText(state == DeviceAddPresenter.ScanState.CS_READY_TO_SCAN && !getPresenter().hasCars()
                ? R.string.activity_device_add_demo_button : R.string.activity_device_add_help_button);
        nextButton.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        // The serial stays hidden until a unit has been found, that is while ready to scan or
        // scanning.
        serialText.setVisibility(state == DeviceAddPresenter.ScanState.CS_READY_TO_SCAN
                || state == DeviceAddPresenter.ScanState.CS_SHORT_SCAN_IN_PROGRESS
                || state == DeviceAddPresenter.ScanState.CS_LONG_SCAN_IN_PROGRESS ? View.INVISIBLE : View.VISIBLE);

        // Scanning and linking states change only the state text, because Next is invisible then;
        // both ready-to-link states share one text.
        switch (state) {
            case CS_READY_TO_SCAN:
                stateText.setText(R.string.activity_device_add_ready_to_scan_text);
                nextButton.setText(R.string.activity_device_add_search_button);
                break;
            case CS_SHORT_SCAN_IN_PROGRESS:
                stateText.setText(R.string.activity_device_add_short_scan_text);
                break;
            case CS_LONG_SCAN_IN_PROGRESS:
                stateText.setText(R.string.activity_device_add_long_scan_text);
                break;
            case CS_FOUND_SEVERAL_DEVICES:
                stateText.setText(R.string.activity_device_add_found_several_text);
                nextButton.setText(R.string.activity_device_add_choose_button);
                break;
            case CS_TEMPORARY_READY_TO_LINK:
            case CS_READY_TO_LINK:
                stateText.setText(R.string.activity_device_add_ready_to_link_text);
                nextButton.setText(R.string.activity_device_add_link_button);
                break;
            case CS_LINK_IN_PROGRESS:
                stateText.setText(R.string.activity_device_add_link_in_progress_text);
                break;
        }
    }

    void showError(Throwable throwable) {
        // A throwable without a message shows the text "null".
        DeviceUtils.showToast(this, String.valueOf(throwable.getMessage()));
    }

    void showFragment(Fragment fragment) {
        // Each fragment replaces the previous one in the container and is pushed on the back
        // stack, so Back pops it and onBackStackChanged hides the container when the stack is
        // empty.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    void setSerial(String serial) {
        serialText.setText(serial);
    }

    ResultDialog getResultDialog() {
        return resultDialog;
    }

    void showBluetoothUnavailable() {
        // The panel's button opens the system request to switch Bluetooth on.
        showProblem(R.string.activity_device_add_bluetooth_disabled_text, R.string.activity_device_add_bluetooth_disabled_button,
                v -> startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)));
    }

    void showLocationUnavailable() {
        showProblem(R.string.activity_device_add_location_disabled_text, R.string.activity_device_add_location_disabled_button,
                v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    void showPermissionDenied() {
        // The panel's button asks for the same permission set again.
        showProblem(R.string.activity_device_add_permission_denied_text, R.string.activity_device_add_permission_denied_button,
                v -> requestScanPermissions());
    }

    /**
     * There is only one panel, so a later problem replaces the text and listener of an earlier
     * one; setState hides the panel again on entering a busy state.
     */
    private void showProblem(int text, int action, View.OnClickListener listener) {
        errorText.setText(text);
        errorButton.setText(action);
        errorButton.setOnClickListener(listener);
        errorPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceSelected(ScannedDeviceItem item) {
        // The found-units list is popped before the choice is handed on, so the presenter's next
        // state shows on the uncovered screen.
        getSupportFragmentManager().popBackStack();
        getPresenter().onDeviceSelected(item);
    }

    @Override
    public void onGuideRequested() {
        getPresenter().showSerialHelp(this);
    }

    /**
     * Tells the user that the search found a unit; message null gives the text for the count.
     */
    class ResultDialog {
        void show(String message, int found) {
            // With a null message the text comes from the plurals resource: for example, found 3
            // picks the form for 3 and fills in 3 as its argument.
            new AlertDialog.Builder(DeviceAdd2Activity.this)
                    .setTitle(R.string.activity_device_add_result_title)
                    .setMessage(message != null ? message
                            : getResources().getQuantityString(R.plurals.activity_device_add_result_text, found, found))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
