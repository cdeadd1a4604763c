/*
 * Manages S3 users for the server: creating and removing users, issuing permanent and temporary
 * access keys, toggling a user's active flag, changing group membership and attaching or detaching
 * policies. Each account keeps two tables through UserHelper: a user-name table that maps a name
 * to a row carrying the fully qualified uid, and a user-id table that holds that uid's keys,
 * groups, policies and flags. Multi-step changes follow one pattern. Under the table lock the code
 * fetches the row, waits while another transaction is pending, and writes a pending transaction
 * row. It then does the dependent work in the credentials or group manager, writes a confirm row
 * and wakes waiters, and finally bumps a version counter. Results and errors travel through a
 * caller-supplied S3Status rather than exceptions. init() must run after construction because the
 * account, credentials and group managers are only fetched there.
 */
package com.galvitor.fs.cldbs3server.user;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldbs3server.S3LdapInfoManager;
import com.galvitor.fs.cldbs3server.S3Principal;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.cldbs3server.S3ServerConfiguration;
import com.galvitor.fs.cldbs3server.S3ServerUtil;
import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.creds.S3CredsManager;
import com.galvitor.fs.cldbs3server.group.S3GroupManager;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Management APIs for S3 Users
public class S3UserManager {

	private static final Logger LOG = LogManager.getLogger(S3UserManager.class);
	private S3ServerConfiguration conf;
	private UserHelper userHelper;
	private S3AccountManager accountMgr;
	private S3CredsManager credsMgr;
	private S3GroupManager grpMgr;
	/**
	 * Upper bound on policies per user-id row in addPolicyToUser; a policy that is already
	 * attached returns before this check, so re-attaching at the limit still succeeds.
	 */
	private final int MAX_POLICY_ATTACH_COUNT = 20;
        /**
         * Used only by executeUserCreateTxn, to read a new LDAP user's group ids from the
         * directory.
         */
        private S3LdapInfoManager ldapInfoMgr;

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed manager
	 * to other threads.
	 */
	private static volatile S3UserManager s_instance = null;
	/**
	 * Lazily creates the shared manager; if the constructor throws, s_instance stays null and the
	 * next call tries again.
	 */
	public static S3UserManager getInstance() throws Exception {
		if (s_instance == null) {
			synchronized (S3UserManager.class) {
				if (s_instance == null) {
					s_instance = new S3UserManager();
				}
			}
		}
		return s_instance;
	}	

	/**
	 * Only the configuration, UserHelper and LDAP info manager are taken here; accountMgr,
	 * credsMgr and grpMgr remain null until init() runs, so any RPC method used before init()
	 * fails on them.
	 */
	public S3UserManager() throws Exception {
		conf = S3ServerConfiguration.getInstance();
		userHelper = UserHelper.getInstance();
                ldapInfoMgr = S3LdapInfoManager.getInstance();
	}

	/**
	 * Account lifecycle calls (add, remove, finalize) are passed straight to UserHelper, which
	 * owns the per-account user tables.
	 */
	public boolean addAccount(int accountId, String pathPefix) throws Exception {
		return userHelper.addAccount(accountId, pathPefix);
	}
	
	public void removeAccount(int accountId, S3Status status) {
		userHelper.removeAccount(accountId, status);
	}
	
	public boolean finalizeAccount(int accountId) throws Exception {
		return userHelper.finalizeAccount(accountId);
	}
	
	/**
	 * Wires the account, credentials and group managers, then initializes UserHelper; it returns
	 * true or propagates the exception.
	 */
	public boolean init() throws Exception {
		accountMgr = S3AccountManager.getInstance();
		credsMgr = S3CredsManager.getInstance();
		grpMgr = S3GroupManager.getInstance();
		userHelper.init();
		return true;
	}

	/***********************************************************************
	 *								CREATE									
	 ***********************************************************************/
	
	public CLDBS3ServerProto.S3AddUserResponse userCreate(RpcCallContext c, CLDBS3ServerProto.S3AddUserRequest req) {
		// Creates a user in six steps and stops at the first one that fails. It resolves the
		// account, checks the name, applies the LDAP or non-LDAP request check, writes the name
		// and id rows, adds the requested groups and issues one permanent key. The response
		// carries the new access key, secret key and uid.
		CLDBS3ServerProto.S3AddUserResponse.Builder respB = CLDBS3ServerProto.S3AddUserResponse.newBuilder();

		S3Status status = new S3Status();
		
		String domainName = req.getDomainName();
		String accountName = req.getAccountName();
		String userName = req.getUserName();
		
		String fqAn = accountMgr.getAccountFqn(domainName, accountName);

		// A request counts as LDAP only when the account name equals the default account name from
		// the defaults proto; the domain plays no part in this test.
		boolean isLdapRequest = accountName.equals(Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccount());

		// The audit record is written before the account is validated, so requests that are
		// rejected are also audited.
		Security.CredentialsMsg creds = S3Server.getUserCreds(c, (req.hasCreds() ? req.getCreds() : null));
		S3Server.addAuditRecord(creds, AuditRecord.Op.s3AddUser, domainName + "." + accountName + "." + userName);

		int toAccountId = accountMgr.getAccountId(domainName, accountName);
		if (toAccountId < 0) {
			String msg = "Invalid account for user create, user: " + userName + 
				" Account: " + fqAn;
			respB.setErrString(msg);
			respB.setStatus(22);
			return respB.build();
		}

		// isValidUserName reports 34 for a bad length and 22 for bad characters, but the response
		// below always uses 22 and only keeps the message.
		isValidUserName(toAccountId, userName, status);
		if (status.getStatus() != 0) {
			respB.setErrString(status.getMsg());
			respB.setStatus(22);
			LOG.error(status.getMsg());
			return respB.build();
		}

		if (!isLdapRequest) {
			if (!userHelper.isValidNonLdapRequest(userName, domainName, accountName, status)) {
				respB.setErrString(status.getMsg());
				respB.setStatus(status.getStatus());
					return respB.build();
			}
		} else {
			if (!userHelper.isValidLdapUserRequest(userName, domainName, accountName, req.getGroupsCount(), status)) {
				respB.setErrString(status.getMsg());
				respB.setStatus(status.getStatus());
				return respB.build();
			}
		}

		// ldap users take their uid from ldap, others get one generated
		int uid = (isLdapRequest ? userHelper.getLdapUserId(userName, status) : -1);
		// For non-LDAP users the -1 uid tells addUserEntryTxn to draw the next uid from the
		// account manager; for LDAP users a failed directory lookup ends the request here.
		if (isLdapRequest && status.getStatus() != 0) {
			respB.setErrString(status.getMsg());
			respB.setStatus(status.getStatus());
			return respB.build();
		}

		S3Principal user = new S3Principal(toAccountId, userName, uid);
		// Writes a pending name row, then the id row, then confirms the name row; unRow is the
		// confirmed row and supplies the uid returned to the client.
		UserNameRow unRow = addNewUserEntry(toAccountId, user, status);
		if (status.getStatus() != 0) { 
			respB.setErrString(status.getMsg());
			respB.setStatus(status.getStatus());
			return respB.build();
		}
			
		// assign groups asked in the request
		if (req.getGroupsCount() > 0) {
			Set<String> addGroups = new HashSet<String>(req.getGroupsList());
			Set<String> removeGroups = new HashSet<String>();
			Set<String> failedAddGroups = new HashSet<String>();
			Set<String> failedRemoveGroups = new HashSet<String>();

			modifyUserGroups(toAccountId, userName, addGroups, removeGroups, 
						failedAddGroups, failedRemoveGroups, status);
			if (status.getStatus() != 0) {
				// The message replaces whatever modifyUserGroups put in status and lists the whole
				// requested set rather than only the groups that failed.
				String msg = "Failed to add group to username: " + userName + 
					" grouplist: " + addGroups;

				respB.setErrString(msg);
				respB.setStatus(status.getStatus());
				return respB.build();
			}
		}

		// Every newly created user gets one permanent key pair; its secret key is returned only in
		// this response.
		CLDBS3ServerProto.CLDBS3CredsRow credsRow = addNewPermKey(toAccountId, userName, status);
		if (status.getStatus() != 0) {
			respB.setErrString(status.getMsg());
			respB.setStatus(status.getStatus());
			return respB.build();
		}

		respB.setAccessKey(credsRow.getAccessKey())
			.setSecretKey(credsRow.getSecretKey())
			.setUid(unRow.getUid())
			.setStatus(0);

			LOG.info("User creation {} is successful, accessKey: {}", unRow, credsRow.getAccessKey());

		return respB.build();
	}
	
	/**
	 * Resets status, then checks the length before the character set. A 65-character name gets 34
	 * without the regex running, "alice@corp" passes, and "bob smith" gets 22 because the space is
	 * not in the allowed set; the regex must match the whole name.
	 */
	void isValidUserName(int accountId, String uName, S3Status status) {
		status.resetStatus();
		
		int len = uName.length();
		if (len < 1 || len > 64) {
			status.setMsg("Permissible name length is [1-64]");
			status.setStatus(34);
			return;
		}
		
		// The pattern is compiled again on each call, and its text is echoed back in the error
		// message.
		Pattern validName = Pattern.compile("[a-zA-Z0-9_+=,.@-]+");
		Matcher m = validName.matcher(uName);
		if (!(m.matches())) {
			status.setMsg("Invalid name, Allowed Chars: " + validName.toString());
			status.setStatus(22);
			return;
		}
	}
	
	/**
	 * Delegates listing of an account's valid users to UserHelper.
	 */
	public List<String> getValidAccountUsers(int accId, S3Status status) {
		return userHelper.getValidAccountUsers(accId, status);
	}
	
	public void refreshLdapUserInfo(String userName, long uid, Set<Long> gids, S3Status status) {
		// this method will refresh the groups assigned in ldap to user.
		// If user doesn't exist anymore it exits without making any change.
		int accountId = Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccountId();
		String tableName = userHelper.toStringUserIdTable(accountId);
		userHelper.lockUserIdTable(accountId);
		try {
			// Retries without limit. A missing or deleting user, an unchanged group set, and a
			// successful put are the only exits; fetch and put errors retry at once, and
			// exceptions retry after a two-second sleep.
			while (true) {
				try {
					UserIdRow uidRow = userHelper.fetchUserIdRow(accountId, uid, status);
					// A missing row (status 2) or a row being deleted returns without change, and
					// status 2 is left for the caller to see.
					if ((status.getStatus() == 2) ||
						(status.getStatus() == 0 && uidRow.isDeleteInProgress())) {
						LOG.debug("refreshLdapUserInfo: user: {} uid: {} ignored. status {}", userName, uid, status.getStatus());
						return;
					}

					if (status.getStatus() != 0) {
						LOG.debug("refreshLdapUserInfo: fetch UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
						continue;
					}

					// A row with another transaction pending is not overwritten; after
					// addUserIdTableWaiter returns, the row is fetched again.
					if (uidRow.isTxnInProgress()) {
						userHelper.addUserIdTableWaiter(accountId, uid);
						continue;
					}

					Set<Long> s3Groups = new HashSet<Long>(uidRow.getGroups());
					// The comparison is by set, so stored {5, 7} against incoming {7, 5} counts as
					// equal and nothing is written.
					if (s3Groups.equals(gids)) {
						return;
					}

	                // Written as a single put with no confirm step and no wake-up of waiters.
	                UserIdRow txnRow = UserHelper.getRowForLdapRefresh(uidRow, gids);
					userHelper.putUserIdRow(accountId, txnRow, status);
					if (status.getStatus() == 0) {
						return;
					}

					LOG.debug("refreshLdapUserInfo: put UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
				} catch (Exception e) {
					LOG.debug("Exception {} while adding refreshLdapUserInfo txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				
				}
			}
		} finally {
			userHelper.unlockUserIdTable(accountId);
		}
	}


	/**
	 * Runs the two phases of user creation and forces status to 0 first. Phase one,
	 * addUserEntryTxn, writes a pending name row and may generate the uid; phase two,
	 * executeUserCreateTxn, writes the id row and confirms the name row. On any failure it returns
	 * null with the failing status; a 17 from phase one also yields null here, and
	 * createLDAPEntryIfAbsent relies on that 17.
	 */
	private UserNameRow addNewUserEntry(int toAccountId, S3Principal user, S3Status status) {
	
		status.setStatus(0);

		String userName = user.getName();
		int uid = user.getId();
		
		// adds an entry in username table..
		UserNameRow unRow = addUserEntryTxn(toAccountId, user, status);
		if (status.getStatus() != 0) {
			LOG.error("addUserEntryTxn failed: account: {} userName: {} uid: {} status: {}", 
					toAccountId, userName, uid, status.getStatus());
			return null;
		}
		
		// When this TED event is enabled, it returns null with status 0 and leaves the name row in
		// its pending state.
		if (S3Server.isTedEventEnabled(1605)) {
			return null;
		}

		// The stored uid is fully qualified; only its per-account part is used, and only in the
		// error log below.
		uid = S3ServerUtil.getPrincipalIdFromFQId(unRow.getUid());
		unRow = executeUserCreateTxn(toAccountId, unRow, status);
		if (status.getStatus() != 0) {
			LOG.error("For NewUser, executeUserEntryTxn failed: account: {} userName: {} uid: {} status: {}", 
					toAccountId, userName, uid, status.getStatus());
			return null;
		}
			
		return unRow;
	}
	
	// here uid may or may not be generated; if it is not, a new uid is
	// generated for this account.
	private UserNameRow addUserEntryTxn(int toAccountId, S3Principal user, S3Status status) {
		// Clears status so each loop pass starts from 0.
		status.setStatus(0);

		String tableName = userHelper.toStringUserNameTable(toAccountId);
		String userName = user.getName();
		int uid = user.getId();

		// The loop exits only by returning. An existing pending row is waited on and re-read, and
		// an existing complete row gives 17 with that row returned. Fetch errors other than 2
		// retry at once, and exceptions retry after two seconds.
		userHelper.lockUserNameTable(toAccountId);
		try {
			while (true) {
				try {
					UserNameRow existingRow = userHelper.fetchUserNameRow(toAccountId, userName, status);
					if (status.getStatus() == 0) {
						// A pending row means another creation of the same name is in progress;
						// userCreateConfirm wakes these waiters once it confirms the row.
						if (existingRow.isTxnInProgress()) {
							userHelper.addUserNameTableWaiter(toAccountId, userName);
							continue;
						}
						status.setStatus(17);
						status.setMsg("User: " + userName +" already exists");
						return existingRow;
					}

					// Only status 2 from the fetch means the name is free; any other failure is
					// treated as transient and retried without a sleep.
					if (status.getStatus() != 2) {
						LOG.debug("addUserEntryTxn: Table: {} getUserName {} failed with {}", 
										tableName, userName, status.getStatus());
						continue;
					}
					status.resetStatus();	
					
					// Checked after the table reports no row, so a name that userNameInUse still
					// reports ends with 119 and no row is written.
					if (userHelper.userNameInUse(toAccountId, userName)) {
						status.setMsg("UserName " + userName + " is already in use");
						status.setStatus(119);
						return null;
					}

					status.resetStatus();
					// generate uid if not generated
					if (uid < 0) {
						LOG.debug("Uid required to be generated for accountId: {}", toAccountId);
						uid = accountMgr.getNextUid(toAccountId, status);
						if (status.getStatus() != 0) {
							continue;
						}
						// S3Principal takes the uid in its constructor, so the principal is
						// rebuilt with the generated uid.
						user = new S3Principal(user.getAccountId(),
									user.getName(), uid);
						LOG.debug("For Account: {} User:{} generated uid: {}", 
									toAccountId, user.getName(), uid);
					}
					
					// putrow..
					UserNameRow putRow = UserHelper.getTxnRowForUserCreate(user);
					// A failed put returns null with the put's status at once, unlike failed
					// fetches, which retry.
					userHelper.putUserNameRow(toAccountId, putRow, status);
					if (status.getStatus() != 0) {
						return null;
					}
					// The name is added to the user-name cache only after its row has been stored.
					userHelper.addToUserNameCache(toAccountId, userName);
					return putRow;
				} catch (Exception e) {
					LOG.debug("Exception {} while adding user entry", e);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserNameTable(toAccountId);
		}
	}
	
	/**
	 * Builds the group set and then makes two writes. The uid row is written first, and the name
	 * row is confirmed only after that put succeeds; the user count is incremented only once both
	 * succeed.
	 */
	UserNameRow executeUserCreateTxn(int toAccountId, UserNameRow inRow, S3Status status) {
		Set<Long> fqGids = new HashSet<Long>();
                // The account is taken from the fully qualified uid in the row. For a non-LDAP
                // account fqGids stays empty, so the new id row starts with no groups.
                if (accountMgr.isLDAPAccount(S3ServerUtil.getAccountIdFromFQId(inRow.getUid()))) {
                        int ldapAccountId = S3ServerUtil.getAccountIdFromFQId(inRow.getUid());
                        Set<Integer> gids = ldapInfoMgr.getLdapGroups(inRow.getUserName());
                        for (int gid : gids) {
                                // Each directory gid is qualified with the LDAP account id, for
                                // example getFQId(ldapAccountId, 42), to match the form of the ids
                                // stored in user-id rows.
                                fqGids.add(S3ServerUtil.getFQId(ldapAccountId, gid));
                        }
                }
		// first put uid entry for user id (uid, userName)
		newUserAddUidRow(toAccountId, inRow, fqGids, status);
		if (status.getStatus() != 0) {
			LOG.error("userCreateAddUid failed with status: {} {}", 
									status.getStatus(), status.getMsg());
			return null;
		}

		// then put complete entry for user name
		UserNameRow updatedRow = userCreateConfirm(toAccountId, inRow, status);
		if (status.getStatus() != 0) {
			LOG.error("userCreateConfirm failed with status: {} {}", 
										status.getStatus(), status.getMsg());
			return null;
		}
		
		accountMgr.incUserCount(toAccountId);
		return updatedRow;
	}
	
	/**
	 * Writes the new user-id row holding the uid, user name and qualified groups. The loop returns
	 * only once a put reports 0, so this method never hands back a failing status.
	 */
	private void newUserAddUidRow(int toAccountId, UserNameRow inRow, Set<Long> fqGids, S3Status status) {
	
		String tableName = userHelper.toStringUserIdTable(toAccountId);
		// The row is built once outside the loop, so every retry writes the same content.
		UserIdRow uidRow = UserHelper.getUidRowForUserCreate(inRow, fqGids);
	
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					userHelper.putUserIdRow(toAccountId, uidRow, status);
					if (status.getStatus() == 0) {
						return;
					}
					LOG.debug("addUserId: Table: {} putUserId {} failed with {}", 
									tableName, uidRow.getUid(), status.getStatus());
				} catch(Exception e){
					LOG.info("Exception {} while adding user id entry to table: {}  .. retrying", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}
	
	/**
	 * Replaces the pending name row with its confirmed form, retrying until the put succeeds, and
	 * then wakes callers parked on this name in addUserEntryTxn.
	 */
	private UserNameRow userCreateConfirm(int toAccountId, UserNameRow inRow, S3Status status) {
		String tableName = userHelper.toStringUserNameTable(toAccountId);
		UserNameRow unConfirmRow = UserHelper.getRowForUserCreateConfirm(inRow);
		
		userHelper.lockUserNameTable(toAccountId);
		try {
			while (true) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("userCreateConfirm: Confirming Row: {}", unConfirmRow.dump());
				}
				try {
					userHelper.putUserNameRow(toAccountId, unConfirmRow, status);
					if (status.getStatus() == 0) {
						// Waiters are woken only after a successful put, so anyone re-reading the
						// row sees the confirmed form.
						userHelper.wakeUpAllUserNameTableWaiters(toAccountId, unConfirmRow.getUserName());
						return unConfirmRow;
					}
					LOG.debug("userCreateConfirm: Table: {} putUserName {} failed with {}", 
									tableName, unConfirmRow.getUserName(), status.getStatus());
				} catch (Exception e) {
					LOG.info("Exception {} while adding user name confirm to table: {}, retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserNameTable(toAccountId);
		}
	}
	
	/**
	 * Issues one more permanent key for an existing user. Unlike userCreate, the account check
	 * runs before the audit record is written.
	 */
	public CLDBS3ServerProto.S3CreateKeyResponse generatePermanentKey(RpcCallContext c, CLDBS3ServerProto.S3CreateKeyRequest req) {
		CLDBS3ServerProto.S3CreateKeyResponse.Builder respB = CLDBS3ServerProto.S3CreateKeyResponse.newBuilder();
		S3Status status = new S3Status();
		
		String domainName = req.getDomainName();
		String accountName = req.getAccountName();
		String userName = req.getUserName();
		
		int toAccountId = accountMgr.getAccountId(domainName, accountName);
		if (toAccountId < 0) {
			String msg = "Invalid account for Permanent Key create, user: " + userName + 
				" Account: " + accountMgr.getAccountFqn(domainName, accountName);
			respB.setErrString(msg);
			respB.setStatus(22);
			return respB.build();
		}

		Security.CredentialsMsg creds = S3Server.getUserCreds(c, (req.hasCreds() ? req.getCreds() : null));
		S3Server.addAuditRecord(creds, AuditRecord.Op.s3CreateKey, domainName + "." + accountName + "." + userName);

		CLDBS3ServerProto.CLDBS3CredsRow credsRow = addNewPermKey(toAccountId, userName, status);
		if (status.getStatus() != 0) {
			respB.setStatus(status.getStatus());
			respB.setErrString(status.getMsg());
			return respB.build();
		}

		return respB.setStatus(0)
			.setAccessKey(credsRow.getAccessKey())
			.setSecretKey(credsRow.getSecretKey())
			.build();
	}
	
	/**
	 * Adds one permanent key in three phases. For LDAP accounts it first creates the name entry on
	 * first use. addKeyTxn then records the new key pair as a pending transaction on the user-id
	 * row, and executeAddKeyTxn stores the credentials, confirms the row and bumps the credentials
	 * version.
	 */
	private CLDBS3ServerProto.CLDBS3CredsRow addNewPermKey(int toAccountId, String userName, S3Status status) {

		if (accountMgr.isLDAPAccount(toAccountId)) {
			createLDAPEntryIfAbsent(userName, status);
			if (status.getStatus() != 0) {
				return null;
			}
		}

		UserNameRow unRow = userHelper.fetchUserNameRow(toAccountId, userName, status);
		if (status.getStatus() != 0) {
			LOG.error("Fetch UserName failed: {}", status.getStatus());
			return null;
		}

		// A name row that exists but is not valid is reported as status 2 with a "not valid"
		// message.
		if (!(unRow.isValid())) {
			status.setStatus(2);
			status.setMsg("Username: " + userName + " not valid");
			return null;
		}

		long uid = unRow.getUid();
		UserIdRow uidRow = addKeyTxn(toAccountId, uid, userName, status);
		if (status.getStatus() != 0) {
			LOG.error("addNewPermKey: uidTxn failed for user: {} uid: {} with status: {}", userName, uid, status.getStatus());
			return null;
		}

		// When this TED event is enabled, it returns null with status 0 and leaves the id row
		// holding its pending key transaction.
		if (S3Server.isTedEventEnabled(1610)) {
			return null;
		}

		return executeAddKeyTxn(toAccountId, uidRow, status);
	}

	/**
	 * Under the user-id table lock it fetches the row, waits out pending transactions, enforces
	 * the permanent-key limit from configuration, generates a key pair and writes the pending
	 * transaction row. Missing or deleting users give status 2; other fetch errors, key generation
	 * failures and put failures retry at once, and exceptions retry after two seconds.
	 */
	private UserIdRow addKeyTxn(int toAccountId, long uid, String userName, S3Status status) {
		status.setStatus(0);
		String tableName = userHelper.toStringUserIdTable(toAccountId);

		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					UserIdRow existingRow = userHelper.fetchUserIdRow(toAccountId, uid, status);
					if ((status.getStatus() == 2) ||
						(status.getStatus() == 0 && existingRow.isDeleteInProgress())) {
						status.setStatus(2);
						status.setMsg("Add Perm Key: User: " + userName + " uid: " + uid + " doesn't exist");
						return null;
					}
					
					if (status.getStatus() != 0) {
						LOG.debug("addKey: fetch UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
						continue;
					}

					if (existingRow.isTxnInProgress()) {
						LOG.debug("addKey: UserId for User: {} uid: {} has another txn in progress", 
										userName, uid);
						userHelper.addUserIdTableWaiter(toAccountId, uid);
						continue;
					}
						
					int existingKeyCount = existingRow.getAccessKeys().size();
					int maxAllowedKeys = conf.getMaxPermanentKeys();
					// The limit counts keys already on the row. With getMaxPermanentKeys() at 2
					// and two keys present, existingKeyCount 2 >= 2, so the request fails with 34.
					if (existingKeyCount >= maxAllowedKeys) {
						status.setStatus(34);
						status.setMsg("Key Count Already exceeded, existing: " 
								+ existingKeyCount + " allowed: " + maxAllowedKeys);
						return null;
					}

					// The key pair is generated inside the locked loop, so a retry after a failed
					// put gets a fresh pair.
					CLDBS3ServerProto.S3KeyPair keyPair = getNewKeyPair(status);
					if (status.getStatus() != 0) {
						LOG.debug("addKey: generate key failed for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
						continue;
					}
					
					UserIdRow txnRow = UserHelper.getTxnForPermKeyCreate(existingRow, keyPair);
					userHelper.putUserIdRow(toAccountId, txnRow, status);
					if (status.getStatus() == 0) {
						return txnRow;
					}
					
					LOG.debug("addKey: put UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
				} catch (Exception e) {
					LOG.debug("Exception {} while adding key create txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}
	
	/**
	 * Completes a pending key add. The credentials record is built from the pending row and stored
	 * first, then the id row is confirmed, then the credentials version is bumped. A failure at
	 * any step returns null, and a credentials failure leaves the id row pending.
	 */
	CLDBS3ServerProto.CLDBS3CredsRow executeAddKeyTxn(int toAccountId, UserIdRow uidRow, S3Status status) {
		long uid = uidRow.getUid();
		String userName = uidRow.getUserName();
		// onDiskCredsRow holds the access and secret keys that are returned to the caller when all
		// steps succeed.
		CLDBS3ServerProto.CLDBS3CredsRow onDiskCredsRow = userHelper.getRowForNewPermKeyTxn(uidRow);
		credsMgr.addPermAccessKey(onDiskCredsRow, status);
		if (status.getStatus() != 0) {
			LOG.error("addNewPermKey: credsTxn failed for user: {} uid: {} with status: {}", 
							userName, uid, status.getStatus());
			return null;
		}

		addKeyConfirm(toAccountId, uidRow, status);
		if (status.getStatus() != 0) {
			LOG.error("addNewPermKey: confirmTxn failed for user: {} uid: {} with status: {}", 
							userName, uid, status.getStatus());
			return null;
		}
		
		userHelper.updateUserCredsVersion(toAccountId, status);
		if (status.getStatus() != 0) {
			LOG.error("add Key versionUpdate: version update failed for user: {} uid: {} with status: {}", 
							userName, uid, status.getStatus());
			return null;
		}
		
		return onDiskCredsRow;
	}
	
	/**
	 * Writes the confirmed form of the id row, retrying until the put succeeds, then wakes callers
	 * parked on this uid while still holding the lock.
	 */
	private void addKeyConfirm(int toAccountId, UserIdRow uidRow, S3Status status) {
		String tableName = userHelper.toStringUserIdTable(toAccountId);
		UserIdRow uidConfirmRow = UserHelper.getRowForAddKeyConfirm(uidRow);
		
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					userHelper.putUserIdRow(toAccountId, uidConfirmRow, status);
					if (status.getStatus() == 0) {
						break;
					}
					LOG.debug("addKeyConfirm: Table: {} uid: {} failed with {}", 
									tableName, uidConfirmRow.getUid(), status.getStatus());
				} catch (Exception e) {
					LOG.info("Exception " + e + " while adding confirm key create txn to table: " + tableName + ", retrying..");
					S3ServerUtil.sleepForSeconds(2);
				}
			}
			
			userHelper.wakeUpAllUserIdTableWaiters(toAccountId, uidRow.getUid());
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}
	
	/**
	 * Key pair generation is delegated to the credentials manager, which reports failures through
	 * status.
	 */
	private CLDBS3ServerProto.S3KeyPair getNewKeyPair(S3Status status) {
		return credsMgr.getNewKeyPair(status);
	}

	/**
	 * Returns a temporary key for a user and keeps at most one per uid in the credentials
	 * manager's cache. A cached key that has not expired is returned unchanged. An expired one is
	 * deleted and replaced, and the new key is cached.
	 */
	public CLDBS3ServerProto.S3GenerateTempKeyResponse generateTemporaryKey(RpcCallContext c, CLDBS3ServerProto.S3GenerateTempKeyRequest req) {
		CLDBS3ServerProto.S3GenerateTempKeyResponse.Builder respB = CLDBS3ServerProto.S3GenerateTempKeyResponse.newBuilder();
		S3Status status = new S3Status();
		status.setStatus(0);
		
		String domainName = req.getDomainName();
		String accountName = req.getAccountName();
		String userName = req.getUserName();

		Security.CredentialsMsg creds = S3Server.getUserCreds(c, (req.hasCreds() ? req.getCreds() : null));
		S3Server.addAuditRecord(creds, AuditRecord.Op.s3GenerateTempKey, domainName + "." + accountName + "." + userName);

		int toAccountId = accountMgr.getAccountId(domainName, accountName);
		if (toAccountId < 0) {
			String msg = "Invalid account for Temp Key create, user: " 
						+ userName + " Account: " + accountMgr.getAccountFqn(domainName, accountName);
			respB.setErrString(msg);
			respB.setStatus(22);
			return respB.build();
		}
		
		// The requested validity is in seconds and becomes milliseconds, and 0 selects one hour.
		// For example, 900 gives 900000, while 0 gives 3600000.
		long expTime = ((req.getValidityPeriod() != 0) ? (req.getValidityPeriod() * 1000) : 3600000L);

		// As with permanent keys, an LDAP user's name entry is created on first use.
		if (accountMgr.isLDAPAccount(toAccountId)) {
			createLDAPEntryIfAbsent(userName, status);
			if (status.getStatus() != 0) {
				respB.setStatus(status.getStatus());
				respB.setErrString(status.getMsg());
				return respB.build();
			}
		}

		UserNameRow unRow = userHelper.fetchUserNameRow(toAccountId, userName, status);
		if (status.getStatus() != 0) {
			respB.setStatus(status.getStatus());
			respB.setErrString(status.getMsg());
			return respB.build();
		}

		if (!(unRow.isValid())) {
			status.setStatus(2);
			status.setMsg("Username: " + userName + " not valid");
			respB.setStatus(status.getStatus());
			respB.setErrString(status.getMsg());
			return respB.build();
		}
		
		long uid = unRow.getUid();

		// A cached key is reused while its expTime lies ahead of the wall clock, even if this
		// request asked for a different validity period.
		CLDBS3ServerProto.CLDBS3CredsRow credsRow = credsMgr.getTempKeyCache(uid);
		if (credsRow != null) {
			if (System.currentTimeMillis() < credsRow.getExpTime()) {
				return respB
						.setStatus(0)
						.setAccessKey(credsRow.getAccessKey())
						.setSecretKey(credsRow.getSecretKey())
						.setExpTime(credsRow.getExpTime())
						.build();
			}

			// The expired temporary key is removed through the same credentials-manager delete
			// call that permanent keys use.
			credsMgr.delPermAccessKey(credsRow, status);
			// If deletion is unsuccessful, generating a new key is not harmful.
			// So, not returning over here.
			if (status.getStatus() != 0) {
				LOG.error("delPermKey: credsTxn failed for user: {} uid: {} with status: {}", 
						userName, uid, status.getStatus());
			}
		}

		credsRow = addNewTempKey(toAccountId, userName, expTime, status);
		if (credsRow != null && status.getStatus() == 0) {
			// The new key replaces any cached entry for this uid; every cached uid is then
			// iterated and logged at debug level.
			credsMgr.putTempKeyCache(uid, credsRow);

			LOG.debug("Printing tempKeyCache");
			for (long userid : credsMgr.getAllKeysTempKeyCache()) {
				LOG.debug("userid: " + userid + " accessKey: " +
					credsMgr.getTempKeyCache(userid).getAccessKey() +
					" expiryTime: " + credsMgr.getTempKeyCache(userid).getExpTime());
			}
			return respB
						.setStatus(0)
						.setAccessKey(credsRow.getAccessKey())
						.setSecretKey(credsRow.getSecretKey())
						.setExpTime(credsRow.getExpTime())
						.build();
		}
		// Reached when addNewTempKey returned null or left a non-zero status.
		respB.setStatus(status.getStatus());
		respB.setErrString(status.getMsg());
        return respB.build();
	}
	
	/**
	 * Creates and stores a temporary key for the user under the user-id table lock. Unlike the
	 * permanent-key path, it does not wait on pending transactions, change the user-id row, check
	 * a key count or write a confirm row. The key goes straight to the credentials manager with
	 * its validity duration.
	 */
	CLDBS3ServerProto.CLDBS3CredsRow addNewTempKey(int toAccountId, String userName, long expDurInMillis, S3Status status) {
		// The name row is fetched again even though generateTemporaryKey has just read it.
		UserNameRow unRow = userHelper.fetchUserNameRow(toAccountId, userName, status);
		if (status.getStatus() != 0) {
			return null;
		}

		if (!(unRow.isValid())) {
			status.setStatus(2);
			status.setMsg("Username: " + userName + " not valid");
			return null;
		}
		
		String tableName = userHelper.toStringUserIdTable(toAccountId);
		long uid = unRow.getUid();

		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					UserIdRow existingRow = userHelper.fetchUserIdRow(toAccountId, uid, status);
					if ((status.getStatus() == 2) ||
						(status.getStatus() == 0 && existingRow.isDeleteInProgress())) {
						status.setStatus(2);
						status.setMsg("Add Temp Key: User: " + userName + " uid: " + uid + " doesn't exist");
						return null;
					}
					
					// Fetch errors other than "missing" retry immediately, as do key generation
					// failures below; exceptions retry after two seconds.
					if (status.getStatus() != 0) {
						LOG.debug("addTmpKey: fetch UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
						continue;
					}
						
					CLDBS3ServerProto.S3KeyPair keyPair = getNewKeyPair(status);
					if (status.getStatus() != 0) {
						LOG.debug("addTmpKey: generate temp key failed, for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
						continue;
					}

					CLDBS3ServerProto.CLDBS3CredsRow onDiskCredsRow = userHelper.getRowForNewTempKeyTxn(toAccountId, uid, keyPair, expDurInMillis);
					// A credentials failure returns null at once; it is not retried.
					credsMgr.addTempAccessKey(onDiskCredsRow, status);
					if (status.getStatus() != 0) {
						LOG.error("addNewPermKey: credsTxn failed for user: {} uid: {} with status: {}", 
										userName, uid, status.getStatus());
						return null;
					}

					return onDiskCredsRow;
				} catch (Exception e) {
					LOG.debug("Exception {} in tmp key create table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}

	/***********************************************************************
	 *								DELETE									
	 ***********************************************************************/
	
	public CLDBS3ServerProto.S3RemoveKeyResponse deletePermanentKey(RpcCallContext c, CLDBS3ServerProto.S3RemoveKeyRequest req) {
		// Deletes one permanent key named by its access key; the audit record names only the
		// access key, not the user or account.
		S3Status status = new S3Status();
		CLDBS3ServerProto.S3RemoveKeyResponse.Builder respB = CLDBS3ServerProto.S3RemoveKeyResponse.newBuilder();

		String accessKey = req.getAccessKey();
		Security.CredentialsMsg creds = S3Server.getUserCreds(c, (req.hasCreds() ? req.getCreds() : null));
		S3Server.addAuditRecord(creds, AuditRecord.Op.s3RemoveKey, accessKey);
			
		handlePermanentKeyDelete(req.getAccessKey(), status);
		if (status.getStatus() != 0) { 
			return respB.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
		}
		
		return respB.setStatus(0).build();
	}
	
	/**
	 * Looks up the access key's credentials record, rejects temporary keys with 22, derives the
	 * owning account from the key's user id, checks that the account is initialized and that the
	 * id row lists the key, and then runs the two-phase delete. A key missing from the credentials
	 * store keeps status 2 with a "not present" message.
	 */
	private void handlePermanentKeyDelete(String accessKey, S3Status status) {
		CLDBS3ServerProto.CLDBS3CredsRow credsRow = credsMgr.fetchAccessKey(accessKey, status);
		if (status.getStatus() == 2) {
			status.setMsg("AccessKey: " + accessKey + " not present");
			return;
		} else if (status.getStatus() != 0) {
			return;
		}
		
		if (credsRow.getIsTmpKey()) {
			status.setStatus(22);
			status.setMsg("Can't delete temporary accessKey: " + accessKey + " with permanent key proc");
			return;
		}

		long uid = credsRow.getUserId();
		// The account comes from the key owner's fully qualified id, not from any request field.
		int toAccountId = S3ServerUtil.getAccountIdFromFQId(uid);
		
		if (!(accountMgr.isAccountInitalized(toAccountId))) {
			status.setStatus(22);
			status.setMsg("Permanent key delete: key: " + accessKey + " Invalid account Id: " + toAccountId);
			return;
		}

		UserIdRow uidRow = userHelper.fetchUserIdRow(toAccountId, uid, status);
		if (status.getStatus() != 0) { 
			return;
		}
		
		CLDBS3ServerProto.CLDBS3UserIdRow onDiskUidRow = uidRow.getOnDiskRow();
		// once access key is present in cache, it must also be present
		// in the on disk row
		List<String> existingKeys = onDiskUidRow.getUInfo().getAccessKeysList();
		if (!(existingKeys.contains(accessKey))) {
			String msg = "Access Key: " + accessKey + " Metadata mismatch, uid: "
								+ uid + " doesn't contain access key";
			status.setStatus(1003);
			status.setMsg(msg);
			return;
		}
	
		// The id row was read here without the lock; delKeyTxn fetches it again under the lock
		// before changing anything.
		delPermKey(toAccountId, uid, accessKey, status);
	}
	
	/**
	 * Two-phase delete: delKeyTxn records the removal as a pending transaction, and
	 * executeDelKeyTxn applies it.
	 */
	void delPermKey(int toAccountId, long uid, String accessKey, S3Status status) {
		UserIdRow uidRow = delKeyTxn(toAccountId, uid, accessKey, status);
		if (status.getStatus() != 0) {
			LOG.error("delPermKey: uidTxn failed for uid: {} with status: {}", uid, status.getStatus());
			return;
		}
		
		// When this TED event is enabled, it returns with status 0 and leaves the pending delete
		// on the id row.
		if (S3Server.isTedEventEnabled(1609)) {
			return;
		}

		executeDelKeyTxn(toAccountId, uidRow, status);
	}
	
	/**
	 * Mirrors executeAddKeyTxn. The credentials record is deleted first, then the id row is
	 * confirmed, then the credentials version is bumped. A credentials failure returns with the
	 * row still pending.
	 */
	void executeDelKeyTxn(int toAccountId, UserIdRow uidRow, S3Status status) {
		long uid = uidRow.getUid();
		String userName = uidRow.getUserName();
		CLDBS3ServerProto.CLDBS3CredsRow credsRow = userHelper.getRowForDelPermKeyTxn(uidRow);
		credsMgr.delPermAccessKey(credsRow, status);
		if (status.getStatus() != 0) {
			LOG.error("delPermKey: credsTxn failed for user: {} uid: {} with status: {}", 
							userName, uid, status.getStatus());
			return;
		}

		delKeyConfirm(toAccountId, uidRow, status);
		if (status.getStatus() != 0) {
			LOG.error("delPermKey: confirmTxn failed for user: {} uid: {} with status: {}", 
							userName, uid, status.getStatus());
			return;
		}
		
		userHelper.updateUserCredsVersion(toAccountId, status);
		if (status.getStatus() != 0) {
			LOG.error("del Key versionUpdate: version update failed for user: {} uid: {} with status: {}", 
							userName, uid, status.getStatus());
			return;
		}
	}
	
	/**
	 * Under the user-id table lock it fetches the row, waits out pending transactions, and
	 * requires the row to still hold the key, giving 2 if it does not. It then writes the pending
	 * delete row. Missing or deleting users give 2; other fetch and put errors retry at once, and
	 * exceptions retry after two seconds.
	 */
	private UserIdRow delKeyTxn(int toAccountId, long uid, String accessKey, S3Status status) {
		status.setStatus(0);
		String tableName = userHelper.toStringUserIdTable(toAccountId);

		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					UserIdRow existingRow = userHelper.fetchUserIdRow(toAccountId, uid, status);
					if ((status.getStatus() == 2) ||
						(status.getStatus() == 0 && existingRow.isDeleteInProgress())) {
						status.setStatus(2);
						status.setMsg("delKeyTxn: User: uid: " + uid + " doesn't exist");
						return null;
					}
					
					String userName = existingRow.getUserName();
					if (status.getStatus() != 0) {
						LOG.debug("delKeyTxn: fetch UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
						continue;
					}
					
					if (existingRow.isTxnInProgress()) {
						LOG.debug("delKeyTxn: UserId for User: {} uid: {} has another txn in progress", 
										userName, uid);
						userHelper.addUserIdTableWaiter(toAccountId, uid);
						continue;
					}
					
					if (!existingRow.getAccessKeys().contains(accessKey)) {
						status.setStatus(2);
						status.setMsg("delKeyTxn: User: " + userName + " doesn't hold accessKey: " + accessKey);
						return null;
					}

					UserIdRow txnRow = UserHelper.getTxnForPermKeyDelete(existingRow, accessKey);
					userHelper.putUserIdRow(toAccountId, txnRow, status);
					if (status.getStatus() == 0) {
						return txnRow;
					}
					
					LOG.debug("delKeyTxn: put UserId for User: {} uid: {} got error {}, trying again", 
									userName, uid, status.getStatus());
				} catch (Exception e) {
					LOG.debug("Exception {} while adding key delete txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}

	/**
	 * Writes the confirmed row after a key delete, retrying until the put succeeds, then wakes
	 * callers waiting on this uid.
	 */
	private void delKeyConfirm(int toAccountId, UserIdRow uidRow, S3Status status) {
		String tableName = userHelper.toStringUserNameTable(toAccountId);
		UserIdRow uidConfirmRow = UserHelper.getRowForDelKeyConfirm(uidRow);
		
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					userHelper.putUserIdRow(toAccountId, uidConfirmRow, status);
					if (status.getStatus() == 0) {
						break;
					}
					LOG.debug("delKeyConfirm: Table: {} uid: {} failed with {}", 
									tableName, uidConfirmRow.getUid(), status.getStatus());
				} catch (Exception e) {
					LOG.info("Exception " + e + " while adding confirm key create txn to table: " + tableName + ", retrying..");
					S3ServerUtil.sleepForSeconds(2);
				}
			}
			
			userHelper.wakeUpAllUserIdTableWaiters(toAccountId, uidRow.getUid());
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}
	
	/**
	 * Handles three mutually exclusive modes. markActive alone flips the active flag.
	 * deleteAllGroups alone, with both group lists empty, removes every group. Otherwise the add
	 * and delete lists are applied. When either list is non-empty, deleteAllGroups is not
	 * consulted.
	 */
	public CLDBS3ServerProto.S3ModifyUserResponse modifyUser(RpcCallContext c, CLDBS3ServerProto.S3ModifyUserRequest req) {
		CLDBS3ServerProto.S3ModifyUserResponse.Builder respB =
			CLDBS3ServerProto.S3ModifyUserResponse.newBuilder();
		S3Status status = new S3Status();
		
		String domainName = req.getDomainName();
		String accountName = req.getAccountName();
		String userName = req.getUserName();
		int toAccountId;
		UserIdRow row;
		Security.CredentialsMsg creds = S3Server.getUserCreds(c, (req.hasCreds() ? req.getCreds() : null));
		S3Server.addAuditRecord(creds, AuditRecord.Op.s3ModifyUser, domainName + "." + accountName + "." + userName);
		
		toAccountId = accountMgr.getAccountId(domainName, accountName);
		
		if (toAccountId < 0) {
			String msg = "Invalid account for modify user: " + userName + 
				" Account: " + accountMgr.getAccountFqn(domainName, accountName);
			respB.setStatus(22).setErrString(msg);
			return respB.build();
		}
		
		// Combining markActive with any group change is rejected with 95 before anything is read.
		if (req.hasMarkActive() && ((req.getAddGroupsCount() > 0) || (req.getDelGroupsCount() > 0) || 
										req.getDeleteAllGroups())) {
			return respB.setStatus(95)
					.setErrString("User mark active and group modification not allowed in same Request")
					.build();
		}
		
		if (req.hasMarkActive()) {	
			row = modifyUserActiveStateTxn(toAccountId, userName, req.getMarkActive(), status);
			if (status.getStatus() != 0) { 
				return respB.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
			}	
			String msg = "Username: " + userName + " uid: " + row.getUid() +
					" successfully marked isActive: " + row.isActive();
			// On success the confirmation text is placed in errString alongside status 0.
			return respB.setStatus(0).setErrString(msg).build();
		}
		
		if ((req.getAddGroupsCount() <= 0 ) && (req.getDelGroupsCount() <= 0)) {
			if (req.getDeleteAllGroups()) {
				Set<String> failedAddGroups = new HashSet<String>();
				Set<String> failedRemoveGroups = new HashSet<String>();
				row = deleteAllGroupsOfUser(toAccountId, userName, failedAddGroups, failedRemoveGroups, status);
				if (status.getStatus() != 0) { 
					respB.setErrString(status.getMsg());
					respB.setStatus(status.getStatus());
					return respB.build();
				} else {
					LOG.info("Delete all groups of user successful {} {}", row, status.getMsg());
					return respB.setStatus(0)
							.addAllFailedAddGroups(failedAddGroups)
							.addAllFailedDelGroups(failedRemoveGroups)
							.build();
				}
			}
			
			// A request with no markActive, no group lists and no deleteAllGroups succeeds with
			// status 0 and an explanatory message.
			return respB.setStatus(0)
					.setErrString("No Operation indicated to perform in modify user")
					.build();
		}
		
		Set<String> addGroups = new HashSet<String>(req.getAddGroupsList());
		Set<String> removeGroups = new HashSet<String>(req.getDelGroupsList());
		Set<String> failedAddGroups = new HashSet<String>();
		Set<String> failedRemoveGroups = new HashSet<String>();
		row = modifyUserGroups(toAccountId, userName, addGroups, removeGroups, 
					failedAddGroups, failedRemoveGroups, status);
		if (status.getStatus() != 0) { 
			respB.setErrString(status.getMsg());
			respB.setStatus(status.getStatus());
			return respB.build();
		} else {
			LOG.info("Group modification to user successful {} {}", row, status.getMsg());
			return respB.setStatus(0)
					.addAllFailedAddGroups(failedAddGroups)
					.addAllFailedDelGroups(failedRemoveGroups)
					.build();
		}
	}
	
	/**
	 * Sets the active flag on the user's id row and then bumps the account's user version. If
	 * either step fails it returns null with that status.
	 */
	private UserIdRow modifyUserActiveStateTxn(int accountId, String userName, boolean isActive, S3Status status) {
			
		// for ldap accounts the user entry is created on first use
		if (accountMgr.isLDAPAccount(accountId)) {
			createLDAPEntryIfAbsent(userName, status);
			if (status.getStatus() != 0) {
				return null;
			}
		}

		UserIdRow uidRow;

		uidRow = modifyUserActiveState(accountId, userName, isActive, status);
		if (status.getStatus() != 0) {
			return null;
		}
		
		userHelper.updateUserVersion(accountId, status);
		if (status.getStatus() != 0) {
			return null;
		}
		
		return uidRow;
	}
	
	/**
	 * Resolves the name to a uid, then writes the flag under the user-id table lock as a single
	 * put with no confirm step and no wake-up. An invalid name row gives 22 here, where most other
	 * paths give 2.
	 */
	private UserIdRow modifyUserActiveState(int toAccountId, String userName, boolean isActive, S3Status status) {
		// modify the userid table entry for this user
		UserNameRow unRow = userHelper.fetchUserNameRow(toAccountId, userName, status);
		if (status.getStatus() != 0) {
			return null;
		}

		if (!(unRow.isValid())) {
			status.setStatus(22);
			status.setMsg("User: " + userName + " not valid");
			return null;
		}

		long uid = unRow.getUid();
		String tableName = userHelper.toStringUserIdTable(toAccountId);

		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					// A missing or deleting user gives 2. Other fetch and put errors retry at
					// once, and exceptions retry after two seconds.
					UserIdRow uidRow = userHelper.fetchUserIdRow(toAccountId, uid, status);
					if ((status.getStatus() == 2) ||
						(status.getStatus() == 0 && uidRow.isDeleteInProgress())) {
						status.setStatus(2);
						status.setMsg("markActive: User: " + userName + " uid: " + uid + " doesn't exist");
						return null;
					}
				
					if (status.getStatus() != 0) {
						LOG.debug("markActive: fetch UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
						continue;
					}

					// A row with another txn in progress is waited on before the flag is written.
					if (uidRow.isTxnInProgress()) {
						userHelper.addUserIdTableWaiter(toAccountId, uid);
						continue;
					}
					UserIdRow txnRow = UserHelper.getRowForMarkActive(uidRow, isActive);
					userHelper.putUserIdRow(toAccountId, txnRow, status);
					if (status.getStatus() == 0) {
						return txnRow;
					}
					LOG.debug("markActive: put UserId for User: {} uid: {} got error {}, trying again", 
										userName, uid, status.getStatus());
				} catch (Exception e) {
					LOG.debug("Exception {} while adding markActive txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}

	/**
	 * Both wrappers call prepareUidForPolicyOp; attach passes createEntry=true, so an entry may be
	 * created, while detach never creates one.
	 */
	public long getUidForPolicyAttach(int toAccountId, String userName, int userAccountId, S3Status status) {
		return prepareUidForPolicyOp(toAccountId, userName, userAccountId, true, status);
	}
	
	public long getUidForPolicyDetach(int toAccountId, String userName, int userAccountId, S3Status status) {
		return prepareUidForPolicyOp(toAccountId, userName, userAccountId, false, status);
	}
	
	/**
	 * Attaches policyId to the user-id row in toAccountId as a single put with no confirm step.
	 * Any fetch failure, including 2, returns null at once, and a deleting row gives 2. A pending
	 * transaction is waited on, and an already attached policy returns the current on-disk row
	 * with status 0. With 20 policies attached, a new one gets 34.
	 */
	public CLDBS3ServerProto.CLDBS3UserIdRow addPolicyToUser(int toAccountId, long userId, int policyId, S3Status status) {
		status.resetStatus();
		String tableName = userHelper.toStringUserIdTable(toAccountId);
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					UserIdRow uidRow = userHelper.fetchUserIdRow(toAccountId, userId, status);
					if (status.getStatus() != 0) {
						String msg = "addPolicyToUser: policy: " + policyId + "uid: " + userId + 
							" fetch for account: " + toAccountId + " err: " + status.getStatus();
						LOG.debug(msg);
						status.setStatus(status.getStatus());
						status.setMsg(msg);
						return null;
					}

					if (status.getStatus() == 0 && uidRow.isDeleteInProgress()) {
						String msg = "addPolicyToUser: policy: " + policyId + "uid: " + userId + 
												" doesn't exist in account: " + toAccountId;
						LOG.debug(msg);
						status.setStatus(2);
						status.setMsg(msg);
						return null;
					}
					
					if (uidRow.isTxnInProgress()) {
						userHelper.addUserIdTableWaiter(toAccountId, userId);
						continue;
					}

					if (uidRow.getPolicies().contains(policyId)) {
						LOG.debug("addPolicyToUser: policy: {} already attached to user uid: {}", policyId, userId);
						status.setStatus(0);
						return uidRow.getOnDiskRow();
					}
			
					if (uidRow.getPolicies().size() >= MAX_POLICY_ATTACH_COUNT) {
						String msg = "can't attach policy: " + policyId + " to uid: " + userId + ": exceeds maxAllowed attach Count: " + MAX_POLICY_ATTACH_COUNT;
						LOG.debug(msg);
						status.setStatus(34);
						status.setMsg(msg);
						return null;
					}
					
					UserIdRow txnRow = UserHelper.getRowForPolicyAttach(uidRow, policyId);
					userHelper.putUserIdRow(toAccountId, txnRow, status);
					// A failed put returns null with the put's status and is not retried, despite
					// the log text.
					if (status.getStatus() != 0) {
						LOG.debug("addPolicyToUser: policy: {} put UserId for uid: {} got error {}, trying again",
										policyId, userId, status.getStatus());
						return null;
					}
					
					LOG.debug("addPolicyToUser Successful uidRow: {}", txnRow);
					return txnRow.getOnDiskRow();
				} catch (Exception e) {
					LOG.debug("Exception {} while adding addPolicyToUser txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}
	
	/**
	 * Detaches policyId as a single locked write with the same fetch, delete and wait rules as
	 * addPolicyToUser. Detaching a policy that is not attached returns the current row with status
	 * 0.
	 */
	public CLDBS3ServerProto.CLDBS3UserIdRow removePolicyFromUser(int toAccountId, long userId, int policyId, S3Status status) {
		status.resetStatus();
		String tableName = userHelper.toStringUserIdTable(toAccountId);
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					UserIdRow uidRow = userHelper.fetchUserIdRow(toAccountId, userId, status);
					if (status.getStatus() != 0) {
						String msg = "removePolicyFromUser: policy: " + policyId + "uid: " + userId + 
							" fetch for account: " + toAccountId + " err: " + status.getStatus();
						LOG.debug(msg);
						status.setStatus(status.getStatus());
						status.setMsg(msg);
						return null;
					}

					if (status.getStatus() == 0 && uidRow.isDeleteInProgress()) {
						String msg = "removePolicyFromUser: policy: " + policyId + "uid: " + userId + 
												" doesn't exist in account: " + toAccountId;
						LOG.debug(msg);
						status.setStatus(2);
						status.setMsg(msg);
						return null;
					}

					if (uidRow.isTxnInProgress()) {
						userHelper.addUserIdTableWaiter(toAccountId, userId);
						continue;
					}

					if (!(uidRow.getPolicies().contains(policyId))) {
						LOG.debug("removePolicyFromUser: policy: {} already detached from user uid: {}", policyId, userId);
						status.setStatus(0);
						return uidRow.getOnDiskRow();
					}
			
					UserIdRow updatedRow = UserHelper.getRowForPolicyDetach(uidRow, policyId);
					
					// A row whose uid belongs to another account is one added by
					// insertCrossAccountUidEntry. When its last policy is detached, the row is
					// deleted instead of rewritten.
					if (S3ServerUtil.getAccountIdFromFQId(userId) != toAccountId && updatedRow.getPolicies().isEmpty()) {
						userHelper.deleteUserIdRow(toAccountId, userId, status);
					} else {
						userHelper.putUserIdRow(toAccountId, updatedRow, status);
					}
					
					if (status.getStatus() != 0) {
						LOG.debug("removePolicyFromUser: policy: {} put UserId for uid: {} got error {}, trying again", 
										policyId, userId, status.getStatus());
						return null;
					}
					
					// The returned row reflects the detach even when the stored row was deleted.
					return updatedRow.getOnDiskRow();
					
				} catch (Exception e) {
					LOG.debug("Exception {} while adding removePolicyFromUser txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}

	/**
	 * Returns the uid that policy operations use, or Long.MIN_VALUE with a non-zero status. In the
	 * same account, a valid user gives its uid, and any failure other than an LDAP user missing
	 * (2) gives the sentinel. A missing LDAP user on detach gets an id computed from the directory
	 * uid; on attach the user gets a name entry. Across accounts, the user is resolved in its own
	 * account, and attach also ensures a row in toAccountId.
	 */
	private long prepareUidForPolicyOp(int toAccountId, String userName, int userAccountId, boolean createEntry, S3Status status) {
		status.resetStatus();
		
		long userId = Long.MIN_VALUE;
		boolean isLDAPUser = accountMgr.isLDAPAccount(userAccountId);
		
		if (toAccountId == userAccountId) {
			userId = getUidIfUserValid(userName, userAccountId, status);
			if (status.getStatus() == 0) {
				return userId;
			}
			
			// getUidIfUserValid uses 1 for invalid or deleting users, so only a plain "not found"
			// (2) on an LDAP account goes on to the directory.
			if (!isLDAPUser || status.getStatus() != 2) {
				return Long.MIN_VALUE;
			}
			
			status.resetStatus();
			if (!createEntry) {
				// Detach must not create entries, so the id is built from the directory uid
				// without writing any row.
				int ldapUid = userHelper.getLdapUserId(userName, status);
				if (status.getStatus() != 0) {
					return Long.MIN_VALUE;
				} else {
					return S3ServerUtil.getFQId(userAccountId, ldapUid);
				}
			}
			
			UserNameRow unRow = createLDAPEntryIfAbsent(userName, status);
			if (status.getStatus() != 0) {
				return Long.MIN_VALUE;
			} else {
				return unRow.getUid();
			}
		}
				
		// cross account: resolve the user in its own account, then add an entry here if asked
		userId = getUidIfUserValid(userName, userAccountId, status);
		// A cross-account LDAP user with no name row is still accepted when the directory knows
		// them; any other error falls through to the check below.
		if (isLDAPUser && status.getStatus() == 2) {
			int ldapUid = userHelper.getLdapUserId(userName, status);
			if (status.getStatus() != 0) {
				return Long.MIN_VALUE;
			}
			
			userId = S3ServerUtil.getFQId(userAccountId, ldapUid);
		}
			
		if (status.getStatus() != 0) {
			return Long.MIN_VALUE;
		}
			
		if (!createEntry) {
			return userId;
		} else {
			// Attach ensures toAccountId holds a row keyed by the foreign uid, so policies can be
			// stored against it.
			UserIdRow uidRow = insertCrossAccountUidEntry(toAccountId, userName, userId, status);
			if (status.getStatus() != 0) {
				return Long.MIN_VALUE;
			}
			return uidRow.getUid();
		}
	}
	
	/**
	 * Always works on the LDAP account, whatever account the caller is handling. An entry that
	 * already exists is returned as is. A 17 from addNewUserEntry, which addUserEntryTxn sets when
	 * the name already exists, leads to re-reading the stored row so callers go on.
	 */
	private UserNameRow createLDAPEntryIfAbsent(String userName, S3Status status) {
		status.resetStatus();

		int accountId = S3AccountManager.getLDAPAccountId();
		UserNameRow unRow = userHelper.fetchUserNameRow(accountId, userName, status);
		if (status.getStatus() == 0) {
			return unRow;
		}
		
		if (status.getStatus() != 2) {
			return null;
		}

		// The uid comes from the LDAP directory, so the same name always maps to the same id
		// rather than to a generated one.
		int ldapUid = userHelper.getLdapUserId(userName, status);
		if (status.getStatus() != 0) {
			return null;
		}
		
		// S3Principal takes the per-account id, so the qualified id is built and its principal
		// part is then extracted back for the constructor.
		long userId = S3ServerUtil.getFQId(accountId, ldapUid);
		S3Principal principal = new S3Principal(accountId, userName, 
									S3ServerUtil.getPrincipalIdFromFQId(userId));
		unRow = addNewUserEntry(accountId, principal, status);
		if (status.getStatus() == 0) {
			return unRow;
		}
		
		if (status.getStatus() != 17) {
			return null;
		}
		
		status.setStatus(0);
		return userHelper.fetchUserNameRow(accountId, userName, status);
	}

	/**
	 * Checks the name row, then the id row. Fetch errors pass through unchanged, while an invalid
	 * name row or an id row being deleted give status 1. The uid is taken from the id row.
	 */
	private long getUidIfUserValid(String userName, int userAccountId, S3Status status) {
	
		UserNameRow unRow = userHelper.fetchUserNameRow(userAccountId, userName, status);
		if (status.getStatus() != 0) {
			return Long.MIN_VALUE;
		}
			
		if (!unRow.isValid()) {
			status.setStatus(1);
			status.setMsg("getNonLdap: username: " + userName + " not valid in account: " + userAccountId);
			return Long.MIN_VALUE;
		}

		UserIdRow uidRow = userHelper.fetchUserIdRow(userAccountId, unRow.getUid(), status);
		if (status.getStatus() != 0) {
			return Long.MIN_VALUE;
		}
		
		if (uidRow.isDeleteInProgress()) {
			status.setStatus(1);
			status.setMsg("getNonLdap: username: " + userName + " under deletion in account: " + userAccountId);
			return Long.MIN_VALUE;
		}
		
		return uidRow.getUid();
	}
	
	/**
	 * Ensures toAccountId has an id row for a user of another account. An existing row is returned
	 * as is unless it is being deleted (2), and status 2 leads to writing a minimal row from the
	 * uid and name. Other fetch errors and failed puts return null without retrying, only
	 * exceptions retry, and pending transactions are not waited on.
	 */
	private UserIdRow insertCrossAccountUidEntry(int toAccountId, String userName, long userId, S3Status status) {
		status.resetStatus();
		
		String tableName = userHelper.toStringUserIdTable(toAccountId);
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					UserIdRow uidRow = userHelper.fetchUserIdRow(toAccountId, userId, status);
					if (status.getStatus() == 0) {
						if (uidRow.isDeleteInProgress()) {
							status.setStatus(2);
							status.setMsg("insertCrossAccountUid:  uid: " + userId + " under deletion");
							return null;
						}
						return uidRow;
					} else if (status.getStatus() == 2) {
						status.resetStatus();
						uidRow = UserHelper.getUidRowForCrossAccount(userId, userName);
						userHelper.putUserIdRow(toAccountId, uidRow, status);
						if (status.getStatus() != 0) {
							return null;
						}
						return uidRow;
					} else {
						return null;
					}
				} catch (Exception e) {
					LOG.debug("Exception {} while adding inserCrossAccountUid txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}

	
	/**
	 * Resolves group names to ids before changing membership. The maps are keyed by group id with
	 * the name as value, so failed ids can later be reported by name.
	 */
	private UserIdRow modifyUserGroups(int toAccountId, String userName, Set<String> addGroupNames, Set<String> removeGroupNames,
										Set<String> outFailedAddGroups, Set<String> outFailedRemoveGroups, S3Status status) {
		status.resetStatus();
		
		Map<Long, String> addGroupIdMap = new HashMap<Long, String>();
		Map<Long, String> removeGroupIdMap = new HashMap<Long, String> ();

		//We need To perform error harvesting on groups
		// i.e. We can not fail the complete req, if one of the grp fails
		// return the list of groups that fail
		fetchGroupIdFromName(toAccountId, addGroupNames, addGroupIdMap, outFailedAddGroups);
		fetchGroupIdFromName(toAccountId, removeGroupNames, removeGroupIdMap, outFailedRemoveGroups);
		
		return modifyUserGroups(toAccountId, userName, addGroupIdMap, removeGroupIdMap, false, 
									outFailedAddGroups, outFailedRemoveGroups, status);
	}

	/**
	 * Passes null maps and the deleteAllGroups flag; the next overload fills in the group list
	 * from the user's own row.
	 */
	private UserIdRow deleteAllGroupsOfUser(int accountId, String userName, 
					Set<String> outFailedAddGroups, Set<String> outFailedRemoveGroups, S3Status status) {
		return modifyUserGroups(accountId, userName, null, null, true,
				outFailedAddGroups, outFailedRemoveGroups, status);
	}

	/**
	 * Validates the request, reads the user's name and id rows without the lock and, for
	 * deleteAllGroups, turns the stored group ids into a removal map. LDAP accounts are refused
	 * with 22, so group membership there is left to refreshLdapUserInfo.
	 */
	private UserIdRow modifyUserGroups(int accountId, String userName, Map<Long, String> addGroups, Map<Long, String> removeGroups,
			boolean deleteAllGroups, Set<String> outFailedAddGroups, Set<String> outFailedRemoveGroups, S3Status status) {
	
		// Null maps become empty so the checks below and the next overload can call isEmpty and
		// values() on them.
		if (addGroups == null) {
			addGroups = new HashMap<Long, String> ();	
		}	
		if (removeGroups == null) {
			removeGroups = new HashMap<Long, String> ();
		}

		// basic validation..
		if (deleteAllGroups && (!addGroups.isEmpty() || !removeGroups.isEmpty())) {
			String msg = "modifyUserGroups: failed for user: " + userName + "deleteAllGroups, along with individual group operation not supported";
			status.setStatus(22);
			status.setMsg(msg);
			LOG.error(msg);
			return null;
		}

		if (accountMgr.isLDAPAccount(accountId)) {
			String msg = "modifyUserGroups: user: " + userName + " not allowed for ldap account";
			status.setStatus(22);
			status.setMsg(msg);
			LOG.error(msg);
			return null;
		}

		UserNameRow unRow = userHelper.fetchUserNameRow(accountId, userName, status);
		if (status.getStatus() != 0) {
			LOG.error("modifyUser: Fetch UserName failed: {}", status.getStatus());
			return null;
		}

		if (!(unRow.isValid())) {
			status.setStatus(2);
			status.setMsg("modifyUser: Username: " + userName + " not valid");
			return null;
		}

		long uid = unRow.getUid();
		// Read without the lock only for validation and the current group list; updateGroupTxn
		// fetches the row again under the lock before writing.
		UserIdRow uidRow = userHelper.fetchUserIdRow(accountId, uid, status);
		if ((status.getStatus() == 2) ||
			(status.getStatus() == 0 && uidRow.isDeleteInProgress())) {
			status.setStatus(2);
			status.setMsg("Modify group: uid: " + uid + " doesn't exist");
			return null;
		}
			
		if (status.getStatus() != 0) {
			LOG.debug("modifyGroups: fetch UserId for User: {} uid: {} got error {}, trying", 
									uid, status.getStatus());
			return null;
		}

		if (deleteAllGroups) {
			// resolve the user's groupIds into group names, so that removal
			// goes through the same path as a named group removal
			Map<Long, String> removeGroupIdMap = new HashMap<Long, String> ();
			Set<Long> groupIds = new HashSet<Long>(uidRow.getGroups());
			Set<Long> failedGroupIds = new HashSet<Long>();
			fetchGroupNameFromId(accountId, groupIds, removeGroupIdMap, failedGroupIds);
			// Unlike named removals, which collect failures and go on, a single unresolved group
			// id fails the whole delete-all with status 1 and nothing is changed.
			if (!failedGroupIds.isEmpty()) {
				status.setStatus(1);
				status.setMsg("Modify group: delete All group failed for user: " + userName + " since groupIds: " + failedGroupIds + " couldn't be resolved");
				return null;
			}
			removeGroups = removeGroupIdMap;
		}
		
		return modifyUserGroups(accountId, uidRow, addGroups, removeGroups, 
							outFailedAddGroups, outFailedRemoveGroups, status);
	}
	
	
	/**
	 * Checks for overlap between the add and remove sets, then records the change as a pending
	 * transaction. It applies the change through the group manager, maps failed group ids back to
	 * names in the output sets, and leaves a summary message in status.
	 */
	private UserIdRow modifyUserGroups(int toAccountId, UserIdRow uidRow, 
			Map<Long, String> addGroups, Map<Long, String> removeGroups,
			Set<String> outFailedAddGroups, Set<String> outFailedRemoveGroups, S3Status status) {
	
		status.resetStatus();

		String userName = uidRow.getUserName();
		Set<String> addGroupNames = new HashSet<String>(addGroups.values());
		Set<String> removeGroupNames = new HashSet<String>(removeGroups.values());

		// The overlap is checked by name. Adding {dev, ops} while removing {ops} leaves {ops} in
		// the intersection and gives 22.
		Set<String> intersection = new HashSet<String>(addGroupNames);
		intersection.retainAll(removeGroupNames);
		if (!intersection.isEmpty()) {
			String msg = "modifyUserGroups: user: " + userName + " " + 
												"overlapping add and remove group: " + intersection;
			status.setStatus(22);
			status.setMsg(msg);
			LOG.error(msg);
			return null;
		}

		// nothing resolved to a group; any failed groups are already
		// noted and reported in the message
		if (addGroups.isEmpty() && removeGroups.isEmpty()) {
			status.setStatus(0);
			String msg = "No groups to modify";
			if (!outFailedAddGroups.isEmpty() || !outFailedRemoveGroups.isEmpty()) {
				msg = "Group modify successful but failed";
				msg = failedModifyGroupString(msg, outFailedAddGroups, outFailedRemoveGroups);
			}
			status.setMsg(msg);
			return uidRow;
		}

		uidRow = updateGroupTxn(toAccountId, uidRow.getUid(), addGroups.keySet(), removeGroups.keySet(), status);
		if (status.getStatus() != 0) {
			LOG.error(status.getMsg());
			return null;
		}

		// When this TED event is enabled, it returns null with status 0 and leaves the pending
		// group transaction on the id row.
		if (S3Server.isTedEventEnabled(1611)) {
			return null;
		}
	
		Set<Long> failedAddGroupId = new HashSet<Long>();
		Set<Long> failedRemoveGroupId = new HashSet<Long>();
		uidRow = executeGroupModifyTxn(toAccountId, uidRow, addGroups.keySet(), removeGroups.keySet(), 
											failedAddGroupId, failedRemoveGroupId, status);
		if (status.getStatus() != 0) {
			return null;
		}

		for (long failedGid : failedAddGroupId) {
			outFailedAddGroups.add(addGroups.get(failedGid));
		}
		
		for (long failedGid : failedRemoveGroupId) {
			outFailedRemoveGroups.add(removeGroups.get(failedGid));
		}
			
		status.setStatus(0);
		// failedModifyGroupString returns "" when nothing failed, so a fully successful change
		// ends with an empty message.
		status.setMsg(failedModifyGroupString("Group modify successful but failed", outFailedAddGroups, outFailedRemoveGroups));

		return uidRow;
	}
	
	/**
	 * The group manager's membership records are updated first, then the id row is confirmed with
	 * only the changes that succeeded, then the account's group version is bumped.
	 */
	UserIdRow executeGroupModifyTxn(int toAccountId, UserIdRow uidRow, Set<Long> addGroups, Set<Long> removeGroups, 
																Set<Long> failedAdd, Set<Long> failedRemove, S3Status status) {

		updateGroups(uidRow.getUid(), addGroups, removeGroups, failedAdd, failedRemove, status);
		if (status.getStatus() != 0) {
			return null;
		}
		
		uidRow = groupModifyConfirm(toAccountId, uidRow, failedAdd, failedRemove, status);
		if (status.getStatus() != 0) {
			return null;
		}
		
		userHelper.updateUserGroupVersion(toAccountId, status);
		if (status.getStatus() != 0) {
			return null;
		}
		
		return uidRow;
	}
	
	/**
	 * Under the user-id table lock it writes a pending row holding the add and remove id sets,
	 * after waiting out any other pending transaction. Missing or deleting users give 2; other
	 * errors retry at once, and exceptions retry after two seconds.
	 */
	private UserIdRow updateGroupTxn(int toAccountId, long userId, Set<Long> addGroups, Set<Long> removeGroups, S3Status status) {
		status.resetStatus();
		String tableName = userHelper.toStringUserIdTable(toAccountId);
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					UserIdRow existingRow = userHelper.fetchUserIdRow(toAccountId, userId, status);
					if ((status.getStatus() == 2) ||
						(status.getStatus() == 0 && existingRow.isDeleteInProgress())) {
						status.setStatus(2);
						status.setMsg("updateGroups: uid: " + userId + " doesn't exist");
						return null;
					}
					
					if (status.getStatus() != 0) {
						LOG.debug("updateGroups: fetch UserId for uid: {} got error {}, trying again", 
										userId, status.getStatus());
						continue;
					}
					
					if (existingRow.isTxnInProgress()) {
						LOG.debug("updateGroups: uid: {} has another txn in progress", 
										userId);
						userHelper.addUserIdTableWaiter(toAccountId, userId);
						continue;
					}

					UserIdRow txnRow = UserHelper.getTxnUpdateGroup(existingRow, addGroups, removeGroups);
					userHelper.putUserIdRow(toAccountId, txnRow, status);
					if (status.getStatus() == 0) {
						return txnRow;
					}
					
					LOG.debug("updateGroups: put UserId for uid: {} got error {}, trying again", 
									userId, status.getStatus());
				} catch (Exception e) {
					LOG.debug("Exception {} while updateGroups txn to table: {} , retrying..", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}
	
	/**
	 * Each group is updated independently: a failure is recorded and status is reset, so this
	 * method always ends with status 0 and callers learn of failures only through failedAdd and
	 * failedRemove.
	 */
	private void updateGroups(long userId, Set<Long> addGroups, Set<Long> removeGroups, Set<Long> failedAdd, Set<Long> failedRemove, S3Status status) {
		status.resetStatus();
		
		for (long groupId : addGroups) {
			grpMgr.addUserToGroup(groupId, userId, status);
			if (status.getStatus() != 0) {
				failedAdd.add(groupId);
				status.resetStatus();
			}
		}
		
		for (long groupId : removeGroups) {
			grpMgr.removeUserFromGroup(groupId, userId, status);
			if (status.getStatus() != 0) {
				failedRemove.add(groupId);
				status.resetStatus();
			}
		}
	}
	
	/**
	 * The confirm applies only the changes that succeeded. If the pending transaction adds {10,
	 * 11, 12} and 11 failed, attemptedAdd becomes {10, 12}. The put is retried until it succeeds,
	 * and uid waiters are then woken.
	 */
	private UserIdRow groupModifyConfirm(int toAccountId, UserIdRow uidRow, Set<Long> failedAdd, Set<Long> failedRemove, S3Status status) {
		String tableName = userHelper.toStringUserNameTable(toAccountId);
		Set<Long> attemptedAdd = new HashSet<Long>(uidRow.getInProgressTxn().getAddGroupList());
		attemptedAdd.removeAll(failedAdd);
		
		Set<Long> attemptedRemove = new HashSet<Long>(uidRow.getInProgressTxn().getDelGroupList());
		attemptedRemove.removeAll(failedRemove);
		
		UserIdRow confirmRow = UserHelper.getRowUpdateGroupConfirm(uidRow, attemptedAdd, attemptedRemove);
		userHelper.lockUserIdTable(toAccountId);
		try {
			while (true) {
				try {
					userHelper.putUserIdRow(toAccountId, confirmRow, status);
					if (status.getStatus() == 0) {
						break;
					}
					LOG.debug("updateUserGroupConfirm: Table: {} uid: {} failed with {}", 
									tableName, confirmRow.getUid(), status.getStatus());
				} catch (Exception e) {
					LOG.info("Exception " + e + " while confirm group update txn to table: " + tableName + ", retrying..");
					S3ServerUtil.sleepForSeconds(2);
				}
			}
			
			userHelper.wakeUpAllUserIdTableWaiters(toAccountId, uidRow.getUid());
			
			return confirmRow;
		} finally {
			userHelper.unlockUserIdTable(toAccountId);
		}
	}
	
	/**
	 * Builds a message only when something failed. With ctx "Group modify successful but failed",
	 * failed adds {a} and no failed removes, the result is "Group modify successful but failed for
	 * add groups: [a]".
	 */
	private String failedModifyGroupString(String ctx, Set<String> failedAddGroups, Set<String> failedRemoveGroups) {
		if (failedAddGroups.isEmpty() && failedRemoveGroups.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder(ctx);

		if (!failedAddGroups.isEmpty() && !failedRemoveGroups.isEmpty()) {
			sb.append(" for add groups: ");
			sb.append(failedAddGroups);
			sb.append(" for remove groups: ");
			sb.append(failedRemoveGroups);
			return sb.toString();
		} else if (!failedAddGroups.isEmpty()) {
			sb.append(" for add groups: ");
			sb.append(failedAddGroups);
			return sb.toString();
		} else {
			sb.append(" for remove groups: ");
			sb.append(failedRemoveGroups);
			return sb.toString();
		}
	}

	/**
	 * Uses a local status, so the caller's status is never touched. A name counts as resolved only
	 * when its name row is found and valid and its id row is found and not being deleted; every
	 * other name goes to outFailedGroups.
	 */
	private void fetchGroupIdFromName(int accountId, Set<String> groups, Map<Long, String> outGroupIds, Set<String> outFailedGroups) {
		S3Status status = new S3Status();
		for (String groupName : groups) {
			CLDBS3ServerProto.CLDBS3GroupNameRow gnRow = grpMgr.fetchGroupNameRow(accountId, groupName, status);
			if (status.getStatus() == 0 && gnRow.getIsValid()) {
				CLDBS3ServerProto.CLDBS3GroupIdRow gidRow = grpMgr.fetchGroupIdRow(accountId, gnRow.getGroupId(), status);
				if (status.getStatus() != 0 || gidRow.getDeleteInProgress()) {
					outFailedGroups.add(groupName);
					status.resetStatus();
					continue;
				}
				outGroupIds.put(gidRow.getGroupId(), groupName);
			} else {
				outFailedGroups.add(groupName);
				status.resetStatus();
			}
		}
	}

	/**
	 * The reverse lookup, again with a local status. An id whose row is missing or being deleted
	 * goes to outFailedGroups, and the others map to the name stored in the id row.
	 */
	private void fetchGroupNameFromId(int accountId, Set<Long> groups, Map<Long, String> outGroupMap, Set<Long> outFailedGroups) {
		S3Status status = new S3Status();
		for (long groupId : groups) {
			CLDBS3ServerProto.CLDBS3GroupIdRow gidRow = grpMgr.fetchGroupIdRow(accountId, groupId, status);
			if (status.getStatus() != 0 || gidRow.getDeleteInProgress()) {
				outFailedGroups.add(groupId);
				status.resetStatus();
				continue;
			}
			outGroupMap.put(gidRow.getGroupId(), gidRow.getGInfo().getName());
		}
	}
	
	/**
	 * Removes a user in two phases: addUserRemoveTxn checks preconditions and marks the id row,
	 * then executeUserRemoveTxn deletes both rows and updates the counters.
	 */
	public CLDBS3ServerProto.S3RemoveUserResponse removeUser(RpcCallContext c, CLDBS3ServerProto.S3RemoveUserRequest req) {
		CLDBS3ServerProto.S3RemoveUserResponse.Builder respB = CLDBS3ServerProto.S3RemoveUserResponse.newBuilder();

		S3Status status = new S3Status();
		
		String domainName = req.getDomainName();
		String accountName = req.getAccountName();
		String userName = req.getUserName();

		Security.CredentialsMsg creds = S3Server.getUserCreds(c, (req.hasCreds() ? req.getCreds() : null));
		S3Server.addAuditRecord(creds, AuditRecord.Op.s3RemoveUser, domainName + "." + accountName + "." + userName);

		int accountId = accountMgr.getAccountId(domainName, accountName);
		if (accountId < 0) {
			String msg = "Invalid account for user remove, group: " + userName + 
				" Account: " + accountMgr.getAccountFqn(domainName, accountName);
			respB.setErrString(msg);
			respB.setStatus(22);
			return respB.build();
		}
			
		UserIdRow uidRow = addUserRemoveTxn(accountId, userName, status);
		if (status.getStatus() != 0) { 
			respB.setErrString(status.getMsg());
			respB.setStatus(status.getStatus());
			return respB.build();
		}

		// When this TED event is enabled, the response is 95 and the id row stays marked for
		// removal.
		if (S3Server.isTedEventEnabled(1612)) {
			respB.setStatus(95);
			return respB.build();
		}
			
		executeUserRemoveTxn(accountId, uidRow, status);
		if (status.getStatus() != 0) {
			respB.setErrString(status.getMsg());
			respB.setStatus(status.getStatus());
			return respB.build();
		}
		respB.setStatus(0);
		LOG.info("User remove {} is successful, {}", uidRow);
		return respB.build();
	}
	
	/**
	 * Lists the user's permanent keys and deletes each through handlePermanentKeyDelete. It
	 * returns at the first key whose delete fails, so later keys are left in place and status
	 * keeps that failure.
	 */
	public void deleteUserAccessKeys(String userName, int accountId, S3Status status) {
		List<String> accessKeys = getUserAccessKeys(userName, accountId, status);

		if (status.getStatus() != 0) {
			LOG.debug("deleteUserAccessKeys: failed to fetch access keys for {}:{}. {}", userName, accountId, status.getStatus());
			return;
		}

		LOG.error("deleteUserAccessKeys: found {} accesskeys", accessKeys.size());

		for(String accessKey : accessKeys) {
			handlePermanentKeyDelete(accessKey, status);
			if (status.getStatus() != 0) {
				LOG.error("deleteUserAccessKeys: unable to delete accessKey for user {}: accessKey{} reason:{}. Ignoring failure and moving on.", userName, accessKey, status.getMsg());
				return;
			}
		}
	}

	/**
	 * Returns the access keys held on the user's id row, or null with a non-zero status. A name
	 * row that exists but is not valid gives 2.
	 */
	private List<String> getUserAccessKeys(String userName, int accountId, S3Status status) {
		UserNameRow unRow = userHelper.fetchUserNameRow(accountId, userName, status);

		if ((status.getStatus() == 0) && unRow.isValid()) {
			UserIdRow uidRow = userHelper.fetchUserIdRow(accountId, unRow.getUid(), status);
			return status.getStatus() == 0?uidRow.getAccessKeys():null;
		}

		if (unRow != null && !(unRow.isValid())) {
			status.setStatus(2);
			status.setMsg("User: " + userName + " not valid");
		}
		LOG.error("getUserAccessKeys: Fetch UserName failed for user {}: {}", userName, status.getStatus());
		return null;
	}

	/**
	 * Non-RPC removal of a user that uses the same two phases as removeUser. An unknown account is
	 * only logged, and status is not set.
	 */
	public void deleteUser(String userName, String accountName, String domainName, S3Status status) {
		int accountId = accountMgr.getAccountId(domainName, accountName);
		if (accountId < 0) {
			LOG.error("deleteUser: Invalid account for user: " + userName + 
				" Account: " + accountMgr.getAccountFqn(domainName, accountName));
			return;
		}

		UserIdRow uidRow = addUserRemoveTxn(accountId, userName, status);
		if (status.getStatus() != 0) {
			LOG.error("deleteUser: failed to add userRemoveTxn for user: " + userName + ", msg: " + status.getMsg());
			return;
		}

		executeUserRemoveTxn(accountId, uidRow, status);
	}

	/**
	 * Marks a user's id row for removal under the user-id table lock, waiting while another
	 * transaction or a delete is pending. Any fetch error, including 2, returns null. A user with
	 * policies or access keys attached is refused with 95, as is a non-LDAP user with groups.
	 */
	private UserIdRow addUserRemoveTxn(int accountId, String userName, S3Status status) {
		UserNameRow unRow = userHelper.fetchUserNameRow(accountId, userName, status);
		if ((status.getStatus() != 0) || !(unRow.isValid())) {
			if (unRow != null && !(unRow.isValid())) {
				status.setStatus(2);
				status.setMsg("User: " + userName + " not valid");
			}
			LOG.error("addUserRemoveTxn: Fetch UserName failed: {}", status.getStatus());
			return null;
		}

		long userId = unRow.getUid();
		String tableName = userHelper.toStringUserIdTable(accountId);

		userHelper.lockUserIdTable(accountId);
		try {
			while (true) {
				try {
					UserIdRow uidRow = userHelper.fetchUserIdRow(accountId, userId, status);
					if (status.getStatus() != 0) {
						return null;
					}

					if (uidRow.isTxnInProgress() || uidRow.isDeleteInProgress()) {
						userHelper.addUserIdTableWaiter(accountId, userId);
						continue;
					}

					if (!(uidRow.getPolicies().isEmpty()) || !(uidRow.getAccessKeys().isEmpty())) {
						status.setStatus(95);
						status.setMsg("User: " + userName + " remove failed, it has policy/key attached");
						LOG.debug("addUserRemoveTxn: User: " + userName + " remove failed, " +
							"it has policy/key attached, num policies:" +
							uidRow.getPolicies().size() + ", num keys:" +
							uidRow.getAccessKeys().size());
						return null;
					}
		
					// LDAP users may still carry groups; those come from the directory and do not
					// block removal.
					if (!(accountMgr.isLDAPAccount(accountId)) && !(uidRow.getGroups().isEmpty())) {
						status.setStatus(95);
						status.setMsg("Non-ldap User: " + userName + " remove failed, user has groups attached");
						return null;
					}

					UserIdRow txnRow = UserHelper.getUidRowForUserRemoveTxn(uidRow);
					// The put's status is not checked here; the row is returned together with that
					// status, and the caller's status check decides whether to go on.
					userHelper.putUserIdRow(accountId, txnRow, status);

					return txnRow;
				} catch (Exception e) {
					LOG.debug("Exception {} while remove user entry from table {}", e, tableName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(accountId);
		}
	}

	/**
	 * Deletes the name row first, then the id row, each under its own table lock. It then drops
	 * the name from the user cache, decrements the account's user count and bumps the user
	 * version. A failed delete returns early with its status, and only exceptions retry.
	 */
	void executeUserRemoveTxn(int accountId, UserIdRow uidRow, S3Status status) {

		String tableName = userHelper.toStringUserNameTable(accountId);
		String userName = uidRow.getUserName();

		userHelper.lockUserNameTable(accountId);
		try {
			while (true) {
				try {
					userHelper.deleteUserNameRow(accountId, userName, status);
					if (status.getStatus() != 0) {
						return;
					}
					break;
				} catch (Exception e) {
					LOG.debug("Exception {} while removing user name table entry from table {} policy: {}", e, tableName, userName);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserNameTable(accountId);
		}

		tableName = userHelper.toStringUserIdTable(accountId);
		long userId = uidRow.getUid();
		userHelper.lockUserIdTable(accountId);
		try {
			while (true) {
				try {
					// The name row is already gone at this point, so a failure here leaves an id
					// row with no matching name.
					userHelper.deleteUserIdRow(accountId, userId, status);
					if (status.getStatus() != 0) {
						return;
					}
					userHelper.removeFromUserCache(accountId, userName);
					break;
				} catch (Exception e) {
					LOG.debug("Exception {} while removing user id table entry from table {} group: {}", e, tableName, userId);
					S3ServerUtil.sleepForSeconds(2);
				}
			}
		} finally {
			userHelper.unlockUserIdTable(accountId);
		}

		// Reached only when both deletes succeeded, so the count drops once per removed user.
		accountMgr.decUserCount(accountId);

		userHelper.updateUserVersion(accountId, status);
	}

	/**
	 * Resolves the name to a uid, treating an invalid name row as 2, and then reads the id row
	 * through the uid overload.
	 */
	public CLDBS3ServerProto.CLDBS3UserIdRow getUserInfo(int accountId, String userName, S3Status status) {
		UserNameRow unRow = userHelper.fetchUserNameRow(accountId, userName, status);
		if (status.getStatus() != 0) {
			LOG.error("Fetch UserName failed: {}", status.getStatus());
			return null;
		}

		if (!(unRow.isValid())) {
			status.setStatus(2);
			status.setMsg("Username: " + userName + " not valid");
			return null;
		}
	
		long uid = unRow.getUid();
		return getUserInfo(accountId, uid, status);	
	}

	/**
	 * Returns the stored proto of the user-id row; a row being deleted is reported as 2 rather
	 * than returned.
	 */
	public CLDBS3ServerProto.CLDBS3UserIdRow getUserInfo(int accountId, long uid, S3Status status) {
		UserIdRow uidRow = userHelper.fetchUserIdRow(accountId, uid, status);
		if (status.getStatus() != 0) {
			LOG.debug("getUserInfo: fetch UserId for uid: {} got error {}", uid, status.getStatus());
			return null;
		}

		if (uidRow.isDeleteInProgress()) {
			status.setStatus(2);
			status.setMsg("getUserInfo: uid: " + uid + " doesn't exist");
			return null;
		}

		return uidRow.getOnDiskRow();
	}

	/**
	 * The LDAP name lookup for a uid is delegated to UserHelper.
	 */
	public String getLdapUserName(int uid, S3Status status) {
		return userHelper.getLdapUserName(uid, status);
	}

	/**
	 * Audits the request, resolves the name row and then the id row, and returns the permanent
	 * access keys from the stored proto. An invalid name row or a row being deleted gives 2.
	 */
	public CLDBS3ServerProto.S3ListKeyResponse listUserAccessKeys(Security.CredentialsMsg creds, String domainName, String accountName, String userName, S3Status status) {
		status.resetStatus();
		S3Server.addAuditRecord(creds, AuditRecord.Op.s3ListKey, domainName + "." + accountName + "." + userName);
		CLDBS3ServerProto.S3ListKeyResponse.Builder resp= CLDBS3ServerProto.S3ListKeyResponse.newBuilder();

		int accountId = accountMgr.getAccountId(domainName, accountName);
		UserNameRow unRow = userHelper.fetchUserNameRow(accountId, userName, status);
		if (status.getStatus() != 0) {
			LOG.debug("s3ListKeys failed: {}", status.getMsg());
			return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
		}

		if (!(unRow.isValid())) {
			LOG.debug("s3ListKeys failed: row in userName table is invalid");
			return resp.setStatus(2)
				.setErrString("Invalid row fetched for user ").build();
		}
	
		UserIdRow uidRow = userHelper.fetchUserIdRow(accountId, unRow.getUid(), status);
		if (status.getStatus() != 0) {
			LOG.debug("s3ListKeys failed: {}", status.getMsg());
			return resp.setStatus(status.getStatus()).setErrString(status.getMsg()).build();
		}

		if (uidRow.isDeleteInProgress()) {
			String msg = "s3ListKeys failed: username: " + userName + " under deletion in account: " + accountId;
			LOG.debug(msg);
			return resp.setStatus(2).setErrString(msg).build();
		}
		
		List<String> accessKeys = uidRow.getOnDiskRow().getUInfo().getAccessKeysList();
		CLDBS3ServerProto.S3AccessKeyInfo aKeyInfo = 
				CLDBS3ServerProto.S3AccessKeyInfo.newBuilder()
								.setUsername(userName)
								.addAllAccessKeys(accessKeys)
								.build();
			
		// Status here is the one left by the successful id-row fetch.
		return resp.setStatus(status.getStatus()).addKeyInfos(aKeyInfo).build();
	}

	/**
	 * Any exception from UserHelper is caught and logged without its details; status keeps
	 * whatever UserHelper set before it threw.
	 */
	public void purgeAllUserPermKeys(int accountId, S3Status status){

	        try {
	            userHelper.purgeAllUserPermKeys(accountId, status);
		} catch (Exception e) {
	            LOG.error("Exception purging user perm keys");
		}
	}
}
