/*
 * Lets the user pick a geofence on a Google map and save it: a tap records the centre and draws a
 * marker and circle, the save button checks the fields and the network, and createGeofence posts
 * the data from an AsyncTask whose reply either returns to GeofenceList or shows a dialog. The
 * MapView is driven by hand: onViewCreated creates and resumes it, and the fragment's onResume,
 * onPause and onDestroy pass their calls on. Both back controls and a successful save go through
 * showGeofenceList, which also records "geofences" as the current screen.
 */
package com.alviLia.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.R;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.ConvertUtil;
import com.alviLia.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONObject;

/*
new geofence: a tap on the map sets the centre, then the radius (miles) and the address are saved
 */

public class CreateGeofence extends Fragment {
    private static final String TAG = "Create Geofence";
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    /**
     * Static, so it holds the map of whichever instance's map became ready last.
     */
    public static GoogleMap googleMap;
    // Null until the map is tapped.
    public LatLng centre;
    View rootView;
    MapView mapView;
    EditText radius, address;
    private ProgressDialog pdia;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_geofence, container, false);
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        radius = (EditText) rootView.findViewById(R.id.radius);
        address = (EditText) rootView.findViewById(R.id.address);

        // One listener serves both the back arrow and the back button.
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeofenceList();
            }
        };
        ((ImageView) rootView.findViewById(R.id.back)).setOnClickListener(back);
        ((Button) rootView.findViewById(R.id.back_btn)).setOnClickListener(back);

        ((Button) rootView.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in order: a tapped centre, then a non-blank radius and address; only then
                // is the network checked, so one toast appears per click.
                if (centre == null || radius.getText().toString().trim().isEmpty() || address.getText().toString().trim().isEmpty()) {
                    // Language "0" or a missing key gives the English text, anything else the
                    // Spanish one.
                    Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ?
                            R.string.fill_geofence_fields : R.string.fill_geofence_fields_esp), Toast.LENGTH_SHORT).show();
                } else if (Util.isNetworkAvailable(getActivity())) {
                    createGeofence();
                } else {
                    Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ?
                            R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // A MapView needs its host's lifecycle passed on; onCreate gets the saved state and
        // onResume starts drawing straight away.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            // A failure here is only logged, and the map is still requested below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Taps do nothing until this callback has run and set the click listener.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // The tapped point is the centre; the circle takes the radius typed so far.
                        centre = latLng;
                        // Clearing first keeps one marker and one circle; a new tap replaces the
                        // old ones.
                        googleMap.clear();
                        googleMap.addMarker(new MarkerOptions().position(latLng));
                        // CircleOptions takes metres, so the typed radius is parsed with "0" as
                        // fallback and converted by ConvertUtil.getMetres; typing a new radius
                        // later does not redraw the circle until the next tap.
                        googleMap.addCircle(new CircleOptions().center(latLng)
                                .radius(ConvertUtil.getMetres(ConvertUtil.getDouble(radius.getText().toString(), "0")))
                                .strokeColor(Color.BLACK)
                                .strokeWidth(0.4f)
                                .fillColor(ContextCompat.getColor(getContext(), R.color.colorGeofenceFill)));
                    }
                });
            }
        });
    }

    public void showGeofenceList() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // The tag is written and committed first, so the getString below reads back "geofences"
        // and the new screen is added under that tag.
        editor.putString("currentFragment", "geofences");
        editor.commit();
        ft.replace(R.id.frame, new GeofenceList(), pref.getString("currentFragment", "location"));
        ft.commitAllowingStateLoss();
    }

    /**
     * Posts operation=creategeofence with the centre, the radius in miles and the address. An
     * unlisted server sends the user back to SplashScreen, as the geofence fetch does.
     */
    public void createGeofence() {
        // The server stored at login, or the empty string if none was stored.
        String currentServer = pref.getString("currentServer", "");
        // Posting only goes ahead when Util.isValidUrl accepts the stored server against
        // R.array.url; otherwise the user is sent to log in again.
        if (Util.isValidUrl(currentServer, this.getResources().getStringArray(R.array.url))) {
            String url = currentServer + this.getString(R.string.create_geofence_url);
            ArrayList<Pair> params = new ArrayList<>();
            params.add(new Pair("operation", "creategeofence"));
            params.add(new Pair("authcode", pref.getString("authcode", "")));
            // centre is non-null here because the save click checks it; CreatePostString writes
            // these Doubles as decimal text.
            params.add(new Pair("geoLat", centre.latitude));
            params.add(new Pair("geoLong", centre.longitude));
            // The radius goes out as the trimmed text typed, not the metres computed for the
            // circle.
            params.add(new Pair("radius", radius.getText().toString().trim()));
            params.add(new Pair("geoAddress", address.getText().toString().trim()));
            new createGeofenceTask().execute(url, CreatePostString.createPostString(params));
        } else {
            Toast.makeText(getContext(), this.getString(pref.getString("language", "0").equals("0") ?
                            R.string.server_connection_issue : R.string.server_connection_issue_esp),
                    Toast.LENGTH_SHORT).show();
            Intent new_intent = new Intent(getContext(), SplashScreen.class);
            // These flags start SplashScreen in a new task with everything before it cleared, so
            // Back does not return here.
            new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(new_intent);
        }
    }

    public class createGeofenceTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
            pdia = new ProgressDialog(getContext());
            pdia.setMessage("Saving geofence..");
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String responsestr = null;
            try {
                // Any exception leaves responsestr null.
                responsestr = CustomHttpClient.executeHttpPost(strings[0], strings[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responsestr;
        }

        @Override
        protected void onPostExecute(String response) {
            if (pdia != null && pdia.isShowing()) {
                pdia.dismiss();
            }
            // Shown when there is no reply, when it does not parse, or when status or data is
            // missing.
            String message = "Data sync issue. Please try again or contact customer care";
            if (response != null && response != "") {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.get("status").equals("true")) {
                        // The new id is only logged; a reply with status "true" but without
                        // data.id throws and falls through to the default message.
                        Log.d(TAG, "created geofence " + result.getJSONObject("data").get("id"));
                        showGeofenceList();
                        return;
                    }
                    // The server answered but refused the geofence.
                    message = "Failed to create geofence";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setMessage(message);
            dialogBuilder.setNeutralButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.create().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissing an open progress dialog here keeps it from outliving the fragment's window.
        if (pdia != null && pdia.isShowing()) pdia.dismiss();
        super.onDestroy();
        // Passes destruction on to the MapView after the fragment's own onDestroy.
        if (mapView != null) mapView.onDestroy();
    }
}
