/*
 * Shows a map search for the keyword chosen in NearbyPlaces inside an embedded WebView, with a
 * progress bar shown while each page loads. Both back controls do the same thing: they store
 * "nearbyplaces" under "currentFragment" in the "DataStore" preferences and swap a new
 * NearbyPlaces fragment into R.id.frame. The WebView is given its client and settings before the
 * URL is loaded, so the first page already reports progress and keeps navigation inside the view.
 */
package com.alviLia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.R;

public class DisplayNearbyWebView extends Fragment {

    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    public ProgressBar progress;
    private final static String TAG = "Display Nearby Places";

    public Context context;

    private WebView wv1 ;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_display_nearby_web_view, container, false);

        context = getContext();

        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        // The image and the button below run identical handlers, so a change to one must be made
        // to both.
        ImageView back = (ImageView)rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NearbyPlaces displayPlacesFragment = new NearbyPlaces();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // The tag passed to replace is read back from preferences right after this
                // synchronous commit, so it equals "nearbyplaces"; the "location" default applies
                // only if nothing is stored.
                editor.putString("currentFragment", "nearbyplaces");
                editor.commit();
                fragmentTransaction.replace(
                        R.id.frame, displayPlacesFragment, pref.getString("currentFragment", "location"));
                // Allowing state loss lets the swap run even after the host activity has saved its
                // state, at the cost of the swap possibly being lost if that state is later
                // restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        Button backButton = (Button)rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NearbyPlaces displayPlacesFragment = new NearbyPlaces();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment", "nearbyplaces");
                editor.commit();
                fragmentTransaction.replace(
                        R.id.frame, displayPlacesFragment, pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        // The query is the selected keyword followed by " near me", so a keyword of "pharmacy"
        // yields q=pharmacy near me; every other parameter is a fixed part of the string.
        String mapURL = "http://www.google.com/maps?q=" + NearbyPlaces.getSelected_keyword() + " near me&ie=UTF8&hl=en&sll=37.7799273,-121.9780153&sspn=0.000000,0.000000&vps=3&sa=N&start=20";

        wv1=(WebView)rootView.findViewById(R.id.webView);
        // Installing the client before loadUrl keeps redirects and link taps inside this view and
        // makes the progress callbacks fire for the first page.
        wv1.setWebViewClient(new MyBrowser());
        // progress must be assigned here, before loadUrl, because MyBrowser's callbacks read it.
        progress = (ProgressBar)rootView.findViewById(R.id.progressBar);

        wv1.getSettings().setLoadWithOverviewMode(true);
        wv1.getSettings().setUseWideViewPort(true);
        wv1.getSettings().setLoadsImagesAutomatically(true);
        // Allows the loaded page's scripts and DOM web storage to run inside the WebView.
        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv1.getSettings().setDomStorageEnabled(true);

        wv1.loadUrl(mapURL);

        return rootView;
    }

    /**
     * Makes the progress bar visible on every page start and hides it on every page finish, using
     * the enclosing fragment's progress field.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true stops the system from handing
            // the link to another app.
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap icon) {
            progress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, icon);
        }
    }
}
