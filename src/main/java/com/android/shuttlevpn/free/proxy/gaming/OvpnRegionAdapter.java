/*
 * Fills a region spinner from the country list returned by Vpnapi. It starts with an "Any" row at
 * index 0. load fetches the list on a background thread, then on the main thread appends the
 * matching static entries and reports the outcome to an onLoaded listener. Rows are drawn through
 * getCustomView, which reuses recycled views via a ViewHolder kept in the view's tag. Row text
 * comes from getName, so an entry may carry either a string resource or a literal name.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.shuttlevpn.free.proxy.gaming.core.Vpnapi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class OvpnRegionAdapter extends ArrayAdapter<OvpnRegionAdapter.VPNRegion> {

    /**
     * Each entry here uses the String-name constructor, so nameResourceId stays 0 and getName
     * returns the literal name.
     */
    private static VPNRegion[] regions = {
            new VPNRegion("any", "Any", R.drawable.any_server_icon),
            new VPNRegion("us", "United States", R.drawable.us),
            new VPNRegion("gb", "United Kingdom", R.drawable.gb),
            new VPNRegion("ca", "Canada", R.drawable.ca),
            new VPNRegion("jp", "Japan", R.drawable.jp),
            new VPNRegion("de", "Germany", R.drawable.de),
            new VPNRegion("hk", "Hong Kong", R.drawable.hk),
            new VPNRegion("sg", "Singapore", R.drawable.sg),
            new VPNRegion("nl", "Netherlands", R.drawable.nl),
            new VPNRegion("fr", "France", R.drawable.fr),
            new VPNRegion("ru", "Russia", R.drawable.ru),
            new VPNRegion("au", "Australia", R.drawable.au),
            new VPNRegion("id", "Indonesia", R.drawable.id),
            new VPNRegion("it", "Italy", R.drawable.it),
            new VPNRegion("ua", "Ukraine", R.drawable.ua),
            new VPNRegion("tr", "Turkey", R.drawable.tr),
            new VPNRegion("in", "India", R.drawable.in),
            new VPNRegion("se", "Sweden", R.drawable.se),
            new VPNRegion("es", "Spain", R.drawable.es),
            new VPNRegion("br", "Brazil", R.drawable.br),
    };

    Context m_context;

    public OvpnRegionAdapter(Context context) {
        super(context, R.layout.region_spinner_row);
        m_context = context;
        add(regions[0]);
    }


    /**
     * A recycled convertView must have been created here, since its tag is cast to ViewHolder;
     * that cached holder saves the two findViewById lookups on each bind.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view = convertView;

        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.region_spinner_row, parent, false);
            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.regionSpinnerRowText);
            holder.icon = view.findViewById(R.id.regionSpinnerRowImage);
            view.setTag(holder);
        }

        VPNRegion item = getItem(position);

        if (item.flagResourceId != 0) {
            holder.icon.setImageResource(item.flagResourceId);
        }

        holder.name.setText(item.getName(m_context));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public VPNRegion getRegion(String country) {
        for (VPNRegion r : regions) {
            // Lowercases both sides, so "US", "us" and "Us" all match the same entry.
            if (r.code.toLowerCase().equals(country.toLowerCase())) {
                return r;
            }
        }
        return null;
    }

    /**
     * Searches the loaded rows from index 1, case-insensitively, and returns the first match. For
     * rows [Any, de, us], "US" gives 2, while an unknown or null country gives 0, the "Any" row.
     */
    public int getRegionIndex(String country) {
        if (country != null) {
            for (int i = 1; i < this.getCount(); i++) {
                VPNRegion r = this.getItem(i);
                if (r.code.toLowerCase().equals(country.toLowerCase())) {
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
     * Each call starts a new task and appends rows without clearing, so loading twice duplicates
     * every country.
     */
    public void load(onLoaded listener) {
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            public JSONArray doInBackground(Void... params) {

                try {
                    // The network request runs here, off the main thread. Any exception is
                    // recorded and turns into a null result, which takes the failure path below.
                    Vpnapi api = new Vpnapi(m_context);
                    return api.getCountries();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                return null;
            }

            @Override
            public void onPostExecute(JSONArray list) {
                try {

                    // With a null list the toast shows and the listener is told the load failed.
                    if (list == null) {
                        Toast.makeText(m_context, "Unknown error while loading servers. Try Restarting the app and ensure you are connected to the internet. If it still fails to load. Try connecting to unblocker first in the tab above then restart the app", Toast.LENGTH_LONG).show();
                        listener.onFailed();
                        return;
                    }

                    for (int i = 0; i < list.length(); i++) {
                        try {

                            JSONObject jobj = list.getJSONObject(i);
                            VPNRegion region = getRegion(jobj.getString("country"));

                            if (region != null) {
                                // Adds the shared table entry, not a copy, so a country listed
                                // twice in the response gives two identical rows.
                                OvpnRegionAdapter.this.add(region);
                            }

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    notifyDataSetChanged();
                    // Called after the rows are added, so getRegionIndex inside the callback
                    // already sees them.
                    listener.onLoaded();

                } catch (Exception e) {
                    Log.e("PowerVPN", "error", e);
                    FirebaseCrashlytics.getInstance().recordException(e);

                    // Reached when parsing or a callback throws; the null check guards only this
                    // path.
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }

        }.execute();

    }

    /**
     * Result callbacks for load, both delivered on the main thread.
     */
    public interface onLoaded {
        void onLoaded();

        void onFailed();
    }

    public static class VPNRegion {
        String code;
        int flagResourceId;
        int nameResourceId = 0;
        String name = "";

        VPNRegion(String code, int name, int flagResourceId) {
            this.code = code;
            this.nameResourceId = name;
            this.flagResourceId = flagResourceId;
        }

        VPNRegion(String code, String name, int flagResourceId) {
            this.code = code;
            this.name = name;
            this.flagResourceId = flagResourceId;
        }

        /**
         * A non-zero resource id takes priority over the literal name; with neither set, the row
         * shows an empty string.
         */
        public String getName(Context context) {
            if (nameResourceId != 0) {
                return context.getString(nameResourceId);
            } else {
                if (!name.isEmpty()) {
                    return name;
                }
            }

            return "";
        }
    }

    /**
     * Caches a row's two child views in its tag so recycled rows can be rebound without lookups.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
    }
}
