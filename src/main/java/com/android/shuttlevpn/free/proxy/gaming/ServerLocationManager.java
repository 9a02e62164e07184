/*
 * Picks a server location for one of four backend protocols and later turns that location into a
 * running VPN connection. getOptimalServerLocation first resolves the autoselect protocol from
 * Firebase Remote Config. It then asks the matching backend for its server list, picks an entry at
 * random and packs it into a ServerLocation whose extras field carries that backend's server
 * object as JSON. A list failure falls back to the default TOUCH location.
 * loadAndConnectServerConfig reads the protocol and extras back: TOUCH and MASTER fetch a config
 * and hand it to the VPNConnector, while ET and MEL build a shadowsocks Profile and start the
 * service directly. The chosen location can be saved to SharedPreferences under one key and
 * restored, and ServerLocation is Parcelable.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.android.shuttlevpn.free.proxy.gaming.core.VPNConfig;
import com.android.shuttlevpn.free.proxy.gaming.core.Vpnapi;
import com.android.shuttlevpn.free.proxy.gaming.et.API;
import com.android.shuttlevpn.free.proxy.gaming.et.ETCountry;
import com.android.shuttlevpn.free.proxy.gaming.mel.MelAPI;
import com.android.shuttlevpn.free.proxy.gaming.mel.MelServerLocations;
import com.android.shuttlevpn.free.proxy.gaming.vpnmaster.Api;
import com.android.shuttlevpn.free.proxy.gaming.vpnmaster.VPNMasterServer;
import com.github.shadowsocks.Core;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerLocationManager {
    /**
     * Protocol ids stored in ServerLocation.protocol. AUTOSELECT is never sent to a backend:
     * getOptimalServerLocation replaces it with a concrete id first, and getProfile returns it for
     * a location not chosen yet.
     */
    public static final int PROTOCOL_AUTOSELECT = -1;
    public static final int PROTOCOL_TOUCH = 0;
    public static final int PROTOCOL_MASTER = 1;
    public static final int PROTOCOL_ET = 2;
    public static final int PROTOCOL_MEL = 3;

    /**
     * Fallback location. Its country code "any" is turned into a null region when
     * loadAndConnectServerConfig fetches the TOUCH config.
     */
    private static ServerLocation getDefaultServerLocation() {
        return new ServerLocation()
                .withLocationName("Optimal Server")
                .withCountryCode("any")
                .withProtocol(PROTOCOL_TOUCH);
    }

    /**
     * Delivers one chosen location to the listener: synchronously for TOUCH, and from the backend
     * callback for ET, MASTER and MEL. Every list failure still yields the default location, so
     * callers need no separate error path. An id outside the five constants matches no branch, and
     * the listener is not called.
     */
    public static void getOptimalServerLocation(Context context, int proto, onOptimalServerLoadedListener listener) {
        if (listener == null) throw new RuntimeException("Optimal Server Listener cannot be null");

        if (proto == PROTOCOL_AUTOSELECT) {
            try {
                // The remote config key allowed_optimal_protos holds a JSON array of protocol ids,
                // and one is drawn uniformly; e.g. [1,3] gives MASTER or MEL with equal odds. A
                // value that does not parse, or an empty array (nextInt(0) throws), is caught and
                // becomes TOUCH.
                JSONArray array = new JSONArray(FirebaseRemoteConfig.getInstance().getString("allowed_optimal_protos"));
                proto = array.getInt(new Random().nextInt(array.length()));
            } catch (Exception x) {
                proto = PROTOCOL_TOUCH;
            }
        }

        if (proto == PROTOCOL_TOUCH) {
            // Returns on the caller's thread before any network work; TOUCH does its server choice
            // at connect time.
            listener.onOptimalServerLoaded(getDefaultServerLocation());
            return;
        }

        if (proto == PROTOCOL_ET) {
            API.loadCountries(context, new API.onCountriesLoadedListener() {
                @Override
                public void onCountriesLoaded(List<JSONObject> countries) {
                    // The raw JSON objects are round-tripped through Gson to get typed ETCountry
                    // values. A random country is picked first, then a random city inside it, so
                    // each country has equal odds however many cities it lists.
                    List<ETCountry> list = new Gson().fromJson(countries.toString(), new TypeToken<ArrayList<ETCountry>>() {
                    }.getType());

                    ETCountry country = list.get(new Random().nextInt(list.size()));
                    ETCountry.ETCity city = country.cities.get(new Random().nextInt(country.cities.size()));

                    // The extras hold the city JSON, which the ET branch of
                    // loadAndConnectServerConfig parses back into an ETCity for its uuid and ip
                    // list.
                    ServerLocation finalLocation = new ServerLocation()
                            .withLocationName(country.name + " - " + city.name)
                            .withProtocol(PROTOCOL_ET)
                            .withCountryCode(country.country_code)
                            .withServerImgURL(Utils.getIMGUrl(country.country_code.toLowerCase()))
                            .withExtras(new Gson().toJson(city));

                    listener.onOptimalServerLoaded(finalLocation);
                }

                @Override
                public void onCountryLoadFailure() {
                    // As for the other protocols, a list failure yields the default TOUCH location.
                    listener.onOptimalServerLoaded(getDefaultServerLocation());
                }

                @Override
                public void onAuthRevoked() {
                    // Unlike the connect path, a revoked token is not refreshed here; it is
                    // handled as a list failure.
                    onCountryLoadFailure();
                }
            });
            return;
        }

        if (proto == PROTOCOL_MASTER) {
            new Api(context).getServerList(new Api.onVPNCountriesLoaded() {
                @Override
                public void onLoaded(JSONArray array) {
                    List<VPNMasterServer> list = new Gson().fromJson(array.toString(), new TypeToken<List<VPNMasterServer>>() {
                    }.getType());

                    // highest score first
                    Collections.sort(list, new Comparator<VPNMasterServer>() {
                        @Override
                        public int compare(VPNMasterServer o1, VPNMasterServer o2) {
                            // Arguments are swapped relative to the usual order, which sorts
                            // descending by score.
                            return Integer.compare(o2.score, o1.score);
                        }
                    });

                    // Picks uniformly among the first 15 entries after sorting, or among all of
                    // them if there are fewer. For example, 40 servers give a pick from indices
                    // 0-14, and 6 servers give a pick from 0-5.
                    VPNMasterServer server = list.get(new Random().nextInt(Math.min(15, list.size())));

                    // When remote config master_optimal_try_fastest is "yes", the first entry
                    // named "Fastest Location" replaces the random pick. If no entry has that
                    // name, the random pick stays.
                    if (FirebaseRemoteConfig.getInstance().getString("master_optimal_try_fastest").equals("yes")) {
                        for (int i = 0; i < list.size(); i++) {
                            VPNMasterServer candidate = list.get(i);
                            if (candidate.countryName.equals("Fastest Location")) {
                                server = candidate;
                                break;
                            }
                        }
                    }

                    if (server != null) {
                        // Runs before toJson, so any field it sets on the server is carried in the
                        // extras sent back to the backend at connect time.
                        server.setCertificate();
                        ServerLocation finalLocation = new ServerLocation()
                                .withLocationName(server.countryName)
                                .withProtocol(PROTOCOL_MASTER)
                                .withCountryCode(server.countryCode)
                                .withServerImgURL(Utils.getIMGUrl(server.countryCode))
                                .withExtras(new Gson().toJson(server));
                        listener.onOptimalServerLoaded(finalLocation);
                    } else {
                        onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    listener.onOptimalServerLoaded(getDefaultServerLocation());
                }
            });
            return;
        }

        if (proto == PROTOCOL_MEL) {
            MelAPI.getServerList(context, new MelAPI.onServerListLoadedListener() {
                @Override
                public void onServerListLoaded(List<MelServerLocations> list) {
                    // Flattens every location's servers into one list. Each server first gets its
                    // parent's iso_code and desc, so the single server JSON stored in extras
                    // carries its own country fields.
                    List<MelServerLocations.MelServer> serverList = new ArrayList<>();
                    for (int i=0;i<list.size();i++) {
                        MelServerLocations locations = list.get(i);
                        for (int j=0;j<locations.servers.size();j++) {
                            locations.servers.get(j).country_code = locations.iso_code;
                            locations.servers.get(j).country_name = locations.desc;
                        }
                        serverList.addAll(locations.servers);
                    }

                    // The pick is uniform over servers, not locations, so locations with more
                    // servers win more often; e.g. locations with 3 and 1 servers get odds 3/4 and
                    // 1/4.
                    MelServerLocations.MelServer server = serverList.get(new Random().nextInt(serverList.size()));
                    if (server != null) {
                        listener.onOptimalServerLoaded(new ServerLocation()
                                .withLocationName(server.country_name)
                                .withProtocol(PROTOCOL_MEL)
                                .withCountryCode(server.country_code)
                                .withServerImgURL(Utils.getIMGUrl(server.country_code.toLowerCase()))
                                .withExtras(new Gson().toJson(server)));
                    } else {
                        onServerListFailed();
                    }
                }

                @Override
                public void onServerListFailed() {
                    listener.onOptimalServerLoaded(getDefaultServerLocation());
                }
            });
            return;
        }
    }

    /**
     * Short string tag for a protocol id; AUTOSELECT and any unknown id give "unknown".
     */
    public static String getProtocolTag(int protocol) {
        switch (protocol) {
            case PROTOCOL_ET:
                return "et";
            case PROTOCOL_MASTER:
                return "master";
            case PROTOCOL_MEL:
                return "mel";
            case PROTOCOL_TOUCH:
                return "touch";
            default:
                return "unknown";
        }
    }

    /**
     * ET always supports the expandable list. Other ids are enabled only when remote config key
     * expandable_list_supported_<id> equals "yes"; e.g. expandable_list_supported_1 controls
     * MASTER.
     */
    public static boolean isExpandableListSupported(int protocol) {
        if (protocol == PROTOCOL_ET) return true;
        String data = FirebaseRemoteConfig.getInstance().getString("expandable_list_supported_" + protocol);
        if (data == null) return false;
        return data.equals("yes");
    }

    public static String getProfileName(int protocol) {
       return "ShuttleVPN 2";
    }

    /**
     * Dispatches on the location's protocol and reads its extras in the format
     * getOptimalServerLocation wrote. The outcome reaches the listener as onServerLoadingSuccess
     * or onServerLoadingFailed. TOUCH and MASTER also pass a config to startVPN, while ET and MEL
     * start the shadowsocks service themselves. AUTOSELECT or an unknown id matches no branch, and
     * the listener is not called.
     */
    public static void loadAndConnectServerConfig(Context context, ServerLocation serverLocation, VPNConnector listener) {
        if (listener == null) throw new RuntimeException("VPN Connector Listener cannot be null");

        if (serverLocation.protocol == PROTOCOL_TOUCH) {
            String region = serverLocation.getCountryCode();
            // The config request runs in doInBackground off the main thread. onPostExecute runs on
            // the main thread, so its Toasts and listener calls need no extra posting.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        // Country code "any" is sent as a null region. Result TRAFFIC_EXCEED or
                        // SERVER_UNAVAILABLE is checked before parsing and mapped to the marker
                        // exceed_error, so the overload message can be shown. Any exception is
                        // recorded to Crashlytics and yields null.
                        org.json.JSONObject jsonObject = new Vpnapi(context).getConfig(region.equals("any") ? null : region);
                        if (jsonObject.getString("result").equals("TRAFFIC_EXCEED") || jsonObject.getString("result").equals("SERVER_UNAVAILABLE")) return "exceed_error";
                        return VPNConfig.parse(jsonObject);
                    } catch (Exception x) {
                        FirebaseCrashlytics.getInstance().recordException(x);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String config) {
                    try {
                        // A null or empty config is a plain failure, and the marker adds an
                        // overload Toast. Any other string is reported as success and then passed
                        // to startVPN.
                        if (config == null || config.isEmpty()) {
                            listener.onServerLoadingFailed();
                        } else if (config.equals("exceed_error")) {
                            listener.onServerLoadingFailed();
                            Toast.makeText(context, "This Server Seems to be overloaded or unavailable. Please try another server or try after some time.", Toast.LENGTH_LONG).show();
                        } else {
                            listener.onServerLoadingSuccess();
                            listener.startVPN(config, getProfileName(serverLocation.protocol));
                        }
                    } catch (Exception x) {
                        FirebaseCrashlytics.getInstance().recordException(x);
                        listener.onServerLoadingFailed();
                        Log.e("ShuttleVPN", "err", x);
                        Toast.makeText(context, "Unknown Error Encountered", Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
            return;
        }

        if (serverLocation.protocol == PROTOCOL_ET) {
            // Main-looper handler, used to rerun the whole connect on the main thread after a
            // token refresh.
            Handler handler = new Handler(Looper.getMainLooper());
            ETCountry.ETCity city = new Gson().fromJson(serverLocation.getExtras(), ETCountry.ETCity.class);

            String uid = city.uuid;
            // With remote config ip_seperate set to "true", a free UUID replaces the city's uuid
            // for the config request. The host is then drawn at random from the city's ip list
            // instead of the config's ip field.
            if (FirebaseRemoteConfig.getInstance().getString("ip_seperate").equals("true")) {
                uid = API.getFreeUUID(context);
            }

            API.loadServerConfig(context, uid, new API.onServerConfigLoaded() {
                @Override
                public void onConfigLoaded(org.json.JSONObject config) {
                    try {
                        Profile profile = new Profile();

                        if (FirebaseRemoteConfig.getInstance().getString("ip_seperate").equals("true")) {
                            profile.setHost(city.ip.get(new Random().nextInt(city.ip.size())));
                        } else {
                            profile.setHost(config.getString("ip"));
                        }

                        // Port, secret and method always come from the backend config, whichever
                        // source supplied the host.
                        profile.setRemotePort(config.getInt("port"));
                        profile.setPassword(config.getString("secret"));
                        profile.setMethod(config.getString("method"));
                        profile.setName("Shuttle VPN");

                        // The profile is stored first, then made current by the id read back from
                        // it, and only then is the service started.
                        ProfileManager.INSTANCE.createProfile(profile);
                        Core.INSTANCE.switchProfile(profile.getId());
                        Core.INSTANCE.startService();
                        listener.onServerLoadingSuccess();
                    } catch(Exception e){
                        Log.e("PowerVPN", "error", e);
                        onConfigLoadFailure();
                    }
                }

                @Override
                public void onConfigLoadFailure() {
                    if (listener != null) listener.onServerLoadingFailed();
                }

                // Refreshes the token and posts the whole connect again to the main looper. The
                // retry re-reads extras and the remote config flag from scratch. If the refresh
                // fails, the listener gets onServerLoadingFailed.
                @Override
                public void onAuthRevoked() {
                    API.refreshToken(context, new API.onLoggedInListener() {
                        @Override
                        public void onLoggedIn() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadAndConnectServerConfig(context, serverLocation, listener);
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            onConfigLoadFailure();
                        }
                    });
                }
            });
            return;
        }

        if (serverLocation.protocol == PROTOCOL_MASTER) {
            // The extras hold the server JSON written by getOptimalServerLocation. The reply is
            // parsed into a new VPNMasterServer, and decryptServerConfig runs before configData,
            // userName and password are passed to startVPN.
            new Api(context).loadServerConfig(serverLocation.getExtras(), new Api.onServerConfigLoaded() {
                @Override
                public void onLoaded(JSONObject config) {
                    try {
                        VPNMasterServer server = new Gson().fromJson(config.toString(), VPNMasterServer.class);
                        server.decryptServerConfig();
                        listener.onServerLoadingSuccess();
                        listener.startVPN(server.configData, getProfileName(serverLocation.protocol), server.userName, server.password);
                    } catch (Exception x) {
                        Log.e("ShuttleVPN", "error", x);
                        listener.onServerLoadingFailed();
                        Toast.makeText(context, R.string.unable_to_connect_try_different, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure() {
                    listener.onServerLoadingFailed();
                    // The Toast is posted through Utils.runOnUiThread, while onServerLoadingFailed
                    // is called on the callback's own thread.
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.unable_to_connect_try_different, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            return;
        }

        if (serverLocation.protocol == PROTOCOL_MEL) {
            // No network call is made here: the extras already carry host, port, password and
            // method. The profile is built and the service started before this method returns.
            MelServerLocations.MelServer server = new Gson().fromJson(serverLocation.getExtras(), MelServerLocations.MelServer.class);
            try {
                Profile profile = new Profile();
                profile.setHost(server.server);
                profile.setRemotePort(server.server_port);
                profile.setPassword(server.password);
                profile.setMethod(server.method);
                profile.setName("ShuttleVPN");

                ProfileManager.INSTANCE.createProfile(profile);
                Core.INSTANCE.switchProfile(profile.getId());
                Core.INSTANCE.startService();
                listener.onServerLoadingSuccess();
            } catch (Exception x) {
                listener.onServerLoadingFailed();
                Log.e("ShuttleVPN", "error", x);
            }
            return;
        }
    }

    // profile save/get

    public static void saveProfile(SharedPreferences pref, ServerLocation serverLocation) {
        // Stores the whole location, extras included, as Gson JSON under lastProfile. apply writes
        // to disk asynchronously.
        pref.edit().putString("lastProfile", new Gson().toJson(serverLocation)).apply();
    }
    public static void clearProfile(SharedPreferences pref) {
        pref.edit().remove("lastProfile").apply();
    }

    /**
     * Restores the saved location only when canload is true and the key exists. clear removes the
     * saved entry only when canload is false. Every other case returns the default location
     * switched to AUTOSELECT, so passing its protocol to getOptimalServerLocation draws one from
     * remote config.
     */
    public static ServerLocation getProfile(SharedPreferences pref, boolean canload, boolean clear) {
        if (canload) {
            if (pref.contains("lastProfile")) {
                // Gson sets fields directly, so isPremium is restored here even though the Parcel
                // form drops it.
                return new Gson().fromJson(pref.getString("lastProfile", null), ServerLocation.class);
            }
        } else if (clear) {
            clearProfile(pref);
        }

        return getDefaultServerLocation().withProtocol(PROTOCOL_AUTOSELECT);
    }

    /**
     * One selectable server: display fields, a protocol id, and extras, a protocol-specific JSON
     * string that only loadAndConnectServerConfig interprets. The with-methods and setPremium
     * return this for chaining.
     */
    public static class ServerLocation implements Parcelable {

        protected ServerLocation() {
        }

        /**
         * Reads fields in the same order writeToParcel writes them. isPremium is not in the
         * Parcel, so it is false after unparcelling.
         */
        protected ServerLocation(Parcel in) {
            countryCode = in.readString();
            locationName = in.readString();
            serverImgURL = in.readString();
            extras = in.readString();
            protocol = in.readInt();
        }

        public static final Creator<ServerLocation> CREATOR = new Creator<ServerLocation>() {
            @Override
            public ServerLocation createFromParcel(Parcel in) {
                return new ServerLocation(in);
            }

            @Override
            public ServerLocation[] newArray(int size) {
                return new ServerLocation[size];
            }
        };

        /**
         * Builds a display-only location. Its protocol stays at the int default 0, which equals
         * PROTOCOL_TOUCH, and its extras stay null.
         */
        public static ServerLocation create(String countryCode, String locationName, String serverImgURL) {
            return new ServerLocation()
                    .withCountryCode(countryCode)
                    .withLocationName(locationName)
                    .withServerImgURL(serverImgURL);
        }

        private String countryCode;
        private String locationName;
        private String serverImgURL;
        private String extras;
        private boolean isPremium;
        private int protocol;

        public String getCountryCode() {
            return countryCode;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getServerImgURL() {
            return serverImgURL;
        }

        public boolean isPremium() {
            return isPremium;
        }

        public ServerLocation setPremium(boolean premium) {
            isPremium = premium;
            return this;
        }

        public ServerLocation withCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public ServerLocation withLocationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public ServerLocation withServerImgURL(String serverImgURL) {
            this.serverImgURL = serverImgURL;
            return this;
        }

        public ServerLocation withExtras(String extras) {
            this.extras = extras;
            return this;
        }

        public String getExtras() {
            return extras;
        }

        public ServerLocation withProtocol(int proto) {
            this.protocol = proto;
            return this;
        }

        public int getProtocol() {
            return protocol;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Write order must match the Parcel constructor's read order field for field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(countryCode);
            dest.writeString(locationName);
            dest.writeString(serverImgURL);
            dest.writeString(extras);
            dest.writeInt(protocol);
        }
    }

    /**
     * Receives the result of getOptimalServerLocation, which is the default TOUCH location
     * whenever a backend list fails.
     */
    public interface onOptimalServerLoadedListener {
        void onOptimalServerLoaded(ServerLocation serverLocation);
    }
}
