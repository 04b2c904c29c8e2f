/*
 * A single public static flag shared by all screens, readable directly and set through the setter.
 */
package helpers;

/**
 * Whether the sheet of a stored place is showing.
 */
public class SheetStateHelper {
    public static boolean pointDetailShown;

    public static void setPointDetailShown(boolean shown) {
        pointDetailShown = shown;
    }
}
