package com.solvivio.finbox001;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: the shared values, the preferences, the header, toasts and the requests
 * to the server. A screen gets each reply in its updateFromDownload(JSONObject).
 */
public abstract class FinboxAppCompatActivity extends Activity implements DownloadCallback {

    protected Globals g;
    protected SharedPreferences prefs;
    /** Edits the preferences that hold "api_access" and "cookie". */
    protected SharedPreferences.Editor editor;
    /** The path that a screen loads its data from. */
    protected String download_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g = (Globals) getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
    }

    public void startDownload() {
        startDownload("");
    }

    public void startDownload(String path) {
        startDownload(path, null);
    }

    /**
     * Sends api_access and cookie, the username and password while registering, and the screen's
     * data under "data", to the path under the server's base URL.
     */
    public void startDownload(String path, JSONObject data) {
        JSONObject request = new JSONObject();
        try {
            String apiAccess = prefs.getString("api_access", "");
            request.put("api_access", apiAccess);
            request.put("cookie", prefs.getString("cookie", ""));
            if (apiAccess.equals("register.android")) {
                request.put("username", g.getUsername());
                request.put("password", g.getPassword());
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FinboxNetworkFragment.getInstance(getFragmentManager())
                .startDownload(getString(R.string.api_base_url) + path, request.toString());
    }

    @Override
    public void updateFromDownload(String result) {
        // Replies reach the screens parsed, through updateFromDownload(JSONObject).
    }

    @Override
    public void finishDownloading() {
        // Each request runs in a task of its own, so there is nothing to release.
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
        // The screens show no progress; the upload screens cover the form with their overlay.
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    public void showToast(String text, int duration, int gravity) {
        Toast toast = Toast.makeText(this, text, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public void showCompanyName() {
        ((TextView) findViewById(R.id.company)).setText(g.getCompanyName());
    }

    public void setCurrentDate() {
        ((TextView) findViewById(R.id.current_date))
                .setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()));
    }

    /** Turns a "yyyy-MM-dd HH:mm:ss" value into the date and time down to the minute. */
    public String formatSqlDate(String sqlDate) {
        return formatSqlDate(sqlDate, "min");
    }

    /** As formatSqlDate(String); "sec" as the smallest unit keeps the seconds. */
    public String formatSqlDate(String sqlDate, String smallestUnit) {
        String pattern = smallestUnit.equals("sec") ? "MMM d, yyyy h:mm:ss a" : "MMM d, yyyy h:mm a";
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(sqlDate);
            return new SimpleDateFormat(pattern, Locale.US).format(date);
        } catch (ParseException e) {
            return sqlDate;
        }
    }
}
