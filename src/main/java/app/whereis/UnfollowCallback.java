package app.whereis;

import xb.b_2;
import xb.d_2;
import xb.l_2;

/**
 * Refreshes after removeFollowing whatever the outcome; the response body and status are not
 * checked.
 */
public class UnfollowCallback implements d_2<Void> {

    private final DeleteClickListener listener;

    public UnfollowCallback(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    @Override
    public void a(b_2<Void> call, Throwable e) {
        // The error is only logged, and the list reloads so loading is hidden.
        e.printStackTrace();
        listener.refreshAfterDelete();
    }

    @Override
    public void b(b_2<Void> call, l_2<Void> response) {
        listener.refreshAfterDelete();
    }
}
