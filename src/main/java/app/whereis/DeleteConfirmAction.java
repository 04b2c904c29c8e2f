/*
 * Confirm action for the delete dialog: it starts the delete through the listener, then closes its
 * dialog without waiting for the request.
 */
package app.whereis;

import components.DialogBuilder;

public class DeleteConfirmAction extends DialogBuilder.DialogAction {

    private final DeleteClickListener listener;

    public DeleteConfirmAction(DeleteClickListener deleteClickListener) {
        this.listener = deleteClickListener;
    }

    @Override
    public void run() {
        listener.deletePlayer();
        getDialog().dismiss();
    }
}
