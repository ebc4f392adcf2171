/*
 * Lists Bluetooth LE devices found by a scan and hands the tapped one, or a guide request, to the
 * hosting activity. Items passed to newInstance() seed a map keyed by MAC address, and each
 * accepted advertisement adds or replaces the entry for its address before the whole list is
 * pushed to the adapter again. Scanning runs between onResume() and onPause(), and only once
 * location permission is granted, either up front or through the request made in onCreateView().
 * New results are dropped while a finger is down on the list, so rows do not shift under a touch.
 */
package telvetor.mobicar2.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import telvetor.mobicar2.R;
import telvetor.mobicar2.adapters.ScannedDeviceAdapter;
import telvetor.mobicar2.library.fragment.TitledFragment;
import telvetor.mobicar2.library.j.DeviceUtils;
import telvetor.mobicar2.library.views.DividerItemDecoration;
import telvetor.mobicar2.models.ScannedDeviceItem;

public class DeviceScanFragment extends TitledFragment implements ScannedDeviceAdapter.ScannedDeviceListener {
    /**
     * Gates both startScan() and stopScan(). It is set by the permission check in onCreateView()
     * and again when the request is granted.
     */
    boolean permissionGranted;
    private DeviceScanListener listener;
    /**
     * Keyed by address, so repeated advertisements from one device replace its entry. Re-putting
     * an existing key leaves a LinkedHashMap's order unchanged, so a device keeps the row where it
     * first appeared.
     */
    private LinkedHashMap<String, ScannedDeviceItem> devices = new LinkedHashMap<>();
    private RecyclerView listView;
    private ScannedDeviceAdapter scanAdapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from a touch down or move until the matching up or cancel; see onItemTouch().
     */
    private boolean scrolling;
    private TextView guideView;

    public static DeviceScanFragment newInstance(String title, int elevation, ArrayList<ScannedDeviceItem> items) {
        DeviceScanFragment f = new DeviceScanFragment();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putInt("elevation", elevation);
        b.putParcelableArrayList("key_scan_items", items);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // If the arguments or the list are missing, the map simply starts empty.
            ArrayList<ScannedDeviceItem> list = arguments.getParcelableArrayList("key_scan_items");
            if (list != null) {
                for (ScannedDeviceItem i : list) {
                    devices.put(i.getMacAddress(), i);
                }
            }
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_device_scan, container, false);

        // Reads the theme's colorBackground, falling back to 0 when the attribute is absent, and
        // paints the whole layout with it.
        int[] attrs = new int[]{android.R.attr.colorBackground};
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(attrs);
        int listBackground = ta.getColor(0, 0);
        ta.recycle();

        layout.setBackgroundColor(listBackground);
        listView = (RecyclerView) layout.findViewById(R.id.list);
        guideView = (TextView) layout.findViewById(R.id.tv_guide_serial);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGuideRequested();
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getActivity(), R.drawable.line_divider_black)
        ));

        scanAdapter = new ScannedDeviceAdapter(getActivity(), this);
        scanAdapter.setItems(devices.values());
        listView.setAdapter(scanAdapter);

        // Without permission, the startScan() call from onResume() returns at once, and scanning
        // begins only from onRequestPermissionsResult().
        permissionGranted = DeviceUtils.hasLocationPermission(getActivity());
        if (!permissionGranted) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        return layout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result, for the coarse location permission, is checked before
            // scanning starts.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                startScan();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails as soon as the fragment is attached if the host cannot receive the selection or
        // guide callbacks the click handlers send.
        if (context instanceof DeviceScanListener) {
            listener = (DeviceScanListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops here and restarts in onResume(); keep the two paired.
        stopScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        startScan();
    }

    private void startScan() {
        if (!permissionGranted) return;
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    private void stopScan() {
        if (!permissionGranted) return;
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            byte[] rec = DeviceUtils.extractRecord(scanRecord);
            // Only records with the expected header bytes come from a supported device.
            if (rec != null
                    && rec.length >= 4
                    && rec[0] == -128
                    && rec[1] == 3
                    && rec[3] == 1) {
                // Byte 2 is passed as the version. The bytes from index 4 up to 8 become the
                // serial through DeviceUtils, and copyOfRange pads with zeros when the record is
                // shorter than eight bytes.
                addDevice(rec[2], device.getName(), device.getAddress(),
                        DeviceUtils.toUnsignedLong(DeviceUtils.readIntLE(Arrays.copyOfRange(rec, 4, 8))),
                        rssi);
            }
        }
    };

    private void addDevice(int version, String name, String address, long serial, int rssi) {
        // Results that arrive during a touch are discarded, not queued. The next advertisement
        // from the same device adds it back.
        if (scrolling) {
            return;
        }
        ScannedDeviceItem viewModel = new ScannedDeviceItem(version, name, address, serial, rssi);
        devices.put(address, viewModel);
        // The whole list is handed over and redrawn on each accepted result.
        scanAdapter.setItems(devices.values());
        scanAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(ScannedDeviceItem item) {
        listener.onDeviceSelected(item);
    }

    @Override
    public void onItemTouch(int position, MotionEvent motionEvent) {
        // Down and move pause list updates, and up and cancel resume them. Any other action leaves
        // the flag unchanged.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrolling = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                break;

        }
    }

    /**
     * onAttach() requires the host to implement this.
     */
    public interface DeviceScanListener {
        void onDeviceSelected(ScannedDeviceItem item);

        void onGuideRequested();
    }
}
