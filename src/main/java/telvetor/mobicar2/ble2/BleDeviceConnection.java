/*
 * Drives a BLE link in which the phone is the client of one unit, using RxAndroidBle. connect
 * builds one shared connection stream, and each later step subscribes to that same stream through
 * flatMap: notification setup, the ready byte, property writes and command chunks. NOTIFY
 * notifications are routed by their first byte, and STATUS notifications go to onPacketReceived.
 * The base class's chunked writes pass through writeChunk, which blocks until each write finishes.
 * When disconnectSubject ends the stream, onConnectionClosed clears it and, with auto-connect on,
 * a timer with a growing delay calls connect again.
 */
package telvetor.mobicar2.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleCustomOperation;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble.internal.connection.RxBleGattCallback;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import telvetor.mobicar2.app.App;
import telvetor.mobicar2.library.ble.BleConnection;
import telvetor.mobicar2.library.ble.BleConnection2.ConnectionState;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.models.ble.PhoneLocalProperties;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class BleDeviceConnection extends BaseBleConnection {
  private static final String TAG = "b";

  /**
   * Each onNext ends the current connection stream through takeUntil in connect; disconnect and
   * the GATT refresh path in onNotificationError both emit here.
   */
  private PublishSubject<Void> disconnectSubject = PublishSubject.create();
  /**
   * Each write outcome in writeChunk releases one permit here, and writeChunk takes one after
   * starting its write.
   */
  private Semaphore writeLock = new Semaphore(0);
  /**
   * The shared connection stream, non-null from connect until onConnectionClosed; every helper
   * below checks it for null before subscribing.
   */
  private Observable<RxBleConnection> connectionObservable;
  private Subscription restartSubscription;
  private CompositeSubscription subscriptions;
  private RxBleDevice device;
  /**
   * Reconnect delay in milliseconds, set back to 0 by disconnect and by each received connection.
   */
  private long retryDelay;
  private boolean writeSucceeded;

  @Inject
  RxBleClient client;

  public BleDeviceConnection(Context context, int connectionType, String address) {
    super(context, connectionType);

    // Injection has to run before the next line reads client; getBleDevice only yields the
    // RxBleDevice for the address and does not connect.
    App.getAppComponent().inject(this);
    subscriptions = new CompositeSubscription();
    device = client.getBleDevice(address);
  }

  @Override
  public void retain() {
    super.retain();
    subscriptions.add(
        device.observeConnectionStateChanges()
            .subscribe( state -> {
              onConnectionStateChanged(state);
            })
    );
  }

  @Override
  public void release() {
    // A pending restart timer is cancelled first; its doOnUnsubscribe then sets
    // restartSubscription back to null.
    if (restartSubscription != null)
      restartSubscription.unsubscribe();
    disconnect();
    subscriptions.clear();
    super.release();
  }

  /**
   * Auto-connect on: the link is opened now and reopened after a drop.
   */
  @Override
  public void pause() {
    super.pause();
    connect();
  }

  /**
   * Auto-connect off: the link is closed and not reopened.
   */
  @Override
  public void resume() {
    super.resume();
    disconnect();
  }

  @Override
  public void connect() {
    super.connect();
    Log.d(TAG, "Setup connection");
    // A non-null connectionObservable means a connection is already set up. It goes back to null
    // in onConnectionClosed, which lets connect() run again.
    if (device == null || connectionObservable != null)
      return;

    // isPaused() becomes the autoConnect flag, so with auto-connect on Android waits for the unit
    // to become available instead of failing fast. ConnectionSharingAdapter lets every later
    // flatMap on this stream reuse one GATT connection.
    connectionObservable = device
        .establishConnection(isPaused())
        .takeUntil(disconnectSubject)
        .doOnUnsubscribe(() -> onConnectionClosed())
        .compose(new ConnectionSharingAdapter());

    // This first subscriber holds the shared connection open; each connection it receives starts
    // the setup chain, and errors are only logged.
    connectionObservable.subscribe(connection -> onConnectionReceived(connection),
        e -> { onDeviceError(e); });
    setState(ConnectionState.CONNECTING);
  }

  @Override
  public void disconnect() {
    super.disconnect();
    if (device == null)
      return;

    retryDelay = 0;
    // Ends the stream through takeUntil; when device is null the method has already returned, so
    // neither the signal nor the state change happens.
    disconnectSubject.onNext(null);
    setState(ConnectionState.DISCONNECTED);
  }

  private void onConnectionStateChanged(RxBleConnection.RxBleConnectionState state) {
    Log.d(TAG, "Connection state - " + state);
    // The library's CONNECTED maps to CONNECTING here. CONNECTED is set only once status
    // notifications are ready, in setupStatusNotifications.
    if (state == RxBleConnection.RxBleConnectionState.CONNECTED) {
      setState(ConnectionState.CONNECTING);
    } else if (state == RxBleConnection.RxBleConnectionState.CONNECTING) {
      setState(ConnectionState.CONNECTING);
    } else if (state == RxBleConnection.RxBleConnectionState.DISCONNECTING) {
      setState(ConnectionState.DISCONNECTING);
    } else if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
      setState(ConnectionState.DISCONNECTED);
    }
  }

  @Override
  public void sendCommand(int value) {
    sendCommand(ClientUuids.COMMAND_UUID, value);
  }

  @Override
  protected void sendValues(short[] values) {
    sendValues(ClientUuids.COMMAND_UUID, values);
  }

  @Override
  public void writeSettings(Setting[] settings) {
    writeSettings(ClientUuids.COMMAND_UUID, settings);
  }

  @Override
  public void requestLogRecords() {
    requestLogRecords(ClientUuids.COMMAND_UUID);
  }

  @Override
  public void requestCoreInfo() {
    requestCoreInfo(ClientUuids.COMMAND_UUID);
  }

  @Override
  public void readVinCode() {
    readVinCode(ClientUuids.COMMAND_UUID);
  }

  @Override
  public void readObd2Errors() {
    readObd2Errors(ClientUuids.COMMAND_UUID);
  }

  @Override
  public void requestDebugLog() {
    requestDebugLog(ClientUuids.COMMAND_UUID);
  }

  @Override
  public void clearObd2Errors() {
    clearObd2Errors(ClientUuids.COMMAND_UUID);
  }

  @Override
  public void startUpdate(byte[] value, int length) {
    startUpdate(ClientUuids.COMMAND_UUID, value, length);
  }

  @Override
  public void startFlash() {
    startFlash(ClientUuids.COMMAND_UUID);
  }

  @Override
  public String getAddress() {
    return device != null ? device.getMacAddress() : null;
  }

  @Override
  public String getDeviceName() {
    return device != null ? device.getName() : null;
  }

  private void clearRestartSubscription() {
    Log.i(TAG, "Clear Connection Subscription");
    restartSubscription = null;
  }

  private void onConnectionClosed() {
    Log.i(TAG, "Clear BLE Subscription");
    connectionObservable = null;
    setState(ConnectionState.DISCONNECTED);
    // With auto-connect off nothing is rescheduled, and the next explicit connect starts from
    // scratch.
    if (!isPaused())
      return;

    Log.i(TAG, "Restarting... " + isPaused());
    // The delay grows by 1000 ms per closed connection and stops at 5000: 1000, 2000, 3000, 4000,
    // 5000, then 5000 on each later drop until a connection arrives and resets it.
    if (retryDelay < 5000) retryDelay += 1000;
    restartSubscription = Observable.timer(retryDelay, TimeUnit.MILLISECONDS)
        .map(tick -> BluetoothAdapter.getDefaultAdapter().getState())
        .doOnUnsubscribe(() -> clearRestartSubscription())
        .subscribe(state -> {
          // Both conditions are read again when the timer fires; if auto-connect was turned off or
          // Bluetooth is not on, this tick does nothing and no further timer is set here.
          if (isPaused() && state == BluetoothAdapter.STATE_ON) {
            Log.i(TAG, "Restart");
            connect();
          }
        });
  }

  private void onDeviceError(Throwable throwable) {
    Log.d(TAG, "Device error: " + throwable);
  }

  private void onConnectionReceived(RxBleConnection connection) {
    Log.d(TAG, "Connection Received");
    // Resetting here means the first drop after a good connection retries after 1000 ms.
    retryDelay = 0;
    setupNotifications();
  }

  /**
   * Setup order is NOTIFY notifications, then STATUS notifications in setupStatusNotifications,
   * then the write in writeNotifyReady, then the properties.
   */
  private void setupNotifications() {
    // A NEW connection moves to READY_TO_START here, which makes setupStatusNotifications send
    // command 32 and move it on to READY_TO_CONNECT.
    if (getConnectionType() == BleConnection.ConnectionType.CONNECTION_TYPE_NEW) {
      setConnectionType(BleConnection.ConnectionType.CONNECTION_TYPE_READY_TO_START);
      setState(ConnectionState.CONNECTING);
    }

    if (connectionObservable != null) {
      connectionObservable
          .flatMap(connection -> connection.setupNotification(ClientUuids.NOTIFY_UUID, NotificationSetupMode.DEFAULT))
          .doOnNext((Action1<Observable>) setupNotification -> setupStatusNotifications())
          .flatMap(notification -> notification)
          .onBackpressureBuffer()
          .subscribe(
              characteristicValue -> dispatchNotification(characteristicValue),
              throwable -> {
                onNotificationError(throwable);
              }
          );
    }
  }

  private void setupStatusNotifications() {
    if (connectionObservable != null) {
      connectionObservable
          .flatMap(connection -> connection.setupNotification(ClientUuids.STATUS_UUID, NotificationSetupMode.DEFAULT))
          .doOnNext((Action1<Observable>) setupStatusNotification -> {
            Log.d(TAG, "State 'Connected'");
            // Within this class CONNECTED is set only here, after both NOTIFY and STATUS
            // notifications are set up and before the ready byte goes out.
            setState(ConnectionState.CONNECTED);
            // The type changes inside this branch, so later connections skip command 32 unless
            // something sets the type back to READY_TO_START.
            if (getConnectionType() == BleConnection.ConnectionType.CONNECTION_TYPE_READY_TO_START) {
              sendCommand(32);
              setConnectionType(BleConnection.ConnectionType.CONNECTION_TYPE_READY_TO_CONNECT);
              setState(ConnectionState.CONNECTED);
            }
            writeNotifyReady();
          })
          .flatMap(notification -> notification)
          .onBackpressureBuffer()
          .subscribe(
              characteristicValue -> processResponse(characteristicValue),
              throwable -> {
                onNotificationError(throwable);
              }
          );
    }
  }

  /**
   * Writes the single byte (byte) 255, which is -1, to NOTIFY. On success it sends the stored
   * properties from getLocalProperties().
   */
  private void writeNotifyReady() {
    if (connectionObservable != null) {
      connectionObservable
          .flatMap(connection -> connection.writeCharacteristic(
              ClientUuids.NOTIFY_UUID,
              new byte[]{(byte) 255})
          )
          .subscribe(
              characteristicValue -> writeProperties(getLocalProperties()),
              throwable -> {
                onWriteFailure(throwable);
              }
          );
    }
  }

  private void onWriteFailure(Throwable throwable) {
    Log.d(TAG, "Write Characteristic Failure: " + throwable);
  }

  private void processResponse(byte[] response) {
    try {
      // Catching the IOException inside onNext keeps the STATUS subscription alive for the next
      // packet.
      onPacketReceived(response);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void dispatchNotification(byte[] notification) {
    // The first byte selects the handler and the rest is the payload: [1, 10, 20] calls
    // onLogRecordReceived with [10, 20]. An empty array makes copyOfRange throw, because 1 exceeds
    // the length 0.
    byte[] payload = Arrays.copyOfRange(notification, 1, notification.length);
    // Masking reads the byte as 0 to 255, so a first byte of -128 becomes 128 and, like any value
    // above 2, is ignored.
    switch (notification[0] & 0xff) {
      case 0:
        onCarStateReceived(payload);
        break;
      case 1:
        onLogRecordReceived(payload);
        break;
      case 2:
        onCanDataReceived(payload);
        break;
      default:
        break;
    }
  }

  private void onNotificationError(Throwable throwable) {
    Log.i(TAG, "Notification characteristic failure: " + throwable);

    // Only a missing characteristic triggers recovery: the GATT cache is refreshed and then
    // disconnectSubject ends the link. Any other notification error is only logged.
    if (throwable instanceof BleCharacteristicNotFoundException) {
      if (connectionObservable != null)
        connectionObservable.flatMap(connection -> connection.queue(new BleDeviceConnection.GattCacheRefresher()))
            .observeOn(Schedulers.io())
            .subscribe(refreshGatt -> disconnectSubject.onNext(null),
                throwable1 -> { Log.d(TAG, "Connection failure"); });
    }
  }

  @Override
  protected boolean writeChunk(Pair<UUID, byte[]> value) {
    // With no value or no open connection, nothing is written and the chunk counts as failed.
    if (value == null || connectionObservable == null) {
      return false;
    }

    writeSucceeded = false;
    connectionObservable
        .zipWith(
            Observable.just(value),
            (connection, v) -> connection.writeCharacteristic(v.first, v.second))
        .flatMap(write -> write)
        .subscribe(
            characteristicValue -> {
              writeSucceeded = true;
              writeLock.release();
            },
            throwable -> {
              writeSucceeded = false;
              writeLock.release();
            }
        );
    try {
      // Blocks the caller until one of the callbacks above releases a permit, so the result below
      // is this write's outcome. If the wait is interrupted, the current writeSucceeded is
      // returned without waiting further.
      writeLock.acquire();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    return writeSucceeded;
  }

  @Override
  public void setProperties(PhoneLocalProperties properties) {
    super.setProperties(properties);
    // Stored first. If not connected, writeProperties returns early, and writeNotifyReady sends the
    // stored value after the next connect.
    writeProperties(properties);
  }

  private void writeProperties(PhoneLocalProperties properties) {
    if (connectionObservable == null)
      return;

    try {
      connectionObservable
          .zipWith(
              Observable.just(properties.toByteArray()),
              (connection, valueIn) -> {
                return connection.writeCharacteristic(ClientUuids.PROPERTIES_UUID, valueIn);
              }
          )
          .flatMap(write -> write)
          .onBackpressureBuffer()
          .subscribe(
              value -> { onPropertiesWritten(value); },
              throwable -> {
                onPropertiesWriteError(throwable);
              }
          );
    } catch (IOException e) {
    }
  }

  private void onPropertiesWriteError(Throwable throwable) {
    Log.i(TAG, "Set futures failure: " + throwable);
  }

  private void onPropertiesWritten(byte[] status) { }

  // Calls the hidden BluetoothGatt.refresh() to clear the cached GATT services.
  private static class GattCacheRefresher implements RxBleCustomOperation {
    GattCacheRefresher() {
    }

    @Override
    public Observable<Void> asObservable(BluetoothGatt bluetoothGatt,
                                            RxBleGattCallback func,
                                            Scheduler asyncOperationScheduler) throws Throwable {
      return Observable
          .fromCallable(() -> refreshGatt(bluetoothGatt))
          .delay(500, TimeUnit.MILLISECONDS, Schedulers.computation())
          .subscribeOn(asyncOperationScheduler);
    }

    private Void refreshGatt(BluetoothGatt gatt) {
      try {
        // getMethod throws if the platform has no public refresh method. That and any invoke
        // failure are caught and logged, and null is returned either way, so the disconnect signal
        // in onNotificationError still follows.
        final Method refresh = gatt.getClass().getMethod("refresh");
        if (refresh != null) {
          final boolean success = (Boolean) refresh.invoke(gatt);
          Log.i(TAG, "Gatt cache refresh successful: " + success);
        }
      } catch (Exception e) {
        Log.i(TAG, "An exception occured while refreshing device");
      }
      return null;
    }
  }
}
