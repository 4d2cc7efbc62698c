/*
 * Displays one document image whose Base64 text comes from InsuranceDocs.getCurImageBitmap(),
 * decoded into a Bitmap as the view is created. Both back controls store "insurancedocs" under
 * "currentFragment" in the "DataStore" preferences and swap a new InsuranceDocs fragment into
 * R.id.frame. The static fields are shared across instances and are overwritten every time a view
 * is created.
 */
package com.alviLia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.R;

public class DocumentImage extends Fragment {

    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;
    public static Context context;
    public static Activity activity;
    private static ProgressDialog pdia;
    public static ImageView documentimage;
    public static String response = "";

    View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.document_image, container, false);

        activity = getActivity();
        context = getContext();

        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        documentimage = (ImageView)rootView.findViewById(R.id.documentimage);

        // The image and the button below run identical handlers, so a change to one must be made
        // to both.
        ImageView back = (ImageView)rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InsuranceDocs insurancedocsFragment = new InsuranceDocs();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment", "insurancedocs");
                editor.commit();
                // The tag is read back right after the synchronous commit, so it is
                // "insurancedocs".
                fragmentTransaction.replace(
                        R.id.frame, insurancedocsFragment, pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        Button backButton = (Button)rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InsuranceDocs insurancedocsFragment = new InsuranceDocs();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment", "insurancedocs");
                editor.commit();
                fragmentTransaction.replace(
                        R.id.frame, insurancedocsFragment, pref.getString("currentFragment", "location"));
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        String imagebitmap = InsuranceDocs.getCurImageBitmap();
        // If decoding fails, StringToBitMap returns null and the image view is left empty.
        documentimage.setImageBitmap(StringToBitMap(imagebitmap));

        return rootView;
    }


    /**
     * Decodes URL-safe Base64, which uses '-' and '_' where standard Base64 uses '+' and '/', then
     * turns the bytes into a Bitmap. It returns null when decoding throws, for example on null
     * input or malformed text. BitmapFactory also returns null when the bytes are not a supported
     * image format.
     */
    public static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.URL_SAFE);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
