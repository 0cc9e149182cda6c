package com.ti.cc3x.android.utils;

// Stand-in for TI's CC3x Wi-Fi helper: reads the phone's Wi-Fi state from WifiManager and
// ConnectivityManager.

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

@SuppressWarnings("deprecation")
public class CC3XWifiManager {

    private final Context context;

    public CC3XWifiManager(Context context) {
        this.context = context;
    }

    /**
     * True when the phone is connected to a Wi-Fi network.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The SSID of the current Wi-Fi network without its quotes, or "" when it is not known.
     */
    public String getCurrentSSID() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return "";
        }
        String ssid = info.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The gateway of the current Wi-Fi network as a dotted string such as "192.168.1.1", or ""
     * when there is none.
     */
    public String getGatewayIpAddress() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager == null) {
            return "";
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return "";
        }
        // The first octet is in the low byte
        int gateway = dhcpInfo.gateway;
        return String.format("%d.%d.%d.%d", gateway & 0xff, (gateway >> 8) & 0xff,
                (gateway >> 16) & 0xff, (gateway >> 24) & 0xff);
    }

    private WifiManager getWifiManager() {
        return (WifiManager) appContext().getSystemService(Context.WIFI_SERVICE);
    }

    private Context appContext() {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
