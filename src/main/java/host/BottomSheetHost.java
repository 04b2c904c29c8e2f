package host;

/**
 * The screen that holds the bottom sheet.
 */
public interface BottomSheetHost {
}
