// Plain stand-in for the car's alarm unit, a device these machines lack (test scope): it answers the app as the unit would.
package telvetor.mobicar2.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.models.ble.AutostartScheduler;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.library.models.ble.FwHdr;
import telvetor.mobicar2.library.models.ble.LogRecord;

/*
 * STAND-IN for the car's alarm unit: a device that these machines lack. It is not the unit rebuilt; it is a plain,
 * small model of the unit's side of the app's Bluetooth protocol, written from the app's own code (ble2/ClientUuids,
 * ServerUuids, BleDeviceConnection, ServerBleConnection, ble/GattServerManager, library/ble/BleConnection and the
 * JBBP records in library/models/ble), so that the app's BLE code and RxAndroidBle run unchanged under Robolectric.
 *
 * What it does (the radio part is UnitRadio, the chunk framing is Framing):
 * - advertises as activities/DeviceAddPresenter expects: manufacturer data 80 03, type, 01, the serial (LE int);
 * - accepts the phone's bond (and sends the bond and discovery broadcasts that Robolectric's adapter does not);
 * - serves the client-role characteristics of ClientUuids (STATUS and NOTIFY notifications, COMMAND and PROPERTIES
 *   writes); a type-0 unit also serves the start pair SERVER_READ/SERVER_WRITE and connects to the phone's GATT
 *   server (ServerUuids), reads the phone's properties there and writes its replies to SERVER_STATUS and its events
 *   to SERVER_NOTIFY;
 * - answers each framed request: command 161, settings read 193 / write 194, log 160, core info 178, VIN 65, OBD2
 *   errors 67 and clearing 183, debug log 219, firmware 85 (64 header, 66 data block, 67 offset query, 6 flash);
 *   a request it does not know gets status 1, a refused one status 4 (e.g. OBD2 without ignition or CAN);
 * - keeps its own state (guard mode, locks, engine, zones, settings by id, the 14 autostart timers, OBD2 errors,
 *   log, firmware bytes received, core version) and sends car state, log record and CAN data notifications when
 *   that state changes. Its rules are its own simple ones, following the demo car (ble2/AlarmController) where the
 *   app has one: e.g. arm 5 -> guard mode 5, doors locked, log GE_ARM; start 28 only while armed without alarm.
 *
 * How a test uses it (Robolectric test, the app's Application from the manifest):
 *
 *   Context context = RuntimeEnvironment.getApplication();
 *   AlarmUnitStandIn unit = AlarmUnitStandIn.install(context, "AA:BB:CC:DD:EE:01", 2, 1234567L);
 *   // install() also turns the phone's Bluetooth and location on and grants the permissions (prepareHost).
 *   // ... start the add-car screen / main screen: the app scans, bonds and connects as on a phone ...
 *   AlarmUnitStandIn.runUntil(unit::isConnected, 10000);       // idles the main looper while waiting
 *   // ... click arm on the dashboard ...
 *   AlarmUnitStandIn.runUntil(() -> unit.guardMode() == CarState.GUARD_MODE_ARM, 5000);
 *   unit.setEngine(true);  unit.sendLogRecord(LogRecord.GE_SHOCK_ALARM, 0);  unit.setIgnition(true);
 *   unit.setZone(AlarmUnitStandIn.ZONE_DOOR_DRV, true);  unit.triggerAlarm(AlarmUnitStandIn.ZONE_SHOCK);
 *   unit.putSetting(id, bytes);  unit.refuseWrites(id, true);  unit.setObd2Errors("P0300");  unit.dropLink();
 *   unit.setReplyDelay(50);  // slower answers, e.g. to stop a firmware transfer midway
 *   unit.commands(), unit.requests(), unit.setting(id), unit.firmwareBytesReceived(), unit.coreBuild() to check;
 *   unit.uninstall();                                           // in @After
 * -Dstandin.trace=true prints what the unit receives.
 *
 * A type-0 unit (served through the phone's GATT server, ServerBleConnection) needs the server shadow as well:
 * @Config(shadows = PhoneGattServerShadow.class) on the test class, or "shadows=telvetor.mobicar2.standin.
 * PhoneGattServerShadow" in robolectric.properties. Call install() before the screen that scans starts (Robolectric's
 * scanner hands stored results to a scan when it starts; install() also hands them to scans already running).
 */
public final class AlarmUnitStandIn {
    /** Zone bits, in the order of one CarState zone block (bit n of the 24-bit little-endian block). */
    public static final int ZONE_IGN = 0, ZONE_HOOD = 1, ZONE_DOOR_DRV = 2, ZONE_DOOR_FP = 3, ZONE_DOOR_RL = 4,
            ZONE_DOOR_RR = 5, ZONE_TRUNK = 6, ZONE_TRUNK_WINDOW = 7, ZONE_SHOCK = 8, ZONE_TILT = 9, ZONE_MOTION = 10,
            ZONE_DOORS_LAMP = 11, ZONE_TRUNK_LAMP = 12, ZONE_BRAKE = 13, ZONE_HBRAKE = 14, ZONE_PARK = 15,
            ZONE_EXTERNAL = 22, ZONE_RESET = 23;

    /** Reply statuses the app's BleConnection tells apart. */
    static final int OK = 0, NOT_SUPPORTED = 1, BAD_FORMAT = 3, FAILED = 4;

    private static final int SRC_BLE = LogRecord.SRC_BLE;
    private static final List<AlarmUnitStandIn> UNITS = new CopyOnWriteArrayList<>();

    final Context context;
    final String address;
    final int type;
    final long serial;
    final UnitRadio radio;
    private final ScheduledExecutorService thread;

    // The unit's state. Changed on the unit's thread only; read from anywhere.
    private volatile int guardMode = CarState.GUARD_MODE_DISARM;
    private volatile boolean panic, locked, unlocked = true, engine, autostart, preheater, headLamp;
    private volatile int activeZones, alarmZones;
    private volatile boolean linked, canAvailable = true;
    private volatile long odometer = 12345;
    private volatile int rpm = 850, voltage = 124, internalTemp = 21, externalTemp = 5, speed, coolantTemp = 90,
            fuelLevel = 60, rssi = -60;
    private final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();
    private final Set<Integer> refusedWrites = ConcurrentHashMap.newKeySet();
    private final List<byte[]> log = new CopyOnWriteArrayList<>();
    private final List<byte[]> obd2Errors = new CopyOnWriteArrayList<>();
    private volatile String vin = "WVWZZZ1JZ3W386752";
    private volatile int coreBuild = 700, coreVersion = 2, coreCrc;
    private volatile byte[] coreDate = {0x01, 0x06, 0x25};
    private volatile byte[] firmwareHeader;
    private final ByteArrayOutputStream firmwareData = new ByteArrayOutputStream();
    private volatile byte[] phoneProperties;
    private volatile int replyDelayMs = 5;
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final List<Integer> requests = new CopyOnWriteArrayList<>();
    /** Notifications (type byte + payload) waiting to go out after the current reply. */
    private final List<byte[]> outbox = new ArrayList<>();

    private AlarmUnitStandIn(Context context, String address, int type, long serial) {
        this.context = context.getApplicationContext();
        this.address = address;
        this.type = type;
        this.serial = serial;
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "alarm-unit-" + address);
            t.setDaemon(true);
            return t;
        });
        this.radio = new UnitRadio(this);
        setObd2Errors("P0300", "P1425");
        // Its log starts with its power-up (an empty log reply would not parse in the app: JBBP's [_] list).
        addLog(LogRecord.GE_RESET, 0);
        outbox.clear();
    }

    /**
     * Stands a unit up: prepares the phone (prepareHost), advertises, accepts a bond and answers connections.
     * type is the unit type byte of the advertisement (0, 2 or 3), serial its 32-bit serial number.
     */
    public static AlarmUnitStandIn install(Context context, String address, int type, long serial) {
        for (AlarmUnitStandIn old : UNITS) {
            // Left over from an earlier test (another Application) or the same address again.
            if (old.context != context.getApplicationContext() || old.address.equals(address)) {
                old.uninstall();
            }
        }
        prepareHost(context);
        AlarmUnitStandIn unit = new AlarmUnitStandIn(context, address, type, serial);
        UNITS.add(unit);
        unit.radio.start();
        return unit;
    }

    /** The phone's side that a unit needs: Bluetooth LE on, location on, the scan and connect permissions. */
    public static void prepareHost(Context context) {
        android.app.Application app = (android.app.Application) context.getApplicationContext();
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_ADVERTISE);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadows.shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locationManager).setLocationEnabled(true);
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Stops the unit: drops its links, stops advertising and its thread. */
    public void uninstall() {
        UNITS.remove(this);
        try {
            call(() -> {
                radio.stop();
                return null;
            });
        } catch (IllegalStateException busy) {
            // The unit's thread did not get to it in time; it is stopped below all the same.
        }
        thread.shutdownNow();
    }

    static AlarmUnitStandIn find(String address) {
        for (AlarmUnitStandIn unit : UNITS) {
            if (unit.address.equalsIgnoreCase(address)) {
                return unit;
            }
        }
        return null;
    }

    static List<AlarmUnitStandIn> units() {
        return UNITS;
    }

    /**
     * Waits on the test's (main) thread until the condition holds: idles the main looper in steps of 10 ms, so that
     * main-thread work (AndroidSchedulers.mainThread(), Handler.postDelayed, broadcasts) runs and the host's clock
     * moves on with real time, while RxAndroidBle's threads and the unit's thread run. Returns false on timeout.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // ---------------------------------------------------------------- what tests read and set

    public String address() {
        return address;
    }

    public int guardMode() {
        return guardMode;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEngineRunning() {
        return engine;
    }

    public boolean isPreheaterOn() {
        return preheater;
    }

    public boolean isAlarm() {
        return alarmZones != 0 || panic;
    }

    public boolean isZoneActive(int zone) {
        return (activeZones & 1 << zone) != 0;
    }

    /** True while the app holds a link to the unit (client role) or the unit is connected to the phone's server. */
    public boolean isConnected() {
        return radio.isConnected();
    }

    public boolean isBonded() {
        return radio.isBonded();
    }

    /** The command codes (161 requests) received so far, in order. */
    public List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    /** The request ids received so far, in order. */
    public List<Integer> requests() {
        return new ArrayList<>(requests);
    }

    /** The phone's properties as last written or read (PhoneLocalProperties.toByteArray, 7 bytes), or null. */
    public byte[] phoneProperties() {
        return phoneProperties;
    }

    /** The stored value of a setting id (after the app's writes), or null if never read nor written. */
    public byte[] setting(int id) {
        return settings.get(id & 0xFFFF);
    }

    public void putSetting(int id, byte[] value) {
        settings.put(id & 0xFFFF, value.clone());
    }

    /** Writes of this setting id are answered as not written (result 1). */
    public void refuseWrites(int id, boolean refuse) {
        if (refuse) {
            refusedWrites.add(id & 0xFFFF);
        } else {
            refusedWrites.remove(id & 0xFFFF);
        }
    }

    /** Firmware bytes received after the last header (85/64), not yet flashed (kept until the next header). */
    public int firmwareBytesReceived() {
        synchronized (firmwareData) {
            return firmwareData.size();
        }
    }

    public int coreBuild() {
        return coreBuild;
    }

    public void setCoreBuild(int build) {
        coreBuild = build;
    }

    public void setEngine(boolean running) {
        change(() -> {
            engine = running;
            autostart = false;
            activeZones = running ? activeZones | 1 << ZONE_IGN : activeZones & ~(1 << ZONE_IGN);
            queueCanData();
        });
    }

    public void setIgnition(boolean on) {
        setZone(ZONE_IGN, on);
    }

    /** Opens or closes a zone (door, trunk, hood, ignition ...: ZONE_*) and sends the car state. */
    public void setZone(int zone, boolean active) {
        change(() -> {
            if (active) {
                activeZones |= 1 << zone;
            } else {
                activeZones &= ~(1 << zone);
            }
        });
    }

    /** The armed car's alarm goes off for a zone (ignored unless armed): car state and the log record follow. */
    public boolean triggerAlarm(int zone) {
        return call(() -> {
            if (guardMode != CarState.GUARD_MODE_ARM) {
                return false;
            }
            alarmZones |= 1 << zone;
            activeZones |= 1 << zone;
            queueCarState();
            addLog(alarmEvent(zone), zoneMask(zone));
            flush();
            return true;
        });
    }

    /** Adds a record to the unit's log and sends it as a live log notification. */
    public void sendLogRecord(int event, int param) {
        change(() -> addLog(event, param));
    }

    /** New CAN readings (sent as a CAN data notification). rpm counts while the engine runs. */
    public void setCanData(long odometer, int rpm, int voltage, int internalTemp, int externalTemp, int speed,
                           int coolantTemp, int fuelLevel, int rssi) {
        change(() -> {
            this.odometer = odometer;
            this.rpm = rpm;
            this.voltage = voltage;
            this.internalTemp = internalTemp;
            this.externalTemp = externalTemp;
            this.speed = speed;
            this.coolantTemp = coolantTemp;
            this.fuelLevel = fuelLevel;
            this.rssi = rssi;
            queueCanData();
        });
    }

    /** Without CAN the unit answers VIN and OBD2 requests with status 4 (the app's "no CAN" case). */
    public void setCanAvailable(boolean available) {
        canAvailable = available;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /** The stored OBD2 trouble codes, e.g. "P0300", "C1234", "U0100". */
    public void setObd2Errors(String... codes) {
        obd2Errors.clear();
        for (String code : codes) {
            String c = code.toUpperCase();
            int letter = "PCBU".indexOf(c.charAt(0));
            int first = letter << 6 | Character.digit(c.charAt(1), 16) << 4 | Character.digit(c.charAt(2), 16);
            int second = Character.digit(c.charAt(3), 16) << 4 | Character.digit(c.charAt(4), 16);
            obd2Errors.add(new byte[]{(byte) first, (byte) second});
        }
    }

    public int obd2ErrorCount() {
        return obd2Errors.size();
    }

    /** The unit takes this long to answer each request (0: at once), e.g. to stop a firmware transfer midway. */
    public void setReplyDelay(int ms) {
        replyDelayMs = ms;
    }

    /** Out of range: the unit stops answering connection attempts (and a link that is up drops). */
    public void setInRange(boolean inRange) {
        call(() -> {
            radio.setInRange(inRange);
            return null;
        });
    }

    /** The link drops (as when the car drives away); the app's reconnect logic takes over. */
    public void dropLink() {
        call(() -> {
            radio.dropLinks();
            return null;
        });
    }

    /** As if the phone had been paired with the unit before (no broadcast). */
    public void bond() {
        call(() -> {
            radio.bondNow();
            return null;
        });
    }

    /** A type-0 unit connects to the phone's GATT server now (it also does so by itself once bonded). */
    public void connectToPhone() {
        call(() -> {
            radio.connectToPhone();
            return null;
        });
    }

    /** With -Dstandin.trace=true the unit prints what it receives and sends, with the time. */
    static void trace(String what) {
        if (Boolean.getBoolean("standin.trace")) {
            System.out.println("[alarm unit " + System.currentTimeMillis() % 100000 + "] " + what);
        }
    }

    // ---------------------------------------------------------------- the unit's thread

    void post(Runnable task) {
        post(task, 0);
    }

    void post(Runnable task, long delayMs) {
        if (thread.isShutdown()) {
            return;
        }
        thread.schedule(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs a reply now, or after the reply delay (on the unit's thread, in order). */
    void later(Runnable reply) {
        if (replyDelayMs > 0) {
            post(reply, replyDelayMs);
        } else {
            reply.run();
        }
    }

    void every(Runnable task, long periodMs) {
        thread.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    <T> T call(Callable<T> task) {
        try {
            if (Thread.currentThread().getName().equals("alarm-unit-" + address)) {
                return task.call();
            }
            Future<T> future = thread.submit(task);
            return future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("alarm unit stand-in: " + e, e);
        }
    }

    private void change(Runnable change) {
        call(() -> {
            change.run();
            queueCarState();
            flush();
            return null;
        });
    }

    // ---------------------------------------------------------------- requests and replies

    /** One whole request packet from the phone; returns the reply packet. Runs on the unit's thread. */
    byte[] answer(byte[] p) {
        int id = p[0] & 0xFF;
        requests.add(id);
        trace("request " + id + (p.length > 1 ? "/" + (p[1] & 0xFF) : "") + ", " + p.length + " bytes");
        switch (id) {
            case 161:
                return status(161, p.length > 1 && command(p[1] & 0xFF));
            case 193:
                return readSettings(p);
            case 194:
                return writeSettings(p);
            case 160:
                return logRecords();
            case 178:
                return coreInfo();
            case 65:
                return canAvailable ? concat(new byte[]{65, OK}, vin17()) : reply(65, FAILED);
            case 67:
                return canAvailable && isZoneActive(ZONE_IGN) ? concat(new byte[]{67, OK}, obd2Bytes()) : reply(67, FAILED);
            case 183:
                // Acknowledged only (BleConnection has no case for 183; its 182 case would need codes left, and an
                // empty list does not parse): the app shows no errors on its next read.
                if (!canAvailable || !isZoneActive(ZONE_IGN)) {
                    return reply(183, FAILED);
                }
                obd2Errors.clear();
                return reply(183, OK);
            case 219:
                return concat(new byte[]{(byte) 219, OK}, ("stand-in unit " + serial + ": guard " + guardMode
                        + ", requests " + requests.size()).getBytes(StandardCharsets.US_ASCII));
            case 85:
                return firmware(p);
            default:
                return reply(id, NOT_SUPPORTED);
        }
    }

    /** Command 32 (start) was received: the app has taken this unit as its car. */
    boolean isLinkedForStandIn() {
        return linked;
    }

    /** The phone's properties (time, tag flags, arm and disarm RSSI thresholds) were written or read. */
    void onPhoneProperties(byte[] value) {
        phoneProperties = value.clone();
    }

    /** A commands's state change; false refuses it (status 4). */
    private boolean command(int code) {
        commands.add(code);
        boolean alarm = isAlarm();
        switch (code) {
            case 1: // panic
                panic = true;
                break;
            case 5: // arm
            case 21: // service mode off (the demo car arms here too)
                guardMode = CarState.GUARD_MODE_ARM;
                lock(true);
                addLog(LogRecord.GE_ARM, SRC_BLE);
                break;
            case 3: // disarm
                guardMode = CarState.GUARD_MODE_DISARM;
                lock(false);
                panic = false;
                alarmZones = 0;
                addLog(LogRecord.GE_DISARM, SRC_BLE);
                break;
            case 25: // lock (the arm button in service mode)
                lock(true);
                addLog(LogRecord.GE_ARM, SRC_BLE);
                break;
            case 26: // unlock (the disarm button in service mode)
                lock(false);
                addLog(LogRecord.GE_DISARM, SRC_BLE);
                break;
            case 22: // service mode on
                guardMode = CarState.GUARD_MODE_SERVICE;
                addLog(LogRecord.GE_SERVICE, SRC_BLE);
                break;
            case 23: // panic off
            case 24: // alarm off
                if (!alarm) {
                    return false;
                }
                panic = false;
                alarmZones = 0;
                addLog(LogRecord.GE_ALARM_END, SRC_BLE);
                break;
            case 28: // engine start
                if (alarm || engine || guardMode != CarState.GUARD_MODE_ARM) {
                    return false;
                }
                engine = true;
                autostart = true;
                activeZones |= 1 << ZONE_IGN;
                addLog(LogRecord.ASE_SET_PRESTART, LogRecord.PRESTART_COMMAND);
                queueCanData();
                break;
            case 27: // engine stop
                if (!engine) {
                    return false;
                }
                engine = false;
                autostart = false;
                activeZones &= ~(1 << ZONE_IGN);
                addLog(LogRecord.ASE_IDLE, LogRecord.ASR_COMMAND);
                queueCanData();
                break;
            case 7: // ignition support
                if (!engine) {
                    return false;
                }
                activeZones |= 1 << ZONE_IGN;
                addLog(LogRecord.ASE_IGN_READY, LogRecord.PRESTART_COMMAND);
                break;
            case 29: // pit stop
                if (!engine) {
                    return false;
                }
                addLog(LogRecord.ASE_IGN_PITSTOP, LogRecord.PRESTART_COMMAND);
                break;
            case 10: // trunk
                if (alarm) {
                    return false;
                }
                activeZones ^= 1 << ZONE_TRUNK;
                if (isZoneActive(ZONE_TRUNK)) {
                    addLog(LogRecord.GE_TRUNK_UNLOCK, SRC_BLE);
                }
                break;
            case 31: // pre-heater on
            case 30: // pre-heater off
                preheater = code == 31;
                break;
            case 12: // user commands 1..3 work only on an aux output that the settings enable
            case 14:
            case 16:
                return auxEnabled((code - 12) / 2);
            case 32: // start: sent once after the car was added
                linked = true;
                if (type == 0) {
                    // It connects to the phone's server a moment later, as over the air (the app marks the
                    // session CONNECTING once the start command is written, and CONNECTED at the unit's first write).
                    post(radio::connectToPhone, 200);
                }
                return true;
            default:
                return false;
        }
        queueCarState();
        return true;
    }

    private void lock(boolean lock) {
        locked = lock;
        unlocked = !lock;
    }

    private boolean auxEnabled(int index) {
        int[] ids = {R.integer.settings_oAux1, R.integer.settings_oAux2, R.integer.settings_oAux3};
        byte[] value = settings.get(settingId(ids[index]));
        return value != null && value.length >= 4 && ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0;
    }

    private byte[] readSettings(byte[] p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(193);
        out.write(OK);
        for (int i = 1; i + 1 < p.length; i += 2) {
            int id = (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
            byte[] value = settings.computeIfAbsent(id, this::defaultSetting);
            out.write(id);
            out.write(id >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private byte[] writeSettings(byte[] p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(194);
        out.write(OK);
        int i = 1;
        while (i < p.length) {
            if (i + 3 > p.length || i + 3 + (p[i + 2] & 0xFF) > p.length) {
                return reply(194, BAD_FORMAT);
            }
            int id = (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
            byte[] value = Arrays.copyOfRange(p, i + 3, i + 3 + (p[i + 2] & 0xFF));
            boolean refused = refusedWrites.contains(id);
            if (!refused) {
                settings.put(id, value);
            }
            out.write(id);
            out.write(id >> 8);
            out.write(refused ? 1 : 0);
            i += 3 + value.length;
        }
        return out.toByteArray();
    }

    /** Values of settings never written: the 14 timers unused (deleted), aux outputs off, PIN 0, others one 0 byte. */
    private byte[] defaultSetting(int id) {
        for (int i = 0; i < 14; i++) {
            if (id == settingId("settings_TimerRun" + i)) {
                AutostartScheduler unused = new AutostartScheduler(0, 0, false, false, false, false, false, false, false);
                unused.setDeleted(true);
                return unused.getBytes();
            }
        }
        if (id == settingId(R.integer.settings_oAux1) || id == settingId(R.integer.settings_oAux2)
                || id == settingId(R.integer.settings_oAux3)) {
            return new byte[4];
        }
        if (id == settingId(R.integer.settings_DisarmEmergPinVal)) {
            return new byte[2];
        }
        return new byte[1];
    }

    private int settingId(int resource) {
        try {
            return context.getResources().getInteger(resource) & 0xFFFF;
        } catch (Resources.NotFoundException e) {
            return -1;
        }
    }

    private int settingId(String name) {
        int resource = context.getResources().getIdentifier(name, "integer", context.getPackageName());
        return resource == 0 ? -1 : settingId(resource);
    }

    private byte[] logRecords() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(160);
        out.write(OK);
        for (byte[] record : log) {
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    private byte[] coreInfo() {
        byte[] text = ("stand-in alarm unit, serial " + serial).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(18 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 178).put((byte) OK).put(coreDate).put((byte) coreVersion);
        b.putShort((short) coreBuild).putShort((short) 0).putInt(coreCrc).putInt(0).put(text);
        return b.array();
    }

    /** Firmware transfer 85: 64 header (32 bytes, FwHdr), 66 data block, 67 offset query, 6 flash. */
    private byte[] firmware(byte[] p) {
        int sub = p.length > 1 ? p[1] & 0xFF : -1;
        FwHdr header = header();
        switch (sub) {
            case 64:
                if (p.length < 34) {
                    return reply(85, BAD_FORMAT);
                }
                firmwareHeader = Arrays.copyOfRange(p, 2, 34);
                synchronized (firmwareData) {
                    firmwareData.reset();
                }
                return firmwareReply(64);
            case 66:
                synchronized (firmwareData) {
                    if (header == null || firmwareData.size() + p.length - 2 > fwLen()) {
                        return reply(85, FAILED);
                    }
                    firmwareData.write(p, 2, p.length - 2);
                }
                return firmwareReply(66);
            case 67: {
                // Status 1 with the build and the bytes held: a transfer under way; 0: all bytes are here.
                int held = firmwareBytesReceived();
                ByteBuffer b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
                b.put((byte) 85).put((byte) OK).put((byte) ~67);
                b.put((byte) (header != null && held == fwLen() ? 0 : 1));
                b.putShort((short) (header != null ? header.getFwBuild() : 0)).putInt(header != null ? held : 0);
                return b.array();
            }
            case 6: {
                byte[] image;
                synchronized (firmwareData) {
                    image = firmwareData.toByteArray();
                }
                CRC32 crc = new CRC32();
                crc.update(image);
                // Refused while the engine runs or the car is armed, or when the image is incomplete or broken.
                if (header == null || image.length != fwLen() || (int) crc.getValue() != fwChecksum()
                        || engine || guardMode == CarState.GUARD_MODE_ARM) {
                    return reply(85, FAILED);
                }
                coreBuild = header.getFwBuild();
                coreVersion = header.getFwVersion() & 0xFF;
                coreCrc = (int) crc.getValue();
                Calendar now = Calendar.getInstance();
                coreDate = new byte[]{bcd(now.get(Calendar.DAY_OF_MONTH)), bcd(now.get(Calendar.MONTH) + 1),
                        bcd(now.get(Calendar.YEAR) % 100)};
                firmwareHeader = null;
                synchronized (firmwareData) {
                    firmwareData.reset();
                }
                return firmwareReply(6);
            }
            default:
                return reply(85, NOT_SUPPORTED);
        }
    }

    /** BleConnection reads the sub-command of a firmware answer from byte 2, inverted. */
    private static byte[] firmwareReply(int sub) {
        return new byte[]{85, OK, (byte) ~sub, OK};
    }

    private FwHdr header() {
        try {
            return firmwareHeader == null ? null : FwHdr.getFwHdr(firmwareHeader);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private int fwLen() {
        return firmwareHeader == null ? 0 : ByteBuffer.wrap(firmwareHeader).order(ByteOrder.LITTLE_ENDIAN).getInt(16);
    }

    private int fwChecksum() {
        return firmwareHeader == null ? 0 : ByteBuffer.wrap(firmwareHeader).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    private static byte bcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }

    private byte[] vin17() {
        return Arrays.copyOf((vin + "                 ").getBytes(StandardCharsets.US_ASCII), 17);
    }

    private byte[] obd2Bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] error : obd2Errors) {
            out.write(error, 0, 2);
        }
        return out.toByteArray();
    }

    private static byte[] reply(int id, int status) {
        return new byte[]{(byte) id, (byte) status};
    }

    private static byte[] status(int id, boolean ok) {
        return reply(id, ok ? OK : FAILED);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---------------------------------------------------------------- notifications

    /** Sends the car state, log records and CAN data queued by the last change. */
    void flush() {
        List<byte[]> out;
        synchronized (outbox) {
            out = new ArrayList<>(outbox);
            outbox.clear();
        }
        for (byte[] event : out) {
            radio.sendEvent(event);
        }
    }

    /** The full picture, as sent when the phone asks for it (0xFF written to NOTIFY) or the unit connects. */
    void queueAll() {
        queueCarState();
        queueCanData();
    }

    private void queue(int kind, byte[] payload) {
        synchronized (outbox) {
            // A car state waiting to go out is replaced by the newer one.
            if (kind == 0) {
                outbox.removeIf(e -> e[0] == 0);
            }
            outbox.add(concat(new byte[]{(byte) kind}, payload));
        }
    }

    /** 14 bytes as CarState reads them (bits from the low end of each byte). */
    private void queueCarState() {
        byte[] s = new byte[14];
        s[0] = (byte) (guardMode & 0x0F | (panic ? 0x20 : 0) | (locked ? 0x40 : 0) | (unlocked ? 0x80 : 0));
        putZones(s, 7, alarmZones);
        putZones(s, 10, activeZones);
        s[13] = (byte) ((headLamp ? 0x01 : 0) | (engine ? 0x08 : 0) | (preheater ? 0x40 : 0) | (autostart ? 0x80 : 0));
        queue(0, s);
    }

    private static void putZones(byte[] s, int at, int zones) {
        s[at] = (byte) zones;
        s[at + 1] = (byte) (zones >> 8);
        s[at + 2] = (byte) (zones >> 16);
    }

    /** 15 bytes as CANData reads them: odometer, tachometer (percent, RPM), voltage, temperatures, speed, fuel, RSSI. */
    private void queueCanData() {
        ByteBuffer b = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) odometer).putShort((short) 0).putShort((short) (engine ? rpm : 0));
        b.put((byte) voltage).put((byte) internalTemp).put((byte) externalTemp).put((byte) speed);
        b.put((byte) coolantTemp).put((byte) fuelLevel).put((byte) rssi);
        queue(2, b.array());
    }

    /** A log record (LogRecord: LE seconds since 2000-01-01 local time, event, param), kept and sent live. */
    private void addLog(int event, int param) {
        long start = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0).getTimeInMillis();
        ByteBuffer b = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) ((System.currentTimeMillis() - start) / 1000)).put((byte) event).put((byte) param);
        log.add(b.array());
        while (log.size() > 40) {
            log.remove(0);
        }
        queue(1, b.array());
    }

    private static int alarmEvent(int zone) {
        switch (zone) {
            case ZONE_DOOR_DRV: case ZONE_DOOR_FP: case ZONE_DOOR_RL: case ZONE_DOOR_RR: case ZONE_DOORS_LAMP:
                return LogRecord.GE_DOORS_ALARM;
            case ZONE_TRUNK: case ZONE_TRUNK_WINDOW: case ZONE_TRUNK_LAMP:
                return LogRecord.GE_TRUNK_ALARM;
            case ZONE_HOOD:
                return LogRecord.GE_HOOD_ALARM;
            case ZONE_IGN:
                return LogRecord.GE_IGN_ALARM;
            case ZONE_TILT:
                return LogRecord.GE_TILT_ALARM;
            case ZONE_MOTION:
                return LogRecord.GE_MOTION_ALARM;
            case ZONE_RESET:
                return LogRecord.GE_RESET_ALARM;
            default:
                return LogRecord.GE_SHOCK_ALARM;
        }
    }

    private static int zoneMask(int zone) {
        switch (zone) {
            case ZONE_DOOR_DRV: return LogRecord.MASK_DOOR_DRV;
            case ZONE_DOOR_FP: return LogRecord.MASK_DOOR_FP;
            case ZONE_DOOR_RL: return LogRecord.MASK_DOOR_RL;
            case ZONE_DOOR_RR: return LogRecord.MASK_DOOR_RR;
            case ZONE_DOORS_LAMP: return LogRecord.MASK_DOORS_LAMP;
            case ZONE_TRUNK: return LogRecord.MASK_TRUNK;
            case ZONE_TRUNK_WINDOW: return LogRecord.MASK_TRUNK_WINDOW;
            case ZONE_TRUNK_LAMP: return LogRecord.MASK_TRUNK_LAMP;
            default: return 0;
        }
    }
}
