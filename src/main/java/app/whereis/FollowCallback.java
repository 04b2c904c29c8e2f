/*
 * Callback for the removeFollower request: a response of any status and a network failure both
 * call refreshAfterDelete, so loading is hidden either way; only failure prints the trace.
 */
package app.whereis;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FollowCallback implements Callback<Void> {

    private final DeleteClickListener listener;

    public FollowCallback(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    @Override
    public void onFailure(Call<Void> call, Throwable e) {
        e.printStackTrace();
        listener.refreshAfterDelete();
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        listener.refreshAfterDelete();
    }
}
