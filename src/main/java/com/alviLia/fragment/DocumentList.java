/*
 * Requests the document list from the current server in the background as soon as the view is
 * created, showing a blocking progress dialog while the request runs. The request is a POST with
 * operation "getdocuments" and the stored authcode. The reply is kept in the static response
 * field. If the stored server is not one of the URLs in R.array.url, a toast is shown and the app
 * restarts at SplashScreen instead. The task is a static nested class, so it reaches the UI only
 * through the static activity and pdia fields.
 */
package com.alviLia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.GeofenceListAdapter;
import com.alviLia.R;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.Util;

import java.util.ArrayList;

public class DocumentList extends Fragment {

    public static SharedPreferences pref;
    public static Activity activity;

    private static ProgressDialog pdia;
    public static String response = "";

    View rootView;
    public static RecyclerView Alert_recycler_View;
    public static ArrayList<Integer> GeofenceId = new ArrayList<Integer>();
    public static ArrayList<String> Notes = new ArrayList<String>();
    public static ArrayList<String> Radius = new ArrayList<String>();
    public static ArrayList<Integer> Delete = new ArrayList<Integer>();
    public static GeofenceListAdapter Adapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.document_list, container, false);

        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        // activity must be set before getDocumentList runs, because the task's onPreExecute reads
        // it.
        activity = getActivity();

        getDocumentList();

        return rootView;
    }

    public void getDocumentList() {

        String currentServer = pref.getString("currentServer", "");
        if (Util.isValidUrl(currentServer, this.getContext().getResources().getStringArray(R.array.url))) {
            // A language value of "0" uses the server root; any other value inserts "spanish/"
            // before the path. With language "1", the URL is currentServer + "spanish/" + the
            // get_doc_type_url string.
            String getDocumentListURL = (pref.getString("language", "0").equals("0") ? currentServer : currentServer + "spanish/") + getString(R.string.get_doc_type_url);
            ArrayList<Pair> paramsList = new ArrayList<Pair>();
            paramsList.add(new Pair("operation", "getdocuments"));
            paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
            String param = CreatePostString.createPostString(paramsList);
            Log.i("param", getDocumentListURL);
            getDocumentListTask getDocumentListTask = new getDocumentListTask();
            // The URL becomes strings[0] and the encoded body becomes strings[1] in
            // doInBackground.
            getDocumentListTask.execute(getDocumentListURL, param);
        } else {
            // The toast text follows the same language rule as the URL.
            Toast.makeText(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getContext(), SplashScreen.class);
            // NEW_TASK together with CLEAR_TASK removes the existing activity stack, so
            // SplashScreen becomes the only activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(i);
        }

    }

    public static class getDocumentListTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only when the activity is not finishing and the API level is
            // above KITKAT. Otherwise pdia stays null or still refers to a dialog from an earlier
            // run, which is why it is checked before dismissal.
            if (!activity.isFinishing() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                pdia = new ProgressDialog(activity);
                pdia.setMessage("Fetching data..");
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns null when the call throws or yields null; the static response field is also
            // written here, on the background thread.
            String webServiceResult = null;
            try {
                response = CustomHttpClient.executeHttpPost(strings[0], strings[1]);
                if (response != null) {
                    webServiceResult = response.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return webServiceResult;
        }

        public void onCancel(DialogInterface arg0) {
        }

        @Override
        protected void onPostExecute(String s) {
            Boolean isConnected = false;
            // Either branch dismisses a dialog that is still showing, so the result does not
            // decide whether the dialog closes.
            if (pdia != null && pdia.isShowing() && (s != null && s != "")) {
                dismissProgressDialog();
            } else if (pdia != null && pdia.isShowing()) {

                dismissProgressDialog();

            }
            // Only a non-null result is copied. Otherwise response keeps whatever doInBackground
            // left there: null if the call returned null, or its earlier value if the call threw.
            if (s != null && s != "") {
                response = s;
            }

        }
    }

    /**
     * The null and isShowing checks are needed because onPreExecute may not have created a dialog.
     */
    private static void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
    }

}
