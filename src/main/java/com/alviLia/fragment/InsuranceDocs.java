/*
 * Shows the insurance document types for the selected teen as a list fetched from the server, and
 * lets the user pick one photo for a type that has no document yet and upload it as Base64 JPEG
 * text. onCreateView builds the adapter over five parallel row lists and starts the getDocType
 * fetch. getInsuranceDocsList fills insuranceDocsList, marks the types that already have a user
 * document, and appends one row per type through setNewLayout. Tapping a row's add icon stores
 * selecteddocid and opens the photo picker; onActivityResult encodes the pick and calls
 * uploadUserDocs, whose success empties the rows and fetches again.
 */
package com.alviLia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.App;
import com.alviLia.CreatePostString;
import com.alviLia.CustomHttpClient;
import com.alviLia.Pojo.FilePickPojo;
import com.alviLia.Pojo.InsuranceDocsPojo;
import com.alviLia.R;
import com.alviLia.activity.SplashScreen;
import com.alviLia.util.Util;

import droidninja.filepicker.FilePickerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsuranceDocs extends Fragment {
    /**
     * Base64 image text of the document chosen for viewing; the view icon click sets it just
     * before DocumentImage replaces this fragment, and getCurImageBitmap exposes it.
     */
    public static String curImageBitmap = "";
    /**
     * Static, so every instance shares the editor most recently created in onCreateView.
     */
    public static SharedPreferences.Editor editor;
    InsuranceDocsAdapter Adapter;
    RecyclerView Alert_recycler_View;
    public Activity activity;
    public ImageView back;
    public Fragment fragment;
    /**
     * One entry per document type in server order; the adapter reads it by row position, so rows
     * and entries line up because setNewLayout is called once per entry in the same order.
     */
    public ArrayList<InsuranceDocsPojo> insuranceDocsList;
    private ProgressDialog pdia;
    public SharedPreferences pref;
    View rootView;
    public String response = "";
    public String TAG = "Insurance Docs";
    /**
     * -1 means no type is chosen; the add click sets it, uploadUserDocs sends it as docTypeId, and
     * a successful upload sets it back to -1.
     */
    public int selecteddocid = -1;
    /**
     * These five lists are parallel: index i in each describes row i. setNewLayout appends to all
     * five together and every clear empties all five, which keeps their lengths equal.
     */
    ArrayList<String> Doctype = new ArrayList<>();
    ArrayList<String> Docstate = new ArrayList<>();
    ArrayList<Integer> View = new ArrayList<>();
    ArrayList<Integer> AddOrDelete = new ArrayList<>();
    ArrayList<Boolean> IsAdded = new ArrayList<>();
    /**
     * Paths returned by the photo picker, and the picked files built from them with name, file Uri
     * and encoded image.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    ArrayList<FilePickPojo> filepickPojoList = new ArrayList<>();

    public static String getCurImageBitmap() {
        return curImageBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.insurance_docs, container, false);
        // Other screens read and write the same "DataStore" file.
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        activity = getActivity();

        fragment = this;
        // Cleared so that a repeated onCreateView on the same instance starts with no rows before
        // the fetch appends them again.
        Doctype.clear();
        Docstate.clear();
        View.clear();
        AddOrDelete.clear();
        IsAdded.clear();

        Alert_recycler_View = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The adapter keeps these same list objects, not copies, so changes made here show after
        // notifyDataSetChanged.
        Adapter = new InsuranceDocsAdapter(Doctype, Docstate, View, AddOrDelete, IsAdded);
        Alert_recycler_View.setAdapter(Adapter);
        Alert_recycler_View.setHasFixedSize(true);
        Alert_recycler_View.setLayoutManager(new LinearLayoutManager(getActivity()));
        ImageView back = rootView.findViewById(R.id.back);
        //Back btn click
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment familyEnhance = new FamilyFirstEnhancements();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // The tag passed to replace is read back from this just-committed preference, so
                // the new fragment is tagged "familyfirst".
                editor.putString("currentFragment", "familyfirst");
                editor.commit();
                ft.replace(R.id.frame, familyEnhance, pref.getString("currentFragment", "location"));
                ft.commitAllowingStateLoss();

            }
        });
        Button backBtn = rootView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment familyEnhance = new FamilyFirstEnhancements();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // As above, but the stored and reused tag is "insurancedocs".
                editor.putString("currentFragment", "insurancedocs");
                editor.commit();
                ft.replace(R.id.frame, familyEnhance, pref.getString("currentFragment", "location"));
                ft.commitAllowingStateLoss();
            }
        });

        // The fetch runs only while attached and online; otherwise a toast uses the default string
        // when language is "0" and the _esp string for any other value.
        if (getActivity() != null) {
            if (Util.isNetworkAvailable(getActivity())) {
                getInsuranceDocs();
            } else {
                Toast.makeText(getContext(), pref.getString("language", "0").equals("0") ? getString(R.string.internet_connectivity_check)
                        : getString(R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
            }
        }


        for (int i = 0; i < filepickPojoList.size(); i++) {
            Log.d(TAG + " Picked files ", filepickPojoList.get(i).getName());
        }

        return rootView;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 233 is handled; any other result is left to super.
        switch (requestCode) {
            // photo picker request
            case 233:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Fresh lists, so an upload sends only what this pick returned.
                    filePaths = new ArrayList<>();
                    // Each pick starts its own list, so the upload below sends this pick.
                    filepickPojoList = new ArrayList<>();
                    filePaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));

                    try {
                        for (String path : filePaths) {
                            FilePickPojo obj = new FilePickPojo();
                            // Keeps the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives
                            // "a.jpg"; with no slash lastIndexOf is -1 and the whole path is kept.
                            String st = path.substring(path.lastIndexOf("/") + 1);
                            obj.setName(st);
                            Uri filename = Uri.fromFile(new File(path));
                            obj.setUri(filename);
                            // Decodes the full image from the file Uri; any failure for any path
                            // jumps to the catch below, so nothing is uploaded for that pick.
                            Bitmap bitmapImage = MediaStore.Images.Media.getBitmap(App.getContext().getContentResolver(), obj.getUri());
                            String encodeStr = encodeImage(bitmapImage);
                            obj.setImage(encodeStr);
                            filepickPojoList.add(obj);
                        }
                        // Runs once after the loop; uploadUserDocs sends only the first entry, and
                        // the picker is opened with a maximum of one file.
                        uploadUserDocs();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }


    /**
     * Compresses at JPEG quality 100 and Base64-encodes with DEFAULT flags, which wrap the output
     * with line breaks.
     */
    private String encodeImage(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String encImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encImage;
    }

    public void getInsuranceDocs() {
        // Each fetch starts a fresh document list, which the fetch result fills and the rows read.
        insuranceDocsList = new ArrayList<>();
        String currentServer = pref.getString("currentServer", "");
        String[] serverList = getResources().getStringArray(R.array.url);
        String insuranceDocsList_url;

        // With a server that fails the check, the user is told and sent to SplashScreen in a new
        // task that clears the old one, and no request is made.
        if (Util.isValidUrl(currentServer, serverList)) {
            insuranceDocsList_url = currentServer + this.getString(R.string.get_doc_type_url);
        } else {
            Toast.makeText(getContext(), (pref.getString("language", "0").equals("0") ? getString(R.string.server_connection_issue)
                    : getString(R.string.server_connection_issue_esp)), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getContext(), SplashScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return;
        }

        // Post fields for the document-type request; the teen chosen elsewhere is sent as
        // username.
        ArrayList<Pair> post = new ArrayList<Pair>();
        post.add(new Pair<String, Object>("operation", "getDocType"));
        post.add(new Pair<String, Object>("authcode", pref.getString("authcode", "")));
        post.add(new Pair<String, Object>("username", pref.getString("selectedTeen", "")));
        String appendedUrl = CreatePostString.createPostString(post);
        // The task receives the URL as urls[0] and the formatted post body as urls[1].
        new getInsuranceDocsList().execute(insuranceDocsList_url, appendedUrl);


    }

    /**
     * Posts on a background thread, then on the UI thread turns the reply into rows.
     */
    public class getInsuranceDocsList extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a non-cancelable dialog while the request runs.
            if (!getActivity().isFinishing()) {
                pdia = new ProgressDialog(getContext());
                pdia.setMessage("Fetching data..");
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // Stays null when the post throws, which onPostExecute treats as an error.
            String data = null;
            try {
                response = CustomHttpClient.executeHttpPost(urls[0], urls[1]);
                data = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            Boolean isError = false;
            // The dialog is dismissed before the activity check, so it is not left open when the
            // fragment has gone.
            if (pdia != null && pdia.isShowing()) {
                dismissProgressDialog();
            }
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            response = result;
            // A null result covers a failed request.
            if (response == null || response == "") {
                isError = true;
            } else {
                Log.d(TAG, response);
                try {
                    JSONObject resultObj = new JSONObject(response);
                    // status and message must equal the strings "true" and "success"; a JSON
                    // boolean true is not equal to the String "true" and counts as an error.
                    if (resultObj.get("status").equals("true")) {
                        if (resultObj.get("message").equals("success")) {
                            // get throws for a missing key, which the outer catch turns into an
                            // error.
                            if (resultObj.get("data") == null || resultObj.get("data").equals("")) {
                                isError = true;
                            } else {
                                JSONObject jsonObj1 = resultObj.getJSONObject("data");
                                JSONArray docArray = jsonObj1.getJSONArray("docType");
                                JSONArray docArray1 = jsonObj1.getJSONArray("userDocs");
                                for (int i = 0; i < docArray.length(); i++) {
                                    JSONObject jsonObj = docArray.getJSONObject(i);
                                    if (jsonObj != null) {
                                        try {
                                            // The id arrives as text and is parsed; a bad entry
                                            // sets isError but the loop goes on, and with isError
                                            // set no rows are built at all.
                                            int docid = Integer.parseInt(jsonObj.getString("docTypeId"));
                                            String docname = jsonObj.getString("docType");
                                            InsuranceDocsPojo pojo = new InsuranceDocsPojo();
                                            pojo.setDocType(docname);
                                            pojo.setDocid(docid);
                                            insuranceDocsList.add(pojo);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            isError = true;
                                        }
                                    }

                                }
                                Log.d(TAG, docArray.toString());
                                Log.d(TAG, docArray1.toString());
                                // Each user document names its type by id text; it is compared
                                // with String.valueOf of each parsed id, e.g. docTypeId "3" parsed
                                // to 3 matches docType "3" but not "03". Only the first matching
                                // type takes the image and is marked added.
                                for (int i = 0; i < docArray1.length(); i++) {
                                    JSONObject jsonObj2 = docArray1.getJSONObject(i);
                                    String currentdocid = jsonObj2.getString("docType");
                                    for (int j = 0; j < insuranceDocsList.size(); j++) {
                                        String tt = String.valueOf(insuranceDocsList.get(j).getDocid());
                                        if (tt.equals(currentdocid)) {
                                            String bitmapImage = jsonObj2.getString("imageData");
                                            insuranceDocsList.get(j).setBitmapImg(bitmapImage);
                                            insuranceDocsList.get(j).setAdded(true);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            isError = true;
                        }
                    } else {
                        isError = true;
                    }
                } catch (Exception e) {
                    isError = true;
                    e.printStackTrace();
                }
            }
            // One row per type, in list order: added types get the delete icon and an empty state,
            // the others the add icon and "No document".
            if (!isError) {
                for (int k = 0; k < insuranceDocsList.size(); k++) {
                    InsuranceDocsPojo docPojo = insuranceDocsList.get(k);
                    int addordel;
                    String docstate;
                    if (docPojo.getAdded()) {
                        addordel = R.drawable.deleteicon;

                        docstate = "";
                    } else {
                        addordel = R.drawable.addicon;
                        docstate = "No document";
                    }
                    setNewLayout(docPojo.getDocType(), docstate, R.drawable.view, addordel, docPojo.getAdded());
                }
            }
        }
    }


    /**
     * Uploads the first picked image for selecteddocid, so filepickPojoList must be non-empty; an
     * empty list throws here, and the call from onActivityResult sits inside its try.
     */
    public void uploadUserDocs() {

        String currentServer = pref.getString("currentServer", "");
        String[] serverList = getResources().getStringArray(R.array.url);
        String uploadDocsUrl;
        String spanish = "";
        if (pref.getString("language", "0").equals("0")) {

        } else {
            // The Spanish endpoint is the same path under "spanish/", e.g. currentServer +
            // "spanish/" + the upload path.
            spanish = "spanish/";
        }


        if (Util.isValidUrl(currentServer, serverList)) {
            uploadDocsUrl = currentServer + spanish + this.getString(R.string.upload_doc_url);
        } else {
            Toast.makeText(getContext(), (pref.getString("language", "0").equals("0") ? getString(R.string.server_connection_issue)
                    : getString(R.string.server_connection_issue_esp)), Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getContext(), SplashScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return;
        }


        ArrayList<Pair> post = new ArrayList<Pair>();
        post.add(new Pair<String, Object>("operation", "uploadUserDocs"));
        post.add(new Pair<String, Object>("authcode", pref.getString("authcode", "")));
        post.add(new Pair<String, Object>("driver", 0));
        post.add(new Pair<String, Object>("docTypeId", selecteddocid));
        // The image goes as the Base64 text made by encodeImage.
        post.add(new Pair<String, Object>("image", filepickPojoList.get(0).getImage()));
        String appendedUrl = CreatePostString.createPostString(post);
        new uploadUserDocsTask().execute(uploadDocsUrl, appendedUrl);

    }

    /**
     * Same post and dialog pattern as the fetch task, used for the upload.
     */
    public class uploadUserDocsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!getActivity().isFinishing()) {
                pdia = new ProgressDialog(getContext());
                pdia.setMessage("Uploading data..");
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            String data = null;
            try {
                response = CustomHttpClient.executeHttpPost(urls[0], urls[1]);
                data = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            Boolean isError = false;
            if (pdia != null && pdia.isShowing()) {
                dismissProgressDialog();
            }
            // Unlike the fetch task, this does not check the activity before handling the reply.
            response = result;
            if (response == null || response == "") {
                isError = true;
            } else {
                Log.d(TAG, response);

                try {
                    JSONObject resultObj = new JSONObject(response);
                    if (resultObj.get("status").equals("true")) {
                        if (resultObj.get("message").equals("success")) {
                            Log.d(TAG, resultObj.toString());
                            // On success the pick state is reset and all row lists are emptied
                            // before the refetch, so the fresh rows replace the old ones instead
                            // of following them. On failure isError is set and the rows stay as
                            // they were.
                            selecteddocid=-1;
                            filepickPojoList = new ArrayList<>();
                            filePaths.clear();
                            Doctype.clear();
                            Docstate.clear();
                            View.clear();
                            AddOrDelete.clear();
                            IsAdded.clear();
                            // Notifies while the lists are empty so the list shows no stale rows
                            // until the fetch appends new ones.
                            Adapter.notifyDataSetChanged();
                            getInsuranceDocs();


                        } else {
                            isError = true;
                        }
                    } else {
                        isError = true;
                    }
                } catch (Exception e) {
                    isError = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Safe to call twice: it dismisses only a dialog that exists and is showing.
     */
    private void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
    }

    /**
     * Appends one row to all five parallel lists and notifies the adapter; call order sets row
     * order.
     */
    public void setNewLayout(String docType, String docState, int viewIcon, int addOrDeleteIcon, boolean added) {

        Doctype.add(docType);
        Docstate.add(docState);
        View.add(viewIcon);
        AddOrDelete.add(addOrDeleteIcon);
        IsAdded.add(added);
        Adapter.notifyDataSetChanged();

    }

    public class InsuranceDocsAdapter extends RecyclerView.Adapter<InsuranceDocsAdapter.MyViewHolder> {


        /**
         * These starting lists are replaced by the constructor with the fragment's own lists.
         */
        ArrayList<String> Doctype = new ArrayList<>();
        ArrayList<String> Docstate = new ArrayList<>();
        ArrayList<Integer> View = new ArrayList<>();
        ArrayList<Integer> AddOrDelete = new ArrayList<>();
        ArrayList<Boolean> isAdded = new ArrayList<>();


        public InsuranceDocsAdapter(ArrayList<String> docType, ArrayList<String> docState, ArrayList<Integer> viewIcon, ArrayList<Integer> addOrDeleteIcon, ArrayList<Boolean> added) {
            this.Doctype = docType;
            this.Docstate = docState;
            this.View = viewIcon;
            this.AddOrDelete = addOrDeleteIcon;
            this.isAdded = added;

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.insurancedocslayout, parent, false));

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            try {
                holder.doctype.setText(Doctype.get(position).toString());
                holder.docstate.setText(Docstate.get(position).toString());
                holder.viewimg.setImageResource(View.get(position));
                holder.addordelete.setImageResource(AddOrDelete.get(position));
                // Visibility comes from insuranceDocsList at the same position, not from the
                // isAdded list. Rows without a document hide the view icon and show their state in
                // red.
                if (insuranceDocsList.get(position).getAdded()) {
                    holder.viewimg.setVisibility(android.view.View.VISIBLE);
                } else {
                    holder.viewimg.setVisibility(android.view.View.INVISIBLE);
                    holder.docstate.setTextColor(Color.RED);
                }
                // Captured so the click listeners below refer to this row's position.
                final int finalI = position;
                holder.viewimg.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        // The image text is stored in the static field before DocumentImage
                        // replaces this fragment in R.id.frame.
                        curImageBitmap = insuranceDocsList.get(finalI).getBitmapImg();
                        Fragment docImage = new DocumentImage();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        editor.putString("currentFragment", "insurancedocs");
                        editor.commit();
                        ft.replace(R.id.frame, docImage, pref.getString("currentFragment", "location"));
                        ft.commitAllowingStateLoss();
                    }
                });
                holder.addordelete.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        // Acts only for types without a document; on rows showing the delete icon
                        // the click does nothing. The picker is given this fragment, so the chosen
                        // photo comes back through onActivityResult.
                        if (!insuranceDocsList.get(finalI).getAdded()) {
                            selecteddocid = insuranceDocsList.get(finalI).getDocid();
                            filePaths.clear();
                            FilePickerBuilder.getInstance().setMaxCount(1)
                                    .setSelectedFiles(filePaths)
                                    .pickPhoto(fragment);

                        }

                    }
                });
            } catch (Exception e) {
                // Any exception while binding leaves the row partly bound and is only logged.
                e.printStackTrace();
            }


        }

        @Override
        public int getItemCount() {
            // Row count follows Doctype, which grows in step with the other four lists.
            return Doctype.size();

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView doctype;
            public TextView docstate;
            ImageView viewimg;
            ImageView addordelete;

            public MyViewHolder(View v) {
                super(v);

                // Looks up the four views of one insurancedocslayout row once, so binding does not
                // search the layout again.
                doctype = (TextView) v.findViewById(R.id.doctype);
                docstate = (TextView) v.findViewById(R.id.docstate);
                viewimg = (ImageView) v.findViewById(R.id.view);
                addordelete = (ImageView) v.findViewById(R.id.addordelete);
            }
        }
    }
}
