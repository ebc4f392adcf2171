/*
 * Drives a BleDeviceConnection with no radio at all. writeChunk is overridden to record every
 * outgoing chunk, and replies are fed straight into onPacketReceived and onCarStateReceived. Each
 * first chunk starts with a 0 byte, a two-byte little-endian length and the request id; each
 * continuation chunk starts with a 1 byte. The tests check how requests are split and queued, and
 * how framed replies become events on the observe streams.
 */
package telvetor.mobicar2.ble;

import android.util.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import telvetor.mobicar2.TestSupport;
import telvetor.mobicar2.ble2.BleDeviceConnection;
import telvetor.mobicar2.library.ble.BleConnection2.ConnectionState;
import telvetor.mobicar2.library.models.ble.CarState;
import telvetor.mobicar2.library.models.ble.Setting;
import telvetor.mobicar2.library.models.ble.SettingWriteResult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A connection frames requests into the unit's 20-byte chunks and turns the unit's framed replies into events. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFramingTest {
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    /**
     * A connection created for each test; the anonymous subclass only captures what would be
     * written to the unit.
     */
    private final BleDeviceConnection connection = new BleDeviceConnection(RuntimeEnvironment.getApplication(), 3,
            "AA:BB:CC:DD:EE:02") {
        // Returning true reports the write as done, so the connection's queue goes on just as it
        // would after a real write.
        @Override
        protected boolean writeChunk(Pair<UUID, byte[]> chunk) {
            written.add(chunk.second);
            return true;
        }
    };

    @After
    public void tearDown() {
        // Resets the connection's state so that its queue stops after each test.
        connection.setState(ConnectionState.DISCONNECTED);
    }

    @Test
    public void eachRequestIsChunkedAndTheNextWaitsForTheAnswer() throws IOException {
        // Requests are only written while the state is CONNECTED.
        connection.setState(ConnectionState.CONNECTED);
        connection.sendCommand(5);
        TestSupport.idle(300);
        assertEquals(1, written.size());
        // Length 2 counts the request id 161 plus the command byte 5.
        assertArrayEquals(new byte[]{0, 2, 0, (byte) 161, 5}, written.get(0));

        // 1 + 5 + 3 * 7 = 27 bytes: a first chunk with the length and 17 bytes, then one with 10.
        byte[] on = {1, 0, 0, 0};
        // Setting 12 takes 5 bytes (two-byte id, length 2, value 1234 as D2 04), and each
        // four-byte setting takes 7. With the request id that gives 1 + 5 + 21 = 27.
        connection.writeSettings(new Setting[]{new Setting(12, (short) 1234), new Setting(112, on),
                new Setting(113, on), new Setting(114, on)});
        TestSupport.idle(300);
        assertEquals("waits for the command's answer", 1, written.size());
        // An answer with id 161 and status 0 completes the command, which releases the queued
        // settings write.
        connection.onPacketReceived(new byte[]{0, 2, 0, (byte) 161, 0});
        TestSupport.idle(300);
        assertEquals(3, written.size());
        // The header takes 3 bytes, so the first 20-byte chunk carries 17 payload bytes, ending
        // part way through setting 113's value.
        assertArrayEquals(new byte[]{0, 27, 0, (byte) 194, 12, 0, 2, (byte) 0xD2, 4, 112, 0, 4, 1, 0, 0, 0, 113, 0, 4, 1},
                written.get(1));
        // The continuation chunk carries the remaining 27 - 17 = 10 bytes after its 1 byte.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 114, 0, 4, 1, 0, 0, 0}, written.get(2));
    }

    @Test
    public void framedRepliesBecomeSettingsWriteResultsAndTheStateBecomesCarState() throws IOException {
        List<Setting> settings = new CopyOnWriteArrayList<>();
        List<SettingWriteResult> results = new CopyOnWriteArrayList<>();
        List<CarState> states = new CopyOnWriteArrayList<>();
        connection.observeSettings().subscribe(settings::add);
        connection.observeSettingWriteResult().subscribe(results::add);
        connection.observeCarState().subscribe(states::add);

        // A continuation with no packet under way and a failed reply give nothing.
        connection.onPacketReceived(new byte[]{1, 12, 0, 2, 1, 0});
        // A nonzero status byte (4) marks the reply as failed, so no settings are emitted for it.
        connection.onPacketReceived(new byte[]{0, 2, 0, (byte) 193, 4});
        // An 18-byte settings reply over two chunks.
        connection.onPacketReceived(new byte[]{0, 18, 0, (byte) 193, 0, 112, 0, 4, 1, 0, 0, 0, 12, 0, 2, (byte) 0xD2, 4, 0x22, 1, 1});
        TestSupport.idle(100);
        // Length 18 but only 17 payload bytes in the first chunk: setting 0x122's one-byte value
        // is still missing, so nothing is emitted yet.
        assertTrue(settings.isEmpty());
        // The continuation supplies the missing byte 7 and completes the 18-byte reply, so all
        // three settings come out at once.
        connection.onPacketReceived(new byte[]{1, 7});
        // A write-result reply with id 194: each entry is a two-byte id and a status byte, so
        // setting 12 gets status 0 (written) and setting 112 gets status 1 (not written).
        connection.onPacketReceived(new byte[]{0, 8, 0, (byte) 194, 0, 12, 0, 0, 112, 0, 1});
        TestSupport.idle(100);

        assertEquals(3, settings.size());
        assertEquals(112, (int) settings.get(0).getId());
        assertArrayEquals(new byte[]{(byte) 0xD2, 4}, settings.get(1).getValue());
        // The third setting's value is the byte that arrived in the continuation chunk.
        assertArrayEquals(new byte[]{7}, settings.get(2).getValue());
        assertEquals(2, results.size());
        assertTrue(results.get(0).isWritten());
        assertEquals(112, (int) results.get(1).getId());
        assertFalse(results.get(1).isWritten());

        byte[] state = new byte[14];
        // 0x45 sets the guard-mode and locked bits of the first byte; the remaining 13 bytes stay
        // zero.
        state[0] = 0x45;
        connection.onCarStateReceived(state);
        assertEquals(CarState.GUARD_MODE_ARM, states.get(0).getGuardMode());
        assertTrue(states.get(0).isLocked());
    }
}
