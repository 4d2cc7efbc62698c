/*
 * Shows the user's geofences on an embedded map. Once the map has loaded, the auth code is posted
 * to the configured server, the returned list is parsed, and each geofence is drawn as a marker
 * with a filled circle, with the camera fitted to all circle edges. Tapping a marker stores it as
 * the current selection in static fields, zooms to its circle and looks up a street address, first
 * from the web geocoding service and then from the platform Geocoder if that gives nothing, before
 * showing an info window. Lifecycle calls are forwarded to the MapView, and an isDestroyed flag
 * lets late task results be dropped.
 */
package com.alviLia.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.Pojo.GeofencePojo;
import com.alviLia.R;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.ConvertUtil;
import com.alviLia.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayGeofence extends Fragment implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback  {
    /**
     * Tag for the Log warnings written when the MapView or a marker entry is null.
     */
    private static final String TAG = "Maps Acitivty";
    /**
     * Set by the info window adapter each time it builds contents; the info window click listener
     * uses it to hide that window and restore the overview camera.
     */
    public Marker mLastShownInfoWindowMarker;
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    /**
     * response is static and written by both network tasks; authcode is read from preferences in
     * onCreateView.
     */
    public static String response, authcode = "";
    public View rootView;
    public GoogleMap googleMap;
    public Button map_view, list_view;
    public TextView addGeofence;
    private ProgressDialog pdia;
    public ArrayList<GeofencePojo> geofencePojoList;
    /**
     * Position of the last tapped marker; the platform geocoder task reverse-geocodes this point.
     * Being static it outlives the instance, so onCreateView resets it to (0,0).
     */
    public static LatLng current_latlng;
    public Marker current_marker;
    MapView mapView;

    /**
     * Bounds covering every circle edge, built in loadMap and reused by the info window click
     * listener to return to the full overview.
     */
    private LatLngBounds bounds;
    private LatLngBounds.Builder builder;

    public static int num_drivers;
    /**
     * Index-aligned with geofencePojoList: entry i is the marker for geofence i. Rebuilt on every
     * loadMap call.
     */
    public Marker[] marker_list;
    /**
     * Index of the tapped geofence; read by loadAddress, the info window adapter and the fallback
     * showInfoWindow calls.
     */
    public static int current_ind;
    /**
     * Address text shown in the info window. loadAddress clears it before each lookup, and either
     * geocoding task fills it.
     */
    public static String Address = "";
    /**
     * Set to true only in onDestroy; the other lifecycle callbacks set it back to false. Both task
     * onPostExecute methods return early while it is true.
     */
    private  boolean isDestroyed = false;

    /**
     * Called from the marker click listener after current_ind is set. It builds the
     * reverse-geocode request and starts getGeocodeAddress, whose result chain ends by showing the
     * info window. It does nothing when the fragment has no activity.
     */
    public void loadAddress() {
        if(this.getActivity() != null) {
            if (Util.isNetworkAvailable(this.getActivity())) {
                // Cleared so an earlier marker's address is not reused; getGeocodeAddress falls
                // back to the platform Geocoder only while this is still empty.
                Address = "";
                // Latitude and longitude come from the inner point of the geofence at current_ind,
                // formatted with Double.toString and joined by a comma.
                String s = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
                        + Double.toString(geofencePojoList.get(current_ind).
                        getLatInner()) + "," +
                        Double.toString(geofencePojoList.get(current_ind).
                                getLngInner()) + "2131820696";
                new getGeocodeAddress().execute(s);
            } else {
                // A language preference of "0" picks the first string; any other value picks the
                // _esp variant. The same choice is repeated for every toast here.
                Toast.makeText(getContext(), this.getString(pref.getString("language", "0").equals("0") ?
                                R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Looks up a drawable by name in the activity's package, decodes it and scales it to width by
     * height. A null decode is returned as null, and if scaling throws, the unscaled bitmap is
     * returned instead. Needs an attached activity.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources()
                .getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        if(imageBitmap != null) {
            try {
                // Filtering is off, so scaling uses nearest-neighbour sampling; loadMap asks for
                // the "marker" drawable at 90 by 90.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
                return resizedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return imageBitmap;
            }
        }
        return imageBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.display_geofence,container,false);
        isDestroyed = false;
        // The "DataStore" preferences file holds the keys read here and below: authcode,
        // currentServer, language and currentFragment.
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        authcode = pref.getString("authcode","");
        map_view = rootView.findViewById(R.id.map_view);
        list_view = rootView.findViewById(R.id.list_view);
        addGeofence = rootView.findViewById(R.id.add_geofence);
        geofencePojoList = new ArrayList<GeofencePojo>();
        current_latlng = new LatLng(0,0);


        ImageView back = (ImageView)rootView.findViewById(R.id.back);
        // The back image and the back button below behave the same way: both swap in
        // FamilyFirstEnhancements and store "familyfirst" as the current fragment.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyFirstEnhancements f = new FamilyFirstEnhancements();
                FragmentTransaction ft =getFragmentManager().beginTransaction();
                ft.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out);
                // The tag passed to replace is read back from preferences, so it is the value just
                // written here.
                editor.putString("currentFragment", "familyfirst");
                editor.commit();
                ft.replace(R.id.frame, f,pref.getString("currentFragment", "location"));
                // commitAllowingStateLoss lets the swap run even after the activity has saved its
                // state, at the cost of that transaction not being restored.
                ft.commitAllowingStateLoss();
            }
        });


        Button back_btn = rootView.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FamilyFirstEnhancements f = new FamilyFirstEnhancements();
                FragmentTransaction ft =getFragmentManager().beginTransaction();
                ft.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment", "familyfirst");
                editor.commit();
                ft.replace(R.id.frame, f,pref.getString("currentFragment", "location"));
                ft.commitAllowingStateLoss();
            }
        });

        // The map toggle is shown selected because this is the map mode; the list toggle swaps in
        // GeofenceList and also stores "familyfirst".
        map_view.setSelected(true);
        list_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeofenceList g = new GeofenceList();
                FragmentTransaction ft =getFragmentManager().beginTransaction();
                ft.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment", "familyfirst");
                editor.commit();
                ft.replace(R.id.frame, g,pref.getString("currentFragment", "location"));
                ft.commitAllowingStateLoss();
            }
        });

        // Opens CreateGeofence and stores "geofences" as the current fragment tag.
        addGeofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateGeofence c = new CreateGeofence();
                FragmentTransaction ft =getFragmentManager().beginTransaction();
                ft.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment", "geofences");
                editor.commit();
                ft.replace(R.id.frame, c,pref.getString("currentFragment", "location"));
                ft.commitAllowingStateLoss();
            }
        });


        return rootView;
    }

    /**
     * Checks the stored server against the R.array.url list with Util.isValidUrl. If it passes,
     * the body operation=getgeofence plus authcode is posted through the getGeofenceList task; the
     * method and the task class share a name, and new getGeofenceList() refers to the class.
     * Otherwise a toast is shown and SplashScreen restarts.
     */
    public void getGeofenceList() {
        String currentServer = pref.getString("currentServer", "");
        if (Util.isValidUrl(currentServer, this.getResources().getStringArray(R.array.url))) {
        String url = currentServer + this.getString(R.string.get_geofence_list_url);
        ArrayList<Pair> params = new ArrayList<>();
        params.add(new Pair("operation", "getgeofence"));
        params.add(new Pair("authcode", pref.getString("authcode", "")));
        String param = CreatePostString.createPostString(params);
        Log.i("param", url);

        // The argument order, URL then body, matches strings[0] and strings[1] in doInBackground.
        new getGeofenceList().execute(url,param);
    } else {
        Toast.makeText(getContext(), this.getString(pref.getString("language", "0").equals("0") ?
                        R.string.server_connection_issue : R.string.server_connection_issue_esp),
                Toast.LENGTH_SHORT).show();
        Intent new_intent = new Intent(getContext(), SplashScreen.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so the splash screen starts a
        // fresh task.
        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(new_intent);
    }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isDestroyed = false;
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        if (mapView != null) {
            // Passing savedInstanceState lets the MapView restore what onSaveInstanceState stored
            // for it.
            mapView.onCreate(savedInstanceState);
        }
        mapView.onResume();
        try {
            // An initialisation exception is only printed; the map request still goes ahead.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
               // Fetching only after the map has loaded means the newLatLngBounds camera update in
               // loadMap, which needs a laid-out map, runs against a measured view.
               googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if(getActivity() != null) {
                            if (Util.isNetworkAvailable(getActivity())) {
                                getGeofenceList();
                            } else {
                                Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ?
                                                R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }); }});

    }



    public void loadMap() {
        // googleMap is only set in onMapReady. If it is still null, the user is asked
        // to leave and return instead of drawing.
        if(googleMap == null){
            // The dialog is skipped while the activity is finishing, so nothing is shown on a
            // window that is going away.
            if (!getActivity().isFinishing()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage("Google map required full reload. Navigate to a different page and come back to this page ");
                dialogBuilder.setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        }else {
            // Removes the markers and circles of any earlier draw so a reload does not duplicate
            // them.
            googleMap.clear();
            if (isDataPresent()) {
                // Sized to the list so index i of the array and of the list name the same
                // geofence.
                marker_list = new Marker[geofencePojoList.size()];
                builder = new LatLngBounds.Builder();
                boolean map_loaded = true;
                if (marker_list != null) {
                    for (int i = 0; i < marker_list.length; i++) {
                        Double lat = geofencePojoList.get(i).getLatInner();
                        Double lng = geofencePojoList.get(i).getLngInner();
                        Double radius = geofencePojoList.get(i).getRadius();
                        // The title carries the radius, but the custom adapter set below supplies
                        // the info window contents.
                        marker_list[i] = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(lat, lng))
                                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("marker", 90, 90)))
                                .title("Radius: " + radius));
                        CircleOptions circle = new CircleOptions().center(new LatLng(lat, lng))
                                .radius(radius)          //Radius in metres
                                .strokeColor(Color.BLACK) // border
                                .strokeWidth(0.4f)
                                .fillColor(ContextCompat.getColor(getContext(), R.color.colorGeofenceFill));
                        // Circles are not kept in a field; only googleMap.clear removes them.
                        googleMap.addCircle(circle);

                        // Now we check if the marker is not null
                        if (marker_list[i] != null) {

                            // The bounds are extended by points on each circle's edge, not just
                            // its centre, so the camera fit shows whole circles. Degrees are
                            // converted to radians for the trigonometry.
                            double circleLat = lat * Math.PI / 180; // latitude
                            double circleLon = lng * Math.PI / 180; // longitude
                            double r = 6378100; // Earth radius in metres

                            // Walk around the circle edge in steps of 0.3 rad
                            for (double angle = 0.0; angle <= Math.PI * 2.0; angle += 0.30) {
                                // iLat,iLon are the counted point's latitude & longitude
                                double iLat = radius / r * Math.sin(angle) + circleLat;
                                // Dividing by cos(latitude) widens the longitude step away from
                                // the equator. Example: radius 100 m gives 100/6378100 ≈ 1.57e-5
                                // rad ≈ 0.0009°; at latitude 60° the cosine is 0.5, so the
                                // east-west offset becomes about 0.0018°. Angles 0, 0.3 … 6.0 give
                                // 21 points.
                                double iLon = radius / r * Math.cos(angle) / Math.cos(circleLat) + circleLon;

                                // extend the map boundaries with this point
                                builder.include(new LatLng(iLat * 180 / Math.PI, iLon * 180 / Math.PI));
                            }
                        } else {
                            // A null marker skips that geofence's edge points, so the bounds come
                            // from the others only.
                            Log.w(TAG, "marker_list is null at index " + i);
                        }
                    }
                } else {
                    map_loaded = false;
                    Log.w(TAG, "marker_list is null");

                }


                if (map_loaded) {
                    // Kept in the field so the info window click listener can return to this
                    // overview.
                    bounds = builder.build();
                    // 60 px of padding keeps the circle edges off the screen border.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));

                    // to center the markers in the center of the screen
                    if (googleMap.getCameraPosition().zoom > 15) {

                        // When the fit zooms in past 15, for example for a single small geofence,
                        // the camera is recentred on the average marker position at zoom 15.
                        // Markers at (10.0, 20.0) and (10.2, 20.4) give a centre of (10.1, 20.2).
                        Double latsum = 0.0;
                        Double lngsum = 0.0;

                        for (int i = 0; i < marker_list.length; i++) {

                            latsum += marker_list[i].getPosition().latitude;
                            lngsum += marker_list[i].getPosition().longitude;
                        }

                        latsum = latsum / marker_list.length;
                        lngsum = lngsum / marker_list.length;

                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(latsum, lngsum), 15));
                    }
                }

                // The adapter fills the window from current_ind, not from the marker it is handed,
                // so the selection must be set before a window is shown.
                googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
                // Finds the tapped marker's index, records the selection, fits the camera to that
                // one circle with 20 px padding, then starts the address lookup. Returning true
                // consumes the tap, so the map shows no default info window or camera move; the
                // geocoding tasks show the window later.
                googleMap.setOnMarkerClickListener(
                        new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                for (int i = 0; i < marker_list.length; i++) {
                                    if (marker_list[i] != null) {
                                        // Exact double comparison matches because the tapped
                                        // marker was created with these same coordinates. If two
                                        // geofences share a centre, the first index wins because
                                        // of the break.
                                        if (marker_list[i].getPosition().latitude == marker.getPosition().latitude
                                                && marker_list[i].getPosition().longitude == marker.getPosition().longitude) {
                                            current_marker = marker;
                                            current_ind = i;
                                            current_latlng = marker.getPosition();
                                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            double circleLat = marker.getPosition().latitude * Math.PI / 180; // latitude
                                            double circleLon = marker.getPosition().longitude * Math.PI / 180; // longitude
                                            double r = 6378100; // Earth radius in metres
                                            // Relies on the list and marker array being
                                            // index-aligned.
                                            Double radius = geofencePojoList.get(current_ind).getRadius();

                                            // Walk around the circle edge in steps of 0.3 rad
                                            for (double angle = 0.0; angle <= Math.PI * 2.0; angle += 0.30) {
                                                // iLat,iLon are the counted point's latitude & longitude
                                                double iLat = radius / r * Math.sin(angle) + circleLat;
                                                double iLon = radius / r * Math.cos(angle) / Math.cos(circleLat) + circleLon;

                                                // extend the map boundaries with this point
                                                builder.include(new LatLng(iLat * 180 / Math.PI, iLon * 180 / Math.PI));
                                            }
                                            LatLngBounds bounds = builder.build();
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                                            break;

                                        }
                                    }else {
                                        Log.w(TAG, "marker_list is null at index " + i);

                                    }
                                }
                                // Runs whether or not a match was found; with no match,
                                // current_ind keeps its earlier value.
                                loadAddress();
                                return true;
                            }
                        }
                );

                // If the last window is showing, it is hidden and the camera goes back to the
                // stored full bounds with 100 px padding, with the same zoom-15 recentring as the
                // first draw.
                googleMap.setOnInfoWindowClickListener(
                        new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                if (mLastShownInfoWindowMarker != null && mLastShownInfoWindowMarker.isInfoWindowShown()) {
                                    mLastShownInfoWindowMarker.hideInfoWindow();
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                    if (googleMap.getCameraPosition().zoom > 15) {

                                        Double latsum = 0.0;
                                        Double lngsum = 0.0;

                                        for (int i = 0; i < marker_list.length; i++) {

                                            latsum += marker_list[i].getPosition().latitude;
                                            lngsum += marker_list[i].getPosition().longitude;
                                        }

                                        latsum = latsum / marker_list.length;
                                        lngsum = lngsum / marker_list.length;

                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                                new LatLng(latsum, lngsum), 15));
                                    }
                                }
                            }
                        }
                );

            } else {
                // Reached when the fetch succeeded but the list is empty, for example when the
                // server returns a geofenceData array of length 0.
                Toast.makeText(getContext(), this.getString(pref.getString("language", "0").equals("0") ?
                                R.string.no_geofences : R.string.no_geofences_esp),
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * False for a null or empty list; loadMap draws only when this is true.
     */
    public Boolean isDataPresent(){
        if (geofencePojoList == null||geofencePojoList.size() <= 0){
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }else {
            Log.w(TAG, "MapView is null");

        }
    }

    @Override
    public void onResume() {
        // Besides forwarding to the MapView, this dismisses any progress dialog still showing from
        // an earlier fetch and drops the reference.
        super.onResume();
        if(mapView != null) {
            mapView.onResume();}
        else {
            Log.w(TAG, "MapView is null");

        }
        if (pdia != null) {
            if (pdia.isShowing()) {
                dismissProgressDialog();
            }
        }
        pdia = null;
        isDestroyed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView != null) {
            mapView.onPause();
        }else {
            Log.w(TAG, "MapView is null");

        }
        isDestroyed = false;
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        dismissProgressDialog();
        super.onDestroy();
        if(mapView != null) {
            mapView.onDestroy();}
        else {
            Log.w(TAG, "MapView is null");

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isDestroyed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isDestroyed = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }else {
            Log.w(TAG, "MapView is null");

        }
    }

    /**
     * Does nothing when the dialog is null or already hidden.
     */
    private void dismissProgressDialog() {
        if (pdia != null) {
            if (pdia.isShowing()) {
                pdia.dismiss();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;
    }

    @Override
    public void onMapLoaded() {
        if(getActivity() != null) {
            if (Util.isNetworkAvailable(getActivity())) {
                getGeofenceList();
            } else {
                Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ?
                                R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Shows a progress dialog, posts the request on a background thread, then parses the reply
     * into geofencePojoList. It calls loadMap on success and shows a sync error dialog otherwise.
     * The cancel listener has an empty body.
     */
    public class getGeofenceList extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
        protected void onPreExecute() {
            super.onPreExecute();
            // Needs the fragment to be attached, because getActivity is dereferenced here.
            if(!getActivity().isFinishing()) {
                // The progress dialog is only created above KITKAT. Below that, pdia stays null,
                // and every dismiss path checks for null.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    pdia = new ProgressDialog(getContext());
                    pdia.setMessage("Fetching data..");
                    // Not cancelable, so the dialog stays until onPostExecute or a lifecycle
                    // callback dismisses it.
                    pdia.setCancelable(false);
                    pdia.show();
                }
            }


        }

        @Override
        protected String doInBackground(String... strings) {
            String responsestr = null;
            try {
                // Any exception leaves the result null, which onPostExecute treats as a data
                // issue. The static response field is also written here.
                response = CustomHttpClient.executeHttpPost(strings[0], strings[1]);
                responsestr = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responsestr;
        }

        @Override
        protected void onPostExecute(final String response) {
            // Collects every failure: a null or empty reply, a parse error, status not "true",
            // message not "success", missing data, or any bad entry.
            boolean data_issue = false;
            // Dismissed before the isDestroyed check, so the dialog closes even when the result is
            // dropped.
            if (pdia != null && pdia.isShowing()) {
                dismissProgressDialog();
            }
            // A reply that arrives after the screen is gone is dropped.
            if (isDestroyed) {
                return;
            }
            if (response != null && response != "") {
                DisplayGeofence.response = response;
                try {
                    // Expected shape: an object with status "true", message "success" and a data
                    // object holding a geofenceData array. The comparisons are against String
                    // values, so a JSON boolean true for status does not match and counts as a
                    // data issue.
                    JSONObject geofence_result = new JSONObject(DisplayGeofence.response);
                    if (geofence_result.get("status").equals("true")) {
                        if (geofence_result.get("message").equals("success")) {
                            if (geofence_result.get("data") != null && !geofence_result.get("data").equals("")) {
                                JSONObject datainfo = geofence_result.getJSONObject("data");
                                JSONArray geofencearray = datainfo.getJSONArray("geofenceData");
                                if (geofencearray != null && !geofencearray.equals("")) {
                                    // A new list replaces the old one only once the array has been
                                    // read.
                                    geofencePojoList = new ArrayList<GeofencePojo>();
                                    for (int i = 0; i < geofencearray.length(); i++) {
                                        try {
                                            GeofencePojo g = new GeofencePojo();
                                            JSONObject data = geofencearray.getJSONObject(i);
                                            if(data != null) {
                                                // Each entry supplies geoLat/geoLong as the inner
                                                // centre, geoLat1/geoLong1 as the outer point,
                                                // radius converted with ConvertUtil.getMetres,
                                                // geoAddress as the notes, and an integer id. Values
                                                // are read with getString and then parsed.
                                                g.setLatInner(Double.parseDouble(data.getString("geoLat")));
                                                g.setLngInner(Double.parseDouble(data.getString("geoLong")));
                                                g.setLatOuter(Double.parseDouble(data.getString("geoLat1")));
                                                g.setLngOuter(Double.parseDouble(data.getString("geoLong1")));
                                                g.setRadius(ConvertUtil.getMetres(Double.parseDouble(data.getString("radius"))));
                                                g.setNotes(data.getString("geoAddress"));
                                                g.setId(data.getInt("id"));
                                                geofencePojoList.add(g);
                                            } else {
                                                data_issue = true;
                                            }
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                            data_issue = true;
                                        }
                                    }
                                } else {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                                    dialogBuilder.setMessage("No Geofence data");
                                    dialogBuilder.setNeutralButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    AlertDialog alertDialog = dialogBuilder.create();
                                    alertDialog.show();
                            }
                            } else {
                                data_issue = true;
                            }
                        } else {
                            data_issue = true;
                        }
                    } else {
                        data_issue = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data_issue = true;
                }
            } else {
                data_issue = true;
            }

            // Exactly one outcome: the error dialog or loadMap. An empty array sets no issue, so
            // loadMap runs and shows the no-geofences toast.
            if (data_issue) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setMessage("Data sync issue. Please try again or contact customer care");
                dialogBuilder.setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            } else {
                loadMap();

            }


        }

        /**
         * Left empty; the progress dialog is not cancelable.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
        }
    }



    /**
     * Returning null from getInfoWindow keeps the map's default frame, and getInfoContents
     * supplies the inside. A single view, inflated when the adapter is built in loadMap, is
     * refilled on each call from the geofence at current_ind and the static Address.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated when the adapter is constructed, which needs an attached activity.
         */
        View v = getActivity().getLayoutInflater().inflate(R.layout.geofencelayout, null);

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            TextView geo_id, notes, radius, address;
            ImageView close_btn;
            geo_id = (TextView) v.findViewById(R.id.tv_geofenceid);
            notes = (TextView) v.findViewById(R.id.tv_notes);
            radius = (TextView) v.findViewById(R.id.tv_radius);
            address = (TextView) v.findViewById(R.id.tv_address);
            close_btn = (ImageView) v.findViewById(R.id.tv_close);
            // Recorded for the info window click listener, which hides this marker's window.
            mLastShownInfoWindowMarker = marker;

            // If a lookup throws, for example on an index outside the list, the error is printed
            // and the views keep their previous text.
            try {

                geo_id.setText(String.valueOf(geofencePojoList.get(current_ind).getId()));
                notes.setText(geofencePojoList.get(current_ind).getNotes());
                radius.setText(geofencePojoList.get(current_ind).getRadius().toString());
                address.setText(Address);
            } catch (Exception e) {
                e.printStackTrace();
            }

            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("----------", "info close");
                    marker.hideInfoWindow();
                }
            });
            return v;
        }
    }


    /**
     * Fetches the reverse-geocode reply in the background. onPostExecute takes formatted_address
     * from the first result, or else joins the long_name values of its address_components. If
     * Address is still empty, it starts the platform Geocoder task; otherwise it shows the info
     * window.
     */
    private class getGeocodeAddress extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = null;
            try {
                DisplayGeofence.response = CustomHttpClient.executeHttpPost(params[0]);
                response = DisplayGeofence.response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // A lookup that ends after the screen is gone opens nothing.
            if (isDestroyed) {
                return;
            }
            if (result != null && result != "") {
                try {
                    JSONObject geocodeJson = new JSONObject(result);
                    JSONArray addressData = geocodeJson.getJSONArray("results");
                    // Only the first result is used.
                    if (addressData != null && addressData.length() > 0) {
                        JSONObject add_obj = addressData.getJSONObject(0);
                        String address = add_obj.get("formatted_address").toString();
                        if (address != null && !address.isEmpty()) {
                            Address = address;
                        } else {
                            // Components are joined with ", " after the first. Example: long names
                            // "12", "Main St" and "Springfield" give "12, Main St, Springfield".
                            JSONArray jsonarray = new JSONArray(add_obj.get("address_components").toString());
                            for (int i = 0; i < jsonarray.length(); i++) {
                                try {
                                    JSONObject obj = jsonarray.getJSONObject(i);
                                    if (obj != null) {
                                        try {
                                            String add_comp = obj.get("long_name").toString();
                                            if (add_comp != null) {
                                                if (i == 0) {
                                                    address += add_comp;
                                                } else {
                                                    address += ", " + add_comp;
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (address != null && !address.isEmpty()) {
                                Address = address;
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both web paths, or a failed request, left no address, so the platform Geocoder is
            // tried next.
            if (Address == null || Address == "") {
                new getLocationAndroidGeocoder().execute();
            } else {
                // current_marker is set by the click listener; when it is null, the marker at
                // current_ind is used instead.
                if (current_marker != null) {
                    current_marker.showInfoWindow();
                } else {
                    marker_list[current_ind].showInfoWindow();
                }
            }
        }
    }
    /**
     * Reverse-geocodes current_latlng with at most one result. It uses the first address line, or
     * else locality, admin area and country code joined by spaces, and returns an empty string on
     * failure. onPostExecute sets Address only when the result is non-empty, but shows the info
     * window either way.
     */
    private class getLocationAndroidGeocoder extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String inner_response = "";

            Geocoder geocoder = new Geocoder(getContext());
            List<Address> addresses = null;
            try {
                // An exception here, such as the service being unavailable, leaves addresses null
                // and the result empty.
                addresses = geocoder.getFromLocation(current_latlng.latitude, current_latlng.longitude, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Address address = null;
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
            if (address != null) {
                if (address.getAddressLine(0) == null) {
                    inner_response = "";
                    // Missing parts are skipped. Example: locality "Springfield", admin area
                    // "Illinois", code "US" give "Springfield Illinois US"; with no admin area the
                    // result is "Springfield US".
                    inner_response += address.getLocality() == null ? "" : address.getLocality() + " ";
                    inner_response += address.getAdminArea() == null ? "" : address.getAdminArea() + " ";
                    inner_response += address.getCountryCode() == null ? "" : address.getCountryCode();

                } else {
                    inner_response = address.getAddressLine(0);
                }
            }
            return inner_response;
        }
        @Override
        protected void onPostExecute(String result) {
            // An empty result keeps the previous Address value, which loadAddress cleared, so the
            // window opens with a blank address.
            if (result != null && result != "") {
                Address = result;
            }
            if (current_marker != null) {
                current_marker.showInfoWindow();
            } else {
                marker_list[current_ind].showInfoWindow();
            }
        }
    }




}
