/*
 * Deletes one player row after the user confirms it. onClick opens a dialog titled with the
 * player's name: one button only dismisses it, and the other hands this listener to
 * DeleteConfirmAction, which calls deletePlayer. deletePlayer shows loading and sends
 * removeFollowing or removeFollower according to the adapter's showsFollowings flag. Either
 * callback ends in refreshAfterDelete, which hides loading and reloads the tab.
 */
package app.whereis;

import android.view.View;

import org.zenvevex.neshan.yazd.R;

import components.DialogBuilder;

import api.ApiClient;

public class DeleteClickListener implements View.OnClickListener {

    /**
     * Row index captured when the row was bound, read both when the dialog opens and when the
     * request is sent.
     */
    private final int position;
    private final WhereIsFragment.PlayerAdapter adapter;

    public DeleteClickListener(WhereIsFragment.PlayerAdapter playerAdapter, int position) {
        this.adapter = playerAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        new DialogBuilder(adapter.getFragment().getActivity(),
                "حذف " + adapter.players.get(position).name,
                adapter.getFragment().getResources().getString(R.string.areYouSure), null, null,
                new DialogBuilder.DialogButton("انصراف", new DialogBuilder.DialogAction() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }),
                new DialogBuilder.DialogButton("تایید", new DeleteConfirmAction(
                        this)), null);
    }

    public void deletePlayer() {
        adapter.activity.showLoading();
        // Both branches send the same credentials and player id; only the endpoint and the
        // callback class differ.
        if (adapter.showsFollowings)
            ApiClient.getService().removeFollowing(adapter.activity.authUser, adapter.activity.authToken, adapter.activity.authKey,
                    adapter.players.get(position).player_id).enqueue(new UnfollowCallback(this));
        else
            ApiClient.getService().removeFollower(adapter.activity.authUser, adapter.activity.authToken, adapter.activity.authKey,
                    adapter.players.get(position).player_id).enqueue(new FollowCallback(this));
    }

    public void refreshAfterDelete() {
        adapter.activity.hideLoading();
        // Reloads the tab the adapter belongs to: 1 when showsFollowings is set, otherwise 0.
        adapter.activity.loadTab(adapter.showsFollowings ? 1 : 0);
    }
}
