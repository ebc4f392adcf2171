/*
 * Parses a reply made of a request id, a status byte and then a run of six-byte log entries, and
 * maps each entry onto a LogRecord. The evaluator passed to parse supplies the length of the
 * array.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class LogRecords {
    @Bin(type = BinType.UBYTE)
    int requestId;
    @Bin(type = BinType.UBYTE)
    int status;
    @Bin
    LogRecord[] logRecords;

    public static LogRecords getLogRecords(final byte[] response) throws IOException {
        String formula = "ubyte requestId;" +
                "ubyte status;" +
                "logRecords [$count] {" +
                "   <int timestamp;" +
                "     ubyte event;" +
                "     ubyte param;" +
                "}";
        // Each entry takes 6 bytes after the 2 header bytes, so a 20-byte reply gives (20 - 2) / 6
        // = 3 records; trailing bytes that don't fill a whole entry are left unread.
        JBBPParser parser = JBBPParser.prepare(formula, JBBPBitOrder.LSB0);
        // The count comes from the length: JBBP 1.4.1 fails on a [_] list of structs that is empty.
        return parser.parse(response, null, (p, fields, name) -> (response.length - 2) / 6).mapTo(LogRecords.class);
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

    public LogRecord[] getLogRecords() {
        return logRecords;
    }
}
