/*
 * Shows and edits the selected vehicle's settings: its name, registration number and picture, plus
 * buttons that the host activity handles through SettingsListener. The shown vehicle follows the
 * ids emitted by vehicleSelection while the fragment is resumed, and edits are written back
 * through DeviceManager off the main thread. Dialog results return through the ConfirmDialog and
 * InputDialog callbacks, keyed by action strings. The picture flow runs through a permission
 * request, the image picker and the activity result in turn, and deleting the vehicle also stops
 * the GATT server when it reports no sessions.
 */
package telvetor.mobicar2.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.library.dialog.ConfirmDialog;
import telvetor.mobicar2.library.dialog.InputDialog;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.fragment.TitledFragment;
import telvetor.mobicar2.library.images.DeviceImageCache;
import telvetor.mobicar2.library.images.DeviceManager;
import telvetor.mobicar2.library.utils.ImagePicker;
import telvetor.mobicar2.utils.ArrayUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SettingsFragment extends TitledFragment implements View.OnClickListener, ConfirmDialog.ConfirmListener, InputDialog.InputListener {

	/**
	 * hasPermissions reads both entries by index, so their order and count matter; the same array
	 * is requested with code 1.
	 */
	private static String[] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA};


	@Inject
	DeviceManager vehicleRepository;

	ImageView pictureView;
	ImageButton pictureDeleteButton;
	TextView vehicleNameView;
	TextView vehicleNumberView;
	TextView securityButton;
	TextView soundsButton;
	TextView lightsButton;
	TextView sensitivityButton;
	TextView userCommandsButton;


	private SettingsListener listener;
	/**
	 * The device currently shown. It may be null, in which case input edits are ignored and the
	 * controls are hidden.
	 */
	private DeviceImageCache vehicle;
	/**
	 * Holds the selection and image subscriptions. clear() on pause unsubscribes them but leaves
	 * the composite usable for the next resume.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();


	public static SettingsFragment newInstance(String title, int titleSrc) {
		SettingsFragment fragment = new SettingsFragment();
		fragment.setTitle2(title, titleSrc);

		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.getAppComponent().inject(this);
		// Injection must come first, since vehicleRepository is used right away. The default
		// device is kept until vehicleSelection emits an id.
		vehicle = vehicleRepository.getDefaultDevice();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		vehicleNameView = view.findViewById(R.id.tv_vehicle_name);
		vehicleNumberView = view.findViewById(R.id.tv_vehicle_number);

		pictureView = view.findViewById(R.id.iv_picture);
		pictureDeleteButton = view.findViewById(R.id.ib_picture_delete);
		pictureDeleteButton.setOnClickListener(this);

		soundsButton = view.findViewById(R.id.tv_sounds);
		soundsButton.setOnClickListener(this);

		lightsButton = view.findViewById(R.id.tv_lights);
		lightsButton.setOnClickListener(this);

		sensitivityButton = view.findViewById(R.id.tv_sensitivity);
		sensitivityButton.setOnClickListener(this);

		securityButton = view.findViewById(R.id.tv_security);
		securityButton.setOnClickListener(this);

		userCommandsButton = view.findViewById(R.id.tv_user_commands);
		userCommandsButton.setOnClickListener(this);

		view.findViewById(R.id.ib_picture).setOnClickListener(this);
		view.findViewById(R.id.ll_vehicle_name).setOnClickListener(this);
		view.findViewById(R.id.ll_vehicle_number).setOnClickListener(this);
		view.findViewById(R.id.tv_vehicle_delete).setOnClickListener(this);



		return view;
	}

	@Override
	public void onPause() {
		subscriptions.clear();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each emitted id replaces the shown vehicle and refreshes its views; the text views are
		// filled only through this path.
		subscriptions.add(
				vehicleSelection.intStream()
						.subscribe(integer -> {
							vehicle = vehicleRepository.getDevice(integer);
							updateVehicleViews();
						})
		);
		// Скрываем клавиатуру
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof SettingsListener) {
			listener = (SettingsListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Fills the text views at once and loads the picture after a 500 ms delay off the main thread.
	 * A null vehicle clears the texts and hides the controls and the picture.
	 */
	private void updateVehicleViews() {
		if (vehicle != null) {
			vehicleNameView.setText(vehicle.getName());
			vehicleNumberView.setText(vehicle.getNumber());
			setControlsVisibility(View.VISIBLE);
			// loadImage reads the vehicle field as it is when the timer fires, not as it was when
			// the load was scheduled.
			subscriptions.add(Observable.timer(500, TimeUnit.MILLISECONDS)
					.map(i -> vehicle.loadImage(getActivity()))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::showPicture, throwable -> {
						// An unreadable picture shows none, not the previous vehicle's.
						showPicture((Bitmap) null);
					}));
		} else {
			vehicleNameView.setText(null);
			vehicleNumberView.setText(null);
			setControlsVisibility(View.GONE);
			showPicture((Bitmap) null);
		}
	}

	/**
	 * Covers only the five navigation buttons; the name, number and picture rows stay visible.
	 */
	private void setControlsVisibility(int visibility) {
		soundsButton.setVisibility(visibility);
		lightsButton.setVisibility(visibility);
		sensitivityButton.setVisibility(visibility);
		securityButton.setVisibility(visibility);
		userCommandsButton.setVisibility(visibility);
	}

	/**
	 * The action string is also the dialog's fragment tag.
	 */
	private void showInputDialog(String action, int titleResId, String editText) {
		InputDialog.newInstance(getString(titleResId), editText)
				.withTargetFragment(this, 0)
				.show(getFragmentManager(), action);
	}

	private void showDialogForResource(String action, int messageResId) {
		showDialog(action, getString(messageResId));
	}

	/**
	 * The action goes to the dialog and also serves as its tag; onConfirm switches on the same
	 * strings.
	 */
	private void showDialog(String action, String message) {
		ConfirmDialog.newInstance(action, message)
				.withTargetFragment(this, 0)
				.show(getFragmentManager(), action);

	}

	@Override
	public void onInputConfirmed(String action, String editText) {
		// Without a vehicle nothing is changed or saved.
		if (vehicle == null) return;

		// The cases match the actions passed in onClick. Both the text view and the vehicle are
		// updated before saving, and any other action only saves.
		switch (action) {
			case "vehicle_name":
				vehicleNameView.setText(editText);
				vehicle.setName(editText);
				break;

			case "vehicle_number":
				vehicleNumberView.setText(editText);
				vehicle.setNumber(editText);
				break;

		}

		// The edited vehicle is passed to vehicleRepository.saveDevice; its return value is not
		// used.
		Observable.just(vehicle)
				.map(device -> vehicleRepository.saveDevice(device))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe();
	}

	/**
	 * "picture_delete" removes the picture by saving null. "vehicle_delete" removes the device by
	 * id and stops the GATT server when getSessionCount() returns 0.
	 */
	@Override
	public void onConfirm(String action, String message) {
        switch (action) {
            case "picture_delete":
                saveVehiclePicture(null);
                break;

            case "vehicle_delete":
                // onClick offers this dialog only while vehicle is non-null.
                vehicleRepository.removeDevice(vehicle.getId());
                if (vehicleRegistry.getSessionCount() == 0) {
					vehicleRegistry.stopServer();
                }
                break;
        }
	}

	/**
	 * Declining leaves everything unchanged.
	 */
	@Override
	public void onDecline(String action) {

	}

	/**
	 * Checks isAdded because it runs from background save callbacks that can finish after the
	 * fragment is detached.
	 */
	private void showToast(int resource) {
		if (isAdded()) {
			Toast.makeText(getActivity(), resource, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Source of the selected vehicle ids observed in onResume.
	 */
	@Inject
	EventRelay vehicleSelection;

	@Inject
	GattServerManager vehicleRegistry;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// request code of the image picker started in openPicturePicker()
			case 99:
				final Bitmap bitmap = ImagePicker.getPickedImage(getActivity(), resultCode, data);

				// When no bitmap comes back, the current picture is left as it is.
				if (bitmap != null) {
					saveVehiclePicture(bitmap);
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the bitmap at once, then saves the image and the device on the io scheduler; null is
	 * saved the same way to remove the picture. Only a failure is reported, as a toast.
	 */
	private synchronized void saveVehiclePicture(Bitmap bitmap) {
		showPicture(bitmap);
		Observable.just(bitmap).map(b -> {
			vehicle.saveImage(getActivity(), b);
			vehicleRepository.saveDevice(vehicle);
			return b;
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(b -> {
				}, throwable -> {
					showToast(R.string.fragment_settings_error_save_image);
				});

	}

	/**
	 * Null hides the delete button and clears the image, while a bitmap shows both. Nothing
	 * happens when the fragment is not added, so late background results do not touch its views.
	 */
	private void showPicture(Bitmap bitmap) {
		if (isAdded()) {
			if (bitmap == null) {
				pictureDeleteButton.setVisibility(View.GONE);
				pictureView.setImageBitmap(null);
			} else {
				pictureView.setImageBitmap(bitmap);
				pictureDeleteButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_picture:
				// The picker opens only when both permissions are held. Otherwise they are
				// requested with code 1, and onRequestPermissionsResult opens the picker.
				if (hasPermissions()) {
					openPicturePicker();
				} else {
					requestPermissions(permissions, 1);
				}
				break;

			case R.id.ll_vehicle_name:
				showInputDialog("vehicle_name", R.string.fragment_settings_title_vehicle_name, vehicleNameView.getText().toString());
				break;

			case R.id.ll_vehicle_number:
				showInputDialog("vehicle_number", R.string.fragment_settings_title_vehicle_registration_number, vehicleNumberView.getText().toString());
				break;

			case R.id.tv_sensitivity:
				listener.onSensitivityClicked();
				break;

			case R.id.tv_user_commands:
				listener.onUserCommandsClicked();
				break;

			case R.id.tv_security:
				listener.onSecurityClicked();
				break;

			case R.id.tv_lights:
				listener.onLightsClicked();
				break;

			case R.id.tv_sounds:
				listener.onSoundsClicked();
				break;

			case R.id.ib_picture_delete:
				showDialogForResource("picture_delete", R.string.fragment_settings_text_picture_delete);
				break;


			case R.id.tv_vehicle_delete:
				if (vehicle != null) {
					// The confirmation text includes the name currently shown in the name view.
					showDialog("vehicle_delete", getString(R.string.fragment_settings_text_mobicar_2_delete, vehicleNameView.getText().toString()));
				}
				break;
		}
	}

	/**
	 * Both storage write and camera access must be granted.
	 */
	public boolean hasPermissions() {
		return
				ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PERMISSION_GRANTED is 0, so an all-zero result means every requested permission was
		// granted; any denial leaves the picker closed.
		if (requestCode == 1 && ArrayUtils.isAllZero(grantResults)) {
			openPicturePicker();
		}
	}

	public void openPicturePicker() {
		// Request code 99 must match the case in onActivityResult.
		startActivityForResult(ImagePicker.createPickIntent(getActivity().getApplicationContext()), 99);
	}


	/**
	 * Implemented by the host activity, which onAttach checks; each method answers one settings
	 * button.
	 */
	public interface SettingsListener {
		void onSoundsClicked();
		void onLightsClicked();
		void onSensitivityClicked();
		void onSecurityClicked();

		void onUserCommandsClicked();
	}
}
