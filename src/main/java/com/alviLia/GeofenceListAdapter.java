/*
 * Binds four parallel lists by position into RecyclerView rows and wires each row's delete icon to
 * the static GeofenceList.deleteGeofence with that row's geofence id. The row count comes from
 * GeofenceId alone, so the other three lists must be at least as long or binding throws
 * IndexOutOfBoundsException.
 */
package com.alviLia;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.fragment.GeofenceList;

import java.util.ArrayList;

/**
 * One row per geofence: its notes, its radius text and a delete icon. The four lists are the
 * caller's own and are read by index.
 */
public class GeofenceListAdapter extends RecyclerView.Adapter<GeofenceListAdapter.MyViewHolder> {

    ArrayList<Integer> GeofenceId;
    ArrayList<String> Notes;
    ArrayList<String> Radius;
    ArrayList<Integer> Delete;

    public GeofenceListAdapter(ArrayList<Integer> GeofenceId, ArrayList<String> Notes, ArrayList<String> Radius, ArrayList<Integer> Delete) {
        this.GeofenceId = GeofenceId;
        this.Notes = Notes;
        this.Radius = Radius;
        this.Delete = Delete;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.geofencelistlayout, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.notes.setText(Notes.get(position));
        holder.radius.setText(Radius.get(position));
        // Delete holds drawable resource ids, one per row, not view ids.
        holder.delete.setImageResource(Delete.get(position));
        // The id is copied into a final local at bind time and the listener is replaced on each
        // bind, so a recycled holder deletes the geofence now shown in it.
        final int id = GeofenceId.get(position);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeofenceList.deleteGeofence(id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return GeofenceId.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView notes, radius;
        ImageView delete;

        /**
         * Looks the three views up once per inflated row; rebinding reuses them.
         */
        public MyViewHolder(View v) {
            super(v);
            notes = (TextView) v.findViewById(R.id.tv_notes);
            radius = (TextView) v.findViewById(R.id.tv_radius);
            delete = (ImageView) v.findViewById(R.id.delete);
        }
    }
}
