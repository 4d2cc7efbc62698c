/*
 * Fetches one driver's track history for a saved date range and data-point filter, then draws it
 * on a Google map as clustered, heading-rotated markers joined by a polyline. onCreateView reads
 * the filters from the "DataStore" preferences and calls getTrackhistoryPoints. The getDataPoints
 * task POSTs them and passes the returned JSON array to plotPoints, which fills the parallel
 * lat/lng/date/... arrays and calls loadMap. loadMap sets up the map, cluster manager and
 * listeners, then starts Clustering and DrawPolyline. Tapping a point zooms to it, looks up an
 * address (web response first, then the Android Geocoder), and shows an info window built from the
 * static clickedMarker and the Address field.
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
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.R;
import com.alviLia.activity.HomeActivity;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.ConvertUtil;
import com.alviLia.util.DateUtil;
import com.alviLia.util.MyItem;
import com.alviLia.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class trackhistory extends Fragment implements OnMapReadyCallback {

    /**
     * Log tag for every warning this fragment writes.
     */
    public static String TAG = "Track History";
    public View rootView;
    public SharedPreferences pref;
    public ImageView zoomminus;
    public ImageView zoomplus;
    public ImageView back;
    public Button rb_normal;
    public Button rb_satellite;
    public Button rb_hybrid;
    public Context context;
    public SharedPreferences.Editor editor;
    public String Address;
    /**
     * Static, so it is shared by every instance of this fragment. Only onDestroy sets it to true;
     * every other lifecycle callback resets it to false. The tasks' onPreExecute methods read it
     * to avoid opening a ProgressDialog once the fragment is gone.
     */
    public static Boolean isDestroyed = false;
    public Context thisContext;
    public String authcode = "";
    /**
     * Static query filters, refreshed from preferences in onCreateView and read by
     * getTrackhistoryPoints; data_point is rewritten into a server keyword before use.
     */
    public static String start_date = "";
    public static String end_date = "";
    public static String data_point = "";
    public static String driver = "";
    public static String client = "";
    MapView mapView;
    String response = "";
    /**
     * Null until a map-ready callback runs; the zoom buttons check for null, so they do nothing
     * before then.
     */
    private GoogleMap googleMap = null;
    /**
     * Visible region saved just before clusteritemclickbounds zooms onto a tapped point. Closing
     * the info window moves the camera back to it and clears it, so the restore happens once per
     * tap.
     */
    LatLngBounds initialbounds=null;
    private LatLngBounds.Builder builder;
    private LatLngBounds bounds;
    /**
     * Created anew inside each map-ready callback; Clustering adds one MyItem per plotted point to
     * it.
     */
    private ClusterManager<MyItem> mClusterManager;
    private ProgressDialog pdia;
    /**
     * Static so that the static isInfoWindowOpen can map clickedMarker to its on-map Marker
     * without an instance.
     */
    public static DefaultClusterRenderer<MyItem> mRenderer;
    /**
     * Last tapped point, set on the background thread of clusteritemclickbounds; the info window
     * adapter and the geocoder read their data from it rather than from the Marker they are given.
     */
    public static MyItem clickedMarker;

    /**
     * Parallel arrays, one slot per point: slot k holds JSON element k+1 of the server array. A
     * MyItem's index points back into them (direction for marker rotation, lat/lng for the
     * geocoder). A point whose object failed to parse keeps lat/lng 0, and every drawing loop
     * skips 0 coordinates.
     */
    public double[] lat, lng, direction;
    public String[] date;
    public String[] address;
    public String[] time;
    public String[] speed;
    public String[] event;
    public String[] voltage;
    public String[] fuel;
    public String[] mileage;
    /**
     * Starts as an empty array. A parse failure in plotPoints leaves the previous value in place,
     * which is this empty array on first use, and so leads to the "No data" dialog.
     */
    JSONArray result_json = new JSONArray();
    /**
     * Text view used as a busy indicator; callers toggle it between VISIBLE and GONE around work.
     */
    TextView p_bar;

    /**
     * Static accessor for the last tapped point; null until a point has been tapped.
     */
    public static MyItem getClickedMarker() {
        return clickedMarker;
    }

    /**
     * Parses the track array, fills the per-point arrays and hands off to loadMap. It then shows
     * at most one dialog: "No data" when nothing could be plotted, or "Data sync issue" when some
     * entries failed to parse. Runs on the UI thread from getDataPoints.onPostExecute.
     */
    public void plotPoints(String response) {
        // invalidData marks per-entry parse failures. noData turns false only when the array has
        // at least two elements, so a one-element array counts as no data.
        Boolean invalidData = false;
        Boolean noData = true;
        // Stores the text in the shared response field, which the HTTP tasks also write.
        this.response = response;

        // Shown here and hidden again at the end of this method; the map work started by loadMap
        // finishes later and drives the indicator itself.
        p_bar.setVisibility(View.VISIBLE);

        String item = "";
        if (this.response != null) {
            if (!this.response.equals("")) {
                try {
                    // Caught failures leave result_json unchanged, so the length check below
                    // decides whether anything is drawn.
                    this.result_json = new JSONArray(this.response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (this.result_json != null) {
                    // Element 0 is never plotted: arrays get length-1 slots and the loop starts at
                    // 1. Example: 4 elements give 3 points, with elements 1, 2, 3 stored at slots
                    // 0, 1, 2.
                    if (this.result_json.length() > 1) {

                        // Arrays are reallocated on every call, so points from an earlier response
                        // never mix with the new ones.
                        lat = new double[result_json.length() - 1];
                        lng = new double[result_json.length() - 1];
                        date = new String[result_json.length() - 1];
                        time = new String[result_json.length() - 1];
                        speed = new String[result_json.length() - 1];
                        direction = new double[result_json.length() - 1];
                        voltage = new String[result_json.length() - 1];
                        event = new String[result_json.length() - 1];
                        fuel = new String[result_json.length() - 1];
                        mileage = new String[result_json.length() - 1];

                        // getString on a failed index leaves item as it was, so that entry's error
                        // is only recorded through invalidData.
                        for (int i = 1; i < result_json.length(); i++) {
                            try {
                                item = result_json.getString(i);
                                // Every '/' in the entry's text becomes a space before parsing.
                                // Only the date is turned back below, so "a/b/c" reads as "a b c"
                                // and is stored again as "a/b/c"; slashes in other fields stay as
                                // spaces.
                                item = item.replace('/', ' ');
                            } catch (Exception e) {
                                e.printStackTrace();
                                invalidData = true;
                            }
                            if (item != null) {
                                JSONObject j = null;
                                String rdate = "";
                                String rtime = "";
                                String rlat = "";
                                String rlng = "";
                                String rspeed = "";
                                double rdirection = 0;
                                String rbattery = "0";
                                String rfuel = "";
                                String revent = "";
                                String rmileage = "";

                                try {
                                    j = new JSONObject(item);

                                    if (j.length() > 0) {
                                        // getString and getDouble throw when a key is missing, so
                                        // one absent field skips all assignments for that slot and
                                        // sets invalidData.
                                        rdate = j.getString("date").trim().replace(' ', '/');
                                        rlat = j.getString("lat");
                                        rlng = j.getString("lng");
                                        rtime = j.getString("time");
                                        rspeed = j.getString("speed");
                                        rdirection = j.getDouble("direction");
                                        rbattery = j.getString("battery");
                                        revent = j.getString("event");
                                        rfuel = j.getString("fuel");
                                        rmileage = j.getString("mileage");

                                        // Coordinates are parsed with "0.0" as the fallback text;
                                        // a 0 coordinate later removes the point from markers and
                                        // the polyline.
                                        lat[i - 1] = ConvertUtil.getDouble(rlat, "0.0");
                                        lng[i - 1] = ConvertUtil.getDouble(rlng, "0.0");

                                        date[i - 1] = rdate;
                                        time[i - 1] = rtime;
                                        speed[i - 1] = rspeed;
                                        direction[i - 1] = rdirection;
                                        voltage[i - 1] = rbattery;
                                        event[i - 1] = revent;
                                        fuel[i - 1] = rfuel;
                                        mileage[i - 1] = rmileage;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    invalidData = true;
                                }
                            } else {
                                // The language preference "0" selects the default string and any
                                // other value selects the *_esp variant; the same rule recurs in
                                // every toast in this fragment.
                                Toast.makeText(getContext(), pref.getString("language", "0").equals("0") ? getString(R.string.data_sync_issue) : getString(R.string.data_sync_issue_esp), Toast.LENGTH_SHORT).show();
                                invalidData = true;
                            }
                        }
                        // Reached even when some entries failed, so the valid points are still
                        // drawn and the sync-issue dialog is shown on top.
                        noData = false;
                        loadMap();
                    }
                } else {
                    Log.w(TAG, "result_json is null");
                }

            }
        }

        // The dialogs need a live activity; if the activity is gone or finishing, no message is
        // shown.
        if (noData) {

            if (getActivity() != null && !getActivity().isFinishing()) {
                AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                builder.setTitle("No data");
                builder.setMessage("Data unavailable for this date range");
                builder.setButton(DialogInterface.BUTTON_POSITIVE,
                        "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }

        } else {

            // Only consulted when there was data to draw; "No data" takes priority over a sync
            // issue.
            if (invalidData) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    androidx.appcompat.app.AlertDialog builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                    builder.setTitle("Data sync issue");
                    builder.setMessage("Please re-login and try again. If issue persists please contact customer support.");
                    builder.setButton(DialogInterface.BUTTON_POSITIVE,
                            "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        }
        // Hides the indicator on every path, including when nothing was plotted.
        p_bar.setVisibility(View.GONE);
    }

    /**
     * Prepares the MapView and asks for the map asynchronously. All real setup (map type,
     * listeners, clustering, polyline) happens in the map-ready callback, which needs the arrays
     * that plotPoints has just filled.
     */
    public void loadMap() {
        try {
            p_bar.setVisibility(View.VISIBLE);

            // Without a MapView nothing is drawn; only a warning is logged.
            if (this.mapView != null) {

                try {
                    // Each step has its own try, so a failure in one does not stop the map request
                    // below.
                    this.mapView.onResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Initializes the Maps SDK before getMapAsync.
                    MapsInitializer.initialize(getActivity().getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Assigned to a field here; the bounds used for the camera are built locally in
                // Clustering and BoundsCalculate.
                builder = new LatLngBounds.Builder();

                try {
                    // The callback runs later on the UI thread, so googleMap stays null until
                    // then.
                    this.mapView.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap mMap) {

                            googleMap = mMap;

                            UiSettings mapSettings = googleMap.getUiSettings();
                            mapSettings.setRotateGesturesEnabled(false);

                            googleMap.setIndoorEnabled(false);

                            // The preference read uses "" as its default, so this branch is always
                            // taken. A missing or unknown value falls to the default case, which
                            // selects Normal and writes "Normal" back. After this block, mapSelect
                            // always holds one of the three names.
                            if(pref.getString("mapSelect","")!=null) {
                                String mapzoom=pref.getString("mapSelect","");
                                switch (mapzoom){
                                    case "Normal":
                                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        rb_normal.setSelected(true);
                                        rb_satellite.setSelected(false);
                                        rb_hybrid.setSelected(false);
                                        editor.putString("mapSelect", "Normal");
                                        editor.commit();
                                        break;
                                    case "Satellite":
                                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                        rb_satellite.setSelected(true);
                                        rb_normal.setSelected(false);
                                        rb_hybrid.setSelected(false);
                                        editor.putString("mapSelect", "Satellite");
                                        editor.commit();
                                        break;
                                    case "Hybrid":
                                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                        rb_hybrid.setSelected(true);
                                        rb_normal.setSelected(false);
                                        rb_satellite.setSelected(false);
                                        editor.putString("mapSelect", "Hybrid");
                                        editor.commit();
                                        break;
                                    default:
                                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        rb_normal.setSelected(true);
                                        rb_satellite.setSelected(false);
                                        rb_hybrid.setSelected(false);
                                        editor.putString("mapSelect", "Normal");
                                        editor.commit();
                                        break;
                                }
                            }
                            else{
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                rb_normal.setSelected(true);
                                rb_satellite.setSelected(false);
                                rb_hybrid.setSelected(false);
                                editor.putString("mapSelect", "Normal");
                                editor.commit();
                            }

                            // Marks the selected button again, based on the stored type when this
                            // screen is the current one in "curfile", and otherwise on Normal.
                            if (HomeActivity.equalStrings(pref.getString("curfile", "").toString(), "trackhistory")) {
                                if(HomeActivity.equalStrings(pref.getString("mapSelect", "").toString(), "Normal")) {
                                    rb_normal.setSelected(true);
                                } else if(HomeActivity.equalStrings(pref.getString("mapSelect", "").toString(), "Satellite")) {
                                    rb_satellite.setSelected(true);
                                } else if (HomeActivity.equalStrings(pref.getString("mapSelect", "").toString(), "Hybrid")) {
                                    rb_hybrid.setSelected(true);
                                } else {
                                    rb_normal.setSelected(true);
                                }
                            } else {
                                rb_normal.setSelected(true);
                            }

                            // Touch listeners return true and so consume the whole gesture. They
                            // run for every touch event (down, move, up), and each run sets the
                            // same map type, selection and preference.
                            rb_normal.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    rb_normal.setSelected(true);
                                    rb_satellite.setSelected(false);
                                    rb_hybrid.setSelected(false);
                                    editor.putString("mapSelect", "Normal");
                                    editor.commit();
                                    return true;
                                }
                            });

                            rb_satellite.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                    rb_satellite.setSelected(true);
                                    rb_normal.setSelected(false);
                                    rb_hybrid.setSelected(false);
                                    editor.putString("mapSelect", "Satellite");
                                    editor.commit();
                                    return true;
                                }
                            });

                            rb_hybrid.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                    rb_hybrid.setSelected(true);
                                    rb_normal.setSelected(false);
                                    rb_satellite.setSelected(false);
                                    editor.putString("mapSelect", "Hybrid");
                                    editor.commit();
                                    return true;
                                }
                            });

                            // Initialize the manager with the context and the map.
                            mClusterManager = new ClusterManager<MyItem>(getContext(), googleMap);
                            // The renderer needs googleMap and mClusterManager, which its
                            // constructor reads from the fragment fields, so it must be created
                            // after both are set.
                            mRenderer = new ItemRenderer();
                            mClusterManager.setRenderer(mRenderer);
                            // Point the map's listeners at the listeners implemented by the cluster
                            // manager.
                            googleMap.setOnCameraIdleListener(mClusterManager);
                            googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                            mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new CustomInfoWindowAdapter());
                            googleMap.setOnMarkerClickListener(mClusterManager);
                            googleMap.setOnInfoWindowClickListener(mClusterManager);
                            // A tap on empty map closes the open info window and, once, restores
                            // the view saved before the zoom-in.
                            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                    // mRenderer.getMarker returns null when clickedMarker is null
                                    // or not currently drawn as a single marker, so this guard
                                    // also covers taps before any point was chosen.
                                    Marker m = mRenderer.getMarker(clickedMarker);
                                    if (m != null && m.isInfoWindowShown()) {
                                        m.hideInfoWindow();
                                        if(initialbounds!=null) {
                                            try {
                                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(initialbounds, 100));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Cleared so that a second map tap does not move the
                                            // camera back again.
                                            initialbounds = null;
                                        }
                                    }
                                }
                            });

                            // Returning true replaces the default cluster tap; BoundsCalculate
                            // zooms to fit the cluster's items instead.
                            mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>() {
                                @Override
                                public boolean onClusterClick(Cluster<MyItem> cluster) {
                                    new BoundsCalculate().execute(cluster);
                                    return true;
                                }
                            });


                            // Returning true suppresses the default marker behaviour. The info
                            // window is opened later by the address tasks, after the camera has
                            // moved and an address has been looked up.
                            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
                                @Override
                                public boolean onClusterItemClick(MyItem item) {
                                    if (getActivity() != null && !getActivity().isFinishing()) {

                                        if (Util.isNetworkAvailable(getActivity())) {

                                            // Zooms onto the item, records it as clickedMarker and
                                            // then starts the address lookup.
                                            new clusteritemclickbounds().execute(item);

                                        } else {
                                            Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    return true;
                                }
                            });


                            // Tapping the info window itself closes it and restores the saved
                            // view, the same as a tap on empty map.
                            mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MyItem>() {
                                @Override
                                public void onClusterItemInfoWindowClick(MyItem item) {
                                    Marker m = mRenderer.getMarker(clickedMarker);
                                    if (m != null && m.isInfoWindowShown()) {
                                        m.hideInfoWindow();
                                        if(initialbounds!=null) {
                                            try {
                                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(initialbounds, 100));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            initialbounds = null;
                                        }
                                    }

                                }
                            });


                            // Clustering adds the markers and fits the camera; DrawPolyline draws
                            // the route. They are separate tasks, so either may finish first.
                            try {
                                new Clustering().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_LONG).show();
                            }
                            new DrawPolyline().execute();

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "MapView is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs as soon as getMapAsync returns, before the callback has run.
        p_bar.setVisibility(View.GONE);
    }


    /**
     * Inflates the layout, loads the filters and credentials from "DataStore", records this screen
     * as "curfile" and starts the fetch when the network is available. The MapView itself is set
     * up later in onViewCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.trackhistory, container, false);
        p_bar = rootView.findViewById(R.id.text_p_bar);
        context = getContext();
        isDestroyed = false;
        // Every preference read and write in this fragment goes through this store and its editor.
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        authcode = pref.getString("authcode", "");
        editor = pref.edit();
        // The stored default is "", so the null test never succeeds; the value is rewritten only
        // when it is not already "trackhistory".
        if(pref.getString("curfile", "")==null || !HomeActivity.equalStrings(pref.getString("curfile", "").toString(), "trackhistory")) {
            editor.putString("curfile", "trackhistory");
            editor.commit();
        }
        zoomminus = (ImageView) rootView.findViewById(R.id.zoomminus);
        zoomplus = (ImageView) rootView.findViewById(R.id.zoomplus);
        back = (ImageView) rootView.findViewById(R.id.back);
        // The filters are copied into static fields here and are not reread until the view is
        // created again.
        start_date = pref.getString("startdate", "");
        end_date = pref.getString("enddate", "");
        data_point = pref.getString("datapoint", "");
        driver = pref.getString("driver", "");
        rb_normal = (Button) rootView.findViewById(R.id.rb_normal);
        rb_satellite = (Button) rootView.findViewById(R.id.rb_satellite);
        rb_hybrid = (Button) rootView.findViewById(R.id.rb_hybrid);

        TextView menu_title = (TextView) rootView.findViewById(R.id.menu_title);
        menu_title.setText(pref.getString("language", "0").equals("0") ? getText(R.string.nav_trackhistory) : getText(R.string.nav_trackhistory_esp));

        // Converts the form's labels into the server keywords: "STOPS ONLY" becomes "STOPSONLY",
        // "IGNITION ON/OFF" becomes "IGNITION" and "MOVEMENTS ONLY" becomes "MOVEMENT". Any other
        // value is sent unchanged.
        if(data_point.equals("STOPS ONLY")) {
            data_point = data_point.replace(" ", "");
        } else if(data_point.equals("IGNITION ON/OFF")) {
            data_point = "IGNITION";
        } else if(data_point.equals("MOVEMENTS ONLY")) {
            data_point = "MOVEMENT";
        }

        // No request is sent without an attached, active activity; without a network only a toast
        // is shown and the map stays empty.
        if (getActivity() != null && !getActivity().isFinishing()) {

            if (Util.isNetworkAvailable(getActivity())) {
                try {
                    getTrackhistoryPoints();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
            }
        }

        return rootView;
    }

    /**
     * Builds the POST body for the track-history call and starts getDataPoints. When the stored
     * server URL is not one of the allowed R.array.url entries, it returns to the splash screen
     * instead.
     */
    public void getTrackhistoryPoints() {
        String url = pref.getString("currentServer", "");

        // Only an accepted base URL gets the track-history path appended.
        if(Util.isValidUrl(url, getResources().getStringArray(R.array.url))) {
            url = url + getString(R.string.track_history_url);
            ArrayList<Pair> nameValuePairs = new ArrayList<Pair>();
            nameValuePairs.add(new Pair("operation", "trackhistory"));
            // Spaces are removed from the driver value before sending; the dates and data point go
            // as stored.
            nameValuePairs.add(new Pair("driver", driver.replace(" ", "")));
            nameValuePairs.add(new Pair("startdate", start_date));
            nameValuePairs.add(new Pair("enddate", end_date));
            nameValuePairs.add(new Pair("datapoint", data_point));
            nameValuePairs.add(new Pair("authcode", authcode));
            String urlParameters = CreatePostString.createPostString(nameValuePairs);

            new getDataPoints().execute(url, urlParameters);
        } else {
            // NEW_TASK together with CLEAR_TASK replaces the whole back stack with the splash
            // screen.
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Binds the MapView and forwards create and resume to it, then wires the zoom and back
     * buttons. It runs after onCreateView, so the view fields used here are already set.
     */
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mapView = (MapView) this.rootView.findViewById(R.id.mapView);


        try {
            if (this.mapView != null) {
                // MapView requires the host to forward lifecycle calls; every lifecycle method
                // below does the same.
                this.mapView.onCreate(savedInstanceState);
            }
            this.mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isDestroyed = false;
        try {
            if (this.mapView != null) {
                this.mapView.onCreate(savedInstanceState);
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Zooms by one level around the current camera target. Example: at zoom 12 the camera
        // animates to 13 on the same centre, and zoom-minus goes to 11.
        zoomplus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (googleMap != null) {
                    float zoomlevel = googleMap.getCameraPosition().zoom + 1;

                    double lat = googleMap.getCameraPosition().target.latitude;
                    double lng = googleMap.getCameraPosition().target.longitude;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoomlevel));
                }

            }
        });

        zoomminus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (googleMap != null) {
                    float zoomlevel = googleMap.getCameraPosition().zoom - 1;

                    double lat = googleMap.getCameraPosition().target.latitude;
                    double lng = googleMap.getCameraPosition().target.longitude;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoomlevel));
                }
            }
        });

        ImageView back = (ImageView) this.rootView.findViewById(R.id.back);

        // Returns to the track-history form unless an info window is open, in which case it shows
        // a toast asking the user to close it first.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Uses the same static check that other screens can call without an instance.
                if(isInfoWindowOpen()) {
                    Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.close_infowindow_before_navigating : R.string.close_infowindow_before_navigating_esp), Toast.LENGTH_LONG).show();
                } else {
                    trackhistoryform fragment = new trackhistoryform();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    ft.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    // The value is written first and then read back as the transaction tag, so the
                    // new fragment is tagged "trackhistory"; "location" is only the read default.
                    editor.putString("currentFragment", "trackhistory");
                    editor.commit();
                    ft.replace(R.id.frame, fragment, pref.getString("currentFragment", "location"));
                    // Allows the commit after state has been saved, so the click still navigates
                    // in that case.
                    ft.commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Forwards saved state so the MapView can restore its camera and type.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (this.mapView != null) {
                this.mapView.onSaveInstanceState(outState);
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        thisContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this.mapView != null) {
                this.mapView.onResume();
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isDestroyed = false;
    }

    /**
     * Dismisses a visible progress dialog and closes any open info window when the fragment leaves
     * the foreground, besides forwarding onPause to the MapView.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pdia != null) {
            if (pdia.isShowing()) {
                pdia.dismiss();
                pdia = null;
            }
        }

        try {
            if (this.mapView != null) {
                this.mapView.onPause();
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isDestroyed = false;

        // Same pattern as in onDestroy, onStop and onLowMemory: an open window for the last tapped
        // point is hidden.
        if (clickedMarker != null && mRenderer != null) {
            Marker m = mRenderer.getMarker(clickedMarker);
            if (m != null && m.isInfoWindowShown()) {
                m.hideInfoWindow();
            }
        }
    }

    /**
     * Marks the fragment destroyed so later task starts skip their progress dialogs, then releases
     * the MapView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pdia != null) {
            if (pdia.isShowing()) {
                pdia.dismiss();
                pdia = null;
            }
        }

        try {
            if (this.mapView != null) {
                this.mapView.onDestroy();
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Static, so this also affects tasks started by any other instance of this fragment.
        isDestroyed = true;

        if (clickedMarker != null && mRenderer != null) {
            Marker m = mRenderer.getMarker(clickedMarker);
            if (m != null && m.isInfoWindowShown()) {
                m.hideInfoWindow();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isDestroyed = false;
        try {
            if (this.mapView != null) {
                this.mapView.onStart();
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isDestroyed = false;

        try {
            if (this.mapView != null) {
                this.mapView.onStop();
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (clickedMarker != null && mRenderer != null) {
            Marker m = mRenderer.getMarker(clickedMarker);
            if (m != null && m.isInfoWindowShown()) {
                m.hideInfoWindow();
            }
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (this.mapView != null) {
                this.mapView.onLowMemory();
            } else {
                Log.w(TAG, "MapView is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (clickedMarker != null && mRenderer != null) {
            Marker m = mRenderer.getMarker(clickedMarker);
            if (m != null && m.isInfoWindowShown()) {
                m.hideInfoWindow();
            }
        }

    }

    /**
     * Used when the fragment itself is passed as the map callback; loadMap supplies its own
     * callback, which repeats these steps and does the full setup.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;
        UiSettings mapSettings = googleMap.getUiSettings();
        mapSettings.setRotateGesturesEnabled(false);
    }

    /**
     * Adds every plotted point to the cluster manager and fits the camera to the route's start and
     * end points only, with 60 px padding.
     */
    private void addItems() {

        // this will be used by maps to fit all the markers into current view
        LatLngBounds.Builder builder = LatLngBounds.builder();

        // Points with a 0 latitude or longitude, including slots left by parse failures, are
        // skipped.
        for (int i = 0; i < lat.length; i++) {

            if (lat[i] != 0 && lng[i] != 0) {

                //if first value of trackhistory or last value then add to builder
                if (i == 0 || i == lat.length - 1) {
                    // Only slot 0 and the last slot feed the bounds, and only when their
                    // coordinates are non-zero. If neither qualifies, build() below has no point;
                    // it runs outside the try, so its exception reaches the caller.
                    builder.include(new LatLng(lat[i], lng[i]));
                }

                // The index i is stored so later code can reach this point's direction and
                // coordinates in the arrays.
                MyItem offsetItem = new MyItem(new LatLng(lat[i], lng[i]), i, lat[i], lng[i], date[i], time[i], speed[i], voltage[i], event[i], direction[i], fuel[i], mileage[i]);

                mClusterManager.addItem(offsetItem);
            }

        }

        // calculate the bounds
        LatLngBounds bounds = builder.build();

        try {
            // move and zoom camera to fit all markers with a padding of 60
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads a drawable by resource name and scales it to width × height without filtering. It
     * returns null when the fragment is not added or the name cannot be decoded, and the unscaled
     * bitmap if scaling fails.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap currentimage = null;
        if (isAdded()) {
            try {
                // getIdentifier resolves the name within this app's package; an unknown name
                // yields id 0, the decode then fails and the exception is caught.
                currentimage = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getContext().getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (currentimage != null) {
            try {
                // Example: resizeMapIcons("trackiconblue", 32, 32) yields a 32×32 bitmap whatever
                // the drawable's own size.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(currentimage, width, height, false);
                return resizedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                // A scaling failure still returns an image, the one at its original size.
                return currentimage;
            }
        }
        return currentimage;
    }

    /**
     * Draws each single point as a 32×32 blue track icon rotated to the vehicle's heading, and
     * groups points into a cluster only when more than 50 fall together.
     */
    private class ItemRenderer extends DefaultClusterRenderer<MyItem> {
        private final IconGenerator mIconGenerator = new IconGenerator(context);
        private final ImageView mImageView = new ImageView(context);
        /**
         * Field initializers run after the super constructor call and before the constructor body,
         * so the image view can be sized there.
         */
        private final int mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);


        public ItemRenderer() {
            // Uses the fragment's context, googleMap and mClusterManager fields, so those must be
            // assigned before this renderer is built.
            super(context, googleMap, mClusterManager);

            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));

            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            mImageView.setImageResource(R.drawable.green);
            mIconGenerator.makeIcon();
            try {
                // The item's index selects its heading from direction; for example a heading of 90
                // rotates the icon a quarter turn clockwise. If the bitmap is null or the index is
                // out of range, the exception is caught and the marker keeps its default icon.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("trackiconblue", 32, 32))).rotation((float) direction[item.getIndex()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only above 50 items.
            return cluster.getSize() > 50;
        }
    }


    /**
     * Reports whether the last tapped point's info window is currently shown. It is false when
     * nothing has been tapped, when the point is not drawn as a single marker, or on any
     * exception.
     */
    public static boolean isInfoWindowOpen() {
        try {
            if (clickedMarker != null && mRenderer != null) {
                Marker m = mRenderer.getMarker(clickedMarker);
                if (m != null && m.isInfoWindowShown()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the route line from every non-zero point in array order, off the UI thread, and adds
     * it to the map on the UI thread.
     */
    public class DrawPolyline extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p_bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(String[] params) {
            // Line width is 3 px; the colour comes from the app's colour resources.
            PolylineOptions p = new PolylineOptions().width(3)
                    .color(context.getResources().getColor(R.color.colorFamilyFirst));
            if (lat != null) {
                if (!lat.equals("")) {
                    for (int i = 0; i < lat.length; i++) {
                        // Zero-coordinate slots are left out, so the line joins the previous and
                        // next valid points directly.
                        if (lat[i] != 0 && lng[i] != 0) {
                            p.add(new LatLng(lat[i], lng[i]));
                        }
                    }
                }
            }
            return p;
        }

        @Override
        protected void onPostExecute(Object result) {
            p_bar.setVisibility(View.GONE);
            PolylineOptions poly = (PolylineOptions) result;
            // Runs on the UI thread because map objects may only be changed there; googleMap is
            // already set, since this task is started from the map-ready callback.
            googleMap.addPolyline(poly);
        }

    }


    /**
     * Adds a MyItem for each non-zero point to the cluster manager and fits the camera around all
     * of them with 60 px padding.
     */
    public class Clustering extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
        LatLngBounds bounds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p_bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String output = null;

            // this will be used by maps to fit all the markers into current view
            LatLngBounds.Builder builder = LatLngBounds.builder();

            // Unlike addItems, every valid point feeds the bounds here, so the camera shows the
            // whole route.
            for (int i = 0; i < lat.length; i++) {

                if (lat[i] != 0 && lng[i] != 0) {

                    // Collects the bounds while adding the items, so one pass serves both.
                    builder.include(new LatLng(lat[i], lng[i]));

                    MyItem offsetItem = new MyItem(new LatLng(lat[i], lng[i]), i, lat[i], lng[i], date[i], time[i], speed[i], voltage[i], event[i], direction[i], fuel[i], mileage[i]);

                    mClusterManager.addItem(offsetItem);
                }

            }

            // calculate the bounds; with no point to include there are none, and the camera stays
            try {
                bounds = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            p_bar.setVisibility(View.GONE);

            try {
                // move and zoom camera to fit all markers with a padding of 60
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }

    }

    /**
     * Shows a "Fetching data.." progress dialog, does no background work and dismisses the dialog
     * on completion.
     */
    public class LatLngBuilder extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null && !getActivity().isFinishing()) {
                if (!isDestroyed) {
                    // Progress dialogs are created only on API levels above KitKat, here and in
                    // the other tasks.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        pdia = new ProgressDialog(getActivity());
                        pdia.setMessage("Fetching data..");
                        pdia.setCancelable(false);
                        pdia.show();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // No background work; the task only shows and dismisses the dialog.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdia != null) {
                if (pdia.isShowing()) {
                    pdia.dismiss();
                    pdia = null;
                }
            }
        }

    }

    /**
     * Supplies the contents of the info window shown for a tapped point. All values come from
     * clickedMarker and the Address field, not from the Marker passed in.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {


        /**
         * Inflated once at construction; getInfoContents replaces it with a fresh inflation each
         * time.
         */
        private View view = getActivity().getLayoutInflater().inflate(R.layout.trackhistory_windowlayout, null);

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and makes the map call getInfoContents
            // for the body.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // A new view on every call, so no text from a previous point carries over.
            view = getActivity().getLayoutInflater().inflate(R.layout.trackhistory_windowlayout, null);
            TextView dateTxt = view.findViewById(R.id.tv_date);
            TextView speedTxt = view.findViewById(R.id.tv_speed);
            TextView voltageTxt = view.findViewById(R.id.tv_voltage);
            TextView addressTxt = view.findViewById(R.id.tv_address);
            TextView eventTxt = view.findViewById(R.id.tv_event);
            TextView directionTxt = view.findViewById(R.id.tv_direction);
            TextView mileageTxt = view.findViewById(R.id.tv_mileage);
            TextView fuelTxt = view.findViewById(R.id.tv_fuel);
            ImageView close = (ImageView) view.findViewById(R.id.tv_close);

            // Without a tapped point the freshly inflated layout is returned as it is.
            if (clickedMarker != null) {
                if (clickedMarker.getVoltage() != null) {
                    String voltage = "Voltage: " + clickedMarker.getVoltage() + "%";
                    SpannableStringBuilder str = new SpannableStringBuilder(voltage);
                    // The bold span covers the label only: "Voltage:" is 8 characters, so indices
                    // 0..8 are bold and the value is not. The same count applies to "Address:"
                    // (8), "Speed:" (6), "Event:" (6), "Direction:" (10), "Mileage:" (8) and
                    // "Fuel:" (5).
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    voltageTxt.setText(str);
                }
                // Address is filled by the address tasks before they open this window;
                // clusteritemclickbounds resets it to "" for each new tap.
                if (Address != null) {
                    SpannableStringBuilder str = new SpannableStringBuilder("Address: " + Address);
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    addressTxt.setText(str);
                }

                if (clickedMarker.getDate() != null) {
                    // Each run of whitespace in the date becomes '/', and the time is passed
                    // through DateUtil.covertToCivilianTime before being appended after three
                    // spaces.
                    dateTxt.setText(clickedMarker.getDate().replaceAll("\\s+", "/") + "   " + DateUtil.covertToCivilianTime(clickedMarker.getTime()));
                }
                if (clickedMarker.getSpeed() != null) {
                    SpannableStringBuilder str = new SpannableStringBuilder("Speed: " + clickedMarker.getSpeed() + " mph");
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    speedTxt.setText(str);
                }
                if (clickedMarker.getEvent() != null) {
                    SpannableStringBuilder str = new SpannableStringBuilder("Event: " + clickedMarker.getEvent());
                    str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    eventTxt.setText(str);
                }
                // The direction getter is used without a null check, unlike the other fields.
                SpannableStringBuilder str = new SpannableStringBuilder("Direction: " + clickedMarker.getDirection());
                str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                directionTxt.setText(str);

                if (clickedMarker.getMileage() != null) {
                    SpannableStringBuilder mileageStr = new SpannableStringBuilder("Mileage: " + clickedMarker.getMileage() + " miles");
                    mileageStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mileageTxt.setText(mileageStr);
                }

                if (clickedMarker.getFuel() != null) {
                    SpannableStringBuilder fuelStr = new SpannableStringBuilder("Fuel: " + clickedMarker.getFuel() + " litres");
                    fuelStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fuelTxt.setText(fuelStr);
                }

                // The close icon hides the window of the current clickedMarker.
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Marker m = mRenderer.getMarker(clickedMarker);
                        m.hideInfoWindow();
                    }
                });
            }
            return view;
        }
    }

    /**
     * Turns a web geocoding response into the Address text and then opens the tapped point's info
     * window. If no usable address results, it hands over to getLocationAndroidGeocoder.
     */
    private class getLocationAddress extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            String output = null;

            try {
                // The request URL is taken from params[0]. Any failure leaves output null, which
                // onPostExecute treats as no address. The body is also stored in the fragment's
                // shared response field.
                response = CustomHttpClient.executeHttpPost(params[0]);
                output = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return output;
        }

        protected void onPostExecute(String response) {

            if (response != null) {
                if (response != "") {
                    try {
                        JSONObject jObject = new JSONObject(response);

                        // Only the first entry of "results" is used.
                        JSONArray results = jObject.getJSONArray("results");

                        if (results != null) {
                            if (results.length() > 0) {

                                JSONObject addressObj = results.getJSONObject(0);

                                String addressLine1 = addressObj.get("formatted_address").toString();

                                // When formatted_address is empty, the address is built from the
                                // long_name of each address component. Example: components with
                                // long names "A" and "B" give "A, B".
                                if (addressLine1 == null || addressLine1 == "") {
                                    String addressSegment = addressObj.get("address_components").toString();

                                    JSONArray j = new JSONArray(addressSegment);

                                    // One bad component is skipped on its own; the rest are still
                                    // joined.
                                    for (int i = 0; i < j.length(); i++) {
                                        String addSeg = "";
                                        JSONObject jobj = null;
                                        try {
                                            jobj = j.getJSONObject(i);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (jobj != null) {
                                            try {
                                                addSeg = jobj.get("long_name").toString();

                                                if (addSeg != null) {
                                                    // The first component is added without a separator
                                                    // and later ones are prefixed with ", ".
                                                    if (i == 0) {
                                                        addressLine1 = addressLine1 + addSeg;
                                                    } else {
                                                        addressLine1 = addressLine1 + ", " + addSeg;
                                                    }
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }

                                    if (addressLine1 != null) {
                                        if (addressLine1 != "") {
                                            Address = addressLine1;
                                        }
                                    }
                                } else {
                                    Address = addressLine1;
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            // With an address, the window opens now and getInfoContents reads Address. Without
            // one, the Android Geocoder is tried and that task opens the window in any case.
            if (Address != null && Address != "") {
                try {
                    Marker m = mRenderer.getMarker(clickedMarker);
                    if (m != null) {
                        m.showInfoWindow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //get location with android geocoder
                new getLocationAndroidGeocoder().execute();
            }
        }
    }

    /**
     * Reverse-geocodes the tapped point on the device and opens its info window. The window opens
     * even when no address is found, in which case the address line is left as it was.
     */
    public class getLocationAndroidGeocoder extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            String output = "";

            /**
             * Reverse geocoding is long-running and synchronous.
             * Wrap it in an AsyncTask to avoid blocking the UI thread.
             */
            if (thisContext != null) {
                // The coordinates are read from the arrays through clickedMarker's index, so they
                // match the tapped point.
                Geocoder geocoder = new Geocoder(thisContext);
                Address address_data = null;

                List<Address> addresses = null;

                try {
                    // get just a single address.
                    addresses = geocoder.getFromLocation(lat[clickedMarker.getIndex()], lng[clickedMarker.getIndex()], 1);
                } catch (IOException ioException) {
                    // Catch network or other I/O problems.
                    ioException.printStackTrace();
                }

                if (addresses != null && !addresses.isEmpty()) {
                    address_data = addresses.get(0);
                }

                // Use the first address line, or build one from locality, admin area and country code.
                if (address_data != null) {

                    // Example: with no first address line and locality "X", admin area "Y",
                    // country code "Z", the result is "X Y Z". Missing parts are dropped together
                    // with their separating space.
                    if (address_data.getAddressLine(0) == null) {
                        output += (address_data.getLocality() == null ? "" : address_data.getLocality() + " ");
                        output += (address_data.getAdminArea() == null ? "" : address_data.getAdminArea() + " ");
                        output += (address_data.getCountryCode() == null ? "" : address_data.getCountryCode());
                    } else {
                        output = address_data.getAddressLine(0);
                    }
                }

            }

            return output;
        }

        /**
         * Address is replaced only by a non-empty result; an empty lookup keeps the value set
         * before the lookup.
         */
        protected void onPostExecute(String response) {
            if (response != null) {
                if (response != "") {
                    Address = response;
                }
            }

            // The window shows whatever Address holds after this point.
            try {
                Marker m = mRenderer.getMarker(clickedMarker);
                if (m != null) {
                    m.showInfoWindow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends the track-history POST built by getTrackhistoryPoints and routes the reply: data goes
     * to plotPoints, a non-"true" status gives a "No data available" dialog, and empty, null or
     * unparsable replies give the sync-issue dialog.
     */
    public class getDataPoints extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the isDestroyed flag is checked before showing the dialog, not the activity
            // state.
            if (!isDestroyed) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    pdia = new ProgressDialog(getActivity());
                    pdia.setMessage("Please wait..");
                    pdia.setCancelable(false);
                    pdia.show();
                }
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String output = null;

            try {
                // params[0] is the full URL and params[1] the encoded body; any failure leaves
                // output null.
                response = CustomHttpClient.executeHttpPost(params[0], params[1]);

                output = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdia != null) {
                if (pdia.isShowing()) {
                    pdia.dismiss();
                    pdia = null;
                }
            }
            Boolean sync_fail = false;

            // An empty reply fails here. A null reply takes the else branch, where building the
            // JSONObject throws, so it also ends as sync_fail.
            if (result != null && result.equals("")) {
                sync_fail = true;
            } else {
                try {
                    JSONObject jObj = new JSONObject(result);

                    // The status must be the JSON string "true"; get returns the stored object, so
                    // a boolean true does not equal the string and leads to the "No data
                    // available" dialog.
                    if (jObj.get("status").equals("true")) {

                        JSONObject data = jObj.getJSONObject("data");

                        String trackdata = data.getString("trackhistorydata");

                        // An empty trackhistorydata is passed on as "", so plotPoints shows its
                        // "No data" dialog.
                        if (trackdata != null && !trackdata.equals("")) {
                            plotPoints(trackdata);
                        } else {
                            plotPoints("");
                        }
                    } else {
                        // Shown only when the activity is alive and not finishing.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                            builder.setTitle("No data available");
                            builder.setMessage("There is no data available for this date range.");
                            builder.setButton(DialogInterface.BUTTON_NEUTRAL,
                                    "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            builder.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sync_fail = true;
                }
            }


            // A sync failure adds its own dialog after the branch above has finished.
            if (sync_fail) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                    builder.setTitle("Data sync issue");
                    builder.setMessage("Please re-login and try again. If issue persists please contact customer support.");
                    builder.setButton(DialogInterface.BUTTON_POSITIVE,
                            "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    /**
     * Zooms the camera to fit every item of a tapped cluster, with 60 px padding, behind a
     * progress dialog.
     */
    public class BoundsCalculate extends AsyncTask<Cluster<MyItem>, Void, String> implements DialogInterface.OnCancelListener {
        LatLngBounds bounds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null && !getActivity().isFinishing()) {
                if (!isDestroyed) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        pdia = new ProgressDialog(getActivity());
                        pdia.setMessage("Please wait..");
                        pdia.setCancelable(false);
                        pdia.show();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(Cluster<MyItem>... params) {
            String output = null;
            LatLngBounds.Builder builder = LatLngBounds.builder();
            // Only params[0] is read; a cluster always has items, so build() has at least one
            // point.
            for (ClusterItem item : params[0].getItems()) {
                builder.include(item.getPosition());
            }

            // Stored in the task's field so onPostExecute, on the UI thread, can move the camera.
            bounds = builder.build();

            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdia != null) {
                if (pdia.isShowing()) {
                    pdia.dismiss();
                    pdia = null;
                }
            }

            try {
                // Camera moves must run on the UI thread, which is why they happen here and not in
                // doInBackground.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    /**
     * Zooms onto a single tapped point, remembers the previous view for restoring, and starts the
     * address lookup that ends by opening its info window.
     */
    public class clusteritemclickbounds extends AsyncTask<MyItem, Void, String> implements DialogInterface.OnCancelListener {
        LatLngBounds bounds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            p_bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(MyItem... params) {
            String output = null;
            LatLngBounds.Builder builder = LatLngBounds.builder();

            // Bounds around one point have no area; the camera is centred on that point.
            builder.include(params[0].getPosition());
            // Recorded here, before the address tasks run, because they and the info window
            // adapter read the tapped point from this static field.
            clickedMarker = params[0];

            this.bounds = builder.build();

            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            p_bar.setVisibility(View.GONE);

            // Captured before the camera moves, so closing the window can return to exactly this
            // view.
            initialbounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

            try {
                // Uses 100 px padding, the same as the restore calls in loadMap.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (getActivity() != null && !getActivity().isFinishing()) {

                if (Util.isNetworkAvailable(getActivity())) {

                    // Cleared first so an address from an earlier tap is never shown for this one.
                    // The lookup then either fills it or falls back to the device geocoder.
                    Address = "";
                    new getLocationAddress().execute();

                } else {
                    Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                }
            }
        }


        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

}
