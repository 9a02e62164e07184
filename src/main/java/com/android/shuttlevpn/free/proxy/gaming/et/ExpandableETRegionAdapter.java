/*
 * Builds the expandable region list from a country list fetched over HTTP, grouping cities under
 * enabled regions. On construction, a remote-config JSON array of region codes disables matching
 * entries in the shared static region table. loadServers logs in first when needed.
 * loadServersHttp then parses the response with Gson and posts setServers to the main thread,
 * which merges countries by code, drops those with no enabled region, sorts by display name and
 * appends the groups. Results and failures go to the optional listener, and reload clears the list
 * first because setServers only appends.
 */
package com.android.shuttlevpn.free.proxy.gaming.et;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.shuttlevpn.free.proxy.gaming.R;
import com.android.shuttlevpn.free.proxy.gaming.Utils;
import com.android.shuttlevpn.free.proxy.gaming.base.BaseExpandableChildViewHolder;
import com.android.shuttlevpn.free.proxy.gaming.base.BaseExpandableParentViewHolder;
import com.android.shuttlevpn.free.proxy.gaming.base.ExpandableVPNServerListRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.base.Parent;
import com.android.shuttlevpn.free.proxy.gaming.onServerListLoaded;
import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpandableETRegionAdapter extends ExpandableVPNServerListRegionAdapter<ExpandableETRegionAdapter.AdapterETServerGroup, ETCountry.ETCity, ExpandableETRegionAdapter.ChildViewHolder, ExpandableETRegionAdapter.ParentViewHolder> {

    /**
     * May be null; every callback checks it before use.
     */
    onServerListLoaded listener;
    /**
     * Static and shared by every adapter instance, so regions disabled by one constructor stay
     * disabled for later instances in the same process.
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

    public ExpandableETRegionAdapter(Context context, onServerListLoaded listener) {
        super(context);

        this.listener = listener;

        try {
            // The remote value must parse as a JSON array of region code strings; if parsing or
            // reading fails, the exception is recorded and codes not yet processed leave their
            // regions enabled.
            JSONArray blacklisted_regions = new JSONArray(FirebaseRemoteConfig.getInstance().getString("blacklisted_regions"));

            for (int i = 0; i < blacklisted_regions.length(); i++) {
                // Every table entry is checked, so a code matching several entries disables all of
                // them; matching here is case-sensitive, unlike getRegion.
                for (int j = 0; j < ExpandableETRegionAdapter.regions.length; j++) {
                    if (ExpandableETRegionAdapter.regions[j].code.equals(blacklisted_regions.getString(i))) {
                        ExpandableETRegionAdapter.regions[j].setDisabled();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Table entry pairing a region code with its display name, plus a disabled flag that hides it
     * from getRegion.
     */
    public static class VPNRegion {
        String code;
        String name = "";
        boolean isDisabled = false;
        String server_ip;
        String server_uuid;

        VPNRegion(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * Returns the stored name when it has content and an empty string otherwise; the context
         * is not used.
         */
        public String getName(Context context) {

            if (!this.name.isEmpty()) {
                return name;
            }

            return "";
        }

        public void setDisabled() {
            isDisabled = true;
        }

        public void setServerIP(String ip) {
            this.server_ip = ip;
        }

        public void setServerUUID(String uuid) {
            this.server_uuid = uuid;
        }
    }

    /**
     * One expandable group: the region's display name and code plus the parsed country whose city
     * list serves as the children.
     */
    public static class AdapterETServerGroup implements Parent<ETCountry.ETCity, ChildViewHolder, ParentViewHolder> {
        public String name;
        public String iso_code;
        private ETCountry country;

        public AdapterETServerGroup(ETCountry country, String name, String iso_code) {
            this.country = country;
            this.name = name;
            this.iso_code = iso_code;
        }

        /**
         * Adds to the wrapped country's own city list, so the change is visible to anything else
         * holding that country.
         */
        public void addChildren(ETCountry.ETCity city) {
            this.country.cities.add(city);
        }

        public void addAllChildren(List<ETCountry.ETCity> cities) {
            this.country.cities.addAll(cities);
        }

        @Override
        public List<ETCountry.ETCity> getChildren() {
            return country.cities;
        }

        @Override
        public void renderView(final Context context, ParentViewHolder viewHolder, boolean isExpanded) {
            // The header shows the name with its child count, e.g. a group named Japan holding
            // three cities reads "Japan (3)".
            viewHolder.name.setText(name + " (" + getChildren().size() + ")");

            // Clearing first cancels any load still bound to a recycled ImageView, so an old image
            // cannot land on the new row.
            Glide.with(context).clear(viewHolder.icon);
            Glide.with(context)
                    .load(Utils.getIMGUrl(this.iso_code.toLowerCase()))
                    .placeholder(R.drawable.any_server_icon)
                    .into(viewHolder.icon);


            // The caret is flipped 180 degrees on its X axis while the group is expanded and reset
            // to 0 when collapsed.
            if (!isExpanded) {
                viewHolder.serverCaret.setRotationX(0);
            } else {
                viewHolder.serverCaret.setRotationX(180);
            }
        }

        @Override
        public void renderChildView(final Context context, int position, final ChildViewHolder viewHolder) {
            ETCountry.ETCity city = getChildren().get(position);

            String cityString = city.name;
            // Both replacements run, removing every lowercase and uppercase occurrence; mixed-case
            // spellings are kept as is.
            cityString = cityString.replace("ufo", "");
            cityString = cityString.replace("UFO", "");

            viewHolder.name.setText(this.country.name + " - " + cityString);
            String iso = this.iso_code.toLowerCase();

            Glide.with(context).clear(viewHolder.icon);

            Glide.with(context)
                    .load(Utils.getIMGUrl(iso))
                    .placeholder(R.drawable.any_server_icon)
                    .into(viewHolder.icon);
        }
    }

    /**
     * Linear, case-insensitive search over the groups built so far; returns the first matching
     * index or -1 when none matches.
     */
    private static int findServerGroup(List<AdapterETServerGroup> servers, String isoCode) {
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).iso_code.toLowerCase().equals(isoCode.toLowerCase())) {
                return i;
            }
        }

        return -1;
    }

    private void loadServersHttp() {


        API.loadCountries(this.m_context, new API.onCountriesLoadedListener() {
            @Override
            public void onCountriesLoaded(List<JSONObject> data) {
                // Gson reads the list's string form as an array of ETCountry; this runs on
                // whatever thread delivers the callback.
                final List<ETCountry> countries = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<ETCountry>>() {
                }.getType());

                // setServers changes adapter data and calls notifyDataSetChanged, so it is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setServers(countries);
                    }
                });


            }

            @Override
            public void onCountryLoadFailure() {

                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onAuthRevoked() {
                // Reports failure to the listener first, then tries a fresh login; success only
                // shows a toast asking for a restart, and a login failure is ignored.
                onCountryLoadFailure();

                // Try to re-authorize
                API.login(m_context, new API.onLoggedInListener() {
                    @Override
                    public void onLoggedIn() {
                        Toast.makeText(m_context, "Please Restart Shuttle VPN to load servers.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        });

    }

    /**
     * Merges countries into groups, keeping an entry only when getRegion finds an enabled region
     * for its code. The first entry for a code becomes the group, and later entries with the same
     * code add their cities to that first country's list; e.g. two "US" entries with 2 and 3
     * cities give one group of 5.
     */
    private void setServers(List<ETCountry> data) {
        List<AdapterETServerGroup> serverGroups = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            ETCountry item = data.get(i);
            ExpandableETRegionAdapter.VPNRegion region = getRegion(item.country_code);
            int groupIndex = findServerGroup(serverGroups, item.country_code);

            if (region != null) {
                if (groupIndex > -1) {
                    serverGroups.get(groupIndex).addAllChildren(item.cities);
                } else {
                    serverGroups.add(new AdapterETServerGroup(item, region.name, region.code));
                }
            }
        }

        Log.d("PowerVPN", "master list size : " + serverGroups.size());
        // Sorted by display name ignoring case, so the appended block is alphabetical regardless
        // of response order.
        Collections.sort(serverGroups, ((o1, o2) -> o1.name.compareToIgnoreCase(o2.name)));

        // Appends without clearing; reload relies on clear being called first to avoid duplicate
        // groups.
        this.addAll(serverGroups);

        // The listener hears onLoaded before notifyDataSetChanged runs.
        if (listener != null) {
            listener.onLoaded();
        }

        this.notifyDataSetChanged();
    }

    public VPNRegion getRegion(String code) {

        for (int j = 0; j < ExpandableETRegionAdapter.regions.length; j++) {
            VPNRegion region = regions[j];

            // Disabled regions are skipped, so a blacklisted code yields null and setServers drops
            // its country.
            if (!region.isDisabled && region.code.toLowerCase().equals(code.toLowerCase())) {
                return region;
            }
        }

        return null;
    }

    /**
     * Loads directly when a login already exists; otherwise it logs in first and loads on success,
     * or reports onFailed when login fails.
     */
    public void loadServers() {
        if (API.isLoggedIn(m_context)) {
            this.loadServersHttp();
        } else {
            API.login(m_context, new API.onLoggedInListener() {
                @Override
                public void onLoggedIn() {
                    loadServersHttp();
                }

                @Override
                public void onFailure() {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });
        }
    }

    /**
     * Child rows reuse the same text and image view ids as the parent rows, filled in by
     * onCreateViewHolder.
     */
    public static class ChildViewHolder extends BaseExpandableChildViewHolder {
        public TextView name;
        public ImageView icon;
    }

    public static class ParentViewHolder extends BaseExpandableParentViewHolder {
        public TextView name;
        public ImageView icon;
        public ImageView serverCaret;
    }


    @Override
    public void reload() {
        // Clearing keeps setServers, which only appends, from duplicating groups; no notify is
        // issued here, and the list stays empty until the load completes.
        clear();
        this.loadServers();
    }

    @Override
    public ParentViewHolder onCreateParentViewHolder(View view) {
        ParentViewHolder holder = new ParentViewHolder();

        holder.name = view.findViewById(R.id.regionSpinnerRowText);
        holder.icon = view.findViewById(R.id.regionSpinnerRowImage);
        holder.serverCaret = view.findViewById(R.id.show_servers_caret);

        return holder;
    }

    @Override
    public ChildViewHolder onCreateViewHolder(View view) {
        ChildViewHolder holder = new ChildViewHolder();

        holder.name = view.findViewById(R.id.regionSpinnerRowText);
        holder.icon = view.findViewById(R.id.regionSpinnerRowImage);

        return holder;
    }
}
