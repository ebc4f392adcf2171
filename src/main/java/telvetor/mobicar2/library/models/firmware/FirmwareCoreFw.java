/*
 * Describes one core firmware entry with the same fields as a core entry, plus a list of system
 * type strings. There is no explicit constructor and there are no setters. Only same-package code
 * or reflection can give the fields values; otherwise ints read 0, the flag reads false, and the
 * objects read null.
 */
package telvetor.mobicar2.library.models.firmware;

import java.util.Date;
import java.util.List;

/**
 * Описание структуры данных о прошивке ядра. FW - firmware
 */
@SuppressWarnings("all")
public class FirmwareCoreFw {
    int pk;
    String title;
    int build;
    Date firmw_create_date;
    Date mdate;
    String file;
    int kind;
    Date cdate;
    List<String> system_type;
    String desc;
    String firmw_desc;
    int version;
    boolean state;

    /**
     * Returns the stored list itself, so changes made through it show in this object; it is null
     * if never filled.
     */
    public List<String> getSystemType() {
        return system_type;
    }

    public int getPk() {
        return pk;
    }

    public String getTitle() {
        return title;
    }

    public int getBuild() {
        return build;
    }

    public Date getFirmw_create_date() {
        return firmw_create_date;
    }

    public Date getMdate() {
        return mdate;
    }

    public String getFile() {
        return file;
    }

    public int getKind() {
        return kind;
    }

    public Date getCdate() {
        return cdate;
    }

    public String getDesc() {
        return desc;
    }

    public String getFirmw_desc() {
        return firmw_desc;
    }

    public int getVersion() {
        return version;
    }

    public boolean isState() {
        return state;
    }
}
