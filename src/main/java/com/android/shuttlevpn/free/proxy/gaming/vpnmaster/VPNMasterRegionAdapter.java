/*
 * Feeds a spinner a flat list of VPN servers, drawing the same row for the closed view and the
 * dropdown. loadServers fetches through Api, parses the JSON array with Gson and posts setServers
 * to the main thread. setServers renames servers from the regions table, puts optimal-group
 * servers first, sorts the rest by name and replaces the adapter's items. getCountryWithCode later
 * finds servers in that list by code.
 */
package com.android.shuttlevpn.free.proxy.gaming.vpnmaster;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuttlevpn.free.proxy.gaming.R;
import com.android.shuttlevpn.free.proxy.gaming.VPNServerListRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.onServerListLoaded;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class VPNMasterRegionAdapter extends VPNServerListRegionAdapter<VPNMasterServer> {
    /**
     * Lookup table for getRegion. Servers whose two-letter prefix is absent here are dropped
     * unless they belong to the optimal group.
     */
    public static VPNRegion[] regions = {
            new VPNRegion("us", "United States"),
            new VPNRegion("gb", "United Kingdom"),
            new VPNRegion("ca", "Canada"),
            new VPNRegion("jp", "Japan"),
            new VPNRegion("de", "Germany"),
            new VPNRegion("hk", "Hong Kong"),
            new VPNRegion("sg", "Singapore"),
            new VPNRegion("sg_fi", "Singapore"),
            new VPNRegion("nl", "Netherlands"),
            new VPNRegion("fr", "France"),
            new VPNRegion("ru", "Russia"),
            new VPNRegion("au", "Australia"),
            new VPNRegion("id", "Indonesia"),
            new VPNRegion("it", "Italy"),
            new VPNRegion("ch", "Switzerland"),
            new VPNRegion("ua", "Ukraine"),
            new VPNRegion("tr", "Turkey"),
            new VPNRegion("in", "India"),
            new VPNRegion("ie", "Ireland"),
            new VPNRegion("se", "Sweden"),
            new VPNRegion("tw", "Taiwan"),
            new VPNRegion("vn", "Vietnam"),
            new VPNRegion("mx", "Mexico"),
            new VPNRegion("cz", "Czech Republic"),
            new VPNRegion("ae", "United Arab Emirates"),
            new VPNRegion("es", "Spain"),
            new VPNRegion("br", "Brazil"),
            new VPNRegion("dk", "Denmark"),
            new VPNRegion("th", "Thailand"),
            new VPNRegion("ph", "Philippines")
    };
    /**
     * Kept here for the inflater and Glide calls in getCustomView.
     */
    Context m_context;
    Api api;
    onServerListLoaded listener;//something to respond to ui events.

    public static class VPNRegion {
        String name = "";
        String code;

        VPNRegion(String code, String country) {
            this.code = code;
            this.name = country;
        }

        public boolean isRegionAny() {
            return this.name.equals("Any");
        }
    }

    /**
     * Stored in each row's tag, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public SignalStrengthView signalView;
    }

    public void loadServers() {
        this.api.getServerList(new Api.onVPNCountriesLoaded() {
            public void onFailure() {
                if (VPNMasterRegionAdapter.this.listener != null) {
                    VPNMasterRegionAdapter.this.listener.onFailed();
                }
            }

            // Parsing runs on the callback's thread; only setServers is posted to the main looper.
            public void onLoaded(JSONArray result) {
                final List<VPNMasterServer> serverList = new Gson().fromJson(result.toString(), new TypeToken<List<VPNMasterServer>>() {
                }.getType());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        VPNMasterRegionAdapter.this.setServers(serverList);
                    }
                });
                // This fires right after posting, so the listener hears onLoaded before the posted
                // setServers has run, and then hears it again from setServers.
                if (VPNMasterRegionAdapter.this.listener != null) {
                    VPNMasterRegionAdapter.this.listener.onLoaded();
                }
            }
        });
    }

    public VPNMasterRegionAdapter(Context m_context, onServerListLoaded listener) {
        super(m_context, R.layout.region_spinner_row);
        this.m_context = m_context;
        this.api = new Api(this.m_context);
        this.listener = listener;
    }

    /**
     * Returns the first item whose countryCode equals code ignoring case, or null. Optimal servers
     * come first and keep their own countryCode, so with an optimal "US" ahead of a regular "us",
     * asking for "us" returns the optimal one.
     */
    public VPNMasterServer getCountryWithCode(String code) {
        if (code == null) {
            return null;
        }
        for (int i=0; i < getCount(); i++) {
            VPNMasterServer vpnServer = getItem(i);
            if (vpnServer != null && code.toLowerCase().equals(vpnServer.countryCode.toLowerCase())) {
                return vpnServer;
            }
        }
        return null;
    }

    /**
     * Reuses the ViewHolder stored on a recycled row; otherwise it inflates the premium row
     * layout, not the layout passed to super.
     */
    public View getCustomView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            inflater = (LayoutInflater) this.m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.region_spinner_row_premium, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.regionSpinnerRowText);
            holder.icon = convertView.findViewById(R.id.regionSpinnerRowImage);
            holder.signalView = convertView.findViewById(R.id.signal_strength);
            convertView.setTag(holder);
        }
        VPNMasterServer item = getItem(pos);
        holder.name.setText(item.countryName);
        holder.signalView.setSignalLevel(item.score);
        // Clearing first cancels any load left from the row's previous item. Without it, a late
        // image could overwrite the launcher icon set for an optimal server.
        Glide.with(this.m_context).clear(holder.icon);
        if (item.isOptimal()) {
            holder.icon.setImageResource(R.mipmap.ic_launcher);
        } else {
            Glide.with(this.m_context).load(item.image).placeholder(R.drawable.any_server_icon).into(holder.icon);
        }
        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Linear, case-insensitive search that returns null when no entry matches.
     */
    public VPNRegion getRegion(String code) {
        for (VPNRegion region : regions) {
            if (region.code.toLowerCase().equals(code.toLowerCase())) {
                return region;
            }
        }
        return null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public void reload() {
        loadServers();
    }

    /**
     * Runs on the main thread via loadServers, since it replaces the adapter's items.
     */
    public void setServers(List<VPNMasterServer> servers) {
        List<VPNMasterServer> finalList = new ArrayList<>();
        List<VPNMasterServer> regularList = new ArrayList<>();
        List<VPNMasterServer> optimalList = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            VPNMasterServer server = servers.get(i);
            // Codes longer than two characters are looked up by their first two, e.g. "fr_2" gives
            // "fr" and so France.
            VPNRegion region = server.countryCode.length() > 2 ? getRegion(server.countryCode.substring(0, 2)) : getRegion(server.countryCode);
            // Regular servers need a known region and take its name. Optimal servers are kept even
            // without one and get the "Optimal Server " prefix only when the region is found, e.g.
            // "jp_1" becomes "Optimal Server Japan".
            if (server.group == null || !server.group.equals("optimal")) {
                if (region != null) {
                    server.countryName = region.name;
                    regularList.add(server);
                }
            } else {
                if (region != null) {
                    server.countryName = "Optimal Server " + region.name;
                }
                optimalList.add(server);
            }
        }
        // Only regular servers are sorted; optimal ones keep their input order at the top.
        Collections.sort(regularList, new Comparator<VPNMasterServer>() {
            public int compare(VPNMasterServer s1, VPNMasterServer s2) {
                return s1.countryName.compareToIgnoreCase(s2.countryName);
            }
        });
        finalList.addAll(optimalList);
        finalList.addAll(regularList);
        clear();
        addAll(finalList);
        if (this.listener != null) {
            this.listener.onLoaded();
        }
        notifyDataSetChanged();
    }
}
