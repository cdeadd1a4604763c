/*
 * Turns stat categories into Metric column groups over the CLDB MBean. Each add method appends one
 * or more Metric objects to the caller's list in a fixed order. Every Metric gets the same
 * connection and shared name map, both set once in the constructor. Composite methods such as
 * addHeartbeatStats, addContainersStats and addAllStats only call the single-group methods, so
 * list order follows call order.
 */
package com.galvitor.fs.cldb.counters.guts;

import com.galvitor.fs.cldb.counters.CLDBMetricsNameMap;

import java.util.List;
import java.util.Map;

/**
 * Builds Metric column groups read from the CLDB MBean. In every group here the display types,
 * attribute keys and column labels have the same number of entries, with commas or spaces as
 * separators.
 */
class CLDBStats {

  /**
   * Fetched once from the factory and handed to every Metric built by this instance, so all groups
   * read the same CLDB MBean.
   */
  private final MBeanConnection mbeanConnection;
  /**
   * Set once in the constructor; every Metric receives this same map object rather than one of its
   * own.
   */
  private Map<String, String> attrNameMap;

  /**
   * The factory is a singleton, so only the first caller's port and flags reach the connection.
   */
  CLDBStats(int jmxPort, boolean useLocalhost, boolean useLocalBinding) {
    // This may block. The first factory call loops on connection attempts and can end the process
    // through System.exit after repeated IOExceptions. The getter also prints the connection to
    // standard output each time it is called.
    mbeanConnection = MBeanConnectionFactory.getInstance(jmxPort, useLocalhost, useLocalBinding).getCldbMBeanConnection();
    // Shared map passed to every Metric along with the short attribute keys below.
    attrNameMap = CLDBMetricsNameMap.cldbMetricsNames;
  }

  void addAcrStats(List<Metric> metricList) {
    String displayName = "acr";
    String dispType = "d  d  d  d  d";
    String attribNames = "acr, apt, ato, andup, adp";
    String colNames = "nr, pt, to, d, dp";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addAcrDebugStats1(List<Metric> metricList) {
    String displayName = "acr_roles";
    String dispType = "a a a a";
    String attribNames = "masresp resynresp resyncrespsuccess stalecont";
    // rcST and scT are split only by a space, the one place in this label list without a comma;
    // there are still four labels for four keys.
    String colNames = "mcT, rcT, rcST scT";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addAcrDebugStats2(List<Metric> metricList) {
    String displayName = "acr_dbg2";
    String dispType = "d  d  d  d  d  d  a  a  a";
    // Keys here are split by spaces, some of them doubled, while the labels use commas; each
    // string holds nine entries.
    String attribNames = "reconnectcont skmasc  skresyc  skstalec bcui bclf scu acractc  acrbllen";
    String colNames = "rec, sm, sr, ss, bcu, blf, scu, at, bl";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  /**
   * Adds three groups: fcr, clrpc and regn.
   */
  void addRpcStats(List<Metric> metricList) {
    // Reused for all three groups: each new Metric is added to the list before m is reassigned, so
    // the list keeps every one.
    Metric m = null;
    String displayName = "fcr";
    String dispType = "d  d  d";
    String attribNames = "fcr, fpt, fto";
    String colNames = "nr, pt, to";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);

    displayName = "clrpc";
    dispType = "d  d  d  d  d  d  d  d";
    attribNames = "clrpcnr, clprpcpt, clrpcto, crl62, crlatns, clnrreg, clregpt, clregto";
    colNames = "nr, pt, to, 6.2cl, atnscl, nrreg, regpt, regto";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);

    displayName = "regn";
    dispType = "d  d  d";
    attribNames = "nsr, rpt, rto";
    colNames = "nr, pt, to";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addMfsHeartbeatStats(List<Metric> metricList) {
    String displayName = "mfs hb";
    String dispType = "d  d  d  a  a";
    String attribNames = "mhb, mhbt, mhbd, mhbbm, mhbot";
    String colNames = "nr, pt, to, bmc, otc";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addNfsHeartbeatStats(List<Metric> metricList) {
    String displayName = "nfs hb";
    String dispType = "d  d ";
    String attribNames = "nhb, nhbt";
    String colNames = "nr, pt";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addContainerCreateStats(List<Metric> metricList) {
    String displayName = "assigns";
    String dispType = "d  d  d  d  d  d  d";
    // The first four keys are comma-separated and the last three space-separated, giving seven
    // keys to match seven labels and seven display types.
    String attribNames = "nca, ncc, ncat, ncct capt tcapt cas";
    String colNames = "nr, nc, nrt, nct, pt, tpt, cas";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addContainerRoleStats(List<Metric> metricList) {
    Metric m = null;
    String displayName = "roles";
    String dispType = "a  a  a  a  a  a";
    String attribNames = "bm, mas, wr, nrs, vr, nu";
    String colNames = "bm, ms, wr, rs, vr, uu";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);

    displayName = "progress";
    dispType = "%  a  %  a";
    // Unlike the other groups, these entries are expressions over other keys (mas/nc, mas+vr/rep)
    // rather than single keys, paired with % display types; the strings reach Metric exactly as
    // written here.
    attribNames = "mas/nc, nc, mas+vr/rep, rep";
    colNames = "m% uc v% tr";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);

    displayName = "con-chain";
    dispType = "a  a  a";
    attribNames = "mas, c1r, c2r";
    colNames = "ms, 1r, 2r";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addAlarmStats(List<Metric> metricList) {
    String displayName = "nodes";
    String dispType = "a  a  a  a";
    String attribNames = "nn, nno, nsp, spo";
    // The label "of" appears twice in this group, once for nno and once for spo.
    String colNames = "nn, of, sp, of";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addThreadpoolStats(List<Metric> metricList) {
    String displayName = "acrThrPool";
    String dispType = "a  a  a  a  a  a";
    // Only spaces separate these keys, two between each pair, while the labels use commas; there
    // are six entries in each.
    String attribNames = "acrpqlen  acrpqins  acrpqrem  acrpqfree  acrpqacpt  acrpqrej";
    String colNames = "ql, in, rm, fr, ac, rj";
    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);

    displayName = "rejectThrPool";
    dispType = "d  d";
    attribNames = "nrrjq, nrrj";
    colNames = "rjq, rj";

    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addVolStats(List<Metric> metricList) {
    String displayName = "volCmdQ";
    String dispType = "d d";
    String attribNames = "navprq navprdq";
    String colNames = "qd, dqd";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addTableStats(List<Metric> metricList)
  {
    Metric m = null;
    String displayName = "location";
    String dispType = "d  d  d  d";
    String attribNames = "cll, clu, cld, cls";
    // The three table groups share the labels lu, up, dl and sc and differ only in display name
    // and key prefix: cl here, then cs and sp.
    String colNames = "lu, up, dl, sc";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);

    displayName = "size";
    dispType = "d  d  d  d";
    attribNames = "csl, csu, csd, css";
    colNames = "lu, up, dl, sc";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);

    displayName = "sptable";
    dispType = "d  d  d  d";
    attribNames = "spl, spu, spd, sps";
    colNames = "lu, up, dl, sc";
    m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  void addSnapshotRemoveStats(List<Metric> metricList) {
    String displayName = "snap rm";
    String dispType = "d  d  d  d  d  d";
    String attribNames = "snrq, snra, snrs, snpq, snpa, snps";
    String colNames = "rq, ra, rs, pq, pa, ps";

    Metric m = new Metric(displayName, colNames, dispType, attribNames, mbeanConnection, this.attrNameMap);
    metricList.add(m);
  }

  /**
   * Heartbeat is mfs plus nfs, which is why sanitizeOptSet drops mfsheartbeat and nfsheartbeat
   * when heartbeat is set.
   */
  void addHeartbeatStats(List<Metric> metricList) {
    // Adds mfs hb before nfs hb, so calling this together with either single-group method would
    // list that group twice.
    addMfsHeartbeatStats(metricList);
    addNfsHeartbeatStats(metricList);
  }

  /**
   * Containers is create plus role, which is why sanitizeOptSet drops containerrole when
   * containers is set.
   */
  void addContainersStats(List<Metric> metricList) {
    // Yields four groups in order: assigns, then roles, progress and con-chain from the role
    // method.
    addContainerCreateStats(metricList);
    addContainerRoleStats(metricList);
  }

  void addSnapshotStats(List<Metric> metricList) {
    // Only the snap rm group is added.
    addSnapshotRemoveStats(metricList);
  }
  /**
   * Covers everything except acr, acr_dbg1, acr_dbg2 and threadpool; the caller adds mirror
   * separately.
   */
  void addAllStats(List<Metric> metricList) {
    // Appends fifteen groups in this order: two heartbeat, four container, three table and three
    // RPC groups, then one each for nodes, volCmdQ and snap rm (2+4+3+3+1+1+1).
    addHeartbeatStats(metricList);
    addContainersStats(metricList);
    addTableStats(metricList);
    addRpcStats(metricList);
    addAlarmStats(metricList);
    addVolStats(metricList);
    addSnapshotStats(metricList);
  }
}
