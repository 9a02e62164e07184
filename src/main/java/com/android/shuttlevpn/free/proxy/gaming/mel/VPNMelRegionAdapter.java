/*
 * Shows a flat spinner list of servers fetched from MelAPI, without grouping them by country. The
 * constructor calls reload, which clears the list and starts the fetch. The callback copies each
 * group's code and name onto its servers, merges every server into one list and posts it to the
 * main thread. There setServers keeps only servers whose country is in regions, sorts them by
 * country name, adds them, tells the listener and refreshes. getView and getDropDownView both
 * render through getCustomView, which caches row views in a holder stored in the view's tag.
 */
package com.android.shuttlevpn.free.proxy.gaming.mel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuttlevpn.free.proxy.gaming.R;
import com.android.shuttlevpn.free.proxy.gaming.Utils;
import com.android.shuttlevpn.free.proxy.gaming.VPNServerListRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.onServerListLoaded;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VPNMelRegionAdapter extends VPNServerListRegionAdapter<MelServerLocations.MelServer> {


    /**
     * Pairs a country code with a display name. isRegionAny is true only for the name "Any", which
     * no entry in regions uses.
     */
    public static class VPNRegion {
        String code;
        String name = "";

        VPNRegion(String code, String name){
            this.code = code;
            this.name = name;
        }

        public boolean isRegionAny(){
            return name.equals("Any");
        }
    }

    /**
     * Whitelist applied in setServers. Servers whose country_code has no case-insensitive match
     * here are left out.
     */
    public static VPNRegion[] regions = {
            new VPNRegion("us", "United States"),
            new VPNRegion("gb", "United Kingdom"),
            new VPNRegion("ca", "Canada"),
            new VPNRegion("jp", "Japan"),
            new VPNRegion("de", "Germany"),
            new VPNRegion("hk", "Hong Kong"),
            new VPNRegion("sg", "Singapore"),
            new VPNRegion("nl", "Netherlands"),
            new VPNRegion("fr", "France"),
            new VPNRegion("pl", "Poland"),
            new VPNRegion("au", "Australia"),
            new VPNRegion("es", "Spain"),
            new VPNRegion("kr", "Korea"),
            new VPNRegion("it", "Italy"),
            new VPNRegion("ch", "Switzerland"),
            new VPNRegion("in", "India"),
            new VPNRegion("br", "Brazil")
    };

    /**
     * Cached row views, stored in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView name;
        public ImageView icon;
    }

    Context m_context;
    onServerListLoaded listener;

    /**
     * Linear, case-insensitive search over regions, returning null when nothing matches. For
     * example, "US" matches "us".
     */
    public VPNRegion getRegion(String code) {
        for(VPNRegion region : regions) {
            if(region.code.toLowerCase().equals(code.toLowerCase()))
                return region;
        }
        return null;
    }

    /**
     * The context is kept because getCustomView inflates rows and loads images with it. The
     * listener is stored before reload so callbacks from this load can reach it.
     */
    public VPNMelRegionAdapter(Context context, onServerListLoaded listener) {
        super(context, R.layout.region_spinner_row);

        this.m_context = context;
        this.listener = listener;

        reload();
    }




    /**
     * The closed spinner and its dropdown render rows the same way.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent);
    }


    /**
     * Unlike the expandable adapter, this callback does not filter. Every group's servers are
     * merged here, and filtering happens in setServers.
     */
    public void loadServers(){

        MelAPI.getServerList(m_context, new MelAPI.onServerListLoadedListener() {
            @Override
            public void onServerListFailed() {
                if(listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onServerListLoaded(List<MelServerLocations> servers) {
                Log.d("PowerVPN", "loaded data");
                List<MelServerLocations.MelServer> serversCombined = new ArrayList<>();
                for(int i=0; i < servers.size(); i++){
                    MelServerLocations server = servers.get(i);
                    for(int j=0; j< server.servers.size(); j++){
                         // The group's code and name are copied onto each server because rows and
                         // filtering read only the server's own fields.
                         server.servers.get(j).country_code = server.iso_code;
                        server.servers.get(j).country_name = server.desc;
                    }
                    serversCombined.addAll(server.servers);
                }
                // Posting to the main looper keeps adapter changes and notifyDataSetChanged on the
                // UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setServers(serversCombined);
                    }
                });
            }
        });
    }

    /**
     * A recycled convertView is expected to carry the ViewHolder tag set below. Otherwise a new
     * row is inflated and tagged.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.region_spinner_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView
                    .findViewById(R.id.regionSpinnerRowText);
            viewHolder.icon = convertView.findViewById(R.id.regionSpinnerRowImage);
            convertView.setTag(viewHolder);
        }

        MelServerLocations.MelServer region = getItem(position);

        // Only the country name is shown, so several servers from one country appear as identical
        // rows.
        viewHolder.name.setText(region.country_name);
        // Clearing first stops a recycled row from showing the previous flag while the new one
        // loads.
        Glide.with(m_context).clear(viewHolder.icon);
        Glide.with(m_context)
                .load(Utils.getIMGUrl(region.country_code.toLowerCase()))
                .placeholder(R.drawable.any_server_icon)
                .into(viewHolder.icon);

        return convertView;
    }

    @Override
    public void reload() {
        clear();
        loadServers();
    }

    /**
     * Filters against regions, so a server stamped "US" is kept because the match ignores case.
     * Collections.sort is stable, so servers of the same country keep the order they arrived in.
     */
    public void setServers(List<MelServerLocations.MelServer> servers) {
        List<MelServerLocations.MelServer> result = new ArrayList<>();
        for (int i=0; i<servers.size(); i++) {
            MelServerLocations.MelServer server = servers.get(i);
            if(getRegion(server.country_code) != null) {
                result.add(server);
            }
        }
        Collections.sort(result, VPNMelRegionAdapter::compareByCountryName);
        addAll(result);

        // The listener hears onLoaded before the views are refreshed.
        if(listener != null) {
            listener.onLoaded();
        }

        notifyDataSetChanged();
    }

    /**
     * Case-insensitive order on the country name copied during loading.
     */
    static int compareByCountryName(MelServerLocations.MelServer server1, MelServerLocations.MelServer server2) {
        return server1.country_name.compareToIgnoreCase((server2.country_name));
    }

}
