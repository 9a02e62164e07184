// Stand-in for the rateme library's RateMeDialogTimer: remembers that the user opted out of the
// rating prompt, which here also counts as having rated.
package com.androidsx.rateme;

import android.content.Context;
import android.content.SharedPreferences;

public class RateMeDialogTimer {
    private static final String PREFS = "rateme";
    private static final String KEY_OPT_OUT = "opt_out";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setOptOut(Context context, boolean optOut) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, optOut).apply();
    }

    public static boolean wasRated(Context context) {
        return prefs(context).getBoolean(KEY_OPT_OUT, false);
    }
}
