package telvetor.mobicar2.library.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.UUID;

import telvetor.mobicar2.library.models.ble.Setting;

public abstract class BleConnection2 {
  private final SparseArray<Short> pendingValues = new SparseArray<>();
  private ConnectionState state = ConnectionState.DISCONNECTED;
  private final com.b.a.a_2<ConnectionState> stateSubject = com.b.a.a_2.a();
  private Handler handler;

  public abstract void onError();

  public abstract void onBondChanged();

  protected abstract void readCharacteristic(UUID characteristicId);

  protected abstract void writeCharacteristicInt(UUID characteristicId, int value) throws IOException;

  protected abstract void writeCharacteristic(UUID characteristicId, byte[] bytes, int length);

  protected abstract void onCharacteristicChanged(UUID characteristicId);

  protected abstract void onCharacteristicRead(UUID characteristicId);

  protected abstract void onCharacteristicWrite(UUID characteristicId);

  protected abstract void onDescriptorWrite(UUID descriptorId);

  protected abstract void onDescriptorRead(UUID descriptorId);

  protected abstract void onNotificationEnabled(UUID characteristicId);

  protected abstract void onServicesDiscovered(UUID reservedField);

  protected abstract void sendValues(short[] shorts);

  protected abstract void writeSettingsTo(UUID characteristicId, Setting[] setting);

  protected abstract void writeShortsTo(UUID characteristicId, short[] values);

  public abstract void onTimeout();

  public abstract void writeSettings(Setting[] setting);

  public abstract void onDataReceived(byte[] data, int length);

  public abstract void startScan();

  public abstract void onScanStopped();

  public abstract void connect();

  public abstract void disconnect();

  public abstract void setMtu(int newMtu);

  // Sends all values collected since the last flush in one batch.
  private Runnable flushRunnable = new Runnable() {
    @Override
    public void run() {
      Log.d("Connection", pendingValues.toString());
      // Copying, clearing and sending all happen under the same lock that enqueue uses. A value
      // added during a flush lands in the next batch.
      synchronized (pendingValues) {
        short[] data = new short[pendingValues.size()];
        for (int i = 0; i < pendingValues.size(); i++) {
          data[i] = pendingValues.valueAt(i);
        }
        pendingValues.clear();
        sendValues(data);
      }
    }
  };

  public BleConnection2() {
    // The handler uses the main looper, so the flush, and with it sendValues, always runs on the
    // main thread.
    handler = new Handler(Looper.getMainLooper());
    stateSubject.b(state);
  }

  /**
   * Stores the new state, emits it on the state observable, and returns it.
   */
  public synchronized ConnectionState setState(ConnectionState newState) {
    state = newState;

    stateSubject.b(state);
    return state;
  }

  public ConnectionState getState2() {
    return state;
  }

  public rx.f_2<ConnectionState> getStateObservable() {
    return stateSubject;
  }

  public void onDisconnected() {
  }

  public void onConnected() {
  }

  /**
   * Each call cancels the pending flush and schedules it again 300 ms later. Calls arriving less
   * than 300 ms apart therefore keep delaying the send, and the batch goes out only after a pause.
   */
  public synchronized void enqueue(short value) {
    synchronized (pendingValues) {
      handler.removeCallbacks(flushRunnable);
      // Each value is its own key, so duplicates collapse and keys stay sorted. Enqueuing 5, 3, 5
      // sends a single batch {3, 5}.
      pendingValues.put(value, value);
      handler.postDelayed(flushRunnable, 300);
    }
  }

  public synchronized void enqueueAll(short[] values) {
    synchronized (pendingValues) {
      handler.removeCallbacks(flushRunnable);
      for (short value : values) {
        pendingValues.put(value, value);
      }
      handler.postDelayed(flushRunnable, 300);
    }
  }

  public void writeSetting(Setting setting) {
    writeSettings(new Setting[]{setting});
  }

  public enum ConnectionState {
    CONNECTED, CONNECTING, DISCONNECTING, DISCONNECTED
  }
}
