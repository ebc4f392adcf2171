/*
 * Immutable snapshot of an update on one BLE connection, giving its state plus progress and total
 * counts.
 */
package telvetor.mobicar2.library.models;

import telvetor.mobicar2.library.ble.BleConnection;

public class UpdateProgress {
    public enum UpdateState {
        UPDATE_STATE_START,
        UPDATE_STATE_PERFORMED,
        UPDATE_STATE_END,
        UPDATE_STATE_ERROR,
        UPDATE_STATE_CANCELLED,
        UPDATE_STATE_IDLE
    }

    private final BleConnection device;
    private final UpdateState state;
    private final int progress;
    private final int total;

    /**
     * The constructor takes total before progress, the reverse of the field order, so arguments
     * must be passed in that order.
     */
    public UpdateProgress(BleConnection device, UpdateState state, int total, int progress) {
        this.device = device;
        this.state = state;
        this.progress = progress;
        this.total = total;
    }

    public BleConnection getDevice() {
        return device;
    }

    public UpdateState getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }
}
