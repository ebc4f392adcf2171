package telvetor.mobicar2.library.models;

/**
 * One entry of the OBD2 code dictionary (assets/obd2/codes.json), read by Gson. manufacture is
 * "common" for the generic codes, else the make's key from manufactures.json.
 */
public class Obd2Code {
    private String manufacture;
    private String code;
    private String description;

    public String getManufacture() {
        return manufacture;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
