package app.bottomsheet;

import sheetbase.PointDetailFragment;

/**
 * The sheet of a grave.
 */
public class GraveFragment extends PointDetailFragment {
}
