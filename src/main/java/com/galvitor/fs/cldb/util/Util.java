/*
 * Holds static helpers for the container location service. They convert between dotted IPv4 text
 * and int or long values, between megabyte counts and readable sizes, and between one long and its
 * two int halves. They render servers, addresses and container records as log or CLI text, parse
 * socket addresses, and build volume note keys and storage pool ids. They also list the protobuf
 * fields that changed between two configuration messages for audit, and add or remove certificates
 * in keystore files on disk. Apart from the shared number formatter, which is locked on each use,
 * the logger and the public time constants, the class keeps no state. Every truststore method
 * reads the keystore file again on each call.
 */
package com.galvitor.fs.cldb.util;

import com.galvitor.fs.cldb.proto.CLDBProto.AeKey;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.FidMsg;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Common.InterfaceInfo;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Common.StoragePoolInfo;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common.GuidMsg;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {
	/**
	 * Shared by every caller of limitDecimalTo2. DecimalFormat keeps internal state, so it is only
	 * used while holding its own lock.
	 */
	private static final DecimalFormat decimalFormat;

	static {
		// The English locale fixes '.' as the decimal separator whatever the default locale is.
		// The cast below assumes that the returned NumberFormat is a DecimalFormat.
		NumberFormat f = NumberFormat.getNumberInstance(Locale.ENGLISH);
		decimalFormat = (DecimalFormat) f;
		// The pattern prints at most two fraction digits and drops trailing zeros: 1.5 gives
		// "1.5", 2.0 gives "2" and 1.236 gives "1.24".
		decimalFormat.applyPattern("#.##");
	}

	private static final Log LOG = LogFactory.getLog(Util.class);

	public static String intToIp(int i) {
		StringBuilder sb = new StringBuilder();

		sb.append((i >> 24) & 0xFF);
		sb.append(".");
		sb.append((i >> 16) & 0xFF);
		sb.append(".");
		sb.append((i >> 8) & 0xFF);
		sb.append(".");
		sb.append(i & 0xFF);

		return sb.toString();
	}

	public static int ipToInt(String addr) {
		if (addr.equals("localhost")) {
			addr = "127.0.0.1";
		}
		String[] addrArray = addr.split("\\.");

		long num = 0;
		for (int i = 0; i < addrArray.length; i++) {
			int power = 3 - i;
			// The % 256 wraps an out-of-range octet, so 300 contributes as 44. The product goes
			// through Math.pow, so it is computed as a double before being added to the long.
			num += ((Integer.parseInt(addrArray[i]) % 256) * Math
					.pow(256, power));
		}
		return (int) num;
	}

	public static long ipToLong(String ipAddress) {

		long result = 0;
		String[] addrArray = ipAddress.split("\\.");

		for (int i = 3; i >= 0; i--) {
			// With i counting down from 3, the first octet is shifted by 24 bits and the last by
			// 0.
			result |= Long.parseLong(addrArray[3 - i]) << (i * 8);
		}

		return result & 0xFFFFFFFFFFFFFFFFL;
	}

	/**
	 * Same rendering as intToIp. Only the low 32 bits of the long are printed.
	 */
	public static String longToIp(long i) {

		StringBuilder sb = new StringBuilder();
		sb.append((i >> 24) & 0xFF);
		sb.append(".");
		sb.append((i >> 16) & 0xFF);
		sb.append(".");
		sb.append((i >> 8) & 0xFF);
		sb.append(".");
		sb.append(i & 0xFF);

		return sb.toString();
	}

	public static String toHex(String ipAddress) {
		long ipl = ipToLong(ipAddress);
		return Long.toHexString(ipl);
	}

	/**
	 * Picks the largest unit in which the value is below 1024 of the next unit: 800 gives "800
	 * MB", 1536 gives "1.5 GB" and 3145728 gives "3 TB". Negative sizes fall in the MB branch.
	 */
	public static String readableSizeMB(long sizeMB) {
		String ending = "";
		double val = 0;
		if (sizeMB < 1024) {
			ending = " MB";
			val = sizeMB;
		} else if (sizeMB < 1024 * 1024) {
			ending = " GB";
			val = 1.0 * sizeMB / 1024.0;
		} else if (sizeMB < 1024 * 1024 * 1024) {
			ending = " TB";
			val = 1.0 * sizeMB / (1024.0 * 1024.0);
		} else if (sizeMB < 1024L * 1024 * 1024 * 1024) {
			ending = " PB";
			val = 1.0 * sizeMB / (1024.0 * 1024.0 * 1024.0);
		}

		StringBuffer sb = new StringBuffer(limitDecimalTo2(val));
		sb.append(ending);
		return sb.toString();
	}

	/**
	 * Inverse of readableSizeMB for compact text. The last character must be an uppercase M, G, T
	 * or P. The rest is parsed as a double, scaled to MB and truncated: "1.5G" gives 1536 and "2T"
	 * gives 2097152. Null text, text shorter than two characters or an unknown suffix gives -1. A
	 * prefix that is not a number throws NumberFormatException.
	 */
	public static long readableSizeToSizeMB(String size) {

		String readableString, sizeString;

		if (size == null || size.length() < 2) {
			return -1;
		}

		readableString = size.substring(size.length() - 1);
		sizeString = size.substring(0, size.length() - 1);
		double s = Double.valueOf(sizeString);

		if (readableString.equals("M")) {
			return (long) s;
		} else if (readableString.equals("G")) {
			s *= 1024;
			return (long) s;
		} else if (readableString.equals("T")) {
			s *= 1024;
			s *= 1024;
			return (long) s;
		} else if (readableString.equals("P")) {
			s *= 1024;
			s *= 1024;
			s *= 1024;
			return (long) s;
		}

		return -1;
	}

	/**
	 * All callers share one formatter, so output always follows the "#.##" pattern set in the
	 * static block.
	 */
	public static String limitDecimalTo2(double d) {
		String s;
		// The formatter is not thread safe -- So we lock
		synchronized (decimalFormat) {
			s = decimalFormat.format(d);
		}
		return s;
	}

	/**
	 * Puts the low 32 bits of lower in the bottom half and higher in the top half, so (1, 2) gives
	 * 0x100000002. lower is masked first so that the sign bits of a negative int do not fill the
	 * top half; of higher only the low 32 bits survive the shift.
	 */
	public static long makeLongFromInts(long higher, long lower) {

		long result = 0;
		result |= (lower & 0xFFFFFFFFL);
		result |= (higher << 32);

		return result;
	}

	/**
	 * The unsigned shift brings the top half down without copying the sign bit. Casting to int
	 * keeps the bit pattern, so the result can be negative.
	 */
	public static int getHigherIntFromLong(long number) {
		return (int) ((number >>> 32) & 0xFFFFFFFFL);
	}

	public static int getLowerIntFromLong(long number) {
		return (int) (number & 0xFFFFFFFFL);
	}

	/**
	 * getMin and getMax bound the longs whose top half is number. For number 3 they span
	 * 0x300000000 to 0x37FFFFFFF; getMax puts 0x7FFFFFFF in the lower half.
	 */
	public static long getMin(int number) {
		return makeLongFromInts(number, 0);
	}

	public static long getMax(int number) {
		return makeLongFromInts(number, 0x7FFFFFFF);
	}

	/**
	 * Unlike the list printers, this always shows the port.
	 */
	public static String printIPAddress(int host, int port) {
		StringBuffer sb = new StringBuffer(Util.intToIp(host));
		sb.append(":");
		sb.append(port);

		return sb.toString();
	}

	public static String printIPAddress(IPAddress ip) {
		if (ip == null) {
			return "unknown host";
		}
		StringBuffer sb = new StringBuffer(Util.intToIp(ip.getHost()));
		sb.append(":");
		sb.append(ip.getPort());

		return sb.toString();
	}

	/**
	 * Joins all of the server's IPv4 addresses through printIPAddresses. A server with no
	 * addresses is named by its id instead.
	 */
	public static String printIPAddresses(Server server) {
		if (server == null) {
			return "unknown host";
		}
		List<IPAddress> ips = server.getIpsList();
		if (ips.isEmpty())
			return "unknown ip (" + server.getServerId() + ")";
		return Util.printIPAddresses(ips);
	}

	// Returns the first ip address of the server
	public static String printOneIpAddress(Server server) {
		if (server == null) {
			return "unknown host";
		}
		List<IPAddress> ips = server.getIpsList();
		if (ips.isEmpty())
			return "unknown ip (" + server.getServerId() + ")";
		return Util.printOneIpAddress(ips);
	}

	private static String portToString(IPAddress ip) {
		if (ip.getPort() != 5660) {
			StringBuilder sb = new StringBuilder(":");
			sb.append(ip.getPort());
			return sb.toString();
		}
		return "";
	}

	// returns the first ip address found in the list and the list size
	public static String printOneIpAddress(List<IPAddress> ips) {
		if (ips.size() == 0)
			return "No ip addresses";
		StringBuilder sb = new StringBuilder();
		sb.append(intToIp(ips.get(0).getHost()));

		sb.append(portToString(ips.get(0)));
		if (ips.size() > 1) {
			sb.append("(");
			sb.append(ips.size());
			sb.append(")");
		}
		return sb.toString();
	}

	// returns ip addresses found in the list
	public static String printIPAddresses(List<IPAddress> ips) {
		StringBuilder sb = new StringBuilder();
		for (IPAddress ip : ips) {
			sb.append(intToIp(ip.getHost()));
			sb.append(portToString(ip));
			sb.append("-");
		}
		return sb.toString();
	}

	/**
	 * Uses the same trailing "-" scheme, with one storage pool id per entry.
	 */
	public static String printSPIds(List<StoragePoolInfo> sps) {
		StringBuilder sb = new StringBuilder();
		for (StoragePoolInfo sp : sps) {
			sb.append(sp.getSpId());
			sb.append("-");
		}
		return sb.toString();
	}

	/**
	 * s must not be null, because its epoch and state are read directly.
	 */
	public static String printServerWithState(Server s) {
		StringBuilder sb = new StringBuilder().append(printIPAddresses(s))
				.append("-").append(s.getEpoch()).append("-").append(s.getState());
		return sb.toString();
	}

	public static String printServerWithNoState(Server s) {
		StringBuilder sb = new StringBuilder().append(printIPAddresses(s))
				.append("-").append(s.getEpoch());
		return sb.toString();
	}

	/**
	 * Gives a one-line summary: master, active, inactive and unused replicas. Each replica shows
	 * as first address, "-", epoch, a state suffix and then the server id in parentheses. The
	 * resync flag prints "-r" in place of the state suffix.
	 */
	public static String printContainerInfoWithServerId(
			ContainerInfo c) {
		if (c == null)
			return " ContainerInfo Null";
		StringBuilder str = new StringBuilder();

		str.append(" Container ID:");
		str.append(c.getContainerId());
		if (c.hasMServer()) {
			str.append(" Master:");
			str.append(Util.printOneIpAddress(c.getMServer()));
			str.append("-");
			str.append(String.valueOf(c.getMServer().getEpoch()));
			if (c.getMServer().getResync()) {
				str.append("-r");
			} else {
				str.append(replicaStateToString(c.getMServer().getState()));
			}
			str.append("(");
			str.append(c.getMServer().getServerId());
			str.append(")");
		}

		str.append(" Servers: ");
		for (Server server : c.getAServersList()) {
			str.append(" ");
			str.append(Util.printOneIpAddress(server));
			str.append("-");

			str.append(String.valueOf(server.getEpoch()));
			if (server.getResync()) {
				str.append("-r");
			} else {
				str.append(replicaStateToString(server.getState()));
			}
			str.append("(");
			str.append(server.getServerId());
			str.append(")");
		}

		// Inactive and unused replicas show no state or resync marker, only address, epoch and id.
		str.append(" Inactive: ");
		for (Server server : c.getIServersList()) {
			str.append(" ");
			str.append(Util.printOneIpAddress(server));
			str.append("-");

			str.append(String.valueOf(server.getEpoch()));
			str.append("(");
			str.append(server.getServerId());
			str.append(")");
		}

		str.append(" Unused: ");
		for (Server server : c.getUServersList()) {
			str.append(" ");
			str.append(Util.printOneIpAddress(server));
			str.append("-");
			str.append(String.valueOf(server.getEpoch()));
			str.append("(");
			str.append(server.getServerId());
			str.append(")");
		}

		str.append(" Epoch:");
		str.append(String.valueOf(c.getLatestEpoch()));
		str.append(" SizeMB:");
		// The size is owned plus shared. Unlike getContainerActualSize, the chain size is not
		// considered.
		str.append(c.getOwnedSizeMB() + c.getSharedSizeMB());
		return str.toString();
	}

	/** As above; with withSpIds, each replica's storage pool id follows as serverId:spId. */
	public static String printContainerInfoWithServerId(ContainerInfo c, boolean withSpIds) {
		String s = printContainerInfoWithServerId(c);
		// A null container or withSpIds false gives the base text unchanged.
		if (c == null || !withSpIds)
			return s;
		StringBuilder str = new StringBuilder(s);
		str.append(" StoragePools:");
		// Replicas are listed master first, then active, inactive and unused, in the same order as
		// the base text.
		List<Server> servers = new ArrayList<Server>();
		if (c.hasMServer())
			servers.add(c.getMServer());
		servers.addAll(c.getAServersList());
		servers.addAll(c.getIServersList());
		servers.addAll(c.getUServersList());
		for (Server server : servers) {
			str.append(" ").append(server.getServerId()).append(":");
			// A replica without storage pool info prints "-" in place of the id.
			str.append(server.hasSpInfo() ? server.getSpInfo().getSpId() : "-");
		}
		return str.toString();
	}

	/**
	 * Gives the short form: the id, "*" for STAR replication, the volume when it is set, and the
	 * first address of each active server. " No master" is appended when no master is set.
	 */
	public static String printInitialContainerInfo(ContainerInfo c) {
		if (c == null)
			return " ContainerInfo Null";
		StringBuilder str = new StringBuilder();

		str.append(" Container ID:");
		str.append(c.getContainerId());
		if (c.getType() == Common.ContainerReplType.STAR) {
			str.append("*");
		}
		if (c.hasVolumeId()) {
			str.append(" vol:");
			str.append(c.getVolumeId());
		}
		str.append(" Servers: ");
		for (Server server : c.getAServersList()) {
			str.append(" ");
			str.append(Util.printOneIpAddress(server));
		}

		if (!c.hasMServer()) {
			str.append(" No master");
		}
		return str.toString();
	}

	/**
	 * Only three states get a suffix; every other state prints as "", so a replica in a normal
	 * state shows no marker.
	 */
	public static String replicaStateToString(
			Common.Server.ReplicaState replState) {
		switch (replState) {
		case BECOME_MASTER:
			return "-BM";
		case RESYNC:
			return "-R";
		case RECONNECT:
			return "-C";
		default:
			return "";
		}
	}

	static public String printContainerSizeInfo(ContainerSizeInfo c) {
		if (c == null)
			return " ContainerSizeInfo Null";
		StringBuilder str = new StringBuilder();

		str.append(" Container ID:");
		str.append(c.getContainerId());
		str.append(" SizeMB:");
		str.append(c.getOwnedSizeMB() + c.getSharedSizeMB());
		return str.toString();
	}

	/**
	 * Host and port must both match. A null on either side, both null included, counts as not
	 * equal.
	 */
	public static boolean compareIPAddress(IPAddress a, IPAddress b) {
		if (a == null || b == null)
			return false;

		if ((a.getHost() == b.getHost()) && (a.getPort() == b.getPort()))
			return true;
		return false;
	}

	/**
	 * Servers are compared by id only; addresses, epoch and state are ignored.
	 */
	public static boolean compareServers(Server a, Server b) {
		if (a == null || b == null)
			return false;

		if (a.getServerId() == b.getServerId())
			return true;

		return false;
	}

	/**
	 * Has no null check, so a must not be null.
	 */
	public static boolean compareServers(Server a, long b) {

		if (a.getServerId() == b)
			return true;

		return false;
	}

	/**
	 * cid, cinum and uniq must all match. Neither argument may be null.
	 */
	public static boolean compareFidMsg(FidMsg a, FidMsg b) {

		if ((a.getCid() == b.getCid()) && (a.getCinum() == b.getCinum())
				&& (a.getUniq() == b.getUniq()))
			return true;

		return false;
	}

	/*
	 * Round val so that its a multiple of interval
	 */
	public static long getFloor(long val, long interval) {
		// Returns val unchanged for interval 0, which avoids a division by zero. getFloor(1050,
		// 100) gives 1000. Because Java's % keeps the sign of val, getFloor(-1050, 100) gives
		// -1000, rounding toward zero.
		if (interval == 0) {
			return val;
		}
		return (val - (val % interval));
	}

	/*
	 * Give ceil(val)
	 */
	public static long getCeil(long val, long interval) {
		// Also returns val unchanged for interval 0. Exact multiples are returned as they are;
		// otherwise the gap to the next multiple is added: getCeil(1050, 100) gives 1100.
		if (interval == 0) {
			return val;
		}
		if (val % interval == 0) {
			return val;
		}
		return val + (interval - (val % interval));
	}

	/**
	 * A false type prints "u" and a true type prints "g". A key named ops with type true gives
	 * "ops(g)".
	 */
	public static String aeKeyToString(AeKey key) {
		String type = (key.getType() == false) ? "u" : "g";
		return key.getName() + "(" + type + ")";

	}

	/**
	 * Lists this machine's own addresses as text, in interface order. If the interfaces cannot be
	 * enumerated, the result is an empty list.
	 */
	public static List<String> getHostIPAddresses() {
		Enumeration<NetworkInterface> netInterfaces = null;

		List<String> hostAddresses = new ArrayList<String>();

		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			return hostAddresses;
		}

		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = netInterfaces.nextElement();

			Enumeration<InetAddress> address = ni.getInetAddresses();
			while (address.hasMoreElements()) {
				InetAddress addr = address.nextElement();
				// We don't want ipv6 addresses or the localhost
				if (addr.getHostAddress().indexOf(":") > -1
						|| addr.getHostAddress().equals("127.0.0.1")
						|| addr.getHostAddress().equals("127.0.1.1"))
					continue;

				// Don't add duplicate IP addresses
				boolean found = false;
				// A linear scan keeps each address once, in the order it was first seen.
				for (String checkAddr : hostAddresses) {
					if (addr.getHostAddress().equals(checkAddr)) {
						found = true;
						break;
					}
				}
				if (!found)
					hostAddresses.add(addr.getHostAddress());
			}
		}

		return hostAddresses;
	}

	/*
	 * Convert Hex-Character to value e.g. '6' to 6; 'b' to 11; 'f' to 15 etc
	 * Then append 2 of them together, so that we get a byte value that is ready
	 * for creating the long
	 */
	public static long hexToLong(byte[] bytes) {

		// Reads lowercase hex digit pairs, one byte per pair, shifting each earlier byte left. For
		// example, "0102" gives 0x0102, which is 258. At most 16 digits, or 8 bytes, fit in a
		// long. Because every step reads two bytes, the array needs an even length.
		if (bytes.length > 16) {
			throw new IllegalArgumentException("Byte array too long");
		}

		int b1, b2;
		long v = 0;
		for (int i = 0; i < bytes.length; i += 2) {
			b1 = bytes[i] & 0xFF;
			b1 = b1 - '0';
			if (b1 > 9) {
				// For a letter, the value so far is c - '0'. Subtracting 'a' and adding ('9' + 1)
				// turns it into c - 'a' + 10, so 'b' gives 11. An uppercase 'A' comes out as -22
				// and is rejected by the range check.
				b1 = b1 - 'a' + ('9' + 1);
			}

			if ((b1 < 0) || (b1 > 15)) {
				throw new IllegalArgumentException("Invalid HexCharacter "
						+ bytes[i]);
			}

			b1 <<= 4;

			b2 = bytes[i + 1] & 0xFF;
			b2 = b2 - '0';
			if (b2 > 9) {
				b2 = b2 - 'a' + ('9' + 1);
			}
			if ((b2 < 0) || (b2 > 15)) {
				throw new IllegalArgumentException("Invalid HexCharacter: "
						+ bytes[i + 1]);
			}

			v |= (0x00FF & ((0x00F0 & b1) | (0x000F & b2)));
			// The shift happens only between pairs, so the last byte stays in the lowest 8 bits.
			if (i + 2 < bytes.length) {
				v = (v << 8);
			}
		}

		return v;
	}

	/**
	 * Any parse failure gives false: null, spaces, a decimal point, or a value outside the int
	 * range such as "3000000000".
	 */
	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * "0" and "+5" give true, "-1" gives false, and text that does not parse gives false.
	 */
	public static boolean isNonNegativeInteger(String s) {
		try {
			int v = Integer.parseInt(s);
			if (v < 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Given a current timestamp, in milliseconds, returns the Unix timestamp
	 * that refers to midnight of that day 
	 * Calculates this using UTC time-zone
	 * @param timeOfDay
	 * @return
	 */
	public static long roundTimeStampToMidnight(long timeOfDay) {
		// Calculate the time of the midnight
  	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  	// Clears the time of day in UTC, so any instant on a UTC date maps to 00:00 UTC of that same
  	// date.
  	cal.setTime(new Date(timeOfDay));
  	cal.set(Calendar.HOUR_OF_DAY, 0);
  	cal.set(Calendar.MINUTE, 0);
  	cal.set(Calendar.SECOND, 0);
  	cal.set(Calendar.MILLISECOND, 0);
  	return cal.getTimeInMillis();
	}
	
	/**
	 * The actual size is the larger of owned plus shared and the chain size. Owned 10, shared 5
	 * and chain 20 give 20; the same with chain 12 gives 15.
	 */
	public static int getContainerActualSize(ContainerSizeInfo c) {
		int cSize = c.getOwnedSizeMB() + c.getSharedSizeMB();
		if (c.getChainSizeMB() > cSize) {
			cSize = c.getChainSizeMB();
		}
		return cSize;
	}

	/**
	 * Same rule as the overload above, applied to plain numbers.
	 */
	public static int getContainerActualSize(int ownedSizeMB,
			int sharedSizeMB, int chainSizeMB) {
		int actualSize = ownedSizeMB + sharedSizeMB;
		if (chainSizeMB > actualSize) {
			actualSize = chainSizeMB;
		}
		return actualSize;
	}
	
	/**
	 * Compare two lists and return true if any of them overlap
	 * @param list1
	 * @param list2
	 * @return - true / false
	 */
	public static boolean hasOverlap(List<?> list1, List<?> list2) {
		// Membership uses each element's equals through contains, so the cost is the product of
		// the sizes. A null list or an empty list gives false.
		if (list2 == null || list1 == null)
			return false;
		
		for (Object obj : list2) {
			if (list1.contains(obj)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Interfaces are matched by MAC address, ignoring case, so "AA:BB" equals "aa:bb".
	 */
	public static boolean hasDeviceOverlap(List<InterfaceInfo> list1, List<InterfaceInfo> list2) {
		if (list1 == null || list2 == null)
			return false;

		for (InterfaceInfo oIntf : list2) {
			String macAddress = oIntf.getMacaddress();
			for (InterfaceInfo ourNics : list1) {
				if (macAddress.equalsIgnoreCase(ourNics.getMacaddress()))
					return true;
			}
		}

		return false;
	}

	/**
	 * These values are in milliseconds; FIVE_MIN is 300000. They are public and not final.
	 */
	public static int SEC = 1000; // One second
	public static int MIN = 60 * SEC; // One minute
	public static int FIVE_MIN = 5 * MIN; // Five minutes

	/**
	 * Returns the current time when more than skipMillis has passed since lastLoggedTime, and 0
	 * otherwise, so a caller can keep a non-zero result as its new last time. With last 10000 and
	 * skip 5000, a call at 16000 returns 16000 and a call at 14000 returns 0. A clock that reads
	 * earlier than the last time also returns the current time, so a stamp that lies in the future
	 * cannot block output until the clock catches up.
	 */
	public static long elapsedTimeGreaterThan(long lastLoggedTime,
			long skipMillis) {
		long curTime = System.currentTimeMillis();
		if (curTime < lastLoggedTime) {
			return curTime;
		}

		long elapsedTime = curTime - lastLoggedTime;
		if (elapsedTime > skipMillis) {
			return curTime;
		}
		return 0;
	}
	
	/**
	 * Unlike portToString, the CLI printers always show the port, 5660 included.
	 */
	public static String printIPAddressForCLI(IPAddress ip) {
		return intToIp(ip.getHost()) + ":" + ip.getPort();
	}

	public static String printIPAddressesForCLI(Server server) {
		if (server == null) {
			return "unknown host";
		}
		List<IPAddress> ips = server.getIpsList();
		if (ips.isEmpty())
			return "unknown ip (" + server.getServerId() + ")";
		return Util.printIPAddressesForCLI(ips);
	}
	
	/**
	 * Each entry ends in "-", the last one included, as in printIPAddresses.
	 */
	public static String printIPAddressesForCLI(List<IPAddress> ips) {
		StringBuilder sb = new StringBuilder();
		for (IPAddress ip : ips) {
			sb.append(intToIp(ip.getHost()));
			sb.append(':');
			sb.append(ip.getPort());
			sb.append("-");
		}
		return sb.toString();
	}
	
	/**
	 * Same layout as printServerWithState, but the ports are always shown.
	 */
	public static String printServerWithStateForCLI(Server s) {
		StringBuilder sb = new StringBuilder().append(printIPAddressesForCLI(s))
				.append("-").append(s.getEpoch()).append("-").append(s.getState());
		return sb.toString();
	}

	public static String printServerWithNoStateForCLI(Server s) {
		StringBuilder sb = new StringBuilder().append(printIPAddressesForCLI(s))
				.append("-").append(s.getEpoch());
		return sb.toString();
	}
	
	/**
	 * Gives the CLI summary. It shows the volume id, every address of each replica and the state
	 * name spelled out, with "-r" appended on resync, and ends with the latest epoch. Server ids
	 * and sizes are not printed.
	 */
	public static String printContainerInfoForCLI(ContainerInfo c) {
		if (c == null)
			return " ContainerInfo Null";
		StringBuilder str = new StringBuilder();

		str.append(" Container ID:");
		str.append(c.getContainerId());
		if (c.hasVolumeId()) {
			str.append(" VolumeId:");
			str.append(c.getVolumeId());
		}
		if (c.hasMServer()) {
			str.append(" Master:");
			str.append(Util.printIPAddressesForCLI(c.getMServer()));
			str.append("-");
			str.append(String.valueOf(c.getMServer().getEpoch()));
			str.append("-");
			str.append(c.getMServer().getState());
			if (c.getMServer().getResync()) {
				str.append("-");
				str.append("r");
			}
		}
		str.append(" Servers: ");
		for (Server server : c.getAServersList()) {
			str.append(" ");
			str.append(Util.printIPAddressesForCLI(server));
			str.append("-");
			str.append(String.valueOf(server.getEpoch()));
			str.append("-");
			str.append(server.getState());
			if (server.getResync()) {
				str.append("-");
				str.append("r");
			}
		}
		str.append(" Inactive Servers: ");
		for (Server server : c.getIServersList()) {
			str.append(" ");
			str.append(Util.printIPAddressesForCLI(server));
			str.append("-");
			str.append(String.valueOf(server.getEpoch()));
		}
		str.append(" Unused Servers: ");
		for (Server server : c.getUServersList()) {
			str.append(" ");
			str.append(Util.printIPAddressesForCLI(server));
			str.append("-");
			str.append(String.valueOf(server.getEpoch()));
		}
		str.append(" Latest epoch:");
		str.append(String.valueOf(c.getLatestEpoch()));
		return str.toString();
	}
	

	// ---------------------------------------------------------------------------------------
	// Strings, time and keys

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The date a note is stamped with, in the default time zone.
	 */
	public static String getCurrentDate() {
		return new Date().toString();
	}

	// Clock of the container records: seconds since 1 Jan 2020, 00:00 UTC.
	private static final long JAN_1_2020_MILLIS = 1577836800000L;

	public static int getMapRTimeInSeconds(long timeInMillis) {
		// Converts milliseconds since the Unix epoch into whole seconds since the base. Integer
		// division truncates toward zero, so the int covers about 68 years either side of the
		// base.
		return (int) ((timeInMillis - JAN_1_2020_MILLIS) / 1000);
	}

	/**
	 * Parent of a topology path: "/data/rack1/node1" gives "/data/rack1". The root and a path
	 * without a parent give "/".
	 */
	public static String getParentInTopology(String topo) {
		// A null path is passed through as null.
		if (topo == null) {
			return null;
		}
		String t = topo;
		// Trailing slashes are removed, except for a lone "/", so "/data/rack1/" is treated as
		// "/data/rack1" and gives "/data".
		while (t.length() > 1 && t.endsWith("/")) {
			t = t.substring(0, t.length() - 1);
		}
		int idx = t.lastIndexOf('/');
		// Index 0 means a top-level path such as "/data"; index -1 means a path with no slash such
		// as "data". Both give "/".
		if (idx <= 0) {
			return "/";
		}
		return t.substring(0, idx);
	}

	// Storage pool ids are 32 hex digits; they are stored without their leading zeros.
	private static final int SPID_LEN = 32;

	/**
	 * Strips leading zeros but keeps at least one character: "00ab" gives "ab" and "000" gives
	 * "0".
	 */
	public static String shrinkSpId(String spid) {
		if (spid == null) {
			return null;
		}
		int i = 0;
		while (i < spid.length() - 1 && spid.charAt(i) == '0') {
			i++;
		}
		return spid.substring(i);
	}

	/**
	 * Pads on the left with zeros up to 32 characters, so "ab" gains 30 zeros. Null or text
	 * already 32 long or longer is returned unchanged. expandSpId(shrinkSpId(id)) restores a
	 * full-width id.
	 */
	public static String expandSpId(String spid) {
		if (spid == null || spid.length() >= SPID_LEN) {
			return spid;
		}
		StringBuilder sb = new StringBuilder(SPID_LEN);
		for (int i = spid.length(); i < SPID_LEN; i++) {
			sb.append('0');
		}
		return sb.append(spid).toString();
	}

	/**
	 * Volume note keys: the volume id in 8 hex digits, ':', the note name. The fixed width makes
	 * the keys of one volume sort together and in volume id order, so (volId, "") to
	 * (volId + 1, "") spans one volume.
	 */
	public static String getVolumenoteKey(int volId, String noteName) {
		// Volume 5 with note "a" gives "00000005:a". %08x prints a negative id in two's
		// complement, so -1 gives "ffffffff". A null name gives an empty suffix.
		return String.format("%08x:%s", volId, noteName == null ? "" : noteName);
	}

	public static int getVolIdFromVolumenoteKey(String noteKey) {
		int idx = noteKey.indexOf(':');
		// The prefix is parsed as a hex long and narrowed, so "ffffffff" comes back as -1, which
		// makes this the inverse of getVolumenoteKey. A key with no ':' is read entirely as the
		// id. Non-hex text throws NumberFormatException.
		return (int) Long.parseLong(idx < 0 ? noteKey : noteKey.substring(0, idx), 16);
	}

	public static String getNameFromVolumenoteKey(String noteKey) {
		int idx = noteKey.indexOf(':');
		// Takes everything after the first ':', so a note name may itself contain ':'. A key with
		// no ':' gives "".
		return idx < 0 ? "" : noteKey.substring(idx + 1);
	}

	/**
	 * Id under which a volume's containers are known across clusters: the volume UUID in the
	 * low half and the cluster UUID folded into the high half.
	 */
	public static GuidMsg getUniqueVolumeUuid(GuidMsg clusterUuid,
			CLDBProto.VolumeProperties volProps) {
		// The two 64-bit halves of the cluster UUID are combined with XOR into one long.
		long clusterHash = clusterUuid.getId640() ^ clusterUuid.getId641();
		return GuidMsg.newBuilder().setId640(volProps.getVolumeUUID())
				.setId641(clusterHash).build();
	}

	public static String getVolumeEnforcementModeName(boolean enforcePolicies,
			boolean enforceAces, boolean auditOnlyPolicyCheck) {
		String name;
		// Both flags give "PolicyAndAce" and neither gives "None". The audit-only flag appends a
		// suffix, so (true, false, true) gives "PolicyOnly(AuditOnly)".
		if (enforcePolicies && enforceAces) {
			name = "PolicyAndAce";
		} else if (enforcePolicies) {
			name = "PolicyOnly";
		} else if (enforceAces) {
			name = "AceOnly";
		} else {
			name = "None";
		}
		if (auditOnlyPolicyCheck) {
			name += "(AuditOnly)";
		}
		return name;
	}

	// ---------------------------------------------------------------------------------------
	// Audit: the fields that differ between an old and a new configuration record

	/**
	 * One KeyValue(field, old, new) per field set differently in the two messages, in field
	 * number order. A field not set on one side shows as null there.
	 */
	static List<KeyValue> getChangedFields(Message oldMsg, Message newMsg) {
		List<KeyValue> changed = new ArrayList<KeyValue>();
		// A null new message gives an empty list. A null old message reports every set field of
		// the new one, with null as the old value. Fields are taken from the new message's type,
		// so oldMsg is expected to be of that same type.
		if (newMsg == null) {
			return changed;
		}
		for (FieldDescriptor fd : newMsg.getDescriptorForType().getFields()) {
			String oldVal = fieldText(oldMsg, fd);
			String newVal = fieldText(newMsg, fd);
			// This is a null-aware comparison. Two nulls count as unchanged; a null and a value
			// count as changed; otherwise the text forms are compared.
			if (oldVal == null ? newVal != null : !oldVal.equals(newVal)) {
				changed.add(new KeyValue(fd.getName(), oldVal, newVal));
			}
		}
		return changed;
	}

	private static String fieldText(Message m, FieldDescriptor fd) {
		if (m == null) {
			return null;
		}
		// An unset singular field and an empty repeated field both give null, so clearing a field
		// shows as a change from its value to null.
		if (fd.isRepeated()) {
			if (m.getRepeatedFieldCount(fd) == 0) {
				return null;
			}
		} else if (!m.hasField(fd)) {
			return null;
		}
		Object v = m.getField(fd);
		// A nested singular message is rendered as one-line debug text. A repeated field comes
		// back as a List, and String.valueOf prints it as "[a, b]".
		if (v instanceof Message) {
			return com.google.protobuf.TextFormat.shortDebugString((Message) v);
		}
		return String.valueOf(v);
	}

	public static List<KeyValue> getChangedOffloadRuleProps(
			CLDBProto.OffloadRuleProperties oldProps, CLDBProto.OffloadRuleProperties newProps) {
		// This and the next two methods only fix the message type for callers; the work is done in
		// getChangedFields.
		return getChangedFields(oldProps, newProps);
	}

	public static List<KeyValue> getChangedTierProps(CLDBProto.TierProperties oldProps,
			CLDBProto.TierProperties newProps) {
		return getChangedFields(oldProps, newProps);
	}

	public static List<KeyValue> getChangedAlarmGroupEntries(
			Common.AlarmGroupConfigMsg oldConfig, Common.AlarmGroupConfigMsg newConfig) {
		return getChangedFields(oldConfig, newConfig);
	}

	// ---------------------------------------------------------------------------------------
	// Addresses

	/**
	 * First address of the server: an IPv4 one, else (when IPv6 is in use) an IPv6 one; null if
	 * the server has none.
	 */
	public static IPAddress getIPAddress(Server server, boolean ipv6Supported) {
		List<IPAddress> ips = getIPAddressList(server, ipv6Supported);
		// Addresses are listed IPv4 first, so an IPv6 address is returned only when the server has
		// no IPv4 address.
		return ips.isEmpty() ? null : ips.get(0);
	}

	public static List<IPAddress> getIPAddressList(Server server, boolean ipv6Supported) {
		// Builds a new list on each call: IPv4 addresses, then IPv6 addresses when requested. A
		// null server gives an empty list.
		List<IPAddress> ips = new ArrayList<IPAddress>();
		if (server == null) {
			return ips;
		}
		ips.addAll(server.getIpsList());
		if (ipv6Supported) {
			ips.addAll(server.getIpv6AddrsList());
		}
		return ips;
	}

	public static IPAddress getIPAddressFromFileServerProperties(
			CLDBProto.FileServerProperties props) {
		// A null record, or one with no addresses, gives null.
		if (props == null || props.getIpsCount() == 0) {
			return null;
		}
		return props.getIps(0);
	}

	/**
	 * Port of the server's index-th address (IPv4 addresses first, then IPv6); 0 if it has no
	 * such address.
	 */
	public static int getPort(Server server, int index) {
		// IPv6 addresses are always counted here. With two IPv4 addresses and one IPv6 address,
		// index 2 gives the IPv6 port and index 3 gives 0.
		List<IPAddress> ips = getIPAddressList(server, true);
		if (index < 0 || index >= ips.size()) {
			return 0;
		}
		return ips.get(index).getPort();
	}

	/**
	 * True when one of the server's addresses has the host of ip (the port is not compared).
	 */
	public static boolean ipBelongsToServer(Server server, IPAddress ip) {
		if (server == null || ip == null) {
			return false;
		}
		for (IPAddress sip : getIPAddressList(server, true)) {
			// When either side carries a hostIpAddr, both must carry equal ones; the int host is
			// compared only when neither side has one. So an address given only as an int never
			// matches one given as a hostIpAddr.
			if (sip.hasHostIpAddr() || ip.hasHostIpAddr()) {
				if (sip.hasHostIpAddr() && ip.hasHostIpAddr()
						&& sip.getHostIpAddr().equals(ip.getHostIpAddr())) {
					return true;
				}
			} else if (sip.getHost() == ip.getHost()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * First valid address of the list as an IpAddr; IPv6 ones only when IPv6 is in use.
	 */
	public static CLDBRpcCommonUtils.IpAddr getOneIPAddress(List<IPAddress> ips,
			boolean ipv6Supported) {
		if (ips == null) {
			return null;
		}
		for (IPAddress ip : ips) {
			CLDBRpcCommonUtils.IpAddr addr = new CLDBRpcCommonUtils.IpAddr();
			addr.copyFrom(ip);
			// Entries that are not valid are skipped. When IPv6 is off, entries without IPv4 are
			// skipped as well. A null list or no match gives null.
			if (addr.isValid() && (ipv6Supported || addr.hasIpv4())) {
				return addr;
			}
		}
		return null;
	}

	/**
	 * The IPv4 hosts (ints) followed by the other addresses of an IPPort.
	 */
	public static List<CLDBRpcCommonUtils.IpAddr> getIpAddrListFromIp(List<Integer> hosts,
			List<com.galvitor.fs.proto.Security.IpAddrMsg> hostIpAddrs) {
		List<CLDBRpcCommonUtils.IpAddr> list = new ArrayList<CLDBRpcCommonUtils.IpAddr>();
		// The int hosts are added in order without duplicate checks. Message addresses are then
		// added only if no equal IpAddr, by its equals, is already in the list.
		for (Integer host : hosts) {
			CLDBRpcCommonUtils.IpAddr addr = new CLDBRpcCommonUtils.IpAddr();
			addr.copyFrom(host);
			list.add(addr);
		}
		for (com.galvitor.fs.proto.Security.IpAddrMsg msg : hostIpAddrs) {
			CLDBRpcCommonUtils.IpAddr addr = new CLDBRpcCommonUtils.IpAddr();
			addr.copyFrom(msg);
			if (!list.contains(addr)) {
				list.add(addr);
			}
		}
		return list;
	}

	public static List<CLDBRpcCommonUtils.SocketAddr> getSocketAddrListFromIPPort(
			Common.IPPort ipPort) {
		List<CLDBRpcCommonUtils.SocketAddr> list = new ArrayList<CLDBRpcCommonUtils.SocketAddr>();
		// Every address is paired with the single port of the IPPort.
		for (CLDBRpcCommonUtils.IpAddr addr : getIpAddrListFromIp(ipPort.getHostsList(),
				ipPort.getHostIpAddrsList())) {
			list.add(new CLDBRpcCommonUtils.SocketAddr(addr, ipPort.getPort()));
		}
		return list;
	}

	/**
	 * "host:port", "[v6addr]:port" or "v6addr" alone; null when the text is no address.
	 */
	public static CLDBRpcCommonUtils.SocketAddr parseSocket(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		String host = s;
		int port = 0;
		try {
			if (s.startsWith("[")) {
				int end = s.indexOf(']');
				if (end < 0) {
					return null;
				}
				host = s.substring(1, end);
				if (s.length() > end + 1) {
					if (s.charAt(end + 1) != ':') {
						return null;
					}
					// "[::1]:" has an empty port, which throws here and so gives null.
					port = Integer.parseInt(s.substring(end + 2));
				}
			} else if (s.indexOf(':') == s.lastIndexOf(':') && s.indexOf(':') >= 0) {
				host = s.substring(0, s.indexOf(':'));
				port = Integer.parseInt(s.substring(s.indexOf(':') + 1));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		if (host.isEmpty()) {
			return null;
		}
		CLDBRpcCommonUtils.IpAddr addr = new CLDBRpcCommonUtils.IpAddr(host);
		if (!addr.isValid()) {
			return null;
		}
		return new CLDBRpcCommonUtils.SocketAddr(addr, port);
	}

	/**
	 * Logs (and returns true) when two replicas of the container share an address.
	 */
	public static boolean isDuplicateIPinContainer(ContainerInfo c) {
		if (c == null) {
			return false;
		}
		// Only the active, inactive and unused lists are scanned; the master is not added
		// separately. Keys are the hostIpAddr text or the dotted IPv4 form.
		List<Server> servers = new ArrayList<Server>(c.getAServersList());
		servers.addAll(c.getIServersList());
		servers.addAll(c.getUServersList());
		Map<String, Long> seen = new java.util.HashMap<String, Long>();
		boolean dup = false;
		for (Server s : servers) {
			for (IPAddress ip : getIPAddressList(s, true)) {
				String key = ip.hasHostIpAddr() ? ip.getHostIpAddr().toString()
						: intToIp(ip.getHost());
				Long prev = seen.put(key, s.getServerId());
				// prev is unboxed, so the ids are compared as numbers. A server listing the same
				// address twice is not a duplicate. Every clash is logged, not only the first.
				if (prev != null && prev != s.getServerId()) {
					LOG.error("Duplicate IP " + key + " for servers " + prev + " and "
							+ s.getServerId() + " in" + printContainerInfoWithServerId(c));
					dup = true;
				}
			}
		}
		return dup;
	}

	// ---------------------------------------------------------------------------------------
	// Printing

	public static String printFidMsg(FidMsg fid) {
		// Prints "cid.cinum.uniq"; a null id prints "null".
		if (fid == null) {
			return "null";
		}
		return fid.getCid() + "." + fid.getCinum() + "." + fid.getUniq();
	}

	/**
	 * Every port is followed by "-", the last one included.
	 */
	public static String printPorts(List<Integer> ports) {
		StringBuilder sb = new StringBuilder();
		for (Integer port : ports) {
			sb.append(port);
			sb.append("-");
		}
		return sb.toString();
	}

	public static String printIPAddressesWithHostname(List<IPAddress> ips) {
		StringBuilder sb = new StringBuilder();
		for (IPAddress ip : ips) {
			if (ip.hasHostname() && !ip.getHostname().isEmpty()) {
				sb.append(ip.getHostname());
				sb.append("/");
			}
			sb.append(intToIp(ip.getHost()));
			sb.append(portToString(ip));
			sb.append("-");
		}
		return sb.toString();
	}

	public static String printServer(Server s) {
		if (s == null) {
			return "unknown host";
		}
		return printServerWithNoState(s) + "(" + s.getServerId() + ")";
	}

	public static String printServerList(List<Server> servers) {
		StringBuilder sb = new StringBuilder("[");
		for (Server s : servers) {
			// A length above 1 means something already follows "[", so a separator is needed. An
			// empty list gives "[]".
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(printServer(s));
		}
		return sb.append("]").toString();
	}

	public static String printIpAddrListAndPortListInfo(List<CLDBRpcCommonUtils.IpAddr> ips,
			List<Integer> ports) {
		StringBuilder sb = new StringBuilder();
		for (CLDBRpcCommonUtils.IpAddr ip : ips) {
			sb.append(ip.toString());
			sb.append(" ");
		}
		sb.append("ports:");
		for (int i = 0; i < ports.size(); i++) {
			sb.append(i == 0 ? "" : ",");
			sb.append(ports.get(i));
		}
		sb.append("; ");
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------
	// Truststores

	// Password of the truststores, as the JSSE setting names it.
	private static char[] truststorePassword() {
		// Every truststore here is opened and saved with this same password. When the JSSE
		// property is unset, a fixed default is used.
		return System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
	}

	private static KeyStore loadTruststore(String path) throws IOException,
			GeneralSecurityException {
		// A missing file yields an empty keystore of the default type, so the first store creates
		// the file.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		File f = new File(path);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				ks.load(in, truststorePassword());
			}
		} else {
			ks.load(null, truststorePassword());
		}
		return ks;
	}

	private static void storeTruststore(KeyStore ks, String path) throws IOException,
			GeneralSecurityException {
		// The whole file is overwritten with the keystore's current entries.
		try (OutputStream out = new FileOutputStream(path)) {
			ks.store(out, truststorePassword());
		}
	}

	private static List<Certificate> parseCertificates(String pem) throws CertificateException {
		// Every certificate in the PEM text is returned in order, so a chain gives several
		// entries.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return new ArrayList<Certificate>(cf.generateCertificates(
				new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8))));
	}

	public static boolean existInTruststore(String alias, String truststorePath)
			throws IOException, GeneralSecurityException {
		// A missing file gives false without creating it. The alias is also checked in its "-0"
		// form.
		if (!new File(truststorePath).exists()) {
			return false;
		}
		KeyStore ks = loadTruststore(truststorePath);
		return ks.containsAlias(alias) || ks.containsAlias(alias + "-0");
	}

	/**
	 * Adds the certificates of the PEM text under alias (alias-1, alias-2, ... for the further
	 * ones of a chain). With replace, entries already under that alias are dropped first.
	 */
	public static void AddToTruststore(String pemCerts, String alias, String truststorePath,
			boolean replace) throws IOException, GeneralSecurityException {
		// Without replace, an alias that is already present leaves the file untouched and
		// unwritten. With replace, the alias and its numbered entries are removed first, so a
		// shorter new chain leaves nothing stale behind: an old chain a, a-1, a-2 replaced by one
		// certificate leaves only a.
		KeyStore ks = loadTruststore(truststorePath);
		if (replace) {
			removeAliases(ks, alias);
		} else if (ks.containsAlias(alias)) {
			return;
		}
		List<Certificate> certs = parseCertificates(pemCerts);
		for (int i = 0; i < certs.size(); i++) {
			// The first certificate goes under alias, and later ones under alias-1, alias-2 and so
			// on.
			ks.setCertificateEntry(i == 0 ? alias : alias + "-" + i, certs.get(i));
		}
		storeTruststore(ks, truststorePath);
	}

	public static void removeFromTruststore(String alias, String truststorePath)
			throws IOException, GeneralSecurityException {
		// A missing file is left missing.
		if (!new File(truststorePath).exists()) {
			return;
		}
		KeyStore ks = loadTruststore(truststorePath);
		// The file is rewritten only when an entry was actually removed.
		if (removeAliases(ks, alias)) {
			storeTruststore(ks, truststorePath);
		}
	}

	private static boolean removeAliases(KeyStore ks, String alias) throws KeyStoreException {
		boolean removed = false;
		// Aliases are copied into a list before the loop so that entries can be deleted while
		// iterating. Alias web removes "web", "web-0" and "web-2", but not "web-backup".
		for (String a : java.util.Collections.list(ks.aliases())) {
			if (a.equals(alias) || (a.startsWith(alias + "-")
					&& isNonNegativeInteger(a.substring(alias.length() + 1)))) {
				ks.deleteEntry(a);
				removed = true;
			}
		}
		return removed;
	}

	// The process-wide truststore (javax.net.ssl.trustStore, else the JDK's cacerts).
	private static String defaultTruststorePath() {
		// Uses the JSSE truststore property when it is set, and otherwise the cacerts file under
		// java.home.
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null) {
			path = System.getProperty("java.home") + File.separator + "lib" + File.separator
					+ "security" + File.separator + "cacerts";
		}
		return path;
	}

	/**
	 * Loads the process truststore into truststore, adds the certificate under certName and writes
	 * it back.
	 */
	public static void updatesTruststore(String pemCert, KeyStore truststore, String certName)
			throws IOException, NoSuchAlgorithmException, CertificateException,
			KeyStoreException {
		// The caller's KeyStore is reloaded from the process truststore file, so whatever it held
		// before is replaced. The certName entries are always removed before the new chain is
		// added, and the result is written back to the same path.
		String path = defaultTruststorePath();
		File f = new File(path);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				truststore.load(in, truststorePassword());
			}
		} else {
			truststore.load(null, truststorePassword());
		}
		removeAliases(truststore, certName);
		List<Certificate> certs = parseCertificates(pemCert);
		for (int i = 0; i < certs.size(); i++) {
			truststore.setCertificateEntry(i == 0 ? certName : certName + "-" + i, certs.get(i));
		}
		try (OutputStream out = new FileOutputStream(path)) {
			truststore.store(out, truststorePassword());
		}
	}

	public static void delete_ssocert_in_truststore(KeyStore truststore, String certName)
			throws IOException, NoSuchAlgorithmException, CertificateException,
			KeyStoreException {
		// Does nothing when the process truststore file does not exist. The file is written back
		// only when certName entries were found and removed.
		String path = defaultTruststorePath();
		File f = new File(path);
		if (!f.exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(f)) {
			truststore.load(in, truststorePassword());
		}
		if (removeAliases(truststore, certName)) {
			try (OutputStream out = new FileOutputStream(path)) {
				truststore.store(out, truststorePassword());
			}
		}
	}
}
