/*
 * Checks a server for a newer app version and shows an update dialog when needed. check() fetches
 * a JSON document on a background thread. Back on the main thread, it compares latestVersionCode
 * with a fixed threshold and decides whether to call showUpdateDialog. A version the user put off
 * with Remind Later is stored in default shared preferences, but it is read only in the
 * constructor. destroy() cancels a dialog that is still showing.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {


    /**
     * This path is appended to Utils.getServerUrl() each time a request is made.
     */
    private static final String UPDATE_CHECK_URL = "/shuttle-version.json";

    private Activity context;
    private SharedPreferences preferences;
    /**
     * Holds the version code the user asked to be reminded about later, or 0 when nothing is
     * stored. It is loaded only in the constructor, so a snooze saved by this instance does not
     * change it.
     */
    private int snoozedVersionCode = 0;
    /**
     * Holds the last dialog shown so that destroy() can cancel it; it stays null until a dialog
     * has been built.
     */
    private Dialog updateDialog;

    public AppUpdater(Activity activity) {
        this.context = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        snoozedVersionCode = preferences.getInt("snoozedVersionCode",0);
    }

    public void onResume() {
    }

    private void checkInAppUpdate() {
    }

    public void destroy() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
        }
    }

    /**
     * Builds the dialog from the updateMessage and forceUpdate fields. A forced update can't be
     * cancelled and has no Remind Later button. A missing field or a failure while building the
     * dialog is recorded in Crashlytics instead of being thrown.
     */
    private void showUpdateDialog(final JSONObject response) {
        try {
            String updateMessage = response.getString("updateMessage");
            final boolean isForceUpdate = response.getBoolean("forceUpdate");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if(!isForceUpdate) {
                builder.setTitle("New Update Available");
            } else {
                builder.setTitle("New Update Required");
            }
            builder.setMessage(updateMessage).setCancelable(!isForceUpdate);

            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Uses updateIntent when it is present, non-null and non-empty, and falls
                        // back to updateURL if no app can handle it. When there is no
                        // updateIntent, updateURL is used directly.
                        if(response.has("updateIntent") && !response.isNull("updateIntent") && !response.getString("updateIntent").isEmpty()) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("updateIntent"))));
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("updateURL"))));
                            }
                        } else {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("updateURL"))));
                        }
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            if (!isForceUpdate) {
                builder.setNegativeButton("Remind Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Snoozes exactly this latestVersionCode, so a later version from the
                            // server no longer matches and the dialog is offered again.
                            preferences.edit().putInt("snoozedVersionCode", response.getInt("latestVersionCode")).apply();
                        } catch (Exception e) {
                            //Ignore
                        }
                    }
                });
            }
            updateDialog = builder.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void check() {
        try {
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    try {
                        // Any failure here, whether network or JSON parsing, is recorded and falls
                        // through to return null.
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(Utils.getServerUrl() + UPDATE_CHECK_URL).openConnection();
                        urlConnection.setRequestMethod("GET");
                        // Only a 200 response is parsed; any other status returns null, and
                        // onPostExecute then shows nothing.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            return new JSONObject(Utils.convertStreamToString(urlConnection.getInputStream()));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    try {
                        // Example: latestVersionCode 170 with forceUpdate false and a stored
                        // snooze of 170 shows nothing. With forceUpdate true, the dialog shows
                        // whatever the snooze is. A value of 161 or less never shows a dialog.
                        if (jsonObject != null && (jsonObject.getInt("latestVersionCode") > 161)) {
                            if (jsonObject.getBoolean("forceUpdate")) {
                                showUpdateDialog(jsonObject);
                            } else if (snoozedVersionCode != jsonObject.getInt("latestVersionCode")) {
                                showUpdateDialog(jsonObject);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }.execute();
            checkInAppUpdate();
        } catch (Exception e) {
            Log.e("err","err",e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
