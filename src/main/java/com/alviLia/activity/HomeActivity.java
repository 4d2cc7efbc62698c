/*
 * One activity swaps fragments into R.id.frame by index: the options menu gives each entry an item
 * id equal to its index, and show turns that index into a fragment and its tag. MENU_LABELS,
 * MENU_TAGS and the switch in show must stay in the same order, since one index addresses all
 * three. Each switch also records the tag under "currentFragment" in the "DataStore" preferences,
 * which other screens write too.
 */
package com.alviLia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alviLia.R;
import com.alviLia.fragment.DocumentList;
import com.alviLia.fragment.DocumentView;
import com.alviLia.fragment.FamilyFirstEnhancements;
import com.alviLia.fragment.HandshakeHistory;
import com.alviLia.fragment.home;
import com.alviLia.fragment.reports;
import com.alviLia.fragment.trackhistoryform;

/**
 * Hosts every screen in the FrameLayout "frame", starting on the map (tag "location"). The menu
 * opens the screens that no other screen opens.
 */
public class HomeActivity extends AppCompatActivity {

    /** Menu labels (English, Spanish) and the tag each screen is stored and replaced under. */
    private static final int[][] MENU_LABELS = {
            {R.string.nav_home, R.string.nav_home_esp},
            {R.string.nav_familyfirst, R.string.nav_familyfirst_esp},
            {R.string.nav_trackhistory, R.string.nav_trackhistory_esp},
            {R.string.nav_reports, R.string.nav_reports_esp},
            {R.string.nav_handshake_history, R.string.nav_handshake_history_esp},
            {R.string.nav_document_list, R.string.nav_document_list_esp},
            {R.string.nav_document_view, R.string.nav_document_view_esp}};
    private static final String[] MENU_TAGS = {"location", "familyfirst", "trackhistory", "reports",
            "handshakehistory", "documentlist", "documentview"};

    public SharedPreferences pref;

    /**
     * Null-safe comparison: two nulls are equal, and a null against a string is not.
     */
    public static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        pref = getSharedPreferences("DataStore", MODE_PRIVATE);
        // Only on a fresh start; after recreation the fragment manager restores the screen that
        // was showing, so it is not replaced by the map.
        if (savedInstanceState == null)
            show(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A missing key or "0" picks the English column 0; any other stored value picks Spanish.
        int language = pref.getString("language", "0").equals("0") ? 0 : 1;
        for (int i = 0; i < MENU_LABELS.length; i++)
            menu.add(Menu.NONE, i, i, MENU_LABELS[i][language]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids outside 0 to 6 belong to other menu items and go to the superclass.
        if (item.getItemId() >= 0 && item.getItemId() < MENU_TAGS.length) {
            show(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void show(int index) {
        Fragment screen;
        switch (index) {
            case 1: screen = new FamilyFirstEnhancements(); break;
            case 2: screen = new trackhistoryform(); break;
            case 3: screen = new reports(); break;
            case 4: screen = new HandshakeHistory(); break;
            case 5: screen = new DocumentList(); break;
            case 6: screen = new DocumentView(); break;
            default: screen = new home();
        }
        // commit writes synchronously, before the transaction runs, and commitAllowingStateLoss
        // lets the swap go ahead even after the activity's state has been saved.
        pref.edit().putString("currentFragment", MENU_TAGS[index]).commit();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, screen, MENU_TAGS[index])
                .commitAllowingStateLoss();
    }
}
