/*
 * Renders the CLDB volume information page as HTML. When cluster security is on, a request whose
 * session is not marked valid is forwarded to the login page. Otherwise the page prints the CLDB
 * mode, build version and whether the CLDB volume has a master, all read from the CLDB object held
 * in the servlet context. Only in MASTER_READ_WRITE mode does it go on to validate the
 * "volumename" request parameter and tabulate that volume's containers. Any other failure is
 * routed through the page context's exception handling, and the page context is released in every
 * case.
 */
package com.galvitor.fs.cldb.http;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDB;
import com.galvitor.fs.cldb.VolumeUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.JNISecurity;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public final class volume_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared by every instance; it hands out the per-request page contexts and the application
   * context that the expression factory comes from.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Filled once in the static block and only read afterwards, through getPackageImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  /**
   * Filled once in the static block and only read afterwards, through getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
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
    _jspx_imports_classes.add("com.galvitor.security.JNISecurity");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.topology.FileServer");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfiguration");
    _jspx_imports_classes.add("com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode");
  }

  /**
   * Volatile so that a thread passing the unlocked null check in the getter sees a fully built
   * factory.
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
   * Resolves the factory on first use with double-checked locking: the second null check inside
   * the lock stops two racing threads from both building and storing one.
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
   * Same lazy double-checked pattern as the expression factory, built from this servlet's config.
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

    // Error dispatches skip the method check, so an error page can render whatever method the
    // failed request used.
    if (!javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      final java.lang.String _jspx_method = request.getMethod();
      // OPTIONS is answered with only the Allow header and no body.
      if ("OPTIONS".equals(_jspx_method)) {
        response.setHeader("Allow","GET, HEAD, POST, OPTIONS");
        return;
      }
      // Any method other than GET, POST or HEAD gets a 405 with the same Allow header.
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
      // Arguments are: no error page, session required, an 8192-byte buffer and autoflush; because
      // a session is required, session is non-null below.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');

 boolean secureFlag = false;
 // The session's secureURL, falling back to the context path, is the base for the login, logout
 // and return links.
 String url = (String)session.getAttribute("secureURL");
 if (url == null) url = request.getContextPath();
 if (JNISecurity.IsSecurityEnabled(CLDBConfigurationHolder.getInstance().getClusterName())) {
    secureFlag = true;
    // The attribute must be exactly the string "true"; otherwise the page path is saved as
    // action_to and the request is forwarded to login, returning so that no page markup follows
    // the forward.
    if (!"true".equals(session.getAttribute("isValidReq"))) {
       session.setAttribute("action_to", url + "/volume.jsp");
      out.write('\n');
      _jspx_page_context.forward(url+"/login.jsp" );
      return;
    }
 }

      out.write("\n\n");
      out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n\n");
      out.write("<html>\n");
      out.write("<head>\n");
      out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
      out.write("<title> Volume Information </title>\n ");
 // The fixed-position style and the logout link are emitted only when security is on.
 if (secureFlag) { 
      out.write("\n  <style type=\"text/css\">\n    #test {\n        position: fixed;\n        top: 0px !important;\n        right: 5px !important;\n    }\n  </style>\n ");
 } 
      out.write("\n</head>\n");
      out.write("<body>\n");
 if (secureFlag) { 
      out.write("\n<div id=\"test\"> <a href=");
 out.print( url + "/logout.jsp");
      out.write(">Logout</a> </div>\n");
 } 
      out.write("\n");
      out.write("<h2> Volume Information </h2>\n\n");
 
   // If the attribute is absent, the calls below throw, and the throwable reaches the catch block
   // and handlePageException.
   CLDB cldb = (CLDB)application.getAttribute("mapr.fs.cldb");
   String clusterUsedStr = Util.readableSizeMB(cldb.getClusterUsedMB());
   String clusterAvailStr = Util.readableSizeMB(cldb.getClusterAvailableMB());
   String clusterCapStr = Util.readableSizeMB(cldb.getClusterCapacityMB());
   CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
   boolean kvStoreMaster = cldb.kvstoreHasMaster();
   
      out.write("\n<hr>\n<h4>CLDB mode : ");
      out.print( conf.getMode());
      out.write("</h4>\nCLDB BuildVersion: ");
      out.print(CLDB.getBuildVersion());
      out.write("<br>\nMaster for CLDB volume ready: ");
      out.print( kvStoreMaster);
      out.write("<br>\n");
 // For any mode other than the two listed, the page is closed right after the header; the return
 // still runs the finally block.
 if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE &&
        conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) { 
      out.write("\n\t<hr>\n  </body>\n  </html>\n  ");
 return; }
      out.write("\n<hr>\t\n");
 // SLAVE_READ_ONLY renders only the header and the closing rule.
 if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) { 

    String volumeName = request.getParameter("volumename");
    
 if (volumeName == null) {
      out.write("\n\t\t<h3>Volume name not specified</h3>\n\t\t");
 } else if (!VolumeUtils.isValidVolumeName(volumeName)) {
      out.write("\n                 <h3>InValid Volume name specified</h3>\n                ");
 } else { 
      out.write("\n\t    <h3>Containers of Volume ");
      out.print(volumeName);
      out.write("</h3>\n\t    <table border=\"1\">\n\t\t<tr>\n\t\t  <td>Container ID</td>\n\t\t  <td>Volume ID</td>\n\t\t  <td>Latest Epoch</td>\n\t\t  <td>SizeMB</td>\n\t\t  <td>Container Master Location</td>\n\t\t  <td>Container Locations</td>\n\t\t  <td>Inactive Locations</td>\n\t\t  <td>Unused Locations</td>  \n\t\t  <td>Replication Type</td>\n\t\t</tr>\n\t\t\n\t\t");

	   List<CLDBProto.ContainerInfo> cs = cldb.getContainers(volumeName);
	   for (CLDBProto.ContainerInfo c : cs) { 
	     // STAR containers show "S"; every other replication type shows "C".
	     String type = c.getType() == Common.ContainerReplType.STAR ? "S" : "C";
	      
      out.write("\n\t\t      <tr>\n\t\t        <td>");
      out.print(c.getContainerId());
      out.write("</td>\n\t\t        <td>");
      out.print(c.getVolumeId());
      out.write("</td>\n\t\t        <td>");
      out.print(c.getLatestEpoch());
      out.write("</td>\n\t\t        <td>");
      // Size is owned plus shared space, e.g. 100 MB owned and 28 MB shared give 128 MB for
      // readableSizeMB to format.
      out.print(Util.readableSizeMB(c.getOwnedSizeMB() + c.getSharedSizeMB()));
      out.write("</td>\n\t\t        ");
 // Shows "None" when the container reports no master server.
 String master = "None"; 
                if (c.hasMServer()) {
				 master = Util.printServerWithState(c.getMServer());
				}
      out.write("\n\t\t        <td>");
      out.print(master);
      out.write("</td>\n\t\t        ");
 // Each server list becomes a comma-terminated string, e.g. two servers give "a,b," with a
 // trailing comma, and an empty list gives an empty cell.
 String servers = "";
                     for (Common.Server s : c.getAServersList()) {
           servers += Util.printServerWithState(s) + ",";
                     }
      out.write("\n\t\t        <td>");
      out.print(servers);
      out.write("</td>\n\t\t         ");
 String inactiveServers = "";
                     for (Common.Server s : c.getIServersList()) {
           inactiveServers += Util.printServerWithState(s) + ",";
                     }
      out.write("\n\t\t        <td>");
      out.print(inactiveServers);
      out.write("</td>\n\t\t        \n\t\t         ");
 String unuseded = "";
                    for (Common.Server s : c.getUServersList()) {
           String resync = s.getResync() ? "-r" : "";
           unuseded += Util.printServerWithState(s) + ",";
                     }
      out.write("\n\t\t        <td>");
      out.print(unuseded);
      out.write("</td>\n\t\t        <td>");
      out.print(type);
      out.write("</td>\n\t\t      </tr>\n\t\t      ");
 }
      out.write("\n\t\t</table>\t\n\t    ");
 }
 }
      out.write("\n<hr>\n</body>\n</html>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page silently; for other throwables, partial output is flushed
      // if the response is already committed, otherwise the buffer is cleared first, and
      // IOExceptions from this step are ignored.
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
        // Without a page context, the throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including the early returns for login and for unsupported modes.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
