/*
 * Represents a unit that the phone's GATT server serves: GattServerManager carries the traffic,
 * and this class maps the server-side link onto the shared connection state. retain registers the
 * session with the manager. onStateChange takes BluetoothProfile states, and the setState override
 * asks the manager to connect or disconnect the device on each move into CONNECTED or
 * DISCONNECTED. Outgoing chunks are sent as server notifications and properties through
 * sendStatus. For a NEW connection, connect also opens a short client link to the unit, writes
 * START_COMMAND, and ends that link on the first READ notification or on any error.
 */
package telvetor.mobicar2.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import telvetor.mobicar2.app.App;
import telvetor.mobicar2.ble.GattServerManager;
import telvetor.mobicar2.library.ble.BleConnection2.ConnectionState;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.models.ble.PhoneLocalProperties;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ServerBleConnection extends BaseBleConnection {
  private final BluetoothDevice device;
  private Observable<RxBleConnection> connectionObservable;
  private Subscription subscription;
  private PublishSubject<Void> disconnectSubject = PublishSubject.create();
  /**
   * True from when the type is set to NEW until the next profile DISCONNECTED; while true, a
   * profile connect keeps the NEW type.
   */
  private boolean isNewConnection;

  /**
   * Written as-is to SERVER_WRITE_UUID once the READ notification setup has emitted.
   */
  private static final byte[] START_COMMAND = new byte[]{0, 2, 0, -95, 32};

  @Inject
  GattServerManager connectionManager;

  @Inject
  RxBleClient client;

  public ServerBleConnection(Context context, String address) {
    super(context, 2);

    App.getAppComponent().inject(this);

    // Injection has to run first because client is read here. The BluetoothDevice is resolved once
    // and backs getAddress, getDeviceName and every manager call.
    this.device = client.getBleDevice(address).getBluetoothDevice();
  }

  @Override
  public void retain() {
    super.retain();
    connectionManager.addSession(this);
  }

  @Override
  public void release() {
    // The session is removed by address before the client link is dropped. Forcing DISCONNECTED
    // then goes through setState, which also asks the manager to disconnect the device unless it
    // already was.
    connectionManager.removeSession(getAddress());
    if (subscription != null)
      subscription.unsubscribe();
    setState(ConnectionState.DISCONNECTED);
    super.release();
  }

  @Override
  public void setConnectionType(ConnectionType connectionType) {
    super.setConnectionType(connectionType);
    if (connectionType == ConnectionType.CONNECTION_TYPE_NEW)
      isNewConnection = true;
  }

  @Override
  public ConnectionState setState(ConnectionState connectionState) {
    // Manager calls happen only on a change of state: a repeated CONNECTED or DISCONNECTED reaches
    // super.setState without a second connectDevice or disconnectDevice.
    if (connectionState == ConnectionState.CONNECTED &&
        getState() != ConnectionState.CONNECTED) {
      connectionManager.connectDevice(device);
    } else if (connectionState == ConnectionState.DISCONNECTED &&
        getState() != ConnectionState.DISCONNECTED) {
      connectionManager.disconnectDevice(device);
    }
    return super.setState(connectionState);
  }


  @Override
  public String getAddress() {
    return device.getAddress();
  }

  @Override
  public String getDeviceName() {
    return device.getName();
  }

  @Override
  public void sendCommand(int value) {
    sendCommand(ServerUuids.SERVER_COMMAND_UUID, value);
  }

  @Override
  protected void sendValues(short[] values) {
    sendValues(ServerUuids.SERVER_COMMAND_UUID, values);
  }

  @Override
  public void writeSettings(Setting[] settings) {
    writeSettings(ServerUuids.SERVER_COMMAND_UUID, settings);
  }

  @Override
  public void requestLogRecords() {
    requestLogRecords(ServerUuids.SERVER_COMMAND_UUID);
  }

  @Override
  public void requestCoreInfo() {
    requestCoreInfo(ServerUuids.SERVER_COMMAND_UUID);
  }

  @Override
  public void readVinCode() {
    readVinCode(ServerUuids.SERVER_COMMAND_UUID);
  }

  @Override
  public void readObd2Errors() {
    readObd2Errors(ServerUuids.SERVER_COMMAND_UUID);
  }

  @Override
  public void requestDebugLog() {
    requestDebugLog(ServerUuids.SERVER_COMMAND_UUID);
  }

  @Override
  public void clearObd2Errors() {
    clearObd2Errors(ServerUuids.SERVER_COMMAND_UUID);
  }

  @Override
  public void startUpdate(byte[] value, int length) {
    startUpdate(ServerUuids.SERVER_COMMAND_UUID, value, length);
  }

  @Override
  public void startFlash() {
    startFlash(ServerUuids.SERVER_COMMAND_UUID);
  }

  @Override
  protected boolean writeChunk(Pair<UUID, byte[]> byteMessage) {
    // Success is whatever the manager reports for sending this chunk as a notification to the
    // device.
    return connectionManager.sendNotification(device, byteMessage.first, byteMessage.second);
  }

  @Override
  public void setProperties(PhoneLocalProperties properties) {
    super.setProperties(properties);

    // When not CONNECTED the value is only stored; if toByteArray throws IOException, nothing is
    // sent.
    if (getState() == ConnectionState.CONNECTED) {
      try {
        connectionManager.sendStatus(device, properties.toByteArray());
      } catch (IOException e) {
      }
    }
  }

  /**
   * Maps a Bluetooth profile connection state to this connection's state.
   *
   * @param newState the new state
   */
  public void onStateChange(int newState) {
    switch (newState) {
      case BluetoothProfile.STATE_DISCONNECTED:
        Log.i("ServerBleConnection", "Disconnected");
        // A profile disconnect ends the NEW phase, so the next profile connect can switch the
        // type.
        if (isNewConnection)
          isNewConnection = false;
        setState(ConnectionState.DISCONNECTED);
        break;
      case BluetoothProfile.STATE_CONNECTING:
        Log.i("ServerBleConnection", "Connecting");
        setState(ConnectionState.CONNECTING);
        break;
      case BluetoothProfile.STATE_CONNECTED:
        Log.i("ServerBleConnection", "Connected");
        // Only a unit that is neither NEW nor holding a client link is moved to READY_TO_CONNECT.
        // In every case the state becomes CONNECTING, not CONNECTED.
        if (!isNewConnection && connectionObservable == null)
          setConnectionType(ConnectionType.CONNECTION_TYPE_READY_TO_CONNECT);
        setState(ConnectionState.CONNECTING);
        break;
      case BluetoothProfile.STATE_DISCONNECTING:
        Log.i("ServerBleConnection", "Disconnecting");
        setState(ConnectionState.DISCONNECTING);
        break;
      default:
        break;
    }
  }

  @Override
  public void disconnect() {
    signalDisconnect();
    super.disconnect();
  }

  /**
   * Auto-connect on: a NEW unit's client link is opened now, to write the start command.
   */
  @Override
  public void pause() {
    super.pause();
    connect();
  }

  @Override
  public void connect() {
    // Only NEW connections open a client link, and only one at a time; clearConnection resets the
    // fields so that connect can run again.
    if (getConnectionType() != ConnectionType.CONNECTION_TYPE_NEW || connectionObservable != null)
      return;

    connectionObservable = client.getBleDevice(getAddress())
        .establishConnection(false)
        .doOnUnsubscribe(() -> clearConnection())
        .takeUntil(disconnectSubject)
        .compose(new ConnectionSharingAdapter());

    subscription = connectionObservable.subscribe(connection -> subscribeNotifications(connection),
        e -> { onConnectionError(e); });
  }

  /**
   * When the READ notification setup is done, writeStartCommand writes START_COMMAND.
   */
  private void subscribeNotifications(final RxBleConnection connection) {
    connectionObservable
        .flatMap(b -> b.setupNotification(ServerUuids.SERVER_READ_UUID))
        .doOnNext((Action1<Observable>) setupNotification -> writeStartCommand())
        .flatMap(notification -> notification)
        .subscribeOn(Schedulers.io())
        .subscribe(
            characteristicValue -> onNotificationReceived(characteristicValue),
            throwable -> {
              onConnectionError(throwable);
            }
        );
  }

  private void writeStartCommand() {
    if (connectionObservable != null) {
      connectionObservable
          .flatMap(
              connection -> {
                return connection.writeCharacteristic(ServerUuids.SERVER_WRITE_UUID, START_COMMAND);
              }
          )
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              characteristicValue -> onStartCommandWritten(),
              throwable -> {onConnectionError(throwable); }
          );
    }
  }

  private void signalDisconnect() {
    disconnectSubject.onNext(null);
  }

  private void clearConnection() {
    // Runs when the link stream is unsubscribed; clearing both fields lets connect build a new
    // link.
    subscription = null;
    connectionObservable = null;
  }

  private void onConnectionError(Throwable throwable) {
    Log.d("ServerBleConnection", "Connection Failure " + throwable);
    signalDisconnect();
  }

  private void onNotificationReceived(byte[] value) {
    Log.d("ServerBleConnection", "Notification Received");

    // The content is not read; the first READ notification only ends the client link.
    signalDisconnect();
  }

  private void onStartCommandWritten() {
    Log.d("ServerBleConnection", "Device Write Characteristic Success");

    // Reached only after a successful START_COMMAND write; it marks the connection READY_TO_START.
    // The unit's first write to the server (CONNECTED) may come before this; it is kept then.
    setConnectionType(ConnectionType.CONNECTION_TYPE_READY_TO_START);
    if (getState() != ConnectionState.CONNECTED) setState(ConnectionState.CONNECTING);
  }

}
