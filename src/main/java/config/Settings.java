package config;

/**
 * Addresses and the covered area. The start command and the tests point SERVER_URL at the stub
 * server.
 */
public class Settings {
    public static String SERVER_URL = "http://maps.example/";
    /**
     * The area the map covers, in degrees: west, south, east, north.
     */
    public static double[] AREA = {54.20, 31.75, 54.50, 32.00};
}
