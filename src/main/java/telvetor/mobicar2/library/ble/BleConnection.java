/*
 * Runs the request and answer protocol with a car unit over a BLE link. Each request is built as a
 * little-endian packet and split into numbered chunks on a short-lived ChunkSender thread. The
 * chunks are queued for the ChunkQueueReader thread, which holds back the first chunk of each new
 * packet until the previous packet is answered or 3 seconds pass, then hands every chunk to the
 * subclass's writeChunk. Incoming chunks go through onPacketReceived, which rebuilds whole packets
 * for handleResponse; that method dispatches on the request id, publishes parsed models on the
 * event bus and frees the reader's wait. A firmware image goes out as a 32-byte header packet,
 * then as blocks of at most 226 bytes taken after its first 128 bytes, each sent after the unit
 * answers the last; the count of block bytes written is kept by processChunk and stored per device
 * address in VehicleDatabase, so setState can resume a cut-off transfer on the next connect.
 */
package telvetor.mobicar2.library.ble;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.jakewharton.rxrelay.BehaviorRelay;
import com.jakewharton.rxrelay.PublishRelay;
import com.jakewharton.rxrelay.SerializedRelay;
import com.igormaznitsa.jbbp.io.JBBPByteOrder;
import com.igormaznitsa.jbbp.io.JBBPOut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.library.R;
import telvetor.mobicar2.library.database.VehicleDatabase;
import telvetor.mobicar2.library.j.InjectorProvider;
import telvetor.mobicar2.library.i.EventRelay;
import telvetor.mobicar2.library.exception.SettingsNotStoredException;
import telvetor.mobicar2.library.models.UpdateProgress;
import telvetor.mobicar2.library.models.ble.CANData;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.library.models.ble.Chunk;
import telvetor.mobicar2.library.models.ble.CoreInfo;
import telvetor.mobicar2.library.models.ble.Counter;
import telvetor.mobicar2.library.models.ble.DebugLogInfo;
import telvetor.mobicar2.library.models.ble.FwFileHdr;
import telvetor.mobicar2.library.models.ble.FwUpdateDataOffset;
import telvetor.mobicar2.library.models.ble.LogRecord;
import telvetor.mobicar2.library.models.ble.LogRecords;
import telvetor.mobicar2.library.models.ble.OBD2ByteErrors;
import telvetor.mobicar2.library.models.ble.Response;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.library.models.ble.SettingWriteResult;
import telvetor.mobicar2.library.models.ble.Settings;
import telvetor.mobicar2.library.models.ble.SettingsWriteResults;
import telvetor.mobicar2.library.models.ble.StarterChunk;
import telvetor.mobicar2.library.models.ble.VINCode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply the link itself: writeChunk sends one chunk, and getAddress keys the stored
 * firmware image and transfer count in VehicleDatabase.
 */
public abstract class BleConnection extends BleConnection2 {

    public enum ConnectionType {
        CONNECTION_TYPE_NEW,
        CONNECTION_TYPE_READY_TO_START,
        CONNECTION_TYPE_READY_TO_CONNECT,
        CONNECTION_TYPE_NOT_BONDED
    }

    /**
     * The application context must implement InjectorProvider, or the cast throws
     * ClassCastException; injection fills eventRelay and vehicleDatabase, which setState and
     * handleResponse rely on. A partial wake lock keeps the CPU, not the screen, awake during a
     * transfer.
     */
    public BleConnection(Context context, int connectionId) {
        this.connectionId = connectionId;
        this.context = context.getApplicationContext();
        ((InjectorProvider) this.context).getInjector().inject(this);
        wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleConnection");
    }

    /**
     * Outgoing chunks, each paired with the characteristic UUID it is written to; filled by
     * enqueueChunks from sender threads and drained one at a time by ChunkQueueReader. The queue
     * is unbounded, so add does not block.
     */
    private final LinkedBlockingQueue<Pair<UUID, byte[]>> chunkQueue = new LinkedBlockingQueue<>();
    /**
     * BehaviorRelays keep their latest value, so a new subscriber to observeCarState,
     * observeCanData or observeLogRecord gets the last car state, CAN frame or log record at once.
     */
    private final BehaviorRelay<CarState> carStateSubject = BehaviorRelay.create();
    private final BehaviorRelay<CANData> canDataSubject = BehaviorRelay.create();
    private final BehaviorRelay<LogRecord> logRecordSubject = BehaviorRelay.create();
    /**
     * Volatile because onDisconnected clears it on a different thread from the reader loop that
     * tests it.
     */
    private volatile boolean running;
    private Thread readerThread;

    @Inject
    EventRelay eventRelay;

    @Inject
    VehicleDatabase vehicleDatabase;

    /**
     * Incoming packet being rebuilt by onPacketReceived; bufferOffset counts the bytes filled so
     * far, and 0 means no packet is in progress.
     */
    private byte[] packetBuffer;
    private int bufferOffset;
    /**
     * Track the outgoing packet being written, set from its first chunk: the length announced in
     * its header, the data bytes handed over so far, and its first two data bytes as command and
     * subcommand.
     */
    private int expectedChunkLength;
    private int receivedChunkBytes;
    private int chunkCommand;
    private int chunkSubCommand;

    /**
     * Characteristic and whole image of the current firmware update; only image bytes 96 to 127 go
     * out in the header packet, and blocks start at byte 128.
     */
    private UUID updateUuid;
    private byte[] firmwareImage;

    /**
     * Image bytes past the 128-byte head handed to writeChunk in block packets; ranges from 0 to
     * firmwareImage.length - 128, and that upper value means the transfer is complete.
     */
    private int bytesSent;
    // Set by resetTransferProgress: the rest of a block already on its way is no longer counted.
    private volatile boolean transferStopped;
    /**
     * True while a sent packet still awaits its answer; set by the reader when it sends a packet
     * after idle and cleared by releaseAckLock.
     */
    private boolean awaitingAck;
    private Subscription ackTimeout;

    /**
     * True while the reader is blocked on releaseSignal; tells releaseAckLock to hand over a
     * permit instead of clearing awaitingAck.
     */
    private boolean waitingForRelease;

    /**
     * Writes one chunk to the link; a true result for the start packet (85, 6) makes processChunk
     * reset the transfer count.
     */
    protected abstract boolean writeChunk(Pair<UUID, byte[]> chunk);

    private CoreInfo coreInfo;

    /**
     * Last chunk taken from the queue by the reader; the answer to request 161 passes its bytes to
     * onCharacteristicIntWritten.
     */
    private Pair<UUID, byte[]> currentChunk;

    @Inject
    Context context;
    private int connectionId;

    /**
     * Only pause, resume and isPaused touch this flag; nothing else in this class reads it.
     */
    private boolean paused;
    /**
     * Only stored and returned by setConnectionType and getConnectionType; no code here acts on
     * its value.
     */
    private ConnectionType connectionType = ConnectionType.CONNECTION_TYPE_READY_TO_CONNECT;
    /**
     * Serialized so emit can be called from the reader, the receive path and scheduler threads at
     * once; a PublishRelay replays nothing, so subscribers get only events emitted after they
     * subscribe.
     */
    private final SerializedRelay<Object, Object> eventBus = PublishRelay.create().toSerialized();
    /**
     * Starts with no permits, so the reader's acquire blocks until releaseAckLock adds one.
     */
    private Semaphore releaseSignal = new Semaphore(0);
    /**
     * Taken and dropped only through acquireWakeLock and releaseWakeLock.
     */
    private final PowerManager.WakeLock wakeLock;

    @Override
    public void onConnected() {
        super.onConnected();
        // A reader is started only when none is running, so a repeated connect callback does not
        // start a second one.
        if (!running) {
            running = true;
            readerThread = new Thread(new ChunkQueueReader());
            readerThread.start();
        }
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // The reader is interrupted, since take() blocks while the queue is empty; otherwise it would
        // still run beside the next connect's reader.
        running = false;
        if (readerThread != null) readerThread.interrupt();
        // Drops the wake lock so a transfer cut off by the disconnect does not keep the CPU awake.
        releaseWakeLock();
    }

    /**
     * Synchronized so that two sender threads finishing together cannot interleave their packets'
     * chunks in the queue; a null list, from a failed split, queues nothing.
     */
    private synchronized void enqueueChunks(UUID uuid, List<byte[]> chunks) {
        if (chunks != null) {
            for (byte[] chunk : chunks) {
                try {
                    chunkQueue.add(new Pair<>(uuid, chunk));
                } catch (Exception ignored) {
                    // If adding fails, the whole queue is dropped, chunks of other packets
                    // included, so no half packet is left to go out.
                    chunkQueue.clear();
                    return;
                }
            }
        }
    }

    /**
     * Publishes any object on the shared bus; observers select it by class through observeEvents
     * and the typed observe methods.
     */
    protected void emit(Object event) {
        eventBus.call(event);
    }

    /**
     * Filters the shared bus by class, so for example observeEvents(UpdateProgress.class) sees
     * only the progress events passed to emit.
     */
    public <T> Observable<T> observeEvents(Class<T> eventClass) {
        return eventBus.ofType(eventClass);
    }

    public Observable<CoreInfo> observeCoreInfo() {
        return eventBus.ofType(CoreInfo.class);
    }

    public Observable<VINCode> observeVinCode() {
        return eventBus.ofType(VINCode.class);
    }

    public Observable<OBD2ByteErrors> observeObd2ByteErrors() {
        return eventBus.ofType(OBD2ByteErrors.class);
    }

    public Observable<Setting> observeSettings() {
        // Carries both the settings writeSettings publishes on sending and those parsed from an
        // answer to request 193.
        return eventBus.ofType(Setting.class);
    }

    public Observable<SettingWriteResult> observeSettingWriteResult() {
        return eventBus.ofType(SettingWriteResult.class);
    }

    protected void emitCarState(CarState carState) {
        carStateSubject.call(carState);
    }

    //region Subject observe methods
    public Observable<CarState> observeCarState() {
        return carStateSubject;
    }

    protected void emitCanData(CANData canData) {
        canDataSubject.call(canData);
    }

    public Observable<CANData> observeCanData() {
        return canDataSubject;
    }

    protected void emitLogRecord(LogRecord logRecord) {
        logRecordSubject.call(logRecord);
    }

    public Observable<LogRecord> observeLogRecord() {
        return logRecordSubject;
    }

    public Observable<LogRecords> observeLogRecords() {
        return eventBus.ofType(LogRecords.class);
    }
    //endregion

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Called by the holder of this connection when it starts using it; subclasses start following
     * the link here.
     */
    public void retain() {
    }

    /**
     * Called by the holder when it stops using this connection; subclasses close the link here.
     */
    public void release() {
    }

    /**
     * Car sounds are not played while the phone's ringer is silent or on vibrate; returns null when
     * nothing mutes them.
     */
    public String getMuteReason() {
        // Any mode other than normal counts, so on vibrate this returns "ringer mode 1" and on
        // silent "ringer mode 0", the Android constant values.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return "ringer mode " + audioManager.getRingerMode();
        }
        return null;
    }

    public int getConnectionId() {
        return connectionId;
    }

    @Override
    public ConnectionState setState(ConnectionState state) {
        // On a change into CONNECTED, a nonzero stored flash count means an earlier transfer was
        // cut off. The wake lock is held and the stored image is sent again from that count.
        if (super.getState() != state && state == ConnectionState.CONNECTED) {
            int bytesSent = vehicleDatabase.getFlashBytesSent(getAddress());
            if (bytesSent != 0) {
                // Blocks queued for the dropped link (its reader stopped with them) would go out
                // beside the resume from the unit's offset: they are dropped.
                resetChunkState();
                acquireWakeLock();
                startUpdate(vehicleDatabase.getFlashBody(getAddress()), bytesSent);
            }
        } else if (state != ConnectionState.CONNECTED) {
            // Frees the reader if it is blocked waiting for an answer that can no longer come over
            // this link.
            releaseAckLock();
            // A transfer stopped before its last byte posts an IDLE progress with the total and
            // the count reached, for example 500 of 872 for a 1000-byte image.
            if (firmwareImage != null && bytesSent < firmwareImage.length - 128) {
                UpdateProgress progress = new UpdateProgress(this,
                        UpdateProgress.UpdateState.UPDATE_STATE_IDLE, firmwareImage.length - 128, bytesSent);
                eventRelay.post(progress);
                emit(progress);
            }
            releaseWakeLock();
        }
        return super.setState(state);
    }

    public boolean isFirmwareTransferred() {
        // True only when every block byte after the 128-byte head has been counted; for a
        // 1000-byte image that is bytesSent == 872.
        return firmwareImage != null && bytesSent == firmwareImage.length - 128;
    }

    public boolean hasPendingBytes() {
        // Any nonzero count is pending, a finished transfer included, since finishing leaves the
        // count at the total.
        return bytesSent != 0;
    }

    @Override
    protected void writeSettings(UUID characterUuid, Setting[] settings) {
        try {
            // The array is published before sending and each setting after, so observers get the
            // values before the unit answers. The send runs on its own thread, so only failures
            // while building the payload reach this catch and become a SettingsNotStoredException.
            emit(settings);
            byte[] byteArray = buildSettingsPayload(settings);
            sendInChunksAsync(characterUuid, byteArray);
            for (Setting setting : settings) {
                eventBus.call(setting);
            }
        } catch (Exception e) {
            throw new SettingsNotStoredException(context.getString(R.string.mobi_car_exception_text_ble_write_error));
        }
    }

    @Override
    protected void sendCommand(UUID characterUuid, int value) {
        try {
            // Two bytes: request id 161, then the value as one byte.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(161)
                    .Byte(value)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void requestDebugLog(UUID characterUuid) {
        try {
            // Request 219; its answer is parsed as DebugLogInfo and published, and a failure while
            // building shows a toast with the exception text.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(219)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void requestLogRecords(UUID characterUuid) {
        try {
            // Request 160; the answer is published as LogRecords.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(160)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void sendValues(UUID characterUuid, short[] shorts) {
        try {
            // Request 193 followed by each short in little-endian order, two bytes apiece; the 193
            // answer is parsed into Setting objects.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(193)
                    .Short(shorts)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            throw new SettingsNotStoredException(context.getString(R.string.mobi_car_exception_text_ble_write_error));
        }
    }

    @Override
    protected void readObd2Errors(UUID characterUuid) {
        try {
            // Request 67; its answer, or its error status alone, is published as OBD2ByteErrors.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(67)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            throw new SettingsNotStoredException(context.getString(R.string.mobi_car_exception_text_obd_request_filed));
        }
    }

    @Override
    protected void clearObd2Errors(UUID characterUuid) {
        try {
            // Single-byte request 183; handleResponse has no case for 183, so its answer only ends
            // the reader's wait.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(183)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            throw new SettingsNotStoredException(context.getString(R.string.mobi_car_exception_text_obd_request_filed));
        }
    }

    @Override
    protected void readVinCode(UUID characterUuid) {
        try {
            // Request 65 followed by the byte 9; the 65 answer is parsed as VINCode.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(65)
                    .Byte(9)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Firmware update operations
    private void sendFirmwareHeader() {
        // The wake lock is taken before the header goes out and released when the transfer ends,
        // fails or the link drops.
        acquireWakeLock();
        byte[] startChunk = new byte[32];
        // Copies the 32 image bytes at offsets 96 to 127 into the header packet: 85, 64, then
        // those bytes, 34 bytes in all.
        System.arraycopy(firmwareImage, 96, startChunk, 0, startChunk.length);
        try {
            byte[] packet = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(85)
                    .Byte(64)
                    .Byte(startChunk)
                    .End().toByteArray();
            sendInChunksAsync(updateUuid, packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNextFirmwareBlock() {
        // Block size is what is left after the 128-byte head and the bytes already sent, capped at
        // 226. For a 1000-byte image with 800 sent, 72 remain and bytes 928 to 999 go out; with
        // everything sent the packet holds only 85 and 66.
        int remaining = firmwareImage.length - 128 - bytesSent;
        if (remaining >= 226) {
            remaining = 226;
        }
        byte[] writeChunk = new byte[remaining];
        System.arraycopy(firmwareImage, 128 + bytesSent, writeChunk, 0, writeChunk.length);
        try {
            byte[] packet = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(85)
                    .Byte(66)
                    .Byte(writeChunk)
                    .End().toByteArray();
            sendInChunksAsync(updateUuid, packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startFlash(UUID characterUuid) {
        try {
            // Sends 85, 6 and a zero short, four bytes, then zeroes the stored count; once
            // writeChunk reports this packet written, processChunk calls resetTransferProgress.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(85)
                    .Byte(6)
                    .Short(0)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
            bytesSent = 0;
            vehicleDatabase.setFlashBytesSent(getAddress(), bytesSent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startUpdate(UUID characterUuid, byte[] byteArray, int bytesSent) {
        updateUuid = characterUuid;
        firmwareImage = byteArray;
        // Cleared so processChunk counts block bytes again after an earlier resetTransferProgress.
        transferStopped = false;
        this.bytesSent = bytesSent;
        if (bytesSent == 0) {
            // Stores the firmware image in the background before the header is sent
            Observable.just(byteArray)
                    .map(data -> vehicleDatabase.setFlashBody(getAddress(), data))
                    .subscribeOn(Schedulers.computation()).subscribe();
            sendFirmwareHeader();
        } else {
            // With a nonzero count the unit is asked where it stopped; the 67 branch of
            // handleResponse decides whether to resume or start over.
            requestUpdateOffset(characterUuid);
        }
    }
    //endregion

    @Override
    protected void requestUpdateOffset(UUID characterUuid) {
        try {
            // Two bytes, 85 and 67; a short answer or error status 1 makes handleResponse carry on
            // from the local count.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(85)
                    .Byte(67)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void requestCoreInfo(UUID characterUuid) {
        try {
            // Request 178; the answer is kept in coreInfo and published.
            byte[] byteArray = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                    .Byte(178)
                    .End().toByteArray();
            sendInChunksAsync(characterUuid, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Packet data received operations
    public void onCanDataReceived(byte[] packetData) {
        // These three parse a packet body and push it to its BehaviorRelay, which replays the
        // latest value to new observers.
        emitCanData(CANData.getCanData(packetData));
    }

    public void onCarStateReceived(byte[] packetData) {
        emitCarState(CarState.getCarState(packetData));
    }

    public void onLogRecordReceived(byte[] packetData) {
        emitLogRecord(LogRecord.getLogRecord(packetData));
    }
    //endregion

    //region Packet operations
    public synchronized void onPacketReceived(byte[] chunk) throws IOException {
        // Synchronized so that chunks arriving on different threads cannot mix in packetBuffer. A
        // chunk with counter 0 starts a new packet and discards any partial one.
        if (Counter.getCounter(chunk) == 0) {
            StarterChunk starterChunk = StarterChunk.getStarterChunk(chunk);
            bufferOffset = 0;
            // A negative announced length drops the chunk and leaves bufferOffset at 0, so that
            // packet's follow-up chunks are ignored as well.
            if (starterChunk.getPacketLength() < 0) {
                return;
            }
            packetBuffer = new byte[starterChunk.getPacketLength()];
            byte[] chunkData = starterChunk.getData0();
            // A first chunk carrying more data than the announced length is dropped the same way.
            if (chunkData.length > packetBuffer.length) {
                return;
            }
            System.arraycopy(chunkData, 0, packetBuffer, bufferOffset, chunkData.length);
            bufferOffset = chunkData.length;
        } else {
            // A follow-up chunk with no packet in progress, because none started or the last one
            // finished or was dropped, is ignored.
            if (bufferOffset == 0) {
                return;
            }
            Chunk dataChunk = Chunk.getChunk(chunk);
            byte[] chunkData = dataChunk.getData();
            // Data that would run past the announced length discards the whole packet.
            if (chunkData.length > packetBuffer.length - bufferOffset) {
                bufferOffset = 0;
                return;
            }
            System.arraycopy(chunkData, 0, packetBuffer, bufferOffset, chunkData.length);
            bufferOffset += chunkData.length;
        }
        // The packet is complete once bufferOffset reaches the announced length; a packet that
        // fits in its first chunk is handled at once.
        if (bufferOffset == packetBuffer.length) {
            handleResponse(packetBuffer);
            bufferOffset = 0;
        }
    }
    //endregion

    //region Response operations
    private void handleResponse(byte[] responseData) throws IOException {
        // Dispatches one whole incoming packet by request id and status; each path that returns
        // normally ends in releaseAckLock, which lets the reader send the next packet.
        Response responce = Response.getResponce(responseData);

        // Status 0 is success; any other status takes the error branch further down.
        if (responce.getStatus() == 0) {
            Log.d("BleConnection", "Response Success - " + responce.getRequestId());

            switch (responce.getRequestId()) {
                case 65: {
                    VINCode vinCode = VINCode.getVINCode(responseData);
                    emit(vinCode);
                    break;
                }
                case 67: {
                    // A two-byte answer carries no error bytes
                    OBD2ByteErrors obd2ByteErrors = responseData.length == 2
                            ? new OBD2ByteErrors(responce.getRequestId(), responce.getStatus())
                            : OBD2ByteErrors.getOBD2ByteErrors(responseData);
                    emit(obd2ByteErrors);
                    break;
                }
                case 85: {
                    // Firmware update answers
                    UpdateProgress progress = null;
                    // The firmware subcommand is the bitwise complement of the third byte: 0xBF
                    // gives 64, 0xBD gives 66 and 0xBC gives 67, matching the subcommands sent. A
                    // packet of two bytes or fewer gives 0 and matches no case.
                    switch (responseData.length > 2 ? ~responseData[2] & 0xFF : 0) {
                        case 64: {
                            Log.d("BleConnection", "Write Header");
                            // The header was accepted: counting restarts from zero, START is
                            // reported and the first block goes out.
                            bytesSent = 0;
                            progress = new UpdateProgress(this,
                                    UpdateProgress.UpdateState.UPDATE_STATE_START, firmwareImage.length - 128, bytesSent);
                            sendNextFirmwareBlock();
                            break;
                        }
                        case 66: {
                            Log.d("BleConnection", "Bytes sent " + bytesSent + " of " + (firmwareImage.length - 128));

                            // processChunk has already advanced bytesSent while the block was
                            // written. At the total the transfer is done; at 0 it was reset, for
                            // example by resetTransferProgress, and is reported cancelled;
                            // otherwise the next block follows.
                            if (bytesSent == firmwareImage.length - 128) {
                                progress = new UpdateProgress(this,
                                        UpdateProgress.UpdateState.UPDATE_STATE_END, firmwareImage.length - 128, bytesSent);
                                releaseWakeLock();
                            } else if (bytesSent == 0) {
                                progress = new UpdateProgress(this,
                                        UpdateProgress.UpdateState.UPDATE_STATE_CANCELLED, firmwareImage.length - 128, bytesSent);
                                releaseWakeLock();
                            } else {
                                progress = new UpdateProgress(this,
                                        UpdateProgress.UpdateState.UPDATE_STATE_PERFORMED, firmwareImage.length - 128, bytesSent);
                                sendNextFirmwareBlock();
                            }
                            // Stored after every block answer so setState can resume from it after
                            // the link drops.
                            vehicleDatabase.setFlashBytesSent(getAddress(), bytesSent);
                            break;
                        }
                        case 67:
                            // An answer longer than three bytes carries the unit's offset; a
                            // shorter one carries none, and the next block is sent from the local
                            // count.
                            if (responseData.length > 3) {
                                FwUpdateDataOffset writeOffset = FwUpdateDataOffset.getFwUpdateDataOffset(responseData);
                                if (writeOffset.getStatus() != 0) {
                                    FwFileHdr firmwareHeader = FwFileHdr.getFwFileHdr(firmwareImage);
                                    // The unit's offset is used only if it is for the same build
                                    // as this image's header and lies between 0 and the block
                                    // total; otherwise the stored count is cleared and ERROR is
                                    // reported.
                                    if (writeOffset.getBuild() == firmwareHeader.getFwHdr().getFwBuild()
                                            && writeOffset.getBytesTransferred() >= 0
                                            && writeOffset.getBytesTransferred() <= firmwareImage.length - 128) {
                                        // Продолжение загрузки
                                        bytesSent = writeOffset.getBytesTransferred();
                                        sendNextFirmwareBlock();
                                    } else {
                                        // Новый firmware, новая прошивка
                                        bytesSent = 0;
                                        vehicleDatabase.setFlashBytesSent(getAddress(), bytesSent);
                                        progress = new UpdateProgress(this, UpdateProgress.UpdateState.UPDATE_STATE_ERROR, 0, 0);
                                        releaseWakeLock();
                                    }
                                } else {
                                    // A zero offset status is taken as a finished transfer: the
                                    // count is set to the total and END is reported.
                                    bytesSent = firmwareImage.length - 128;
                                    progress = new UpdateProgress(this, UpdateProgress.UpdateState.UPDATE_STATE_END, firmwareImage.length - 128, bytesSent);
                                    vehicleDatabase.setFlashBytesSent(getAddress(), bytesSent);
                                    releaseWakeLock();
                                }
                            } else {
                                sendNextFirmwareBlock();
                            }
                            break;
                        default:
                            break;
                    }
                    // The resume and short-answer paths leave progress null and post nothing.
                    if (progress != null) {
                        eventRelay.post(progress);
                        emit(progress);
                    }
                    break;
                }
                case 160: {
                    LogRecords logRecords = LogRecords.getLogRecords(responseData);
                    emit(logRecords);
                    break;
                }
                case 161:
                    onCharacteristicIntWritten(currentChunk.second);
                    break;
                case 178:
                    // Kept in coreInfo as well as published.
                    coreInfo = CoreInfo.getCoreInfo(responseData);
                    emit(coreInfo);
                    break;
                case 182: {
                    OBD2ByteErrors obd2ByteErrors = OBD2ByteErrors.getOBD2ByteErrors(responseData);
                    emit(obd2ByteErrors);
                    break;
                }
                case 193: {
                    Setting[] settings = Settings.getSettings(responseData).getSettings();
                    if (settings != null) {
                        Observable<Setting> settingsObservable = Observable.from(settings);
                        // Each parsed setting is emitted later on the main thread, one emit per
                        // setting.
                        settingsObservable.observeOn(AndroidSchedulers.mainThread())
                                .subscribe(setting -> emit(setting));
                    }
                    break;
                }
                case 194: {
                    // Answers to request 194, the id buildSettingsPayload puts before the
                    // settings; each result is emitted later on the main thread.
                    SettingWriteResult[] results = SettingsWriteResults.getSettingsWriteResults(responseData).getResults();
                    if (results != null) {
                        Observable<SettingWriteResult> settingsObservable = Observable.from(results);
                        settingsObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(result -> emit(result));
                    }
                    break;
                }
                case 219: {
                    DebugLogInfo debugLogInfo = DebugLogInfo.getDebugLogInfo(responseData);
                    emit(debugLogInfo);
                    break;
                }
                default:
                    break;
            }
        } else {
            Log.d("BleConnection", "Response Error - " + responce.getRequestId());

            switch (responce.getRequestId()) {
                case 67: {
                    OBD2ByteErrors obd2ByteErrors = new OBD2ByteErrors(responce.getRequestId(), responce.getStatus());
                    emit(obd2ByteErrors);
                    break;
                }
                case 85: {
                    boolean brokenFirmware = false;
                    // chunkSubCommand belongs to the last packet whose first chunk the reader
                    // wrote, not necessarily the one this error answers. For an offset request,
                    // status 1 means the unit lacks the command and sending continues from the
                    // local count; any other firmware error clears the count and reports ERROR.
                    if (chunkSubCommand == 67) {
                        if (responce.getStatus() == 0x01) {
                            Log.d("BleConnection", "Not support flash offset command");
                            sendNextFirmwareBlock();
                        } else {
                            brokenFirmware = true;
                        }
                    } else {
                        brokenFirmware = true;
                    }
                    if (brokenFirmware) {
                        bytesSent = 0;
                        vehicleDatabase.setFlashBytesSent(getAddress(), bytesSent);
                        UpdateProgress progress = new UpdateProgress(this, UpdateProgress.UpdateState.UPDATE_STATE_ERROR, 0, 0);
                        eventRelay.post(progress);
                        emit(progress);
                        releaseWakeLock();
                    }
                    break;
                }
                default:
                    // Errors for other requests are only logged; statuses 1 to 4 have their own
                    // messages and other values log nothing beyond the line above.
                    switch (responce.getStatus()) {
                        case 0x01:
                            Log.d("BleConnection", "Команда не поддерживается");
                            break;
                        case 0x02:
                            Log.d("BleConnection", "Ответ команды превысил максимальный размер пакета");
                            break;
                        case 0x03:
                            Log.d("BleConnection", "Данные в запросе некорректного формата");
                            break;
                        case 0x04:
                            Log.d("BleConnection", "При выполнении команды произошла ошибка");
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        // Any complete answer, success or error, ends the wait, whatever request it answers.
        releaseAckLock();
    }
    //endregion

    private synchronized void releaseAckLock() {
        // The 3-second timer is cancelled first so it cannot fire a second release later.
        if (ackTimeout != null) {
            ackTimeout.unsubscribe();
        }
        // A blocked reader gets the permit and awaitingAck stays true for the packet it is about
        // to send; with no reader waiting, the link is marked idle so the next packet goes out at
        // once.
        if (waitingForRelease) {
            waitingForRelease = false;
            releaseSignal.release();
        } else {
            awaitingAck = false;
        }
    }

    private byte[] buildSettingsPayload(Setting[] settings) throws IOException {
        // Each setting takes 3 bytes plus its value, and one leading byte holds the request id:
        // settings with 2- and 4-byte values give 1 + 5 + 7 = 13 bytes. The copy below relies on
        // toByteArray returning exactly that many bytes per setting.
        int allSize = 1;
        for (Setting setting : settings) {
            allSize += 3 + setting.getValue().length;
        }
        byte[] result = new byte[allSize];
        // Byte 0 is request id 194, whose answer handleResponse parses as write results.
        result[0] = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                .Byte(194)
                .End().toByteArray()[0];
        int offset = 1;
        for (Setting setting : settings) {
            byte[] byteSettings = setting.toByteArray();
            System.arraycopy(byteSettings, 0, result, offset, byteSettings.length);
            offset += byteSettings.length;
        }
        return result;
    }

    private void sendInChunksAsync(UUID uuid, byte[] data) {
        // Each packet is split and queued on its own thread, so which of two packets sent back to
        // back is queued first depends on which thread takes the enqueue lock first.
        new Thread(new ChunkSender(uuid, data)).start();
    }

    // The first chunk holds a counter, the full packet length and 17 data bytes, the rest a counter and 19 bytes
    private List<byte[]> splitIntoChunks(byte[] fullPacket) {
        ArrayList<byte[]> resultList = new ArrayList<>();
        // bytesToSend is the offset of the next slice and bytesToSent its size: 17 for the first
        // chunk, 19 after.
        int bytesToSend = 0;
        int bytesToSent = 17;

        int chunks = 0;
        try {
            // The do-while still yields one chunk for an empty packet: counter 0, length 0, no
            // data. A 40-byte packet gives chunks with 17, 19 and 4 data bytes, 20, 20 and 5 bytes
            // long.
            do {
                byte[] tmp = copyRange(fullPacket, bytesToSend, bytesToSent);
                byte[] chunk;
                if (chunks == 0) {
                    chunk = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                            .Byte(chunks)
                            .Short(fullPacket.length)
                            .Byte(tmp)
                            .End().toByteArray();
                } else {
                    chunk = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN)
                            .Byte(chunks)
                            .Byte(tmp)
                            .End().toByteArray();
                }
                resultList.add(chunk);
                bytesToSend += bytesToSent;
                bytesToSent = 19;
                chunks++;
            } while (bytesToSend < fullPacket.length);
        } catch (IOException e) {
            // A write failure yields null, which enqueueChunks treats as nothing to send.
            return null;
        }

        return resultList;
    }

    private byte[] copyRange(byte[] original, int start, int count) {
        int byteCount = count;
        // Clips the slice to what is left, so the last chunk is shorter: start 36 of a 40-byte
        // packet with count 19 copies 4 bytes.
        int remaining = original.length - start;
        if (remaining < byteCount) byteCount = remaining;
        byte[] result = new byte[byteCount];
        System.arraycopy(original, start, result, 0, byteCount);
        return result;
    }

    private void resetChunkState() {
        Log.d("BleConnection", "clearChunksQueue");
        // Drops queued chunks and the outgoing counts; the ack flags are left as they are.
        chunkQueue.clear();
        bytesSent = 0;
        expectedChunkLength = 0;
        receivedChunkBytes = 0;
    }

    protected void processChunk(Pair<UUID, byte[]> chunk) throws InterruptedException {
        // Counter byte 0 marks the first chunk of a new packet: bytes 1 and 2 give the announced
        // length, little-endian, byte 3 the command and byte 4, if present, the subcommand.
        if (chunk.second[0] == 0) {
            // A mismatch means the previous packet was not fully handed over before this one
            // began; it is only logged.
            if (expectedChunkLength != receivedChunkBytes) {
                Log.d("BleConnection",
                        "Wrong Chunk!!! Old - " + chunkCommand +
                                " ( sent " + receivedChunkBytes + " of " + expectedChunkLength +
                                " ) New - " +
                                (chunk.second[3] & 0xFF));
            } else {
                Log.d("BleConnection", "WriteChunk full");
            }
            expectedChunkLength = chunk.second[2] & 0xFF;
            expectedChunkLength = expectedChunkLength << 8;
            expectedChunkLength += chunk.second[1] & 0xFF;
            // Counts this chunk's data bytes, those after its counter and two length bytes.
            receivedChunkBytes = chunk.second.length - 3;
            chunkCommand = chunk.second[3] & 0xFF;
            Log.d("BleConnection", "Chank - " + chunkCommand + " - " + (int) chunk.second[0]);
            if (chunk.second.length > 4) {
                chunkSubCommand = chunk.second[4] & 0xFF;
            } else {
                chunkSubCommand = 0;
            }
            // For a block packet (85, 66) the first chunk's 17 data bytes include the two command
            // bytes, so 15 image bytes are counted; each later chunk counts all but its counter
            // byte. A full 226-byte block is counted as 15 + 211 = 226 over 13 chunks.
            if (chunkCommand == 85 && chunkSubCommand == 66 && !transferStopped) {
                this.bytesSent += receivedChunkBytes - 2;
            }
        } else {
            Log.d("BleConnection", "Chank - " + chunkCommand + " - " + (int) chunk.second[0]);
            receivedChunkBytes += chunk.second.length - 1;
            if (chunkCommand == 85 && chunkSubCommand == 66 && !transferStopped) {
                this.bytesSent += chunk.second.length - 1;
            }
        }
        // Once the start packet (85, 6) is written, the transfer count is reset and block counting
        // stops until startUpdate.
        if (writeChunk(chunk) && chunkCommand == 85 && chunkSubCommand == 6) {
            resetTransferProgress();
        }
    }

    public synchronized void resetTransferProgress() {
        // Zeroes both the count and its stored copy, so a later change into CONNECTED does not
        // resume this transfer.
        transferStopped = true;
        bytesSent = 0;
        vehicleDatabase.setFlashBytesSent(getAddress(), bytesSent);
    }

    private void acquireWakeLock() {
        // The isHeld checks keep this reference-counted lock at a single hold, so repeated
        // acquires need just one release.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void setConnectionType(ConnectionType type) {
        connectionType = type;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    private void onCharacteristicIntWritten(byte[] request) {}

    public abstract String getAddress();

    public abstract String getDeviceName();

    /**
     * Sends queued chunks in order, one packet at a time, starting a new packet only after the
     * previous one is answered or times out.
     */
    private class ChunkQueueReader implements Runnable {
        @Override
        public void run() {
            try {
                // Ends once running is cleared and the loop checks again, or when take or acquire
                // is interrupted.
                while (running) {
                    currentChunk = chunkQueue.take();
                    if (currentChunk.second[0] == 0) {
                        // The first packet after idle only sets the flag. The flag stays set until
                        // an answer clears it.
                        // Checked and set under the lock releaseAckLock takes, so an answer that
                        // comes meanwhile is not lost; the wait itself is outside it.
                        boolean wait;
                        synchronized (BleConnection.this) {
                        wait = awaitingAck;
                        if (awaitingAck) {
                            // Waits for the previous answer, at most 3 seconds
                            ackTimeout = Observable.timer(3000L, TimeUnit.MILLISECONDS, Schedulers.newThread())
                                    .subscribeOn(Schedulers.newThread())
                                    .subscribe(tick -> releaseAckLock());
                            waitingForRelease = true;
                        } else {
                            awaitingAck = true;
                        }
                        }
                        // Blocks until an answer or the 3-second timer hands over a permit through
                        // releaseAckLock.
                        if (wait) releaseSignal.acquire();
                    }
                    // Chunks taken while not connected are not written; the whole queue and the
                    // counts are dropped instead.
                    if (getState() != ConnectionState.CONNECTED) {
                        resetChunkState();
                    } else {
                        processChunk(currentChunk);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt from onDisconnected lands here and ends the thread.
                e.printStackTrace();
            }
        }
    }

    private class ChunkSender implements Runnable {
        private final UUID uuid;
        private final byte[] payload;

        ChunkSender(UUID uuid, byte[] payload) {
            this.uuid = uuid;
            this.payload = payload;
        }

        @Override
        public void run() {
            // Splitting happens here, on the sender thread, not on the caller's thread.
            List<byte[]> chunks = splitIntoChunks(payload);
            enqueueChunks(uuid, chunks);
        }
    }
}
