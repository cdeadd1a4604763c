package com.galvitor.baseutils.fsrpcutils;

import com.galvitor.fs.proto.Common;

/** Address printing for logs. */
public class Utils {
    /** Dotted form of an IPv4 address held in the low 32 bits. */
    public static String longToIp(long ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    /** The server's addresses as "ip:port" separated by commas. */
    public static String PrintServerIpAddress(Common.Server server) {
        StringBuilder sb = new StringBuilder();
        for (Common.IPAddress a : server.getIpsList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(longToIp(a.getHost() & 0xffffffffL)).append(":").append(a.getPort());
        }
        return sb.toString();
    }
}
