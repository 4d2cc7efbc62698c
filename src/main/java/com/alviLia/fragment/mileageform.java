/*
 * Shows a mileage report form with two date fields and a driver spinner, and on submit opens the
 * mileage fragment in the activity's R.id.frame container. All state passes through the
 * "DataStore" SharedPreferences. onCreateView blanks the form keys when another form was last
 * open. The date pickers write each picked date back as MM/dd/yyyy, and submit writes the chosen
 * driver before swapping fragments. The click listeners read the stored dates to decide where each
 * picker opens, so every writer must keep the MM/dd/yyyy shape the parser expects. The back arrow
 * leaves the form and returns to the reports fragment.
 */
package com.alviLia.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alviLia.R;
import com.alviLia.activity.HomeActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * All setup happens in onCreateView; nothing survives a re-created view except what was written to
 * preferences.
 */
public class mileageform extends Fragment {

    /**
     * Set from getContext() in onCreateView and reused by every listener and dialog built later,
     * so it must be assigned before any of them runs.
     */
    Context context;

    /**
     * Every write in this class goes through this one editor and is saved with commit(), which is
     * synchronous, so a value put in one listener can be read back through pref on the very next
     * line.
     */
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    private static final String TAG = "mileageform-dateRange";

    /**
     * Holds only the most recently built picker; each click on a date field replaces it with a new
     * dialog.
     */
    DatePickerDialog datePickerDialog;

    /**
     * Text of the driver last reported by the spinner; it stays null until the spinner reports a
     * selection and is written to preferences only when submit passes both date checks.
     */
    String driver_str;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mileageform, container, false);

        context = getContext();

        // The same "DataStore" file is opened by trackhistoryform; the keys used here are curfile,
        // startdate, enddate, driver, language and currentFragment.
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        // curfile records which form last owned the shared startdate, enddate and driver keys.
        // When it names another form, those keys are blanked so that form's values do not carry
        // over here, and curfile is claimed for mileageform.
        if(pref.getString("curfile", "") == null || !HomeActivity.equalStrings(pref.getString("curfile", "").toString(),"mileageform")){
            editor.putString("startdate","");
            editor.putString("enddate","");
            editor.putString("driver","");
            editor.putString("curfile", "mileageform");
        }
        // Committed on every pass; when the branch above did not run, there is nothing new to
        // write.
        editor.commit();



        final TextView tvStartDate = (TextView) view.findViewById(R.id.mileage_startDate_text);
        final TextView tvEndDate = (TextView) view.findViewById(R.id.mileage_endDate_text);

        TextView start_date = (TextView) view.findViewById(R.id.tv_start_date);
        TextView end_date = (TextView) view.findViewById(R.id.tv_end_date);
        TextView driver = (TextView) view.findViewById(R.id.tv_driver);
        TextView tv_titleText = (TextView) view.findViewById(R.id.menu_title) ;

        // A language value of "0" picks the English string and any other value picks the _esp
        // resource; a missing key defaults to "0", so English is used.
        tv_titleText.setText((pref.getString("language", "0").equals("0")) ? R.string.mileage : R.string.mileage_esp);
        start_date.setText((pref.getString("language", "0").equals("0")) ? R.string.start_date : R.string.start_date_esp);
        end_date.setText((pref.getString("language", "0").equals("0")) ? R.string.end_date : R.string.end_date_esp);
        driver.setText((pref.getString("language", "0").equals("0")) ? R.string.driver : R.string.driver_esp);
        // Same choice as the first title line, written with the condition negated, so the title
        // ends up with the same resource.
        tv_titleText.setText(!(pref.getString("language","0").equals("0")) ? R.string.mileage_esp :R.string.mileage);

        tvStartDate.setOnClickListener(new View.OnClickListener() {

            // Seeded from today's date when the listener is created. Each click overwrites them
            // from the stored start date when one exists, so the picker reopens on the last chosen
            // or saved date.
            Calendar c = Calendar.getInstance();
            int curday = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            String dt;


            @Override
            public void onClick(View v) {
                // A stored value is split on "/" as MM/dd/yyyy, so index 0 is the 1-based month,
                // index 1 the day and index 2 the year. For example, month part 03 and day part 15
                // give month 3 and curday 15, and month-1 below opens the picker on Calendar month
                // index 2, March.
                if(pref.getString("startdate", "") != null && pref.getString("startdate", "") != ""){
                    String[] curdate = pref.getString("startdate", "").split("/");

                    curday = Integer.parseInt(curdate[1]);
                    month = Integer.parseInt(curdate[0]);
                    year = Integer.parseInt(curdate[2]);
                }

                // date picker dialog
                datePickerDialog = new DatePickerDialog(context, R.style.datepicker,
                        new DatePickerDialog.OnDateSetListener() {
                            // monthOfYear arrives 0-based, which is what Calendar.set takes, so no
                            // adjustment is needed here. The formatter turns it back into a
                            // 1-based MM, keeping the saved text in the shape the click handler
                            // parses.
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                Log.d("Selected Date", dayOfMonth + " " + monthOfYear + " " + year );
                                Date date = new Date();
                                // getInstance() carries the current time of day; set() replaces
                                // only year, month and day, and the date-only format below drops
                                // the time part.
                                Calendar cal = Calendar.getInstance();
                                cal.set(year,monthOfYear,dayOfMonth);
                                date.setTime(cal.getTime().getTime());

                                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                dt = dateFormat.format(date).toString();


                                tvStartDate.setText(dt);


                                // Saved at once, so the next opening of this picker starts from
                                // the date just chosen.
                                editor.putString("startdate",tvStartDate.getText().toString());
                                editor.commit();
                                Log.d("Selected Date", dt );
                            }
                        }, year, month-1, curday);
                // Caps selection at the current moment, so no future start date can be picked.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.setTitle("Pick start date");
                datePickerDialog.show();
            }
        });

        // Same flow as the start field, but reads and writes the enddate key and updates the end
        // text.
        tvEndDate.setOnClickListener(new View.OnClickListener() {

            Calendar c = Calendar.getInstance();
            int curday = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            String dt;
            @Override
            public void onClick(View v) {
                // Parsed in the same MM/dd/yyyy order as the start date: month at index 0, day at
                // index 1, year at index 2.
                if(pref.getString("enddate", "") != null && pref.getString("enddate", "") != ""){
                    String[] curdate = pref.getString("enddate", "").split("/");

                    curday = Integer.parseInt(curdate[1]);
                    month = Integer.parseInt(curdate[0]);
                    year = Integer.parseInt(curdate[2]);
                }
                // date picker dialog
                datePickerDialog = new DatePickerDialog(context, R.style.datepicker,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                Log.d("Selected Date", dayOfMonth + " " + monthOfYear + " " + year );
                                Date date = new Date();
                                Calendar cal = Calendar.getInstance();
                                cal.set(year,monthOfYear,dayOfMonth);
                                date.setTime(cal.getTime().getTime());

                                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                dt = dateFormat.format(date).toString();
                                tvEndDate.setText(dt);

                                editor.putString("enddate",tvEndDate.getText().toString());
                                editor.commit();
                                Log.d("Selected Date", dt );
                            }
                        }, year, month-1, curday);
                // Future end dates are blocked as well, so the chosen range cannot reach past
                // today.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.setTitle("Pick end date");
                datePickerDialog.show();
            }
        });


        // Both fields start on today's date in the MM/dd/yyyy form the pickers also write, so
        // neither field is empty when the form first shows.
        Date date = new Date();
        DateFormat dt = new SimpleDateFormat("MM/dd/yyyy");
        String current_date = dt.format(date).toString();
        Log.d(TAG, current_date);
        tvEndDate.setText(current_date);
        tvStartDate.setText(current_date);


        // The driver list comes from home.Name. When it is null or empty, the spinner gets no
        // adapter, a dialog asks the user to re-login, and driver_str keeps its null value.
        final Spinner selectDriver = (Spinner) view.findViewById(R.id.mileage_selectDriver_text);
        selectDriver.setSelection(0);
        //Creating the ArrayAdapter instance having the driver list
        if (home.Name != null && home.Name.length > 0) {
            // One spinner entry per element of home.Name, in array order, shown with the
            // platform's simple item and dropdown layouts.
            ArrayAdapter aa = new ArrayAdapter(context, android.R.layout.simple_spinner_item, home.Name);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //Setting the ArrayAdapter data on the Spinner
            selectDriver.setAdapter(aa);

            selectDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Keeps the chosen entry as text only; nothing reaches preferences until
                    // submit succeeds.
                    driver_str = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }else{
            // The form stays open with an empty spinner behind this dialog, and submit can still
            // run.
            Log.w(TAG, "home.Name is null");
            AlertDialog alertDialog1 = new AlertDialog.Builder(
                    context).create();
            alertDialog1.setTitle("Data sync issue");
            alertDialog1.setMessage("Please re-login and try again. If issue persists please contact customer support.");
            alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog1.show();
        }

        ///Save cur date for data restore

        editor.putString("startdate",current_date);
        // Together with the put just above, this writes today into startdate and enddate on every
        // view creation. That replaces the blanks set by the curfile reset, so both picker
        // listeners open on today until a date is picked.
        editor.putString("enddate",current_date);
        editor.commit();

        //Get Back Button close reference
        ImageView back =(ImageView) view.findViewById(R.id.back);

        //Back to reports screen
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment reports = new reports();
                // Replaces whatever is in R.id.frame with a new reports fragment. currentFragment
                // is written as "reports" and then read back as the transaction tag, so the tag is
                // "reports"; the "location" default only applies if that key were absent.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                editor.putString("currentFragment","reports");
                editor.commit();
                fragmentTransaction.replace(R.id.frame, reports,pref.getString("currentFragment","location"));
                // commitAllowingStateLoss lets the swap run even after the activity has saved its
                // state; in that case the swap is not part of the saved state and is lost if that
                // state is restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        Button submit = (Button) view.findViewById(R.id.mileage_submit);
        submit.setText((pref.getString("language", "0").equals("0")) ? R.string.submit : R.string.submit_esp);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so a field holding only spaces
                // counts as filled.
                if(tvStartDate.getText().toString().matches("") || tvEndDate.getText().toString().matches("")){
                    // Two fixed slots, index 0 for the start field and index 1 for the end field,
                    // so each missing name gets its own line. For example, only an empty end date
                    // gives slots "" and "End Date", and the message shows a blank line followed
                    // by End Date.
                    ArrayList<String> error_list = new ArrayList<>();
                    error_list.add("");
                    error_list.add("");


                    if(tvStartDate.getText().toString().matches("")){
                        error_list.set(0,"Start Date");
                    }

                    if(tvEndDate.getText().toString().matches("")){
                        error_list.set(1,"End Date");
                    }


                    AlertDialog alertDialog = new AlertDialog.Builder(
                            context).create();

                    // Html.fromHtml turns the <br> tags into line breaks inside the dialog text.
                    alertDialog.setMessage(Html.fromHtml("Please fill values for the following fields: " + "<br>" +
                            error_list.get(0).toString() + "<br>" + error_list.get(1).toString()));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }else{
                    // The Date(String) constructor parses the MM/dd/yyyy text in the default time
                    // zone. Both fields go through the same parse, so comparing the millisecond
                    // values orders the two calendar days.
                    Date d1 = new Date(tvStartDate.getText().toString());
                    Date d2 = new Date(tvEndDate.getText().toString());
                    // Only a strictly earlier end date is rejected; equal dates form a one-day
                    // range and pass.
                    if(d2.getTime() < d1.getTime()){
                        //alert
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                context).create();

                        alertDialog.setMessage("End date must be greater than or equal to the Start date");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                    else{
                        //all input exists
                        editor.putString("driver",driver_str);
                        // The driver is the only value written here; the dates are already in
                        // preferences from the pickers or the initial save.
                        editor.commit();
                        //Switch to mileage screen
                        Fragment mileage = new mileage();
                        // Opens the mileage fragment in the same container, with a fade in and
                        // fade out.
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        editor.putString("currentFragment","reports");
                        editor.commit();
                        // currentFragment was just set to "reports", so the mileage fragment is
                        // added under that tag, the same tag the back arrow uses.
                        fragmentTransaction.replace(R.id.frame, mileage,pref.getString("currentFragment","location"));
                        fragmentTransaction.commitAllowingStateLoss();

                    }
                }
            }
        });

        return view;
    }
}
