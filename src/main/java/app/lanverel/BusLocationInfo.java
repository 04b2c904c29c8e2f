/*
 * Holds one bus position with its machine id and accessibility flag.
 */
package app.lanverel;

/**
 * A bus of a line where the live feed last saw it, in map projection metres.
 */
public class BusLocationInfo {
    public double x;
    public double y;
    public String machineId;
    public boolean is_accessibility;
}
