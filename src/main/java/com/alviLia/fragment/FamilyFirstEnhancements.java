/*
 * Builds a menu screen with four rows. Each row stores a name under "currentFragment" and swaps
 * DisplayGeofence, NearbyPlaces, HandshakeList or InsuranceDocs into R.id.frame. Labels are chosen
 * by the "language" preference. A teen spinner is filled from home.Name, and the chosen name is
 * saved as "selectedTeen"; when there are no names, an alert asks the user to log in again. For a
 * parent account, a switch shows and edits the "scorepermission" preference. All state lives in
 * the "DataStore" preferences, which are opened before any listener can fire.
 */
package com.alviLia.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.R;

public class FamilyFirstEnhancements extends Fragment {

    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    public Spinner selectTeen;
    public Switch score_visibility;

    public String response;

    public Context context;
    private ProgressDialog pdia;
    private boolean isDestroyed = false;

    View rootView;
    LinearLayout score_visibility_layout;
    LinearLayout geofence_layout;
    LinearLayout nearby_places_layout;
    LinearLayout handshakes_layout;
    LinearLayout insurance_docs_layout;
    LinearLayout score_layout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.family_first_enhancements, container, false);

        geofence_layout = (LinearLayout)rootView.findViewById(R.id.geofence_layout);
        nearby_places_layout = (LinearLayout)rootView.findViewById(R.id.nearby_places_layout);
        handshakes_layout = (LinearLayout)rootView.findViewById(R.id.handshake_layout);
        insurance_docs_layout = (LinearLayout)rootView.findViewById(R.id.insurance_layout);
        score_layout = (LinearLayout)rootView.findViewById(R.id.score_layout);
        score_visibility_layout = (LinearLayout)rootView.findViewById(R.id.score_visibility_layout);
        score_visibility = (Switch) rootView.findViewById(R.id.score_visibility);
        selectTeen = (Spinner) rootView.findViewById(R.id.selectTeen);

        TextView teen = (TextView)rootView.findViewById(R.id.teen);
        TextView score = (TextView)rootView.findViewById(R.id.score);
        TextView geofence = (TextView)rootView.findViewById(R.id.geofence);
        TextView nearBy = (TextView)rootView.findViewById(R.id.near_by);
        TextView handshakes = (TextView)rootView.findViewById(R.id.handshakes);
        TextView insurance = (TextView)rootView.findViewById(R.id.insurance);

        context = getContext();
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        // Each row's tag is read back right after the synchronous commit, so it equals the name
        // just stored.
        geofence_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                editor.putString("currentFragment", "geofences");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, new DisplayGeofence(),
                        pref.getString("currentFragment", "location"));
                // Allowing state loss lets the swap run after the activity has saved its state,
                // but the swap may then be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        nearby_places_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                editor.putString("currentFragment", "nearbyplaces");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, new NearbyPlaces(),
                        pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        handshakes_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                editor.putString("currentFragment", "handshakes");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, new HandshakeList(),
                        pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        insurance_docs_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                editor.putString("currentFragment", "insurancedocs");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, new InsuranceDocs(),
                        pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        selectTeen.setSelection(0);
        // A language value of "0" picks the English string; any other value picks the matching
        // _esp string.
        teen.setText(pref.getString("language", "0").equals("0") ? R.string.str_teen : R.string.str_teen_esp);
        score.setText(pref.getString("language", "0").equals("0") ? R.string.str_score : R.string.str_score_esp);
        geofence.setText(pref.getString("language", "0").equals("0") ? R.string.str_geofences : R.string.str_geofences_esp);
        nearBy.setText(pref.getString("language", "0").equals("0") ? R.string.str_nearby : R.string.str_nearby_esp);
        handshakes.setText(pref.getString("language", "0").equals("0") ? R.string.str_handshakes : R.string.str_handshakes_esp);
        insurance.setText(pref.getString("language", "0").equals("0") ? R.string.str_insurance : R.string.str_insurance_esp);

        // When home.Name is null or empty, the spinner gets no adapter and stays empty, no
        // "selectedTeen" is written, and only the alert is shown.
        if (home.Name != null && home.Name.length > 0) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, home.Name);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            selectTeen.setAdapter(dataAdapter);
            // The spinner normally calls onItemSelected for its initial position once it is laid
            // out, so "selectedTeen" gets the first name without any user action.
            selectTeen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // The stored value is the displayed text of the item, not its position.
                    String selTeen = parent.getItemAtPosition(position).toString();
                    editor.putString("selectedTeen", selTeen);
                    editor.commit();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // The title and message are fixed English text and do not follow the language
            // preference.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Data sync issue");
            alertDialog.setMessage("Please re-login and try again. If issue persists please contact customer support.");


            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }

        // Only an "isParent" value of "1" shows the switch and attaches its listener; any other
        // value hides the whole row.
        if(pref.getString("isParent","0").equals("1")) {
            // The initial state is set before the listener is attached, so showing the stored
            // value does not write it back.
            if (pref.getString("scorepermission", "0").equals("1")) {
                score_visibility.setChecked(true);
            } else {
                score_visibility.setChecked(false);
            }
            // The parent's choice is stored, so the switch shows it the next time.
            score_visibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked stores "1" and unchecked stores "0", which matches the values read
                    // just above.
                    editor.putString("scorepermission", isChecked ? "1" : "0");
                    editor.commit();
                }
            });

            score_visibility_layout.setVisibility(View.VISIBLE);
        } else {
            score_visibility_layout.setVisibility(View.GONE);
        }

        return rootView;
    }

}
