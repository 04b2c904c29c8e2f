/*
 * Builds a sheet fragment from its class and shows it in a BottomSheetLayout. The Builder gathers
 * the settings and build wraps it. show then creates the fragment reflectively, gives it the
 * arguments, finds the fragment whose view holds the layout, and opens the sheet through that
 * fragment's child fragment manager.
 */
package launcher;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

/**
 * Opens a sheet fragment in a BottomSheetLayout, as a child of the fragment that holds the layout.
 */
public class SheetLauncher {
    private final Builder<?> builder;

    private SheetLauncher(Builder<?> builder) {
        this.builder = builder;
    }

    public void show() throws ReflectiveOperationException {
        // newInstance needs an accessible no-argument constructor; when it fails, show throws the
        // ReflectiveOperationException it declares.
        Fragment sheet = builder.sheetClass.newInstance();
        sheet.setArguments(builder.arguments);
        Fragment holder = null;
        for (Fragment fragment : ((FragmentActivity) builder.activity).getSupportFragmentManager().getFragments()) {
            // The == check accepts only this very layout object, not just any view with its id;
            // when several fragments hold it, the last one listed wins.
            if (fragment.getView() != null && fragment.getView().findViewById(builder.bottomSheet.getId()) == builder.bottomSheet)
                holder = fragment;
        }
        builder.bottomSheet.showSheet(holder.getChildFragmentManager(), sheet, builder.peekSizes, builder.cancelable, builder.expandable);
    }

    public static class Builder<T extends Fragment> {
        private final Activity activity;
        private final BottomSheetLayout bottomSheet;
        private final Class<T> sheetClass;
        private boolean cancelable, expandable;
        /**
         * Defaults are no peek heights, with cancelable and expandable both false.
         */
        private int[] peekSizes = new int[0];
        private Bundle arguments;

        public Builder(Activity activity, BottomSheetLayout bottomSheet, Class<T> sheetClass) {
            this.activity = activity;
            this.bottomSheet = bottomSheet;
            this.sheetClass = sheetClass;
        }

        public Builder<T> setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder<T> setExpandable(boolean expandable) {
            this.expandable = expandable;
            return this;
        }

        /**
         * The heights, in dp, the sheet may stand at.
         */
        public Builder<T> setPeekSizes(int... peekSizes) {
            this.peekSizes = peekSizes;
            return this;
        }

        public Builder<T> setArguments(Bundle arguments) {
            this.arguments = arguments;
            return this;
        }

        public SheetLauncher build() {
            return new SheetLauncher(this);
        }
    }
}
