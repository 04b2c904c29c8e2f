package app.bottomsheet;
import sheetbase.BaseBottomSheet;
public class MetroStationSheet extends BaseBottomSheet {
    public int getStationId() { return 0; }
    public void updateStation(int a) { }
}
