/*
 * Shows the server list for one protocol as an expandable list with pull-to-refresh. newInstance
 * stores the protocol in the arguments, and onCreateView chooses one of three region adapters from
 * it. Each adapter reports back through onLoaded or onFailed, which stop the spinner on the UI
 * thread. A child tap turns the chosen server into a ServerLocation, with the server as JSON
 * extras, and passes it to the host. The host must implement onServerSelectedListener, because
 * onAttach casts the context to it.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.shuttlevpn.free.proxy.gaming.base.ExpandableVPNServerListRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.et.ETCountry;
import com.android.shuttlevpn.free.proxy.gaming.et.ExpandableETRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.mel.ExpandableVPNMelRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.mel.MelServerLocations;
import com.android.shuttlevpn.free.proxy.gaming.vpnmaster.ExpandableVPNMasterRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.vpnmaster.VPNMasterServer;
import com.google.gson.Gson;

public class ExpandableServerListFragment extends Fragment implements onServerListLoaded, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_PROTOCOL = "protocol";

    /**
     * Stays 0 when no arguments were set; a value matching none of the three protocol constants
     * leaves adapter unset.
     */
    private int protocol;

    /**
     * Non-null only between onAttach and onDetach; click handlers check it before use.
     */
    onServerSelectedListener serverSelectedListener;
    TextView description;
    ExpandableListView listView;
    ExpandableVPNServerListRegionAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    /**
     * Position of the currently expanded group, or -1 before any group has been expanded.
     */
    private int lastPosition = -1;

    public static ExpandableServerListFragment newInstance(int protocol) {
        ExpandableServerListFragment fragment = new ExpandableServerListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PROTOCOL, protocol);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement onServerSelectedListener.
        this.serverSelectedListener = (onServerSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            protocol = getArguments().getInt(ARG_PROTOCOL);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_expandable_server_list, container, false);
        listView = v.findViewById(R.id.listview);
        description = v.findViewById(R.id.txt_server_description);
        refreshLayout = v.findViewById(R.id.swipe_container);

        // The spinner starts on at once and is cleared only by the onLoaded or onFailed callbacks.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
        if (protocol == ServerLocationManager.PROTOCOL_MEL) {
            // Unlike the other two branches, loadServers is not called on this adapter here.
            final ExpandableVPNMelRegionAdapter melAdapter = new ExpandableVPNMelRegionAdapter(getContext(), this);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // The group position picks the region header and the child position picks the
                    // server within it.
                    MelServerLocations.MelServer selectedServer = melAdapter.getHeader(groupPosition).getChildren().get(childPosition);
                    if (serverSelectedListener != null) {
                        // Only this branch lower-cases the country code for the image URL, so "US"
                        // becomes "us"; the other two pass the code as given.
                        ServerLocationManager.ServerLocation location = new ServerLocationManager.ServerLocation()
                                .withLocationName(selectedServer.country_name)
                                .withProtocol(protocol)
                                .withCountryCode(selectedServer.country_code)
                                .withServerImgURL(Utils.getIMGUrl(selectedServer.country_code.toLowerCase()))
                                .withExtras(new Gson().toJson(selectedServer));
                        serverSelectedListener.onServerSelected(location);
                        return true;
                    }
                    // Returning false while detached leaves the click unhandled.
                    return false;
                }
            });
            this.adapter = melAdapter;
            listView.setAdapter(adapter);
            // The description and its divider are hidden only for this protocol.
            description.setVisibility(View.GONE);
            v.findViewById(R.id.txt_server_description_divider).setVisibility(View.GONE);
        } else if (protocol == ServerLocationManager.PROTOCOL_MASTER) {
            final ExpandableVPNMasterRegionAdapter masterAdapter = new ExpandableVPNMasterRegionAdapter(getContext(), this);
            masterAdapter.loadServers();
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    VPNMasterServer selectedServer = masterAdapter.getHeader(groupPosition).getChildren().get(childPosition);
                    // setCertificate runs before the server is serialized into the extras below.
                    selectedServer.setCertificate();
                    if (serverSelectedListener != null) {
                        ServerLocationManager.ServerLocation location = new ServerLocationManager.ServerLocation()
                                .withLocationName(selectedServer.countryName)
                                .withProtocol(protocol)
                                .withCountryCode(selectedServer.countryCode)
                                .withServerImgURL(Utils.getIMGUrl(selectedServer.countryCode))
                                .withExtras(new Gson().toJson(selectedServer));
                        serverSelectedListener.onServerSelected(location);
                        return true;
                    }
                    return false;
                }
            });
            this.adapter = masterAdapter;
            description.setText(R.string.protocol_master_desc);
            listView.setAdapter(adapter);
        } else if (protocol == ServerLocationManager.PROTOCOL_ET) {
            final ExpandableETRegionAdapter etAdapter = new ExpandableETRegionAdapter(getContext(), this);
            etAdapter.loadServers();
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    ExpandableETRegionAdapter.AdapterETServerGroup group = etAdapter.getHeader(groupPosition);
                    ETCountry.ETCity selectedServer = group.getChildren().get(childPosition);
                    if (serverSelectedListener != null) {
                        // The name joins region and city, so group "X" with city "Y" gives "X -
                        // Y"; country code and flag come from the group, not the city.
                        ServerLocationManager.ServerLocation location = new ServerLocationManager.ServerLocation()
                                .withLocationName(group.name + " - " + selectedServer.name)
                                .withProtocol(protocol)
                                .withCountryCode(group.iso_code)
                                .withServerImgURL(Utils.getIMGUrl(group.iso_code))
                                .withExtras(new Gson().toJson(selectedServer));
                        serverSelectedListener.onServerSelected(location);
                        return true;
                    }
                    return false;
                }
            });
            this.adapter = etAdapter;
            // Uses the same description text as the master protocol branch.
            description.setText(R.string.protocol_master_desc);
            listView.setAdapter(adapter);
        }
        // keep only one group expanded at a time
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps at most one group open. If group 1 is open and group 3 expands, group 1
                // collapses; expanding the group already recorded collapses nothing.
                if (lastPosition != -1
                        && groupPosition != lastPosition) {
                    listView.collapseGroup(lastPosition);
                }
                lastPosition = groupPosition;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe refresh is on only when the first row is at the top and not scrolled past
                // it. A first row with top -10 disables it, so an upward drag scrolls the list
                // instead of refreshing.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later taps return false instead of calling a detached host.
        this.serverSelectedListener = null;
    }

    @Override
    public void onFailed() {
        // Loading callbacks may arrive off the UI thread, so the work is posted to it and skipped
        // when the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message shows the protocol as its raw integer value.
                    Toast.makeText(getActivity(), "Protocol " + protocol + " Server Loading Failed. Please ensure you are connected to internet", Toast.LENGTH_LONG).show();
                    refreshLayout.setRefreshing(false);
                }
            });
    }

    @Override
    public void onLoaded() {
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
    }

    @Override
    public void onRefresh() {
        // Old rows are cleared and the list redrawn before reload, so stale servers are not shown
        // while the new ones load.
        adapter.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        adapter.reload();

    }
}
