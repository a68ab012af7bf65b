/*
 * Answers with a three-way ConnectionState, keeping Unknown for cases where the state can't be
 * read, so callers can tell no network from no permission.
 */
package com.soltefen.mobile.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

/**
 * Reports whether the device currently has a network with internet access.
 */
public final class ConnectionInspector {

    private static final Logger LOG = LogFactory.getLogger(ConnectionInspector.class);

    public enum ConnectionState {
        Connected,
        NotConnected,
        Unknown
    }

    private ConnectionInspector() {
    }

    /**
     * Unknown when ACCESS_NETWORK_STATE is not granted or there is no ConnectivityManager;
     * otherwise Connected when the active network offers internet access.
     */
    public static ConnectionState getConnectionState(Context context) {
        // Checked first because ConnectivityManager calls need ACCESS_NETWORK_STATE; without it
        // the answer is Unknown rather than NotConnected.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return ConnectionState.Unknown;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return ConnectionState.Unknown;
        }
        try {
            Network network = connectivityManager.getActiveNetwork();
            // No active network is a definite NotConnected, unlike the permission and service
            // cases.
            if (network == null) {
                return ConnectionState.NotConnected;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // NET_CAPABILITY_INTERNET says the network should reach the internet, not that the
            // collector is reachable; missing capabilities count as NotConnected.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ? ConnectionState.Connected : ConnectionState.NotConnected;
        } catch (SecurityException e) {
            // The platform may still refuse these calls after the permission check, and that
            // refusal is reported as Unknown.
            LOG.log('w', "not allowed to read the network state", e);
            return ConnectionState.Unknown;
        }
    }
}
