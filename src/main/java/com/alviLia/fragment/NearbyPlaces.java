/*
 * Shows the keywords of R.array.nearby_keywords in a ListView; tapping one stores it in a static
 * field and swaps in DisplayNearbyWebView, while either back control returns to
 * FamilyFirstEnhancements. Each swap first commits a "currentFragment" value and then reads it
 * back as the new fragment's tag.
 */
package com.alviLia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.R;

/**
 * Lists place keywords; the picked one is kept for DisplayNearbyWebView, which searches the map
 * for it.
 */
public class NearbyPlaces extends Fragment {

    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    /**
     * Static, so the pick outlives this fragment and the next screen reads it through
     * getSelected_keyword; it is null until the first tap and shared by every instance.
     */
    private static String selected_keyword;

    public static String getSelected_keyword() {
        return selected_keyword;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nearby_places, container, false);
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Committed before the transaction, so the tag read back on the next line is
                // "familyfirst".
                editor.putString("currentFragment", "familyfirst");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, new FamilyFirstEnhancements(),
                        pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        };
        ((ImageView) rootView.findViewById(R.id.back)).setOnClickListener(back);
        // back_btn needs no cast, since setOnClickListener is declared on View.
        rootView.findViewById(R.id.back_btn).setOnClickListener(back);

        ListView keywords = (ListView) rootView.findViewById(R.id.keywords);
        // simple_list_item_1 shows each string as one text row.
        keywords.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.nearby_keywords)));
        keywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keyword is the row's text as shown, taken from the adapter at the tapped
                // position.
                selected_keyword = parent.getItemAtPosition(position).toString();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Same pattern: the web view screen is added under the tag "nearbyplaces".
                editor.putString("currentFragment", "nearbyplaces");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, new DisplayNearbyWebView(),
                        pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        return rootView;
    }
}
