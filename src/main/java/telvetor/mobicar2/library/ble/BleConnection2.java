/*
 * Abstract base for a BLE device link that tracks connection state, publishes each state it is set
 * to through a relay, and batches setting requests before handing them to the subclass transport.
 * Callers move the state through setState, which fires the onConnected and onDisconnected hooks
 * only when the state changes into one of those two states. requestSetting and requestSettings
 * collect short values under the pendingValues lock and schedule flushRunnable on the main looper
 * 300 ms later. flushRunnable then copies and clears the pending values and passes them to
 * sendValues(short[]).
 */
package telvetor.mobicar2.library.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.UUID;

import com.jakewharton.rxrelay.BehaviorRelay;

import rx.Observable;
import telvetor.mobicar2.library.models.ble.Setting;

public abstract class BleConnection2 {
  /**
   * Each entry is keyed by the value itself, so repeated requests for one value collapse into a
   * single entry. SparseArray keeps its keys sorted, so a batch goes out in ascending order:
   * requests 7, 2, 7 flush as [2, 7].
   */
  private final SparseArray<Short> pendingValues = new SparseArray<>();
  private ConnectionState state = ConnectionState.DISCONNECTED;
  /**
   * BehaviorRelay replays the latest state to each new subscriber, so an observer that subscribes
   * late still sees the current state.
   */
  private final BehaviorRelay<ConnectionState> stateSubject = BehaviorRelay.create();
  /**
   * Bound to the main looper, so flushRunnable, and with it sendValues(short[]), runs on the main
   * thread.
   */
  private Handler handler;

  public abstract void requestCoreInfo();

  public abstract void requestDebugLog();

  protected abstract void requestDebugLog(UUID characteristicId);

  protected abstract void sendCommand(UUID characteristicId, int value) throws IOException;

  protected abstract void startUpdate(UUID characteristicId, byte[] bytes, int length);

  protected abstract void readObd2Errors(UUID characteristicId);

  protected abstract void requestLogRecords(UUID characteristicId);

  protected abstract void clearObd2Errors(UUID characteristicId);

  protected abstract void startFlash(UUID descriptorId);

  protected abstract void readVinCode(UUID descriptorId);

  protected abstract void requestCoreInfo(UUID characteristicId);

  protected abstract void requestUpdateOffset(UUID reservedField);

  protected abstract void sendValues(short[] shorts);

  protected abstract void writeSettings(UUID characteristicId, Setting[] setting);

  protected abstract void sendValues(UUID characteristicId, short[] values);

  public abstract void startFlash();

  public abstract void writeSettings(Setting[] setting);

  public abstract void startUpdate(byte[] data, int length);

  public abstract void readVinCode();

  public abstract void requestLogRecords();

  public abstract void readObd2Errors();

  public abstract void clearObd2Errors();

  public abstract void sendCommand(int command);

  // Sends all values collected since the last flush in one batch.
  private Runnable flushRunnable = new Runnable() {
    @Override
    public void run() {
      Log.d("Connection", pendingValues.toString());
      synchronized (pendingValues) {
        short[] data = new short[pendingValues.size()];
        for (int i = 0; i < pendingValues.size(); i++) {
          data[i] = pendingValues.valueAt(i);
        }
        // The copy, the clear and the send all run under the lock, so a requestSetting call made
        // meanwhile waits and lands in the next batch.
        pendingValues.clear();
        sendValues(data);
      }
    }
  };

  public BleConnection2() {
    handler = new Handler(Looper.getMainLooper());
    // Seeds the relay with DISCONNECTED so the first subscriber gets a value at once.
    stateSubject.call(state);
  }

  /**
   * Returns the new state. The relay emits on every call, even when the state is unchanged, but
   * the hooks run only on a transition: CONNECTING to CONNECTED calls onConnected, while CONNECTED
   * to CONNECTED calls neither hook. The hooks run while this object's monitor is held.
   */
  public synchronized ConnectionState setState(ConnectionState newState) {
    ConnectionState oldState = state;
    state = newState;
    // The chunk queue reader runs while the link is up.
    if (oldState != state && state == ConnectionState.CONNECTED) onConnected();
    if (oldState != state && state == ConnectionState.DISCONNECTED) onDisconnected();

    stateSubject.call(state);
    return state;
  }

  public ConnectionState getState() {
    return state;
  }

  public Observable<ConnectionState> getStateObservable() {
    return stateSubject;
  }

  public void onDisconnected() {
  }

  public void onConnected() {
  }

  public void connect() {
  }

  public void disconnect() {
  }

  /**
   * Debounces requests: each call cancels the scheduled flush and reschedules it 300 ms later.
   * Calls at 0, 100 and 250 ms therefore produce one sendValues at about 550 ms, holding all three
   * values.
   */
  public synchronized void requestSetting(short value) {
    synchronized (pendingValues) {
      handler.removeCallbacks(flushRunnable);
      pendingValues.put(value, value);
      handler.postDelayed(flushRunnable, 300);
    }
  }

  /**
   * Uses the same debounce as requestSetting. An empty array still restarts the 300 ms timer, and
   * if nothing else arrives the flush sends an empty array.
   */
  public synchronized void requestSettings(short[] values) {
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
