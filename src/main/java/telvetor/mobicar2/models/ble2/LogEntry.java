/*
 * A single log record with an event code and a parameter, stored as given.
 */
package telvetor.mobicar2.models.ble2;

import java.util.Date;

import telvetor.mobicar2.library.models.ble.LogRecord;

public class LogEntry extends LogRecord {

    private Date date;
    private int event;
    private int param;

    public LogEntry(int event, int param) {
        // Stamped with the current time when the object is created, not with a time supplied by
        // the caller.
        this.date = new Date();
        this.event = event;
        this.param = param;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public int getEvent() {
        return event;
    }

    @Override
    public int getParam() {
        return param;
    }
}
