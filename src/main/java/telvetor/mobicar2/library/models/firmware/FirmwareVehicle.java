/*
 * Describes one vehicle by brand, model, year range, an ssb code, a gearbox code and a list of
 * document set integers.
 */
package telvetor.mobicar2.library.models.firmware;

import java.util.List;

/**
 * Описание структуры данных о конкретных марках и моделях автомобилей.
 */
@SuppressWarnings("WeakerAccess")
public class FirmwareVehicle {
    int pk;
    String brand;
    String model;
    int start_year;
    int stop_year;
    int ssb;
    int gearbox;
    List<Integer> docset;

    /**
     * These are the values ssb is compared against elsewhere. Nothing in this class checks that
     * ssb is one of them.
     */
    public static final int SSB_TYPE_ALL=0;
    public static final int SSB_TYPE_BUTTON=1;
    public static final int SSB_TYPE_KEY=2;

    /**
     * gearbox and docset are not set here, so objects built through this constructor keep gearbox
     * at 0 and docset null.
     */
    public FirmwareVehicle(int pk, String brand, String model, int start_year, int stop_year, int ssb) {
        this.pk = pk;
        this.brand = brand;
        this.model = model;
        this.start_year = start_year;
        this.stop_year = stop_year;
        this.ssb = ssb;
    }

    public int getPk() {
        return pk;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public int getStartYear() {
        return start_year;
    }

    public int getStopYear() {
        return stop_year;
    }

    public int getSsb() {
        return ssb;
    }

    public int getGearbox() {
        return gearbox;
    }

    public List<Integer> getDocset() {
        return docset;
    }
}
