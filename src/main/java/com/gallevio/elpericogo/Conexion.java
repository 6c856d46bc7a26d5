/*
 * Two unrelated helpers: one lifts every StrictMode restriction on the calling thread's policy,
 * network calls included, and the other reports whether an active network exists and is connected.
 */
package com.gallevio.elpericogo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

public class Conexion {

    public void setLaxStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public boolean isNetworkOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case reads as
        // offline instead of throwing.
        return netInfo != null && netInfo.isConnected();
    }
}
