// Stand-in for shadowsocks-android's AclSyncer, which downloads the access-control list for a
// route. No list is fetched here: it records the route as synced and reports success.
package com.github.shadowsocks.acl;

public class AclSyncer {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private volatile String syncedRoute;

        public boolean work(String route) {
            syncedRoute = route;
            return true;
        }

        public String getSyncedRoute() {
            return syncedRoute;
        }
    }
}
