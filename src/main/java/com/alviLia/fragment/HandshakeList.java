/*
 * Shows a fixed list of eight preset messages through a ViewAdapter, with two back buttons that
 * return to FamilyFirstEnhancements. The three lists are instance fields, emptied in onCreateView
 * and refilled by setNewLayout once the adapter is bound. The "other" button has a listener that
 * does nothing.
 */
package com.alviLia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.R;
import com.alviLia.ViewAdapter;

import java.util.ArrayList;

/*
Handshake list
 */

public class HandshakeList extends Fragment {
    View rootView;
    RecyclerView Alert_recycler_View;
    ViewAdapter Adapter;
    /**
     * Parallel lists read by ViewAdapter; Image only gets non-zero ids, so with every call passing
     * 0 it stays empty while the other two hold eight entries each.
     */
    ArrayList<Integer> Image_icon = new ArrayList<>();
    ArrayList<String> text = new ArrayList<>();
    ArrayList<Integer> Image = new ArrayList<>();
    Button other_btn;
    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.handshake_list,container,false);
        other_btn=rootView.findViewById(R.id.other);
        context=getContext();
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        // A new view for the same fragment instance would otherwise add the eight messages a
        // second time.
        Image_icon.clear();
        text.clear();
        Image.clear();
        ImageView back = (ImageView) rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyFirstEnhancements family = new FamilyFirstEnhancements();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Committed before the replace, so the tag read back from preferences is
                // "familyfirst"; both back buttons behave the same.
                editor.putString("currentFragment","familyfirst");
                editor.commit();
                ft.replace(R.id.frame, family, pref.getString("currentFragment", "location"));
                ft.commitAllowingStateLoss();

            }
        });

        Button back2 = (Button) rootView.findViewById(R.id.back_btn);
        back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyFirstEnhancements family = new FamilyFirstEnhancements();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment","familyfirst");
                editor.commit();
                ft.replace(R.id.frame,family, pref.getString("currentFragment", "location"));
                ft.commitAllowingStateLoss();
            }
        });

       Alert_recycler_View = (RecyclerView) rootView.findViewById(R.id.recycler_view);
       Adapter = new ViewAdapter(Image_icon,text,Image);
       Alert_recycler_View.setAdapter(Adapter);
       Alert_recycler_View.setHasFixedSize(true);
       Alert_recycler_View.setLayoutManager(new LinearLayoutManager(getActivity()));

        // These calls must come after Adapter is assigned, because setNewLayout notifies it; an
        // earlier call would throw on a null adapter.
        setNewLayout(R.drawable.message,"I'm fine",0);
        setNewLayout(R.drawable.message,"I'm on my way",0);
        setNewLayout(R.drawable.message,"I've reached",0);
        setNewLayout(R.drawable.message,"I'll be late",0);
        setNewLayout(R.drawable.message,"I'm stuck in traffic",0);
        setNewLayout(R.drawable.message,"I'll be there soon",0);
        setNewLayout(R.drawable.message,"I'm safe",0);
        setNewLayout(R.drawable.message,"I'll be back soon",0);

        other_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        return  rootView;
    }

    /**
     * Adds one message row, and notifies the adapter after each addition.
     */
    public void setNewLayout(int Image_icon1, String text1, int Image1) {
        Image_icon.add(Image_icon1);
        text.add(text1);
        if(Image1!=0)
           Image.add(Image1);
        Adapter.notifyDataSetChanged();

    }
}
