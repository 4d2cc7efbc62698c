/*
 * Saves and loads login and permission settings as strings in shared preferences. Each
 * PreferencePojo field is stored under a key of the same name. Saving goes through SplashScreen's
 * editor, while loading reads the "DataStore" file through the App context.
 */
package com.alviLia.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alviLia.App;
import com.alviLia.Pojo.PreferencePojo;
import com.alviLia.activity.SplashScreen;

public class PreferenceUtil {

    public static void setPreference(PreferencePojo p){
        SharedPreferences.Editor edit = SplashScreen.getEditor();
        edit.putString("username", p.getUsername());
        // The password is removed on every save, so a later getPreference returns "" for it.
        edit.remove("password");
        edit.putString("flag", p.getFlag());
        edit.putString("authcode", p.getAuthcode());
        edit.putString("isParent", p.getIsParent());
        edit.putString("trackpermission", p.getTrackpermission());
        edit.putString("reportpermission", p.getReportpermission());
        edit.putString("scorepermission", p.getScorepermission());
        // commit() blocks until the values are written.
        edit.commit();
    }

    public static PreferencePojo getPreference(){
        // Missing keys fall back to "" for text fields, "0" for flag and isParent, and "false" for
        // the three permissions.
        SharedPreferences pref = App.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        PreferencePojo p = new PreferencePojo();
        p.setUsername(pref.getString("username", ""));
        p.setPassword(pref.getString("password", ""));
        p.setFlag(pref.getString("flag", "0"));
        p.setAuthcode(pref.getString("authcode", ""));
        p.setIsParent(pref.getString("isParent", "0"));
        p.setTrackpermission(pref.getString("trackpermission", "false"));
        p.setReportpermission(pref.getString("reportpermission", "false"));
        p.setScorepermission(pref.getString("scorepermission", "false"));
        return p;
    }

}
