/*
 * Stand-in for the device vendor's container VPN service class (com.sec.vpn.knox), which only the
 * vendor's devices carry. On other hosts there is no container tunnel: the builder collects the
 * settings it is given, establish() gives no interface, and no socket is protected.
 */
package com.sec.vpn.knox;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

public abstract class GenericVpnService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onRevoke() {
        stopSelf();
    }

    /** The user-consent intent for the profile's tunnel; none is needed without the container. */
    public static Intent prepare(android.content.Context context, String profile, boolean systemWide, boolean start) {
        return null;
    }

    public boolean protect(int socket) {
        return false;
    }

    public static class Builder {
        private final StringBuilder settings = new StringBuilder();

        public Builder(GenericVpnService service) {
        }

        public Builder addAddress(String address, int prefixLength) {
            settings.append("address ").append(address).append('/').append(prefixLength).append('\n');
            return this;
        }

        public Builder addRoute(String address, int prefixLength) {
            settings.append("route ").append(address).append('/').append(prefixLength).append('\n');
            return this;
        }

        public Builder addDnsServer(String address) {
            settings.append("dns ").append(address).append('\n');
            return this;
        }

        public Builder addSearchDomain(String domain) {
            settings.append("search ").append(domain).append('\n');
            return this;
        }

        public Builder setMtu(int mtu) {
            settings.append("mtu ").append(mtu).append('\n');
            return this;
        }

        public Builder setSession(String session) {
            settings.append("session ").append(session).append('\n');
            return this;
        }

        /** No container tunnel on this host. */
        public ParcelFileDescriptor establish() {
            return null;
        }
    }
}
