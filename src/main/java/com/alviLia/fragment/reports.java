/*
 * Shows the reports menu with its title and its one entry labelled in the stored language, "0" for
 * English and any other value for Spanish. The tap handler writes "reports" to currentFragment in
 * "DataStore" and then replaces R.id.frame with a new mileageform.
 */
package com.alviLia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.R;

/**
 * The reports menu. Its one entry, Mileage, opens the mileage form.
 */
public class reports extends Fragment {

    public SharedPreferences pref;
    public SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reports, container, false);

        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        TextView tv_titleText = (TextView) view.findViewById(R.id.menu_title);
        TextView mileage = (TextView) view.findViewById(R.id.mileage);
        tv_titleText.setText((pref.getString("language", "0").equals("0")) ? R.string.nav_reports : R.string.nav_reports_esp);
        mileage.setText((pref.getString("language", "0").equals("0")) ? R.string.mileage : R.string.mileage_esp);

        LinearLayout mileage_layout = (LinearLayout) view.findViewById(R.id.mileage_layout);
        mileage_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // The commit is synchronous, so the pref.getString on the replace line reads
                // "reports" as the fragment's tag, not the "location" fallback.
                editor.putString("currentFragment", "reports");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, new mileageform(), pref.getString("currentFragment", "location"));
                // The replace is allowed even after the state is saved; the transaction is then
                // not restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        return view;
    }
}
