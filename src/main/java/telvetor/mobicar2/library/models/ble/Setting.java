/*
 * Carries one device setting as an id and raw value bytes. It serialises the setting as a two-byte
 * little-endian id, a one-byte length and then the value, the same layout that Settings parses
 * back.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.io.JBBPByteOrder;
import com.igormaznitsa.jbbp.io.JBBPOut;
import com.igormaznitsa.jbbp.mapper.Bin;
import com.igormaznitsa.jbbp.mapper.BinType;

import java.io.IOException;

public class Setting {
    @Bin(type = BinType.USHORT)
    int id;
    @Bin(type = BinType.UBYTE)
    int length;
    @Bin
    byte[] value;

    public Setting(int id, byte[] value) {
        this.id = (short)id;
        this.value = value;
    }

    public Setting(int id, short shortValue) {
        this.id = (short)id;
        try {
            this.value = JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN).Short(shortValue).End().toByteArray();
            this.length = value.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Integer getId() {
        return id;
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] toByteArray() throws IOException {
        // For new Setting(0x0102, (short) 5) the value is 05 00, so the output is 02 01 02 05 00.
        // The length byte is taken from value.length, not from the length field.
        return JBBPOut.BeginBin().ByteOrder(JBBPByteOrder.LITTLE_ENDIAN).Short(getId()).Byte(value.length).Byte(getValue()).End().toByteArray();
    }
}
