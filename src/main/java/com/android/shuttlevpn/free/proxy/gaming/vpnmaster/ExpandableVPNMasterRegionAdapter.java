/*
 * Builds an expandable list of VPN servers grouped by country and hands it to the base adapter.
 * loadServers fetches the list through Api, Gson turns the JSON array into VPNMasterServer
 * objects, and setServers runs on the main thread to fold them into AdapterMasterServerGroup
 * parents. Each parent is keyed by a two-letter region code, and every server in the "optimal"
 * group is gathered under one "Optimal Servers" parent. Groups are sorted by name, the optimal
 * parent is moved first, and the listener hears onLoaded or onFailed. renderView and
 * renderChildView fill the holders built by onCreateParentViewHolder and onCreateViewHolder.
 */
package com.android.shuttlevpn.free.proxy.gaming.vpnmaster;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class ExpandableVPNMasterRegionAdapter extends ExpandableVPNServerListRegionAdapter<ExpandableVPNMasterRegionAdapter.AdapterMasterServerGroup, VPNMasterServer, ExpandableVPNMasterRegionAdapter.ChildViewHolder, ExpandableVPNMasterRegionAdapter.ParentViewHolder> {
    /**
     * Known regions, searched case-insensitively by getRegion. A server whose code maps to none of
     * these is left out of every group. The order here does not affect what is shown, since
     * setServers sorts groups by name.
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
     * Built in the constructor from the inherited context; loadServers goes through it.
     */
    Api api;
    //something to respond to ui events.
    onServerListLoaded listener;

    public static class VPNRegion {
        String name = "";
        String code;

        VPNRegion(String code, String country) {
            this.code = code;
            this.name = country;
        }

        /**
         * True only for a region named exactly "Any"; no entry in regions has that name.
         */
        public boolean isRegionAny() {
            return this.name.equals("Any");
        }
    }

    /**
     * One expandable parent row: a display name, a code, and the servers shown as its children.
     * setServers uses the code to find the group again, and renderView uses it to build the flag
     * image URL.
     */
    public static class AdapterMasterServerGroup implements Parent<VPNMasterServer, ChildViewHolder, ParentViewHolder> {
        private String name;
        private String iso_code;
        private List<VPNMasterServer> servers;

        public AdapterMasterServerGroup(List<VPNMasterServer> servers, String group, String iso_code) {
            this.servers = servers;
            this.name = group;
            this.iso_code = iso_code;
        }

        /**
         * Appends to the list given to the constructor, so that list must be mutable; setServers
         * passes a fresh ArrayList.
         */
        public void addChildren(VPNMasterServer server) {
            this.servers.add(server);
        }

        public List<VPNMasterServer> getChildren() {
            return this.servers;
        }

        public void renderView(Context context, ParentViewHolder holder, boolean isExpanded) {
            // Shows the child count, e.g. "Japan (3)" for a group holding three servers.
            holder.name.setText(name + " (" + getChildren().size() + ")");
            // Clears any earlier Glide request on this recycled icon before loading, so an image
            // meant for another row cannot land here later; the placeholder shows until the flag
            // arrives.
            Glide.with(context).clear(holder.icon);
            Glide.with(context).load(Utils.getIMGUrl(iso_code.toLowerCase())).placeholder(R.drawable.any_server_icon).into(holder.icon);

            // Flips the caret upside down around the X axis while the group is open and restores
            // it when closed.
            if (isExpanded) {
                holder.serverCaret.setRotationX(180f);
            } else {
                holder.serverCaret.setRotationX(0f);
            }
        }

        /**
         * position indexes this group's children list, so it must lie in 0..size-1.
         */
        public void renderChildView(Context context, int position, ChildViewHolder holder) {
            VPNMasterServer masterServer = getChildren().get(position);
            holder.name.setText(masterServer.countryName);
            holder.signalView.setSignalLevel(masterServer.score);
            Glide.with(context).clear(holder.icon);
            Glide.with(context).load(masterServer.image).placeholder(R.drawable.any_server_icon).into(holder.icon);
        }


    }

    public static class ChildViewHolder extends BaseExpandableChildViewHolder {
        public ImageView icon;
        public TextView name;
        public SignalStrengthView signalView;
    }

    public static class ParentViewHolder extends BaseExpandableParentViewHolder {
        public ImageView icon;
        public TextView name;
        public ImageView serverCaret;
    }

    /**
     * Fetches asynchronously; on failure only the listener is told, and the current rows stay as
     * they are.
     */
    public void loadServers() {
        this.api.getServerList(new Api.onVPNCountriesLoaded() {
            public void onFailure() {
                if (ExpandableVPNMasterRegionAdapter.this.listener != null) {
                    ExpandableVPNMasterRegionAdapter.this.listener.onFailed();
                }
            }

            public void onLoaded(JSONArray result) {
                // Parsing runs on whatever thread delivers the callback; only setServers, which
                // changes adapter data, is posted to the main looper.
                final List<VPNMasterServer> serverList = new Gson().fromJson(result.toString(), new TypeToken<List<VPNMasterServer>>() {
                }.getType());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ExpandableVPNMasterRegionAdapter.this.setServers(serverList);
                    }
                });
            }
        });
    }

    /**
     * super must run first, because the Api is built from the m_context it sets.
     */
    public ExpandableVPNMasterRegionAdapter(Context ctx, onServerListLoaded listener) {
        super(ctx);
        this.api = new Api(this.m_context);
        this.listener = listener;
    }

    protected int getChildLayout() {
        return R.layout.region_spinner_child_premium;
    }

    /**
     * Linear, case-insensitive search that returns null when nothing matches, e.g. "JP" finds
     * Japan and "xx" gives null.
     */
    public VPNRegion getRegion(String code) {
        for (VPNRegion region : regions) {
            if (region.code.toLowerCase().equals(code.toLowerCase())) {
                return region;
            }
        }
        return null;
    }

    public ParentViewHolder onCreateParentViewHolder(View rowView) {
        ParentViewHolder holder = new ParentViewHolder();
        holder.name = rowView.findViewById(R.id.regionSpinnerRowText);
        holder.icon = rowView.findViewById(R.id.regionSpinnerRowImage);
        holder.serverCaret = rowView.findViewById(R.id.show_servers_caret);
        return holder;
    }

    public ChildViewHolder onCreateViewHolder(View rowView) {
        ChildViewHolder holder = new ChildViewHolder();
        holder.name = rowView.findViewById(R.id.regionSpinnerRowText);
        holder.icon = rowView.findViewById(R.id.regionSpinnerRowImage);
        holder.signalView = rowView.findViewById(R.id.signal_strength);
        return holder;
    }

    public void reload() {
        loadServers();
    }

    /**
     * Returns the index of the first group whose iso_code equals isoCode exactly (case-sensitive),
     * or -1. Callers pass lowercase codes, which match the lowercase codes in regions, and
     * "optimal" for the optimal group.
     */
    private static int findServerGroup(List<AdapterMasterServerGroup> servers, String isoCode) {
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).iso_code.equals(isoCode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Must run on the main thread since it changes adapter data; loadServers posts it there.
     */
    public void setServers(List<VPNMasterServer> servers) {
        List<AdapterMasterServerGroup> serverGroups = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            VPNMasterServer server = servers.get(i);
            // Codes longer than two characters are cut to their first two for lookup, e.g. "de_2"
            // gives "de" and so Germany; the full code stays on the server.
            VPNRegion region = server.countryCode.length() > 2 ? getRegion(server.countryCode.substring(0, 2)) : getRegion(server.countryCode);
            int found;
            if (server.group == null || !server.group.equals("optimal")) {
                // The group key is the same prefix in lowercase, so "DE" and "de_2" fall into one
                // Germany group whose iso_code is the region's code.
                String groupCode = server.countryCode.length() > 2 ? server.countryCode.substring(0, 2) : server.countryCode;
                found = findServerGroup(serverGroups, groupCode.toLowerCase());
                // Servers with no known region are dropped without notice.
                if (region != null) {
                    if (found > -1) {
                        serverGroups.get(found).addChildren(server);
                    } else {
                        AdapterMasterServerGroup group = new AdapterMasterServerGroup(new ArrayList<>(), region.name, region.code);
                        group.addChildren(server);
                        serverGroups.add(group);
                    }
                }
            } else {
                // Optimal servers are keyed by their group value, so they all share one parent
                // whose iso_code is "optimal".
                found = findServerGroup(serverGroups, server.group);
                if (region != null) {
                    // Rewrites the server's code, name and image to the region's values, e.g.
                    // "us_3" becomes "us" with that region's flag URL. The child row then shows
                    // the country name under the Optimal Servers parent.
                    server.countryCode = region.code;
                    server.countryName = region.name;
                    server.image = Utils.getIMGUrl(region.code);
                    if (found > -1) {
                        serverGroups.get(found).addChildren(server);
                    } else {
                        AdapterMasterServerGroup group = new AdapterMasterServerGroup(new ArrayList<>(), "Optimal Servers", server.group);
                        group.addChildren(server);
                        serverGroups.add(group);
                    }
                }
            }
        }
        Log.d("PowerVPN", "master list size : " + serverGroups.size());
        // Sorts case-insensitively by display name, so "Optimal Servers" lands alphabetically
        // among the countries until the next step.
        Collections.sort(serverGroups, new Comparator<AdapterMasterServerGroup>() {
            @Override
            public int compare(AdapterMasterServerGroup obj1, AdapterMasterServerGroup obj2) {
                return obj1.name.compareToIgnoreCase(obj2.name);
            }
        });
        // Moves the optimal group, if present, to index 0 after sorting; remove returns the group,
        // so it can be reinserted in one step.
        int optimal = findServerGroup(serverGroups, "optimal");
        if (optimal > -1) {
            serverGroups.add(0, serverGroups.remove(optimal));
        }
        // The listener is told after addAll, so it sees the new groups, and before the view is
        // refreshed.
        addAll(serverGroups);
        if (this.listener != null) {
            this.listener.onLoaded();
        }
        notifyDataSetChanged();
    }
}
