/*
 * Mutable car state filled through setters and read through CarState's getters. Door, trunk, brake
 * and ignition flags go into activeZones. The alarm, disabled and history zone sets are created
 * with every flag false, and no method here changes them. engineRuns backs the engine, "on" and
 * autostart queries, and setEngineRuns also mirrors it into the ignition flag of activeZones. The
 * zone getters return the live objects, so later setter calls show through earlier results.
 */
package telvetor.mobicar2.models.ble2;

import telvetor.mobicar2.library.models.ble.CarState;

public class VehicleState extends CarState {

    private boolean engineRuns;
    private boolean alarm;
    private boolean preheater;
    private boolean locked;
    boolean leftTurnLight;
    boolean rightTurnLight;
    boolean headLamp;

    /**
     * Starts at 5 until setGuardMode changes it.
     */
    private int guardMode = 5;

    private ZoneState activeZones = new ZoneState();
    private ZoneState alarmZones = new ZoneState();
    private ZoneState disabledZones = new ZoneState();
    private ZoneState historyZones = new ZoneState();

    public VehicleState() {
    }

    @Override
    public Zones getDisabledZones() {
        return disabledZones;
    }

    @Override
    public Zones getHistoryZones() {
        return historyZones;
    }

    @Override
    public Zones getAlarmZones() {
        return alarmZones;
    }

    @Override
    public Zones getActiveZones() {
        return activeZones;
    }

    @Override
    public int getGuardMode() {
        return guardMode;
    }

    public void setGuardMode(int guardMode){
        this.guardMode = guardMode;
    }

    @Override
    public boolean isEngineRuns() {
        return engineRuns;
    }

    /**
     * Reports engineRuns, the same value as isEngineRuns and isAutostart.
     */
    @Override
    public boolean ison() {
        return engineRuns;
    }

    /**
     * Keeps activeZones' ignition flag equal to engineRuns; writing either one separately would
     * let them drift apart.
     */
    public void setEngineRuns(boolean engineRuns) {
        this.engineRuns = engineRuns;
        activeZones.ignition = engineRuns;
    }

    @Override
    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    @Override
    public boolean isPreheater() {
        return preheater;
    }

    public void setPreheater(boolean preheater) {
        this.preheater = preheater;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isUnlocked() {
        // Always the negation of locked, so the two queries can never agree.
        return !locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean isHeadLamp() {
        return headLamp;
    }

    @Override
    public boolean isLeftTurnLight() {
        return leftTurnLight;
    }

    @Override
    public boolean isRightTurnLight() {
        return rightTurnLight;
    }

    /**
     * One set of zone flags, all false at creation. The fields have no setters of their own; the
     * enclosing class writes them directly, the private trunk field included.
     */
    public static class ZoneState extends Zones {
        private boolean trunk;
        boolean doorDrv;
        boolean doorFP;
        boolean doorRL;
        boolean doorRR;
        boolean brake;
        boolean ignition;

        @Override
        public boolean isTrunk() {
            return trunk;
        }

        @Override
        public boolean isDoorDrv() {
            return doorDrv;
        }

        @Override
        public boolean isDoorFP() {
            return doorFP;
        }

        @Override
        public boolean isDoorRL() {
            return doorRL;
        }

        @Override
        public boolean isDoorRR() {
            return doorRR;
        }

        @Override
        public boolean isBrake() {
            return brake;
        }

        @Override
        public boolean isIgn() {
            return ignition;
        }

    }

    public void setTrunk(boolean trunk) {
        activeZones.trunk = trunk;
    }

    public void setDoorDrv(boolean doorDrv) {
        activeZones.doorDrv = doorDrv;
    }

    public void setDoorFP(boolean doorFP) {
        activeZones.doorFP = doorFP;
    }

    public void setDoorRL(boolean doorRL) {
        activeZones.doorRL = doorRL;
    }

    public void setDoorRR(boolean doorRR) {
        activeZones.doorRR = doorRR;
    }

    public void setBrake(boolean brake) {
        activeZones.brake = brake;
    }

    public void setHeadLamp(boolean headLamp) {
        this.headLamp = headLamp;
    }

    public void setRightTurnLight(boolean rightTurnLight) {
        this.rightTurnLight = rightTurnLight;
    }

    public void setLeftTurnLight(boolean leftTurnLight) {
        this.leftTurnLight = leftTurnLight;
    }

    @Override
    public boolean isAutostart() {
        return engineRuns;
    }
}
