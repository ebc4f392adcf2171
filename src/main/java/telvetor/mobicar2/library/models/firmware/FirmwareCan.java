/*
 * Describes one CAN configuration entry: key, title, build and version numbers, three dates, a
 * file name, two descriptions and a state flag. Values arrive only through the constructor and are
 * read back only through getters, since there are no setters.
 */
package telvetor.mobicar2.library.models.firmware;

import java.util.Date;

/**
 * Описание структуры данных о CAN-конфигурации.
 */

@SuppressWarnings("WeakerAccess")
public class FirmwareCan {
    int pk;
    String title;
    int build;
    Date mdate;
    Date cdate;
    Date firmw_create_date;
    String file;
    String desc;
    String firmw_desc;
    int version;
    boolean state;

    /**
     * Callers must follow the parameter order, not the field order: firmw_create_date comes before
     * mdate and cdate here. The Date references are stored as passed, so a caller that later
     * changes one of those Date objects changes this entry too.
     */
    public FirmwareCan(int pk, String title, int build, Date firmw_create_date, Date mdate, Date cdate,
                       String file, String desc, String firmw_desc, int version, boolean state) {
        this.pk = pk;
        this.title = title;
        this.build = build;
        this.mdate = mdate;
        this.cdate = cdate;
        this.firmw_create_date = firmw_create_date;
        this.file = file;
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

    public Date getMdate() {
        return mdate;
    }

    public Date getCdate() {
        return cdate;
    }

    public Date getFirmw_create_date() {
        return firmw_create_date;
    }

    public String getFile() {
        return file;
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
