/*
 * Holds app-wide values as public static fields that are not final, so code can reassign them at
 * run time.
 */
package config;

/**
 * Addresses and the covered area. The start command and the tests point SERVER_URL at the stub
 * server.
 */
public class Settings {
    public static String SERVER_URL = "http://maps.example/";
    public static String PANORAMA_SERVER_URL = "http://maps.example/panorama/";
    /**
     * The panorama layers to look in, comma separated; empty turns the street view off.
     */
    public static String panoramaSetting = "1";
    /**
     * The layers whose places the server gives live capacity for.
     */
    public static int[] CAPACITY_LAYERS = {3};
    /**
     * The server's realtime layers the map shows.
     */
    public static String[] REALTIME_LAYERS = {"events", "city"};
    /**
     * The area the map covers, in degrees: west, south, east, north.
     */
    public static double[] AREA = {54.20, 31.75, 54.50, 32.00};
}
