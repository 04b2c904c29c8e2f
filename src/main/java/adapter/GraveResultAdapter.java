/*
 * Binds GraveSummary rows into row_grave_result views: each row shows the full name and a
 * father/date line built from two string resources, and a tap hands the grave to the hosting
 * MainActivity2. The list is held by reference, so callers must call the adapter's notify methods
 * after changing it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import grave.GraveSummary;

import java.util.ArrayList;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.yazd.R;

/**
 * The rows of the graves found: name, then father's name and burial date. A tap shows the grave.
 */
public class GraveResultAdapter extends RecyclerView.Adapter<GraveResultAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<GraveSummary> graves;

    public GraveResultAdapter(Context context, ArrayList<GraveSummary> graves) {
        this.context = context;
        this.graves = graves;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_grave_result, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GraveSummary grave = graves.get(position);
        // First and last name are joined with one space; a null part prints as "null".
        holder.name.setText(grave.getFirstName() + " " + grave.getLastName());
        holder.detail.setText(context.getString(R.string.grave_father, grave.getFatherName()) + " - " + context.getString(R.string.grave_date, grave.getDafnDate()));
        // The context must be a MainActivity2; any other context throws ClassCastException on tap.
        holder.itemView.setOnClickListener(v -> ((MainActivity2) context).showGrave(grave));
    }

    @Override
    public int getItemCount() {
        return graves.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, detail;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tvName);
            detail = view.findViewById(R.id.tvDetail);
        }
    }
}
