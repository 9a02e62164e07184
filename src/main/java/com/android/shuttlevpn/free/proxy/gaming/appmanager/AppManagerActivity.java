/*
 * Builds a multiple-choice list of installed non-system apps other than this one, ordered by
 * label, and keeps it in step with AppPreferencesManager. Rows are checked from the saved list
 * when the screen is created, and each tap adds or removes one package and rewrites the whole set.
 * The switch writes the mode on every change. Row positions, the labels and the packages field
 * share one order, which is how a tapped position maps back to a package.
 */
package com.android.shuttlevpn.free.proxy.gaming.appmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.android.shuttlevpn.free.proxy.gaming.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the installed user apps, sorted by label, with a check each; the checked apps and the
 * allow or disallow mode are saved at once through AppPreferencesManager.
 */
public class AppManagerActivity extends AppCompatActivity {

    private AppPreferencesManager appPreferencesManager;
    /**
     * Package names in row order: position i of the list shows the label of packages.get(i).
     */
    private final List<String> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        appPreferencesManager = new AppPreferencesManager(this);
        // Must run before the check loop below reads appList; otherwise every row would start
        // unchecked.
        appPreferencesManager.loadAppList();

        Switch disallowSwitch = findViewById(R.id.switch_disallow);
        disallowSwitch.setChecked(appPreferencesManager.isDisallowMode());
        disallowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appPreferencesManager.setDisallowMode(isChecked);
            }
        });

        PackageManager pm = getPackageManager();
        final Map<String, String> labelOf = new HashMap<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // This app keeps itself in the tunnel (VPNBuilderUtils), so it is not offered.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(getPackageName())) {
                packages.add(info.packageName);
                labelOf.put(info.packageName, info.loadLabel(pm).toString());
            }
        }
        // Case-insensitive by label, so "alarm" sorts before "Zoom"; every package here was given
        // a label above, so the lookups are never null.
        Collections.sort(packages, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return labelOf.get(a).compareToIgnoreCase(labelOf.get(b));
            }
        });
        List<String> labels = new ArrayList<>();
        for (String pkg : packages) {
            labels.add(labelOf.get(pkg));
        }

        final ListView listView = findViewById(R.id.app_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // A saved package that is no longer installed gets no row but stays in appList, and is
        // saved again with it.
        for (int i = 0; i < packages.size(); i++) {
            listView.setItemChecked(i, appPreferencesManager.appList.contains(packages.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String pkg = packages.get(position);
                // With the list in multiple-choice mode, the row's check is toggled before this
                // listener runs, so this reads the new state.
                if (listView.isItemChecked(position)) {
                    appPreferencesManager.appList.add(pkg);
                } else {
                    appPreferencesManager.appList.remove(pkg);
                }
                // The whole list is written as a set, so a package added twice is stored once.
                appPreferencesManager.saveAppList();
            }
        });
    }
}
