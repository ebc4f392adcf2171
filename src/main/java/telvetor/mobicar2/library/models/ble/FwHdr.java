/*
 * Describes a 32-byte firmware header: six little-endian ints (24 bytes) followed by an 8-byte
 * init vector. getFwHdr parses the same template on its own and FwFileHdr embeds it, so both read
 * identical fields.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class FwHdr {
    /**
     * The leading < makes each int little-endian: bytes 01 00 00 00 give 1, not 16777216.
     */
    public static String PARSED_TEMPLATE = "<int fwChckSum;" +  // 4 байта
            "<int fwType;" +  // 4 байта
            "<int fwVersion;" + // 4 байта
            "<int fwBuild;" + // 4 байта
            "<int fwLen;" +  // 4 байта
            "<int fwOffset;" + // 4 байта
            "byte[8] fwInitVect;";

    @Bin(type = BinType.INT) //svum
    int fwChckSum;
    @Bin(type = BinType.INT) //type
    int fwType;
    @Bin(type = BinType.INT) //ver
    int fwVersion;
    @Bin(type = BinType.INT) // build
    int fwBuild;
    @Bin(type = BinType.INT) //len
    int fwLen;
    @Bin(type = BinType.INT) //offset
    int fwOffset;
    @Bin(type = BinType.BYTE_ARRAY) //data
    byte[] fwInitVect;

    static public FwHdr getFwHdr(byte[] data) throws IOException {

        return JBBPParser.prepare(PARSED_TEMPLATE, JBBPBitOrder.LSB0).parse(data).mapTo(FwHdr.class);
    }


    public int getFwVersion() {
        return fwVersion;
    }

    public int getFwBuild() {
        return fwBuild;
    }
}
