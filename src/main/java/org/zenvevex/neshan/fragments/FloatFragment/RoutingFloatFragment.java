package org.zenvevex.neshan.fragments.FloatFragment;

import androidx.fragment.app.Fragment;

/**
 * The routing panel, tagged "routing".
 */
public class RoutingFloatFragment extends Fragment {
    public void closeRouting() {
        // waits for the routing screen (RoutingFloatFragment's panel)
    }
}
