package com.android.shuttlevpn.free.proxy.gaming;

import androidx.fragment.app.Fragment;

//use this class for all classes that have a connection state to a vpn server
public abstract class VPNFragment extends Fragment {

    /**
     * Subclasses redraw their own views for each state; TouchFragment changes its button color,
     * icon and label.
     */
    public abstract void setConnected();

    public abstract void setDisconnected();


}
