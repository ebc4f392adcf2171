// Plain stand-in for the car's alarm unit, a device these machines lack (test scope): its radio, through Robolectric's Bluetooth shadows.
package telvetor.mobicar2.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import telvetor.mobicar2.ble2.ClientUuids;
import telvetor.mobicar2.ble2.ServerUuids;

/*
 * Part of the stand-in for the car's alarm unit (see AlarmUnitStandIn): its radio, played through Robolectric's
 * Bluetooth shadows. It advertises (ShadowBluetoothLeScanner), accepts the phone's bond (ShadowBluetoothDevice) and
 * sends the bond and discovery broadcasts that the phone's stack would, serves its GATT table to each connectGatt of
 * the app (ShadowBluetoothGatt: the unit sees the app's writes through the link's callback and notifies through it),
 * and, for a type-0 unit, connects to the phone's GATT server (ShadowBluetoothGattServer via PhoneGattServerShadow).
 */
final class UnitRadio {
    /** Service UUIDs of the stand-in's choice: the app looks its characteristics up by their own UUIDs only. */
    static final UUID CLIENT_SERVICE_UUID = UUID.fromString("ACEB0300-8BB0-4AC3-9B55-05D7052A89C5");
    static final UUID START_SERVICE_UUID = UUID.fromString("ACEB0100-8BB0-4AC3-9B55-05D7052A89C5");

    private final AlarmUnitStandIn unit;
    private final List<ClientLink> links = new CopyOnWriteArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private ScanResult advertisement;
    private volatile boolean inRange = true;
    private int lastBond;
    private boolean lastDiscovering;

    // The link to the phone's GATT server (type-0 unit).
    private volatile PhoneGattServerShadow phoneServer;
    private final Framing phoneFraming = new Framing();
    private int phoneRequestId;
    private long phoneRetryAt;

    UnitRadio(AlarmUnitStandIn unit) {
        this.unit = unit;
    }

    void start() {
        adapter = ((BluetoothManager) unit.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(unit.address);
        ShadowBluetoothDevice shadowDevice = Shadows.shadowOf(device);
        shadowDevice.setName(name());
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setCreatedBond(true);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
        // Connection attempts the app made before the unit was installed are answered too.
        for (BluetoothGatt gatt : shadowDevice.getBluetoothGatts()) {
            if (!Shadows.shadowOf(gatt).isClosed() && !Shadows.shadowOf(gatt).isConnected()
                    && Shadows.shadowOf(gatt).getGattCallback() != null) {
                onNewGatt(gatt);
            }
        }
        lastBond = device.getBondState();
        lastDiscovering = adapter.isDiscovering();
        advertise();
        unit.every(this::watch, 20);
    }

    void stop() {
        dropLinks();
        links.clear();
        Shadows.shadowOf(device).setGattConnectionInterceptor(null);
    }

    private String name() {
        return "Alarm unit " + unit.serial;
    }

    // ---------------------------------------------------------------- advertising

    /** Manufacturer data (company 0x0380) 01 ... as DeviceAddPresenter.onScanResult reads it, then the name. */
    private void advertise() {
        long serial = unit.serial;
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        byte[] manufacturer = {(byte) 0x80, 0x03, (byte) unit.type, 0x01,
                (byte) serial, (byte) (serial >> 8), (byte) (serial >> 16), (byte) (serial >> 24)};
        ad.write(manufacturer.length + 1);
        ad.write(0xFF);
        ad.write(manufacturer, 0, manufacturer.length);
        byte[] name = name().getBytes(StandardCharsets.US_ASCII);
        ad.write(name.length + 1);
        ad.write(0x09);
        ad.write(name, 0, name.length);
        // The advertisement is built only once, in start, with a fixed RSSI of -55. It reaches
        // just the scan callbacks that are registered at that moment, and only once. A real unit
        // that keeps advertising is reported again for each advertisement the phone receives.
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -55,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = Shadows.shadowOf(scanner);
            shadowScanner.addScanResult(advertisement);
            for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
    }

    // ---------------------------------------------------------------- the phone's stack: bond and discovery

    /** Every 20 ms on the unit's thread: bond changes, the end of discovery, the type-0 unit's link to the phone. */
    private void watch() {
        int bond = device.getBondState();
        // Bond changes reach the app only when this 20 ms poll notices them.
        // ACTION_BOND_STATE_CHANGED can therefore arrive up to one poll late. A state that lasts
        // less than one poll, such as BOND_BONDING, may never be broadcast at all. The phone's
        // stack broadcasts each change as it happens.
        if (bond != lastBond) {
            int previous = lastBond;
            lastBond = bond;
            ShadowBluetoothAdapter shadowAdapter = Shadows.shadowOf(adapter);
            Set<BluetoothDevice> bonded = adapter.getBondedDevices() == null ? new HashSet<>()
                    : new HashSet<>(adapter.getBondedDevices());
            if (bond == BluetoothDevice.BOND_BONDED) {
                bonded.add(device);
            } else if (bond == BluetoothDevice.BOND_NONE) {
                bonded.remove(device);
                // The unit takes a new bond again, as when it is set to pairing.
                Shadows.shadowOf(device).setCreatedBond(true);
            }
            shadowAdapter.setBondedDevices(bonded);
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
            unit.context.sendBroadcast(intent);
        }
        boolean discovering = adapter.isDiscovering();
        if (discovering != lastDiscovering) {
            lastDiscovering = discovering;
            // One unit speaks for the phone's adapter.
            if (AlarmUnitStandIn.units().indexOf(unit) == 0) {
                unit.context.sendBroadcast(new Intent(discovering ? BluetoothAdapter.ACTION_DISCOVERY_STARTED
                        : BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }
        if (unit.type == 0) {
            watchPhoneServer();
        }
    }

    /**
     * Bonds at once without sending ACTION_BOND_STATE_CHANGED, because setting lastBond keeps
     * watch from seeing a change to broadcast. A bond made through the phone's stack is always
     * broadcast.
     */
    void bondNow() {
        Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        lastBond = BluetoothDevice.BOND_BONDED;
        Set<BluetoothDevice> bonded = adapter.getBondedDevices() == null ? new HashSet<>()
                : new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        Shadows.shadowOf(adapter).setBondedDevices(bonded);
    }

    boolean isBonded() {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    boolean isConnected() {
        for (ClientLink link : links) {
            if (link.isUp()) {
                return true;
            }
        }
        return phoneServer != null;
    }

    void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLinks();
        } else {
            for (ClientLink link : links) {
                link.connectIfWaiting();
            }
        }
    }

    void dropLinks() {
        for (ClientLink link : links) {
            link.drop();
        }
        disconnectFromPhone(true);
    }

    /** A notification (type byte + payload) to every link that listens: the app's links and the phone's server. */
    void sendEvent(byte[] event) {
        for (ClientLink link : links) {
            link.notify(ClientUuids.NOTIFY_UUID, event);
        }
        writeToPhone(ServerUuids.SERVER_NOTIFY_UUID, event);
    }

    // ---------------------------------------------------------------- client role: the app connects to the unit

    private void onNewGatt(BluetoothGatt gatt) {
        links.removeIf(old -> old.ended || old.shadow.isClosed());
        ClientLink link = new ClientLink(gatt);
        links.add(link);
        unit.post(link::connectIfWaiting, 20);
    }

    private BluetoothGattService[] gattTable() {
        BluetoothGattService client = new BluetoothGattService(CLIENT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        client.addCharacteristic(characteristic(ClientUuids.STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        client.addCharacteristic(characteristic(ClientUuids.COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
        client.addCharacteristic(characteristic(ClientUuids.PROPERTIES_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ));
        client.addCharacteristic(characteristic(ClientUuids.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE));
        if (unit.type != 0) {
            return new BluetoothGattService[]{client};
        }
        // A type-0 unit takes the start command on SERVER_WRITE and answers on SERVER_READ (ServerBleConnection).
        BluetoothGattService start = new BluetoothGattService(START_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        start.addCharacteristic(characteristic(ServerUuids.SERVER_READ_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        start.addCharacteristic(characteristic(ServerUuids.SERVER_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE));
        return new BluetoothGattService[]{client, start};
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(ServerUuids.CLIENT_CONFIG_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /**
     * One connectGatt of the app. The app's callback is wrapped, so that the unit sees what the app writes (the
     * shadow reports each write to the callback) and which notifications it turns on; the unit notifies through it.
     */
    private final class ClientLink extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final BluetoothGattService[] table = gattTable();
        private final Set<UUID> notifying = java.util.concurrent.ConcurrentHashMap.newKeySet();
        private final Framing commandFraming = new Framing();
        private final Framing startFraming = new Framing();
        private volatile boolean up;
        private volatile boolean ended;

        ClientLink(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = Shadows.shadowOf(gatt);
            this.app = shadow.getGattCallback();
            for (BluetoothGattService service : table) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        shadow.allowCharacteristicNotification(c);
                    }
                }
            }
            shadow.setGattCallback(this);
        }

        boolean isUp() {
            return up && !shadow.isClosed();
        }

        /** The unit answers the connection attempt when it is in range. */
        void connectIfWaiting() {
            if (!up && !ended && inRange && !shadow.isClosed()) {
                AlarmUnitStandIn.trace("link up");
                shadow.notifyConnection(unit.address);
            }
        }

        void drop() {
            if (isUp()) {
                shadow.notifyDisconnection(unit.address);
            }
            up = false;
        }

        /** Sends a value as a notification, if the app has turned that characteristic's notifications on. */
        void notify(UUID uuid, byte[] value) {
            if (!isUp() || !notifying.contains(uuid)) {
                return;
            }
            BluetoothGattCharacteristic c = find(uuid);
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }

        private BluetoothGattCharacteristic find(UUID uuid) {
            for (BluetoothGattService service : table) {
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                if (c != null) {
                    return c;
                }
            }
            return null;
        }

        /** A write of the app reached the unit (runs on the unit's thread). */
        private void onWrite(UUID uuid, byte[] value) {
            AlarmUnitStandIn.trace("write " + uuid.toString().substring(4, 8) + " " + value.length + " bytes");
            if (ClientUuids.COMMAND_UUID.equals(uuid) || ServerUuids.SERVER_WRITE_UUID.equals(uuid)) {
                boolean command = ClientUuids.COMMAND_UUID.equals(uuid);
                byte[] packet = (command ? commandFraming : startFraming).add(value);
                if (packet != null) {
                    byte[] answer = unit.answer(packet);
                    // The reply, then the notifications of what changed.
                    unit.later(() -> {
                        reply(command ? ClientUuids.STATUS_UUID : ServerUuids.SERVER_READ_UUID, answer);
                        unit.flush();
                    });
                }
                return;
            } else if (ClientUuids.PROPERTIES_UUID.equals(uuid)) {
                unit.onPhoneProperties(value);
            } else if (ClientUuids.NOTIFY_UUID.equals(uuid)) {
                // The app asks for the unit's current state once its notifications are set up.
                unit.queueAll();
            }
            unit.flush();
        }

        private void reply(UUID uuid, byte[] packet) {
            for (byte[] chunk : Framing.split(packet)) {
                notify(uuid, chunk);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            up = newState == BluetoothGatt.STATE_CONNECTED;
            if (!up) {
                ended = true;
                notifying.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            unit.post(() -> onWrite(uuid, value));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            boolean on = d.getValue() != null && !Arrays.equals(d.getValue(),
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            unit.post(() -> {
                if (on) {
                    notifying.add(uuid);
                } else {
                    notifying.remove(uuid);
                }
            });
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }

    // ---------------------------------------------------------------- type 0: the unit connects to the phone's server

    /** A bonded (or started) type-0 unit connects when the phone's server is up, and notices when it is dropped. */
    private void watchPhoneServer() {
        PhoneGattServerShadow server = phoneServer;
        if (server != null) {
            if (server.isClosed() || server.isConnectionCancelled(device)) {
                disconnectFromPhone(false);
            }
        } else if (inRange && (isBonded() || unit.isLinkedForStandIn()) && System.currentTimeMillis() >= phoneRetryAt
                && PhoneGattServerShadow.openServer(ServerUuids.SERVER_SERVICE_UUID) != null) {
            connectToPhone();
        }
    }

    void connectToPhone() {
        if (phoneServer != null || !inRange) {
            return;
        }
        PhoneGattServerShadow server = PhoneGattServerShadow.openServer(ServerUuids.SERVER_SERVICE_UUID);
        if (server == null) {
            if (!PhoneGattServerShadow.isInstalled()) {
                System.err.println("alarm unit stand-in: a type-0 unit needs @Config(shadows = PhoneGattServerShadow.class)");
            }
            return;
        }
        AlarmUnitStandIn.trace("connecting to the phone's server");
        server.attach(unit.address);
        server.notifyConnection(device);
        // It reads the phone's properties first; the phone answers only for a unit it keeps a session for.
        BluetoothGattServer real = server.server();
        BluetoothGattCharacteristic properties = real.getService(ServerUuids.SERVER_SERVICE_UUID)
                .getCharacteristic(ServerUuids.SERVER_PROPERTIES_UUID);
        int before = server.getResponses().size();
        server.getGattServerCallback().onCharacteristicReadRequest(device, ++phoneRequestId, 0, properties);
        List<byte[]> responses = server.getResponses();
        byte[] value = responses.size() > before ? responses.get(responses.size() - 1) : null;
        if (value == null) {
            AlarmUnitStandIn.trace("the phone does not know the unit; it tries again later");
            server.notifyDisconnection(device);
            server.detach(unit.address);
            phoneRetryAt = System.currentTimeMillis() + 1000;
            return;
        }
        unit.onPhoneProperties(value);
        phoneServer = server;
        // Its first writes of state make the phone's session CONNECTED.
        unit.queueAll();
        unit.flush();
    }

    private void disconnectFromPhone(boolean tellPhone) {
        PhoneGattServerShadow server = phoneServer;
        phoneServer = null;
        if (server != null) {
            // It tries again a second later, as long as it is bonded and in range.
            phoneRetryAt = System.currentTimeMillis() + 1000;
            server.detach(unit.address);
            if (tellPhone && !server.isClosed()) {
                server.notifyDisconnection(device);
            }
        }
    }

    private void writeToPhone(UUID uuid, byte[] value) {
        PhoneGattServerShadow server = phoneServer;
        if (server == null) {
            return;
        }
        BluetoothGattService service = server.server().getService(ServerUuids.SERVER_SERVICE_UUID);
        if (service == null) {
            return;
        }
        // Each value reaches the phone as a write request with response needed, offset 0 and no
        // prepared write. This holds whatever the characteristic's properties say.
        server.notifyOnCharacteristicWriteRequest(device, ++phoneRequestId, service.getCharacteristic(uuid),
                false, true, 0, value);
    }

    /** An indication or notification of the phone's server to this unit (called on the phone's thread). */
    boolean onPhoneNotification(UUID uuid, byte[] value) {
        if (phoneServer == null) {
            return false;
        }
        byte[] copy = value.clone();
        unit.post(() -> {
            if (ServerUuids.SERVER_COMMAND_UUID.equals(uuid)) {
                byte[] packet = phoneFraming.add(copy);
                if (packet != null) {
                    byte[] answer = unit.answer(packet);
                    unit.later(() -> {
                        for (byte[] chunk : Framing.split(answer)) {
                            writeToPhone(ServerUuids.SERVER_STATUS_UUID, chunk);
                        }
                        unit.flush();
                    });
                }
                return;
            } else if (ServerUuids.SERVER_PROPERTIES_UUID.equals(uuid)) {
                unit.onPhoneProperties(copy);
            }
            unit.flush();
        });
        return true;
    }
}
