package app.bottomsheet;
import com.carto.core.MapPos;
import sheetbase.BaseBottomSheet;
public class BusLineSheet extends BaseBottomSheet {
    public int getBusId() { return 0; }
    public void setBusLine(int a, long b, boolean c, MapPos d) { }
}
