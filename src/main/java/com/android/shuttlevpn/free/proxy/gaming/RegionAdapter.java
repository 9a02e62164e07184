/*
 * Backs a region spinner. The constructor seeds the list with the first static region, then
 * disables any static entry whose code appears in the remote-config blacklist. setData turns
 * server JSON into region rows, gives each row one randomly chosen city and IP, sorts them by name
 * and appends them after that first row. Lookups by code or name search the shared static table
 * and skip disabled entries, while getRegionIndex and getRandomRegion work on the adapter's own
 * rows. getView and getDropDownView both draw rows through one helper that sets the flag and
 * label.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionAdapter extends ArrayAdapter<RegionAdapter.VPNRegion> {
    /**
     * Used to get the layout inflater and to show the error toast in setData.
     */
    private Context m_context;
    /**
     * Becomes true once setData has finished handling at least one entry without an exception,
     * found or not; an empty or null list leaves it false.
     */
    private boolean isLoaded = false;
    /**
     * Static, so every adapter shares these objects and their disabled flags and server fields.
     * Lookups return the first enabled entry with a matching code.
     */
    private static RegionAdapter.VPNRegion[] regions = new RegionAdapter.VPNRegion[]{
            new RegionAdapter.VPNRegion("any", "Fastest Server", R.drawable.any_server_icon),
            new RegionAdapter.VPNRegion("us", "United States", R.drawable.us),
            new RegionAdapter.VPNRegion("gb", "United Kingdom", R.drawable.gb),
            new RegionAdapter.VPNRegion("ca", "Canada", R.drawable.ca),
            new RegionAdapter.VPNRegion("jp", "Japan", R.drawable.jp),
            new RegionAdapter.VPNRegion("ae", "United Arab Emirates", R.drawable.ae),
            new RegionAdapter.VPNRegion("id", "Indonesia", R.drawable.id),
            new RegionAdapter.VPNRegion("vn", "Vietnam", R.drawable.vn),
            new RegionAdapter.VPNRegion("nz", "New Zealand", R.drawable.nz),
            new RegionAdapter.VPNRegion("it", "Italy", R.drawable.it),
            new RegionAdapter.VPNRegion("ch", "Switzerland", R.drawable.sw),
            new RegionAdapter.VPNRegion("sg", "Singapore", R.drawable.sg),
            new RegionAdapter.VPNRegion("fr", "France", R.drawable.fr),
            new RegionAdapter.VPNRegion("au", "Australia", R.drawable.au),
            new RegionAdapter.VPNRegion("cn", "China", R.drawable.ch),
            new RegionAdapter.VPNRegion("br", "Brazil", R.drawable.br),
            new RegionAdapter.VPNRegion("dk", "Denmark", R.drawable.dk),
            new RegionAdapter.VPNRegion("tw", "Taiwan", R.drawable.tw),
            new RegionAdapter.VPNRegion("il", "Israel", R.drawable.il),
            new RegionAdapter.VPNRegion("ph", "Philippines", R.drawable.ph),
            new RegionAdapter.VPNRegion("kr", "South Korea", R.drawable.kr),
            new RegionAdapter.VPNRegion("ru", "Russia", R.drawable.ru),
            new RegionAdapter.VPNRegion("tr", "Turkey", R.drawable.tr),
            new RegionAdapter.VPNRegion("nl", "Netherlands", R.drawable.nl),
            new RegionAdapter.VPNRegion("de", "Germany", R.drawable.de),
            new RegionAdapter.VPNRegion("hk", "Hong Kong", R.drawable.hk),
            new RegionAdapter.VPNRegion("in", "India", R.drawable.in),
            new RegionAdapter.VPNRegion("se", "Sweden", R.drawable.se),
        new RegionAdapter.VPNRegion("mx", "Mexico", R.drawable.mx),
            new RegionAdapter.VPNRegion("cz", "Czech Republic", R.drawable.cz),
            new RegionAdapter.VPNRegion("es", "Spain", R.drawable.es),

    };

    /**
     * One selectable region: display name, flag drawable and lowercase country code, plus the
     * server IP and UUID that setData fills in from the server list.
     */
    public static class VPNRegion {

        String name = "";
        int flagResourceId;
        String country_code;

        String server_ip;
        /**
         * Set only through setDisabled, and nothing in this class clears it, so a blacklisted
         * static entry stays hidden from getRegion and getRegionWithName for the life of the
         * process.
         */
        boolean isDisabled = false;
        String server_uuid;

        VPNRegion(String region, String name, int flag) {
            country_code = region;
            this.name = name;
            flagResourceId = flag;
        }

        public String getName( Context c) {

            if(!name.isEmpty()){
                return name;
            }else{
                return "";
            }

        }

        public void setDisabled(){
            isDisabled = true;
        }

        public void setServerIP(String ip){
            server_ip = ip;
        }

        public void setServerUUID(String uuid){
            server_uuid = uuid;
        }

    }

    public RegionAdapter(Context context) {
        super(context, R.layout.region_spinner_row);
        m_context = context;


        // Row 0 is always the fastest-server entry, added before any server data. setData appends
        // after it and getRegionIndex skips it, so sorting never moves it.
        add(regions[0]);  //add "Any Server" location

        try{
            // The remote value is parsed as a JSON array of country codes, so ["cn","ru"] disables
            // those two entries; codes must match exactly, case included. A missing or malformed
            // value throws before the loop, is reported to Crashlytics, and this call disables
            // nothing.
            JSONArray arr = new JSONArray(FirebaseRemoteConfig.getInstance().getString("blacklisted_regions"));
            for(int x=0;x<arr.length();x++){
                for(int g=0;g<regions.length;g++){
                    if(regions[g].country_code.equals(arr.getString(x))){
                        regions[g].setDisabled();
                    }
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The recycled view is not reused, so a fresh row is inflated on every call. A zero flag id
     * leaves the layout's own image in place.
     */
    private View getCustomView(int i, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.region_spinner_row, parent, false);
        RegionAdapter.VPNRegion r = getItem(i);
        if (r.flagResourceId != 0) {
            ((ImageView) row.findViewById(R.id.regionSpinnerRowImage)).setImageResource(r.flagResourceId);
        }
        ((TextView) row.findViewById(R.id.regionSpinnerRowText)).setText(r.getName(m_context));
        return row;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup parent) {
        return getCustomView(i, view, parent);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Expects each object to hold a country_code and a cities array, and each city to hold a uuid
     * and an ip array. A null list shows an error toast and adds nothing.
     */
    public void setData(List<JSONObject> arr ) {

                //array of countries

                if(arr == null){
                    Toast.makeText(m_context,R.string.unknown_error_loading_server,Toast.LENGTH_LONG).show();
                    return;
                }

                // Counts how many entries have been seen per code, so that repeated countries get
                // numbered copies.
                HashMap<String,Integer> multiple = new HashMap<>();

                List<VPNRegion> vpnRegions = new ArrayList<>();
                for (int c = 0; c < arr.size(); c++) {
                  try {

                    JSONObject object = arr.get(c);
                    Log.d("Shuttle vpn", "loading country : " + object.getString("country_code"));

                    // The code is lowercased before matching, so "US" finds the us entry. Unknown
                    // or blacklisted codes return null, and that entry is only logged.
                    RegionAdapter.VPNRegion region = getRegion(object.getString("country_code"));
                    if (region != null) {

                        // The first server for a code uses the shared static object itself, so its
                        // IP and UUID are overwritten in place. Later ones get a new object named
                        // with the running count: a second us entry becomes "United States 2" and
                        // a third "United States 3".
                        if(multiple.containsKey(region.country_code)){
                            multiple.put(region.country_code,multiple.get(region.country_code) + 1);
                            region = new VPNRegion(region.country_code,region.name + " "+multiple.get(region.country_code),region.flagResourceId);
                        }else{
                            multiple.put(region.country_code,1);
                        }

                        JSONArray cities = object.getJSONArray("cities"); //array of cities , just get a random city
                        // An empty cities or ip array makes nextInt throw, and so does a missing
                        // key; either way the catch below skips that entry.
                        JSONObject city = cities.getJSONObject(new Random().nextInt(cities.length()));


                        region.setServerUUID(city.getString("uuid"));
                        JSONArray serverIP = city.getJSONArray("ip"); //array of IPs ,  just get a random IP
                        region.setServerIP(serverIP.getString(new Random().nextInt(serverIP.length())));
                        vpnRegions.add(region);
                    } else {
                        Log.d("ShuttleVPN", "country not found : " + object.getString("country_code"));
                    }
                    isLoaded = true;

                  } catch (Exception e) {
                      // A failure drops only the current entry, and the loop goes on with the next
                      // one.
                      Log.d("ShuttleVPN", "err", e);
                      FirebaseCrashlytics.getInstance().recordException(e);
                  }
                }
                // Sorts by display name with case-sensitive String.compareTo, so a numbered copy
                // such as "United States 2" sorts after its base name.
                Collections.sort(vpnRegions, new Comparator<RegionAdapter.VPNRegion>() {
                    @Override
                    public int compare(RegionAdapter.VPNRegion lhs, RegionAdapter.VPNRegion rhs) {
                        return lhs.name.compareTo(rhs.name);
                    }
                });
                // addAll appends, so calling setData twice leaves the rows from both calls.
                addAll(vpnRegions);

    }

    /**
     * Matches the display name case-insensitively across the static table, not the adapter rows,
     * so numbered copies such as "Japan 2" are never found. Returns null when no enabled entry
     * matches.
     */
    public RegionAdapter.VPNRegion getRegionWithName(String name){
        for (RegionAdapter.VPNRegion c : regions) {
            if(!c.isDisabled && c.name.toLowerCase().equals(name.toLowerCase())){
                return c;
            }
        }
        return null;
    }

    /**
     * Starts at 1 so row 0 is never matched, and returns 0 both for null and for a code with no
     * row, which selects the fastest-server entry. The first row with the code wins, so numbered
     * copies are never returned.
     */
    public int getRegionIndex(String region){
        if(region!=null){
            for (int x = 1; x < getCount(); x++) {
                RegionAdapter.VPNRegion curr = getItem(x);
                if(curr.country_code.equals(region)){
                    return x;
                }
            }
        }
        return 0;
    }

    public RegionAdapter.VPNRegion getRandomRegion(){
        Random rand = new Random();
        // Draws from all rows, row 0 included, so it can return the fastest-server entry.
        int id =rand.nextInt(getCount());
        return getItem(id);
    }

    /**
     * Compares exactly against the lowercased argument, so a null code throws
     * NullPointerException.
     */
    public RegionAdapter.VPNRegion getRegion(String c_code){
        for (RegionAdapter.VPNRegion c : regions) {
            if(!c.isDisabled && c.country_code.equals(c_code.toLowerCase())){
                return c;
            }
        }
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        return getCustomView(i, view, parent);
    }
}
