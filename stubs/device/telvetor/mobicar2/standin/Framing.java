// Plain stand-in for the car's alarm unit, a device these machines lack (test scope): its side of the chunk framing.
package telvetor.mobicar2.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Part of the stand-in for the car's alarm unit (see AlarmUnitStandIn): the unit's side of the chunk framing that
 * library/ble/BleConnection defines (splitIntoChunks, onPacketReceived). A packet travels in chunks of at most 20
 * bytes: the first is a counter byte 0, the packet length as a little-endian short and up to 17 packet bytes; each
 * later one is the next counter byte and up to 19 packet bytes.
 */
final class Framing {
    private byte[] packet;
    private int filled;

    /** Splits a packet into the chunks that go over the air, as BleConnection.splitIntoChunks does. */
    static List<byte[]> split(byte[] packet) {
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;
        int counter = 0;
        do {
            int size = Math.min(counter == 0 ? 17 : 19, packet.length - offset);
            byte[] chunk;
            if (counter == 0) {
                chunk = new byte[3 + size];
                chunk[1] = (byte) packet.length;
                chunk[2] = (byte) (packet.length >> 8);
                System.arraycopy(packet, offset, chunk, 3, size);
            } else {
                chunk = new byte[1 + size];
                System.arraycopy(packet, offset, chunk, 1, size);
            }
            chunk[0] = (byte) counter++;
            chunks.add(chunk);
            offset += size;
        } while (offset < packet.length);
        return chunks;
    }

    /** Takes one received chunk; returns the whole packet when this chunk completes it, else null. */
    byte[] add(byte[] chunk) {
        if (chunk == null || chunk.length == 0) {
            return null;
        }
        if (chunk[0] == 0) {
            if (chunk.length < 3) {
                packet = null;
                return null;
            }
            int length = (chunk[1] & 0xFF) | (chunk[2] & 0xFF) << 8;
            packet = new byte[length];
            filled = 0;
            return append(chunk, 3);
        }
        return packet == null ? null : append(chunk, 1);
    }

    private byte[] append(byte[] chunk, int from) {
        int size = chunk.length - from;
        if (size > packet.length - filled) {
            packet = null;
            return null;
        }
        System.arraycopy(chunk, from, packet, filled, size);
        filled += size;
        if (filled < packet.length) {
            return null;
        }
        byte[] whole = packet;
        packet = null;
        return Arrays.copyOf(whole, whole.length);
    }
}
