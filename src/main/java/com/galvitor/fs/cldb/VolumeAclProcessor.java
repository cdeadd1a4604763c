/*
 * Checks and changes volume ACLs. canPerformAction tests caller credentials against a volume's
 * stored ACL after applying the root reject or squash settings. updateVolumeAcl finds the volume
 * by name, locks its id and re-reads its properties. It then allows admins or callers who pass
 * canPerformAction with the edit-ACL mask, builds a merged or replacement ACL, stores the updated
 * properties and records audit and log entries. getVolumeAcl returns the ACL only when
 * PermissionsManager allows listing, and both ACE methods report ACEs as unavailable.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.baseutils.utils.AclUtil;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.util.CldbUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VolumeAclProcessor extends VolumeAccessController {
	private Cluster cluster = Cluster.getInstance();
	private CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
	private CLDBServer cldbServer = CLDBServerHolder.getInstance();
	private ActiveVolumeMap  volumeMap;

	private static final Log LOG = LogFactory.getLog(VolumeAclProcessor.class);
	
	/************ Base Volume Access Controller **************/
	@Override
	public boolean canPerformAction(CLDBProto.VolumeProperties volProps, Security.CredentialsMsg creds, int actionMask,
			StringBuilder errorMsg) {
		// Missing inputs deny access without writing any reason into errorMsg.
		if ((volProps == null) || (creds == null)) {
			return false;
		}
		 if(!volProps.hasAcl()) {
			// errorMsg may be null, as when updateVolumeAcl calls this, so every append is
			// guarded.
			if (errorMsg != null) {
				errorMsg.append("ACL Not Present for volume " + volProps.getVolumeName());

			}
			return false;
		}
		int callerUid = creds.getUid();

		// For uid 0, reject-root denies outright, while squash-root swaps in the nobody
		// credentials so the ACL is checked for that identity instead.
		if (callerUid == 0) {
			PermissionsManager permsManager = PermissionsManager.getInstance();
			if (permsManager.isRejectRootEnabled()) {
				if (errorMsg != null) {
					errorMsg.append("Root cannot perform action since reject root is enabled");

				}
				return false;
			} else if (permsManager.isSquashRootEnabled()){
				creds = NobodyCredentials.getInstance();
			}
		}
		ACL acl = new ACL(volProps.getAcl());
		return acl.verifyPermissions(creds, actionMask, errorMsg);

	}

	@Override
	public CLDBProto.SecurityModifyAclResponse updateVolumeAcl(Security.CredentialsMsg creds,
			CLDBProto.SecurityModifyAclRequest req) {
		AuditRecord auditRecord = cldbServer.getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.aclModify);

		final String volName = req.getName();
		// The volume map is fetched from the server on first use and kept in the field.
		if (volumeMap == null) {
			volumeMap = cldbServer.getVolumeMap();
		}
		CLDBProto.VolumeProperties volProps = volumeMap.getVolumePropertiesFromName(volName);
		// An unknown name fails with status 61 before any lock is taken.
		if (volProps == null )  {
			return CLDBProto.SecurityModifyAclResponse.newBuilder()
					.setCreds(cldbServer.getCldbCreds())
					.setStatus(61)
					.setErrorString("Missing VolumeProperties for the Volume " + volName)
					.build();
		}
		Security.AccessControlList oldAcl = null;
		Security.AccessControlList newAcls = null;
		// The volume may vanish while the lock is taken, so unlock the id that was locked.
		final int lockedVolumeId = volProps.getVolumeId();
		volumeMap.volumesLock.lock(lockedVolumeId);
		// Properties are read again under the lock because the volume may have changed or gone
		// since the first lookup.
		volProps = volumeMap.getVolumePropertiesFromName(volName);
		try {
			if (volProps != null) {
				oldAcl = volProps.getAcl();
			}
			// oldAcl stays null only when the re-read found no volume, and that case is reported
			// as a permission failure with status 1.
			if (oldAcl == null) {
				String errorString = "Caller does not have permissions to modify the ACL of the volume " + volName;
				return CLDBProto.SecurityModifyAclResponse.newBuilder()
						.setCreds(cldbServer.getCldbCreds())
						.setStatus(1)
						.setErrorString(errorString)
						.build();
			}
			// Admin credentials skip the ACL check, and passing null discards canPerformAction's
			// denial reason.
			if (!cldbServer.hasAdminCredentials(creds) && !canPerformAction(volProps, creds, 
					SecurityCommandHelper.VOLUME_EDIT_ACL_MASK, null)) {
				String errorString = "Insufficient Perms to Modify Volume ACLs: Need admin(a) Permissions";
				return CLDBProto.SecurityModifyAclResponse.newBuilder()
						.setCreds(cldbServer.getCldbCreds())
						.setStatus(1)
						.setErrorString(errorString)
						.build();
			}
			Security.AccessControlList.Builder newAclBuilder;
			// With the edit flag set, the request's entries are merged into the existing ACL;
			// otherwise the request ACL replaces it entirely. Either way, empty entries are
			// purged.
			if (req.hasEditFlag() && req.getEditFlag()) {
				newAclBuilder = AclUtil.mergeAcls(oldAcl, req.getAcl());
			} else {
				newAclBuilder = Security.AccessControlList.newBuilder(req.getAcl());
			}
			newAcls = AclUtil.purgeEmptyAclEntries(newAclBuilder).build();
			volumeMap.updateVolume(CLDBProto.VolumeProperties.newBuilder(volProps).setAcl(newAcls).build());
			auditRecord.setKeyValues(CldbUtils.getChangedPermissions(oldAcl, newAcls, true));
		} finally {
			// Unlocking in finally releases the lock on every early return and on exceptions too.
			volumeMap.volumesLock.unlock(lockedVolumeId);
		}
		// Logged after unlocking, and only on success, because both ACL variables are set here.
		LOG.warn("ModifyACL request from " + Util.printIPAddress(cldbServer.getThreadLocalIPAddress()) +
				" by uid " + creds.getUid() + " on volume " + volName +
				".Previous ACL " + AclUtil.buildAclString(oldAcl, cldbServer.getUserInfo())
				+ ",New ACL " + AclUtil.buildAclString(newAcls, cldbServer.getUserInfo()));

		return CLDBProto.SecurityModifyAclResponse.newBuilder()
				.setCreds(cldbServer.getCldbCreds())
				.setStatus(0)
				.setAcl(newAcls)
				.build();
	}
	
	@Override
	Security.AccessControlList getVolumeAcl(String volName, Security.CredentialsMsg creds, StringBuilder errorMsg) {
		CLDBProto.VolumeProperties volumeProps = VolumeManager.getInstance().getVolumePropertiesFromName(volName);
		if (volumeProps == null) {
			return null;
		}

		PermissionsManager permsManager = PermissionsManager.getInstance();
		// A denied caller gets null, the same as for an unknown volume, and errorMsg is left
		// untouched.
		if(!permsManager.canPerformVolumeAction(CLDBProto.UserActions.VolumeAclList, creds, volumeProps)) {
			LOG.debug("Caller is not admin and does not have permissions to read acl for volumes on the cluster");
			return null;

		}
		return volumeProps.getAcl();
	}

	@Override
	Accesscontrol.GetVolumeAcesResponse getVolumeAces(String volName, Security.CredentialsMsg creds) {
		// Status 22 tells callers that ACE lookup is unavailable, whatever the volume or
		// credentials.
		return Accesscontrol.GetVolumeAcesResponse.newBuilder()
				.setStatus(22)
				.setErrorString("ACEs have not yet been enabled in this Version")
				.build();
	}

	@Override
	Common.VolumeAces getVolumeAces(CLDBProto.VolumeProperties volProperties) {
		// Returns null for every volume, so callers must treat null as no ACEs.
		return null;
	}
}
