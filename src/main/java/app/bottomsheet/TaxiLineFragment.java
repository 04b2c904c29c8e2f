package app.bottomsheet;
import sheetbase.BaseBottomSheet;
public class TaxiLineFragment extends BaseBottomSheet {
    public int getTaxiId() { return 0; }
    public void loadTaxi(int a) { }
}
