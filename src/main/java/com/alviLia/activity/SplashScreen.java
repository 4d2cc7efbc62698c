/*
 * Decides at launch whether to show the login form, then runs one login in an AsyncTask: the click
 * handler checks the fields, saves the chosen language and builds the POST body, doInBackground
 * sends it, and onPostExecute either stores the login and moves on or shows a failure dialog. pdia
 * is created in onPreExecute and dismissed in onPostExecute, and getEditor writes preferences
 * through the application context.
 */
package com.alviLia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alviLia.App;
import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.Pojo.PreferencePojo;
import com.alviLia.R;
import com.alviLia.util.PreferenceUtil;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The launcher. A stored login ("flag" "1") goes straight on to HomeActivity; otherwise the login
 * form posts operation=login to the first server of R.array.url.
 */
public class SplashScreen extends AppCompatActivity {

    private EditText username, password;
    /**
     * Shared by the task's onPreExecute and onPostExecute.
     */
    private ProgressDialog pdia;

    /**
     * An editor of the "DataStore" preferences; it needs no SplashScreen instance.
     */
    public static SharedPreferences.Editor getEditor() {
        // Each call returns a new editor, so a change needs commit on that same editor; it relies
        // on App.onCreate having stored the context.
        return App.getContext().getSharedPreferences("DataStore", MODE_PRIVATE).edit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceUtil.getPreference().getFlag().equals("1")) {
            openHome();
            // No layout is set on this path, since the activity finishes at once.
            return;
        }
        setContentView(R.layout.splash_screen);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        final RadioGroup language = (RadioGroup) findViewById(R.id.language);
        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = username.getText().toString().trim();
                // The username is trimmed but the password is not, so spaces in a password are
                // sent as typed.
                String pass = password.getText().toString();
                if (user.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(SplashScreen.this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every screen picks its strings by this key: "0" English, anything else Spanish.
                getEditor().putString("language", language.getCheckedRadioButtonId() == R.id.spanish ? "1" : "0").commit();
                // Login always goes to the first entry of R.array.url; the server base is passed
                // apart from the full URL so that a success can store it.
                String server = getResources().getStringArray(R.array.url)[0];
                ArrayList<Pair> params = new ArrayList<Pair>();
                params.add(new Pair("operation", "login"));
                params.add(new Pair("username", user));
                params.add(new Pair("password", pass));
                new loginTask().execute(server, server + getString(R.string.login_url), CreatePostString.createPostString(params));
            }
        });
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * params: the server, the login URL and the POST body.
     */
    public class loginTask extends AsyncTask<String, Void, String> {
        private String server;

        @Override
        protected void onPreExecute() {
            pdia = new ProgressDialog(SplashScreen.this);
            pdia.setMessage("Logging in..");
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected String doInBackground(String... params) {
            server = params[0];
            try {
                // Any failure, including a timeout or a status of 400 or more, ends up as null
                // here, which onPostExecute treats as no reply.
                return CustomHttpClient.executeHttpPost(params[1], params[2]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdia != null && pdia.isShowing())
                pdia.dismiss();
            // This default stays when there is no reply, when the reply is not JSON, or when it
            // carries no message.
            String message = getString(R.string.server_connection_issue);
            try {
                if (result != null) {
                    JSONObject reply = new JSONObject(result);
                    message = reply.optString("message", message);
                    // Only a status sent as the text "true" matches; a JSON boolean true is a
                    // Boolean and does not equal the string. A missing status or data field throws
                    // into the catch below, and the alert then shows whatever message was read.
                    if (reply.get("status").equals("true")) {
                        JSONObject data = reply.getJSONObject("data");
                        PreferencePojo p = new PreferencePojo();
                        p.setFlag("1");
                        // The fields are read again when the reply arrives, not at click time.
                        p.setUsername(username.getText().toString().trim());
                        p.setPassword(password.getText().toString());
                        p.setAuthcode(data.getString("authcode"));
                        p.setIsParent(data.getString("isParent"));
                        p.setTrackpermission(data.getString("trackpermission"));
                        p.setReportpermission(data.getString("reportpermission"));
                        p.setScorepermission(data.getString("scorepermission"));
                        // CreateGeofence later checks this server against R.array.url before
                        // posting.
                        getEditor().putString("currentServer", server).commit();
                        PreferenceUtil.setPreference(p);
                        openHome();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Skips the dialog if the activity is already finishing.
            if (!isFinishing()) {
                AlertDialog alert = new AlertDialog.Builder(SplashScreen.this).create();
                alert.setTitle("Login failed");
                alert.setMessage(message);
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
