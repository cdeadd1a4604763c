/*
 * Handles the CLDB's offload-rule RPCs for create, modify, remove, list and lookup on top of the
 * shared table store. Each RPC handler first resolves the caller's credentials. The write handlers
 * and the list handler then fill in the shared audit record. Each handler checks a cluster
 * privilege, maps the rule name to an id through the table, and answers with errno-style status
 * codes. Create, modify and remove are synchronized on the singleton, so their name-to-id checks
 * and table writes cannot interleave with one another; list and lookup are not synchronized.
 * Helper methods build the all-files rule and create or find the default erasure-coding rule,
 * whose name comes from the proto defaults.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.listsorter.TierOffloadRuleSorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Security;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OffloadRuleManager {
    /**
     * Created lazily by getInstance and then reused for every call.
     */
    private static OffloadRuleManager s_instance;
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final Table tableStore = Table.getInstance();
    private final CLDBServer cldbServer;
    private Cluster cluster;
    private static final Logger LOG = LogManager.getLogger(VolumeManager.class);
    public static final String ALL_FILES_RULE_NAME = "AllFiles";
    /**
     * Infix form; makeAllFilesRule passes it through AceHelper.toPostfix before it goes into the
     * rule.
     */
    public static final String ALL_FILES_EXPR = "p";
    /**
     * Read from the proto's default instance; modify and remove reject this name with status 22,
     * so the rule can only be made through defaultECRuleCreate.
     */
    public static final String EC_DEFAULT_RULE = CLDBProto.DefaultECConstants.getDefaultInstance().getEcDefaultRuleName();
    /**
     * Converted to postfix by defaultECRuleCreate before it is stored.
     */
    public static final String EC_DEFAULT_RULE_EXPR = "p";

    private OffloadRuleManager() {
        this.cluster = Cluster.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
    }

    /**
     * Synchronized so that two first callers cannot each build their own instance.
     */
    public static synchronized OffloadRuleManager getInstance() {
        if (s_instance == null)
            s_instance = new OffloadRuleManager();
        return s_instance;
    }

    /**
     * Steps run in a fixed order: credentials, properties, audit fields, feature flag, duplicate
     * name, privilege, then the table write. Because the audit record is filled before the feature
     * and duplicate checks, requests rejected by those checks still carry the rule name and
     * properties in the audit record.
     */
    public synchronized CLDBProto.OffloadRuleCreateResponse ruleCreate(RpcCallContext c, CLDBProto.OffloadRuleCreateRequest req)
        throws Exception {
        CLDBProto.OffloadRuleCreateResponse.Builder resp = CLDBProto.OffloadRuleCreateResponse.newBuilder().
                        setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, 
            req.hasCreds()? req.getCreds():null);
        if (creds == null) {
            return resp.setErrMsg("OffloadRule Creation Failed: Missing Credentials in the Request")
                .setStatus(1 /*EPERM*/).build();
        }
        
        CLDBProto.OffloadRuleProperties ruleProps = req.getRuleProps();
        if (ruleProps == null) {
            LOG.error("OffloadRuleCreate: Failing the request, request has no properties.");
            return resp.setErrMsg("OffloadRule Creation Failed: OffloadRule properties not found in create request.").setStatus(22).build();
        }
        String ruleName = ruleProps.getRuleName();
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.offloadRuleCreate);
        auditRecord.setResource(ruleName);
        // An empty message serves as the "before" side of the diff, so every field set in the
        // request shows up as changed in the audit key-values.
        CLDBProto.OffloadRuleProperties dummyProps = CLDBProto.OffloadRuleProperties.newBuilder().build();
        auditRecord.addAllKeyValues(Util.getChangedOffloadRuleProps(dummyProps, ruleProps));

        if (!conf.tieringSupportFeatureEnabled()) {
            return resp.setErrMsg("OffloadRule Creation Failed: Feature not enabled.").setStatus(22).build();
        }
        int ruleId = tableStore.offloadRuleIdFromName(ruleName);
        // A name that already maps to an id is answered with 17 and no error message, and the
        // table is left untouched.
        if (ruleId != OffloadRules.OFFLOADRULE_ID_INVALID) {
            return resp.setStatus(17/*EEXIST*/).build();
        }
        // now check if he has permission to create a rule
        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK)) {
            return resp.setStatus(1/*EPERM*/).setErrMsg("OffloadRule Creation Failed: No privileges to create OffloadRule").build();
        }
        
        // A non-zero table status is returned unchanged, together with a generic I/O message.
        int status = tableStore.offloadRuleCreate(ruleProps);
        if (status == 0) {
            LOG.info("OffloadRuleCreate: Created OffloadRule {}", ruleName);
            return resp.setErrMsg("OffloadRule created successfully").setStatus(status).build();
        } else {
            LOG.error("OffloadRuleCreate : Could not create rule {} status {}", ruleName, status);
            return resp.setErrMsg("OffloadRule Creation Failed I/O error").setStatus(status).build();
        }
    }

    /**
     * Only the expression can change. Any other field in the request, apart from the name used to
     * find the rule, is ignored.
     */
    public synchronized CLDBProto.OffloadRuleModifyResponse ruleModify(RpcCallContext c, CLDBProto.OffloadRuleModifyRequest req)
          throws Exception {
          CLDBProto.OffloadRuleModifyResponse.Builder resp =
          CLDBProto.OffloadRuleModifyResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds()? req.getCreds():null);
        if (creds == null) {
            return resp.setStatus(1/*EPERM*/).build();
        }

        // validate request
        CLDBProto.OffloadRuleProperties ruleProps = req.getRuleProps();
        if (ruleProps == null) {
            LOG.error("OffloadRuleModify: Failing the request, request has no properties.");
            return resp.setStatus(22).build();
        }
        String ruleName = ruleProps.getRuleName();
        // The default erasure-coding rule is protected and gets status 22 before any audit or
        // privilege step runs.
        if (ruleName.equals(EC_DEFAULT_RULE)) {
          return resp.setStatus(22).build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.offloadRuleModify);
        auditRecord.setResource(ruleName);

        // now check if he has permission
        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK)) {
            return resp.setStatus(1/*EPERM*/).build();
        }

        // This existence check runs after the privilege check, so unprivileged callers get 1 even
        // for names that do not exist.
        int ruleId = tableStore.offloadRuleIdFromName(ruleName);
        if (ruleId == OffloadRules.OFFLOADRULE_ID_INVALID) {
            return resp.setStatus(2/*ENOENT*/).build();
        }

        // rule exists => apply changes
        CLDBProto.OffloadRuleProperties oldOffloadRuleProps = tableStore.offloadRulePropsLookup(ruleId);
        // Starting the builder from the stored properties keeps every field the request leaves
        // unset, such as the id.
        CLDBProto.OffloadRuleProperties.Builder newOffloadRuleProps = CLDBProto.OffloadRuleProperties.newBuilder(oldOffloadRuleProps);
        if (ruleProps.hasExpression()) {
            newOffloadRuleProps.setExpression(ruleProps.getExpression());
        }
        // The audit diff compares stored properties with the merged result, so an unchanged
        // expression produces no changed key-values.
        auditRecord.addAllKeyValues(Util.getChangedOffloadRuleProps(oldOffloadRuleProps, newOffloadRuleProps.build()));

        int status = tableStore.updateOffloadRuleProperties(newOffloadRuleProps.build());
        if (status == 0) {
          LOG.info("OffloadRuleModify: Modified OffloadRule {}", ruleName);
        } else {
          LOG.error("OffloadRuleModify: Could not modify rule {} status {}", ruleName, status);
        }
        return resp.setStatus(status).build();
    }

    public synchronized CLDBProto.OffloadRuleRemoveResponse ruleRemove(RpcCallContext c,
                                                                       CLDBProto.OffloadRuleRemoveRequest req) throws Exception {

        CLDBProto.OffloadRuleRemoveResponse.Builder resp =
                CLDBProto.OffloadRuleRemoveResponse.newBuilder().setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds()?req.getCreds():null);
        if (creds == null) {
            return resp.setStatus(1/*EPERM*/).build();
        }
        // The name comes straight from the request instead of a properties message, unlike create
        // and modify.
        String ruleName = req.getRuleName();
        if (ruleName.equals(EC_DEFAULT_RULE)) {
          return resp.setStatus(22).build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.offloadRuleRemove);
        auditRecord.setResource(ruleName);
        // now check if he has permission to remove a rule
        if (!Cluster.getInstance().canPerformAction(creds, SecurityCommandHelper.CLUSTER_VOLUME_CREATE_MASK)) {
            return resp.setStatus(1/*EPERM*/).build();
        }

        int ruleId = tableStore.offloadRuleIdFromName(ruleName);
        if (ruleId == OffloadRules.OFFLOADRULE_ID_INVALID) {
            return resp.setStatus(2/*ENOENT*/).build();
        }

        //ensure it is not being used by any volume.
        if (ConfigVolumeMappingTable.getInstance("OffloadRule").inUse(ruleId)) {
            LOG.error("OffloadRuleRemove : rule {} is already in use", ruleId);
            return resp.setStatus(1000).build();
        }

        int status = tableStore.offloadRuleRemove(ruleId);
        if (status == 0) {
            LOG.info("OffloadRuleRemove: Removed OffloadRule {}", ruleName);
        } else {
            LOG.error("OffloadRuleRemove : Could not remove rule {} status {}", ruleName, status);
        }
        return resp.setStatus(status).build();
    }

    /**
     * Not synchronized; it reads the table's list and then sorts and pages it in memory.
     */
    public CLDBProto.OffloadRuleListResponse ruleList(RpcCallContext c, CLDBProto.OffloadRuleListRequest req)
        throws Exception {
        CLDBProto.OffloadRuleListResponse.Builder resp = CLDBProto.OffloadRuleListResponse.newBuilder().
            setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds()? req.getCreds():null);
        if (creds == null) {
            LOG.error("OffloadRuleList credentials not given");
            return resp.setStatus(1 /*EPERM*/).build();
        }

        CLIProto.Limiter limiter = req.hasLimiter() ? req.getLimiter() : null;
        // Only a request with no limiter or with start 0 is audited, so paging through a long list
        // records one audit entry instead of one per page.
        if (limiter == null || limiter.getStart() == 0) {
            AuditRecord auditRecord = cldbServer.getAuditRecord();
            auditRecord.setCreds(creds);
            auditRecord.setOp(AuditRecord.Op.offloadRuleList);
            auditRecord.setResource("cluster");
        }

        // need cluster read privilege
        if (!Cluster.getInstance().canPerformAction(creds,
            SecurityCommandHelper.CLUSTER_READ_MASK)) {
            LOG.error("OffloadRuleList not enough previleges");
            return resp.setStatus(1 /*EPERM */).build();
        }

        List<CLDBProto.OffloadRuleProperties> ruleList = tableStore.offloadRuleList();
        if (req.hasSortKey()) {
            // Sorting happens in place on the list returned by the table, before paging, so the
            // limiter applies to the sorted order.
            TierOffloadRuleSorter.getInstance().sortList(ruleList, req.getSortKey());
        }

        List<CLDBProto.OffloadRuleProperties> filteredList = null;
        // Descending order is produced by taking a reversed sublist of the ascending-sorted list,
        // not by re-sorting.
        if (req.hasSortDescending() && req.getSortDescending()) {
            filteredList = FilterUtil.getReversedSubList(ruleList, limiter);
        } else {
            filteredList = FilterUtil.getSubList(ruleList, limiter);
        }
        // Total is the full rule count, not the page size; for example, 12 rules with a limiter
        // returning 5 gives a total of 12 and 5 entries.
        resp.setTotal(ruleList.size());
        if (filteredList.size() > 0)
            resp.addAllRuleProps(filteredList);
        return resp.build();
    }

    /**
     * Returns whatever the table gives for the id; no validation happens here.
     */
    public CLDBProto.OffloadRuleProperties ruleLookup(int ruleId) {
        return tableStore.offloadRulePropsLookup(ruleId);
    }

    /**
     * Returns null when the name is unknown, which callers such as the RPC lookup and
     * getDefaultECRuleId treat as "not found".
     */
    public CLDBProto.OffloadRuleProperties ruleLookup(String ruleName) {
        int ruleId = tableStore.offloadRuleIdFromName(ruleName);
        if (ruleId == OffloadRules.OFFLOADRULE_ID_INVALID) {
            return null;
        }
        return ruleLookup(ruleId);
    }

    /**
     * Needs cluster read rights, and it reports whether a volume mapping uses the rule.
     */
    public CLDBProto.OffloadRuleLookupResponse ruleLookup(RpcCallContext c, CLDBProto.OffloadRuleLookupRequest req)
        throws Exception {
        CLDBProto.OffloadRuleLookupResponse.Builder resp = CLDBProto.OffloadRuleLookupResponse.newBuilder().
            setCreds(cldbServer.getCldbCreds());
        Security.CredentialsMsg creds = cldbServer.getUserCreds(c, req.hasCreds()? req.getCreds():null);
        if (creds == null) {
            return resp.setStatus(1 /*EPERM*/).build();
        }
        // need read privilege
        if (!Cluster.getInstance().canPerformAction(creds,
            SecurityCommandHelper.CLUSTER_READ_MASK)) {
            return resp.setStatus(1 /*EPERM */).build();
        }

        String ruleName = req.getRuleName();
        CLDBProto.OffloadRuleProperties ruleProps = ruleLookup(ruleName);
        if (ruleProps == null) {
            return resp.setStatus(2 /*ENOENT*/).build();
        }
        // Properties without an id fall back to the invalid id for the in-use query.
        int ruleId = ruleProps.hasRuleId()?ruleProps.getRuleId():OffloadRules.OFFLOADRULE_ID_INVALID;
        return resp.setStatus(0).setRuleProps(ruleProps).
            setInUse(ConfigVolumeMappingTable.getInstance("OffloadRule").inUse(ruleId)).build();
    }

    /**
     * Only builds the message and does not store it; toPostfix may throw IOException.
     */
    public CLDBProto.OffloadRuleProperties makeAllFilesRule() throws IOException {
        return CLDBProto.OffloadRuleProperties.newBuilder().setRuleName(ALL_FILES_RULE_NAME).setExpression(AceHelper.toPostfix(ALL_FILES_EXPR)).build();
    }

    /**
     * Returns the table's create status, or 10003 when building or storing the rule throws; the
     * exception is logged at info level.
     */
    public int defaultECRuleCreate() {
        try {
            return tableStore.offloadRuleCreate(CLDBProto.OffloadRuleProperties.newBuilder().setRuleName(EC_DEFAULT_RULE).setExpression(AceHelper.toPostfix(EC_DEFAULT_RULE_EXPR)).build());
        } catch(Exception e) {
          LOG.info("Error while creating defaultECRule", e);
          return 10003;
        }
    }

    /**
     * Returns 0 both when the rule is missing and when it has no id, so callers cannot tell those
     * cases apart from a real id of 0.
     */
    public int getDefaultECRuleId() {
        CLDBProto.OffloadRuleProperties ruleProps = ruleLookup(EC_DEFAULT_RULE);
        if (ruleProps == null) {
          return 0;
        }
        return ruleProps.hasRuleId()?ruleProps.getRuleId():0;
      }
}
