/*
 * Holds the two raw bytes of one trouble code, which the JBBP mapper fills from OBD2ByteErrors.
 */
package telvetor.mobicar2.library.models.ble;

import com.igormaznitsa.jbbp.mapper.Bin;

@Bin
public class OBD2ByteError {
    byte first;
    byte second;

    public OBD2ByteError(){
    }

    public byte getFirst() {
        return first;
    }

    public byte getSecond() {
        return second;
    }
}
