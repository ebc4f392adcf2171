/*
 * Describes one core entry: key, title, build, version and kind numbers, three dates, a file name,
 * two descriptions and a state flag. Every value is set once in the constructor and then only read
 * through getters.
 */
package telvetor.mobicar2.library.models.firmware;

import java.util.Date;

/**
 * Описание структуры данных о ядре.
 */

@SuppressWarnings("WeakerAccess")
public class FirmwareCore {
    int pk;
    String title;
    int build;
    Date firmw_create_date;
    Date mdate;
    String file;
    int kind;
    Date cdate;
    String desc;
    String firmw_desc;
    int version;
    boolean state;

    /**
     * Positional order differs from the field order: firmw_create_date, mdate and cdate come
     * before file and kind. For example, passing the firmware creation date third and the file
     * name seventh matches this signature. Dates are kept by reference, not copied.
     */
    public FirmwareCore(int pk, String title, int build, Date firmw_create_date, Date mdate, Date cdate,
                        String file, int kind, String desc, String firmw_desc, int version, boolean state) {
        this.pk = pk;
        this.title = title;
        this.build = build;
        this.firmw_create_date = firmw_create_date;
        this.mdate = mdate;
        this.file = file;
        this.kind = kind;
        this.cdate = cdate;
        this.desc = desc;
        this.firmw_desc = firmw_desc;
        this.version=version;
        this.state=state;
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
