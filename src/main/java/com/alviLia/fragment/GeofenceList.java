/*
 * Shows the user's geofences as a list, with buttons that switch to the map view, open the create
 * screen or go back. onCreateView empties four static parallel lists, binds them to a
 * GeofenceListAdapter and, when the network is up, calls getGeofenceList. That call posts the
 * stored authcode and runs a background task; on success the parsed GeofencePojo list is copied
 * row by row into the lists through displayGeofenceList and setNewLayout. deleteGeofence posts an
 * id, and a true status empties the lists and fetches again. All of this shares static state
 * (context, preferences, lists, adapter, progress dialog), so the static methods need onCreateView
 * to have run first.
 */
package com.alviLia.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.GeofenceListAdapter;
import com.alviLia.Pojo.GeofencePojo;
import com.alviLia.R;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.ConvertUtil;
import com.alviLia.util.Util;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
geofence list, with a switch to the map view
 */

public class GeofenceList extends Fragment {
    View rootView;
    public static String TAG = "Geofence List";
    /**
     * Static so the static methods and tasks can show toasts and dialogs and start activities;
     * both stay null until onCreateView sets them.
     */
    public static Context context, activity_context;
    /**
     * The "DataStore" preferences supply currentServer, authcode, language and currentFragment to
     * every method here.
     */
    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;
    MapView mapView;
    public Button list_view, map_view;
    public TextView addGeofence;
    /**
     * Static so setNewLayout and the delete task can notify it; it reads the four lists below by
     * reference, so edits show after notifyDataSetChanged.
     */
    public static GeofenceListAdapter Adapter;
    public static RecyclerView Alert_recycler_View;
    /**
     * GeofenceId, Notes, Radius and Delete are parallel lists: index i in each describes the same
     * row, so they must always grow and shrink together.
     */
    public static ArrayList<Integer> GeofenceId=new ArrayList<>();
    public static ArrayList<String> Notes=new ArrayList<>();
    public static ArrayList<String> Radius=new ArrayList<>();
    public static ArrayList<Integer> Delete=new ArrayList<>();
    /**
     * Replaced by a new list on each successful parse, then copied into the row lists by
     * displayGeofenceList.
     */
    public static ArrayList<GeofencePojo> geofencePojoList;
    private static ProgressDialog pdia;
    /**
     * Last raw server reply, written by both tasks' background threads and again in onPostExecute.
     */
    public static String response = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.geofence_list, container, false);
        addGeofence = (TextView) rootView.findViewById(R.id.add_geofence);
        map_view = (Button) rootView.findViewById(R.id.map_view);
        list_view = (Button) rootView.findViewById(R.id.list_view);
        geofencePojoList = new ArrayList<GeofencePojo>();
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        context = getContext();
        activity_context = getActivity();

        // The lists are static and outlive this fragment, so they are emptied before the new
        // adapter binds them; otherwise rows from an earlier visit would show.
        GeofenceId.clear();
        Notes.clear();
        Radius.clear();
        Delete.clear();

        ImageView back = (ImageView) rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyFirstEnhancements fragment_enhancement = new FamilyFirstEnhancements();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // The value is committed first, so the tag read back on the next line comes out as
                // "familyfirst", not the "location" default.
                editor.putString("currentFragment","familyfirst");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, fragment_enhancement, pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        Button back2 = (Button) rootView.findViewById(R.id.back_btn);
        back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyFirstEnhancements fragment_location = new FamilyFirstEnhancements();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment","familyfirst");
                editor.commit();
                // This button uses the fixed tag "location", while the image button above uses the
                // stored value "familyfirst".
                fragmentTransaction.replace(R.id.frame, fragment_location, "location");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        // Marks the list tab as the current one; the map button replaces this fragment instead of
        // toggling.
        list_view.setSelected(true);

        map_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayGeofence fragment_geofence = new DisplayGeofence();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment","familyfirst");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, fragment_geofence, "location");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        addGeofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateGeofence fragment_geofence = new CreateGeofence();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Only the add path stores "geofences"; the other buttons store "familyfirst".
                editor.putString("currentFragment","geofences");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, fragment_geofence, "location");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        Alert_recycler_View = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The adapter is built on the same static lists that setNewLayout fills later, so rows
        // added after this point appear without rebinding.
        Adapter = new GeofenceListAdapter(GeofenceId, Notes, Radius, Delete);
        Alert_recycler_View.setAdapter(Adapter);
        Alert_recycler_View.setHasFixedSize(true);
        Alert_recycler_View.setLayoutManager(new LinearLayoutManager(getActivity()));

        if(getActivity() != null) {
            // Without a network no fetch is made; language "0" picks the default message, any
            // other value the _esp variant.
            if (Util.isNetworkAvailable(getActivity())) {
                getGeofenceList();
            } else {
                String connectivity = pref.getString("language", "0").equals("0") ?
                        getString(R.string.internet_connectivity_check) : getString(R.string.internet_connectivity_check_esp);
                Toast.makeText(getContext(), connectivity, Toast.LENGTH_SHORT).show();
            }
        }
        return rootView;
    }

    /**
     * Posts only if Util.isValidUrl accepts the stored server against the R.array.url entries;
     * otherwise it shows a toast and restarts at SplashScreen in a new, cleared task. It reads the
     * static pref and context, so it must run after onCreateView.
     */
    public static void getGeofenceList() {
        String serverURI = pref.getString("currentServer", "");
        boolean serverURI_status = Util.isValidUrl(serverURI,context.getResources().getStringArray(R.array.url));
        if (serverURI_status) {
            String url = serverURI + context.getString(R.string.get_geofence_list_url);

            // The POST body is built from two pairs, operation=getgeofence and the stored
            // authcode.
            ArrayList<Pair> list = new ArrayList<>();
            list.add(new Pair("operation", "getgeofence"));
            list.add(new Pair("authcode", pref.getString("authcode", "")));

            String param = CreatePostString.createPostString(list);
            // The request runs off the main thread, and parsing and display happen in the task's
            // onPostExecute.
            new getGeofenceList().execute(url, param);
        } else {
            String serverConnectionIssue = pref.getString("language", "0").equals("0") ?
                    context.getString(R.string.server_connection_issue) : context.getString(R.string.server_connection_issue_esp);
            Toast.makeText(context, serverConnectionIssue, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity_context.startActivity(intent);
        }
    }

    /**
     * Shares its name with the static method above; the new expression in that method creates this
     * class.
     */
    public static class getGeofenceList extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener{

        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is a static field shared with deleteGeofenceTask. It cannot be
            // cancelled by the user, so it stays up until onPostExecute dismisses it. A dialog
            // still showing from an earlier task is closed before the field is reused.
            dismissProgressDialog();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Fetching data..");
            pdia.setCancelable(false);
            pdia.show();
        }
        @Override
        protected String doInBackground(String... params) {
            // Any exception leaves result null, which onPostExecute treats as a failure and
            // answers with the error dialog.
            String result=null;

            try {
                response = CustomHttpClient.executeHttpPost(params[0], params[1]);
                result = response.toString();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            boolean error = false;
            if (pdia != null && pdia.isShowing()) {
                dismissProgressDialog();
            }
            // Any reply that is not valid JSON, including an empty one, ends in the outer catch
            // below and sets error.
            if ((result!= null) && (result !="")) {
                response = result;
                int id;
                double latInner, lngInner, latOuter, lngOuter, radius;
                String note;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // status must be the string "true"; a JSON boolean true is not equal to that
                    // string and takes the error path. The delete task uses getBoolean, which
                    // accepts both forms.
                    if (jsonObject.get("status").equals("true")) {
                        if (jsonObject.get("message").equals("success")) {
                            if ((jsonObject.get("data") != null) && (!jsonObject.get("data").equals(""))) {
                                // data must be an object that holds a geofenceData array;
                                // getJSONObject and getJSONArray throw otherwise, which lands in
                                // the outer catch.
                                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("geofenceData");
                                if ( (jsonArray != null) && (!jsonArray.equals("")) ) {
                                    geofencePojoList = new ArrayList<GeofencePojo>();
                                    // Each element is parsed on its own, so one bad entry does not
                                    // stop the rest from being added. Still, one failure sets
                                    // error, and then nothing is displayed and the error dialog
                                    // shows instead.
                                    for (int len = 0; len < jsonArray.length(); len++) {
                                        try {
                                            GeofencePojo geofencePojo = new GeofencePojo();
                                            JSONObject jsonObject1 = jsonArray.getJSONObject(len);
                                            if(jsonObject1 != null){
                                                // Coordinates and radius arrive as strings; a
                                                // non-numeric value throws NumberFormatException,
                                                // which the per-element catch handles.
                                                latInner = Double.parseDouble(jsonObject1.getString("geoLat"));
                                                lngInner = Double.parseDouble(jsonObject1.getString("geoLong"));
                                                latOuter = Double.parseDouble(jsonObject1.getString("geoLat1"));
                                                lngOuter = Double.parseDouble(jsonObject1.getString("geoLong1"));
                                                radius = Double.parseDouble(jsonObject1.getString("radius"));
                                                // The converted radius is rounded up, for example
                                                // 152.4 becomes 153.0, which displayGeofenceList
                                                // later shows as "Radius: 153".
                                                radius = Math.ceil(ConvertUtil.getMetres(radius));
                                                note = jsonObject1.getString("geoAddress");
                                                id = jsonObject1.getInt("id");
                                                geofencePojo.setLatInner(latInner);
                                                geofencePojo.setLngInner(lngInner);
                                                geofencePojo.setLatOuter(latOuter);
                                                geofencePojo.setLngOuter(lngOuter);
                                                geofencePojo.setRadius(radius);
                                                geofencePojo.setNotes(note);
                                                geofencePojo.setId(id);
                                                geofencePojoList.add(geofencePojo);
                                            } else{
                                                error = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            error = true;
                                        }
                                    }
                                }
                                else{
                                    android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
                                    alertDialog.setMessage("No Geofence data");
                                    alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    android.app.AlertDialog dialog = alertDialog.create();
                                    dialog.show();
                                }
                            } else {
                                error = true;
                            }
                        }
                        else {
                            error = true;
                        }
                    }
                    else {
                        error = true;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }
            }
            else{
                error = true;
            }

            // The success path hands the parsed list to displayGeofenceList; any failure flag
            // shows one generic dialog instead.
            if(error) {
                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
                alertDialog.setMessage("Data sync issue. Please try again or contact customer care");
                alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                android.app.AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
            else{
                displayGeofenceList();
            }
        }//end onPostExecute

        public void onCancel(DialogInterface dialog) {
        }

    }

    /**
     * When the parsed list is empty or null, the rows already in the lists stay untouched and only
     * the no_geofences toast appears.
     */
    public static void displayGeofenceList() {
        boolean status = true;
        if ((geofencePojoList != null) && (geofencePojoList.size() > 0)) {
            // Each fetch replaces the rows, so a fetch that ends after another adds no duplicates.
            GeofenceId.clear();
            Notes.clear();
            Radius.clear();
            Delete.clear();
            for(int i=0; i<geofencePojoList.size(); i++) {
                // Each row gets the id, the note, a label made from the radius's int value and the
                // deleteicon drawable for its delete column.
                setNewLayout(geofencePojoList.get(i).getId(), geofencePojoList.get(i).getNotes(), "Radius: " + geofencePojoList.get(i).getRadius().intValue(), R.drawable.deleteicon);
            }
            status = false;
        }
        if(status) {
            String noData = pref.getString("language", "0").equals("0") ?
                    context.getString(R.string.no_geofences) :  context.getString(R.string.no_geofences_esp);
            Toast.makeText(context, noData, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appending one entry to each list keeps the four the same length. The adapter is notified
     * once per row, so n geofences cause n refreshes.
     */
    public static void setNewLayout(int Geofence, String Notes1, String Radius1, int Delete1) {
        GeofenceId.add(Geofence);
        Notes.add(Notes1);
        Radius.add(Radius1);
        Delete.add(Delete1);
        Adapter.notifyDataSetChanged();
    }

    /**
     * Uses the same server check and fallback as getGeofenceList, and sends the geofence id as a
     * third pair beside operation and authcode.
     */
    public static void deleteGeofence(int id) {
        String serverURI = pref.getString("currentServer", "");
        boolean serverURI_status = Util.isValidUrl(serverURI,context.getResources().getStringArray(R.array.url));

        if (serverURI_status) {
            String url = serverURI + context.getString(R.string.delete_geofence_url);

            ArrayList<Pair> list = new ArrayList<>();
            list.add(new Pair("operation", "deletegeofence"));
            list.add(new Pair("authcode", pref.getString("authcode", "")));
            list.add(new Pair("id", id));

            String param = CreatePostString.createPostString(list);
            new deleteGeofenceTask().execute(url, param);
        } else {
            String serverConnectionIssue = pref.getString("language", "0").equals("0") ?
                    context.getString(R.string.server_connection_issue) : context.getString(R.string.server_connection_issue_esp);
            Toast.makeText(context, serverConnectionIssue, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity_context.startActivity(intent);
        }
    }

    /**
     * Mirrors the fetch task, but on success it clears the rows and starts a new fetch instead of
     * parsing a list.
     */
    public static class deleteGeofenceTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener{

        protected void onPreExecute() {
            super.onPreExecute();
            dismissProgressDialog();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Fetching data..");
            pdia.setCancelable(false);
            pdia.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String result=null;

            try {
                response = CustomHttpClient.executeHttpPost(params[0], params[1]);
                result = response.toString();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            boolean error = false;
            if (pdia != null && pdia.isShowing()) {
                dismissProgressDialog();
            }
            // The raw reply is logged under TAG before it is parsed.
            response = result;
            if (response == null) {
                Log.d(TAG, "Cur-location : null");
            }
            else {
                Log.d(TAG, "Cur-location " + response);
            }

            if ((response != null) && (response !="")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean accepts a JSON true or the string "true"; a missing status throws
                    // JSONException and takes the error path.
                    if (jsonObject.getBoolean("status") == true) {
                        // The lists are emptied and the adapter refreshed before fetching again.
                        GeofenceId.clear();
                        Notes.clear();
                        Radius.clear();
                        Delete.clear();
                        Adapter.notifyDataSetChanged();
                        // The refetch is a separate task with its own progress dialog, so the list
                        // fills again only after that second round trip.
                        getGeofenceList();
                    }
                    else {
                        // A false status means the server refused; this dialog has its own title,
                        // distinct from the generic sync error below.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Failed to delete geofence");
                        alertDialog.setMessage("Please try again on re-login. Please contact customer care if issue persists");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,final int which) {
                                        dialog.dismiss();
                                    } } );
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = true;
                }
            } else {
                error = true;
            }

            if (error) {
                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
                alertDialog.setMessage("Data sync issue. Please re-login and try again");
                alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                android.app.AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        }

        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }
    }

    /**
     * Used by both tasks before they create a new dialog and after they finish; the isShowing
     * check keeps a dialog that is not shown from being dismissed again.
     */
    private static void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
    }
}
