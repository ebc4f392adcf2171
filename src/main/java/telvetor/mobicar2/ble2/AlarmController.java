/*
 * Simulates an alarm unit behind the BLE connection interface. Its writeChunk sends nothing and
 * processChunk ignores input, so every answer is made here and pushed out through the inherited
 * emit, emitCarState, emitCanData and emitLogRecord calls. A single VehicleState, guardState, is
 * changed by the public sendCommand, by RxJava delay chains, by the accelerometer callback and by
 * a main-looper Handler, and is emitted again after each change. Settings live in a SparseArray
 * that is filled with defaults at construction, overwritten by writeSettings and read back by
 * sendValues. pause starts a fake connection that turns CONNECTED after two seconds and then feeds
 * random CAN data each second; resume, when paused, tears that down. Firmware update, OBD2 error
 * reads and log requests get timed, canned results.
 */
package telvetor.mobicar2.ble2;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.R;
import telvetor.mobicar2.app.App;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.ble.BleConnection2;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.models.UpdateProgress;
import telvetor.mobicar2.library.models.ble.AutostartScheduler;
import telvetor.mobicar2.library.models.ble.Obd2Error;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.models.ble2.ErrorList;
import telvetor.mobicar2.models.ble2.FirmwareInfo;
import telvetor.mobicar2.models.ble2.LogEntry;
import telvetor.mobicar2.models.ble2.LogRecordList;
import telvetor.mobicar2.models.ble2.SettingResult;
import telvetor.mobicar2.models.ble2.VehicleData;
import telvetor.mobicar2.models.ble2.VehicleState;
import telvetor.mobicar2.models.ble2.VehicleVin;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements SensorEventListener so the phone's accelerometer can stand in for a shock sensor;
 * onConnected registers the listener and resume removes it. RxJava 1 runs delay and interval on
 * its computation scheduler unless observeOn moves the result, so guardState is touched from that
 * scheduler, from the main-looper Handler and from sensor callbacks.
 */
public class AlarmController extends BaseBleConnection implements SensorEventListener {

    /**
     * Shared zero-length error list; clearObd2Errors points both error fields at it so the next
     * read reports no codes.
     */
    private static final Obd2Error[] NO_ERRORS = new Obd2Error[0];
    private static final Obd2Error[] singleErrorCodes = {new Obd2Error('P', '1', '4', '2', '5')};
    /**
     * Three-code list that readObd2Errors reports by default and restores as the next answer after
     * every read.
     */
    private static final Obd2Error[] tripleErrorCodes = {new Obd2Error('P', '1', '4', '2', '5'),
            new Obd2Error('P', '1', '4', '2', '6'), new Obd2Error('P', '1', '4', '2', '7')};

    /**
     * Obtained in the constructor; onConnected registers this object with it and unregisterSensor
     * removes it.
     */
    private SensorManager sensorManager;
    /**
     * Default accelerometer; getDefaultSensor returns null when the device has none.
     */
    private Sensor accelerometer;
    /**
     * Leaky running sum of changes in acceleration magnitude. Each reading scales it by 0.9 and
     * adds the newest change, and a value above 10 counts as a jolt.
     */
    private float motionLevel;
    /**
     * Magnitude of the newest accelerometer vector in m/s². This and previousMagnitude both start
     * at standard gravity, so a device lying still yields a change near zero on its first reading
     * instead of a jump from zero.
     */
    private float lastMagnitude;
    /**
     * Magnitude of the reading before the newest, kept only to form the difference.
     */
    private float previousMagnitude;
    /**
     * Holds the running door, light and turn-signal animations. It is kept apart from
     * subscriptions so a new command can cancel an animation with clear() without stopping the CAN
     * feed or an update. clear() leaves the composite usable, whereas unsubscribe() would cancel
     * every later add at once.
     */
    private CompositeSubscription sequenceSubscription;

    /**
     * The one simulated vehicle state. Every path changes this same object and then passes it to
     * emitCarState again.
     */
    private VehicleState guardState = new VehicleState();
    /**
     * Grows by one LogEntry for each call to the two-argument sendCommand; requestLogRecords emits
     * the whole list, so entries build up for the life of the object.
     */
    private LogRecordList eventQueue = new LogRecordList();
    /**
     * Answer to requestCoreInfo, built once with 0 and emitted unchanged each time.
     */
    private FirmwareInfo statusInfo = new FirmwareInfo(0);

    /**
     * Used by initSettingValues to read ids and defaults from integer resources.
     */
    private Context context;
    /**
     * Maps setting id to raw value bytes. Keys are whatever the integer resources resolve to, so
     * two resources with the same value would share one entry, and the later put wins. getSetting
     * reads an empty array here back as zeros.
     */
    private SparseArray<byte[]> settingValues;

    /**
     * Fake firmware transfer counter. 0 means idle or cancelled, 1 to 499 is a transfer in
     * progress, and 500 is complete. stepUpdateProgress reads it on each tick, so setting it to 0
     * from elsewhere stops the stepping.
     */
    private int updateProgress;
    /**
     * Collects the delayed connect, the one-second CAN interval, pending OBD2 reads and update
     * ticks. resume clears it when paused, which cancels all of them at once.
     */
    private CompositeSubscription subscriptions;
    /**
     * Filled by the app component's inject call in the constructor; stepUpdateProgress posts every
     * progress report to it as well as emitting it.
     */
    @Inject
    EventRelay progressRelay;

    /**
     * Bound to the main looper, so autoArmRunnable runs on the main thread whichever thread posts
     * it.
     */
    private Handler handler;
    /**
     * Runs 12 seconds after the accelerometer raises the alarm. It returns guard mode to 5, drops
     * the alarm flag, emits, and logs entry (5, 5). Every path that clears or re-raises the alarm
     * first removes it from the handler, so at most one copy is pending.
     */
    private Runnable autoArmRunnable = () -> {
        guardState.setGuardMode(5);
        guardState.setAlarm(false);
        emitCarState(guardState);
        sendCommand(5, 5);
    };
    private Obd2Error[] activeErrors;
    /**
     * What the next readObd2Errors reports; starts at three codes.
     */
    private Obd2Error[] currentErrors;

    /**
     * Records a simulated device event: it builds a LogEntry from the id and mode, emits it at
     * once, then appends it to eventQueue so a later requestLogRecords includes it. This private
     * two-argument overload is separate from the public sendCommand(int), which takes user
     * commands.
     */
    private void sendCommand(int id, int mode) {
        LogEntry record = new LogEntry(id, mode);
        emitLogRecord(record);
        eventQueue.addRecord(record);
    }


    /**
     * Sets up state in dependency order. Injection comes first so progressRelay exists,
     * settingValues is created before initSettingValues fills it, and the sensor fields follow.
     */
    public AlarmController(Context context) {
        super(context, 0);
        App.getAppComponent().inject(this);
        activeErrors = singleErrorCodes;
        currentErrors = tripleErrorCodes;
        this.context = context;
        subscriptions = new CompositeSubscription();
        handler = new Handler(Looper.getMainLooper());
        settingValues = new SparseArray<>();

        // Needs context and settingValues assigned above, since it reads resources and puts into
        // the array.
        initSettingValues();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        motionLevel = 0.0f;
        lastMagnitude = SensorManager.GRAVITY_EARTH;
        previousMagnitude = SensorManager.GRAVITY_EARTH;
        // Created last; sendCommand and repeatPulse add every animation here.
        sequenceSubscription = new CompositeSubscription();
    }

    /**
     * Starts accelerometer delivery at the normal rate; onSensorChanged acts on the readings only
     * while guard mode is 5.
     */
    @Override
    public void onConnected() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * A lost link is handled as a resume, which tears down the fake connection if it is running.
     */
    @Override
    public void onDisconnected() {
        resume();
    }

    /**
     * Undoes pause. When paused, it stops the sensor, cancels the pending auto re-arm, drops the
     * alarm flag, cancels every subscription in subscriptions and reports DISCONNECTED;
     * super.resume runs either way. sequenceSubscription is not cleared here, so a running
     * animation plays to its end.
     */
    @Override
    public void resume() {
        if (isPaused()) {
            unregisterSensor();
            handler.removeCallbacks(autoArmRunnable);
            guardState.setAlarm(false);
            // clear() rather than unsubscribe() keeps the composite usable for the next pause.
            subscriptions.clear();
            setState(BleConnection.ConnectionState.DISCONNECTED);
        }
        super.resume();
    }

    // Encodes a value into one byte; each higher index covers a larger range with a doubled step
    private  byte encodeSequenceByte(int value, int index) {
        // Each index covers 32 codes starting at index*32, with a step of 2^index, and larger
        // values move on to the next index. At index 0 the guard is 63/2 = 31 and the code is
        // (2v+1)>>1 = v, so 0 to 30 map to themselves and 10 gives 10. At index 1 the guard is 95,
        // so 31 gives 32 and 94 gives 63. At index 2 the guard is 222, so 100 gives 64 + (12 >> 3)
        // = 65. Past index 7 (guard 8096) the result is -1, stored as 0xFF, and negative inputs
        // take the first branch.
        return (byte) (value < ((127 << index) - 64) / 2 ?
                (index * 32) + ((2 * value + 64 - (63 << index)) >> (index + 1)) :
                (index < 7 ? encodeSequenceByte(value, index + 1) : -1));
    }

    /**
     * Always starts the search at index 0; used to build the first byte of each default sequence
     * below.
     */
    private byte encodeSequenceValue(int value) {
        return encodeSequenceByte(value, 0);
    }

    /**
     * Fills settingValues with defaults for every setting id the simulator answers. It runs once
     * from the constructor, and writeSettings later overwrites entries. Ids not put here read back
     * as four zero bytes through getSetting.
     */
    private void initSettingValues() {
        Resources res = context.getResources();
        // Both are final int compile-time constants, which lets them appear in the byte[]
        // initializers below without a cast; dropping final would make those initializers fail to
        // compile.
        final int seqVal = 10;
        final int shortSeqVal = 5;

        // An empty array gives the id a key with no bytes, and getSetting turns it into four zeros
        // when read.
        settingValues.put(res.getInteger(R.integer.settings_iRedBlack), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iGreyBlack), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iBrownBlack), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iGreen), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iLBlueBlack), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iBlackWhite), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iBlackPink), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iYellowBlue), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_iYellowWhite), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice1), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice2), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice3), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice4), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice5), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice6), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice7), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDevice8), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oHorn), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oLamp), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oPassiveBlockage), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oUnlockDoorDrv), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oLockTrunk), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oUnlockTrunk), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oLockHood), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oUnLockHood), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oCloseWindows), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oPreHeaterOn), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oPreHeaterOff), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oImmOn), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oImmOff), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oService), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDisarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oArm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oAutoStart), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oDoorWag), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oBrake), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oKeyIn), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oBrakeControl), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oAuxBrake), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oSSButton), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oImmBypass), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oCrankDisable), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oLockIgn), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oUnLockIgn), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oKLineRelay), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oAux1), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oAux2), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oAux3), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oEmergencyBraking), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oIllumination), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oFoldMirrors), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oUnfoldMirrors), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oCloseSunroof), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oMoveSunroof), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oHeatedSeats), new byte[]
                {});
        // Sequence entries start with an encoded byte. Per the trace in encodeSequenceByte,
        // encodeSequenceValue(10) is 10, encodeSequenceValue(100) is 65 and encodeSequenceValue(0)
        // is 0; the bytes after it are stored as written.
        settingValues.put(res.getInteger(R.integer.settings_seqSirenArm), new byte[]
                {encodeSequenceValue(seqVal), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenDisarm), new byte[]
                {encodeSequenceValue(seqVal), shortSeqVal, seqVal, shortSeqVal});
        // Literals above 127, such as 0xF0, need the explicit (byte) cast and are stored as
        // negative bytes (0xF0 is -16); small literals like 3 or 50 convert implicitly.
        settingValues.put(res.getInteger(R.integer.settings_seqSirenAlarm), new byte[]
                {encodeSequenceValue(100), (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenWarning), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenCaution), new byte[]
                {encodeSequenceValue(seqVal), shortSeqVal, shortSeqVal, shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenNotify), new byte[]
                {encodeSequenceValue(seqVal), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenShockNotify), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenService), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenDisarmAfterAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenImHere), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqSirenReserved2), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqHornArm), new byte[]
                {encodeSequenceValue(seqVal), 3});
        settingValues.put(res.getInteger(R.integer.settings_seqHornDisarm), new byte[]
                {encodeSequenceValue(seqVal), 3, seqVal, 3});
        settingValues.put(res.getInteger(R.integer.settings_seqHornAlarm), new byte[]
                {encodeSequenceValue(seqVal), shortSeqVal, seqVal, (byte) 0xF1});
        settingValues.put(res.getInteger(R.integer.settings_seqHornWarning), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqHornCaution), new byte[]
                {encodeSequenceValue(seqVal), 3, shortSeqVal, 3});
        settingValues.put(res.getInteger(R.integer.settings_seqHornNotify), new byte[]
                {encodeSequenceValue(seqVal), 3});
        settingValues.put(res.getInteger(R.integer.settings_seqHornShockNotify), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqHornService), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqHornDisarmAfterAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqHornImHere), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqHornReserved2), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsArm), new byte[]
                {encodeSequenceValue(100), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsDisarm), new byte[]
                {encodeSequenceValue(100), shortSeqVal, shortSeqVal, shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsAlarm), new byte[]
                {encodeSequenceValue(100), shortSeqVal, shortSeqVal, (byte) 0xF1});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsWarning), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsCaution), new byte[]
                {encodeSequenceValue(100), 2, 2, 2});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsNotify), new byte[]
                {encodeSequenceValue(100), 2});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsShockNotify), new byte[]
                {encodeSequenceValue(100), 3});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsService), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsDisarmAfterAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsImHere), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsAutoStartMode), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLightsAutoStartOnOff), new byte[]
                {encodeSequenceValue(100), 14});
        settingValues.put(res.getInteger(R.integer.settings_seqLampArm), new byte[]
                {encodeSequenceValue(100), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqLampDisarm), new byte[]
                {encodeSequenceValue(100), shortSeqVal, shortSeqVal, shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqLampAlarm), new byte[]
                {encodeSequenceValue(100), shortSeqVal, shortSeqVal, (byte) 0xF1});
        settingValues.put(res.getInteger(R.integer.settings_seqLampWarning), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLampCaution), new byte[]
                {encodeSequenceValue(100), 2, 2, 2});
        settingValues.put(res.getInteger(R.integer.settings_seqLampNotify), new byte[]
                {encodeSequenceValue(100), 2});
        settingValues.put(res.getInteger(R.integer.settings_seqLampShockNotify), new byte[]
                {encodeSequenceValue(100), 3});
        settingValues.put(res.getInteger(R.integer.settings_seqLampService), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLampDisarmAfterAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLampImHere), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLampAutoStartMode), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqLampAutoStartOnOff), new byte[]
                {encodeSequenceValue(100), 14});
        // Multi-byte sequences are kept verbatim; nothing in this class reads them apart from
        // returning them through sendValues.
        settingValues.put(res.getInteger(R.integer.settings_seqActiveBlockageOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqActiveBlockageOff), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqPassiveBlockageOn), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqPassiveBlockageOff), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqLockDoors), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, 50});
        settingValues.put(res.getInteger(R.integer.settings_seqUnlockDoors), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, 50});
        settingValues.put(res.getInteger(R.integer.settings_seqUnlockDoorDrv), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, 50});
        settingValues.put(res.getInteger(R.integer.settings_seqLockHood), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, 80});
        settingValues.put(res.getInteger(R.integer.settings_seqUnlockHood), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, 80});
        settingValues.put(res.getInteger(R.integer.settings_seqUnlockHoodService), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 25, 8});
        settingValues.put(res.getInteger(R.integer.settings_seqLockTrunk), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, 50});
        settingValues.put(res.getInteger(R.integer.settings_seqUnlockTrunk), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, 50});
        settingValues.put(res.getInteger(R.integer.settings_seqCloseWindows), new byte[]
                {encodeSequenceValue(100), (byte) 0xC8});
        settingValues.put(res.getInteger(R.integer.settings_seqPreHeaterOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqPreHeaterOff), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 1, 10});
        settingValues.put(res.getInteger(R.integer.settings_seqUnused1), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqUnused2), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqUnused3), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqUnused4), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqImmOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqImmOff), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqServiceOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqServiceOff), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqDisarmOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqDisarmOff), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqArmOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqArmOff), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqAlarmOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqAlarmOff), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqAutoStartOn), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqAutoStartDone), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqAutoStartOff), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqLockIgnOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqLockIgnOff), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqUnLockIgnOn), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqUnLockIgnOff), new byte[]
                {encodeSequenceValue(seqVal), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqAux1), new byte[]
                {encodeSequenceValue(100), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqAux2), new byte[]
                {encodeSequenceValue(100), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqAux3), new byte[]
                {encodeSequenceValue(100), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqDoorWag), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, shortSeqVal, shortSeqVal, shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqImmByOff), new byte[]
                {encodeSequenceValue(100), 6});
        settingValues.put(res.getInteger(R.integer.settings_seqImmByOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 1, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqKeyInOff), new byte[]
                {encodeSequenceValue(100), shortSeqVal});
        settingValues.put(res.getInteger(R.integer.settings_seqKeyInOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 2, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqAccOff), new byte[]
                {encodeSequenceValue(100), 4});
        settingValues.put(res.getInteger(R.integer.settings_seqAccOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 3, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqIgnOff), new byte[]
                {encodeSequenceValue(100), 3});
        settingValues.put(res.getInteger(R.integer.settings_seqIgnOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, shortSeqVal, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqBrakeOff), new byte[]
                {encodeSequenceValue(100), 2});
        settingValues.put(res.getInteger(R.integer.settings_seqBrakeOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, shortSeqVal, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqCrankOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 10, 30});
        settingValues.put(res.getInteger(R.integer.settings_seqCrankDisableOff), new byte[]
                {encodeSequenceValue(100), 7});
        settingValues.put(res.getInteger(R.integer.settings_seqCrankDisableOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqAuxIgnOff), new byte[]
                {encodeSequenceValue(100), 3});
        settingValues.put(res.getInteger(R.integer.settings_seqAuxIgnOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, shortSeqVal, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqAuxBrakeOff), new byte[]
                {encodeSequenceValue(100), 1});
        settingValues.put(res.getInteger(R.integer.settings_seqAuxBrakeOn), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 6, (byte) 0xF0});
        settingValues.put(res.getInteger(R.integer.settings_seqPrestartSSB), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 10, 6});
        settingValues.put(res.getInteger(R.integer.settings_seqCrankSSB), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 10, 30});
        settingValues.put(res.getInteger(R.integer.settings_seqStopSSB), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 21, 6});
        settingValues.put(res.getInteger(R.integer.settings_seqPressSSB), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, 10, 6});
        settingValues.put(res.getInteger(R.integer.settings_seqEmergencyBraking), new byte[]
                {encodeSequenceValue(100), (byte) 0xF2, shortSeqVal, shortSeqVal, (byte) 0xF2});
        settingValues.put(res.getInteger(R.integer.settings_seqIllumination), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_seqFoldMirrors), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqUnfoldMirrors), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqCloseSunroof), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqMoveSunroof), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqShockAlarmTestMode), new byte[]
                {encodeSequenceValue(seqVal), (byte) 0xF2, shortSeqVal, 50});
        settingValues.put(res.getInteger(R.integer.settings_seqHeatedSeatsOn), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqHeatedSeatsOff), new byte[]
                {encodeSequenceValue(100), 0});
        settingValues.put(res.getInteger(R.integer.settings_seqProg16), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg15), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg14), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg13), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg12), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg11), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg10), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg9), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg8), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg7), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg6), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg5), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg4), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg3), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg2), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_seqProg1), new byte[]
                {encodeSequenceValue(0)});
        settingValues.put(res.getInteger(R.integer.settings_KeyAES), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_Kxx), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_LightsArm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_LightsDisarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_LightsAlarm), new byte[]
                {});
        // Resource defaults are narrowed with (byte), which keeps only the low 8 bits, so a
        // resource value of 300 would be stored as 44 and 200 as -56.
        settingValues.put(res.getInteger(R.integer.settings_LightsAutoStartMode), new byte[]
                {(byte) res.getInteger(R.integer.settings_defLightsAutoStartMode)});
        settingValues.put(res.getInteger(R.integer.settings_IlluminationMode), new byte[]
                {(byte) res.getInteger(R.integer.settings_defIlluminationMode)});
        settingValues.put(res.getInteger(R.integer.settings_LightsShockNotify), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_SoundArm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_SoundDisarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_SoundsDisable), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_SoundsNoticesDisable), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_LockByDriveMode), new byte[]
                {(byte) res.getInteger(R.integer.settings_defLockByDriveMode)});
        settingValues.put(res.getInteger(R.integer.settings_LockOnAutostartBegin), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_LockOnAutostartEnd), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_LockOnAlarmEnd), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_LockOnTrunkClose), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_UnlockByParkMode), new byte[]
                {(byte) res.getInteger(R.integer.settings_defUnlockByParkMode)});
        settingValues.put(res.getInteger(R.integer.settings_UnlockPriority), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_Comfort), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_ArmReturnTimeIndex), new byte[]
                {(byte) res.getInteger(R.integer.settings_defArmReturnTimeIndex)});
        settingValues.put(res.getInteger(R.integer.settings_PlafondAlarmDelay), new byte[]
                {(byte) res.getInteger(R.integer.settings_defPlafondAlarmDelay)});
        settingValues.put(res.getInteger(R.integer.settings_DoorsLampDeciseconds), new byte[]
                {(byte) res.getInteger(R.integer.settings_defDoorsLampDeciseconds)});
        settingValues.put(res.getInteger(R.integer.settings_TrunkLampDeciseconds), new byte[]
                {(byte) res.getInteger(R.integer.settings_defTrunkLampDeciseconds)});
        settingValues.put(res.getInteger(R.integer.settings_DriveBuiltinSystem), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_SlaveModeEnable), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_DisarmEmergPinVal), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_TurboTimerIndex), new byte[]
                {(byte) res.getInteger(R.integer.settings_defTurboTimerIndex)});
        settingValues.put(res.getInteger(R.integer.settings_ReadyMinutes), new byte[]
                {(byte) res.getInteger(R.integer.settings_defReadyMinutes)});
        settingValues.put(res.getInteger(R.integer.settings_SupportMinutes), new byte[]
                {(byte) res.getInteger(R.integer.settings_defSupportMinutes)});
        settingValues.put(res.getInteger(R.integer.settings_PitStopTimeIndex), new byte[]
                {(byte) res.getInteger(R.integer.settings_defPitStopTimeIndex)});
        settingValues.put(res.getInteger(R.integer.settings_PreHeaterMinutes), new byte[]
                {(byte) res.getInteger(R.integer.settings_defPreHeaterMinutes)});
        settingValues.put(res.getInteger(R.integer.settings_SSB), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_SetReadyMode), new byte[]
                {(byte) res.getInteger(R.integer.settings_defSetReadyMode)});
        settingValues.put(res.getInteger(R.integer.settings_ReadyDisableImmBypass), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_CrankAuxIgnOff), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_SupportImmBypassOff), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_StopByDisarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_ClrReadyMode), new byte[]
                {(byte) res.getInteger(R.integer.settings_defClrReadyMode)});
        settingValues.put(res.getInteger(R.integer.settings_AutostartShockEnable), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_PrestartSSB), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_StopSSB), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_CrankDelaySeconds), new byte[]
                {(byte) res.getInteger(R.integer.settings_defCrankDelaySeconds)});
        settingValues.put(res.getInteger(R.integer.settings_AutostartBatteryLevel), new byte[]
                {(byte) res.getInteger(R.integer.settings_defAutoStartBatteryLevel)});
        settingValues.put(res.getInteger(R.integer.settings_AutostartTemperature), new byte[]
                {(byte) res.getInteger(R.integer.settings_defAutoStartTemperature)});
        settingValues.put(res.getInteger(R.integer.settings_MorningRun), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_EveningRun), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_DailyRunCountIndex), new byte[]
                {(byte) res.getInteger(R.integer.settings_defDailyRunCountIndex)});
        settingValues.put(res.getInteger(R.integer.settings_AutomaticsPeriodIndex), new byte[]
                {(byte) res.getInteger(R.integer.settings_defAutomaticsPeriodIndex)});
        settingValues.put(res.getInteger(R.integer.settings_AutomaticsLimitIndex), new byte[]
                {(byte) res.getInteger(R.integer.settings_defAutomaticsLimitIndex)});
        settingValues.put(res.getInteger(R.integer.settings_EngineStartPercent), new byte[]
                {(byte) res.getInteger(R.integer.settings_defEngineStartPercent)});
        settingValues.put(res.getInteger(R.integer.settings_EngineRunPercent), new byte[]
                {(byte) res.getInteger(R.integer.settings_defEngineRunPercent)});
        settingValues.put(res.getInteger(R.integer.settings_ShockNotify), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_ShockAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_TiltAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_MotionAlarm), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_EmergencyBraking), new byte[]
                {(byte) res.getInteger(R.integer.settings_defEmergencyBraking)});
        settingValues.put(res.getInteger(R.integer.settings_iCanAvail_Mask), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_oCanAvail_Mask), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_valCanAvail_Mask), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_valCanEn_Mask), new byte[]
                {});

        AutostartScheduler schedule = new AutostartScheduler(14, 20, true, false,
                true, false, false, false, false);
        // getBytes is called once per slot, so each slot's bytes reflect the scheduler's state at
        // that moment.
        settingValues.put(res.getInteger(R.integer.settings_TimerRun0), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun1), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun2), schedule.getBytes());
        // The flag is set after slots 0 to 2 have taken their bytes, so only TimerRun3 to
        // TimerRun13 are built from the deleted state.
        schedule.setDeleted(true);
        settingValues.put(res.getInteger(R.integer.settings_TimerRun3), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun4), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun5), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun6), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun7), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun8), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun9), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun10), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun11), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun12), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_TimerRun13), schedule.getBytes());
        settingValues.put(res.getInteger(R.integer.settings_Immobilizer), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_DisarmWithTagOnly), new byte[]
                {});
        settingValues.put(res.getInteger(R.integer.settings_HandsfreeMode), new byte[]
                {});
    }

    private Setting getSetting(int id) {
        // SparseArray.get returns null for an id that was never put.
        byte[] value = settingValues.get(id);
        // A setting that holds no value yet reads as zeros, four bytes wide like the widest (the aux masks)
        return new Setting(id, value != null && value.length > 0 ? value : new byte[4]);
    }

    /**
     * When not paused, starts a fake connection. CONNECTING is reported now. Two seconds later the
     * link becomes ready and CONNECTED, the current state is emitted, a log entry matching the
     * guard mode is written, and a one-second CAN feed begins. Everything goes into subscriptions
     * so resume can cancel it, and super.pause then runs either way.
     */
    @Override
    public void pause() {
        if (!isPaused()) {
            subscriptions.add(
                    Observable.just(BleConnection.ConnectionState.CONNECTING).map(this::setState).delay(2000,
                            TimeUnit.MILLISECONDS)
                            .subscribe(newState -> {
                                setConnectionType(BleConnection.ConnectionType.CONNECTION_TYPE_READY_TO_CONNECT);
                                setState(BleConnection.ConnectionState.CONNECTED);
                                emitCarState(guardState);
                                // Logs (5, 5) when guard mode is 5 and (3, 5) for any other mode,
                                // the same entries that commands 5 and 3 write.
                                if(guardState.getGuardMode() == 5)
                                    sendCommand(5, 5);
                                else
                                    sendCommand(3, 5);
                                // interval waits one second before its first tick and then ticks
                                // every second; because it starts inside the delayed callback, the
                                // first CAN data arrives about three seconds after pause.
                                subscriptions.add(
                                        Observable.interval(1000, TimeUnit.MILLISECONDS)
                                                .subscribe(i -> emitRandomCanData())
                                );
                            })
            );
        }

        super.pause();
    }

    // Emits simulated CAN data with randomised values
    private void emitRandomCanData() {
        // Uses a fresh Random per tick. Values fall in fixed ranges passed to VehicleData in this
        // order: 65300 to 65499, 3000 to 3499, 100 to 199, 70 to 119, 5 to 54, 45 to 99 and 120 to
        // 139.
        final Random random = new Random();
        emitCanData(new VehicleData(65300 + random.nextInt(200),
                3000 + random.nextInt(500),
                random.nextInt(100) + 100,
                random.nextInt(50) + 70,
                5 + random.nextInt(50),
                45 + random.nextInt(55),
                120 + random.nextInt(20)
        ));
    }

    /**
     * Delegates to the superclass unchanged, so a single write does not touch settingValues here;
     * only writeSettings stores values for later reads.
     */
    @Override
    public void writeSetting(Setting setting) {
        super.writeSetting(setting);
    }

    /**
     * Stores each setting's bytes under its id, replacing the default, then emits the setting and
     * a SettingResult with status 0. Observable.from over an array emits synchronously, so all
     * entries are stored before this returns. Storing an empty array makes the id read back as
     * four zeros.
     */
    @Override
    public void writeSettings(Setting[] settings) {
        Observable.from(settings).subscribe(setting -> {
            settingValues.put(setting.getId(), setting.getValue());
            emit(setting);
            emit(new SettingResult(setting.getId(), 0));
        });
    }

    /**
     * Handles one user command code. First any running animation is cancelled and every door,
     * trunk, lamp, brake and turn-light flag is reset to off. This reset happens even for codes
     * that are then ignored during an alarm and for unknown codes, which do nothing further.
     */
    @Override
    public void sendCommand(int parameter) {
        // hasSubscriptions is true once anything has been added since the last clear, so after any
        // animation the flags are also reset on the next command.
        if (sequenceSubscription != null && sequenceSubscription.hasSubscriptions()) {
            sequenceSubscription.clear();
            guardState.setDoorDrv(false);
            guardState.setDoorFP(false);
            guardState.setDoorRR(false);
            guardState.setDoorRL(false);
            guardState.setTrunk(false);
            guardState.setHeadLamp(false);
            guardState.setBrake(false);
            guardState.setLeftTurnLight(false);
            guardState.setRightTurnLight(false);
            emitCarState(guardState);
        }

        switch (parameter) {
            // Sets guard mode 5 and locks, emitting after each change so listeners see two states,
            // and logs (5, 5). Like most cases below, it is ignored while the alarm flag is set.
            case 21:
                if(guardState.isAlarm()) {
                    break;
                }
                guardState.setGuardMode(5);
                emitCarState(guardState);
                guardState.setLocked(true);
                emitCarState(guardState);
                sendCommand(5, 5);
                break;

            // Locks only; guard mode stays as it was.
            case 25:
                if(guardState.isAlarm()) {
                    break;
                }
                guardState.setLocked(true);
                emitCarState(guardState);
                sendCommand(5, 5);
                break;

            // Sets guard mode 2 and logs (2, 5).
            case 22:
                if(guardState.isAlarm()) {
                    break;
                }
                guardState.setGuardMode(2);
                emitCarState(guardState);
                sendCommand(2, 5);
                break;

            // Both codes silence an alarm by cancelling the pending auto re-arm and dropping the
            // flag, while guard mode stays as it was, so a later jolt can raise the alarm again if
            // the mode is still 5.
            case 23:
            case 24:
                handler.removeCallbacks(autoArmRunnable);
                guardState.setAlarm(false);
                emitCarState(guardState);
                break;

            // Runs two timed animations and two turn-light pulses at once, setting the guard mode
            // to the 3 carried through the chain. Timeline from the call: at 0, mode 3, engine
            // off, alarm off and log (3, 5); driver door on at 1.0 s and off at 2.0 s; trunk and
            // front passenger door on at 2.1 s; that door off at 3.1 s; rear left on at 3.2 s and
            // off at 4.2 s; rear right on at 4.3 s; rear right and trunk off at 5.3 s. The alarm
            // flag does not block this case; it clears the flag.
            case 3:
                handler.removeCallbacks(autoArmRunnable);
                // Simulated arming: doors, trunk and lights change in a timed sequence
                sequenceSubscription.add(
                        Observable.just(Integer.valueOf(3))
                                .map(lastId -> {
                                    guardState.setGuardMode(lastId);
                                    guardState.setEngineRuns(false);
                                    guardState.setAlarm(false);
                                    emitCarState(guardState);
                                    sendCommand(3, 5);
                                    return lastId;
                                })
                                .delay(1000, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setDoorDrv(true);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(1000, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setDoorDrv(false);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(100, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setTrunk(true);
                                    guardState.setDoorFP(true);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(1000, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setDoorFP(false);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(100, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setDoorRL(true);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(1000, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setDoorRL(false);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(100, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setDoorRR(true);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(1000, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setDoorRR(false);
                                    guardState.setTrunk(false);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .subscribe());
                // Headlamp and brake light are on from the start and go off after six seconds, the
                // last step of this command.
                sequenceSubscription.add(
                        Observable.just(Integer.valueOf(3))
                                .map(lastId -> {
                                    guardState.setHeadLamp(true);
                                    guardState.setBrake(true);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .delay(6000, TimeUnit.MILLISECONDS)
                                .map(lastId -> {
                                    guardState.setHeadLamp(false);
                                    guardState.setBrake(false);
                                    emitCarState(guardState);
                                    return lastId;
                                })
                                .subscribe());

                // Two pulses: lights on at 0, off at 0.3 s, on at 0.6 s, off at 0.9 s.
                repeatPulse(2);
                break;

            // Sets mode 5 whatever the alarm flag holds and clears that flag, cancels any pending
            // auto re-arm, pulses the turn lights once and logs (5, 5).
            case 5:
                handler.removeCallbacks(autoArmRunnable);
                guardState.setGuardMode(5);
                guardState.setEngineRuns(false);
                guardState.setAlarm(false);
                emitCarState(guardState);
                repeatPulse(1);
                sendCommand(5, 5);
                break;

            // Stops the engine and logs (8, 12).
            case 27:
                if(guardState.isAlarm()) {
                    break;
                }
                guardState.setEngineRuns(false);
                emitCarState(guardState);
                sendCommand(8, 12);
                break;

            // Starts the engine only while there is no alarm and the guard mode is 5, and then
            // logs (23, 0); otherwise nothing changes.
            case 28:
                if(guardState.isAlarm() || guardState.getGuardMode() != 5) {
                    break;
                }
                guardState.setEngineRuns(true);
                emitCarState(guardState);
                sendCommand(23, 0);
                break;

            // Toggles the trunk flag read through getActiveZones(); the log entry (68, 5) is
            // written only when it goes from inactive to active, not on the way back.
            case 10:
                if(guardState.isAlarm()) {
                    break;
                }
                boolean trunkState = guardState.getActiveZones().isTrunk();
                guardState.setTrunk(!trunkState);
                emitCarState(guardState);
                if(!trunkState) {
                    sendCommand(68, 5);
                }
                break;

            // Unlocks and logs (3, 5), the same entry that command 3 writes.
            case 26:
                if(guardState.isAlarm()) {
                    break;
                }
                guardState.setLocked(false);
                emitCarState(guardState);
                sendCommand(3, 5);
                break;

            // Turns the preheater flag on; no log entry is written.
            case 31:
                if(guardState.isAlarm()) {
                    break;
                }
                guardState.setPreheater(true);
                emitCarState(guardState);
                break;

            // Turns the preheater flag off; no log entry is written.
            case 30:
                if(guardState.isAlarm()) {
                    break;
                }
                guardState.setPreheater(false);
                emitCarState(guardState);
                break;
        }
    }

    // Blinks both turn lights the given number of times
    private void repeatPulse(int count) {
        // Each round turns both turn lights on, waits 300 ms, turns them off, waits another 300
        // ms, then starts a new round with the count minus one unless that reaches exactly zero.
        // With 2, the lights are on at 0 and 600 ms and the chain ends at 1200 ms. Each round is
        // added to sequenceSubscription, so sendCommand's clear stops a pulse midway and its reset
        // turns the lights off.
        sequenceSubscription.add(Observable.just(Integer.valueOf(count))
                .map(c -> {
                    guardState.setLeftTurnLight(true);
                    guardState.setRightTurnLight(true);
                    emitCarState(guardState);
                    return c;
                })
                .delay(300, TimeUnit.MILLISECONDS)
                .map(c -> {
                    guardState.setLeftTurnLight(false);
                    guardState.setRightTurnLight(false);
                    emitCarState(guardState);
                    return c;
                }).delay(300, TimeUnit.MILLISECONDS)
                .subscribe(remaining -> {
                    // The next round is started from inside the subscriber, on the computation
                    // thread the last delay used.
                    Integer left = remaining - 1;
                    if(left != 0)
                        repeatPulse(left);
                }));
    }

    /**
     * Answers a read of several ids by emitting one Setting per id, in order, through getSetting,
     * with each short widened to int for the lookup. It returns the default bytes until
     * writeSettings replaces them.
     */
    @Override
    protected void sendValues(short[] values) {
        for (short value : values) {
            Setting setting = getSetting(value);
            emit(setting);
        }
    }

    @Override
    protected boolean writeChunk(Pair<UUID, byte[]> chunk) {
        // Reports every chunk as written without sending anything.
        return true;
    }

    @Override
    protected void processChunk(Pair<UUID, byte[]> chunk) {
    }

    @Override
    public void readObd2Errors() {
        // The ErrorList is built now from currentErrors and emitted three seconds later, inside
        // subscriptions so that resume cancels a pending read.
        subscriptions.add(Observable.just(new ErrorList(currentErrors)).delay(3000, TimeUnit.MILLISECONDS).subscribe(this::emit));
        // currentErrors goes back to the three codes after every read. Trace: a read gives three
        // codes; clearObd2Errors is called; the next read gives none; the read after that gives
        // three again.
        currentErrors = tripleErrorCodes;
    }

    @Override
    public void clearObd2Errors() {
        // Takes effect for the next read only, since readObd2Errors restores the three codes after
        // it.
        currentErrors = NO_ERRORS;
        activeErrors = NO_ERRORS;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void requestLogRecords() {
        // Emits the whole accumulated eventQueue after one second; it is not added to
        // subscriptions, so resume does not cancel it.
        Observable.just(eventQueue).delay(1000, TimeUnit.MILLISECONDS).subscribe(this::emit);
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getDeviceName() {
        return "dummy";
    }

    @Override
    public void readVinCode() {
        emit(new VehicleVin(""));
    }

    @Override
    public void requestCoreInfo() {
        emit(statusInfo);
    }

    /**
     * Ignores data and dataPending and starts the fake transfer at 1; progress then climbs by one
     * every 30 ms.
     */
    @Override
    public void startUpdate(byte[] data, int dataPending) {
        updateProgress = 1;
        stepUpdateProgress();
    }

    // Simulates firmware update progress, stepping every 30 ms up to 500
    private void stepUpdateProgress() {
        // Each tick, after 30 ms and on the main thread, maps updateProgress to a state: 1 is
        // START, 0 is CANCELLED, 500 is END and anything else is PERFORMED, always against a total
        // of 500. The report is posted to progressRelay and emitted. From 1 this gives START, then
        // 498 PERFORMED reports for 2 to 499, then END at 500: 500 reports over about 15 seconds.
        subscriptions.add(Observable.just(1)
                .delay(30, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(c -> {
                    UpdateProgress progress = null;
                    if (updateProgress == 1) {
                        progress = new UpdateProgress(this, UpdateProgress.UpdateState.UPDATE_STATE_START, 500, updateProgress);
                    } else if (updateProgress == 0) {
                        progress = new UpdateProgress(this, UpdateProgress.UpdateState.UPDATE_STATE_CANCELLED, 500, updateProgress);
                    } else if (updateProgress == 500) {
                        progress = new UpdateProgress(this, UpdateProgress.UpdateState.UPDATE_STATE_END, 500, updateProgress);
                    } else {
                        progress = new UpdateProgress(this, UpdateProgress.UpdateState.UPDATE_STATE_PERFORMED, 500, updateProgress);
                    }
                    progressRelay.post(progress);
                    emit(progress);
                    // Only values strictly between 0 and 500 advance by the tick's value of 1 and
                    // schedule another tick. Setting the counter to 0 from startFlash or
                    // resetTransferProgress therefore ends the chain: the next tick reports
                    // CANCELLED and does not reschedule.
                    if (updateProgress > 0 && updateProgress < 500) {
                        updateProgress += c;
                        stepUpdateProgress();
                    }
                }));
    }

    @Override
    public void startFlash() {
        // Zeroing here cancels any running fake transfer at its next tick.
        updateProgress = 0;
        // Reports CONNECTING now and CONNECTED three seconds later on the main thread; this chain
        // is not kept in subscriptions, so resume does not cancel it.
        Observable.just(BleConnection.ConnectionState.CONNECTING)
                .map(this::setState)
                .delay(3000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newState -> setState(BleConnection.ConnectionState.CONNECTED));
    }

    @Override
    public boolean hasPendingBytes() {
        // True from startUpdate until the counter is zeroed, including after the transfer has
        // reached 500.
        return updateProgress != 0;
    }

    @Override
    public boolean isFirmwareTransferred() {
        // True only once stepping has reached 500, and stays true until the counter is reset.
        return updateProgress == 500;
    }

    @Override
    public synchronized void resetTransferProgress() {
        // Zeroing stops an update in progress at its next tick, which reports CANCELLED.
        updateProgress = 0;
    }

    @Override
    public void requestDebugLog() {

    }

    private void unregisterSensor() {
        // Removes this listener from every sensor it was registered for; called from resume.
        sensorManager.unregisterListener(this);
    }

    // A sharp change of acceleration while armed triggers a simulated alarm
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Other sensor types are ignored; only the accelerometer is registered.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The array is copied so that later changes to the event's array cannot alter the
            // numbers used here.
            float[] values = event.values.clone();
            float x, y, z;
            x = values[0];
            y = values[1];
            z = values[2];
            previousMagnitude = lastMagnitude;
            // Euclidean length of the acceleration vector, about 9.81 for a device at rest because
            // gravity is included.
            lastMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = lastMagnitude - previousMagnitude;
            // Traced: at rest the sum sits near 0. A reading of 21 after 9.81 adds about 11.2 and
            // crosses 10 at once, and the next reading back at 9.81 subtracts 11.2, leaving 11.2 ×
            // 0.9 − 11.2 ≈ −1.1. A steady rise of 2 per reading crosses only on the seventh (2,
            // 3.8, 5.42, 6.88, 8.19, 9.37, 10.43).
            motionLevel = motionLevel * 0.9f + delta;
            // The alarm fires only in guard mode 5 with the trunk flag inactive; each further jolt
            // above 10 raises it again, logs again and restarts the 12-second countdown.
            if (guardState.getGuardMode() == 5
                    && !guardState.getActiveZones().isTrunk()
                        && motionLevel > 10.0f) {
                handler.removeCallbacks(autoArmRunnable);
                guardState.setEngineRuns(false);
                guardState.setAlarm(true);
                emitCarState(guardState);
                sendCommand(51, 5);
                // autoArmRunnable was removed just above, so only the newest countdown stays
                // pending; when it runs it clears the alarm and logs (5, 5).
                handler.postDelayed(autoArmRunnable, 12000);
            }
        }
    }
}
