/*
 * Abstract ArrayAdapter base whose constructor passes straight through; it adds only an abstract
 * reload() that each subclass must implement.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.widget.ArrayAdapter;

public abstract class VPNServerListRegionAdapter<T> extends ArrayAdapter<T> {
    public VPNServerListRegionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public abstract void reload();
}
