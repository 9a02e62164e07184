/*
 * Collects device and app details into public fields at construction, as the body of a server-list
 * request. Lookups that can throw are wrapped so the constructor does not fail on them, and aid
 * and plmn fall back to fixed defaults. hasVpnInterface is also usable on its own to check for an
 * active tunnel interface.
 */
package com.android.shuttlevpn.free.proxy.gaming.vpnspeed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

public class ServerListRequest {
    public String aid;
    public String pkg;
    public String country;
    public String plmn;
    public String adid;
    public String lang;
    public String simCountryIos;
    public int sdk;
    public int ver;
    public boolean bvpn;
    public long currentTime;

    public ServerListRequest(Context context) {

        // Any failure or an empty Android ID leaves aid as -1.
        String aid = "-1";
        try {
            aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        if (aid == null || TextUtils.isEmpty(aid)) {
            aid = "-1";
        }
        this.aid = aid;
        pkg = "com.app.any.vpn";
        sdk = Build.VERSION.SDK_INT;
        ver = 40;
        bvpn = hasVpnInterface();

        country = Locale.getDefault().getCountry();
        // The network operator is tried first and the SIM operator only when that is empty; if
        // both fail or are empty, plmn is stored as an empty string.
        String plmn = "";
        try {
            TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            plmn = telMngr.getNetworkOperator();
            if (TextUtils.isEmpty(plmn)) {
                plmn = telMngr.getSimOperator();
            }

        } catch (Throwable ignored) {
        }
        if (plmn != null && !TextUtils.isEmpty(plmn)) {
            this.plmn = plmn;
        } else {
            this.plmn = "";
        }

        String simCountryIso = "";
        try {
            TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simCountryIso = telMngr.getSimCountryIso();

        } catch (Exception e) {

        }

        // Unlike plmn, this is stored as returned, falling back to an empty string only when the
        // lookup throws.
        simCountryIos = simCountryIso;
        currentTime = System.currentTimeMillis();
        lang = "";
    }

    // True if an active tun/ppp interface with addresses exists
    public static boolean hasVpnInterface() {
        // Interfaces that are down or have no addresses are skipped, so an idle tunnel does not
        // count. Matching is by substring, so names such as tun0 or ppp0 match. Any exception
        // yields false.
        try {
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
            if (niEnum == null)
                return false;
            for (NetworkInterface ni : Collections.list(niEnum)) {
                if (!ni.isUp() || ni.getInterfaceAddresses().size() == 0)
                    continue;
                if (ni.getName().contains("tun") || ni.getName().contains("ppp")) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }


}
