// Stand-in for the host platform's NetAddressUtils: this machine's address.
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
