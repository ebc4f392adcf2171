/*
 * Decodes a reply carrying a request id, a status, a four-byte block mapped to FwVersion, build
 * and checksum fields, and trailing text. The fixed part is 1+1+4+2+2+4+4 = 18 bytes, its
 * multi-byte fields are little-endian, and every byte from offset 18 onward becomes textInfo.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public  class CoreInfo {
    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;
    @Bin //ver
    FwVersion version;
    @Bin(type = BinType.USHORT) // build
    int build;
    @Bin(type = BinType.USHORT) // reserved
    int reserved1;
    @Bin(type = BinType.INT) // crc32
    int pCRC32;
    @Bin(type = BinType.INT) //reserved
    int reserved2;
    @Bin(type = BinType.BYTE_ARRAY) //data
    byte[] textInfo;


    static public CoreInfo getCoreInfo(byte[] data) throws IOException {

        return JBBPParser.prepare("ubyte requestId;" +
                "ubyte status;" +
                "version {" +
                "   ubyte day;" +
                "   ubyte month;" +
                "   ubyte year;" +
                "   ubyte version;}" +
                "<ushort build;" +
                "<ushort reserved1;" +
                "<int pCRC32;" +
                "<int reserved2;" +
                "byte[_] textInfo;", JBBPBitOrder.LSB0).parse(data).mapTo(CoreInfo.class);
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

    public FwVersion getVersion() {
        return version;
    }

    public int getBuild() {
        return build;
    }

    public int getReserved1() {
        return reserved1;
    }

    /**
     * The int field holds the checksum as a signed value. Masking with 0xFFFFFFFFL returns it
     * unsigned, so bytes FF FF FF FF give 4294967295 rather than -1.
     */
    public long getpCRC32() {
        return pCRC32 & 0xFFFFFFFFL;
    }

    public long getReserved2() {
        return reserved2 & 0xFFFFFFFFL;
    }


    /**
     * Any exception, such as a NullPointerException when textInfo is null, yields an empty string.
     */
    public String getTextInfo() {
        try {
            return new String(textInfo, "US-ASCII");
        }
        catch (Exception e) {
        return "";
        }
    }


}
