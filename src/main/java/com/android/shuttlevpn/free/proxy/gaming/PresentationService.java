/*
 * A service with no behaviour of its own: onBind returns null, so binding clients get no binder.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PresentationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
