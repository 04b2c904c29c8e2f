/*
 * Creates and shows an AlertDialog at once, then takes over each button's click. The buttons are
 * added with null listeners, and after show their listeners are replaced so a click only runs the
 * button's DialogAction. Each action is handed the dialog and the input field, so its run can read
 * the text and dismiss the dialog.
 */
package components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

/**
 * A dialog with a title, a message, an optional input and up to three buttons; it shows when it
 * is built. Null leaves a part out.
 */
public class DialogBuilder {
    private final AlertDialog dialog;
    private EditText input;

    public DialogBuilder(Context context, String title, String message, String inputHint, String inputText, DialogButton positive, DialogButton negative, DialogButton neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (inputHint != null) {
            input = new EditText(context);
            input.setHint(inputHint);
            input.setText(inputText);
            builder.setView(input);
        }
        if (positive != null)
            builder.setPositiveButton(positive.title, null);
        if (negative != null)
            builder.setNegativeButton(negative.title, null);
        if (neutral != null)
            builder.setNeutralButton(neutral.title, null);
        // The buttons exist only once the dialog is shown, so show must come before bind;
        // getButton would give null earlier.
        dialog = builder.create();
        dialog.show();
        bind(positive, AlertDialog.BUTTON_POSITIVE);
        bind(negative, AlertDialog.BUTTON_NEGATIVE);
        bind(neutral, AlertDialog.BUTTON_NEUTRAL);
    }

    private void bind(DialogButton button, int which) {
        if (button == null)
            return;
        button.action.dialog = dialog;
        button.action.input = input;
        // A colorRes of 0 keeps the theme's button colour.
        if (button.colorRes != 0)
            dialog.getButton(which).setTextColor(dialog.getContext().getColor(button.colorRes));
        // Replacing the button's own listener drops AlertDialog's dismiss-on-click, which is why
        // the dialog stays open until the action closes it.
        dialog.getButton(which).setOnClickListener(v -> button.action.run());
    }

    public static class DialogButton {
        final String title;
        final int colorRes;
        final DialogAction action;

        public DialogButton(String title, int colorRes, DialogAction action) {
            this.title = title;
            this.colorRes = colorRes;
            this.action = action;
        }

        public DialogButton(String title, DialogAction action) {
            this(title, 0, action);
        }
    }

    /**
     * What a button does; the dialog stays open until it dismisses it.
     */
    public abstract static class DialogAction {
        /**
         * Set by bind before the button can be clicked; this stays null for an action never bound
         * to a dialog.
         */
        Dialog dialog;
        EditText input;

        public abstract void run();

        public Dialog getDialog() {
            return dialog;
        }

        /**
         * The text typed in the dialog's input, or null without one.
         */
        public String getInput() {
            return input == null ? null : input.getText().toString();
        }
    }
}
