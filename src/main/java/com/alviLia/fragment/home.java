/*
 * Shows the latest position of each driver on a Google map, fetched from the configured server,
 * with an info window for the driver the user taps. Once the map has loaded, or the restart icon
 * is tapped, currentlocation posts the stored authcode through getCurrentLocation. That task's
 * reply fills the static parallel arrays lat, lng, Name, Battery and LastRead and, when it lists
 * at least one driver, calls loadMap, which draws one marker per driver and fits the camera to
 * them. Tapping a marker records its index in current_ind and starts an address lookup: the web
 * geocoding service first, then the platform Geocoder as a fallback. The address text lands in the
 * static Address before the info window is shown, and the window adapter reads every field at
 * current_ind. The chosen map type, language flag and current screen are kept in the DataStore
 * shared preferences.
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
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.Pojo.PreferencePojo;
import com.alviLia.R;
import com.alviLia.activity.HomeActivity;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.PreferenceUtil;
import com.alviLia.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the map-ready and map-loaded callbacks itself, but the shown code never registers
 * this fragment as a callback; onViewCreated passes anonymous callbacks to getMapAsync and
 * setOnMapLoadedCallback instead.
 */
public class home extends Fragment implements  GoogleMap.OnMapLoadedCallback,OnMapReadyCallback {
    private static final String TAG = "Maps Acitivty";
    /**
     * Parallel per-driver arrays, indexed the same way as Name, Battery and LastRead and sized
     * num_drivers; being static, they outlive this fragment and are shared by every instance of
     * it.
     */
    public static Double[] lat, lng;
    public static String[] Name, Battery, LastRead;
    protected Location mLastLocation;
    /**
     * response holds the last raw reply of whichever async task ran last; authcode is the copy
     * read from preferences in onCreateView.
     */
    public static String response,authcode ="";
    /**
     * Driver count from the last successful reply; loadMap sizes marker_list with it.
     */
    public static int num_drivers;
    MapView mapView;
    public GoogleMap googleMap;
    /**
     * Markers indexed like lat and lng; a slot stays null where the coordinates were null or
     * adding the marker failed.
     */
    public Marker[] marker_list;
    public ImageView zoomplus,zoomminus;
    private LatLngBounds.Builder builder;
    /**
     * Bounds of every marker added by the last loadMap; the info window click handler reuses them
     * to refit the camera.
     */
    private LatLngBounds bounds;
    public Button rb_normal, rb_satellite, rb_hybrid;
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    /**
     * Only onDestroy sets this to true, and every other lifecycle callback resets it to false;
     * getCurrentLocation checks it before showing its dialog and before handling the reply.
     */
    private boolean isDestroyed = false;
    public View rootView;
    /**
     * Progress dialog created by getCurrentLocation.onPreExecute; onResume dismisses it and sets
     * it back to null.
     */
    private ProgressDialog pdia= null;
    /**
     * mLastShownInfoWindowMarker is set by the window adapter each time it fills contents;
     * current_marker is the marker last matched in the click handler.
     */
    public Marker mLastShownInfoWindowMarker,current_marker;
    /**
     * Text shown in the info window; loadAddress empties it before each lookup and the lookup
     * tasks fill it.
     */
    public static String Address= "";
    /**
     * Context captured in onAttach so the Geocoder fallback can use it on its background thread.
     */
    public Context thisContext;
    /**
     * Index of the driver whose info window is shown; the marker click handler sets it, and the
     * lookups and the adapter read it.
     */
    public static int current_ind;

    /**
     * Inflates the layout, records "home" as the current screen, labels the map-type buttons and
     * wires the restart icon to refetch locations. Language "0", which is also the default when
     * unset, picks the first string of each pair; any other value picks the _esp string.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.map_fragment, container, false);
        isDestroyed = false;
        rb_normal = (Button)rootView. findViewById(R.id.rb_normal);
        rb_satellite = (Button)rootView.findViewById(R.id.rb_satellite);
        rb_hybrid = (Button)rootView.findViewById(R.id.rb_hybrid);

        pref =this.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Commits only when curfile is not already "home", so a repeat visit writes nothing; the
        // map-ready callback reads curfile later to pick the selected button.
        if(pref.getString("curfile", "") == null || !HomeActivity.equalStrings((pref.getString("curfile", "")).toString(), "home")){
            editor.putString("curfile", "home");
            editor.commit();
        }
        // Cached in the static field; currentlocation reads the preference again rather than using
        // this copy.
        authcode = pref.getString("authcode", "") ;
         zoomminus=(ImageView)rootView.findViewById(R.id.zoomminus);
        zoomplus=(ImageView)rootView.findViewById(R.id.zoomplus);

        rb_normal.setText((pref.getString("language", "0").equals("0") ? R.string.standard_view: R.string.standard_view_esp));
        rb_satellite.setText((pref.getString("language", "0").equals("0") ? R.string.satellite_view: R.string.satellite_view_esp));
        rb_hybrid.setText((pref.getString("language", "0").equals("0") ? R.string.hybrid_view: R.string.hybrid_view_esp));
        ImageView restart = (ImageView) rootView.findViewById(R.id.restart);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An open info window is hidden before the refetch, because loadMap clears the map
                // and replaces every marker.
                if(mLastShownInfoWindowMarker != null && mLastShownInfoWindowMarker.isInfoWindowShown()){
                    mLastShownInfoWindowMarker.hideInfoWindow();
                }
                // getActivity is null once the fragment is detached, and isNetworkAvailable needs
                // an activity, so the tap does nothing then.
                if(getActivity() !=null) {
                    if (Util.isNetworkAvailable(getActivity())) {
                        currentlocation();
                    } else {
                        Toast.makeText(getContext(), getString((pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp)), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
       return rootView;
    }

    /**
     * Builds a POST body from the operation name and stored authcode, then runs getCurrentLocation
     * with the URL as params[0] and the body as params[1]. The base address comes from the
     * currentServer preference and must pass Util.isValidUrl against the R.array.url list;
     * otherwise a toast is shown and the app restarts at SplashScreen.
     */
    public void currentlocation(){
        String urlString = "";
        String ip = pref.getString("currentServer", "");
        if (Util.isValidUrl(ip, getResources().getStringArray(R.array.url))) {
            urlString = ip + getString(R.string.current_location_url);
            ArrayList<Pair> nameValuePairs = new ArrayList<Pair>();
            nameValuePairs.add(new Pair("operation", "currentlocation"));
            nameValuePairs.add(new Pair("authcode", pref.getString("authcode", "")));
            String data = CreatePostString.createPostString(nameValuePairs);
            new home.getCurrentLocation().execute(urlString, data);

        } else {
            Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp), Toast.LENGTH_SHORT).show();

            Intent errorActivity = new Intent(getActivity(),SplashScreen.class);
            // NEW_TASK together with CLEAR_TASK drops the activities already on the stack, so Back
            // cannot return to this screen after the restart.
            errorActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(errorActivity);
        }
    }

    /**
     * Forwards creation to the MapView, initializes the Maps library and requests the map
     * asynchronously. The ready callback applies the saved map type, wires the three type buttons
     * and registers the map-loaded callback that triggers the first fetch. The zoom icons are
     * wired here too, but they act only once googleMap has been set.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isDestroyed = false;
        mapView = (MapView)rootView.findViewById(R.id.mapView);
        try {
            // A MapView must receive the host's lifecycle calls in order, onCreate before
            // onResume, for it to render; failures here are only logged.
            if (mapView != null) {
                try {
                    mapView.onCreate(savedInstanceState);
                }
                catch (Exception e){
                    e.printStackTrace();
                    Log.d(TAG, "Resource not found exception");
                }
            }
            mapView.onResume();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            // Initializes the Maps library so factory classes such as BitmapDescriptorFactory and
            // CameraUpdateFactory can be used by loadMap and the zoom handlers.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        }
        catch (Exception e){
            e.printStackTrace();
        }
         mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                // The saved mapSelect value picks the map type; a missing or unknown value falls
                // to Normal and is written back, so afterwards the preference holds one of the
                // three names.
                switch (pref.getString("mapSelect", "")) {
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
                // Selects the button for the saved type when curfile is "home", and the Normal
                // button otherwise.
                if(HomeActivity.equalStrings((pref.getString("curfile", "")).toString(), "home")) {
                    if (HomeActivity.equalStrings((pref.getString("mapSelect", "")).toString(), "Normal")) {
                        rb_normal.setSelected(true);
                    }else if(HomeActivity.equalStrings((pref.getString("mapSelect", "")).toString(), "Satellite")){
                        rb_satellite.setSelected(true);
                    }else if(HomeActivity.equalStrings((pref.getString("mapSelect", "")).toString(), "Hybrid")){
                        rb_hybrid.setSelected(true);
                    }else
                        rb_normal.setSelected(true);
                }else
                    rb_normal.setSelected(true);
                // Touch listeners fire on every touch event (down, move, up), and each one
                // reapplies the type and commits. Returning true consumes the event, so no click
                // is generated.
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
                    public boolean onTouch(View v, MotionEvent event) {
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
                    public boolean onTouch(View v, MotionEvent event) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        rb_hybrid.setSelected(true);
                        rb_normal.setSelected(false);
                        rb_satellite.setSelected(false);
                        editor.putString("mapSelect", "Hybrid");
                        editor.commit();
                        return true;
                    }
                });
                // Registered only after the map is ready, so the first fetch starts once the tiles
                // have loaded and loadMap then finds googleMap set.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if(getActivity() !=null) {
                            if (Util.isNetworkAvailable(getActivity())) {
                                currentlocation();
                            } else {
                                Toast.makeText(getContext(), getString((pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp)), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });

            }
        });
         zoomplus.setOnClickListener(new android.view.View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if(googleMap!=null) {
                     // Zooms one level in around the current target; for example, zoom 12.0
                     // becomes 13.0 with the same centre.
                     float currentZoomLevel = googleMap.getCameraPosition().zoom + 1;
                     LatLng center = googleMap.getCameraPosition().target;
                     Double latitude = center.latitude;
                     Double longitude = center.longitude;
                     googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), currentZoomLevel));
                 }
             }
         });

         zoomminus.setOnClickListener(new android.view.View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if(googleMap!=null) {
                     // Zooms one level out around the current target; the map clamps the zoom to
                     // its allowed range.
                     float currentZoomLevel = googleMap.getCameraPosition().zoom - 1;
                     LatLng center = googleMap.getCameraPosition().target;
                     Double latitude = center.latitude;
                     Double longitude = center.longitude;
                     googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), currentZoomLevel));
                 }
             }
         });

    }

    /**
     * Redraws the driver markers from the static arrays onto a cleared map and fits the camera to
     * them. It needs googleMap set, or it asks the user to leave and return. All five arrays must
     * be assigned (isDataPresent), or a data sync dialog appears; lat and lng must be non-empty,
     * or a no-data dialog appears. It also installs the info window adapter and the marker and
     * info window click handlers, which read the same arrays later.
     */
    public void loadMap(){
        if (googleMap==null) {
            if (!getActivity().isFinishing()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Google map required full reload. Navigate to a different page and come back to this page ");

                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }else{
            // Clearing removes the previous markers and info windows, so each reply is drawn from
            // scratch.
            googleMap.clear();
           if(isDataPresent()) {
                if ((lat.length > 0) && (lng.length > 0)) {
                    // getCurrentLocation sets num_drivers together with the lat and lng lengths,
                    // so indices 0 to num_drivers-1 are valid in every array.
                    marker_list = new Marker[num_drivers];
                    builder = new LatLngBounds.Builder();
                    boolean locationsAdded = false;// if any of the markers are added to build the bounds
                    if (marker_list != null) {
                        for (int i = 0; i < marker_list.length; i++) {
                            try {
                                // A null coordinate leaves its slot null, and an exception for one
                                // driver is caught so the other markers are still drawn.
                                if ((lat[i] != null) && (lng[i] != null)) {
                                    marker_list[i] = googleMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(lat[i], lng[i]))
                                            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("mapiconblue", 90, 90))));
                                    if (marker_list[i] != null) {
                                        builder.include(marker_list[i].getPosition());
                                        locationsAdded = true;
                                    } else
                                        Log.w(TAG, "marker_list is null at index " + i);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else
                        Log.w(TAG, "marker_list is null");

                    // Bounds are built only if at least one marker was included, because
                    // LatLngBounds.Builder.build throws IllegalStateException when it has no
                    // points.
                    if (locationsAdded) {
                        bounds = builder.build();
                        // Fits every marker with 200 pixels of padding. A single driver, or
                        // drivers close together, can make this zoom in very far. When the result
                        // exceeds 15, the camera moves to the mean position at zoom 15; for
                        // example, drivers at (10.0, 20.0) and (10.2, 20.4) give (10.1, 20.2).
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                        if (googleMap.getCameraPosition().zoom > 15) {
                            Double avglat = 0.0, avglng = 0.0, sumlat = 0.0, sumlng = 0.0;
                            for (int k = 0; k < lat.length; k++) {
                                sumlat = sumlat + lat[k];
                                sumlng = sumlng + lng[k];
                            }
                            avglat = sumlat / lat.length;
                            avglng = sumlng / lng.length;
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(avglat, avglng), 15));
                        }
                    }

                    // The adapter fills the window from the arrays at current_ind, not from the
                    // marker it is given, so current_ind must be set before any window is shown.
                    googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            // Finds the tapped driver by comparing exact coordinates with each
                            // marker; if two drivers share a position, the lower index wins. A
                            // one-point bounds fit zooms as far as the map allows, so when that
                            // exceeds 15 the camera is set to zoom 13 at the marker. Returning
                            // true stops the map's default centring and info window, which the
                            // address lookup shows once Address is ready.
                            for (int ind = 0; ind < marker_list.length; ind++) {
                                if (marker_list[ind] != null) {
                                    if ((marker_list[ind].getPosition().latitude == marker.getPosition().latitude) && (marker_list[ind].getPosition().longitude == marker.getPosition().longitude)) {
                                        current_marker = marker;
                                        current_ind = ind;
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(marker.getPosition());
                                        LatLngBounds bounds = builder.build();
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                                        if (googleMap.getCameraPosition().zoom > 15) {
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 13));
                                        }
                                        break;
                                    }
                                } else
                                    Log.w(TAG, "marker_list is null at index " + ind);
                            }
                            // Runs after the loop whether or not an index matched, in which case
                            // current_ind keeps its previous value.
                            loadAddress();
                            return true;
                        }
                    });
                    // Clicking an open info window hides it and refits the camera to the bounds
                    // from the last loadMap, applying the same zoom-15 mean-position rule as
                    // loadMap.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {

                            if (mLastShownInfoWindowMarker != null && mLastShownInfoWindowMarker.isInfoWindowShown()) {
                                mLastShownInfoWindowMarker.hideInfoWindow();
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                                if (googleMap.getCameraPosition().zoom > 15) {
                                    Double avglat = 0.0, avglng = 0.0, sumlat = 0.0, sumlng = 0.0;
                                    for (int k = 0; k < lat.length; k++) {
                                        sumlat = sumlat + lat[k];
                                        sumlng = sumlng + lng[k];
                                    }
                                    avglat = sumlat / lat.length;
                                    avglng = sumlng / lng.length;
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(avglat, avglng), 15));
                                }
                            }
                        }
                    });
                } else {
                    // Empty coordinate arrays mean the last reply listed no drivers.
                    if(getActivity() !=null && !getActivity().isFinishing()) {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                        dlgAlert.setMessage("No data currently available");

                        dlgAlert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = dlgAlert.create();
                        alert.show();
                    }
                }
            }else{
               // The arrays are unassigned when no successful reply has been parsed since the
               // process started, because they are static.
               if(getActivity() !=null && !getActivity().isFinishing()) {
                   final androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                   alert.setTitle("Data sync issue");
                   alert.setMessage("Please re-login and try again. If issue persists please contact customer support.");
                   alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                   });
                   alert.show();
               }
           }
      }
    }

    /**
     * Empties Address, so text from a previously tapped driver cannot appear, then starts a web
     * reverse-geocoding request for the coordinates at current_ind; getGeocodeAddress handles the
     * reply and the platform Geocoder fallback.
     */
    public void loadAddress(){
        if(getActivity() !=null) {
            if (Util.isNetworkAvailable(getActivity())) {
                Address = "";
                String urlString = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + Double.toString(lat[current_ind]) + "," + Double.toString(lng[current_ind]) + "2131820696";
                new getGeocodeAddress().execute(urlString);
            } else {
                Toast.makeText(getContext(), getString((pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves the drawable by name at run time through getIdentifier and decodes it. It returns a
     * copy scaled to width by height, or the unscaled bitmap if scaling throws, or null when
     * decoding yields no bitmap. A filter value of false scales without bilinear filtering.
     */
    public Bitmap resizeMapIcons(String iconName,int width, int height){
        Bitmap imageBitmap  = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        if(imageBitmap != null) {
            try{
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
                return resizedBitmap;
           }
           catch (Exception e){
               e.printStackTrace();
           }
        }
       return imageBitmap;
   }

    /**
     * True only when all five static arrays have been assigned; their lengths are not checked
     * here, and loadMap tests the lat and lng lengths separately.
     */
    public Boolean isDataPresent(){
        Boolean isDataPresent = false;
        if(lat!=null && lng !=null && Name!=null && Battery!=null && LastRead!=null){
           isDataPresent = true;
        }
        return isDataPresent;
    }
    /**
     * MapView needs the host's saved state forwarded so it can restore itself.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if(mapView!=null)
                mapView.onSaveInstanceState(outState);
            else
                Log.w(TAG, "MapView is null");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the Geocoder fallback, which runs off the main thread.
        thisContext = context;
    }
    /**
     * Resumes the MapView, then dismisses and drops any progress dialog left from an earlier
     * fetch, so pdia is null before the next onPreExecute.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if(mapView!=null)
                mapView.onResume();
            else
                Log.w(TAG, "MapView is null");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if(pdia !=null && pdia.isShowing())
            pdia.dismiss();
        pdia = null;
        isDestroyed = false;
    }
    /**
     * Pauses the MapView; the flag stays false because only onDestroy marks the fragment
     * destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if(mapView!=null)
                mapView.onPause();
            else
                Log.w(TAG, "MapView is null");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        isDestroyed = false;
    }
    /**
     * The flag is set and the dialog dismissed before super.onDestroy, so a fetch that finishes
     * afterwards skips its UI work and no dialog window outlives the fragment.
     */
    @Override
    public void onDestroy() {
        isDestroyed = true;
        dismissProgressDialog();
        super.onDestroy();
        try {
            if(mapView!=null)
                mapView.onDestroy();
            else
                Log.w(TAG, "MapView is null");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * onStart and onStop only reset the destroyed flag.
     */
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
    /**
     * Passes the low-memory signal to the MapView so it can release cached data.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if(mapView!=null)
                mapView.onLowMemory();
            else
                Log.w(TAG, "MapView is null");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Only dismisses; pdia keeps its reference until onResume sets it to null.
     */
    private void dismissProgressDialog(){
        if(pdia !=null && pdia.isShowing()) pdia.dismiss();
    }
    /**
     * Only stores the map; the setup runs in the anonymous callback passed to getMapAsync in
     * onViewCreated.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;
    }
    /**
     * Same fetch as the map-loaded callback registered in onViewCreated, with the same network
     * check.
     */
    @Override
    public void onMapLoaded() {
        if(getActivity() !=null) {
            if (Util.isNetworkAvailable(getActivity())) {
                currentlocation();
            } else {
                Toast.makeText(getContext(), getString((pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp)), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches the web geocoding JSON in the background, then derives an address or falls back to
     * the platform Geocoder.
     */
    private class getGeocodeAddress extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Any exception during the request leaves the result null, which onPostExecute treats
            // as no address.
            String finalresult = null;
            try {
                response = CustomHttpClient.executeHttpPost(params[0]);
                finalresult = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return finalresult;
        }

        @Override
        protected void onPostExecute(String result) {
            // Takes formatted_address from the first result. If that is empty, it joins the
            // long_name of each address_components entry with ", ", so components "Main St" and
            // "Springfield" give "Main St, Springfield". A missing key throws JSONException, which
            // is caught, and the fallback lookup runs.
            if (result != null && result != "") {
                try {
                    JSONObject jresultobj = new JSONObject(result);
                    JSONArray jresult = jresultobj.getJSONArray("results");
                    if (jresult != null && jresult.length() > 0) {
                        JSONObject obj = jresult.getJSONObject(0);

                        String address = obj.get("formatted_address").toString();
                        if (address != null && !address.isEmpty()) {
                            Address = address;
                        } else {
                            String addresscomp = obj.get("address_components").toString();
                            // The components value is turned back into text and reparsed as a
                            // JSONArray before it is walked.
                            JSONArray jaddcomparr = new JSONArray(addresscomp);
                            for(int a= 0;a<jaddcomparr.length();a++){
                                try{
                                    JSONObject jobj  =  jaddcomparr.getJSONObject(a);
                                    if(jobj != null){
                                        try{
                                            String add = jobj.get("long_name").toString();
                                            if(add != null){
                                                // The first component gets no leading separator;
                                                // entries that fail to parse are skipped one by one.
                                                if(a==0){
                                                    address  = address + add;
                                                }else{
                                                    address  = address + ", "+ add;
                                                }
                                            }
                                        }catch (Exception e){e.printStackTrace();}
                                    }
                                }catch (Exception e){e.printStackTrace();}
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
            // With an address in hand the window opens on the tapped marker, or on
            // marker_list[current_ind] if none was recorded; otherwise the platform Geocoder is
            // tried.
            if (Address != null && Address != "") {
                if (current_marker != null)
                    current_marker.showInfoWindow();
                else
                    marker_list[current_ind].showInfoWindow();
            }else
                new getLocationAndroidGeocoder().execute();
        }
    }

    private class getLocationAndroidGeocoder extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String finalresult = "";
            if(thisContext!=null) {
                Geocoder gcd = new Geocoder(thisContext);
                List<Address> addresses = null;
                try {
                    addresses = gcd.getFromLocation(lat[current_ind], lng[current_ind],
                            1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Address address = null;
                if (addresses != null && !addresses.isEmpty())
                    address = addresses.get(0);

                if (address != null) {
                    if (address.getAddressLine(0) == null) {
                        finalresult = finalresult + ((address.getLocality() == null) ? "" : address.getLocality() + " ") + ((address.getAdminArea() == null) ? "" : address.getAdminArea() + " ") + ((address.getCountryCode() == null) ? "" : address.getCountryCode());
                    } else
                        finalresult = address.getAddressLine(0);
                }
            }
            return finalresult;
        }

        /**
         * The info window opens even when no address was found; the adapter then shows whatever
         * Address holds, which loadAddress left empty.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null && result != "") {
               Address = result;
            }
            if (current_marker != null)
                current_marker.showInfoWindow();
            else
                marker_list[current_ind].showInfoWindow();
        }
    }

    /**
     * Posts the request body to the server, turns a successful reply into the static driver arrays
     * and calls loadMap. Every failure path ends in a dialog. The whole reply is ignored once the
     * fragment has been destroyed.
     */
    public class getCurrentLocation extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created only while the fragment is alive and on SDK levels
            // above KITKAT. Otherwise pdia stays null and onPostExecute skips the dismissal.
            if (!isDestroyed) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    pdia = new ProgressDialog(getContext());
                    pdia.setMessage("Fetching data..");
                    pdia.setCancelable(false);
                    pdia.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Any exception during the post leaves the result null, which onPostExecute handles as
            // a failed reply.
            String finalresult = null;
            try {
                response = CustomHttpClient.executeHttpPost(params[0],params[1]);
                finalresult = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return finalresult;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first, even when the fragment was destroyed
            // meanwhile.
            if(pdia !=null && pdia.isShowing())
                dismissProgressDialog();
            // After onDestroy the reply is dropped, so no dialog is shown on a finishing activity
            // and the arrays keep their old contents.
            if(!isDestroyed) {
                Boolean isNoDriver = false;
                response = result;
                if (response != null && response != "") {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // Success needs status to equal the string "true"; any other value counts
                        // as fail, and a missing status key throws into the catch below, ending in
                        // the data sync dialog.
                        String status = jObject.get("status").equals("true") ? "success" : "fail";
                        if (status.equals("success")) {
                            JSONObject dataobject = jObject.getJSONObject("data");
                            JSONArray japp = dataobject.getJSONArray("driverdata");
                            // All five arrays are replaced together and sized num_drivers so their
                            // indices line up. A parse error partway through leaves the later
                            // entries null and the catch marks the reply as failed.
                            num_drivers = japp.length();
                            Name = new String[num_drivers];
                            lat = new Double[num_drivers];
                            lng = new Double[num_drivers];
                            LastRead = new String[num_drivers];
                            Battery = new String[num_drivers];
                            JSONObject jobj;
                            for (int i = 0; i < num_drivers; i++) {
                                jobj = japp.getJSONObject(i);
                                Name[i] = jobj.get("drivername").toString();
                                lat[i] = Double.parseDouble(jobj.get("lat").toString());
                                // Longitude arrives under the key "long"; a value that is not a
                                // number throws NumberFormatException into the same catch.
                                lng[i] = Double.parseDouble(jobj.get("long").toString());
                                LastRead[i] = jobj.get("active").toString();
                                Battery[i] = jobj.get("batterylevel").toString();
                            }
                        } else {
                            // A non-success status shows a dialog whose OK clears the stored login
                            // data through PreferenceUtil and restarts at SplashScreen with the
                            // task cleared.
                            if (!getActivity().isFinishing()) {
                                final androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                                alert.setTitle("No data");
                                alert.setMessage("There is no data available currently.");
                                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // This local pref shadows the fragment's
                                            // SharedPreferences field; the flags and permissions
                                            // are set to "0" and the credentials and authcode are
                                            // emptied.
                                            PreferencePojo pref = new PreferencePojo();
                                            pref.setFlag("0");
                                            pref.setIsParent("0");
                                            pref.setUsername("");
                                            pref.setPassword("");
                                            pref.setAuthcode("");
                                            pref.setReportpermission("0");
                                            pref.setScorepermission("0");
                                            pref.setTrackpermission("0");
                                            PreferenceUtil.setPreference(pref);
                                            dialog.dismiss();
                                            Intent errorActivity = new Intent(getActivity(),SplashScreen.class);
                                            errorActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(errorActivity);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                alert.show();
                            }
                            // The driver checks below are for a successful reply only.
                            return;
                        }
                    } catch (Exception e) {
                        isNoDriver = true;
                        e.printStackTrace();
                    }
                } else
                    isNoDriver = true;
                // Reached for a null reply or for any exception while parsing, such as invalid
                // JSON or a missing key.
                if (isNoDriver) {
                    if (!getActivity().isFinishing()) {
                        final androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                        alert.setTitle("Data sync issue");
                        alert.setMessage("Please re-login and try again. If issue persists please contact customer support.");
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                } else {
                    // With zero drivers loadMap is not called, so the map keeps whatever markers
                    // the previous loadMap drew.
                    if (num_drivers == 0) {
                        if (!getActivity().isFinishing()) {
                            final androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).create();
                            alert.setTitle("No data");
                            alert.setMessage("No data currently available for this account");
                            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                    } else
                       loadMap();
                }
            }
        }
        /**
         * cancel(true) interrupts doInBackground, and onCancelled then runs instead of
         * onPostExecute.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }
    }

    /**
     * Inflates a single window view when the adapter is created, which needs the activity attached
     * at that moment, and refills it for each marker shown. Because getInfoWindow returns null,
     * the map draws its default frame around the view returned by getInfoContents.
     */
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        View windowView = getActivity().getLayoutInflater().inflate(R.layout.windowlayout, null);

        @Override
        public View getInfoContents(final Marker marker) {
                TextView lastReadtv = (TextView) windowView.findViewById(R.id.tv_lastread);
                TextView batterytv = (TextView) windowView.findViewById(R.id.tv_battery);
                TextView addresstv = (TextView) windowView.findViewById(R.id.tv_address);
                TextView nametv = (TextView) windowView.findViewById(R.id.tv_name);
                ImageView xCloseView = (ImageView) windowView.findViewById(R.id.tv_close);
                ImageView batteryImageView = (ImageView) windowView.findViewById(R.id.battery_level);
                // Recorded so the restart icon and the info window click handler can find and hide
                // the open window.
                mLastShownInfoWindowMarker = marker;
                xCloseView.setOnClickListener(new View.OnClickListener() {
                    @Override

                    public void onClick(View v) {
                        marker.hideInfoWindow();
                    }
                });
            // Fields are read at current_ind, which the marker click handler sets before either
            // lookup opens the window.
            if (Name[current_ind] != null)
                nametv.setText(Name[current_ind]);
            else
                Log.w(TAG, "Name value null for index" + current_ind);

            if (LastRead[current_ind] != null)
                lastReadtv.setText(LastRead[current_ind]);
            else
                Log.w(TAG, "LastRead value null for index" + current_ind);

            // getResources needs the fragment attached, so the battery icon and address are filled
            // only while it is added.
            if(isAdded()) {
                // The percentage gets a "%" suffix, and the icon comes from bands: exactly 0 gives
                // battery0, below 17 battery1, below 34 battery2, below 51 battery3, below 68
                // battery4, below 85 battery5, below 97 battery6, and 97 or more battery7. For
                // example, "50" falls in 34 to 51 and shows battery3. Negative values reach the
                // final else and show battery4.
                if(Battery[current_ind] !=null) {
                    batterytv.setText(Battery[current_ind] + "%");
                    if (Double.parseDouble(Battery[current_ind]) == 0)
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery0, null));
                    else if ((Double.parseDouble(Battery[current_ind]) >= 0) && (Double.parseDouble(Battery[current_ind]) < 17))
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery1, null));
                    else if ((Double.parseDouble(Battery[current_ind]) >= 17) && (Double.parseDouble(Battery[current_ind]) < 34))
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery2, null));
                    else if ((Double.parseDouble(Battery[current_ind]) >= 34) && (Double.parseDouble(Battery[current_ind]) < 51))
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery3, null));
                    else if ((Double.parseDouble(Battery[current_ind]) >= 51) && (Double.parseDouble(Battery[current_ind]) < 68))
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery4, null));
                    else if ((Double.parseDouble(Battery[current_ind]) >= 68) && (Double.parseDouble(Battery[current_ind]) < 85))
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery5, null));
                    else if ((Double.parseDouble(Battery[current_ind]) >= 85) && (Double.parseDouble(Battery[current_ind]) < 97))
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery6, null));
                    else if ((Double.parseDouble(Battery[current_ind]) >= 97))
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery7, null));
                    else
                        batteryImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.battery4, null));
                }else
                    Log.w(TAG, "Battery value null for index" + current_ind);

                // Address holds the text the lookup tasks stored just before opening this window.
                if (Address != null)
                    addresstv.setText(Address);
                else
                    Log.w(TAG, "Address null for index" + current_ind);
            }
            return windowView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
