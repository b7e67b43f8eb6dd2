/*
 * Plain holder for one Wi-Fi reading: BSSID, SSID, signal and timestamp, printable for logs.
 */
package com.zalteza.zapr.datasdk.wifi;

public class WiFiInfo {

    public String bssid;
    public long timestamp;
    public String ssid;
    public int signal;

    @Override
    public String toString() {
        return "WiFiInfo: BSSID: " + bssid + " Timestamp: " + timestamp + " SSID: " + ssid + " Signal: " + signal;
    }

}
