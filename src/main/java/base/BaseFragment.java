package base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's fragments. The view is built by createView, then bindListeners, initContent
 * and applyIconTints run in that order. The short names are the minified Fragment names that the
 * decompiled subclasses call.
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
     * Hook of onResume.
     */
    public void C0() {
    }

    /**
     * Hook of onPause.
     */
    public void x0() {
    }

    /**
     * Hook of onActivityResult.
     */
    public void c0(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        c0(requestCode, resultCode, data);
    }

    /**
     * Hook of onDestroy.
     */
    public void m0() {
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

    @Override
    public void onResume() {
        super.onResume();
        C0();
    }

    @Override
    public void onPause() {
        super.onPause();
        x0();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m0();
    }

    /**
     * Whether the fragment is attached to its activity.
     */
    public final boolean isAttached() {
        return isAdded() && getActivity() != null;
    }

    public final FragmentActivity i() {
        return getActivity();
    }

    public final Context p() {
        return getContext();
    }

    public final Bundle n() {
        return getArguments();
    }

    public final boolean Q() {
        return isAdded();
    }

    public final void w1(Intent intent) {
        startActivity(intent);
    }

    public final void y1(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public final Resources C() {
        return getResources();
    }

    public final String I(int resId) {
        return getString(resId);
    }

    public final View M() {
        return getView();
    }

    public final void n1(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /**
     * Hook of onCreate.
     */
    public void h0(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        h0(savedInstanceState);
    }

    public final FragmentManager o() {
        return getChildFragmentManager();
    }

    public final void m1(Bundle arguments) {
        setArguments(arguments);
    }

    /**
     * Closes this screen.
     */
    public final void close() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Hook of onStart.
     */
    public void E0() {
    }

    @Override
    public void onStart() {
        super.onStart();
        E0();
    }

    /**
     * Hook of onStop.
     */
    public void F0() {
    }

    @Override
    public void onStop() {
        super.onStop();
        F0();
    }

    /**
     * Hook of onCreateOptionsMenu.
     */
    public void k0(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        k0(menu, inflater);
    }

    /**
     * Hook of onOptionsItemSelected; true when the item is handled.
     */
    public boolean v0(MenuItem item) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return v0(item);
    }
}
