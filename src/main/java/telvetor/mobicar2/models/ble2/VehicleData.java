/*
 * Snapshot of vehicle readings fixed at construction: odometer, rpm, speed, temperatures, fuel
 * level and voltage. The rpm value is wrapped in a TachoReading so it can be returned as the
 * TahoValues type that CANData uses.
 */
package telvetor.mobicar2.models.ble2;

import telvetor.mobicar2.library.models.ble.CANData;

public class VehicleData extends CANData {

    private int odometer;

    /**
     * Built once in the constructor and returned as the same object on every getTahometer call.
     */
    private TahoValues tachometer;

    private int speed;
    private int coolantTemp;
    private int externalTemp;
    private int fuelLevel;
    private final int voltage;


    public VehicleData(int odometer, int rpm, int speed, int coolant, int external, int fuel, int voltage) {
        this.odometer = odometer;
        this.tachometer = new TachoReading(rpm);
        this.speed = speed;
        this.coolantTemp = coolant;
        this.externalTemp = external;
        this.fuelLevel = fuel;
        this.voltage = voltage;
    }

    @Override
    public long getOdometer() {
        // The int field is widened to the long that the base method returns.
        return odometer;
    }

    @Override
    public TahoValues getTahometer() {
        return tachometer;
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public int getCoolantTemp() {
        return coolantTemp;
    }

    @Override
    public int getExternalTemp() {
        return externalTemp;
    }

    @Override
    public int getFuelLevel() {
        return fuelLevel;
    }

    @Override
    public int getVoltage() {
        return voltage;
    }

    /**
     * Minimal TahoValues that only carries the rpm passed to it.
     */
    public static class TachoReading extends TahoValues {
        int rpm;

        public TachoReading(int rpm) {
            this.rpm = rpm;
        }

        @Override
        public int getRPM() {
            return rpm;
        }
    }
}
