/*
 * Drives the main VPN screen: a connect/disconnect button, a status line, the selected region
 * header, a rate prompt, an ad slot and a bottom sheet for choosing a region. The lifecycle order
 * matters: onAttach binds the host as a ConnectionInterface, onCreateView finds the views, and
 * onActivityCreated creates the preferences and RegionAdapter and wires the listeners.
 * onActivityCreated then calls ensureLoginLoadCountries, which logs in on first use and then calls
 * loadCountries to fill the adapter and restore the saved region. A pick in the bottom sheet
 * writes the "ovpnregion", "ovpnip" and "c_code" preferences and calls onRegionReset on the host.
 * onResume and the host switch the button between setConnected and setDisconnected.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import at.markushi.ui.CircleButton;

import com.android.shuttlevpn.free.proxy.gaming.et.API;
import com.androidsx.rateme.RateMeDialogTimer;
import com.github.shadowsocks.Core;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import org.json.JSONObject;

public class ETFragment extends VPNFragment {
    /**
     * Connect toggle; setConnected and setDisconnected swap its color and icon.
     */
    CircleButton button;
    TextView txt;
    LinearLayout regionSelector;
    ScrollView scrollView;
    ImageView regionSpinnerImage;
    TextView regionText;
    TextView youtubeLink;
    LinearLayout rateBoxContain;
    Button rateNowBtn;
    SharedPreferences prefs;
    /**
     * One sheet instance is reused for every show; onActivityCreated gives it the same adapter the
     * fragment fills.
     */
    CountrySelectBottomSheet bottomSheetFragment = new CountrySelectBottomSheet();
    /**
     * Set as soon as show() is called, because isAdded() may not yet be true on a second quick
     * tap; cleared on item pick or dismissal.
     */
    boolean isAddedAlready = false;
    /**
     * Only ever incremented, so the refresh limit applies across all loadCountries calls for the
     * fragment's lifetime.
     */
    int revokeCount = 0;
    PremiumCardPromoHelper promoHelper;
    /**
     * Set in onAttach and null after onDetach.
     */
    private ConnectionInterface mListener;
    private RegionAdapter regionAdapter;
    private static final String MARKET_CONSTANT = "market://details?id=";
    private static final String GOOGLE_PLAY_CONSTANT = "http://play.google.com/store/apps/details?id=";
    private AdView mrecAdView;
    /**
     * Bound to the main looper so posted callbacks can touch views and show toasts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns null while the fragment is not attached, which is why callers check for null before
     * using it.
     */
    private FragmentActivity getActivityRef(){
        return getActivity();
    }

    /**
     * Asks API for the server list; on auth revocation it refreshes the token and calls itself
     * again, so repeated revocations loop through here until revokeCount passes the limit.
     */
    private void loadCountries() {
        API.loadCountries(getActivityRef(), new API.onCountriesLoadedListener() {
            @Override
            public void onAuthRevoked() {
                // Posted so the counter and the activity check run on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivityRef() == null || getActivityRef().isFinishing())return;
                        revokeCount++;
                        // After three refreshes a revocation ends with the failure toast.
                        if(revokeCount <= 3){
                            // On success loadCountries runs again; a fourth revocation sees
                            // revokeCount 4 and takes the else branch instead.
                            API.refreshToken(getActivityRef(), new API.onLoggedInListener() {
                                @Override
                                public void onFailure() {
                                    onCountryLoadFailure();
                                }

                                @Override
                                public void onLoggedIn() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadCountries();
                                        }
                                    });
                                }
                            });
                        } else {
                            onCountryLoadFailure();
                        }
                    }
                });

            }

            @Override
            public void onCountriesLoaded(final List<JSONObject> countries) {
                // This check runs on the callback's thread before the work moves to the UI thread.
                if(getActivityRef() == null || getActivityRef().isFinishing())return;
                getActivityRef().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        regionAdapter.setData(countries);
                        regionAdapter.notifyDataSetChanged();
                        // Any exception from the lookup or the preference write is dropped,
                        // leaving the list filled but the header unchanged.
                        try {

                            // "c_code" holds the region name, as written when a region is picked,
                            // so the lookup goes by name; a missing key passes null.
                            RegionAdapter.VPNRegion currRegion = regionAdapter.getRegionWithName(prefs.getString("c_code", null));
                            // An entry whose country_code is "none" still becomes the header but
                            // leaves the stored server uuid and ip as they were.
                            if (currRegion != null && !currRegion.country_code.equals("none")) {
                                prefs.edit().putString("ovpnregion", currRegion.server_uuid).putString("ovpnip", currRegion.server_ip).apply();
                            }
                            // A null region, such as no saved name or no match, leaves the header
                            // untouched.
                            setSelectedRegion(currRegion);
                        }catch(Exception e){
                        }
                    }
                });

            }

            @Override
            public void onCountryLoadFailure() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivityRef() == null || getActivityRef().isFinishing())return;
                        Toast.makeText(getActivityRef(), R.string.unable_load_servers, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Records the rating in both the dialog timer and the "ratedApp" flag so the rate box stops
     * appearing on connect, then opens the store.
     */
    private void onClickRateBtn() {
        RateMeDialogTimer.setOptOut(getActivityRef(),true);
        prefs.edit().putBoolean("ratedApp", true).apply();
        rateApp();
    }

    /**
     * Called from setConnected; the box shows only when neither the local flag nor the dialog
     * timer says the app was rated.
     */
    private void onConnectShowRateBox() {
        if(getActivityRef()==null) return;
        boolean ratedApp = prefs.getBoolean("ratedApp", false);
        if (!ratedApp && !RateMeDialogTimer.wasRated(getActivityRef())) {
            {
                rateBoxContain.setVisibility(View.VISIBLE);
                Animation moveAnimation = AnimationUtils.loadAnimation(getActivityRef().getApplicationContext(), R.anim.rate_box);
                rateNowBtn.startAnimation(moveAnimation);
            }
        }
    }
    /**
     * Tries the market scheme first and, if no activity handles it, falls back to the web store
     * URL.
     */
    private void rateApp(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_CONSTANT + "com.shuttlevpn.free.proxy.gaming")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_CONSTANT + "com.shuttlevpn.free.proxy.gaming")));
        }
    }
    /**
     * A null region is ignored, so the header keeps its last value.
     */
    private void setSelectedRegion(RegionAdapter.VPNRegion r){
        if(r != null){
            regionSpinnerImage.setImageResource(r.flagResourceId);
            regionText.setText(r.name);
        }
    }

    /**
     * Public entry point: with no network it shows an error dialog; otherwise it loads directly
     * when logged in, or logs in first behind a progress dialog and loads after success.
     */
    public void ensureLoginLoadCountries(){
        if(getActivityRef() == null || getActivityRef().isFinishing()) return;
        if (Utils.isNetworkAvailable(getActivityRef())){
            if(API.isLoggedIn(getActivityRef()))
                loadCountries();
            else{
                mListener.showProgress(getString(R.string.setting_up_first_time));
                API.login(getActivityRef(),new API.onLoggedInListener() {
                    @Override
                    public void onFailure() {
                        if(getActivityRef() == null || getActivityRef().isFinishing())return;
                        getActivityRef().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivityRef(),R.string.setup_failure,Toast.LENGTH_LONG).show();
                                mListener.dismissProgress();
                            }
                        });

                    }

                    @Override
                    public void onLoggedIn() {
                        if(getActivityRef() == null || getActivityRef().isFinishing()) return;
                        getActivityRef().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Logs only whether a token is stored, never its value.
                                Log.d("PowerVPN", "token : " + (PreferenceManager.getDefaultSharedPreferences(getActivityRef()).getString("token", null) != null ? "set" : "null"));
                                mListener.dismissProgress();
                                Toast.makeText(getActivityRef(),R.string.setup_completed,Toast.LENGTH_LONG).show();
                                loadCountries();
                            }
                        });
                    }
                });
            }
        }else {
            mListener.showErrorDialog(getString(R.string.no_internet_connection), getString(R.string.please_connect_internet));
        }
    }

    /**
     * False until onActivityCreated has created the adapter and until the adapter reports data.
     */
    public boolean isCountriesLoaded(){
        return regionAdapter != null && regionAdapter.isLoaded();
    }
    /**
     * Needs the views found in onCreateView; prefs and regionAdapter are created here first
     * because the load callbacks and click handlers use both.
     */
    @Override
    public void onActivityCreated(Bundle b){
        super.onActivityCreated(b);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivityRef());
        regionAdapter = new RegionAdapter(getActivityRef());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When connected a tap disconnects; if the remote config value "ad_on_disconnect"
                // is "yes", the host MainActivity shows its dialog instead of stopping the service
                // here, which needs the host to be a MainActivity.
                if (mListener.isETConnected()) {
                    if(FirebaseRemoteConfig.getInstance().getString("ad_on_disconnect").equals("yes")) {
                        ((MainActivity) getActivity()).showDisconnectDialog();
                    }else{
                        Core.INSTANCE.stopService();
                        Analytics.logClickedDisconnect(getActivityRef());
                    }
                } else {
                    mListener.onETConnectBtnClick();
                    Analytics.logClickedConnectBtn(getActivityRef());
                }
            }
        });

        rateNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRateBtn();
            }
        });

        youtubeLink.setMovementMethod(LinkMovementMethod.getInstance());
        // Called only after prefs and regionAdapter exist, since loadCountries reads both.
        ensureLoginLoadCountries();
        // The sheet shares the adapter, so data loaded later shows up in it without another call.
        bottomSheetFragment.setAdapter(regionAdapter);
        bottomSheetFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                RegionAdapter.VPNRegion vpnRegion = regionAdapter.getItem(position);
                if(vpnRegion != null) {
                    // Saves only a real server that differs from the stored one; reselecting the
                    // current server writes nothing but still updates the header and calls
                    // onRegionReset.
                    if (!vpnRegion.country_code.equals("none") && !PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ovpnregion", "").equals(vpnRegion.server_uuid)) {
                        prefs.edit().putString("ovpnregion", vpnRegion.server_uuid).putString("ovpnip", vpnRegion.server_ip).putString("c_code", vpnRegion.name).apply();
                        FirebaseCrashlytics.getInstance().setCustomKey("preferred_country", vpnRegion.name);
                    }
                    setSelectedRegion(vpnRegion);
                    mListener.onRegionReset();
                }
                // dismissAllowingStateLoss lets the sheet close even after the activity state is
                // saved; the flag is cleared so it can open again.
                bottomSheetFragment.dismissAllowingStateLoss();
                isAddedAlready = false;
            }
        });

        // Subscribers get no ad request and the slot is hidden.
        if(!App.isSubscribed()){
            mrecAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }
            });
            mrecAdView.loadAd(new AdRequest.Builder().build());
        }else{
            mrecAdView.setVisibility(View.GONE);
        }

        regionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sheet only once data is loaded, otherwise a toast asks the user to
                // wait.
                if(regionAdapter.isLoaded()) {
                    showBottomSheetDialog();
                }else{
                    Toast.makeText(getActivityRef(), R.string.country_still_loading, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Hidden in every case, though its link handling is set above.
        youtubeLink.setVisibility(View.GONE);

    }

    /**
     * The host must implement ConnectionInterface; any other context throws at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConnectionInterface) {
            mListener = (ConnectionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    /**
     * Runs before onActivityCreated and finds every view it uses; the promo helper cast needs the
     * host to be an InAppBillingActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_et, container, false);
        button = v.findViewById(R.id.cir);
        mrecAdView = v.findViewById(R.id.mrec);
        scrollView = v.findViewById(R.id.fragment_touch);
        txt = v.findViewById(R.id.connectStatus);
        regionSelector = v.findViewById(R.id.regionSelector);
        youtubeLink = v.findViewById(R.id.youtube_link);
        rateBoxContain = v.findViewById(R.id.rate_now_container);
        rateNowBtn = v.findViewById(R.id.rateNowBtn);
        regionSpinnerImage = v.findViewById(R.id.regionSpinnerRowImage);
        regionText = v.findViewById(R.id.regionSpinnerRowText);
        View rateNowText = v.findViewById(R.id.textRateNow);
        rateNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRateBtn();
            }
        });

        View speedTestBtn = v.findViewById(R.id.btnSpeedTest);
        speedTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), speedtest.MainActivity.class));
            }
        });
        promoHelper = new PremiumCardPromoHelper((InAppBillingActivity) getActivity());
        promoHelper.init(v);
        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matches the button and status text to the host's actual connection state each time the
        // screen resumes.
        if(mListener.isETConnected())
            setConnected();
        else{
            setDisconnected();
        }

    }

    /**
     * Delegates to the adapter, so it needs onActivityCreated to have run.
     */
    public RegionAdapter.VPNRegion randomServerID(){
        return regionAdapter.getRandomRegion();
    }


    /**
     * Besides the connected look, it may reveal the rate box through onConnectShowRateBox.
     */
    @Override
    public void setConnected() {
        button.setColor(Color.parseColor("#CE60FABC"));
        txt.setText(getString(R.string.connected));
        button.setImageResource(R.drawable.baseline_verified_user_black_24dp);
        onConnectShowRateBox();
    }

    @Override
    public void setDisconnected() {
        button.setColor(Color.parseColor("#CED9D9DE"));
        txt.setText(getString(R.string.start_vpn_hint));
        button.setImageResource(R.drawable.baseline_touch_app_black_24dp);
    }

    /**
     * The isAdded check and the isAddedAlready flag together stop the same sheet from being shown
     * twice.
     */
    public void showBottomSheetDialog() {
        if(getActivityRef() ==null) return;
        if(!bottomSheetFragment.isAdded() && !isAddedAlready) {
            isAddedAlready = true;
            bottomSheetFragment.show(getActivityRef().getSupportFragmentManager(), bottomSheetFragment.getTag());
            // Dismissal without a pick clears the flag so the next tap can open the sheet.
            bottomSheetFragment.setCancelListener(new CancelListenerBottomSheetFragment.onListDismissed() {
                @Override
                public void onDismissed() {
                    isAddedAlready = false;
                }
            });
        }
    }
}
