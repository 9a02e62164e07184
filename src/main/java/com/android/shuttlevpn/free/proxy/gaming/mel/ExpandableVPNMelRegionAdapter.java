/*
 * Fills an expandable server list with one parent row per country group fetched from MelAPI and
 * one child row per server. The constructor calls reload, which clears the list and starts an
 * asynchronous fetch. The callback drops groups whose iso_code is not in regions, copies each
 * group's code and name onto its servers, and posts the groups to the main thread. There
 * setServers sorts them by description, adds them, tells the listener and refreshes the views.
 * Parent rows show the group name with its server count and flip a caret when expanded. Child rows
 * show the country name numbered by position, and both kinds of row load a flag with Glide.
 */
package com.android.shuttlevpn.free.proxy.gaming.mel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuttlevpn.free.proxy.gaming.R;
import com.android.shuttlevpn.free.proxy.gaming.Utils;
import com.android.shuttlevpn.free.proxy.gaming.base.BaseExpandableChildViewHolder;
import com.android.shuttlevpn.free.proxy.gaming.base.BaseExpandableParentViewHolder;
import com.android.shuttlevpn.free.proxy.gaming.base.ExpandableVPNServerListRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.base.Parent;
import com.android.shuttlevpn.free.proxy.gaming.onServerListLoaded;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExpandableVPNMelRegionAdapter extends ExpandableVPNServerListRegionAdapter<ExpandableVPNMelRegionAdapter.AdapterMelServerGroup,MelServerLocations.MelServer, ExpandableVPNMelRegionAdapter.ViewHolder, ExpandableVPNMelRegionAdapter.ParentViewHolder> {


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
     * Whitelist of country codes. Server groups whose iso_code has no case-insensitive match here
     * are left out of the list.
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


    onServerListLoaded listener;

    /**
     * Linear, case-insensitive search over regions. For example, "GB" matches the "gb" entry.
     * Returns null when there is no match, which is how callers filter.
     */
    public VPNRegion getRegion(String code) {
        for(VPNRegion region : regions) {
            if(region.code.toLowerCase().equals(code.toLowerCase()))
                return region;
        }
        return null;
    }

    /**
     * The listener may be null. It is stored before reload runs, so callbacks from the load
     * started here can reach it.
     */
    public ExpandableVPNMelRegionAdapter(Context context, onServerListLoaded listener) {
        super(context);

        this.listener = listener;

        reload();
    }


    /**
     * On failure only listener.onFailed runs, and the list stays as reload's clear left it.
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
                List<AdapterMelServerGroup> serversGroup = new ArrayList<>();
                for(int i=0; i < servers.size(); i++){
                    MelServerLocations server = servers.get(i);
                    if(getRegion(server.iso_code) == null) continue;
                    for(int j=0; j< server.servers.size(); j++){
                        // Copies the group's code and name onto each server, because child rows
                        // render from the server alone, not from its group. This changes the
                        // fetched objects in place.
                        server.servers.get(j).country_code = server.iso_code;
                        server.servers.get(j).country_name = server.desc;
                    }
                    serversGroup.add(new AdapterMelServerGroup(server));
                }
                // Adapter contents and notifyDataSetChanged are touched only from the main looper.
                // Posting means setServers runs there whatever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setServers(serversGroup);
                    }
                });
            }
        });
    }



    /**
     * Parent rows bind the name, flag and caret views. Child rows use the same text and image ids
     * but have no caret.
     */
    @Override
    public ParentViewHolder onCreateParentViewHolder(View convertView) {
        ParentViewHolder viewHolder = new ParentViewHolder();

        viewHolder.name = convertView.findViewById(R.id.regionSpinnerRowText);
        viewHolder.icon = convertView.findViewById(R.id.regionSpinnerRowImage);
        viewHolder.serverCaret = convertView.findViewById(R.id.show_servers_caret);

        return viewHolder;
    }

    @Override
    public ViewHolder onCreateViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.name = convertView.findViewById(R.id.regionSpinnerRowText);
        viewHolder.icon = convertView.findViewById(R.id.regionSpinnerRowImage);

        return viewHolder;
    }

    @Override
    public void reload() {
        clear();
        loadServers();
    }

    /**
     * Sorts the passed list in place. The listener hears onLoaded before the views are refreshed.
     */
    public void setServers(List<AdapterMelServerGroup> servers) {

        Collections.sort(servers, ExpandableVPNMelRegionAdapter::compareByDescription);
        addAll(servers);
        if(listener != null) {
            listener.onLoaded();
        }

        notifyDataSetChanged();
    }

    /**
     * Case-insensitive order on group description, so "germany" sorts before "Japan".
     */
    static int compareByDescription(AdapterMelServerGroup serverGroup1, AdapterMelServerGroup serverGroup2) {
        return serverGroup1.getServer().desc.compareToIgnoreCase((serverGroup2.getServer().desc));
    }


    /**
     * Wraps one fetched group. Its children are the group's own servers list, so the stamped
     * country fields are visible here.
     */
    public static class AdapterMelServerGroup implements Parent<MelServerLocations.MelServer, ViewHolder, ParentViewHolder> {
        private MelServerLocations locationGroup;

        public AdapterMelServerGroup(MelServerLocations locationGroup) {
            this.locationGroup = locationGroup;
        }

        @Override
        public List<MelServerLocations.MelServer> getChildren() {
            return this.locationGroup.servers;
        }

        public MelServerLocations getServer() {
            return locationGroup;
        }

        @Override
        public void renderChildView(Context context, int position, ViewHolder convertView) {
            // Numbers servers from 1 within the group. For example, position 2 in the "Japan"
            // group reads "Japan 3". The icon is cleared before the new load so a recycled view
            // never keeps the previous flag.
            MelServerLocations.MelServer server = getChildren().get(position);
            convertView.name.setText(server.country_name+" "+(position + 1));
            Glide.with(context).clear(convertView.icon);
            Glide.with(context)
                    .load(Utils.getIMGUrl(server.country_code.toLowerCase()))
                    .placeholder(R.drawable.any_server_icon)
                    .into(convertView.icon);
        }

        @Override
        public void renderView(Context context, ParentViewHolder convertView, boolean isExpanded) {
            // Shows the name and child count, for example "Japan (4)".
            convertView.name.setText(locationGroup.desc+" ("+getChildren().size()+")");
            Glide.with(context).clear(convertView.icon);
            Glide.with(context)
                    .load(Utils.getIMGUrl(locationGroup.iso_code.toLowerCase()))
                    .placeholder(R.drawable.any_server_icon)
                    .into(convertView.icon);
            // Expanded groups flip the caret 180 degrees around the X axis, and collapsed groups
            // reset it to 0.
            if(isExpanded) {
                convertView.serverCaret.setRotationX(180f);
            } else {
                convertView.serverCaret.setRotationX(0f);
            }

        }
    }


    /**
     * Child row views, filled in onCreateViewHolder.
     */
    public static class ViewHolder extends BaseExpandableChildViewHolder {
        public TextView name;
        public ImageView icon;
    }

    /**
     * Parent row views, including the caret that shows the expanded state.
     */
    public static class ParentViewHolder extends BaseExpandableParentViewHolder {
        public TextView name;
        public ImageView icon;
        public ImageView serverCaret;
    }

}
