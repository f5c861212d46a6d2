package com.zenmeria.pmpmap.analytics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device facts for analytics events.
 */
public class AnalyticsHelper {

    /**
     * The first non-loopback address of the device's interfaces, IPv4 or IPv6 (without its zone),
     * or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress())
                        continue;
                    String text = address.getHostAddress();
                    boolean isIPv4 = text.indexOf(':') < 0;
                    if (useIPv4 && isIPv4)
                        return text;
                    if (!useIPv4 && !isIPv4) {
                        int zone = text.indexOf('%');
                        return (zone < 0 ? text : text.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces readable: no address
        }
        return "";
    }
}
