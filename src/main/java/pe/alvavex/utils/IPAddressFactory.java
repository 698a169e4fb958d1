/*
 * Walks every network interface and returns the text of the first non-loopback address of the
 * wanted family. With ipv4 fixed to true, that is the first IPv4 address found. It returns an
 * empty string when no such address exists or when any exception is thrown during the scan.
 */
package pe.alvavex.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Gets the current IP address of the mobile device (IPv4 or IPv6).
 *
 */
public class IPAddressFactory {

    static final String LOG_TAG = "IPAddressFactory";

    public static String getLocalIpAddress() {
        try {
            String address = "";
            // Selects which address family the scan accepts; with true, other addresses are passed
            // over.
            boolean ipv4 = true;

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Uppercasing changes only the hex digits and zone names of IPv6 text;
                        // IPv4 text stays as it is.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                        if (ipv4) {
                            if (isIPv4) {
                                address = sAddr;
                                return address;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // For example, "FE80::1%WLAN0" becomes "FE80::1".
                                address = delim < 0 ? sAddr : sAddr.substring(0, delim);
                                return address;
                            }
                        }
                    }
                }
            }

            return address;
        } catch (Exception ex) {
            return "";
        }
    }
}
