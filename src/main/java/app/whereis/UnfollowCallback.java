/*
 * Callback for the removeFollowing request, which behaves the same as the follower one: every
 * response and every failure reach refreshAfterDelete, and only failure prints the stack trace.
 */
package app.whereis;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnfollowCallback implements Callback<Void> {

    private final DeleteClickListener listener;

    public UnfollowCallback(DeleteClickListener deleteClickListener) {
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
