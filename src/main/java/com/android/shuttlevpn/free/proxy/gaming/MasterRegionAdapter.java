/*
 * Feeds a region spinner with VPN server rows, starting from a single "Any" row at index 0.
 * setData appends one row per server in a JSON array. For each element it looks up the "country"
 * code in the static table, copies that entry and attaches the server's numeric "id" as a string.
 * getView and getDropDownView both render through getCustomView. getRegionIndex and
 * getRandomServerId read only the loaded rows, so before setData they can only give index 0 or a
 * null id.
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

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterRegionAdapter extends ArrayAdapter<MasterRegionAdapter.VPNRegion> {

    /**
     * Lookup table keyed by lowercase country code. setData adds a copy of an entry for each
     * server, so every row keeps its own server id.
     */
    private static VPNRegion[] regions = {
            new VPNRegion("any", "Any", R.drawable.any_server_icon),
            new VPNRegion("us", "United States", R.drawable.us),
            new VPNRegion("gb", "United Kindgdom", R.drawable.gb),
            new VPNRegion("ca", "Canada", R.drawable.ca),
            new VPNRegion("jp", "Japan", R.drawable.jp),
            new VPNRegion("de", "Germany", R.drawable.de),
            new VPNRegion("hk", "Hong Kong", R.drawable.hk),
            new VPNRegion("sg", "Singapore", R.drawable.sg),
            new VPNRegion("nl", "Netherlands", R.drawable.nl),
            new VPNRegion("fr", "France", R.drawable.fr),
            new VPNRegion("ru", "Russia", R.drawable.ru),
            new VPNRegion("au", "Australia", R.drawable.au),
            new VPNRegion("ua", "Ukraine", R.drawable.ua),
            new VPNRegion("tr", "Turkey", R.drawable.tr),
            new VPNRegion("in", "India", R.drawable.in),
            new VPNRegion("ie", "Ireland", R.drawable.ie),
            new VPNRegion("se", "Sweden", R.drawable.se),
            new VPNRegion("mx", "Mexico", R.drawable.mx),
            new VPNRegion("cz", "Czech Republic", R.drawable.cz),
            new VPNRegion("es", "Spain", R.drawable.es),
            new VPNRegion("br", "Brazil", R.drawable.br),
            new VPNRegion("dk", "Denmark", R.drawable.dk)
    };

    private Context m_context;

    /**
     * Adds the shared "Any" table entry itself, not a copy, so row 0 keeps a null serverId and
     * every later row is appended after it.
     */
    public MasterRegionAdapter(Context context) {
        super(context, R.layout.region_spinner_row);
        this.m_context = context;
        add(regions[0]);
    }

    /**
     * Inflates a new row on every call and ignores convertView. The flag is set only when the
     * resource id is non-zero; otherwise the layout's own image is left.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.region_spinner_row, parent, false);

        VPNRegion item = getItem(position);

        if (item.flagResourceId != 0) {
            ImageView icon = layout.findViewById(R.id.regionSpinnerRowImage);
            icon.setImageResource(item.flagResourceId);
        }

        TextView txtView = layout.findViewById(R.id.regionSpinnerRowText);
        txtView.setText(item.name);

        return layout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public String getRandomServerId() {
        // Picks among the loaded regions after the "Any" row; with none loaded, Any's null id.
        return getCount() > 1 ? getItem(1 + new Random().nextInt(getCount() - 1)).serverId : null;
    }

    /**
     * Searches the static table, "any" included, not the loaded rows. It lowercases only the
     * argument, so codes in the table must stay lowercase to match. It returns the shared entry,
     * which callers must copy before attaching a server id.
     */
    public VPNRegion getRegion(String country) {
        for (VPNRegion r : regions) {
            if (r.country_code.equals(country.toLowerCase())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Compares case-sensitively and starts at 1, skipping "Any", so the first server of a country
     * wins. For rows [Any, us#5, us#7], "us" gives 1, while "US" or null fall back to 0.
     */
    public int getRegionIndex(String country) {
        if (country != null) {
            for (int i = 1; i < this.getCount(); i++) {
                VPNRegion r = this.getItem(i);
                if (r.country_code.equals(country)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Appends without clearing, so a second call adds every server again. A null list only shows
     * the toast. Each element is handled on its own: a missing "country" or non-integer "id" is
     * recorded and skipped, and an unknown code is skipped silently. For
     * [{"country":"US","id":12}] one United States row with serverId "12" is added.
     */
    public void setData(JSONArray list) {

        try {

            if (list == null) {
                Toast.makeText(m_context, "Unknown error while loading servers. Try Restarting the app and ensure you are connected to the internet. If it still fails to load. Try connecting to unblocker first in the tab above then restart the app", Toast.LENGTH_LONG).show();
                return;
            }

            for (int i = 0; i < list.length(); i++) {
                try {

                    JSONObject jobj = list.getJSONObject(i);
                    VPNRegion region = getRegion(jobj.getString("country"));

                    if (region != null) {
                        // The copy is needed because table entries are static and shared; setting
                        // the id on them directly would make every row of that country, in any
                        // adapter, carry the last id.
                        region = new VPNRegion(region.country_code, region.name, region.flagResourceId);
                        region.setServerId(String.valueOf(jobj.getInt("id")));
                        add(region);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            notifyDataSetChanged();

        } catch (Exception e) {
            Log.e("PowerVPN", "error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * A spinner row: country_code is the lowercase lookup key, flagResourceId 0 means no image is
     * set, and serverId stays null until setServerId.
     */
    public static class VPNRegion {
        String country_code;
        int flagResourceId;
        String name = "";
        String serverId;

        VPNRegion(String code, String name, int flagResourceId) {
            this.country_code = code;
            this.name = name;
            this.flagResourceId = flagResourceId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }
    }
}
