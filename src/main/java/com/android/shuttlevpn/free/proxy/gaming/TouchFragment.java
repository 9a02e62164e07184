/*
 * Shows the tap-to-connect button and the OpenVPN region selector, and relays clicks to the
 * hosting activity through ConnectionInterface. onAttach takes that listener, onCreateView binds
 * the views, and onActivityCreated wires the click handlers and builds the OvpnRegionAdapter that
 * the bottom sheet lists. Servers load through loadServers when the fragment becomes visible or
 * when remote config selects the openvpn protocol, and until then the selector only shows a toast.
 * Picking a region saves its code under the ovpnregion preference, updates the selector's flag and
 * label, and asks the listener to reset the region.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.blinkt.openvpn.activities.DisconnectVPN;

public class TouchFragment extends VPNFragment {


    SharedPreferences prefs;
    CircleButton button;
    TextView txt;
    /**
     * Set in onAttach and cleared in onDetach. The click handlers and onResume call it without a
     * null check, so they depend on the fragment being attached.
     */
    private ConnectionInterface mListener;

    public String getProtocolName() {
        return "touch";
    }

     ScrollView scrollView;
     LinearLayout regionSelector;
    ImageView regionSpinnerImage;
    TextView regionText;

    private OvpnRegionAdapter ovpnRegionAdapter;
    boolean isLoadingAlready = false;
    /**
     * Runs only when the adapter exists, the list is not loaded yet and no load is in flight, so
     * calls from setMenuVisibility before onActivityCreated do nothing. onFailed clears the
     * in-flight flag so that a later call retries, while onLoaded marks the list as loaded for
     * good.
     */
    public void loadServers() {
        if(ovpnRegionAdapter!=null && !isCountryLoaded && !isLoadingAlready){
            isLoadingAlready =true;
            ovpnRegionAdapter.load(new OvpnRegionAdapter.onLoaded() {
                @Override
                public void onLoaded() {
                    isLoadingAlready = false;
                    isCountryLoaded = true;
                    try{
                        // Restores the saved region's flag and label. If the lookup yields null or
                        // throws, the selector stays as it is.
                        OvpnRegionAdapter.VPNRegion  r = ovpnRegionAdapter.getRegion(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ovpnregion",null));
                        setSelectedRegion(r);
                    }catch (Exception ignored){

                    }
                }

                @Override
                public void onFailed() {
                    isLoadingAlready = false;
                }
            });
        }
    }
    /**
     * Null leaves the current flag and label untouched.
     */
    private void setSelectedRegion(OvpnRegionAdapter.VPNRegion r){
        if(r !=null){
            regionSpinnerImage.setImageResource(r.flagResourceId);
            regionText.setText(r.name);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // While connected, a tap disconnects: through MainActivity.showDisconnectDialog when the
        // remote value ad_on_disconnect is exactly "yes", otherwise by starting DisconnectVPN.
        // While not connected, the tap goes to the listener to connect.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener.isTouchConnected()) {

                    if (FirebaseRemoteConfig.getInstance().getString("ad_on_disconnect").equals("yes")) {
                        ((MainActivity)getActivity()).showDisconnectDialog();
                    } else {
                        startActivity(new Intent(getActivity(), DisconnectVPN.class));
                    }

                }
                else{
                    mListener.onTouchConnectBtnClick();
                }
            }
        });

        // The adapter is created here, after the views exist, and handed to the bottom sheet
        // before any load starts.
        ovpnRegionAdapter = new OvpnRegionAdapter(getActivity());
        bottomSheetFragment.setAdapter(ovpnRegionAdapter);

        bottomSheetFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OvpnRegionAdapter.VPNRegion r = ovpnRegionAdapter.getItem(position);
                // Rows with the code "none", and the region already saved, are ignored, so
                // onRegionReset fires only on a real change. The sheet is dismissed in every case
                // and isAddedAlready is cleared so that it can open again.
                if (!r.code.equals("none")) {
                    if (!r.code.equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ovpnregion", ""))) {
                        setSelectedRegion(r);
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("ovpnregion", r.code).apply();
                        mListener.onRegionReset();
                    }
                }
                bottomSheetFragment.dismissAllowingStateLoss();
                isAddedAlready = false;
            }
        });

        regionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until onLoaded has run, taps only show a still-loading toast.
                if(isCountryLoaded){
                    showBottomSheetDialog();
                }else{
                    Toast.makeText(getActivity(),R.string.country_still_loading,Toast.LENGTH_LONG).show();
                }
            }
        });


        //only load servers when the OpenVPN protocol is the selected one
        if(FirebaseRemoteConfig.getInstance().getString("protocol_set").equals("openvpn")){
            // Any other protocol value leaves loading to setMenuVisibility.
            loadServers();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConnectionInterface; any other context fails at once
        // with a RuntimeException.
        if (context instanceof ConnectionInterface) {
            mListener = (ConnectionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_touch, container, false);

        button = root.findViewById(R.id.cir);
        scrollView = root.findViewById(R.id.fragment_touch);
        txt = root.findViewById(R.id.tap);


        regionSelector = root.findViewById(R.id.regionSelector);
        regionSpinnerImage = root.findViewById(R.id.regionSpinnerRowImage);
        regionText = root.findViewById(R.id.regionSpinnerRowText);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the connected state is reapplied on resume; a disconnected state is left as the
        // views already show it.
        if (mListener.isTouchConnected()) {
            setConnected();
        }
    }

    @Override
    public void setConnected() {
        // Colour, text and icon switch together, and setDisconnected reverses all three.
        button.setColor(Color.parseColor("#CE60FABC"));
        txt.setText(getString(R.string.connected));
        button.setImageResource(R.drawable.baseline_verified_user_black_24dp);

    }

    @Override
    public void setDisconnected() {
        button.setColor(Color.parseColor("#CED9D9DE"));
        txt.setText(getString(R.string.disconnected));
        button.setImageResource(R.drawable.baseline_touch_app_black_24dp);
    }


    /**
     * One sheet instance lives as long as the fragment and is reused for every show.
     */
    CountrySelectBottomSheet bottomSheetFragment = new CountrySelectBottomSheet();
    /**
     * Set when a show is requested and cleared on dismissal or on an item click. It covers the gap
     * before isAdded turns true, since show commits its fragment transaction asynchronously.
     */
    boolean isAddedAlready = false;

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            loadServers(); //only try loading to the server if this fragment is visible to user
        }
    }
    private boolean isCountryLoaded = false;

    public void showBottomSheetDialog() {

        // Skips when the activity is gone or finishing, or when the sheet is already added or
        // pending, so rapid taps open at most one sheet.
        if (getActivity()!=null && !getActivity().isFinishing() && !bottomSheetFragment.isAdded() && !isAddedAlready) {

            isAddedAlready = true;
            bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
            // Registered again on every show; it clears the pending flag so that a dismissed sheet
            // can be opened again.
            bottomSheetFragment.setCancelListener(new CancelListenerBottomSheetFragment.onListDismissed() {
                @Override
                public void onDismissed() {
                    isAddedAlready = false;
                }
            });
        }
    }
}
