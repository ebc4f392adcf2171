// Test data for the plain stand-ins of the alarm unit and the firmware server: a sample firmware image.
package telvetor.mobicar2.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import telvetor.mobicar2.library.models.ble.FwFileHdr;

/*
 * Test data for the stand-ins of the alarm unit and the firmware server: a small sample firmware image, made here
 * (no binary file in the repository). Its 128-byte header is laid out as library/models/ble/FwFileHdr reads it:
 * 8 signature bytes, a 64-byte description, 24 padding bytes, then FwHdr (LE ints checksum, type, version, build,
 * data length, data offset, and an 8-byte init vector); the data follows. The checksum is the CRC32 of the data
 * (the stand-in unit checks it before it flashes); the data bytes are a plain counting pattern.
 */
public final class FirmwareImage {
    public static final int HEADER_LENGTH = 128;

    private FirmwareImage() {
    }

    /** A sample image: header for this version and build, then dataLength bytes of data. */
    public static byte[] sample(int version, int build, String description, int dataLength) {
        byte[] data = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) (i * 31 + build);
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        b.put(Arrays.copyOf("STANDIN".getBytes(StandardCharsets.US_ASCII), 8));
        b.put(Arrays.copyOf(description.getBytes(StandardCharsets.US_ASCII), 64));
        b.put(new byte[24]);
        b.putInt((int) crc.getValue()).putInt(0).putInt(version).putInt(build).putInt(dataLength)
                .putInt(HEADER_LENGTH).put(new byte[8]);
        b.put(data);
        return b.array();
    }

    /** Writes an image to folder/systemType/fileName (the firmware server's layout) and returns the file. */
    public static File write(File folder, String systemType, String fileName, byte[] image) throws IOException {
        File dir = new File(folder, systemType);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file;
    }

    /** The build of an image, read with the app's own FwFileHdr. */
    public static int build(byte[] image) throws IOException {
        return FwFileHdr.getFwFileHdr(image).getFwHdr().getFwBuild();
    }

    /** The version of an image, read with the app's own FwFileHdr. */
    public static int version(byte[] image) throws IOException {
        return FwFileHdr.getFwFileHdr(image).getFwHdr().getFwVersion();
    }

    /** The description text of an image's header (bytes 8 to 71, up to the first zero). */
    public static String description(byte[] image) {
        int end = 8;
        while (end < 72 && end < image.length && image[end] != 0) {
            end++;
        }
        return new String(image, 8, Math.max(0, end - 8), StandardCharsets.US_ASCII);
    }
}
