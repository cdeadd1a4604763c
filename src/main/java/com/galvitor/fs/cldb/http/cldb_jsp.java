/*
 * Renders the Container Location Database status page as HTML. Each request first passes an HTTP
 * method check. When security is on for the cluster, the session must also carry a valid-request
 * flag, or the request is forwarded to the login page. The page then reads a CLDB instance from a
 * servlet context attribute and writes its mode, build version and key-value store master state.
 * Only the read-write master gets cluster totals and the file server and NFS server tables. Any
 * mode other than master read-write or slave read-only stops after the header. Both of those modes
 * list volumes and accountable entities, and the master also lists storage pools and active
 * container moves. Text that comes from names, hosts, locations or mount points is passed through
 * escapeHtml before it is written.
 */
package com.galvitor.fs.cldb.http;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDB;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.DiskFullness;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.JNISecurity;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * A JSP page servlet run by the Jasper runtime, which calls _jspService once per request. The
 * static import sets and the lazily built expression factory and instance manager are kept for
 * that runtime.
 */
@SuppressWarnings("ALL")
public final class cldb_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared by every request; it hands out the page context at the start of _jspService and takes
   * it back in the finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Package names the page imports, returned by getPackageImports and filled once by the static
   * initializer below.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  /**
   * Fully qualified class names the page imports, returned by getClassImports and filled once by
   * the static initializer below.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // Runs once at class load, so both sets are complete before any request can ask for them.
    _jspx_imports_packages = new java.util.HashSet<>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.galvitor.fs.proto.Common");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("com.galvitor.fs.cldb.util");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("java.io");
    _jspx_imports_packages.add("com.galvitor.fs.cldb.proto.CLDBProto");
    _jspx_imports_packages.add("com.galvitor.fs.cldb");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new java.util.HashSet<>();
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.NFSServer");
    _jspx_imports_classes.add("com.galvitor.security.Security");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfigurationHolder");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.DiskFullness");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.StoragePool");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.util.Util");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.Topology");
    _jspx_imports_classes.add("com.galvitor.security.JNISecurity");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.FileServer");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfiguration");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode");
  }

  /**
   * Both fields are volatile so the double-checked locking in the two getters below publishes a
   * fully built object to other threads.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * The factory is fetched once from the servlet context. The unlocked null check keeps later
   * calls lock-free. The second check under the lock stops two threads that both saw null from
   * fetching it twice.
   */
  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Built lazily with the same double-checked pattern as the expression factory, from this
   * servlet's own config.
   */
  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * Lifecycle hook with nothing to set up for this page.
   */
  public void _jspInit() {
  }

  /**
   * Lifecycle hook with nothing to tear down for this page.
   */
  public void _jspDestroy() {
  }

  /**
   * Replaces the five characters that can break out of HTML text or a quoted attribute. A null
   * value becomes the text "null" through String.valueOf. For example, a<b & 'c' becomes a&lt;b
   * &amp; &#39;c&#39;.
   */
  static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    // Sized to the input length. The builder grows when entities expand, so a lone & becomes five
    // characters.
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Writes the whole page into the buffered JspWriter. An early exit happens on a rejected method,
   * a login forward, or an unsupported CLDB mode. Every path that gets a page context releases it
   * in finally.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    // The method check is skipped for error dispatches, so an error page reached from any request
    // method still renders.
    if (javax.servlet.DispatcherType.ERROR != request.getDispatcherType()) {
      final java.lang.String _jspx_method = request.getMethod();
      // OPTIONS gets only the Allow header and an empty body.
      if ("OPTIONS".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        return;
      }
      // Any other method, for example PUT or DELETE, gets the Allow header and a 405 error.
      if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
        return;
      }
    }

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context exists, so the writer it creates encodes
      // in UTF-8.
      response.setContentType("text/html; charset=UTF-8");
      // The arguments ask for no error page URL, a session, an 8192-byte buffer and autoflush. So
      // session is non-null below, and output is not committed until the buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;
      out.write('\n');

    // Stays false unless cluster security is enabled; it controls both the logout style block and
    // the logout link.
    boolean secureFlag = false;
    // url is read before the security check because both the login forward and every link on the
    // page use it as a prefix; without the attribute it is the web app's own path.
    String url = (String) session.getAttribute("secureURL"); 
    if (url == null) url = request.getContextPath();
    // The flag must be the exact string "true". Any other value, including a missing attribute,
    // counts as not logged in.
    if (JNISecurity.IsSecurityEnabled(CLDBConfigurationHolder.getInstance().getClusterName())) {
      secureFlag = true;   
      Object check = session.getAttribute("isValidReq");
      if (!"true".equals(check)) {
        // Records this page's address in the session so the login page can send the user back
        // after logging in.
        session.setAttribute("action_to", url + "/cldb.jsp");
    
      out.write('\n');
    
        // session timeout or not a secure user request
        // redirect to the login page
        _jspx_page_context.forward(url+"/login.jsp");
        // Returning right after the forward keeps any page markup out of the forwarded response.
        return;
      }
    }

      out.write("\n<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>Container Location Database</title>\n");

if (secureFlag) {

      // Pins the logout link to the top right corner of the window.
      out.write("\n <style type=\"text/css\">\n   #test {\n       position: fixed;\n       top: 0px !important;\n       right: 5px !important;\n   }\n </style>\n");

}

      out.write("\n</head>\n<body>\n");

if (secureFlag) {

	
      out.write("\n<div id=\"test\"> <a href=");
      out.print( url+"/logout.jsp");
      out.write(">Logout</a> </div>\n");
}

      out.write("\n<h2> Container Location Database</h2>\n\n");

	// All later data comes from this context attribute, read once per request.
	CLDB cldb = (CLDB) application.getAttribute("mapr.fs.cldb");

	List<FileServer> fileServers = cldb.getFileServers();
	// Cluster totals in MB are turned into display strings by Util.readableSizeMB. They are
	// computed in every mode, but only shown on the read-write master.
	String clusterUsed = Util.readableSizeMB(cldb.getClusterUsedMB());
	String clusterAvailable = Util.readableSizeMB(cldb.getClusterAvailableMB());
	String clusterCapacity = Util.readableSizeMB(cldb.getClusterCapacityMB());
	CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
	// Printed as true or false, for whether the CLDB volume has a key-value store master.
	boolean kvStoreMaster = cldb.kvstoreHasMaster();
	List<NFSServer> nfsServers = cldb.getNFSServers();
	Topology topology = cldb.getTopologyHandle();

      out.write("\n<hr>\n<h4>CLDB mode : ");
      out.print(conf.getMode());
      out.write("</h4>\nCLDB BuildVersion: ");
      out.print(CLDB.getBuildVersion());
      out.write("<br>\nMaster for CLDB volume ready: ");
      out.print(kvStoreMaster);
      out.write("<br>\n");

	// Only shown on the read-write master
	if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {

      out.write("\n\t<h4>CLDB Status : ");
      out.print(cldb.getCLDBState());
      out.write("</h4>\n\tCluster Capacity : ");
      out.print(clusterCapacity);
      out.write("<br>\n\tCluster Used : ");
      out.print(clusterUsed);
      out.write("<br>\n\tCluster Available : ");
      out.print(clusterAvailable);
      out.write("<br>\n\tCluster Used Percentage : ");
      out.print(cldb.getClusterUsedPercentage());
      out.write("<br>\n\n");

	}

      out.write('\n');

	// Any mode other than master read-write or slave read-only closes the document after the
	// header lines. The early return is inside the try, so the finally block still releases the
	// page context.
	if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE &&
		conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {

      out.write("\n\t<hr>\n  </body>\n  </html>\n  ");

	return;
	}

      out.write('\n');

	// Only shown on the read-write master
	if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {

      out.write("\n\t<hr>\n\t<h3>Active FileServers</h3>\n\t<table border=\"1\">\n\t<tr >\n\t  <td>ServerID (Hex)</td>\n\t  <td>ServerId</td>\n\t  <td>HostPort</td>\n\t  <td>HostName</td>\n\t  <td>Network Location </td>\n\t  <td>Last Heartbeat (s)</td>\n\t  <td>State</td>\n\t  <td>Capacity (MB)</td>\n\t  <td>Used (MB)</td>\n\t  <td>Available (MB)</td>\n\t  <td>In Transit (MB)</td>\n\t</tr>\n\t\n\t\n\t");

	// A null or empty list leaves only the header row in the table.
	if (fileServers != null && fileServers.size() != 0) {
		for (FileServer fileServer : fileServers) {
			String fsIDHex = Long.toHexString(fileServer.getFileServerId());
			String fsId = String.valueOf(fileServer.getFileServerId());
			String hostPort = Util.printIPAddresses(fileServer.getServer());
			String hostName = fileServer.getHostName();
			String location = fileServer.getLocation();
			// The stored location is replaced by its parent in the topology tree before display.
			location = Topology.getParentInTopology(location);
			String heartbeat = String.valueOf(fileServer.getTimeSinceLastHeartbeat());
			String state = fileServer.getStateString();

			// Capacity, used and available come from the server's stats in MB. In-transit is
			// printed as the raw number without the readable conversion.
			String capacity = Util.readableSizeMB(fileServer.getStats().getServerCapacitySizeMB());
			String used = Util.readableSizeMB(fileServer.getStats().getServerUsedSizeMB());
			String available = Util.readableSizeMB(fileServer.getStats().getServerAvailableSizeMB());
			String intransit = String.valueOf(fileServer.inTransitMB());

      out.write("\n\t    <tr>\n\t      <td>");
      out.print(fsIDHex);
      out.write("</td>\n\t      <td>");
      out.print(fsId);
      out.write("</td>\n\t      <td>");
      out.print(hostPort);
      out.write("</td>\n\t      <td>");
      out.print(escapeHtml(hostName));
      out.write("</td>\n\t      <td>");
      out.print(escapeHtml(location));
      out.write("</td>\n\t      <td>");
      out.print(heartbeat);
      out.write("</td>\n\t      <td>");
      out.print(state);
      out.write("</td>\n\t      <td>");
      out.print(capacity);
      out.write("</td>\n\t      <td>");
      out.print(used);
      out.write("</td>\n\t      <td>");
      out.print(available);
      out.write("</td>\n\t      <td>");
      out.print(intransit);
      out.write("</td>\n\t    </tr>     \n\t");

		}
	}

      out.write("\n\t</table>\n\n\t<hr>\n\t<h3>Active NFS Servers</h3>\n\t<table border=\"1\">\n\t<tr >\n\t  <td>ServerID (Hex)</td>\n\t  <td>ServerId</td>\n\t  <td>HostPort</td>\n\t  <td>HostName</td>\n\t  <td>Last Heartbeat (s)</td>\n\t  <td>State</td>\n\t</tr>\n\t\n\t");

	// Same handling as the file server table: a null or empty list leaves just the header row.
	if (nfsServers != null && nfsServers.size() != 0) {
		for (NFSServer s : nfsServers) {
			String fsIDHex = Long.toHexString(s.getServerID());
			String fsId = String.valueOf(s.getServerID());
			// The whole IP address list is formatted into one cell by Util.printIPAddresses.
			List<Common.IPAddress> ipList = s.getIPAddressList();
			String hostPort = Util.printIPAddresses(ipList);
			String hostName = s.getHostname();
			String heartbeat = String.valueOf(s.getTimeSinceLastHeartbeat());
			String state = s.getStateString();

      out.write("\n\t    <tr>\n\t      <td>");
      out.print(fsIDHex);
      out.write("</td>\n\t      <td>");
      out.print(fsId);
      out.write("</td>\n\t      <td>");
      out.print(hostPort);
      out.write("</td>\n\t      <td>");
      out.print(escapeHtml(hostName));
      out.write("</td>\n\t      <td>");
      out.print(heartbeat);
      out.write("</td>\n\t      <td>");
      out.print(state);
      out.write("</td>\n\t    </tr>     \n\t");

		}
	}

      out.write("\n\t</table>\n\n");

     	}

      out.write("\n<hr></hr>\n<h3>Volumes</h3>\n<table border=\"1\">\n<tr>\n  <td>Volume Name</td>\n  <td>Mount point</td>\n  <td>Mounted</td>\n  <td>ReadOnly</td>\n  <td>Volume Id</td>\n  <td>Volume Topology</td>\n  <td>Quota</td>\n  <td>Advisory Quota</td>\n  <td>Used </td>\n  <td>LogicalUsed</td>\n  <td>Root Container Id</td>\n  <td>Replication </td>\n  <td>Guaranteed Replication</td>\n</tr>\n\n");

	// Reached in both master read-write and slave read-only modes, so volumes are listed on slaves
	// too.
	List<CLDBProto.VolumeInfo> vols = cldb.getVolumes();	
	for (CLDBProto.VolumeInfo volI : vols) {
		CLDBProto.VolumeProperties vol = volI.getVolProperties();
		// Booleans are shown as Y or N.
		String mounted = vol.getMounted()?"Y":"N";
		String readOnly = vol.getReadOnly()?"Y":"N";

      out.write("\n      <tr>\n        <td><a href=\"");
      // The volume name is URL-encoded as UTF-8 for the query value, then the whole link is
      // HTML-escaped for the attribute. For example, a volume named vol 1 becomes
      // volume.jsp?volumename=vol+1.
      out.print(escapeHtml(url+"/volume.jsp?volumename="+URLEncoder.encode(vol.getVolumeName(), "UTF-8")));
      out.write("\">");
      out.print(escapeHtml(vol.getVolumeName()));
      out.write("</td>\n        <td>");
      out.print(escapeHtml(vol.getMountDir()));
      out.write("</td>\n        <td>");
      out.print(mounted);
      out.write("</td>\n        <td>");
      out.print(readOnly);
      out.write("</td>\n        <td>");
      out.print(vol.getVolumeId());
      out.write("</td>\n        <td>");
      // Shows the volume's restricted topology path, escaped like other free text.
      out.print(escapeHtml(vol.getTopology().getTopologyRestricted()));
      out.write("</td>\n        <td>");
      // All four quota figures come from the VolumeInfo quota block, not the volume properties,
      // and each is formatted from MB.
      out.print(Util.readableSizeMB(volI.getVolQuota().getVolumeQuotaSizeMB()));
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(volI.getVolQuota().getVolumeAdvisoryQuotaSizeMB()));
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(volI.getVolQuota().getVolumeUsedSizeMB()));
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(volI.getVolQuota().getVolumeLogicalUsedSizeMB()));
      out.write("</td>\n        <td>");
      out.print(vol.getRootContainerId());
      out.write("</td>\n        <td>");
      // Shows the replica count and the guaranteed minimum count from the volume's replication
      // policy.
      out.print(vol.getReplicationPolicy().getNumReplicas());
      out.write("</td>\n        <td>");
      out.print(vol.getReplicationPolicy().getGuaranteedMinReplicas());
      out.write("</td>\n      </tr>\n      ");

	}

      out.write("\n</table>\n<hr></hr>\n<h3>Accountable Entities</h3>\n<table border=\"1\">\n<tr>\n  <td>AE Name</td>\n  <td>AE Type</td>\n  <td>AE Quota</td>\n  <td>AE Advisory Quota</td>\n  <td>AE Used</td>\n</tr>\n\n");

	// One row per accountable entity; its type is printed as is, and its quota and used sizes are
	// formatted from MB.
	List<CLDBProto.AeProperties> aes = cldb.getAes();
	for (CLDBProto.AeProperties ae : aes) {

      out.write("\n      <tr>\n        <td>");
      out.print(escapeHtml(ae.getAeKey().getName()));
      out.write("</td>\n   \t    <td>");
      out.print(ae.getAeKey().getType());
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(ae.getQuotaSizeMB()));
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(ae.getQuotaAdvisorySizeMB()));
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(ae.getUsedSizeMB()));
      out.write("</td>\n      </tr>\n      ");

	}

      out.write("\n</table>\n<hr>\n<h3><a href=\"");
      // Both links are built from the same url prefix as the login forward, so they follow the
      // secureURL session attribute when it is set.
      out.print(url+"/mirrors.jsp");
      out.write("\">Mirrors Information</a></h3>\n<hr>\n\n<hr>\n<h3><a href=\"");
      out.print(url+"/snapshots.jsp");
      out.write("\">Snapshots Information</a></h3>\n<hr>\n\n");

	// Storage pools and container moves are shown only on the read-write master.
	if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {

      out.write("\n<h3>Storage Pools</h3>\n<table border=\"1\">\n<tr>\n  <td>SP</td>\n  <td>ServerId</td>\n  <td>SpIdx</td>\n  <td>Last Heartbeat (s)</td>\n  <td>Capacity</td>\n  <td>Used</td>\n  <td>Disk Fullness Level (percentage)</td>\n  <td>InTransit</td>\n  <td>OutTransit</td>\n</tr>\n");

	// The topology handle used below for fullness bins was taken earlier, in every mode, but is
	// only used in this master-only part.
	Collection<StoragePool> storagePools = cldb.getAllStoragePools();		

	for (StoragePool sp : storagePools) {

		// The pool's fullness level is mapped to a bin by the topology load tracker. With no bin
		// the cell shows N/A. Otherwise the cell shows the bin text followed by the used
		// percentage in parentheses, so a pool at 85 percent ends with (85).
		DiskFullness df = 
			topology.getLoadTracker().getDiskFullnessBin(sp.diskFullnessLevel());
		String fullness = "N/A";
		if (df != null) {
			fullness = df.toString() +
			    	"(" + 
					String.valueOf(sp.getDiskUsedPercentage()) +
					")";
		}

      out.write("\n    <tr>\n        <td>");
      out.print(sp.getSpId());
      out.write("</td>\n        <td>");
      out.print(sp.getFileServerId());
      out.write("</td>\n        <td>");
      out.print(sp.getIdx());
      out.write("</td>\n        <td>");
      out.print(sp.getTimeSinceLastHeartbeat());
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(sp.getCapacitySizeMB()));
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(sp.getUsedSizeMB()));
      out.write("</td>\n        <td>");
      out.print(fullness);
      out.write("</td>\n        <td>");
      // In-transit and out-transit sizes of the pool are both formatted from MB.
      out.print(Util.readableSizeMB(sp.inTransitMB()));
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(sp.outTransitMB()));
      out.write("</td>\n    </tr>\n    ");

	}

      out.write("\n</table>\n<hr>\n\n<h3>Active Container Moves</h3>\n<table border=\"1\">\n<tr>\n  <td>Container ID</td>\n  <td>SizeMB</td>\n  <td>From Location</td>\n  <td>From SP</td>\n  <td>To Location</td>\n  <td>To SP</td>\n</tr>\n\n");

	List<CLDBProto.ActiveContainerMove> activeMoves =
		cldb.getActiveContainerMoves();
	for (CLDBProto.ActiveContainerMove am : activeMoves) {


      out.write("\n    <tr>\n        <td>");
      out.print(am.getContainerId());
      out.write("</td>\n        <td>");
      out.print(Util.readableSizeMB(am.getSizeMB()));
      out.write("</td>\n\n        ");
	
		// Each endpoint defaults to Unknown when the move record has no source or target.
		String fromName = "Unknown";
		if (am.hasFrom()) {
			fromName = Util.printServerWithState(am.getFrom());
		}

      out.write("\n        <td>");
      out.print(escapeHtml(fromName));
      out.write("</td>\n        ");
	
		String fromSp = "Unknown";
		// The has-check on the source comes first, so the storage pool lookup only runs on a
		// source that is present. A present source without pool info still shows Unknown.
		if (am.hasFrom() && am.getFrom().hasSpInfo())
			fromSp = am.getFrom().getSpInfo().getSpId();

      out.write("\n        <td>");
      out.print(fromSp);
      out.write("</td>\n        ");

		// Built the same way as the source name, from the target server and its state.
		String toName = "Unknown";
		if (am.hasTo()) {
			toName = Util.printServerWithState(am.getTo());
		}

      out.write("\n        <td>");
      out.print(escapeHtml(toName));
      out.write("</td>\n        ");

		// Needs both a target and its storage pool info, just like the source pool cell.
		String toSp = "Unknown";
		if (am.hasTo() && am.getTo().hasSpInfo())
			toSp = am.getTo().getSpInfo().getSpId();	

      out.write("\n        <td>");
      out.print(toSp);
      out.write("</td>\n      </tr>\n    ");

	}

      out.write("\n</table>\n<hr>\n");

	}

      out.write("\n\n</body>\n</html>\n");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page quietly. For other errors, buffered output is flushed if
      // the response is already committed, or discarded so an error page can start clean. An
      // IOException raised while doing so is ignored.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // With a page context, the error is handed to its page exception handling. Without one,
        // for example when getPageContext itself failed, it is wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit, including the login forward and the early return for other modes, so
      // the page context always goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
