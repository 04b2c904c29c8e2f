package app.bottomsheet;
import sheetbase.BaseBottomSheet;
public class PlayerLocationFragment extends BaseBottomSheet {
}
