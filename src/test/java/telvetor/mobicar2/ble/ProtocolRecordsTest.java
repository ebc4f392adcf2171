/*
 * Feeds hand-built byte arrays to the static readers of the protocol models. These are
 * CarState.getCarState, LogRecord.getLogRecord, LogRecords.getLogRecords, Settings.getSettings and
 * CANData.getCanData. The tests check the field each byte lands in, the byte order and the
 * signedness, and that Setting.toByteArray writes the same layout the settings reply is read from.
 */
package telvetor.mobicar2.ble;

import org.junit.Test;

import java.io.IOException;
import java.util.Calendar;

import telvetor.mobicar2.library.models.ble.CANData;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.library.models.ble.LogRecord;
import telvetor.mobicar2.library.models.ble.LogRecords;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.library.models.ble.Settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The unit's records (JBBP templates of library/models/ble) read its bytes into the right fields. */
public class ProtocolRecordsTest {
    @Test
    public void carStateTakesBitsFromTheLowEndOfEachByte() {
        // The car state is 14 bytes; all bytes not set below stay zero, so every flag not named is
        // expected false.
        byte[] bytes = new byte[14];
        bytes[0] = (byte) 0x65;          // guard mode 5, panic, locked
        bytes[7] = 0x04;                 // alarm zones: driver's door
        bytes[10] = 0x41;                // active zones: ignition, trunk
        // Bit 0 of byte 11 counts as bit 8 of the active zones, so the zones span bytes 10 and 11,
        // low byte first.
        bytes[11] = 0x01;                // active zones: shock (bit 8)
        bytes[13] = (byte) 0xC9;         // head lamp, engine runs, preheater, autostart
        // Byte 13 is 0xC9, which has four bits set, one for each of the four flags asserted true
        // below.
        CarState state = CarState.getCarState(bytes);

        assertEquals(CarState.GUARD_MODE_ARM, state.getGuardMode());
        assertTrue(state.isPanic());
        assertTrue(state.isLocked());
        assertFalse(state.isUnlocked());
        assertTrue(state.isAlarm());
        assertTrue(state.getAlarmZones().isDoorDrv());
        assertTrue(state.getActiveZones().isIgn());
        assertTrue(state.getActiveZones().isTrunk());
        assertTrue(state.getActiveZones().isShock());
        assertFalse(state.getActiveZones().isHood());
        assertTrue(state.isHeadLamp());
        assertTrue(state.isEngineRuns());
        assertTrue(state.isPreheater());
        assertTrue(state.isAutostart());
        assertFalse(state.isLeftTurnLight());
    }

    @Test
    public void logRecordsCountMinutesFrom2000AndListTheWholeReply() throws IOException {
        // 1 day, 1 hour, 2 minutes and 5 seconds (90125 s) after 2000-01-01 00:00; event GE_ARM from BLE
        byte[] record = {0x0D, 0x60, 0x01, 0x00, 5, 5};
        // The first four bytes are read little-endian as 0x0001600D = 90125; the two last bytes
        // are the event and the param.
        LogRecord one = LogRecord.getLogRecord(record);
        assertEquals(LogRecord.GE_ARM, one.getEvent());
        assertEquals(LogRecord.SRC_BLE, one.getParam());
        Calendar at = Calendar.getInstance();
        at.setTime(one.getDate());
        assertEquals(2000, at.get(Calendar.YEAR));
        assertEquals(2, at.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(2, at.get(Calendar.MINUTE));

        // Id 160 and status 0, then two 6-byte records: the one above, and one with time 0, event
        // 200 and param 9. That makes 2 + 12 = 14 bytes.
        byte[] reply = {(byte) 160, 0, 0x0D, 0x60, 0x01, 0x00, 5, 5, 0, 0, 0, 0, (byte) 200, 9};
        LogRecords list = LogRecords.getLogRecords(reply);
        assertEquals(160, list.getRequestId());
        // The record count comes only from the reply's length, as no count field is present.
        assertEquals(2, list.getLogRecords().length);
        assertEquals(200, list.getLogRecords()[1].getEvent());
        assertEquals(9, list.getLogRecords()[1].getParam());
    }

    @Test
    public void settingsReplyListsEachIdWithItsValue() throws IOException {
        // After id 193 and status 0, each setting is a two-byte little-endian id, a one-byte
        // length and that many value bytes: 112 with 4 bytes, 12 with 2, 0x122 with 1.
        byte[] reply = {(byte) 193, 0, 112, 0, 4, 1, 0, 0, 0, 12, 0, 2, (byte) 0xD2, 0x04, 0x22, 0x01, 1, 7};
        Setting[] settings = Settings.getSettings(reply).getSettings();
        assertEquals(3, settings.length);
        assertEquals(112, (int) settings[0].getId());
        assertArrayEquals(new byte[]{1, 0, 0, 0}, settings[0].getValue());
        assertEquals(12, (int) settings[1].getId());
        assertArrayEquals(new byte[]{(byte) 0xD2, 0x04}, settings[1].getValue());
        // The id bytes 0x22, 0x01 read little-endian give 0x122.
        assertEquals(0x122, (int) settings[2].getId());
        // A setting goes back to the unit in the same form.
        assertArrayEquals(new byte[]{12, 0, 2, (byte) 0xD2, 0x04}, new Setting(12, (short) 1234).toByteArray());
    }

    @Test
    public void canDataReadsLittleEndianCountersAndSignedOutsideTemperature() {
        // Bytes 0–3 hold the odometer, 4–5 the tachometer percent, 6–7 the RPM, then one byte each
        // for voltage, internal and external temperature, speed, coolant, fuel and RSSI.
        byte[] bytes = {0x39, 0x30, 0, 0, 40, 0, 0x52, 0x03, 124, 21, (byte) 0xFB, 60, 90, 55, (byte) 0xC4};
        CANData data = CANData.getCanData(bytes);
        // 0x39, 0x30 little-endian is 0x3039 = 12345.
        assertEquals(12345, data.getOdometer());
        // 0x52, 0x03 little-endian is 0x0352 = 850.
        assertEquals(850, data.getTahometer().getRPM());
        assertEquals(40, data.getTahometer().getPercent());
        assertEquals(124, data.getVoltage());
        assertEquals(21, data.getInternalTemp());
        // 0xFB read as a signed byte is -5, and likewise 0xC4 gives the RSSI of -60.
        assertEquals(-5, data.getExternalTemp());
        assertEquals(60, data.getSpeed());
        assertEquals(90, data.getCoolantTemp());
        assertEquals(55, data.getFuelLevel());
        assertEquals(-60, data.getRssi());

        // The odometer is unsigned: all ones is the unavailable marker, and above 2^31 stays positive.
        bytes[0] = bytes[1] = bytes[2] = bytes[3] = (byte) 0xFF;
        assertEquals(CANData.DATA_NOT_AVAILABLE_ODOMETER, CANData.getCanData(bytes).getOdometer());
        bytes[0] = 0;
        // With byte 0 cleared the value is 0xFFFFFF00, above 2^31 yet kept positive in a long.
        assertEquals(0xFFFFFF00L, CANData.getCanData(bytes).getOdometer());
    }
}
