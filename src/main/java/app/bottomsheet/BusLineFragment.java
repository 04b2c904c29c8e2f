package app.bottomsheet;
import com.carto.core.MapPos;
import sheetbase.BaseBottomSheet;
public class BusLineFragment extends BaseBottomSheet {
    public long getLineId() { return 0; }
    public void loadLine(long id, String name, MapPos pos) { }
}
