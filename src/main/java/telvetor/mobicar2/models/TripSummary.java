/*
 * Immutable holder for the values of one record, from its type and title through odometer,
 * quantity, price, coordinates, address and comment. Each getter returns its field unchanged, and
 * recordId has no getter. Coordinates are kept as doubles, while quantity and price are floats.
 */
package telvetor.mobicar2.models;

import java.util.Date;

/**
 * Read-only expense record. Every argument is stored as given, with no checks.
 */
public class TripSummary {

    private final long recordId;
    private final long typeId;
    private final String title;
    /**
     * Kept by reference, so the caller and every reader share one mutable Date.
     */
    private final Date date;
    private final int odometer;
    private final float quantity;
    private final float price;
    private final double latitude;
    private final double longitude;
    private final String address;
    private final String comment;

    /**
     * Parameter order matters: latitude comes before longitude, and address before comment.
     */
    public TripSummary(long recordId, long typeId, String title, Date date,
                       int odometer, float quantity, float price,
                       double latitude, double longitude, String address, String comment) {
        this.recordId = recordId;
        this.typeId = typeId;
        this.title = title;
        this.date = date;
        this.odometer = odometer;
        this.quantity = quantity;
        this.price = price;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.comment = comment;
    }

    public long getTypeId() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public int getOdometer() {
        return odometer;
    }

    public float getQuantity() {
        return quantity;
    }

    public float getPrice() {
        return price;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getComment() {
        return comment;
    }
}
