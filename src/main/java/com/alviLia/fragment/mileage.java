/*
 * Loads a driver's day-by-day mileage from the server and lists it with a total. onCreateView
 * wires the title, the list, the total field and the back button, then calls getMileage only if a
 * network is available. getMileage reads the driver, the date range, the server and the authcode
 * from the "DataStore" preferences and posts them on a getMileageData task. That task's
 * onPostExecute fills mileage_list and tv_total, so those fields must be set before the request
 * starts. A language preference of "0", which is also the default, picks the English strings; any
 * other value picks the Spanish ones.
 */
package com.alviLia.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.R;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows the miles of each day and their total for the range and driver that mileageform stored
 * in the "DataStore" preferences.
 */
public class mileage extends Fragment {

    /**
     * Both point at "DataStore". The editor is used only by the back button, to record which
     * fragment is current.
     */
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    public Context context;
    LinearLayout mileage_list;
    TextView tv_total;
    /**
     * Shared by onPreExecute and onPostExecute. It is nulled after dismissal, so a later dismissal
     * check sees nothing to close.
     */
    private ProgressDialog pdia;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mileage, container, false);

        context = getContext();
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        TextView menu_title = (TextView) view.findViewById(R.id.menu_title);
        menu_title.setText(pref.getString("language", "0").equals("0") ? R.string.mileage : R.string.mileage_esp);
        mileage_list = (LinearLayout) view.findViewById(R.id.mileage_list);
        tv_total = (TextView) view.findViewById(R.id.mileage_total);

        //Back to the mileage form
        ImageView back = (ImageView) view.findViewById(R.id.back);
        // The back button stores "reports" in currentFragment with a synchronous commit before the
        // replace. The tag read for the new fragment is therefore "reports", not the fallback
        // "location".
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment", "reports");
                editor.commit();
                ft.replace(R.id.frame, new mileageform(), pref.getString("currentFragment", "location"));
                // The replace goes through even if the activity has already saved its state, at
                // the cost of the transaction being lost on restore.
                ft.commitAllowingStateLoss();
            }
        });

        if (Util.isNetworkAvailable(getActivity())) {
            getMileage();
        } else {
            Toast.makeText(context, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Posts the stored range and driver to the current server; an unknown server sends the app
     * back to SplashScreen.
     */
    public void getMileage() {
        String url = pref.getString("currentServer", "");

        // isValidUrl uses exact equals against each entry of R.array.url, so a server that differs
        // only by a trailing slash is rejected.
        if (Util.isValidUrl(url, getResources().getStringArray(R.array.url))) {
            url = url + getString(R.string.mileage_url);
            // A value missing from the preferences is sent as an empty string rather than left
            // out. CreatePostString turns the pairs into the POST body.
            ArrayList<Pair> nameValuePairs = new ArrayList<Pair>();
            nameValuePairs.add(new Pair("operation", "mileage"));
            nameValuePairs.add(new Pair("driver", pref.getString("driver", "")));
            nameValuePairs.add(new Pair("startdate", pref.getString("startdate", "")));
            nameValuePairs.add(new Pair("enddate", pref.getString("enddate", "")));
            nameValuePairs.add(new Pair("authcode", pref.getString("authcode", "")));
            String urlParameters = CreatePostString.createPostString(nameValuePairs);

            // doInBackground reads these as params[0] (the address) and params[1] (the body).
            new getMileageData().execute(url, urlParameters);
        } else {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            // Clearing the task means Back cannot return to this fragment from the splash screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    void showAlert(String title, String message) {
        // A reply that arrives after the fragment is detached or the activity is finishing shows
        // no dialog.
        if (getActivity() != null && !getActivity().isFinishing()) {
            AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
            builder.setTitle(title);
            builder.setMessage(message);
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

    /**
     * Posts the query and lists the "mileagedata" days of the reply, one row per day, then the
     * total.
     */
    public class getMileageData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(getActivity());
            pdia.setMessage("Please wait..");
            // The non-cancellable progress dialog blocks the screen until onPostExecute dismisses
            // it.
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null when the request throws. The null then fails to parse in onPostExecute
            // and leads to the sync alert.
            String output = null;
            try {
                output = CustomHttpClient.executeHttpPost(params[0], params[1]).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdia != null && pdia.isShowing()) {
                pdia.dismiss();
                pdia = null;
            }
            try {
                JSONObject jObj = new JSONObject(result);
                // jObj.get returns an Object, so only the string "true" matches. A JSON boolean
                // true, or any other status, yields an empty array and the "No data" alert.
                JSONArray days = jObj.get("status").equals("true") ? jObj.getJSONObject("data").getJSONArray("mileagedata") : new JSONArray();
                if (days.length() == 0) {
                    // The list and the total are left untouched in this case.
                    showAlert("No data", "Data unavailable for this date range");
                    return;
                }
                // Days with miles of 12.34 and 5.0 give a total of 17.34, which the total line
                // shows as "17.3". String.format uses the default locale, so the decimal separator
                // can vary.
                double total = 0;
                for (int i = 0; i < days.length(); i++) {
                    JSONObject day = days.getJSONObject(i);
                    total += day.getDouble("miles");
                    TextView row = new TextView(getActivity());
                    // Each row shows the miles exactly as the server sent them, without rounding.
                    row.setText(day.getString("date") + "    " + day.getString("miles"));
                    // Rows are added after whatever mileage_list already holds.
                    mileage_list.addView(row);
                }
                tv_total.setText(getString(pref.getString("language", "0").equals("0") ? R.string.total_miles : R.string.total_miles_esp) + ": " + String.format("%.1f", total));
            } catch (Exception e) {
                // A missing field or a bad number also lands here, after the loop may already have
                // added some rows.
                e.printStackTrace();
                showAlert("Data sync issue", "Please re-login and try again. If issue persists please contact customer support.");
            }
        }
    }
}
