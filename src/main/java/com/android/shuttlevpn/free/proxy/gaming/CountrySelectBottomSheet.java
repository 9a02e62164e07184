/*
 * A country-picker bottom sheet whose adapter and item click listener come from the caller. The
 * setters only store these values; onActivityCreated attaches them to the list that onCreateView
 * inflated. They therefore need to be set before the fragment's view is created. The close button
 * hides the sheet through the parent class, which notifies the cancel listener and dismisses.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

public class CountrySelectBottomSheet extends CancelListenerBottomSheetFragment {
    ListView listView;
    BaseAdapter adapter;
    AdapterView.OnItemClickListener listener;


    /**
     * Fields set through the setters are not saved in the bundle, so an instance re-created by the
     * system starts with a null adapter and listener.
     */
    public CountrySelectBottomSheet() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_sheet_countries, container, false);
        listView = view.findViewById(R.id.countryList);
        view.findViewById(R.id.close_country_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }

        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // At this point onCreateView has already assigned listView, so the stored adapter and
        // listener can be attached.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }
}
