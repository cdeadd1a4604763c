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

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util {
	private static final DecimalFormat decimalFormat;

	static {
		// The English locale keeps '.' as the decimal separator whatever the default locale is.
		NumberFormat f = NumberFormat.getNumberInstance(Locale.ENGLISH);
		decimalFormat = (DecimalFormat) f;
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
			num += ((Integer.parseInt(addrArray[i]) % 256) * Math
					.pow(256, power));
		}
		return (int) num;
	}

	public static long ipToLong(String ipAddress) {

		long result = 0;
		String[] addrArray = ipAddress.split("\\.");

		for (int i = 3; i >= 0; i--) {
			result |= Long.parseLong(addrArray[3 - i]) << (i * 8);
		}

		return result & 0xFFFFFFFFFFFFFFFFL;
	}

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
	 * Picks the largest unit the value reaches, for example 1536 gives "1.5 GB".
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
	 * The suffix is one uppercase letter among M, G, T, P. For example "1.5G" gives 1536, and the
	 * fraction is cut off. Null, fewer than two characters or an unknown suffix give -1, and a bad
	 * number throws NumberFormatException.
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
	 * At most two decimals, for example 1.236 gives "1.24" and 2.0 gives "2".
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
	 * The lower half is masked so a negative value cannot sign-extend over the upper half. For
	 * example (1, 2) gives 0x100000002.
	 */
	public static long makeLongFromInts(long higher, long lower) {

		long result = 0;
		result |= (lower & 0xFFFFFFFFL);
		result |= (higher << 32);

		return result;
	}

	public static int getHigherIntFromLong(long number) {
		// The unsigned shift keeps sign bits from leaking into the result before the cast.
		return (int) ((number >>> 32) & 0xFFFFFFFFL);
	}

	public static int getLowerIntFromLong(long number) {
		return (int) (number & 0xFFFFFFFFL);
	}

	/**
	 * getMin and getMax bound the longs whose upper half is number, with a lower half from 0 to
	 * 0x7FFFFFFF.
	 */
	public static long getMin(int number) {
		return makeLongFromInts(number, 0);
	}

	public static long getMax(int number) {
		return makeLongFromInts(number, 0x7FFFFFFF);
	}

	public static String printIPAddress(int host, int port) {
		StringBuffer sb = new StringBuffer(Util.intToIp(host));
		sb.append(":");
		sb.append(port);

		return sb.toString();
	}

	public static String printIPAddress(IPAddress ip) {
		StringBuffer sb = new StringBuffer(Util.intToIp(ip.getHost()));
		sb.append(":");
		sb.append(ip.getPort());

		return sb.toString();
	}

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

	/**
	 * Port 5660 is left out of the text. Any other port is shown as ":port".
	 */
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

	public static String printSPIds(List<StoragePoolInfo> sps) {
		StringBuilder sb = new StringBuilder();
		for (StoragePoolInfo sp : sps) {
			sb.append(sp.getSpId());
			sb.append("-");
		}
		return sb.toString();
	}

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
			// A set resync flag shows "-r" in place of the replica state suffix.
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
		str.append(c.getOwnedSizeMB() + c.getSharedSizeMB());
		return str.toString();
	}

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
	 * States other than these three give no suffix.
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

	public static boolean compareIPAddress(IPAddress a, IPAddress b) {
		if (a == null || b == null)
			return false;

		if ((a.getHost() == b.getHost()) && (a.getPort() == b.getPort()))
			return true;
		return false;
	}

	public static boolean compareServers(Server a, Server b) {
		if (a == null || b == null)
			return false;

		if (a.getServerId() == b.getServerId())
			return true;

		return false;
	}

	public static boolean compareServers(Server a, long b) {

		if (a.getServerId() == b)
			return true;

		return false;
	}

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
		if (interval == 0) {
			return val;
		}
		return (val - (val % interval));
	}

	/*
	 * Give ceil(val)
	 */
	public static long getCeil(long val, long interval) {
		// An interval of 0 returns val unchanged.
		if (interval == 0) {
			return val;
		}
		return val + (interval - (val % interval));
	}

	public static String aeKeyToString(AeKey key) {
		String type = (key.getType() == false) ? "u" : "g";
		return key.getName() + "(" + type + ")";

	}

	/**
	 * Returns an empty list if the interfaces cannot be listed. The order in which addresses are
	 * found is kept, and an address seen on several interfaces appears once.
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

		// Two characters per byte, so at most 16 characters fill the 8 bytes of a long. The length
		// must be even, because each step reads a pair.
		if (bytes.length > 16) {
			throw new IllegalArgumentException("Byte array too long");
		}

		int b1, b2;
		long v = 0;
		for (int i = 0; i < bytes.length; i += 2) {
			b1 = bytes[i] & 0xFF;
			b1 = b1 - '0';
			if (b1 > 9) {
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
			// Shift only between pairs, so the last byte stays in the lowest 8 bits.
			if (i + 2 < bytes.length) {
				v = (v << 8);
			}
		}

		return v;
	}

	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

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
  	cal.setTime(new Date(timeOfDay));
  	cal.set(Calendar.HOUR_OF_DAY, 0);
  	cal.set(Calendar.MINUTE, 0);
  	cal.set(Calendar.SECOND, 0);
  	cal.set(Calendar.MILLISECOND, 0);
  	return cal.getTimeInMillis();
	}
	
	/**
	 * The larger of owned plus shared and chain size. For example owned 10, shared 5 and chain 20
	 * give 20.
	 */
	public static int getContainerActualSize(ContainerSizeInfo c) {
		int cSize = c.getOwnedSizeMB() + c.getSharedSizeMB();
		if (c.getChainSizeMB() > cSize) {
			cSize = c.getChainSizeMB();
		}
		return cSize;
	}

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
		if (list2 == null || list1 == null)
			return false;
		
		for (Object obj : list2) {
			if (list1.contains(obj)) {
				return true;
			}
		}
		
		return false;
	}

	public static boolean hasDeviceOverlap(List<InterfaceInfo> list1, List<InterfaceInfo> list2) {
		if (list1 == null || list2 == null)
			return false;

		for (InterfaceInfo oIntf : list2) {
			String macAddress = oIntf.getMacaddress();
			for (InterfaceInfo ourNics : list1) {
				// MAC addresses are compared ignoring case.
				if (macAddress.equalsIgnoreCase(ourNics.getMacaddress()))
					return true;
			}
		}

		return false;
	}

	public static int SEC = 1000; // One second
	public static int MIN = 60 * SEC; // One minute
	public static int FIVE_MIN = 5 * MIN; // Five minutes

	/**
	 * Returns the current time when more than skipMillis have passed or the clock went backwards,
	 * ready to store as the new lastLoggedTime, and 0 otherwise. With last 1000 and skip 5000,
	 * time 7000 returns 7000 and time 5500 returns 0.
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
	
}
