package telvetor.mobicar2.models;

import java.util.Date;

/**
 * Read-only trip record. Every argument is stored as given, with no checks.
 */
public class TripSummary {

    private final long recordId;
    private final long odometer;
    private final String title;
    /**
     * The Date passed in is kept and returned by getDate as the same instance, so a change on
     * either side shows on the other.
     */
    private final Date date;
    private final int durationMinutes;
    private final float distance;
    private final float averageSpeed;
    private final double latitude;
    private final double longitude;
    private final String startLocation;
    private final String endLocation;

    /**
     * Parameter order matters: latitude comes before longitude, and startLocation before
     * endLocation.
     */
    public TripSummary(long recordId, long odometer, String title, Date date,
                       int durationMinutes, float distance, float averageSpeed,
                       double latitude, double longitude, String startLocation, String endLocation) {
        this.recordId = recordId;
        this.odometer = odometer;
        this.title = title;
        this.date = date;
        this.durationMinutes = durationMinutes;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.latitude = latitude;
        this.longitude = longitude;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
    }

    public long getOdometer() {
        return odometer;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public float getDistance() {
        return distance;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }
}
