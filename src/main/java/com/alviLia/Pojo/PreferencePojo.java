/*
 * Plain holder of strings that SplashScreen fills after a successful login and passes to
 * PreferenceUtil.setPreference; every field is null until set.
 */
package com.alviLia.Pojo;

/**
 * The login and permissions kept in the "DataStore" preferences (see PreferenceUtil).
 */
public class PreferencePojo {

    private String username;
    /**
     * Holds the password exactly as typed; SplashScreen does not trim it.
     */
    private String password;
    /**
     * SplashScreen sets this to "1" after a login succeeds, and on its next start a "1" here sends
     * the user straight to HomeActivity.
     */
    private String flag;
    private String authcode;
    private String isParent;
    /**
     * The three permissions and isParent are kept as the server's text, copied with getString from
     * the login reply's data object, with no parsing into booleans.
     */
    private String trackpermission;
    private String reportpermission;
    private String scorepermission;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getAuthcode() {
        return authcode;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public String getIsParent() {
        return isParent;
    }

    public void setIsParent(String isParent) {
        this.isParent = isParent;
    }

    public String getTrackpermission() {
        return trackpermission;
    }

    public void setTrackpermission(String trackpermission) {
        this.trackpermission = trackpermission;
    }

    public String getReportpermission() {
        return reportpermission;
    }

    public void setReportpermission(String reportpermission) {
        this.reportpermission = reportpermission;
    }

    public String getScorepermission() {
        return scorepermission;
    }

    public void setScorepermission(String scorepermission) {
        this.scorepermission = scorepermission;
    }
}
