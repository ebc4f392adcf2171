/*
 * Collects LogEntry objects in the order they are added and exposes them through LogRecords. The
 * request id is fixed at 0x00a0, and the status is always 0.
 */
package telvetor.mobicar2.models.ble2;

import java.util.ArrayList;

import telvetor.mobicar2.library.models.ble.LogRecord;
import telvetor.mobicar2.library.models.ble.LogRecords;

public class LogRecordList extends LogRecords {
    private ArrayList<LogEntry> records = new ArrayList<>();
    public LogRecordList() {

    }

    @Override
    public LogRecord[] getLogRecords() {
        // Builds a new array on each call, so later addRecord calls do not change an array that
        // was already returned.
        return records.toArray(new LogEntry[records.size()]);
    }

    public void addRecord(LogEntry logEntry) {
        records.add(logEntry);
    }

    @Override
    public int getRequestId() {
        return 0x00a0;
    }

    @Override
    public int getStatus() {
        return 0;
    }


}
