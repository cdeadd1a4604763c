/*
 * Renders an HTML status page for the CLDB object stored in the servlet context, covering its
 * mode, build version and master readiness, plus cluster capacity, snapshots and snapshot
 * containers. Each request in _jspService first screens the HTTP method, then checks security
 * through session attributes and forwards to the login page when the check fails. It then writes
 * the header, and writes the capacity figures and both tables only in MASTER_READ_WRITE mode. The
 * expression factory and instance manager are created lazily and shared by all requests to this
 * servlet instance.
 */
package com.galvitor.fs.cldb.http;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDB;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.security.JNISecurity;

import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.HttpJspBase;

public final class snapshots_jsp extends HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * One shared factory for the class; it hands out a page context per request and takes it back in
   * the finally block of _jspService.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Import names reported to the JSP runtime through getPackageImports and getClassImports; both
   * sets are filled once in the static block at class load.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new HashSet<String>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.galvitor.fs.proto.Common");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("com.galvitor.fs.cldb.util");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("java.io");
    _jspx_imports_packages.add("com.galvitor.fs.cldb.proto.CLDBProto");
    _jspx_imports_packages.add("com.galvitor.fs.cldb");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_classes = new HashSet<String>();
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.NFSServer");
    _jspx_imports_classes.add("com.galvitor.security.Security");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfigurationHolder");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.DiskFullness");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.StoragePool");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.util.Util");
    _jspx_imports_classes.add("com.galvitor.security.JNISecurity");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.FileServer");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfiguration");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode");
  }

  /**
   * Volatile so that the double-checked locking below publishes a fully built object to other
   * threads.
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
   * The first null test skips the lock once the factory exists; the second test, under the lock,
   * stops two racing threads from both creating it.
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
   * Same double-checked lazy pattern as the expression factory, keyed on this servlet's config.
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

  public void _jspInit() {
  }

  public void _jspDestroy() {
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    // Error dispatches skip the method screen, so an error page can render whatever method caused
    // the error.
    if (!javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      final java.lang.String _jspx_method = request.getMethod();
      // OPTIONS is answered with only the Allow header and an empty body.
      if ("OPTIONS".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        return;
      }
      // Any other method, for example PUT, gets 405 with the same Allow list.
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
      response.setContentType("text/html; charset=UTF-8");
      // No error page URL, a session is required, an 8192-byte buffer and autoflush are on, so the
      // session used below is not null.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      
 
 // Set only when cluster security is on; it later adds the fixed-position style and the Logout
 // link.
 boolean secureFlag = false;  
 // Base for the login, logout and return URLs: the session's secureURL if present, otherwise the
 // context path.
 String url = (String)session.getAttribute("secureURL");
 if (url == null) url = request.getContextPath();
 // With security on, the session must hold isValidReq equal to the string "true". If it does not,
 // the return target is saved and the request is forwarded to the login page. For url "/app" that
 // saves "/app/snapshots.jsp" and forwards to "/app/login.jsp".
 if(JNISecurity.IsSecurityEnabled(CLDBConfigurationHolder.getInstance().getClusterName())) {
   secureFlag = true;
   if( ! "true".equals(session.getAttribute("isValidReq") ) ) {
 		session.setAttribute("action_to",url+"/snapshots.jsp");
 		out.write('\n');
 		// Only a newline has been buffered so far, so the response is still uncommitted when the
 		// forward happens; the finally block still releases the page context after the return.
 		_jspx_page_context.forward( url+"/login.jsp" );
 		return;
   }
 }  

      out.write("\n\n<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title> Snapshots </title>\n");
      
 if( secureFlag ) {  
 
      out.write("\n  <style type=\"text/css\">\n    #test {\n        position: fixed;\n        top: 0px !important;\n        right: 5px !important;\n    }\n  </style>\n ");
      
 }
 
      out.write("\n</head>\n<body>\n");
      
 if( secureFlag ) {  
 
      out.write("\n<div id=\"test\"> <a href=");
      out.print( url+"/logout.jsp" );
      out.write(">Logout</a> </div>\n");
      
 }
 
      out.write("\n<h2> Snapshots </h2>\n\n");

  // Sizes come back in MB and are turned into readable strings up front, though they are printed
  // only in MASTER_READ_WRITE mode.
  CLDB cldb = (CLDB)application.getAttribute("mapr.fs.cldb");
  String clusterUsed = Util.readableSizeMB(cldb.getClusterUsedMB());
  String clusterAvailable = Util.readableSizeMB(cldb.getClusterAvailableMB());
  String clusterCapacity = Util.readableSizeMB(cldb.getClusterCapacityMB());
  CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  boolean kvStoreMaster = cldb.kvstoreHasMaster();

      out.write("\n<hr>\n<h4>CLDB mode : ");
      out.print(conf.getMode());
      out.write("</h4>\nCLDB BuildVersion: ");
      out.print(CLDB.getBuildVersion());
      out.write("<br>\nMaster for CLDB volume ready: ");
      out.print(kvStoreMaster);
      out.write("<br>\n");

	// Capacity and state lines are shown only by a read-write master.
	if( conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE ) {
	
      out.write("\n\t<h4>CLDB Status : ");
      out.print( cldb.getCLDBState());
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
  
  // Any mode other than MASTER_READ_WRITE or SLAVE_READ_ONLY closes the document here and returns.
  // SLAVE_READ_ONLY falls through, but the tables below need MASTER_READ_WRITE, so a slave shows
  // only the header.
  if( conf.getMode() !=  CLDBConfiguration.CLDBMode.MASTER_READ_WRITE && conf.getMode() !=  CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY ) {
  
      out.write("\n\t<hr>\n  </body>\n  </html>\n  ");
      return;
  }
      out.write('\n');

		if( conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE ) {
	
      out.write("\n\t<hr>\n\t<h3>Snapshots</h3>\n\t<table border=\"1\">\n\t<tr>\n\t  <td>Snapshot ID</td>\n\t  <td>RW Volume ID</td>\n\t  <td>Snapshot Name</td>\n\t  <td>Root Container Id</td>\n\t  <td>Snapshot Size</td>\n\t  <td>Snapshot InProgress</td>\n\t</tr>\n\t\n\t");
  
		// One table row per snapshot. Only the snapshot name goes through cldb_jsp.escapeHtml; the
		// other fields are printed directly.
		List<CLDBProto.SnapshotInfo> snapshots = cldb.getSnapshots();
		for( CLDBProto.SnapshotInfo snap : snapshots ) {
	
      out.write("\n\t      <tr>\n\t        <td>");
      out.print(snap.getSnapshotId());
      out.write("</td>\n\t        <td>");
      out.print(snap.getRwVolumeId());
      out.write("</td>\n\t        <td>");
      out.print(cldb_jsp.escapeHtml(snap.getSnapshotName()));
      out.write("</td>\n\t        <td>");
      out.print(snap.getRootContainerId());
      out.write("</td>\n\t        <td>");
      // The displayed size adds shared and owned MB before formatting, for example 100 + 28 passes
      // 128.
      out.print(Util.readableSizeMB(snap.getSnapshotSharedSizeMB() + 
				snap.getSnapshotOwnedSizeMB()));
      out.write("</td>\n\t        <td>");
      out.print(snap.getSnapshotInProgress());
      out.write("</td>\n\t      </tr>\n\t");
 		}
 	
      out.write("\n\t</table>\n\t<hr>\n\n\t<h3>Snapshot Containers</h3>\n\t<table border=\"1\">\n\t<tr>\n\t  <td>Snapshot Container ID</td>\n\t  <td>Snapshot ID</td>\n\t  <td>RW Container ID</td>\n\t  <td>Latest Epoch</td>\n\t  <td>SizeMB</td>\n\t  <td>Container Master Location</td>\n\t  <td>Container Locations</td>\n\t  <td>Inactive Locations</td>\n\t</tr>\n\t\n\t");
  
		// One row per snapshot container, showing its master, its active locations and its
		// inactive locations.
		List<CLDBProto.ContainerInfo> css = cldb.getSnapshotContainers();
		for( CLDBProto.ContainerInfo c : css ) {
	
      out.write("\n\t      <tr>\n\t        <td>");
      out.print(c.getContainerId());
      out.write("</td>\n\t        <td>");
      out.print(c.getSnapshotId());
      out.write("</td>\n\t        <td>");
      out.print(c.getRwContainerId());
      out.write("</td>\n\t        <td>");
      out.print(c.getLatestEpoch());
      out.write("</td>\n\t        <td>");
      out.print(Util.readableSizeMB(c.getOwnedSizeMB() + c.getSharedSizeMB()));
      out.write("</td>\n\t        \n\t        ");
   // Stays "None" when the container reports no master server.
   String master = "None";
		    if (c.hasMServer()) {
		      master = Util.printServerWithState(c.getMServer());
		    }
       
      out.write("\n\t        <td>");
      out.print(master);
      out.write("</td>\n\t        ");
 // Server strings are built by appending a comma after each one, so two servers give "a,b," and an
 // empty list gives an empty cell.
 String servers = "";
		    for (com.galvitor.fs.proto.Common.Server s : c.getAServersList()) {
		      servers += Util.printServerWithState(s) + ",";
		    }
       
      out.write("\n\t        <td>");
      out.print(servers);
      out.write("</td>\n\t         ");
 // Built the same way as the active list, from the container's inactive server list.
 String inactiveServers = "";
		    for (com.galvitor.fs.proto.Common.Server s : c.getIServersList()) {
		      inactiveServers += Util.printServerWithState(s) + ",";
		    }
       
      out.write("\n\t        <td>");
      out.print(inactiveServers);
      out.write("</td>\n\t      </tr>\n\t      ");
 } 
      out.write("\n\t</table>\n\t\n");
  }
      out.write("\n<hr>\n</body>\n</html>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page quietly. For any other throwable, buffered output is
      // flushed if the response is already committed and discarded otherwise, before the page
      // context handles the error.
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
        // Without a page context, that is when getPageContext itself failed, the throwable is
        // wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including both early returns, so the page context goes back to the
      // factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
