/*
 * Decodes the start of a firmware file: 8 signature bytes, 64 description bytes and 24 padding
 * bytes, then the FwHdr layout spliced in from FwHdr.PARSED_TEMPLATE at offset 96. FwHdr adds 32
 * bytes, so the header spans 128 bytes, and editing that template shifts this layout too.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class FwFileHdr {
    @Bin(type = BinType.BYTE_ARRAY) //signature
    byte [] fwSign;
    @Bin(type = BinType.BYTE_ARRAY) //desc
    byte [] fwDesc;
    @Bin(type = BinType.BYTE_ARRAY) //pad1
    byte [] fwPad1;
    @Bin //fwhdr
    FwHdr fwHdr;

    static public FwFileHdr getFwFileHdr(byte[] data) throws IOException {

        return JBBPParser.prepare("byte[8] fwSign;" +
                "byte[64] fwDesc;" +
                "byte[24] fwPad1;" +
                "fwHdr {" + FwHdr.PARSED_TEMPLATE + "}", JBBPBitOrder.LSB0).parse(data).mapTo(FwFileHdr.class);

    }

    public FwHdr getFwHdr() {
        return fwHdr;
    }
}
