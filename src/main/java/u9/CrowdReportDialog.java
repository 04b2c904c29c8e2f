/*
 * Shows the report kinds as a list in a dialog. Picking one sends that kind to the server in the
 * background, with the current and last position, speed and heading from the argument bundle. A
 * failed call or an unsuccessful reply shows a short toast. On success, the parent navigator shows
 * its confirmation, but only if it is still attached.
 */
package u9;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import api.ApiClient;

import app.bottomsheet2.NavigatorFragment;

import com.google.gson.JsonObject;

import org.zenvevex.neshan.yazd.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the server what the driver sees on the road (R.array.crowd_report_types), with the
 * argument SEND_DATA_BUNDLE_TAG (v9.CrowdReportArgs). Shown by the navigator, which confirms a
 * report the server took.
 */
public class CrowdReportDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments().getBundle("SEND_DATA_BUNDLE_TAG");
        // The picked index is looked up in the same string array, so the item's text is what the
        // server receives.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.crowd_report).setItems(R.array.crowd_report_types, (dialog, which) -> send(data, getResources().getStringArray(R.array.crowd_report_types)[which])).create();
    }

    private void send(Bundle data, String type) {
        // The dialog must be a child of NavigatorFragment, or this cast fails. The parent and the
        // application context are captured now because the dialog may be gone when the reply
        // arrives, and the application context outlives it.
        NavigatorFragment navigator = (NavigatorFragment) getParentFragment();
        Context context = getContext().getApplicationContext();
        ApiClient.getService().sendCrowdReport(type, data.getDouble("x"), data.getDouble("y"), data.getDouble("lastX"), data.getDouble("lastY"), data.getInt("speed"), data.getFloat("degree")).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!ApiClient.isSuccessful(response))
                    Toast.makeText(context, R.string.crowd_report_failed, Toast.LENGTH_SHORT).show();
                else if (navigator.isAttached())
                    navigator.showCrowdReportMessage();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(context, R.string.crowd_report_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
