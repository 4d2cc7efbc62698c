/*
 * Binds three parallel lists into RecyclerView rows by position; the row count comes from text, so
 * Image_icon must be at least as long, while Image may be shorter.
 */
package com.alviLia;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * One row per text, with its icon; the second image shows only on rows that the images list
 * reaches.
 */
public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.MyViewHolder> {

    ArrayList<Integer> Image_icon;
    ArrayList<String> text;
    ArrayList<Integer> Image;

    public ViewAdapter(ArrayList<Integer> Image_icon, ArrayList<String> text, ArrayList<Integer> Image) {
        this.Image_icon = Image_icon;
        this.text = text;
        this.Image = Image;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewlayout, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.icon.setImageResource(Image_icon.get(position));
        holder.text.setText(text.get(position));
        // With 5 texts and 2 images, rows 0 and 1 show their image and rows 2 to 4 hide it.
        if (position < Image.size()) {
            holder.image.setImageResource(Image.get(position));
            holder.image.setVisibility(View.VISIBLE);
        } else {
            // Hiding is needed because holders are recycled: a holder that showed an image on row
            // 1 and is reused for row 4 would otherwise keep the old picture.
            holder.image.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counting by text keeps rows beyond the end of Image valid.
        return text.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView icon, image;
        TextView text;

        public MyViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            text = (TextView) v.findViewById(R.id.text);
            image = (ImageView) v.findViewById(R.id.image);
        }
    }
}
