// Stand-in for the platform's NetAddressUtils (kd.bos.util): the address of this node; the stand-in runs in one process, so it is the loopback address.
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {

    private NetAddressUtils() {
    }

    public static String getLocalIpAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
