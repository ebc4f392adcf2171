/*
 * Runs an OBD2 trouble-code scan over the connected device and shows its progress and outcome. A
 * scan starts from the rescan or help button. Without a known manufacturer it asks for the VIN,
 * looks the manufacturer up in VehicleDatabase and then requests the error codes; with one it
 * requests the codes directly. Returned codes are split by their N character, matched against the
 * common and manufacturer tables, padded with unknown entries and passed to the hosting activity,
 * or else the no-errors screen is shown. The scanState field drives every view change through
 * refreshUi, and the manufacturer is kept across recreation through the saved state.
 */
package telvetor.mobicar2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.database.VehicleDatabase;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.dialog.MessageDialog;
import telvetor.mobicar2.library.fragment.InjectedFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.j.DeviceUtils;
import telvetor.mobicar2.library.models.Obd2ErrorItem;
import telvetor.mobicar2.library.models.Obd2Manufacture;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.library.models.ble.OBD2ByteErrors;
import telvetor.mobicar2.library.models.ble.Obd2Error;
import telvetor.mobicar2.library.views.Obd2ScanProgressView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The host activity must implement OnScanResultListener, and results of the MessageDialog shown
 * here come back through confirm.
 */
public class Obd2ScanFragment extends InjectedFragment implements MessageDialog.Listener {
	private FrameLayout noErrorsLayout;
	private LinearLayout scannerLayout;
	private FrameLayout scannerFrame;
	private FrameLayout footerLayout;
	private Obd2ScanProgressView scanProgressView;
	private TextView startScanTitle;
	private FrameLayout startScanLayout;
	private TextView helpButton;
	private TextView rescanButton;
	private TextView helpTitle;
	/**
	 * Resolves a VIN to a manufacturer and fills error items from code tables.
	 * Obd2ScanFragmentInjector assigns it directly, so the field must stay non-private.
	 */
	@Inject
	VehicleDatabase errorService;

	private int transparentColor;
	private int scanInProgressColor;
	private int noErrorsColor;
	private int footerColor1;
	private int footerColor2;
	/**
	 * Starts at START_SCAN and is reset to it on resume, on any non-connected state, on a failed
	 * error read and after codes are found.
	 */
	private ScanState scanState = ScanState.SCAN_STATE_START_SCAN;
	private DeviceImageCache carConnection;
	/**
	 * Latest state reported by the device; rescan reads its ignition flag and refuses to scan
	 * while it is still null.
	 */
	private CarState carState;
	private OnScanResultListener listener;
	/**
	 * Null until a VIN lookup succeeds. While it is null a scan first reads the VIN, and
	 * parseErrors matches no table, so every code is listed as unknown.
	 */
	private Obd2Manufacture manufacture;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_obd2_scan, container, false);
		// Injection happens here, before any handler below can reach errorService.
		App.getAppComponent().inject(this);

		noErrorsLayout = view.findViewById(R.id.fl_no_errors);
		scannerLayout = view.findViewById(R.id.ll_scanner);
		scannerFrame = view.findViewById(R.id.fl_scanner);
		footerLayout = view.findViewById(R.id.fl_footer);
		scanProgressView = view.findViewById(R.id.view_scan_progress);

		startScanLayout = view.findViewById(R.id.fl_pcb);
		startScanTitle = view.findViewById(R.id.tv_start_scan_title_1);

		helpTitle = view.findViewById(R.id.tv_help_title);
		helpButton = view.findViewById(R.id.tv_btn_help);
		helpButton.setOnClickListener(v -> startHelpScan());
		rescanButton = view.findViewById(R.id.btn_rescan);
		rescanButton.setOnClickListener(v -> rescan());

		transparentColor = ContextCompat.getColor(getActivity(), android.R.color.transparent);
		scanInProgressColor = ContextCompat.getColor(getActivity(), R.color.colorObd2ScanInProgress);
		noErrorsColor = ContextCompat.getColor(getActivity(), R.color.colorObd2ScanNoErrors);
		footerColor1 = ContextCompat.getColor(getActivity(), R.color.colorObd2ScanFooterBkg1);
		footerColor2 = ContextCompat.getColor(getActivity(), R.color.colorObd2ScanFooterBkg2);


		// Restores the manufacturer saved under the same key in onSaveInstanceState, so a
		// recreated fragment can skip the VIN read.
		if (savedInstanceState != null) {
			manufacture = savedInstanceState.getParcelable("key_manufacture");
		}


		// All view fields above must already be bound, because refreshUi touches them without null
		// checks.
		refreshUi();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("key_manufacture", manufacture);
	}


	@Override
	public void onResume() {
		super.onResume();
		// A scan shown as in progress is dropped back to the start screen whenever the fragment
		// returns to the foreground.
		scanState = ScanState.SCAN_STATE_START_SCAN;
		refreshUi();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host receives the final error list through onScanFinished; attaching to any other
		// context fails at once.
		if (context instanceof OnScanResultListener) {
			listener = (OnScanResultListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Only connection loss matters here: any state other than CONNECTED cancels the scan display,
	 * and CONNECTED changes nothing.
	 */
	@Override
	protected void loadData(BleConnection2.ConnectionState state) {
		if (state != BleConnection2.ConnectionState.CONNECTED) {
			scanState = ScanState.SCAN_STATE_START_SCAN;
			refreshUi();
		}
	}

	@Override
	protected void loadItem(DeviceImageCache carConnection, CompositeSubscription subscriptions) {
		// Clearing the manufacturer for each new connection makes the next scan read this device's
		// VIN again.
		this.carConnection = carConnection;
		manufacture = null;
		if (carConnection != null && carConnection.getConnection() != null) {
			// Each VIN the device emits is mapped to a manufacturer, which is stored before the
			// error codes are requested, so parseErrors sees it.
			addSubscription(carConnection.getConnection().observeVinCode()
					.map(vinCode -> errorService.getManufacturer(vinCode.getVin()))
					.subscribeOn(Schedulers.computation())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnError(e -> {
						// A failed lookup still continues the scan with the error read, leaving
						// manufacture null.
						DeviceUtils.showToastRes(getActivity(), R.string.obd2_error_data_fetch_text);
						this.carConnection.getConnection().readObd2Errors();
					})
					// A failed lookup ends the stream: it is subscribed again, so the next VIN is
					// still looked up.
					.retry()
					.subscribe(obd2Manufacture -> {
						manufacture = obd2Manufacture;
						this.carConnection.getConnection().readObd2Errors();
					}));
			// Raw error responses arrive here after readObd2Errors, whichever path requested them.
			addSubscription(carConnection.getConnection().observeObd2ByteErrors()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(errors -> handleErrors(errors)));
			addSubscription(carConnection.getConnection().observeCarState()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(state -> carState = state));
		}

	}

	/**
	 * Status 0 carries codes; any other status ends the scan. Status 4 shows a dialog with the
	 * no-CAN text, and every other status only shows a toast.
	 */
	private void handleErrors(OBD2ByteErrors errors) {
		if (errors.getResponseStatus() == 0) {
			// parseODBErrors runs on the calling main thread, because it is evaluated as the
			// argument to just. Only parseErrors, with its database lookups, moves to the io
			// scheduler.
			addSubscription(Observable.just(errors.parseODBErrors())
					.map(e -> parseErrors(e))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(items -> showErrors(items)));
		} else {
			scanState = ScanState.SCAN_STATE_START_SCAN;
			refreshUi();
			if (errors.getResponseStatus() != 4) {
				DeviceUtils.showToastRes(getActivity(), R.string.obd2_scan_error_title);
			} else {
				MessageDialog.newInstance(getString(R.string.obd2_scan_error_title), getString(R.string.obd2_scan_error_no_can_text))
						.withTargetFragment(this, 0)
						.show(getFragmentManager(), "");
			}
		}
	}

	/**
	 * A non-empty list is handed to the host and the screen resets to start. An empty list, for
	 * example when no codes were returned, shows the no-errors screen.
	 */
	private void showErrors(ArrayList<Obd2ErrorItem> e) {
		if (e.size() != 0) {
			scanState = ScanState.SCAN_STATE_START_SCAN;
			listener.onScanFinished(e);
		} else {
			scanState = ScanState.SCAN_STATE_NO_ERRORS;
		}
		refreshUi();
	}

	/**
	 * Builds display items for the raw codes. Null or empty input gives an empty list, which
	 * showErrors treats as no errors.
	 */
	private ArrayList<Obd2ErrorItem> parseErrors(Obd2Error[] obd2Errors) {
		//Обработка полученных ошибок

		ArrayList<Obd2ErrorItem> obd2ErrorItems = new ArrayList<>();

		if (obd2Errors != null && obd2Errors.length != 0) {


			List<Obd2Error> error00List = new ArrayList<>();
			List<Obd2Error> error01List = new ArrayList<>();

			//Выделяем ошибки стандартных блоков и ошибки конкретного производителя
			for (Obd2Error obd2Error : obd2Errors) {
				// N is compared as a char. '0' goes to the common list and '1' to the manufacturer
				// list. Any other value goes to neither, so such a code can only appear as
				// unknown.
				if (obd2Error.getN() == '0') {
					error00List.add(obd2Error);
				} else
					if (obd2Error.getN() == '1') {
					error01List.add(obd2Error);
					}
			}


			// Without a manufacturer no table lookup is made, so the unknown pass below yields one
			// item per distinct code.
			if (manufacture != null) {
				errorService.loadErrorItems(obd2ErrorItems, "common", error00List,
						manufacture.getName(), error01List);
			}

			addUnknownErrors(obd2ErrorItems, obd2Errors);
		}

		return obd2ErrorItems;
	}


	/**
	 * Adds an item with the unknown-code text for each raw code whose code equals no existing
	 * item's code. Example: raw codes A, B, C where the lookup produced only B gives items B, A, C
	 * in that order. A code repeated in the raw array is added once, because its second copy finds
	 * the first. The list is changed in place and also returned.
	 */
	private List<Obd2ErrorItem> addUnknownErrors(List<Obd2ErrorItem> obd2ErrorItems, Obd2Error[] obd2Errors) {

		boolean isFound;
		//Добавляем неизвестные типы ошибок
		for (Obd2Error obd2Error : obd2Errors) {
			isFound = false;
			for (Obd2ErrorItem item : obd2ErrorItems) {
				if (obd2Error.getErrorCode().equals(item.getCode())) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				obd2ErrorItems.add(new Obd2ErrorItem(3,
						obd2Error.getErrorCode(), getString(R.string.obd2_unknown_error_code_text), ""));
			}
		}

		return obd2ErrorItems;
	}

	/**
	 * Shows the clear state, which looks like the start screen, and sends the clear command only
	 * if a connection exists; the screen changes even without one.
	 */
	public void clearErrors() {
		scanState = ScanState.SCAN_STATE_CLEAR_ERRORS;
		refreshUi();
		if (carConnection != null && carConnection.getConnection() != null) {
			carConnection.getConnection().clearObd2Errors();
		}
	}

	/**
	 * Starts a scan only from an idle state, and only while the last CarState reports the ignition
	 * zone active. During SCANNING the switch does nothing and the screen is just redrawn.
	 */
	private void rescan() {
		if (carConnection != null && carConnection.getConnection() != null) {
			switch (scanState) {
				case SCAN_STATE_START_SCAN:
				case SCAN_STATE_NO_ERRORS:
				case SCAN_STATE_CLEAR_ERRORS:
					if (carState != null && carState.getActiveZones().isIgn()) {
						scanState = ScanState.SCAN_STATE_SCANNING;

						if (manufacture == null)
							carConnection.getConnection().readVinCode();
						else
							carConnection.getConnection().readObd2Errors();
					} else {
						DeviceUtils.showToastRes(getActivity(), R.string.obd2_ign_not_active_text);
						// Returning here skips refreshUi, so the idle screen stays as it was.
						return;
					}
					break;
			}
			refreshUi();
		}
	}

	/**
	 * Works like rescan but without the ignition check; its button is visible only on the
	 * no-errors screen.
	 */
	private void startHelpScan() {
		if (carConnection != null && carConnection.getConnection() != null) {
			switch (scanState) {
				case SCAN_STATE_START_SCAN:
				case SCAN_STATE_NO_ERRORS:
				case SCAN_STATE_CLEAR_ERRORS:
					scanState = ScanState.SCAN_STATE_SCANNING;
					if (manufacture == null)
						carConnection.getConnection().readVinCode();
					else
						carConnection.getConnection().readObd2Errors();
					break;
			}
			refreshUi();
		}
	}

	/**
	 * Sets every scan view for the current state, and CLEAR_ERRORS renders exactly like
	 * START_SCAN. Only SCANNING starts the progress animation, and each other state stops it.
	 */
	private void refreshUi() {
		switch (scanState) {
			case SCAN_STATE_START_SCAN:
				scannerFrame.setBackgroundColor(transparentColor);
				footerLayout.setBackgroundColor(footerColor1);
				startScanLayout.setVisibility(View.VISIBLE);
				startScanTitle.setVisibility(View.VISIBLE);
				rescanButton.setVisibility(View.VISIBLE);
				rescanButton.setText(R.string.obd2_start_scan_title);
				rescanButton.setEnabled(true);
				helpButton.setVisibility(View.GONE);
				helpTitle.setText(R.string.obd2_start_scan_2_text);
				noErrorsLayout.setVisibility(View.GONE);
				scannerLayout.setVisibility(View.VISIBLE);
				scanProgressView.setVisibility(View.GONE);
				scanProgressView.stopAnimation();
				break;
			case SCAN_STATE_NO_ERRORS:
				scannerFrame.setBackgroundColor(noErrorsColor);
				footerLayout.setBackgroundColor(footerColor2);
				startScanLayout.setVisibility(View.GONE);
				startScanTitle.setVisibility(View.GONE);
				rescanButton.setVisibility(View.GONE);
				rescanButton.setText(R.string.obd2_rescan_title);
				rescanButton.setEnabled(false);
				helpButton.setVisibility(View.VISIBLE);
				helpTitle.setText(R.string.obd2_no_errors_text);
				noErrorsLayout.setVisibility(View.VISIBLE);
				scannerLayout.setVisibility(View.VISIBLE);
				scanProgressView.setVisibility(View.GONE);
				scanProgressView.stopAnimation();
				break;
			case SCAN_STATE_CLEAR_ERRORS:
				scannerFrame.setBackgroundColor(transparentColor);
				footerLayout.setBackgroundColor(footerColor1);
				startScanLayout.setVisibility(View.VISIBLE);
				startScanTitle.setVisibility(View.VISIBLE);
				rescanButton.setVisibility(View.VISIBLE);
				rescanButton.setText(R.string.obd2_start_scan_title);
				rescanButton.setEnabled(true);
				helpButton.setVisibility(View.GONE);
				helpTitle.setText(R.string.obd2_start_scan_2_text);
				noErrorsLayout.setVisibility(View.GONE);
				scannerLayout.setVisibility(View.VISIBLE);
				scanProgressView.setVisibility(View.GONE);
				scanProgressView.stopAnimation();
				break;
			case SCAN_STATE_SCANNING:
				scannerFrame.setBackgroundColor(scanInProgressColor);
				footerLayout.setBackgroundColor(footerColor1);
				startScanLayout.setVisibility(View.GONE);
				startScanTitle.setVisibility(View.GONE);
				rescanButton.setVisibility(View.VISIBLE);
				rescanButton.setText(R.string.obd2_scan_in_progress_title);
				rescanButton.setEnabled(false);
				helpButton.setVisibility(View.GONE);
				helpTitle.setText(R.string.obd2_scan_note_text);
				noErrorsLayout.setVisibility(View.GONE);
				scannerLayout.setVisibility(View.VISIBLE);
				scanProgressView.setVisibility(View.VISIBLE);
				scanProgressView.startAnimation();
				break;
		}
	}

	/**
	 * Required by MessageDialog.Listener for the no-CAN dialog targeted at this fragment;
	 * confirming does nothing further.
	 */
	@Override
	public void confirm(String action) {

	}

	/**
	 * START_SCAN, CLEAR_ERRORS and NO_ERRORS accept a new scan; SCANNING does not, and its button
	 * is disabled.
	 */
	private enum ScanState {
		SCAN_STATE_START_SCAN,
		SCAN_STATE_SCANNING,
		SCAN_STATE_CLEAR_ERRORS,
		SCAN_STATE_NO_ERRORS
	}

	/**
	 * Implemented by the host activity, which receives a non-empty list of error items when a scan
	 * finds codes.
	 */
	public interface OnScanResultListener {
		void onScanFinished(ArrayList<Obd2ErrorItem> errorList);
	}
}
