// Stand-in for ics-openvpn's DisconnectVPN: asks whether to disconnect and stops the engine.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import de.blinkt.openvpn.core.VPNLaunchHelper;

public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library stops the VPN through a bound OpenVPNService, not through VPNLaunchHelper.
        new AlertDialog.Builder(this)
                .setTitle("Disconnect")
                .setMessage("Stop the VPN connection?")
                .setPositiveButton("Disconnect", (d, w) -> VPNLaunchHelper.stopOpenVpn())
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
