package app.whereis;

import xb.b_2;
import xb.d_2;
import xb.l_2;

/**
 * Used for removeFollower. It refreshes the same way for either outcome and never inspects the
 * response.
 */
public class FollowCallback implements d_2<Void> {

    private final DeleteClickListener listener;

    public FollowCallback(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    @Override
    public void a(b_2<Void> call, Throwable e) {
        // Logged only; the refresh still runs so loading is hidden.
        e.printStackTrace();
        listener.refreshAfterDelete();
    }

    @Override
    public void b(b_2<Void> call, l_2<Void> response) {
        listener.refreshAfterDelete();
    }
}
