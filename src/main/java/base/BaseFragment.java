/*
 * Gives fragments a fixed setup sequence. onCreateView is final and only returns createView's
 * result, then onViewCreated calls the three optional hooks, which do nothing unless overridden.
 * The defaults of handleIntent and onBackPressed let the host pass an intent on and close the
 * fragment on back.
 */
package base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. The view is built by createView, then bindListeners, initContent
 * and applyIconTints run in that order.
 */
public abstract class BaseFragment extends Fragment {
    public abstract View createView(LayoutInflater inflater);

    public void bindListeners() {
    }

    public void initContent() {
    }

    public void applyIconTints() {
    }

    /**
     * Handles an intent that the activity sends to its fragments; true when it is handled.
     */
    public boolean handleIntent(Intent intent, Runnable callback) {
        return false;
    }

    /**
     * Handles the back key; true when the host may close the fragment.
     */
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindListeners();
        initContent();
        applyIconTints();
    }

    /**
     * Whether the fragment is attached to its activity.
     */
    public final boolean isAttached() {
        return isAdded() && getActivity() != null;
    }

    /**
     * Closes this screen.
     */
    public final void close() {
        // getFragmentManager is null once the fragment is detached, so call this only while
        // isAttached holds; commit only schedules the removal.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
