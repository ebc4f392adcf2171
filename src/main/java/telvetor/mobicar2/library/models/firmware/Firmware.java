/*
 * Holds the whole firmware archive: lists of devices, core types, cores, core firmware, documents,
 * vehicles, CAN configurations and document sets, plus the time of the last change. There is only
 * a no-argument constructor and no setters, so only same-package code or reflection can fill the
 * fields. Each getter returns the stored list itself, or null if that field was never set.
 */
package telvetor.mobicar2.library.models.firmware;

import java.util.Date;
import java.util.List;

/**
 * Описание оболочки для получения архива прошивок.
 */

@SuppressWarnings("unused")
public class Firmware {

    List<String> device;
    List<FirmwareCoreType> coretype;
    List<FirmwareCore> core;
    List<FirmwareDocument> documents;
    List<FirmwareCoreFw> core_fw;
    @SuppressWarnings("CanBeFinal")
    List<FirmwareVehicle> vehicle;
    List<FirmwareCan> can;
    List<FirmwareDocSet> docset;
    Date last_change_time;

    public Firmware(){

    }

    public Date getLastChangeTime() {
        return last_change_time;
    }

    public List<FirmwareCoreType> getCoretype() {
        return coretype;
    }

    public List<String> getDevice() {
        return device;
    }

    public List<FirmwareCore> getCore() {
        return core;
    }

    public List<FirmwareCoreFw> getCoreFw() {
        return core_fw;
    }

    public List<FirmwareDocSet> getDocset() {
        return docset;
    }

    public List<FirmwareDocument> getDocuments() {
        return documents;
    }

    public List<FirmwareVehicle> getVehicle() {
        return vehicle;
    }

    public List<FirmwareCan> getCan() {
        return can;
    }
}
