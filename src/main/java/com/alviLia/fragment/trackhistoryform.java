/*
 * Shows a track-history form with a start date, an end date, a data point from the datapoints
 * string array and a driver from home.Name, and on submit opens the trackhistory fragment in
 * R.id.frame. State flows through the "DataStore" SharedPreferences. The form keys are blanked
 * when curfile names another form, and each date picker writes its pick back as MM/dd/yyyy. Submit
 * writes the data point and driver only after both date checks pass. The date listeners read those
 * stored strings to choose where each picker opens, so writers and parser must keep the same
 * MM/dd/yyyy shape.
 */
package com.alviLia.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
 * All setup is done in onCreateView. The only state that outlives a view is what goes into
 * preferences and the static context.
 */
public class trackhistoryform extends Fragment {

    /**
     * Every write below goes through this single editor and is saved with the synchronous
     * commit(), so later reads through pref see it at once.
     */
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;

    /**
     * Only the most recently built picker is kept; each click on a date field builds and shows a
     * fresh one.
     */
    DatePickerDialog datePickerDialog;

    /**
     * Last values reported by the data point and driver spinners. Each stays null until its
     * spinner reports a selection, and both are written to preferences only on a successful
     * submit.
     */
    String dataPoint_str,driver_str;

    /**
     * Static, so it is shared by every instance of this class and reassigned each time a view is
     * created; listeners and dialogs built later read it from here.
     */
    public static  Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trackhistoryform, container, false);

        context = getContext();

        // The same "DataStore" file the mileage form uses; this screen adds the datapoint key to
        // the shared startdate, enddate, driver, curfile and language keys.
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        // When curfile names another form, its startdate, enddate, datapoint and driver values are
        // blanked so they do not carry over into this form, and curfile is claimed for
        // trackhistoryform.
        if(pref.getString("curfile", "") == null || !HomeActivity.equalStrings(pref.getString("curfile", "").toString(),"trackhistoryform")){
            editor.putString("startdate","");
            editor.putString("enddate","");
            editor.putString("datapoint","");
            editor.putString("driver","");
            editor.putString("curfile", "trackhistoryform");
        }
        // Committed on every pass; when the reset branch did not run, nothing new is written.
        editor.commit();

        ///Get widgets
        final TextView tvStartDate = (TextView) view.findViewById(R.id.trackhistory_startDate_text);
        final TextView tvEndDate = (TextView) view.findViewById(R.id.trackhistory_endDate_text);
        final Spinner selectDatapoint = (Spinner) view.findViewById(R.id.trackhistory_selectDatapoint_text);
        selectDatapoint.setSelection(0);
        Resources res = getResources();
        // Data point choices come from the string-array resource R.array.datapoints, in the order
        // the resource lists them.
        String[] datapointList = res.getStringArray(R.array.datapoints);
        final Spinner selectDriver = (Spinner) view.findViewById(R.id.trackhistory_selectDriver_text);
        selectDriver.setSelection(0);
        TextView start_date = (TextView) view.findViewById(R.id.start_date);
        TextView end_date = (TextView) view.findViewById(R.id.end_date);
        TextView tv_data_point = (TextView) view.findViewById(R.id.data_point);
        TextView driver = (TextView) view.findViewById(R.id.driver);
        TextView tv_titleText = (TextView) view.findViewById(R.id.menu_title) ;

        // A language value of "0", or a missing key that defaults to "0", picks English strings;
        // any other value picks the _esp variants.
        tv_titleText.setText((pref.getString("language", "0").equals("0")) ? R.string.nav_trackhistory : R.string.nav_trackhistory_esp);
        start_date.setText((pref.getString("language", "0").equals("0")) ? R.string.start_date : R.string.start_date_esp);
        end_date.setText((pref.getString("language", "0").equals("0")) ? R.string.end_date : R.string.end_date_esp);
        tv_data_point.setText((pref.getString("language", "0").equals("0")) ? R.string.datapoint : R.string.datapoint_esp);
        driver.setText((pref.getString("language", "0").equals("0")) ? R.string.driver : R.string.driver_esp);

        tvStartDate.setOnClickListener(new View.OnClickListener() {

            Calendar c = Calendar.getInstance();
            // Seeded from today when the listener is created, then overwritten on each click from
            // the stored start date when one exists, so the picker reopens on the last saved date.
            int curday = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            String dt;


            @Override
            public void onClick(View v) {
                // The stored text is split on "/" as MM/dd/yyyy: index 0 is the 1-based month,
                // index 1 the day, index 2 the year. Month part 11 and day part 02 give month 11
                // and curday 2, and month-1 below opens the picker on Calendar month index 10,
                // November.
                if(pref.getString("startdate", "") != null && pref.getString("startdate", "") != ""){
                    String[] curdate = pref.getString("startdate", "").split("/");

                    curday = Integer.parseInt(curdate[1]);
                    month = Integer.parseInt(curdate[0]);
                    year = Integer.parseInt(curdate[2]);
                }

                // date picker dialog
                datePickerDialog = new DatePickerDialog(context, R.style.datepicker,
                        new DatePickerDialog.OnDateSetListener() {
                            // monthOfYear is 0-based, matching Calendar.set, and the formatter
                            // writes it back as a 1-based MM, so the saved text parses correctly
                            // on the next click.
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // set day of month , month and year value in the edit text
                                Log.d("Selected Date", dayOfMonth + " " + monthOfYear + " " + year );
                                Date date = new Date();
                                // Only year, month and day are replaced; the current time of day
                                // stays in the Calendar but is dropped by the date-only format.
                                Calendar cal = Calendar.getInstance();
                                cal.set(year,monthOfYear,dayOfMonth);
                                date.setTime(cal.getTime().getTime());

                                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                dt = dateFormat.format(date).toString();


                                tvStartDate.setText(dt);


                                // Stored right away, so reopening the start picker lands on this
                                // date.
                                editor.putString("startdate",tvStartDate.getText().toString());
                                editor.commit();
                                Log.d("Selected Date", dt );
                            }
                        }, year, month-1, curday);
                // No start date later than the current moment can be chosen.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.setTitle("Pick start date");
                datePickerDialog.show();
            }
        });

        // Mirrors the start field, but uses the enddate key and the end text view.
        tvEndDate.setOnClickListener(new View.OnClickListener() {

            Calendar c = Calendar.getInstance();
            int curday = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            String dt;
            @Override
            public void onClick(View v) {
                // Parsed in the same month, day, year order as the start date.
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
                // End dates are capped at today as well, so the whole range lies in the past or
                // today.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.setTitle("Pick end date");
                datePickerDialog.show();
            }
        });


        // Both date fields open on today in MM/dd/yyyy, so neither is empty before the user
        // touches them.
        Date date = new Date();
        DateFormat dt = new SimpleDateFormat("MM/dd/yyyy");
        String current_date = dt.format(date).toString();
        tvEndDate.setText(current_date);
        tvStartDate.setText(current_date);
        //Creating the ArrayAdapter instance having the data point list
        ArrayAdapter aa = new ArrayAdapter(context,android.R.layout.simple_spinner_item,datapointList);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        selectDatapoint.setAdapter(aa);

        selectDatapoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Only the entry text is kept here; it reaches preferences at submit time.
                dataPoint_str = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The driver list comes from home.Name. A null or empty array leaves the driver spinner
        // without an adapter and driver_str at null, and shows the re-login dialog.
        if (home.Name != null && home.Name.length > 0) {
            ArrayAdapter aa_driver = new ArrayAdapter(context, android.R.layout.simple_spinner_item, home.Name);
            aa_driver.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //Setting the ArrayAdapter data on the Spinner
            selectDriver.setAdapter(aa_driver);

            selectDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Keeps the chosen driver name as text for submit to store.
                    driver_str = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else{
            // This path writes no log entry; the dialog is the only sign the driver list was
            // missing.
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
        // Together with the put above, this writes today into startdate and enddate on every view
        // creation, replacing any blanks from the curfile reset. Both picker listeners therefore
        // open on today until a date is picked.
        editor.putString("enddate",current_date);
        editor.commit();


        Button submit = (Button) view.findViewById(R.id.trackhistory_submit);
        submit.setText((pref.getString("language", "0").equals("0")) ? R.string.submit : R.string.submit_esp);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") holds only for an empty string; whitespace-only text passes as
                // filled.
                if(tvStartDate.getText().toString().matches("") || tvEndDate.getText().toString().matches("")){
                    // Slot 0 belongs to the start field and slot 1 to the end field, so each
                    // missing name prints on its own line. With only the start empty, the slots
                    // are "Start Date" and "", and the second line of the list is blank.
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

                    // Html.fromHtml turns the <br> tags into line breaks in the dialog message.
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
                    // Both texts go through the same Date(String) parse of MM/dd/yyyy in the
                    // default time zone, so their millisecond values order the two calendar days.
                    Date d1 = new Date(tvStartDate.getText().toString());
                    Date d2 = new Date(tvEndDate.getText().toString());
                    // Rejects only an end strictly before the start; identical dates give a valid
                    // one-day range.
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
                        editor.putString("datapoint",dataPoint_str);
                        // Data point and driver are saved in one commit; either can be null if its
                        // spinner never reported a selection.
                        editor.putString("driver",driver_str);
                        editor.commit();
                        //Switch to history screen
                        Fragment trackhistory = new trackhistory();
                        // Swaps the trackhistory fragment into R.id.frame with a fade in and fade
                        // out.
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        editor.putString("currentFragment","trackhistory");
                        editor.commit();
                        // currentFragment was just committed as "trackhistory", so that value, not
                        // the "location" default, becomes the tag of the new fragment.
                        fragmentTransaction.replace(R.id.frame, trackhistory,pref.getString("currentFragment","location"));
                        // commitAllowingStateLoss lets the swap run after the activity has saved
                        // its state; the swap is then not part of that saved state and is lost if
                        // the state is restored.
                        fragmentTransaction.commitAllowingStateLoss();

                    }
                }
            }
        });
        return view;
    }

}
