/*
 * Runs the firmware update screen for a connected vehicle unit as a small state machine kept in
 * state. Each tap, device event or network result sets a new UpdateState and then calls
 * updateView, which redraws the whole screen from that state. The check path hashes the current
 * GMT day and fetches the firmware list from ApiService. It keeps the entries whose system type
 * matches the device's connection id and compares the highest build with the build in CoreInfo.
 * The update path records the chosen build, downloads the file, hands its bytes to the device and
 * follows UpdateProgress events; a last tap starts flashing and may move the device to a
 * connection of id 3. loadItem must run before loadData, since loadData uses the carConnection
 * that loadItem stores.
 */
package telvetor.mobicar2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.ble2.BaseBleConnection;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.h.ApiService;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.models.UpdateProgress;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.library.models.ble.CoreInfo;
import telvetor.mobicar2.library.models.firmware.Firmware;
import telvetor.mobicar2.library.models.firmware.FirmwareCoreFw;
import telvetor.mobicar2.library.g.StateCallback;
import telvetor.mobicar2.library.g.StateListener;
import telvetor.mobicar2.library.j.DeviceUtils;
import telvetor.mobicar2.utils.AppUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements StateCallback so the host activity, which must be a StateListener, can ask whether an
 * update has been found and can reset the screen; each redraw registers this fragment with that
 * listener again.
 */
public class DeviceUpdateFragment extends InjectedFragment implements StateCallback {

    /**
     * Serves both the firmware list query and the file download; it is filled by the inject call
     * in onCreateView, so it is null before the view exists.
     */
    @Inject
    ApiService firmwareService;
    @Inject
    DeviceManager deviceManager;

    @Inject
    GattServerManager gattServerManager;

    /**
     * Stores the build chosen for flashing for each device address, and the device version and
     * auto-connect flag for each vehicle, which the connection switch writes.
     */
    @Inject
    VehicleDatabase deviceRepository;

    // Views
    private TextView aboutText;
    private TextView descriptionView;
    private LinearLayout progressLayout;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView actionTitleView;
    private TextView actionButton;
    private FrameLayout footerFrame;
    private LinearLayout footerLayout;

    /**
     * Created in onCreateView with the GMT time zone, so the day string fed into the request hash
     * depends on the UTC date and not on the phone's zone.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Current step of the update flow; updateView reads it, and every handler writes it before
     * redrawing.
     */
    private UpdateState state;
    /**
     * Descriptions of all matching firmware, newest build first, shown in the found and download
     * states.
     */
    private String changelog;
    /**
     * Highest-build matching firmware from the last check; null until a check returns a match, and
     * read by downloadFirmware and by the found and download views.
     */
    private FirmwareCoreFw latestFirmware;
    /**
     * Latest vehicle state pushed by the device; the flash step does nothing while it is null and
     * refuses to start while the engine runs or the guard is armed.
     */
    private CarState carState;
    private DeviceImageCache carConnection;
    /**
     * Last firmware info reported by the device; a check runs only when it is set, because
     * checkForUpdates is called either from its observer or after a null test.
     */
    private CoreInfo coreInfo;

    public static DeviceUpdateFragment newInstance(String title, int position) {
        DeviceUpdateFragment fragment = new DeviceUpdateFragment();
        fragment.setTitle2(title, position);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_device_update, container, false);

        // Fills the @Inject fields here, so the services are usable only once the view has been
        // created.
        App.getAppComponent().inject(this);

        aboutText = (TextView) rootView.findViewById(R.id.tv_about);
        descriptionView = (TextView) rootView.findViewById(R.id.tv_description);
        // Lets a long changelog scroll inside its own view.
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        descriptionView.setVisibility(View.GONE);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.ll_progress);
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progress);
        actionTitleView = (TextView) rootView.findViewById(R.id.tv_action_title);
        actionButton = (TextView) rootView.findViewById(R.id.tv_btn_action);
        actionButton.setOnClickListener(s -> onActionClick());
        footerFrame = (FrameLayout) rootView.findViewById(R.id.fl_footer);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.ll_footer);


        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Starts in the idle check state and draws it before any device data has arrived.
        state = UpdateState.CS_CHECK_UPDATES;
        updateView();

        return rootView;
    }



    @Override
    protected void loadItem(DeviceImageCache device, CompositeSubscription subscriptions) {
        // Keeps the device wrapper for all later calls; the three subscriptions below are added
        // only when it holds a device, and they deliver on the main thread because their handlers
        // touch views.
        carConnection = device;

        if (device != null && device.getDevice() != null) {
            addSubscription(device.getDevice().observeCoreInfo()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(coreInfo -> {
                        this.coreInfo = coreInfo;
                        updateView();
                        // A check asked for before CoreInfo was known sits in the in-progress
                        // state; the first CoreInfo to arrive then runs that deferred check.
                        if (state == UpdateState.CS_CHECK_UPDATES_IN_PROGRESS) {
                            checkForUpdates();
                        }
                    }, this::showError));


            addSubscription(device.getDevice().observeCarState()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(carState -> this.carState = carState, this::showError));

            // Transfer events from the device drive the in-progress, ready and idle transitions in
            // handleUpdateState.
            addSubscription(device.getDevice().observeEvents(UpdateProgress.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleUpdateState));
        }
    }

    @Override
    protected void loadData(BleConnection2.ConnectionState state) {
        // Only a CONNECTED transition does anything: it derives the state from any pending
        // transfer and asks for fresh CoreInfo, whose arrival redraws the screen.
        if (state == BleConnection2.ConnectionState.CONNECTED) {
            refreshState();
            carConnection.getDevice().requestCoreInfo();
        }
    }

    /**
     * Restores the flow after a connect. Pending bytes with the transfer finished means ready to
     * flash, pending bytes otherwise means the transfer is still running, and no pending bytes
     * means idle. Without a device nothing changes.
     */
    private void refreshState() {
        if (carConnection != null && carConnection.getDevice() != null) {
            if (carConnection.getDevice().hasPendingBytes()) {
                if (carConnection.getDevice().isFirmwareTransferred()) {
                    state = UpdateState.CS_READY_TO_FLASH;
                } else {
                    state = UpdateState.CS_FLASH_IN_PROGRESS;
                }
            } else {
                state = UpdateState.CS_CHECK_UPDATES;
            }
            updateView();
        }
    }

    private void handleUpdateState(UpdateProgress updateProgress) {
        if (updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_END) {

            // An END event leads to the flash step only if the device reports the whole file
            // transferred; otherwise the flow returns to idle.
            if (carConnection.getDevice().isFirmwareTransferred()) {
                state = UpdateState.CS_READY_TO_FLASH;
            } else {
                state = UpdateState.CS_CHECK_UPDATES;
            }
            updateView();
        } else if (updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_ERROR || updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_CANCELLED) {
            state = UpdateState.CS_CHECK_UPDATES;
            updateView();
        } else if (updateProgress.getState() == UpdateProgress.UpdateState.UPDATE_STATE_PERFORMED) {
            // The redraw resets the text and bar to 0, and the lines below then overwrite both
            // with the real percentage.
            state = UpdateState.CS_FLASH_IN_PROGRESS;
            updateView();

            // Multiplies before dividing to keep integer precision; for example, 30 of 120 units
            // gives 30*100/120 = 25. getTotal must not be zero here.
            int progress = updateProgress.getProgress() * 100 / updateProgress.getTotal();
            progressText.setText(String.format(Locale.getDefault(), getString(R.string.firmware_update_notify_progress_text), progress));
            progressBar.setProgress(progress);
        }
    }

    private void checkForUpdates() {
        // The request key is the formatted day plus a fixed suffix, hashed by DeviceUtils.md5; the
        // network call and filterFirmware run on an io thread, and the result or the error comes
        // back on the main thread.
        addSubscription(Observable.just(dateFormat.format(new Date()) + ":YOUR_API_SECRET")
                .map(DeviceUtils::md5)
                .flatMap(it -> firmwareService.getFirmware(it))
                .map(this::filterFirmware)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFirmwareListLoaded, this::showError));
    }

    /**
     * SparseArray yields its keys in ascending order, so prepending each description puts the
     * newest first, and the loop leaves the highest build in latestFirmware. For example, builds
     * 700 and 712 give the changelog "d712\n\nd700" with latest 712, and an update is found only
     * if 712 exceeds the device's build.
     */
    private void onFirmwareListLoaded(SparseArray<FirmwareCoreFw> firmwares) {
        changelog = "";
        latestFirmware = null;
        for (int i = 0; i < firmwares.size(); i++) {
            FirmwareCoreFw firmware = firmwares.get(firmwares.keyAt(i));
            changelog = firmware.getDesc().trim() + "\n\n" + changelog;
            latestFirmware = firmware;
        }
        // Trimming drops the blank lines left after the oldest entry; an empty list leaves an
        // empty string.
        changelog = changelog.trim();

        // No match, or a build equal to or lower than the device's, both end in the latest-version
        // state.
        if (latestFirmware != null && latestFirmware.getBuild() > coreInfo.getBuild()) {
            state = UpdateState.CS_FOUND_UPDATES;
        } else {
            state = UpdateState.CS_LATEST_VERSION;
        }

        updateView();
    }

    /**
     * Keyed by build, so the result comes out sorted by build, and of two entries with the same
     * build the later one in the list wins. Returns an empty array when there is no device
     * wrapper.
     */
    public SparseArray<FirmwareCoreFw> filterFirmware(Firmware firmwareList) {
        SparseArray<FirmwareCoreFw> firmwares = new SparseArray<>();
        if (carConnection != null) {
            List<FirmwareCoreFw> coreFw = firmwareList.getCoreFw();
            int connectionId = carConnection.getDevice().getConnectionId();
            for (FirmwareCoreFw firmware : coreFw) {
                List<String> systemTypes = firmware.getSystemType();
                if (systemTypes != null) {
                    for (String systemType : systemTypes) {
                        // Connection ids 0, 2 and 3 accept firmware tagged mobicar2, and id 4
                        // accepts mobicarb; any other id matches nothing, which ends in the
                        // latest-version state.
                        if (((connectionId == 0 || connectionId == 2 || connectionId == 3) && systemType.equals("mobicar2"))
                                || ((connectionId == 4) && systemType.equals("mobicarb"))) {
                            firmwares.put(firmware.getBuild(), firmware);
                            // Stops at the first matching tag, so each firmware is put at most
                            // once.
                            break;
                        }
                    }
                }
            }
        }
        return firmwares;
    }

    /**
     * The single button's meaning depends on state; the download and check-in-progress states have
     * no case because the button is hidden or disabled there.
     */
    private void onActionClick() {
        switch (state) {
            case CS_CHECK_UPDATES:
            case CS_LATEST_VERSION:
                state = UpdateState.CS_CHECK_UPDATES_IN_PROGRESS;
                updateView();
                // Without CoreInfo the check is left to the CoreInfo observer in loadItem, which
                // finds the in-progress state and runs it.
                if (coreInfo != null) {
                    checkForUpdates();
                }
                break;

            case CS_FOUND_UPDATES:
                state = UpdateState.CS_DOWNLOAD_FIRMWARE;
                updateView();
                downloadFirmware();
                break;

            case CS_FLASH_IN_PROGRESS:
                // The button reads stop in this state; state is left as it is here, so the screen
                // changes only when the device emits a transfer event or reconnects.
                carConnection.getDevice().resetTransferProgress();
                break;

            case CS_READY_TO_FLASH:
                // With no CarState received the tap does nothing; otherwise flashing is refused
                // with a toast while the engine runs or while guard mode is armed.
                if (carState != null) {

                    if (carState.isEngineRuns()) {
                        DeviceUtils.showToastRes(getActivity(), R.string.fragment_device_update_engine_run_text);
                    } else if (carState.getGuardMode() == CarState.GUARD_MODE_ARM) {
                        DeviceUtils.showToastRes(getActivity(), R.string.fragment_device_update_arm_text);
                    } else {

                        // The cast assumes the device object is a BaseBleConnection.
                        BaseBleConnection bleConnection = ((BaseBleConnection) carConnection.getDevice());
                        bleConnection.startFlash();

                        // When the build recorded for this address by downloadFirmware is above
                        // 710 and the link uses connection id 2, the device is moved to a new
                        // connection of id 3 at the same address.
                        if (deviceRepository.getFlashBuildInfo(bleConnection.getAddress()) > 710
                                && bleConnection.getConnectionId() == 2) {

                            switchConnection(bleConnection, new BleDeviceConnection(getActivity().getApplicationContext(), 3, bleConnection.getAddress()));
                        }

                        // Returns to idle as soon as flashing has been started, without waiting
                        // for a result.
                        state = UpdateState.CS_CHECK_UPDATES;
                        updateView();
                    }
                }
                break;
        }
    }
    /**
     * Order matters here. The old link is disconnected before the wrapper points at the new one,
     * and its local properties are copied before connect so the new link starts with them. The
     * vehicle record and the device list are then updated.
     */
    private void switchConnection(BaseBleConnection source, BleDeviceConnection target){
        Log.d("DeviceUpdateFragment","Change connection...");
        source.disconnect();
        carConnection.setDevice(target);
        target.setProperties(source.getLocalProperties());
        target.connect();
        reconnect(carConnection.getId());
        deviceManager.refresh(carConnection.getId());
    }
    private void reconnect(long id) {
        // Persists device version 3 and turns auto-connect on for the vehicle, on a computation
        // thread; the returned value is not used.
        addSubscription(
        Observable.just(id)
            .map((vehicleId) -> {
                deviceRepository.setDeviceVersion(carConnection.getId(), 3);
                return deviceRepository.setVehicleAutoConnect(vehicleId, true);
                })
                .subscribeOn(Schedulers.computation())
                .subscribe()
        );
    }
    /**
     * Records the target build against the device address before downloading, which the flash step
     * reads later. The file is fetched and read into bytes on an io thread, and the bytes are then
     * passed to startUpdate on the main thread.
     */
    private void downloadFirmware() {
        deviceRepository.setFlashBuildInfo(carConnection.getDevice().getAddress(), latestFirmware.getBuild());
        addSubscription(Observable.just(latestFirmware.getFile()).
                flatMap(it -> firmwareService.downloadFile(it))
                .map(DeviceUtils::readBytes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    state = UpdateState.CS_FLASH_IN_PROGRESS;
                    updateView();
                    carConnection.getDevice().startUpdate(bytes, 0);
                }, this::showError));
    }

    /**
     * Each state sets the topic, action title, button, description, progress visibility and footer
     * colours, so the screen depends only on state and the cached data; each call also registers
     * this fragment with the host's StateListener.
     */
    private void updateView() {
        switch (state) {
            case CS_CHECK_UPDATES:
                aboutText.setText(String.format(Locale.getDefault(), getString(R.string.fragment_device_update_topic_text), AppUtils.formatFirmwareInfo(coreInfo)));
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                actionButton.setText(R.string.fragment_device_update_btn_check_title);
                actionTitleView.setText(R.string.fragment_device_update_action_check_text);

                progressLayout.setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                footerFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDeviceFlashBkg1));
                footerLayout.setBackgroundResource(R.drawable.device_flash_bg);
                break;

            case CS_LATEST_VERSION:
                // The button is hidden and then shown again further down, so it ends visible and
                // enabled for another check; the CoreInfo text is loaded into the description, but
                // the description stays hidden.
                aboutText.setText(String.format(getString(R.string.fragment_device_update_topic_no_fw_updates_found_text), AppUtils.formatFirmwareInfo(coreInfo)));
                actionButton.setVisibility(View.GONE);

                actionTitleView.setText(R.string.fragment_device_update_subtopic_no_fw_updates_found_text);
                descriptionView.setVisibility(View.GONE);
                descriptionView.setText(coreInfo.getTextInfo());

                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                actionButton.setText(R.string.fragment_device_update_btn_check_title);

                progressLayout.setVisibility(View.GONE);
                footerFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDeviceFlashBkg2));
                footerLayout.setBackgroundResource(R.drawable.device_flash_bg);
                break;

            case CS_FOUND_UPDATES:
                // Shows the firmware creation date, or cdate when that date is null, next to the
                // build number.
                aboutText.setText(String.format(getString(R.string.fragment_device_update_topic_new_fw_text),
                        DateFormat.format("dd.MM.yyyy", latestFirmware.getFirmw_create_date() == null ? latestFirmware.getCdate() : latestFirmware.getFirmw_create_date()),
                        latestFirmware.getBuild()));

                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                actionButton.setText(R.string.fragment_device_update_btn_download_title);
                actionTitleView.setText(R.string.fragment_device_update_action_update_text);

                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(changelog);
                progressLayout.setVisibility(View.GONE);
                footerFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDeviceFlashBkg1));
                footerLayout.setBackgroundResource(R.drawable.device_flash_bg);
                break;


            case CS_DOWNLOAD_FIRMWARE:
                aboutText.setText(String.format(getString(R.string.fragment_device_update_topic_new_fw_text),
                        DateFormat.format("dd.MM.yyyy", latestFirmware.getFirmw_create_date() == null ? latestFirmware.getCdate() : latestFirmware.getFirmw_create_date()),
                        latestFirmware.getBuild()));

                actionButton.setVisibility(View.GONE);
                actionTitleView.setText(R.string.fragment_device_update_action_fw_download_text);


                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(changelog);
                progressLayout.setVisibility(View.GONE);

                footerFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDeviceFlashBkg1));
                footerLayout.setBackgroundResource(R.drawable.device_flash_bg);
                break;

            case CS_READY_TO_FLASH:
                aboutText.setText(R.string.fragment_device_update_topic_fw_ready_to_flash_text);

                descriptionView.setVisibility(View.GONE);

                actionTitleView.setText(R.string.fragment_device_update_action_fw_ready_to_flash_text);

                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                actionButton.setText(R.string.fragment_device_update_btn_flash_title);


                progressLayout.setVisibility(View.GONE);
                footerFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDeviceFlashBkg1));
                footerLayout.setBackgroundResource(R.drawable.device_flash_bg);
                break;

            case CS_FLASH_IN_PROGRESS:
                aboutText.setText(R.string.fragment_device_update_topic_fw_update_in_progress_text);

                actionTitleView.setText(R.string.fragment_device_update_action_fw_update_in_progress_text);

                descriptionView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                // Entering this state always shows 0 percent; handleUpdateState sets the real
                // value right after.
                progressText.setText(String.format(Locale.getDefault(), getString(R.string.firmware_update_notify_progress_text), 0));

                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                actionButton.setText(R.string.fragment_device_update_btn_stop_title);

                progressBar.setProgress(0);
                footerFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDeviceFlashBkg1));
                footerLayout.setBackgroundResource(R.drawable.device_flash_bg);
                break;

            case CS_CHECK_UPDATES_IN_PROGRESS:
                aboutText.setText(String.format(Locale.getDefault(), getString(R.string.fragment_device_update_topic_text), AppUtils.formatFirmwareInfo(coreInfo)));
                actionButton.setVisibility(View.VISIBLE);
                // The button stays visible but disabled, so a second check cannot start while one
                // is pending.
                actionButton.setEnabled(false);
                actionButton.setText(R.string.fragment_device_update_btn_check_title);

                actionTitleView.setText(R.string.fragment_device_update_action_check_updates_in_progress_text);

                descriptionView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);

                footerFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDeviceFlashBkg1));
                footerLayout.setBackgroundResource(R.drawable.device_flash_bg);
                break;
        }

        ((StateListener) getActivity()).addListener(this);
    }

    /**
     * Any failure in a stream that uses this handler returns the flow to idle and shows the
     * message as a long, centred toast.
     */
    public void showError(Throwable error) {
        state = UpdateState.CS_CHECK_UPDATES;
        updateView();

        Toast toast = Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public boolean isActive() {
        // True only while a found update is waiting to be downloaded.
        return state == UpdateState.CS_FOUND_UPDATES;
    }

    @Override
    public void deactivate() {
        // Resets the flow to idle and redraws at the host's request.
        state = UpdateState.CS_CHECK_UPDATES;
        updateView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement StateListener, since updateView casts
        // getActivity() to it.
        if (!(context instanceof StateListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement BackStateProvider");
        }
    }

    /**
     * Steps of the update flow; only the enum constant names are used, with no other data.
     */
    private enum UpdateState {
        CS_CHECK_UPDATES, CS_CHECK_UPDATES_IN_PROGRESS, CS_FOUND_UPDATES, CS_DOWNLOAD_FIRMWARE, CS_FLASH_IN_PROGRESS, CS_READY_TO_FLASH, CS_LATEST_VERSION
    }
}
