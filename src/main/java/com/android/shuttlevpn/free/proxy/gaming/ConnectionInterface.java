/*
 * Operations a screen provides so that other parts can query two connection states, start those
 * connections, and show errors or progress.
 */
package com.android.shuttlevpn.free.proxy.gaming;

public interface ConnectionInterface {

    boolean isETConnected();
    boolean isTouchConnected();

    void onETConnectBtnClick();
    void onTouchConnectBtnClick();
    void showErrorDialog(String title, String message);
    void showProgress(String message);
    void dismissProgress();
    void onRegionReset();
}
