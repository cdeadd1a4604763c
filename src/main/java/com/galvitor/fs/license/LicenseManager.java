/*
 * Keeps the cluster's licenses in memory, verifies new ones against certificates built into the
 * class and stored revocation lists, saves them through the Table store, and answers feature and
 * node-count questions from registering servers. init builds the singleton or reuses it, then
 * initialize loads or creates the cluster key, loads stored licenses into the licenses map,
 * imports license files when only base licenses exist, and builds licensedFeatures from the active
 * licenses. Later changes go through addLicense, removeLicense, checkLicenseExpiry and
 * checkForLicenseActivation, and each of them rebuilds licensedFeatures with populateAllFeatures.
 * Only the add, remove and expiry paths also call notifyListeners. Registration checks such as
 * isNodeLicensed and isNFSLicensed only read licensedFeatures, and they append a shutdown command
 * to the response when they refuse a server.
 */
package com.galvitor.fs.license;

import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.FileServerWork;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.PosixClientType;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.Topology;
import org.apache.hadoop.util.Shell.ShellCommandExecutor;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.License.AddCRLRequest;
import com.galvitor.fs.proto.License.AddCRLResponse;
import com.galvitor.fs.proto.License.Capability;
import com.galvitor.fs.proto.License.ClusterKey;
import com.galvitor.fs.proto.License.Enforcement;
import com.galvitor.fs.proto.License.Feature;
import com.galvitor.fs.proto.License.LicenseInfo;
import com.galvitor.fs.proto.License.LicenseType;
import com.galvitor.fs.proto.License.Permission;
import com.galvitor.fs.proto.License.RemoveLicenseRequest;
import com.galvitor.fs.proto.License.RemoveLicenseResponse;
import com.galvitor.fs.proto.License.ShowCRLRequest;
import com.galvitor.fs.proto.License.ShowCRLResponse;
import com.galvitor.fs.proto.License.ShowLicenseRequest;
import com.galvitor.fs.proto.License.ShowLicenseResponse;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.security.SecurityConf;
import com.galvitor.util.MapRFSUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManager {
	/**
	 * Both base license files are resolved under installDir and imported by initialize. The first
	 * is imported only when no non-base license is loaded, while the POSIX-client one is imported
	 * on every successful initialize.
	 */
	private static final String BaseLicenseFile = "/conf/BaseLicense.txt";
	private static final String BaseLicensePosixClient = "/conf/BaseLicensePosixClient.txt";
	/**
	 * Relative path of a file that holds a cluster id to reuse when no cluster key is stored yet.
	 * clusterIdFileExist accepts it only if it is a regular file.
	 */
	private static final String ClusterIdFile = "/conf/clusterid/";
	/**
	 * Issuer certificate files handed to LicenseUtil.parseMessage: the first for SHA1-signed
	 * license blocks, the second for SHA256-signed ones.
	 */
	private static final String LicIssuerCert = "/conf/MapRLicenseIssuerCert.der";
	private static final String LicIssuerCert256 = "/conf/MapRLicenseIssuerCert256.pem";
	/**
	 * Directory in the cluster file system that holds the text of every non-base license added at
	 * run time, one file per license hash as built by getLicenseFilePath.
	 */
	private static final String LicenseStoreDir = "/var/mapr/cluster";
	/**
	 * Odd multiplier applied to the random value in generateClusterId. The product wraps on
	 * overflow.
	 */
	private static final long ClusterHash = 164301947L;
	/**
	 * Clock slack in milliseconds. initialize treats the clock as rolled back only when now is
	 * more than 86,400,000 ms before the stored last start time.
	 */
	private static final long MaxDriftAllowed = 24L*60L*60L*1000L; //24 hours
        /**
         * Milliseconds. In canStartCLDB, a changed host id seen less than one hour after the
         * stored last-seen time is logged as a failover.
         */
        private static final int MinFailOverForCLDBHA =  60 * 60 * 1000;  //1 hour
	private static final Logger LOG = LogManager.getLogger(LicenseManager.class);
	private String clusterIDStr;
	private final Table tableStore;
	/**
	 * Licenses in memory, keyed by license hash, each paired with its activation flag.
	 * ConcurrentHashMap lets the periodic checks and request handlers iterate while entries are
	 * put or removed, and its values view supports iterator removal as used by checkLicenses.
	 */
	private final Map<String, LicenseInfoInMemory> licenses = new ConcurrentHashMap<String, LicenseInfoInMemory>();
  /**
   * CA certificates parsed from the byte arrays in getMapRCACerts. caCert verifies SHA1 licenses
   * and revocation lists, caCert256 verifies revocation lists only, and caCertChain256 verifies
   * SHA256 licenses. Any of them is null if parsing failed.
   */
  private final X509Certificate caCert;
  private final X509Certificate caCert256;
  private final X509Certificate caCertChain256;
	private final CLDBConfiguration conf;
	private final File installDir;
	private final File issuerCert;
	private final File issuerCert256;
	/**
	 * Milliseconds between expiry scans. numTicks adds up the interval passed to each
	 * checkLicenseExpiry call until it reaches this value. For example, a caller passing 1000 runs
	 * the scan on every 600th call.
	 */
	private static final int LicenseCheckInterval = 600*1000;  //10 minutes - ms
	private int numTicks = 0;
	/**
	 * Same scheme for checkForLicenseActivation, with activationTimer as the accumulator.
	 */
	private static final int LicenseActivationCheckInterval= 600*1000;  //10 minutes - ms
	private int activationTimer = 0;

	/**
	 * Best FeatureInfo for each feature across the active, valid licenses. populateAllFeatures
	 * builds a new map and swaps the reference, and checkLicenseExpiry removes expired entries
	 * from the current map in place.
	 */
	private Map<Feature, FeatureInfo> licensedFeatures = new ConcurrentSkipListMap<Feature, FeatureInfo>();
	/**
	 * Listeners that notifyListeners calls after a license is added, removed or expires. It is a
	 * plain HashSet, so the call order is unspecified.
	 */
	private final HashSet<LicenseListener> licListeners;

	/**
	 * Set only by init, and only when initialize returns 0. A failed init resets it to null, even
	 * if an earlier init succeeded.
	 */
	private static LicenseManager instance = null;
	/**
	 * Chosen once by createValidator. It names the license file to import, decides whether a
	 * stored license still applies, and checks that a license matches this cluster.
	 */
	private LicenseValidator licValidator = null;
	/**
	 * Value of the cldb.cloud.environment property that selects EmrLicenseValidatorImpl when no
	 * extended validator can be loaded.
	 */
	private static final String AmazonEmrCluster = "amazon-emr";
	// latest of the licenses that are not active, picked by expiration date
	private License.LicenseInfo latestExpiredLicense = null;

	/**
	 * conf has to be assigned before createValidator, because the validator choice reads a
	 * property from it and the chosen validator is initialised with it. The licenses map is still
	 * empty here, so setLatestExpiredLicense finds nothing. latestExpiredLicense is filled later
	 * by removeLicFromMap or removeLicense.
	 */
	private LicenseManager(Table tStore, CLDBConfiguration c) {
		conf = c;
		tableStore = tStore;
		caCert = getMapRCACert();
		caCert256 = getMapRCACert256();
		caCertChain256 = getMapRCACertChain256();
		licListeners = new HashSet<LicenseListener>();
		installDir = new File(conf.getMapRInstallDir());
	  issuerCert = new File(installDir, LicIssuerCert);
	  issuerCert256 = new File(installDir, LicIssuerCert256);
		createValidator();
		setLatestExpiredLicense();
	}

	/**
	 * Scans the licenses that are not active yet, meaning their start date has not been reached,
	 * and keeps the one with the largest expiration date. Active licenses are skipped. A later
	 * license replaces the current pick only when it expires strictly later, so on a tie the first
	 * one met in hash-map order wins.
	 */
	private void setLatestExpiredLicense() {
		LOG.info("setLatestExpiredLicense if any available");
		LicenseInfoInMemory lInfoInMemory = null;
		License.LicenseInfo lInfo = null;
		for (Iterator<LicenseInfoInMemory> it = licenses.values().iterator(); it.hasNext(); ) {
			lInfoInMemory = it.next();
			lInfo = lInfoInMemory.getLicenseInfo();
			if (lInfoInMemory.isActive() == false) {
				LOG.info("license not ready/active, skipping its feature to be populated, license id: " + lInfo.getHash() + ", start date:" + lInfo.getStartDate() );
			} else {
				// skip active ones
				continue;
			}
			// The first inactive license seeds the comparison.
			if (latestExpiredLicense == null) {
				latestExpiredLicense = lInfo;
				continue;
			}
			// update latest expired license
			if (latestExpiredLicense.getExpirationdate() < lInfo.getExpirationdate()) {
				latestExpiredLicense = lInfo;
			}
		} // for
		if (latestExpiredLicense != null) {
			LOG.info("latestExpiredLicense: " + latestExpiredLicense);
		}
	}	

	/**
	 * Returns null when no inactive or removed license has been recorded.
	 */
	public LicenseInfo getLatestExpiredLicense() {
		return latestExpiredLicense;
	}

	/*
	 * Standalone utility to check validity of a MapR license, given the
	 * license file and the SHA256 and SHA1 issuer certificate files.
	 */
	public static void main(String args[]) {
		if (args.length < 3) {
			System.out.println("Usage: LicenseManager <lic_file> <cert_256_file> <cert_file>");
			return;
		}
		File LICENSE_FILE = new File(args[0]);
		File CERT256_FILE = new File(args[1]);
		File CERT_FILE = new File(args[2]);

		System.out.println("License validity: " + isValid(LICENSE_FILE, CERT256_FILE, CERT_FILE));
	}

	/**
	 * Static check that only verifies a license file's signature and stores nothing. It reads the
	 * file as UTF-8, picks the SHA256 or SHA1 block and passes it to LicenseUtil.parseMessage with
	 * an empty revocation list. Any failure to read, parse or verify gives false. Unlike
	 * addLicenseFromFile, it has no FIPS check, so SHA1 licenses are still checked.
	 */
	private static boolean isValid(final File lic,
                                 final File issuerCert256,
                                 final File issuerCert) {
		int begin = 0;
		int end_sha = 0;
		boolean useSHA256 = false;

		int status = 0;
		StringBuilder data = new StringBuilder();
		StringBuilder sign = new StringBuilder();

		if (LOG.isInfoEnabled()) {
			LOG.info("isValid: " + lic.getName());
		}

		// read the file
		FileInputStream fis = null;
		String license = "";
		try {
			fis = new FileInputStream(lic);
			byte[] b = LicenseUtil.readFully(fis);
			license = new String(b, "UTF-8");
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("isValid: Failed parsing license file: " + lic, e);
			}
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

		// look for the sha-256 signature
		int sha1licBegin = license.indexOf("-----BEGIN SIGNED MESSAGE-----");
		// The second marker search starts one past the first marker. A file with two signed blocks
		// therefore has the second block treated as SHA256. Example: markers at 0 and 812 give
		// begin 812 and SHA256. With no marker at all, both searches return -1, so the SHA1 branch
		// runs with begin -1.
		int sha256licBegin = license.indexOf("-----BEGIN SIGNED MESSAGE-----", sha1licBegin + 1);
		File iCert = null;
		X509Certificate caCertToUse = null;
		if (sha256licBegin > 0) {
			if (LOG.isInfoEnabled()) {
				LOG.info("isValidLicense: using SHA256");
			}
			iCert = issuerCert256;
			useSHA256 = true;
			begin = sha256licBegin;
		} else {
			System.out.println("addLicense: using SHA1");
			if (LOG.isInfoEnabled()) {
				LOG.info("isValid: using SHA1");
			}
			iCert = issuerCert;
			begin = sha1licBegin;
		}
		StringBuilder sb = new StringBuilder();

		// parseLicense fills data with the signed text and sign with the signature of the block
		// that starts at begin. A negative result means that block could not be parsed. The begin
		// == 0 test below only picks the log message, since a SHA1 block at the start of the file
		// has begin 0.
		end_sha = LicenseUtil.parseLicense(license, data, sign, sb, begin);
		if (end_sha < 0) {
			if (LOG.isErrorEnabled()) {
				if (begin == 0) {
					LOG.error("isValid: could not parse the SHA1 portion of the license file");
				} else {
					LOG.error("isValid: could not parse the SHA256 portion of the license file");
				}
			}
			return false;
		}
		String dataStr = data.toString();
		String signStr = sign.toString();

		// now validate
		if (useSHA256) {
			// SHA256 licenses are verified against the chain certificate and SHA1 licenses against
			// the older CA. Both are re-parsed from the byte arrays on each call, because this
			// method is static.
			caCertToUse = getMapRCACertChain256();
		} else {
			caCertToUse = getMapRCACert();
		}

		ArrayList<String> crls = new ArrayList<String>();
		StringBuilder errMsg = new StringBuilder();

		// A null result means the parse or the signature check failed. The crls list is still
		// empty when passed here.
		License.LicenseInfo info = LicenseUtil.parseMessage(caCertToUse, dataStr, signStr, errMsg, iCert, crls, useSHA256, true);

		if (info == null) {
			String err = " Could not parse license/validation failed - algorithm: " + (useSHA256 ? "SHA256" : "SHA1");

			if (LOG.isWarnEnabled()) {
				LOG.warn(err);
			}
			return false;
		}

		return true;
	}

	/**
	 * Tries to load an extended validator class by name. Any exception, such as a missing class, a
	 * wrong type or a failed instantiation, falls back to the EMR validator when the cloud
	 * property matches AmazonEmrCluster, and to LicenseValidatorImpl otherwise. The early return
	 * keeps an existing validator. Whichever validator is chosen then gets init(conf).
	 */
	private void createValidator() {
		if (licValidator != null)
			return;

		// loads class reflectively
		try {
			Class<? extends LicenseValidator> licV = Class.forName("com.galvitor.fs.license.ext.ExtendedValidatorImpl")
					.asSubclass(LicenseValidator.class);
			licValidator = licV.newInstance();

			if (LOG.isInfoEnabled()) {
				LOG.info("using extended validator");
			}
		} catch (Exception e) {
			String cloudName = "default";

			if (AmazonEmrCluster.equals(conf.getProperty("cldb.cloud.environment"))) {
				cloudName = "Amazon EMR";
				licValidator = new EmrLicenseValidatorImpl();
	    } else {
				licValidator = new LicenseValidatorImpl();
			}

			if (LOG.isInfoEnabled()) {
				LOG.info("using " + cloudName + " license validator");
			}
		}
		licValidator.init(conf);
	}
	
	/**
	 * Returns 0 on success, 30 when no cluster key is stored and create is false, 22 when a time
	 * rollback is enforced, or the failure status of the validator-named license import. Order:
	 * load or create the cluster key, load stored licenses, import files if needed, check for
	 * rollback, drop inapplicable licenses, rebuild features, compute the host id, and save the
	 * key only when create is true.
	 */
	private int initialize(boolean create) {
		long now = System.currentTimeMillis();
		ClusterKey.Builder newBldr = null;
		long clusterID;
		boolean timeRolledBack;

		// On the 30 path nothing is loaded, and init leaves the instance null.
		ClusterKey ck = tableStore.getClusterKey(false);
		if (ck == null && ! create) {
			return 30;
		}
		// New cluster: reuse the id from the cluster id file if there is one, otherwise derive an
		// id from the current time. readClusterId returns 0 when the file cannot be read or
		// parsed.
		if (ck == null) {
			if (clusterIdFileExist()) {
				LOG.info("initialize: using existing clusterID");
				clusterID = readClusterId();
			} else {
				clusterID = generateClusterId(now);
			}
			newBldr = createClusterKey(null, clusterID, now);
			timeRolledBack = false;
		} else {
			// Rollback example: stored start 10,000,000,000 ms and now 9,900,000,000 ms. The
			// threshold is 10,000,000,000 − 86,400,000 = 9,913,600,000, and now is below it, so
			// timeRolledBack is true.
			long prevStart = ck.getLastStartTime();
			// allow for slop to take care of clock sync issues
			if (now < prevStart - MaxDriftAllowed) {
				timeRolledBack = true;
			} else {
				timeRolledBack = false;
			}
			clusterID = ck.getClusterID();
			newBldr = createClusterKey(ck, clusterID, now);
		}
		this.clusterIDStr = Long.toString(clusterID);

		// Replaces the in-memory licenses with the table's content. Each license's activation flag
		// comes from its start date at this moment.
		Map<String, License.LicenseInfo> newLicenses = tableStore.getLicenses(false);
		addLicensesToMemory(newLicenses);

		int status = 0;
		boolean getLicense = false;

		// A file import is needed when there are no licenses at all, or when every license is Base
		// or AdditionalFeaturesBase. A license without a type also counts as basic, because
		// hasLicType is false for it.
		if (licenses.size() == 0) {
			getLicense = true;
		} else {
			boolean onlyBasic = true;
			for (String key : licenses.keySet()) {
				License.LicenseInfo licenseInfo = getLicenseInfo(key);
				if (licenseInfo.hasLicType() && 
						!licenseInfo.getLicType().equals(LicenseType.Base) &&
						!licenseInfo.getLicType().equals(LicenseType.AdditionalFeaturesBase)) {
					onlyBasic = false;
				}
			} // for
			// only base licenses present: try to import one
			if (onlyBasic) {
				getLicense = true;
			}
		}
		// The validator may name a file to import, and it is imported only if it exists. The base
		// license file is imported only while status is still 0. Its result, such as 17 for a base
		// license already loaded from the table, is ignored.
		if (getLicense) {
			File lic = licValidator.getLicenseToImport();
			if (lic != null) {
				if (LOG.isDebugEnabled())
					LOG.debug("Checking for license from file " + lic.getName());
				if (lic.exists()) {
					if (LOG.isDebugEnabled())
						LOG.debug("Loading license from file " + lic.getName());
					status = addLicenseFromFile(lic);
				}
			}
			// import the base license, if no error so far
			lic = new File(installDir, BaseLicenseFile);
			if (status == 0) {
				addLicenseFromFile(lic);
			}
		}
		// import the Posix client license, if it exists
	  File lic = new File(installDir, BaseLicensePosixClient);
		// The POSIX-client base file is imported whether or not getLicense was set. If it is
		// missing, addLicenseFromFile returns 5, and that result is discarded.
		if (status == 0) {
		  addLicenseFromFile(lic);
	  }
		// checks for time rollback
		if (timeRolledBack) {
			// Rollback fails initialisation only when conf.getTimeRbe() is set and at least one
			// loaded license has an expiration date. ck is non-null here, because timeRolledBack
			// is true only on the existing-key branch.
			boolean enforce = conf.getTimeRbe();
			if (enforce) {
				if (hasLicenseWithExpiry()) {
					if (LOG.isErrorEnabled()) {
						LOG.error("Detected time rollback: prev start time="+ new Date(ck.getLastStartTime()) + ", curr time=" + new Date(now));
					}
					return 22;
				}
			}
		}

		// checkLicenses does nothing unless create is true. Licenses it rejects are dropped from
		// memory before features are built.
		checkLicenses(create);

		// Alarms for expired licenses are raised or cleared only on the create path.
		populateAllFeatures(now, create);

		// When the stored key has no uuid mask, getUniqueID picks a random directory mask and
		// records it in newBldr, so the key written below carries it.
		String uuid = getUniqueID(ck, newBldr);

		newBldr.setLastSeenTime(now);
		if (uuid != null)
			newBldr.setUuid(uuid);
		// only container creation case will update the cluster key
		if (create) {
      // Only the container-creation path writes the key. A failed write is logged and does not
      // change the returned status.
      ClusterKey newOne = newBldr.build();
			int ret = tableStore.setClusterKey(newOne);
			if (ret != 0) {
				if (LOG.isErrorEnabled()) {
					LOG.error("failed to setClusterId");
				}
			}
		}
		return status;
	}

	/**
	 * Read-only view that stays backed by the live key set, so later additions and removals show
	 * through.
	 */
	public Set<String> getLicenseIds() {
		return Collections.unmodifiableSet(licenses.keySet());
	}


	/**
	 * Returns 5 if the file cannot be read, 22 if the block cannot be parsed or is SHA1 while FIPS
	 * is on, and otherwise the private addLicense status. startingup is true, which skips the
	 * node-count check, and licenseFile is null, which means no copy is written to the license
	 * directory.
	 */
	private int addLicenseFromFile(File lic) {
		int begin = 0;
		int end_sha = 0;
		boolean useSHA256 = false;

		int status = 0;
		StringBuilder data = new StringBuilder();
		StringBuilder sign = new StringBuilder();

		if (LOG.isInfoEnabled()) {
			LOG.info("addLicenseFromFile: " + lic.getName());
		}

		// read the file
		FileInputStream fis = null;
		String license = "";
		try {
			fis = new FileInputStream(lic);
			byte[] b = LicenseUtil.readFully(fis);
			license = new String(b, "UTF-8");
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Failed parsing license file: " + lic, e);
			}
			return 5;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

		// look for the sha-256 signature
		int sha1licBegin = license.indexOf("-----BEGIN SIGNED MESSAGE-----");
		// Same marker rule as isValid. A second marker selects SHA256, and otherwise the first
		// marker's block is read as SHA1.
		int sha256licBegin = license.indexOf("-----BEGIN SIGNED MESSAGE-----", sha1licBegin + 1);
		File iCert = null;
		if (sha256licBegin > 0) {
			if (LOG.isInfoEnabled()) {
				LOG.info("addLicense: using SHA256");
			}
			iCert = issuerCert256;
			useSHA256 = true;
			begin = sha256licBegin;
		} else {
			// Legacy SHA1 licenses are refused outright when FIPS mode is on.
			if (SecurityConf.isFipsEnabled()) {
				LOG.info("addLicense: Error in using legacy license in FIPS");
				return 22;
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("addLicense: using SHA1");
			}
			iCert = issuerCert;
			begin = sha1licBegin;
		}
		StringBuilder sb = new StringBuilder();

		// sb is the error builder handed to parseLicense and then to addLicense. Its text is never
		// read by callers of this method.
		end_sha = LicenseUtil.parseLicense(license, data, sign, sb, begin);
		if (end_sha < 0) {
			if (LOG.isErrorEnabled()) {
				if (begin == 0) {
					LOG.error("could not parse the SHA1 portion of the license file");
				} else {
					LOG.error("could not parse the SHA256 portion of the license file");
				}
			}
			return 22;
		}
		// now populate the license and persist it.
		status = addLicense(data.toString(), sign.toString(), iCert,  true, sb, useSHA256, null);
		return status;
	}

	/**
	 * Runs only on the create path. It asks the validator whether each loaded license still
	 * applies and removes those that do not from memory only. The table keeps them, which is why
	 * the log tells the operator to remove the license explicitly. errMsg collects the validator's
	 * text across all licenses and is not read.
	 */
	private void checkLicenses(boolean create) {
		if (!create)
			return;
		LicenseInfo lInfo = null;
		StringBuilder errMsg = new StringBuilder();
		Iterator<LicenseInfoInMemory> iter = licenses.values().iterator();
		while(iter.hasNext()) {
			lInfo = iter.next().getLicenseInfo();
			if (!licValidator.isStillApplicable(lInfo, errMsg)) {
				iter.remove();
				LOG.error("invalid license found & skipped. Remove this license to get rid of this message: maprcli license remove -license_id " + lInfo.getHash());
			}
		}
	}

	/**
	 * True as soon as any loaded license, active or not, has an expiration date. Licenses without
	 * one cannot be affected by a clock rollback.
	 */
	private boolean hasLicenseWithExpiry() {
		LicenseInfoInMemory lInfoInMemory = null;
		boolean has = false;
		for (Iterator<LicenseInfoInMemory> it = licenses.values().iterator(); it.hasNext(); ) {
			lInfoInMemory = it.next();
			License.LicenseInfo lInfo = lInfoInMemory.getLicenseInfo();
			if (lInfo.hasExpirationdate()) {
				has = true;
				break;
			}
		} // for
		return has;
	}

	/**
	 * Directories whose inode numbers can feed the host id. Bit i of the uuid mask selects
	 * dirs[i], so only the low six bits of a mask matter.
	 */
	private static final String[] dirs = { "/etc", "/lib", "/bin", "/usr/lib", "/usr/bin", "/opt/mapr" };
	/**
	 * Builds a per-host id string. It runs an external command whose name and arguments come from
	 * rot13 applied to literal strings, and its trimmed output is the system id, which stays null
	 * on IOException. If the stored key has no uuid mask, only the system id is returned.
	 * Otherwise the result is "mac-systemid-inodes", with any missing part left empty.
	 */
	private String getUniqueID(ClusterKey ck, ClusterKey.Builder newBldr) {
		String sudo = conf.getMapRInstallDir() + "/server/maprexecute";
		String cmd = rot13("qzvqrpbqr");
		String a1 = rot13("-f");
		String a2 = rot13("flfgrz-hhvq");
		String[] sudoCmdArr = new String[] { sudo, cmd, a1, a2 };
		String[] rootCmdArr = new String[] { cmd, a1, a2 };
		String[] cmdArr = rootCmdArr;
		// When the server does not run as root, the same command is prefixed with the helper
		// executable under the install directory.
		if (! CLDBServerHolder.getInstance().isRunningAsRoot()) {
			cmdArr = sudoCmdArr;
		}
		ShellCommandExecutor sce = new ShellCommandExecutor(cmdArr);
		String dmiUniqId = null;
		try {
			sce.execute();
			dmiUniqId = sce.getOutput();
			if (dmiUniqId != null)
				dmiUniqId = dmiUniqId.trim();
		} catch (java.io.IOException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("could not determine the unique id of the node");
			}
		}
		// Keys saved without a mask are compared by system id alone, and no MAC address or inode
		// part is added.
		if (ck != null && !ck.hasUuidMask()) {
			if (LOG.isInfoEnabled()) {
				String m = String.format("unique id: system-id = %s", dmiUniqId);
				LOG.info(m);
			}
			return dmiUniqId;
		}
		String mac = getMacAddress();
		String inumStr = "";
		// A mask already stored in the key is reused, so the same directories are read on every
		// call. Otherwise getInodeString picks a random mask and records it in newBldr.
		if (ck != null && ck.hasUuidMask())
			inumStr = getInodeString(ck.getUuidMask());
		else
			inumStr = getInodeString(newBldr);
		// Example: MAC "0a1b2c3d4e5f", system id S and inodes for mask 5 give
		// "0a1b2c3d4e5f-S-0000001234-0000005678", with inode values as read.
		String uniqid = String.format("%s-%s-%s",
				(mac != null ? mac : ""),
				(dmiUniqId != null ? dmiUniqId : ""),
				(inumStr != null ? inumStr : ""));
		if (LOG.isInfoEnabled()) {
			// %#x prints the mask in hex with a 0x prefix. For example, mask 21 (bits 0, 2 and 4)
			// prints as 0x15.
			String m = String.format("%#x: unique id: %s", (ck != null ? ck.getUuidMask() : (newBldr != null ? newBldr.getUuidMask() : 0L)), uniqid);
			LOG.info(m);
		}

		return uniqid;
	}

	/**
	 * Native method, with no Java body. getInodeString formats its int result as a ten-digit
	 * zero-padded field.
	 */
	static final native int getInode(String dir);

	/**
	 * Walks bits 0 to 5 of the mask in dirs order and appends one ten-digit field per set bit,
	 * joined by '-'. Example: mask 5 selects dirs[0] and dirs[2], giving "0000000123-0000004567"
	 * for inode values 123 and 4567. A negative value prints with its sign, such as "-000000005".
	 */
	private String getInodeString(long mask) {
		StringBuilder inodeStr = new StringBuilder();
		for (int i = 0; i < dirs.length; i++) {
			int m = 1 << i;
			if ((mask & m) != 0) {
				int inum = getInode(dirs[i]);
				if (inodeStr.length() > 0)
					inodeStr.append('-');
				inodeStr.append(String.format("%010d", inum));
			}
		}
		return inodeStr.toString();
	}

	/**
	 * Picks three distinct bit positions out of six by rejection. i only advances when a new bit
	 * is set. Example: draws 4, 1, 4, 0 give mask 0b010011 = 19, because the repeated 4 is
	 * skipped. The mask is stored in the builder when one is given, and canStartCLDB passes null.
	 */
	private String getInodeString(ClusterKey.Builder ckb) {
		long mask = 0;
		Random r = new Random();
		int NumReqd = 3;
		for (int i = 0; i < NumReqd;) {
			int p = r.nextInt(dirs.length);
			int pos = 1 << p;
			if ((mask & pos) == 0) {
				mask |= pos;
				i++;
			}
		}
		String inodeStr = getInodeString(mask);
		if (ckb != null)
			ckb.setUuidMask(mask);
		return inodeStr;
	}

	/**
	 * Returns the case-insensitively smallest hardware address among interfaces that are neither
	 * loopback nor virtual, formatted as hex. It returns null when there is none. Any exception
	 * during the scan ends it and returns the smallest address found so far.
	 */
	private String getMacAddress() {
		String macAddr = null, addr = null;
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface
					.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				// Only physical, non-loopback interfaces take part, so the choice does not depend
				// on virtual interfaces that may come and go.
				if (!nic.isLoopback() && !nic.isVirtual()) {
					byte[] mac = nic.getHardwareAddress();
					addr = formatMacAddress(mac);
					if (macAddr == null) {
						macAddr = addr;
					} else {
						if (addr.compareToIgnoreCase(macAddr) < 0)
							macAddr = addr;
					}
				}
			}

		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("error getting mac addr: " + e.getMessage());
			}
		}
		return macAddr;
	}

	/**
	 * Two lowercase hex digits per byte. The %x conversion on a negative byte prints its unsigned
	 * value, so -1 becomes "ff". A 6-byte address gives 12 characters with no separators.
	 */
	private String formatMacAddress(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			sb.append(String.format("%02x", mac[i]));
		}
		return sb.toString();
	}

	/**
	 * Rebuilds the feature map from the active licenses only. addFeatures returns false when any
	 * allowed capability of a license is invalid at now, and then failed is set. When needAlarm is
	 * true, the expired-license alarm is raised if any license failed and cleared otherwise. The
	 * new map replaces licensedFeatures in one assignment at the end.
	 */
	private void populateAllFeatures(long now, boolean needAlarm) {
		LicenseInfoInMemory lInfoInMemory = null;
		Map<Feature, FeatureInfo> newOne = new ConcurrentSkipListMap<Feature, FeatureInfo>();
		boolean failed = false;
		for (Iterator<LicenseInfoInMemory> it = licenses.values().iterator(); it.hasNext(); ) {
			lInfoInMemory = it.next();
			License.LicenseInfo lInfo = lInfoInMemory.getLicenseInfo();
			// Licenses whose start date has not been reached contribute no features until
			// checkForLicenseActivation flips them.
			if (lInfoInMemory.isActive() == false) {
				LOG.info("license not ready/active, skipping its feature to be populated, license id: " + lInfo.getHash() + ", start date:" + lInfo.getStartDate() );
				continue;
			}
			if (!addFeatures(lInfo, now, newOne)) {
				failed = true;
				LOG.info("Failed to add license feature " +  getLicenseInfoStr(lInfo));
			} else {
				if (LOG.isDebugEnabled())
					LOG.debug("Added License Sucessfully " + getLicenseInfoStr(lInfo));
			}
		} // for
		if (needAlarm) {
			Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();
			if (failed) {
				alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED, null, "One or more licenses has expired", null);
			} else {
				alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED, null, null);
			}
		}
		LOG.info("old feature count:" + this.licensedFeatures.size()+ ", updated feature count:" + newOne.size());
		LOG.info("old features list:" + this.licensedFeatures.keySet());
		LOG.info("updated features list:" + newOne.keySet());
		// Readers that already hold the old map keep working with it. New reads see only the new
		// map.
		licensedFeatures = newOne;
	}

	/**
	 * Synchronized, so concurrent init calls run one at a time. An existing instance is
	 * re-initialised rather than rebuilt, so its validator and certificates are kept. A nonzero
	 * status publishes null, so getInstance returns null after a failed re-init.
	 */
	public static synchronized int init(Table tStore, CLDBConfiguration c, boolean create) {
		LicenseManager tmp = instance;
		if (tmp == null) {
			tmp = new LicenseManager(tStore, c);
		}
		int status = tmp.initialize(create);
		if (status != 0) {
			tmp = null;
		}
		instance = tmp;
		return status;
	}

	public static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * Plain HashSet with no synchronisation. Adding during notifyListeners would change the set
	 * while it is being iterated.
	 */
	public void addListener(LicenseListener l) {
		licListeners.add(l);
	}

	/**
	 * MAPR_TABLES goes through isTableLicensed so that DISABLE_TABLES is honoured. Every other
	 * feature is licensed exactly when it is present in the current map.
	 */
	public boolean isLicensed(Feature f) {
		if (f == Feature.MAPR_TABLES) {
			return isTableLicensed();
		}
		boolean licensed = licensedFeatures.containsKey(f);
		return licensed;
	}
	
	/**
	 * The full tables feature wins outright. The basic one counts only when DISABLE_TABLES is
	 * absent. Example: {MAPR_TABLES, DISABLE_TABLES} gives false, and {MAPR_TABLES_FULL,
	 * DISABLE_TABLES} gives true.
	 */
	public boolean isTableLicensed() {
		if (licensedFeatures.containsKey(Feature.MAPR_TABLES_FULL)) {
			return true;
		} 

		return licensedFeatures.containsKey(Feature.MAPR_TABLES) && 
			!licensedFeatures.containsKey(Feature.DISABLE_TABLES);
	}
	
	/**
	 * Same rule for streams: the full feature wins, and basic streams need DISABLE_STREAMS to be
	 * absent.
	 */
	public boolean isStreamsLicensed() {
		if (licensedFeatures.containsKey(Feature.MAPR_STREAMS_FULL)) {
			return true;
		} 
		
		return licensedFeatures.containsKey(Feature.MAPR_STREAMS) && 
			!licensedFeatures.containsKey(Feature.DISABLE_STREAMS);
	}

	public boolean isTablesBasicFeatureLicensed() {			
		return isTableLicensed();
	}
	
	public boolean isTablesFullFeatureLicensed() {
		return licensedFeatures.containsKey(Feature.MAPR_TABLES_FULL);
	}

	public boolean isStreamsBasicFeatureLicensed() {			
		return isStreamsLicensed();
	}
	
	public boolean isStreamsFullFeatureLicensed() {
		return licensedFeatures.containsKey(Feature.MAPR_STREAMS_FULL);
	}

	/**
	 * Requests that carry node info pass at once. Without a MAXNODES feature every node is
	 * admitted. A negative limit means unlimited, and otherwise the node is admitted while
	 * numActive < max, counting the nodes already alive. Under soft enforcement, an over-limit
	 * node is admitted but raises the alarm. Under any other enforcement it is refused with a
	 * SHUTDOWN_NO_LICENSE command.
	 */
	public boolean isNodeLicensed(int numActive,
			FileServerRegisterRequest req,
			FileServerRegisterResponse.Builder resp) {
		FeatureInfo f;
		boolean allow = true;
		if (req.hasNodeInfo()) {
			return true;	
		}
		// The alarm is passed numActive + 1 because it counts the node now registering. Example:
		// max 5 and numActive 5 give allow false. With soft enforcement the alarm reads "Number of
		// nodes(6) exceed licensed capacity(5)" and the node is still admitted.
		if ((f = licensedFeatures.get(Feature.MAXNODES)) != null) {
			int max = f.getMaxDataNodes();
			if (max >= 0) {
				allow = numActive < max;
			}
			Enforcement e = f.getEnforcement();
			// Under soft enforcement the alarm is also cleared on each call that stays within the
			// limit, since handleMaxNodesAlarm receives false then.
			boolean soft = (e.getNumber() == Enforcement.SOFT_VALUE);
			if (soft) {
				handleMaxNodesAlarm(!allow, numActive + 1, max);
			}
			if (!allow && soft) {
				allow = true;
			}
			if (!allow) {
				String err = "license only allows " + max + " NFS/mfs server(s)," +
						" currently alive=" + numActive;
				FileServerCommand.Builder fsWork =  FileServerCommand.newBuilder()
						.setWork(FileServerWork.SHUTDOWN_NO_LICENSE);
				fsWork.setErrMsg(err);
				resp.addFileServerCmds(fsWork);
			}
		}
		return allow;
	}

	/**
	 * Returns 0 when the feature is absent, so the client sums in the callers below simply skip
	 * missing features.
	 */
	public int getFeatureCountNfsClient( Feature feature) {
		int ret = 0;
		FeatureInfo f = licensedFeatures.get( feature);
		if ( f != null) {
			ret = f.getMaxClientNfsNodes();
		}
		return ret;
	}

	public boolean isPosixClientLicensed(
			int nServers,
			FileServerRegisterRequest req,
			FileServerRegisterResponse.Builder resp) {
		return isPosixClientLicensed( nServers, PosixClientType.BASIC, req, resp);
	}
	
	/**
	 * Requests with node info pass. Type number 0 sums the NFS_CLIENT, POSIX_CLIENT and
	 * POSIX_CLIENT_BASE limits, 1 uses gold and 2 uses platinum. Any other number leaves 0
	 * allowed, which refuses every server. There is no soft enforcement here. Example: limits 2, 3
	 * and 0 allow 5, so a sixth server (nServers 5) gets a shutdown command.
	 */
	public boolean isPosixClientLicensed(
			int nServers,
			PosixClientType type,
			FileServerRegisterRequest req,
			FileServerRegisterResponse.Builder resp) {
		if (req.hasNodeInfo()) {
			return true;
		}
		int allowedClient = 0;
		String errMsg = null;
		if (type.getNumber() == 0) {
			allowedClient = getFeatureCountNfsClient(Feature.NFS_CLIENT) + 
					getFeatureCountNfsClient(Feature.POSIX_CLIENT) + 
					getFeatureCountNfsClient(Feature.POSIX_CLIENT_BASE);
		} else if (type.getNumber() == 1) {
			allowedClient = getFeatureCountNfsClient(Feature.POSIX_CLIENT_GOLD);
		} else if (type.getNumber() == 2) {
			allowedClient = getFeatureCountNfsClient(Feature.POSIX_CLIENT_PLATINUM);
		}
		LOG.info("Number of posix " + type.name() + " client servers allowed: " + allowedClient);
		boolean allow = nServers < allowedClient;
		if (!allow) {
			errMsg = "license only allows " + allowedClient + " " + type.name()+  " server(s)," +
					" currently alive=" + nServers;
			if (LOG.isInfoEnabled()) {
				LOG.info(errMsg);
			}
			FileServerCommand.Builder fsWork =  FileServerCommand.newBuilder()
					.setWork(FileServerWork.SHUTDOWN_NO_LICENSE);
			fsWork.setErrMsg(errMsg);
			resp.addFileServerCmds(fsWork);
		}
		return allow;
	}
	
	/**
	 * Same per-type sum as isPosixClientLicensed, without touching a response or the log.
	 */
	public int getAllowedPosixClientsForType(PosixClientType type) {
		int allowedClient = 0;
		
		if (type.getNumber() == 0) {
			allowedClient = getFeatureCountNfsClient(Feature.NFS_CLIENT) + 
					getFeatureCountNfsClient(Feature.POSIX_CLIENT) + 
					getFeatureCountNfsClient(Feature.POSIX_CLIENT_BASE);
		} else if (type.getNumber() == 1) {
			allowedClient = getFeatureCountNfsClient(Feature.POSIX_CLIENT_GOLD);
		} else if (type.getNumber() == 2) {
			allowedClient = getFeatureCountNfsClient(Feature.POSIX_CLIENT_PLATINUM);
		}
		return allowedClient;
	}

	// tells a registering NFS server to shut down if it has no license
	public boolean isNFSLicensed(
			int nServers, int nNfs,
			FileServerRegisterRequest req,
			FileServerRegisterResponse.Builder resp) {
		// Requests with node info pass. Without an NFS feature the server is refused, and the
		// message names client or server mode from the request. A negative NFS limit means
		// unlimited, and otherwise the server is admitted while nNfs < limit. Soft enforcement
		// admits it anyway and updates the alarm with nServers + 1 against the NFS limit.
		FeatureInfo f;
		boolean allow = false;
		String err = null;
		if (req.hasNodeInfo()) {
			return true;
		}
		if ((f = licensedFeatures.get(Feature.NFS)) != null) {
			int maxNfsLimit = f.getMaxNfsNodes();
			getMaxNodesAllowed();
			allow = false;
			if (maxNfsLimit >= 0) {
				allow = (nNfs < maxNfsLimit);
			} else {
				allow = true;
			}
			Enforcement e = f.getEnforcement();
			boolean soft = (e.getNumber() == Enforcement.SOFT_VALUE);
			if (soft) {
				handleMaxNodesAlarm(!allow, nServers + 1, maxNfsLimit);
			}
			if (!allow && soft) {
				allow = true;
			}
			if (!allow) {
				err = "license only allows " + maxNfsLimit + " NFS server(s), " +
						"currently alive=" + nServers;
			}
		} else {
			err = "No license to run NFS server in " +
					(req.getRegisterAsClient()? "client":"server") + "mode"; 
			allow = false;
		}
		if (LOG.isInfoEnabled()) {
			if ((err != null) && (err.trim().length() > 0)) {
				LOG.info(err);
			}
		}
		// err is non-null exactly when allow ends false, so a shutdown command is added only for a
		// refused server.
		if (err != null) {
			FileServerCommand.Builder fsWork = FileServerCommand.newBuilder().setWork(
					FileServerWork.SHUTDOWN_NO_LICENSE);
      fsWork.setErrMsg(err);
			resp.addFileServerCmds(fsWork);
		}
		return allow;
	}

	/**
	 * Public entry for license text supplied at run time. It picks SHA256 when there are two
	 * signed blocks, refuses SHA1 under FIPS, then calls the private addLicense with startingup
	 * false, which enforces the node count, and with the full text, which is saved to the license
	 * directory. On success it rebuilds features with alarm handling and notifies listeners with
	 * reReg true and no feature list.
	 */
	public int addLicense(String license, StringBuilder errMsg) {
		int begin = 0;
		int end_sha = 0;
		boolean useSHA256 = false;
		StringBuilder data = new StringBuilder();
		StringBuilder sign = new StringBuilder();
		// look for the sha-256 signature
		int sha1licBegin = license.indexOf("-----BEGIN SIGNED MESSAGE-----");
		int sha256licBegin = license.indexOf("-----BEGIN SIGNED MESSAGE-----", sha1licBegin + 1);
		File iCert = null;
		if (sha256licBegin > 0) {
			LOG.info("addLicense: using SHA256");
			iCert = issuerCert256;
			useSHA256 = true;
			begin = sha256licBegin;
		} else {
			if (SecurityConf.isFipsEnabled()) {
				LOG.error("addLicense: Error in using legacy license in FIPS");
				return 22;
			}
			LOG.info("addLicense: using SHA1");
			iCert = issuerCert;
			begin = sha1licBegin;
		}
		// Unlike the file path, parse errors are written into the caller's errMsg, so they reach
		// whoever supplied the text.
		end_sha = LicenseUtil.parseLicense(license, data, sign, errMsg, begin);
		if (end_sha < 0) {
			return 22;
		}
		// now populate the license and persist it.
		int status = addLicense(data.toString(), sign.toString(), iCert, false, errMsg, useSHA256, license);
		if (status != 0)
			return status;
		long now = System.currentTimeMillis();
		// Features are rebuilt before listeners run, so they already see the new license's
		// capabilities.
		populateAllFeatures(now, true);
		LOG.info("License: new license addded, notifying listeners");
		// restrict actions based on new features
		notifyListeners(true, null);
		return status;
	}
	
	/**
	 * The list is accepted if either the SHA1 CA or the SHA256 CA validates it. When both fail,
	 * errMsg can hold both failure texts and the status is 22. The table store's status is passed
	 * through otherwise.
	 */
	public void addCRL(AddCRLRequest req,
			AddCRLResponse.Builder resp) {
		String crl = req.getCrl();
		StringBuilder errMsg = new StringBuilder();
		if (! LicenseUtil.validateCRL(crl, errMsg, caCert) &&
				! LicenseUtil.validateCRL(crl, errMsg, caCert256)) {
			resp.setStatus(22);
			resp.setMessage(errMsg.toString());
			return;
		}
		int status = tableStore.storeCRL(req);
		if (status != 0) {
			resp.setStatus(status);
		} else {
			resp.setStatus(0);
		}
	}

	/**
	 * Copies every stored revocation list into the response. The status is always 0, even when the
	 * table returns none.
	 */
	public void showCRLs(ShowCRLRequest req,
			ShowCRLResponse.Builder resp) {
		ArrayList<String> crls = new ArrayList<String>();
		tableStore.getCRLs(crls);
		for(String crl: crls) {
			resp.addCrls(crl);
		}
		resp.setStatus(0);
	}

	// returns -1 when no node limit feature is licensed
	public int getMaxNodesAllowed() {
		int maxNodeAllowed = 0;
		FeatureInfo f;
		if ((f = licensedFeatures.get(Feature.MAXNODES)) != null) {
			return f.getMaxDataNodes();
		}
		return -1;
	}

	/**
	 * True only when a MAXNODES feature exists with a positive limit. A zero or negative limit
	 * reports no limit.
	 */
	public boolean hasMaxNodesLimit() {
		FeatureInfo f;
		boolean limit = false;
		if ((f = licensedFeatures.get(Feature.MAXNODES)) != null) {
			int max = f.getMaxDataNodes();
			limit = (max > 0);
		}
		return limit;
	}
	
	/**
	 * Drops each listed license from memory. Any of them that expires later than the current
	 * latestExpiredLicense becomes the new one. Each id comes from a feature taken out of the
	 * current map, so it is expected to still be in licenses.
	 */
	private void removeLicFromMap(Set<String> expLicenses) {
		if (expLicenses != null && expLicenses.size() > 0) {
			LOG.info(expLicenses.size() + " number of licenses are exprired. ");
		}
		LicenseInfoInMemory lInfoInMemory = null;
		for (String licId : expLicenses) {
			lInfoInMemory = licenses.remove(licId);
			LOG.info("removed license from cluster--> " + getLicenseInfoStr(lInfoInMemory.getLicenseInfo()));
			if (latestExpiredLicense == null
					|| latestExpiredLicense.getExpirationdate() < lInfoInMemory.getLicenseInfo().getExpirationdate()) {
				latestExpiredLicense = lInfoInMemory.getLicenseInfo();
			}
			if (latestExpiredLicense != null) {
				LOG.info("latestExpiredLicense: " + latestExpiredLicense);
			}
		}
	}	

	/**
	 * Calls every listener on the calling thread, in HashSet order. expFeatures may be null, as on
	 * the add path.
	 */
	private void notifyListeners(boolean reReg, List<Feature> expFeatures) {
		for (LicenseListener l : licListeners) {
			l.licenseChanged(reReg, expFeatures);
		}
	}

	/**
	 * Runs once the accumulated interval reaches ten minutes, then resets the accumulator.
	 * Inactive licenses whose start date has passed are flipped to active, and features are
	 * rebuilt only if something changed. No alarms are touched and listeners are not called.
	 */
	public void checkForLicenseActivation(int interval) {
		activationTimer += interval;
		if (activationTimer < LicenseActivationCheckInterval) {
			return;
		}
		activationTimer = 0;
		LicenseInfoInMemory lInfoInMemory = null;
		License.LicenseInfo lInfo = null;
		Set<String> activatedLicenses = new HashSet<String>();
		for (Entry<String, LicenseInfoInMemory> data : licenses.entrySet()) {
			lInfoInMemory = data.getValue();
			// avoid re-activating an already activated license
			if (lInfoInMemory.isActive()) {
				continue;
			}
			lInfo = lInfoInMemory.getLicenseInfo();
			// readyToActivate compares start-date seconds with the current seconds, so a license
			// becomes active at the first check after its start time, up to ten minutes late.
			if (readyToActivate(lInfo)) {
				lInfoInMemory.activate();
				activatedLicenses.add(data.getKey());
			}
		}
		if (activatedLicenses.size() > 0) {
			long now = System.currentTimeMillis();
			populateAllFeatures(now, false);
		}
		for (String lStr : activatedLicenses) {
			LOG.info("license activated -:" + getLicenseInfoStr(licenses.get(lStr).getLicenseInfo()));
		}
	}

	/**
	 * Runs once the accumulated interval reaches ten minutes. Expired features are removed from
	 * the live map and their license hashes collected, and the earliest expiration among
	 * about-to-expire features is tracked. If anything expired, the licenses are dropped, features
	 * rebuilt and listeners told. Alarms are then set, with expired taking precedence, and the
	 * cluster key's last-seen time is saved.
	 */
	public void checkLicenseExpiry(int interval) {
		numTicks += interval;
		if (numTicks < LicenseCheckInterval) {
			return;
		}
		numTicks = 0;
		long now = System.currentTimeMillis();
		ArrayList<Feature> expFeatures = new ArrayList<Feature>(1);
		Set<String> expLicIds = new HashSet<String>(1);
		boolean alarmLicenseExpired = false;
		boolean alarmLicenseAboutToExpire = false;
		long exipirationDate = 0;
		// remove the expired features from map
	  Map<Feature, FeatureInfo> tempMap = licensedFeatures;
		// tempMap is the live licensedFeatures map, so iterator removal edits it in place before
		// populateAllFeatures replaces it.
		for (Iterator<Feature> itr = tempMap.keySet().iterator(); itr.hasNext();) {
			Feature f = itr.next();
			FeatureInfo fInfo = tempMap.get(f);
			if (!fInfo.isValid(now)) {
				itr.remove();
				expFeatures.add(f);
				expLicIds.add(fInfo.getHash());
				alarmLicenseExpired = true;
			} else if (fInfo.isAboutToExpire(now)) {
			    // The first about-to-expire feature seeds exipirationDate. Later ones keep it at
			    // the minimum, so the alarm reports the soonest expiry.
			    if (!alarmLicenseAboutToExpire) {
				exipirationDate = fInfo.getExpirationDate();
			    } else if (fInfo.getExpirationDate() < exipirationDate) {
				exipirationDate = fInfo.getExpirationDate();
			    }
			    alarmLicenseAboutToExpire = true;
			}
		}  // for		
		if (expFeatures.size() > 0) {
			removeLicFromMap(expLicIds);
			populateAllFeatures(now, true);
			if (LOG.isInfoEnabled()) {
				LOG.info("License: license expired, notifying listeners, licence ids =" + expLicIds);
			}
		    notifyListeners(true, expFeatures);
		}
		Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();
		// Expiry wins over near-expiry: the near-expiry alarm is cleared, and the expired alarm is
		// raised only if it is not already set.
		if (alarmLicenseExpired) {
			// clear about to expire
			alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION, null, null);
			if  (alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED, null) == false) {
			    alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED, null, "One or more licenses has expired", null);
			}
		} else if (alarmLicenseAboutToExpire) {
			// the near-expiration alarm is re-raised when its message changes
			alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED, null, null);
			// Milliseconds to whole days, truncated. Example: 3.5 days left, 302,400,000 ms /
			// 86,400,000, gives 3. The message text therefore changes as days pass, which triggers
			// the clear-and-raise below.
			long days = (exipirationDate - System.currentTimeMillis()) / (24 * 3600 * 1000);
			String desc = "One or more licenses is about to expire within " + days + " days";
			if (alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION, null) == true) {
			    if (!alarms.getAlarmMsg(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION).getAlarmDesc().equals(desc)) {
				alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION, null, null);
			    }
			}
			if  (alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION, null) == false) {
			    alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION, null, desc, null);
			}
		} else {
			alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED, null, null);
			alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION, null, null);
		}
		// The rewritten key keeps its id and last start time. Only lastSeenTime moves, and
		// canStartCLDB reads it.
		ClusterKey ck = tableStore.getClusterKey(false);
		long clusterID = ck.getClusterID();
		ClusterKey.Builder nb = createClusterKey(ck, clusterID, ck.getLastStartTime());
		nb.setLastSeenTime(now);
		tableStore.setClusterKey(nb.build());
	}

	/**
	 * With all set, every license in memory is listed, including inactive ones. Otherwise one
	 * synthetic entry is listed per licensed feature.
	 */
	public void showLicenses(ShowLicenseRequest req, ShowLicenseResponse.Builder resp) {
    resp.setStatus(0);
		if (req.getAll()) {
			for (LicenseInfoInMemory lInfoInMemory : licenses.values()) {
				resp.addLicenseInfo(lInfoInMemory.getLicenseInfo());
			}
		} else {
			showCapabilities(resp);
		}
	}

	/**
	 * Builds one LicenseInfo per licensed feature, taking version and type from the feature's
	 * source license. The DISABLE markers are skipped, and so are basic tables or streams that the
	 * disable markers switch off.
	 */
	private void showCapabilities(ShowLicenseResponse.Builder resp) {
		for (FeatureInfo f : licensedFeatures.values()) {
			License.LicenseInfo.Builder lb = License.LicenseInfo
					.newBuilder();
			
			// skip table/stream entries that are not effectively licensed
			if ((f.getFeature() == Feature.MAPR_TABLES && 
					   !isTableLicensed()) ||
					f.getFeature() == Feature.DISABLE_TABLES ||
					(f.getFeature() == Feature.MAPR_STREAMS && 
					   !isStreamsLicensed()) ||
					f.getFeature() == Feature.DISABLE_STREAMS) {
					continue;
			}

			lb.setVersion(f.getLicenseInfo().getVersion());
			lb.setLicType(f.getLicenseInfo().getLicType());
			// FeatureInfo keeps expiration in milliseconds, while LicenseInfo uses seconds, hence
			// the division.
			lb.setExpirationdate(f.getExpirationDate() / 1000);
			lb.addCapabilities(f.getCapability());
			resp.addLicenseInfo(lb);
		}
	}

	public void removeLicense(RemoveLicenseRequest req, RemoveLicenseResponse.Builder resp) {
		String hash = req.getHash();
		LicenseInfo lInfo;
		LicenseInfoInMemory lInfoInMemory = licenses.get(hash);
		// A license missing from memory, for example one dropped by checkLicenses, is still looked
		// up in the table so that it can be removed.
		if (lInfoInMemory == null) {
			lInfo = tableStore.getLicense(hash);
			if (lInfo == null) {
				resp.setStatus(2)
						.setMessage("license not found");
				return;
			}
		} else {
			lInfo = lInfoInMemory.getLicenseInfo();
		}

		// check if we are trying to delete a base license
		if (lInfo.getLicType().getNumber() == LicenseType.Base_VALUE) {
			// Only type Base is refused with 22. AdditionalFeaturesBase is not checked here.
			resp.setStatus(22)
					.setMessage("cannot remove base license");
			return;
		}
		// Remove the license file, even if removing the license from table fails
		boolean status = rmLicenseFile(hash);
		// A failed file deletion is only logged. A failed table removal returns its status and
		// leaves memory unchanged.
		if (!status) {
			LOG.error("Unable to remove license file.  Continuing with removal of license.");
		}

		int i = tableStore.removeLicense(hash);
		if (i != 0) {
			LOG.error("unable to remove license from table store, license key:" + hash);
			resp.setStatus(i);
			return;
		}
		// now, remove it from map
		resp.setStatus(0).setMessage("license removed successfully");
		lInfoInMemory = licenses.remove(hash);
		LOG.info("Removed " + getLicenseInfoStr(lInfoInMemory.getLicenseInfo()));
		// an inactive license may become the latest expired one
		if (lInfoInMemory.isActive() == false && latestExpiredLicense != null && latestExpiredLicense.getExpirationdate() < lInfoInMemory.getLicenseInfo().getExpirationdate()) {
			// Only an inactive license can become latestExpiredLicense here, and only when one is
			// already recorded and the removed one expires later.
			latestExpiredLicense = lInfoInMemory.getLicenseInfo();
		}
		if (latestExpiredLicense != null) {
			LOG.info("latestExpiredLicense: " + latestExpiredLicense);
		}

		// Lists the features whose winning entry came from the removed hash and that no remaining
		// license in memory carries under the same hash. The list is passed to listeners after the
		// rebuild.
		List<Feature> rList = new ArrayList<Feature>();
		for (FeatureInfo fi : licensedFeatures.values()) {
			if (hash.equals(fi.getHash())) {
				boolean addFeature = true;
				for (LicenseInfoInMemory lMem : licenses.values()) {
					LicenseInfo l = lMem.getLicenseInfo();
					if (l.getHash().equals(fi.getHash())) {
						addFeature = false;
						break;
					}
				}
				if (addFeature) {
					rList.add(fi.getFeature());
				}
			}
		}

		long now = System.currentTimeMillis();
		populateAllFeatures(now, true);
		LOG.info("License: license removed, notifying listeners: lic id="+ hash);
		notifyListeners(true, rList); 

	}

	/**
	 * toBuilder copies every field of the old key, such as uuid, mask and last-seen time, and then
	 * only the id and start time are overwritten.
	 */
	private ClusterKey.Builder createClusterKey(ClusterKey old, long clstid, long startTime) {
		ClusterKey.Builder b = (old != null) ? old.toBuilder()
				: ClusterKey.newBuilder();
		b.setClusterID(clstid);
		b.setLastStartTime(startTime);
		return b;
	}

	/**
	 * A directory at that path does not count, so readClusterId is never pointed at one.
	 */
	private boolean clusterIdFileExist() {
		File clusterIdFile = new File(installDir, ClusterIdFile);
		if (clusterIdFile.exists() && clusterIdFile.isFile())
			return true;
		return false;
	}

	/**
	 * Only the first line is read. It is parsed as decimal, and if that fails as hex. Example:
	 * "1234abcd" fails decimal and gives 305,441,741 as hex. A missing file, an empty file or text
	 * that parses as neither leaves 0.
	 */
	private long readClusterId() {
		long clusterId = 0x0L;

		try {
			File clusterIdFile = new File(installDir, ClusterIdFile);
			FileReader freader = new FileReader(clusterIdFile);
			BufferedReader reader = new BufferedReader(freader);
			String line = null;
			try {
				line = reader.readLine();
				if (line != null) {
					// we believe it is decimal unless it doesn't parse
					try {
						clusterId = Long.parseLong(line, 10);
					} catch (Exception e) {
						LOG.info("readClusterId: failed to convert " + line
								+ " to a long value: ", e);
						LOG.info("readClusterId: trying decimal");
						try {
							clusterId = Long.parseLong(line, 16);
						} catch (Exception eten) {
							LOG.info(
									"readClusterId: failed to convert hex "
											+ line + " to a long value: ", eten);
						}
					}
				}
			} catch (IOException e) {
				LOG.info("readClusterId: failed to read from " + ClusterIdFile
						+ ": ", e);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					LOG.info("readClusterId: failed to close " + ClusterIdFile
							+ ": ", e);
				}
			}
		} catch (FileNotFoundException e) {
			LOG.info("readClusterId: failed to open " + ClusterIdFile + ": ", e);
		}

		LOG.info("readClusterId: Using clusterID: " + clusterId);

		return clusterId;
	}

	/**
	 * Random is seeded with the start time, so two clusters created in the same millisecond get
	 * the same id. A zero draw is retried once. The product with ClusterHash wraps on overflow. A
	 * negative result is shifted right unsigned by one, which clears the sign bit. For example, -2
	 * becomes Long.MAX_VALUE.
	 */
	private long generateClusterId(long now) {
		// cook up a random id, seeded with the initialization time
		Random rand = new Random(now);
		long id = rand.nextLong();
		if (id == 0)
			id = rand.nextLong();

		id *= ClusterHash;

		// new id should be positive
		if (id < 0) {
			id = id >>> 1;
		}
		return id;
	}

	/**
	 * Only capabilities with ALLOW permission become features. The loop goes on after an invalid
	 * one, so the other capabilities of the same license still enter the map. The return value is
	 * false if any of them was invalid.
	 */
	private boolean addFeatures(LicenseInfo lInfo, long now, Map<Feature, FeatureInfo> newOne) {
		boolean failed = false;
		List<Capability> cList = lInfo.getCapabilitiesList();
		// insert records, if they don't exist or update them if superseded
		for (Capability c : cList) {
			Permission p = c.getPermission();
			if (p.getNumber() != Permission.ALLOW_VALUE) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("permission != ALLOW, skipping: " + c.getName() + ": permission=" + p.getNumber());
				}
				continue;
			}
			FeatureInfo fi = new FeatureInfo(c, lInfo);
			if (!addFeature(fi, now, newOne)) {
				failed = true;
				continue;
			}
		}
		return !failed;
	}

	/**
	 * An invalid feature is rejected with false and never enters the map. When two licenses grant
	 * the same feature, the one that expires later wins, and a tie goes to the one with more nodes
	 * per hasMoreNodesThan. Example: existing expiry T and new expiry T+1 means the new one
	 * replaces it, while T−1 is ignored but still returns true.
	 */
	private boolean addFeature(FeatureInfo fi, long now, Map<Feature, FeatureInfo> newOne) {
		// validity check
		if (!fi.isValid(now)) {
			return false;
		}
		// add the feature if absent, else keep the one expiring later or with more nodes
		FeatureInfo existing = newOne.get(fi.getFeature());
		if (existing == null) {
			newOne.put(fi.getFeature(), fi);
		} else if (fi.getExpirationDate() == existing.getExpirationDate()) {
			if (fi.hasMoreNodesThan(existing)) {
				newOne.put(fi.getFeature(), fi);
			}
		} else if (fi.getExpirationDate() > existing.getExpirationDate()) {
			newOne.put(fi.getFeature(), fi);
		}
		return true;
	}

	/**
	 * Returns 0 when there is no MAXNODES feature, whereas getMaxNodesAllowed returns -1 in that
	 * case.
	 */
	public int getNodesTotal() {
		int max = 0;
		FeatureInfo f;
		if ((f = licensedFeatures.get(Feature.MAXNODES)) != null) {
			max = f.getMaxDataNodes();
		}
		return max;
	}

	/**
	 * Decimal form of the cluster id, set by initialize. It is null before the first initialize
	 * reaches that point.
	 */
	public final String getClusterID() {
		return clusterIDStr;
	}

	/**
	 * Both values are seconds. The clock is accepted if it is later than the issue date minus two
	 * days (172,800 s). Example: issue date 1,000,000 needs now > 827,200. A license without an
	 * issue date always passes.
	 */
	private boolean hasAcceptableCurrentTime(long now, LicenseInfo info) {
		boolean acceptable = true;
		if (info.hasIssuedate()) {
			long iss = info.getIssuedate();
			acceptable = (now > (iss - (2 * 24 * 3600)));
		}
		return acceptable;
	}

	/**
	 * Returns 22 for parse, policy, date or cluster-match failures, 17 for a duplicate, 2 when
	 * license storage is unavailable, 10012 from a hard node-count failure, or the table store's
	 * status. The checks run in order: parse, test-event overrides, term/consumption exclusion,
	 * duplicate, issue date, expiry with grace, storage readiness, cluster match, node count, file
	 * save, table save. The license enters memory only after the table save succeeds.
	 */
	private int addLicense(String data, String sign,  File issCert, boolean startingup,
			StringBuilder errMsg, boolean useSHA256, String licenseFile) {
		int status = 22;

		X509Certificate caCertToUse;
		if (useSHA256) {
			caCertToUse = caCertChain256;
		} else {
			caCertToUse = caCert;
		}

		// check crls
		ArrayList<String> crls = new ArrayList<String>();
		// Stored revocation lists are passed to parseMessage together with the issuer certificate
		// and CA.
		tableStore.getCRLs(crls);
		// parse license message
		LicenseInfo info = LicenseUtil.parseMessage(caCertToUse, data, sign,
				errMsg, issCert, crls, useSHA256);

		// TED test events handling
		TedServer tedSrv = CLDBServerHolder.getInstance().getTedServer();
		// When the test-event server has this event enabled, the parsed license is rebuilt with a
		// start date 900 seconds ahead and consumption licensing set, so it loads as inactive.
		if (tedSrv !=null && tedSrv.eventEnabled(1413)) {
		    LOG.info("****** TED MIMIC_BRIM_LICENSE_GENERATION enabled ******");
		    // set the startdate 15 minutes from now
		    LOG.info("****** setting dummy start date, 10 minutes from now  ******");
		    long current = System.currentTimeMillis();
		    info = LicenseInfo.newBuilder(info).setStartDate((current / 1000) + 900).setConsumptionLicensing(true).build();
		}

		// This event moves the start date 5,184,000 seconds (60 days) into the past and sets
		// consumption licensing.
		if (tedSrv !=null && tedSrv.eventEnabled(1418)) {
		    LOG.info("****** TED EXPIRED LIC GENERATION enabled ******");
		    // set the startdate to 60 days back
		    LOG.info("****** setting start date, 60 days in past from now  ******");
		    long current = System.currentTimeMillis();
		    info = LicenseInfo.newBuilder(info).setStartDate((current / 1000) - 5184000).setConsumptionLicensing(true).build();
		}

		if (info == null) {
			String err = " Could not parse license/validation failed - algorithm: " + (useSHA256 ? "SHA256" : "SHA1");
			LOG.error(err);
			errMsg.append(err);
			return status;
		}

		String hash = info.getHash();

		/* checking  for consumption based license present in cluster */
		if (!isBaseLicense(info) && getConsumptionBasedLicense() != null) {
		    // Once a consumption license is present, any further non-base license is refused. The
		    // message only tells the cases apart: a term license, a second consumption license, or
		    // an additional-features consumption license.
		    String err = "Term based license is mutually exclusive to consumption based license.";
		    if (info.hasConsumptionLicensing() && info.getConsumptionLicensing()) {
		    	err = "only one consumption based license can be applied.";
		    	if (info.hasLicType() && info.getLicType() == LicenseType.AdditionalFeatures) {
		    		err = "additional features license is not allowed for consumption licenses.";
		    	}
		    } 
		    LOG.error(err + " License ID is " + hash);
		    errMsg.append(err);
		    LOG.info(getLicenseInfoStr(info));
		    return status;
		}

		/* consumption licenses can only be applied if no term license is present */
		if (!isBaseLicense(info) && info.hasConsumptionLicensing() && info.getConsumptionLicensing() && isTermLicensePresent()) {
		    // The opposite direction: a consumption license is refused while any term license is
		    // present.
		    String err = "Term based license is mutually exclusive to consumption based license.";
		    LOG.error(err + " License ID is " + hash);
		    errMsg.append(err);
		    LOG.info(getLicenseInfoStr(info));
		    return status;
		}


		// check if the license exist
		if (licenses.containsKey(hash)) {
			// Duplicates are found by hash against memory only. Licenses dropped from memory by
			// checkLicenses can therefore be added again.
			String err = "license exists";
			LOG.error(err + " License ID is " + hash);
			errMsg.append(err);
			LOG.info(getLicenseInfoStr(info));
			return 17;
		}
		// Seconds, the unit that issue, expiration and start dates use.
		long now = System.currentTimeMillis() / 1000;
		if (!hasAcceptableCurrentTime(now, info)) {
			String err = "license issue date is later than current system time";
			errMsg.append(err);
			LOG.error(err + " license ID is " + hash + " and issue date: " + new Date(info.getIssuedate() * 1000));
			LOG.error("license -> " + getLicenseInfoStr(info));
			return 22;
		}
		// The grace period extends the expiry for this check. Example: expiry 1000 and grace 500
		// accept now 1400 and reject now 1600.
		if (info.hasExpirationdate()) {
			long exp = info.getExpirationdate();
			if (info.hasGracePeriod()) {
				exp += info.getGracePeriod();
			}
			if (now > exp) {
				String err = "license has expired";
				if (errMsg != null)
					errMsg.append(err);
				LOG.error(err + " license ID is " + hash + " and issue date: " + new Date(info.getExpirationdate() * 1000));
				LOG.error("license->" + getLicenseInfoStr(info));
				return 22;
			}
		}

		// check fs readiness
		if (!(isBaseLicense(info)) && !(isMarFsUp())) {
			// Base licenses skip this check because they are never written to the license
			// directory.
			String err = "Could not store license file.  Please retry after sometime. ";
			LOG.warn("Fscheck: " + err);
			errMsg.append(err);
			return 2;
		}

		// check if the license is for the same cluster
		if (!licValidator.validateLicense(info, tableStore, this.clusterIDStr, errMsg)) {
			// The validator decides whether the license belongs to this cluster id, and it writes
			// its own reason into errMsg.
			LOG.error("Cluster ID does not match for the license ID " + hash);
			LOG.error("license->" + getLicenseInfoStr(info));
			return 22;
		}

		// check number of nodes compliance for non startup cases
		if (!startingup) {
			// Imports at startup skip the node count, so a cluster already over its limit can
			// still load its licenses.
			status = isNumNodesCompliant(info, errMsg);
			if (status != 0)
				return status;
		}

		// If license is temp/permanent, store file in maprfs, even if adding to table fails
		if (!(isBaseLicense(info))) {
			// The file is saved before the table entry. If the table save then fails, the file
			// stays, and a retry overwrites it.
			if (licenseFile != null) {
				if (!storeLicenseFile(hash, licenseFile)) {
					String err = "Could not store license file.  Please retry after sometime. " + info.getConsumptionLicensing();
					LOG.warn(err);
					errMsg.append(err);
					return 2;
				}
			}
		}

		// add it to the license table
		status = tableStore.storeLicense(hash, info);
		// errMsg gets the failure status. Memory is updated only on success, with the activation
		// flag taken from the start date.
		if (status != 0) {
			String err = "store License failed: status=" + status;
			errMsg.append(err);
			LOG.error("Failed to add license, err:" + status + ", license -> " + getLicenseInfoStr(info) );
		} else  {
			boolean isActive = readyToActivate(info);
			LOG.info("license ready to active:" + (isActive ? "yes":"no"));
			LicenseInfoInMemory lInfoInMemory = new LicenseInfoInMemory(info, isActive);
			licenses.put(hash, lInfoInMemory);
			LOG.info("Stored and Added " + getLicenseInfoStr(info));
		}
		return status;
	}

	/**
	 * '+' and '/' are swapped for '.' and '_' so that the hash forms one path segment. Example:
	 * hash "ab+c/d" maps to file "ab.c_d" under LicenseStoreDir.
	 */
	public String getLicenseFilePath(String licHash) {
		String fname = licHash.replace('+','.').replace('/','_');
		return LicenseStoreDir + "/" + fname;
	}

	public String getLicenseFilePath(LicenseInfo lInfo) {
		String licHash = lInfo.getHash();
		return getLicenseFilePath(licHash);
	}

	/**
	 * Any failure to stat the license directory, including a path that is not a directory, counts
	 * as not ready. addLicense then returns 2 so that the caller can retry.
	 */
	private boolean isMarFsUp() {
		MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
		try {
			MapRFileStatus st = fs.getMapRFileStatus(new Path(LicenseStoreDir));
			if (st == null || !st.isDir()) {
				LOG.info("Upcheck: License store volume is not a dir: " + LicenseStoreDir);
				return false;
			}
		} catch (java.io.FileNotFoundException e) {
			LOG.info("Upcheck: License store volume does not exist: " + LicenseStoreDir);
			return false;
		} catch (Exception e) {
			LOG.error("Upcheck: Unable to determine maprfs status: " + e);
			return false;
		}
		LOG.info("Upcheck: maprfs is up");
		return true;
	}

	/**
	 * Overwrites any existing file, since create is called with overwrite set. A missing directory
	 * returns false before anything is created. Any exception while writing gives false. The
	 * stream is closed whenever it was opened.
	 */
	private boolean storeLicenseFile(String licHash, String fileContent) {
		/* Store file at path LicenseStoreDir/license_hash and overwrite if it exists */
		boolean success = true;
		String licFilePath = getLicenseFilePath(licHash);
		MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();

		Path p = new Path(licFilePath);
		FSDataOutputStream fsDos = null;

		try {
			try {
				MapRFileStatus st = fs.getMapRFileStatus(new Path(LicenseStoreDir));
				if (st == null || !st.isDir()) {
					LOG.info("License store volume is not a dir: " + LicenseStoreDir);
					return false;
				}
			} catch (java.io.FileNotFoundException e) {
				LOG.info("License store volume does not exist: " + LicenseStoreDir);
				return false;
			}

			fsDos = fs.create(p, true);
			fsDos.writeBytes(fileContent);
			LOG.info("Wrote license file at location: " + licFilePath);
		} catch (Exception e) {
                        success = false;
			LOG.error("Unable to write license file at location: " + licFilePath);
			LOG.error("Exception: " + e.toString());
		}
		try {
			if (fsDos != null)
				fsDos.close();
		} catch (Exception e) {
			LOG.error("Unable to close file/system");
		}

		return success;
	}

	/**
	 * A file that is already absent counts as success. Only an exception while checking or
	 * deleting gives false. The boolean result of delete is not examined.
	 */
	private boolean rmLicenseFile(String licHash) {
		boolean success = true;
		String licFilePath = getLicenseFilePath(licHash);
		MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
		Path p = new Path(licFilePath);
		try {
			boolean exists = fs.exists(p);
			if (exists) {
				fs.delete(p);
				LOG.info("Removed license file from location: " + licFilePath);
			} else {
				LOG.info("License flie does not exist at location: " + licFilePath + ".  Remove not attempted");
			}
		} catch (Exception e) {
			LOG.error("Unable to remove license file from location: " + licFilePath);
			LOG.error("remove exception: " + e);
			success = false;
		}

		return success;
	}

	/**
	 * Additional-features licenses are exempt. The MAXNODES capability's value is read with -1 as
	 * fallback, and a negative limit skips the check. Equal counts pass. Hard enforcement over the
	 * limit returns 10012 with a message. Soft enforcement raises the alarm and returns 0.
	 * Example: limit 3, 5 nodes, hard enforcement gives "shutdown 2 node(s)".
	 */
	private int isNumNodesCompliant(LicenseInfo info, StringBuilder errMsg) {
		int maxNodes = 0;
		Enforcement enf = info.getEnforcement();
		if (info.getLicType() == LicenseType.AdditionalFeatures
				|| info.getLicType() == LicenseType.AdditionalFeaturesBase)
			return 0;
		for (Capability c : info.getCapabilitiesList()) {
			Feature f = c.getFeature();
			if (f.getNumber() == Feature.MAXNODES_VALUE) {
				maxNodes = FeatureInfo.getInt(c.getFeatureData().getMaxNodes(),	-1);
				break;
			}
		} // for {features}
		if (maxNodes < 0)
			return 0;
		// check
		boolean updateAlarm = false;
		boolean failed = false;
		int status = 0;
		Topology t = CLDBServerHolder.getInstance().getTopologyHandle();
		// The topology supplies the node count used for this check. printNodesForLicenseCheck logs
		// those nodes when the hard check fails.
		int numNodes = t.getNumNodesForLicenseCheck();
		if (numNodes > maxNodes) {
			if (enf.getNumber() == Enforcement.SOFT_VALUE) {
				updateAlarm = true;
			}
			if (enf.getNumber() == Enforcement.HARD_VALUE) {
				// fail
				String m = String.format("failed: current number of active nodes (%d) is greater than licensed (%d). shutdown %d node(s) & re-add the license\n Note: It takes %d seconds after the node is shutdown, to declare it dead",
						numNodes, maxNodes, (numNodes - maxNodes), conf.cldbFSMarkInactiveSec());
				if (errMsg != null)
					errMsg.append(m);
				if (LOG.isErrorEnabled())
					LOG.error("AddLicense " + m);
				t.printNodesForLicenseCheck();
				status = 10012;
			} else {
				// soft enforcement: raise the alarm but accept the license
				failed = true;
				status = 0;
			}
		}
		// Only soft enforcement over the limit reaches the alarm, so failed is always true when it
		// does.
		if (updateAlarm) {
			handleMaxNodesAlarm(failed, numNodes, maxNodes);
		}
		return status;
	}

	/**
	 * With failed set, the max-nodes alarm is raised with both counts in its text. Otherwise it is
	 * cleared.
	 */
	private void handleMaxNodesAlarm(boolean failed, int currNum, int licensed) {
		Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();
		if (failed) {
			String m = String.format("Number of nodes(%d) exceed licensed capacity(%d)",
					currNum, licensed);
			alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_MAXNODES_EXCEEDED, null, m, null);
		} else {
			alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_LICENSE_MAXNODES_EXCEEDED, null, null);
		}
	}

	/**
	 * Decides whether this server may start as CLDB, using a separate throwaway LicenseManager
	 * rather than the singleton. Licenses and the key come from the stale container, and any
	 * exception returns false. A null key is a new container and returns true, and so does a
	 * CLDB_HA feature. Otherwise the host id is compared with the stored uuid, and a host change
	 * within one hour of the last-seen time is only logged.
	 */
	public static boolean canStartCLDB(String clusterName, Table t,
			CLDBConfiguration c, IPAddress kvStore, CredentialsMsg creds) {

		// The constructor loads the certificates and validator, but initialize is never called, so
		// no cluster key is written and no files are imported.
		LicenseManager lm = new LicenseManager(t, c);
		ClusterKey ck = null;
		Map<String, LicenseInfo> newLicenses = new TreeMap<String, LicenseInfo>();
		try {
			ck = t.getLicDataFromStaleContainer(clusterName, c, kvStore, creds, newLicenses);
      lm.addLicensesToMemory(newLicenses);
		} catch (Exception e) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("CLDBHA check: CLDB KvStore container not ready", e);
			}
			return false;
		}
		if (ck == null) { // new container
			return true;
		}
		long now = System.currentTimeMillis();
		// Alarms are skipped, since this check must not touch cluster alarm state.
		lm.populateAllFeatures(now, false);
		if (lm.isLicensed(Feature.CLDB_HA)) {
			if (LOG.isInfoEnabled()) {
				LOG.info("CLDB HA check: found HA license");
			}
			return true;
		}
		boolean allow = true;
		// A null builder is passed: a stored mask is reused, and a key without a mask yields the
		// system id alone.
		String uuid = lm.getUniqueID(ck, null);
		String lastUuid = ck.getUuid();
		if (lastUuid != null && uuid != null) {
			// Elapsed time is in milliseconds, then turned into whole minutes for the log.
			// Example: 2,700,000 ms gives 45 minutes.
			long elapsed = now - ck.getLastSeenTime();
			if (!lastUuid.equalsIgnoreCase(uuid) &&	(elapsed < MinFailOverForCLDBHA)) {
				// failover to another host within the limit is only logged
				elapsed /= (1000 * 60);
				if (LOG.isInfoEnabled()) {
					String msg = String.format("Inspite CLDB HA check failed (not licensed), failover allowed. Elapsed time since last failure=%d minutes",
							elapsed);
					LOG.info(msg);
				}
			}
		}
		return allow;
	}

	/**
	 * Each getter selects one of the embedded certificate arrays by tag and has it parsed on every
	 * call.
	 */
	private static final X509Certificate getMapRCACert() {
		return getMapRCACerts("CA");
	}

	private static final X509Certificate getMapRCACert256() {
		return getMapRCACerts("CA256");
	}

	private static final X509Certificate getMapRCACertChain256() {
		return getMapRCACerts("CACHAIN256");
	}

	/**
	 * The three arrays are allocated on every call. An unknown tag or a parse failure is logged
	 * and returns null, so callers may hold null certificates.
	 */
	private static final X509Certificate getMapRCACerts(String whichCert) {

		byte[] mapRCA = {48, -126, 10, -117, 48, -126, 6, 115, -96, 3, 2, 1, 2, 2, 1, 0, 48, 13, 6, 9, 42, -122, 72,
				-122, -9, 13, 1, 1, 5, 5, 0, 48, -127, -113, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49, 19, 48,
				17, 6, 3, 85, 4, 8, 19, 10, 67, 97, 108, 105, 102, 111, 114, 110, 105, 97, 49, 32, 48, 30, 6, 3, 85, 4,
				10, 19, 23, 77, 97, 112, 82, 32, 84, 101, 99, 104, 110, 111, 108, 111, 103, 105, 101, 115, 44, 32, 73,
				110, 99, 46, 49, 20, 48, 18, 6, 3, 85, 4, 11, 19, 11, 69, 110, 103, 105, 110, 101, 101, 114, 105, 110,
				103, 49, 13, 48, 11, 6, 3, 85, 4, 3, 19, 4, 82, 111, 111, 116, 49, 36, 48, 34, 6, 9, 42, -122, 72, -122,
				-9, 13, 1, 9, 1, 22, 21, 108, 105, 99, 101, 110, 115, 101, 115, 64, 109, 97, 112, 114, 116, 101, 99,
				104, 46, 99, 111, 109, 48, 30, 23, 13, 49, 49, 48, 51, 48, 52, 50, 50, 48, 54, 51, 51, 90, 23, 13, 52,
				49, 48, 50, 50, 52, 50, 50, 48, 54, 51, 51, 90, 48, -127, -113, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2,
				85, 83, 49, 19, 48, 17, 6, 3, 85, 4, 8, 19, 10, 67, 97, 108, 105, 102, 111, 114, 110, 105, 97, 49, 32,
				48, 30, 6, 3, 85, 4, 10, 19, 23, 77, 97, 112, 82, 32, 84, 101, 99, 104, 110, 111, 108, 111, 103, 105,
				101, 115, 44, 32, 73, 110, 99, 46, 49, 20, 48, 18, 6, 3, 85, 4, 11, 19, 11, 69, 110, 103, 105, 110, 101,
				101, 114, 105, 110, 103, 49, 13, 48, 11, 6, 3, 85, 4, 3, 19, 4, 82, 111, 111, 116, 49, 36, 48, 34, 6, 9,
				42, -122, 72, -122, -9, 13, 1, 9, 1, 22, 21, 108, 105, 99, 101, 110, 115, 101, 115, 64, 109, 97, 112,
				114, 116, 101, 99, 104, 46, 99, 111, 109, 48, -126, 4, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1,
				1, 1, 5, 0, 3, -126, 4, 15, 0, 48, -126, 4, 10, 2, -126, 4, 1, 0, -85, 88, -45, 34, 30, -16, 54, 82,
				-52, -121, -109, -42, -67, 15, 65, -27, 76, -6, -94, -43, -90, -127, -77, 22, -19, 58, -48, -120, 23,
				-55, 58, 98, -8, 122, -31, -91, -59, -74, 51, -123, -15, -50, -110, 86, 103, 73, -92, 64, 91, -34, -109,
				77, 43, -74, 9, -122, 101, 115, -55, 16, -48, 125, 31, 123, -113, 110, 34, 70, -80, -120, 6, -57, 103,
				-66, -6, -6, -33, -31, -6, 57, 60, 115, 66, -83, -73, 108, 73, 49, -86, 109, 123, -65, -11, 123, -75,
				103, -106, 119, 86, -19, 122, -8, 48, -3, 88, -32, 18, -108, 17, 87, -63, 102, 25, -20, 17, -97, 100,
				49, -55, 60, -12, 119, -89, -115, -86, -98, 86, -112, 76, -124, 115, 120, 67, -120, -55, 112, -74, -117,
				32, 48, 117, 65, 64, 112, -112, 16, 96, -118, -12, 59, -58, -106, 102, -122, -13, 42, 63, -75, -35, 114,
				-52, -36, 108, -9, 48, 126, -42, 84, -61, -17, -64, -29, -42, 0, 91, 112, -119, -1, 46, -108, -117, 21,
				70, -116, 47, -13, 50, 34, -23, 73, -95, 107, 101, -81, 62, 67, 23, -26, -64, 64, 73, -57, 87, 105,
				-124, 43, 41, -99, -44, 27, -4, 83, 45, 13, -39, -79, 69, -88, -109, 52, -122, 88, -78, -14, 29, 94,
				-106, 97, -83, -16, 73, 41, 24, -13, 6, 95, 108, 58, 87, 2, -117, -65, 57, -22, 105, 54, -78, 83, -1,
				-80, 33, -124, 102, 82, 63, 49, -7, -56, -24, 39, 107, -61, -54, 2, 65, -15, 110, 65, -10, -4, -42, -29,
				2, -78, -93, -36, 50, 82, 91, 67, -23, 23, 31, -91, -1, 96, 31, 113, 5, -25, -121, 127, -93, -111, 117,
				48, -22, 117, 24, 80, -96, 40, -128, -8, 118, -80, 115, -42, 63, 108, -36, 84, 76, 85, 32, -15, -117,
				-47, -91, -36, -112, -43, 92, 67, -99, -106, 20, 104, -22, -120, -6, -75, 37, -94, 8, -102, -127, -113,
				-20, -114, -67, 4, -20, -46, -26, 22, -5, -13, 42, 32, -73, 120, 21, 58, -55, -43, -25, -100, 7, 79, 58,
				-101, -54, -101, 75, 24, 60, -62, -16, 37, -46, -54, 110, 47, -116, 40, 45, -72, -27, 59, -81, -61, -45,
				-103, -42, 89, 59, -90, 106, -84, 118, -127, 127, -26, -90, -34, -79, 69, 61, 59, -38, 97, -74, -95,
				-12, 43, 108, 61, 29, 5, -73, -107, 31, 1, 27, -9, -20, 111, -37, -45, 68, -77, -17, -99, 9, -101, -121,
				28, -20, 35, -12, 60, 33, -20, 118, -30, -121, -15, -44, 86, -8, -114, -81, -100, -70, 89, 68, 30, -25,
				-98, 1, -126, -71, -27, 95, -96, 11, 0, -12, -68, 94, 107, 65, 88, -108, 117, -104, -37, -41, -10, 45,
				63, -79, -40, 58, 124, -111, -55, -50, -71, 29, -79, 59, 58, -90, -119, 45, 42, 22, 75, -117, 20, -127,
				-81, 47, 118, -99, -23, -70, -128, -16, 79, 47, -22, -40, -73, -94, 101, -60, 1, -19, 48, -30, -68, 91,
				73, -118, -54, 45, 120, 80, -122, -125, -78, -98, -55, -51, 24, 61, -30, 64, -19, -90, 28, 0, 52, -111,
				-86, -61, -41, 36, -56, -21, 78, 94, 73, -93, -89, -69, 37, -108, 47, -35, 122, -64, 95, -109, 99, 20,
				-19, 62, -78, 118, 82, 55, -31, 24, 42, -18, -57, 69, 3, 47, 53, -56, 76, -88, 85, -107, -87, 92, -124,
				81, 70, -1, -62, -49, -112, 104, -27, -38, 64, 76, -122, -24, -28, -43, -43, 10, 7, -35, -88, 64, 4,
				-125, 113, 104, -40, -26, -87, 53, -68, -117, -115, 10, 66, -90, -88, -42, -75, -124, 104, 83, -109,
				-79, -77, -65, -39, -85, 111, -59, 47, -86, -19, 22, -109, 33, -117, 36, 53, 103, -82, -52, 82, 92, -70,
				-46, 35, 2, 68, -53, 28, 32, -69, 33, 32, -113, 18, 12, -62, 6, -116, -128, 47, -51, -62, -123, 0, 71,
				87, 21, -122, -65, 40, -17, 104, 16, 8, 82, -66, 114, 89, -47, -109, -67, 19, -52, 103, -4, -47, 110,
				-28, -100, 5, -20, 58, 102, 119, -119, 41, 66, 8, 66, -115, -22, -121, -22, 85, -47, 115, -86, 8, -67,
				-72, 30, 46, -25, 105, -12, 34, 21, -82, 61, -84, -128, 96, 13, -74, 122, -75, -56, 12, 127, -88, 22,
				-81, 4, -37, 89, 123, -81, -36, 25, -44, -89, -61, 67, -89, -14, -115, -29, -37, 31, 76, 84, 89, 93, 82,
				59, 3, -11, 46, -42, -55, 26, -1, -1, -120, 54, 102, -5, -94, -91, -5, -36, 14, 121, -27, -122, 36, -75,
				-5, -9, -34, -20, -43, -73, 75, 59, 4, 95, 34, 125, 35, -69, 70, 100, 42, -48, -27, -61, 6, 60, 117, 98,
				52, 126, -109, -125, 7, 42, 117, 124, 94, 80, -114, -94, -99, -110, -34, -29, -15, -121, 64, -125, 71,
				-39, -125, 74, 44, -104, -29, 24, 16, 57, 106, 80, -54, 102, 115, -11, 96, -69, 15, -116, 69, 54, 39,
				64, 84, 11, -62, -21, -55, -37, 68, -120, -33, 73, 15, 89, 76, 123, 109, -4, -24, -32, -44, 63, 79, 71,
				8, 114, 40, 40, -74, -29, 54, 26, 64, 78, 122, -74, 26, 111, -8, -44, 26, -91, -21, -67, 2, -76, 88, 88,
				-104, 45, 87, 92, -62, -94, 63, 117, -96, 95, 0, 19, 109, -96, -54, -44, -21, -25, -20, -69, -43, 89,
				26, 26, 92, 92, 82, -54, 93, -41, 102, 126, 30, 83, -74, 54, -114, 2, -37, 60, 116, -97, -5, 20, -128,
				113, 82, 117, -29, 63, -47, 8, 10, -127, 5, -112, -82, 25, 12, 38, 10, 54, 21, 9, -110, 41, -4, -40, 17,
				-57, -116, -100, -56, 44, 107, -114, -61, -27, -58, 11, -81, -114, -82, 40, 48, 61, -23, -83, 34, 37,
				27, 44, -31, 18, -74, 127, 58, 83, 11, -88, 78, 111, -107, 45, -5, -98, 103, 3, -44, 112, 90, 59, 21,
				93, 49, 62, -123, -66, -65, 44, -6, -87, -18, 116, 121, -118, 44, -62, -117, 2, 3, 1, 0, 1, -93, -127,
				-17, 48, -127, -20, 48, 29, 6, 3, 85, 29, 14, 4, 22, 4, 20, 118, 81, -127, 93, -1, -110, 97, -74, -37,
				36, -122, 48, 86, -87, 54, 32, 7, -101, 38, 67, 48, -127, -68, 6, 3, 85, 29, 35, 4, -127, -76, 48, -127,
				-79, -128, 20, 118, 81, -127, 93, -1, -110, 97, -74, -37, 36, -122, 48, 86, -87, 54, 32, 7, -101, 38,
				67, -95, -127, -107, -92, -127, -110, 48, -127, -113, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49,
				19, 48, 17, 6, 3, 85, 4, 8, 19, 10, 67, 97, 108, 105, 102, 111, 114, 110, 105, 97, 49, 32, 48, 30, 6, 3,
				85, 4, 10, 19, 23, 77, 97, 112, 82, 32, 84, 101, 99, 104, 110, 111, 108, 111, 103, 105, 101, 115, 44,
				32, 73, 110, 99, 46, 49, 20, 48, 18, 6, 3, 85, 4, 11, 19, 11, 69, 110, 103, 105, 110, 101, 101, 114,
				105, 110, 103, 49, 13, 48, 11, 6, 3, 85, 4, 3, 19, 4, 82, 111, 111, 116, 49, 36, 48, 34, 6, 9, 42, -122,
				72, -122, -9, 13, 1, 9, 1, 22, 21, 108, 105, 99, 101, 110, 115, 101, 115, 64, 109, 97, 112, 114, 116,
				101, 99, 104, 46, 99, 111, 109, -126, 1, 0, 48, 12, 6, 3, 85, 29, 19, 4, 5, 48, 3, 1, 1, -1, 48, 13, 6,
				9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -126, 4, 1, 0, -104, -117, 95, 74, -117, -63, 27, -81,
				36, -124, 6, 33, 56, 115, -35, 48, 20, 41, -11, 3, 4, 126, -114, 5, -18, 66, -95, -96, -67, -17, -116,
				102, 60, 95, -40, -122, 98, -128, 27, 94, -93, -120, 118, 79, 89, 119, 77, -32, -57, -86, 31, 114, 14,
				-70, -7, 121, 67, 124, 29, 119, -66, -31, 23, -79, -4, -60, 32, -121, -55, 14, -30, -95, -111, -11, -55,
				109, -3, -107, -39, -50, 117, 81, -71, 116, -56, 124, 97, -31, -8, -125, -70, 72, 31, -25, 2, 64, -112,
				-43, 13, 40, -57, -113, -88, 16, 109, 45, -4, 40, 41, -10, 48, 91, 67, 17, -77, -96, 72, 77, -75, 77,
				93, -15, 29, 118, 60, -101, 56, 37, 49, -24, 125, 7, -70, -38, -15, -56, 83, 71, -69, 36, -66, 12, -85,
				36, 100, 66, 9, -81, 88, -112, 54, -12, -80, -42, 7, 91, -117, -105, 70, 116, -38, 50, -53, -16, -76,
				-29, -110, 84, -18, -7, 104, 99, 94, 16, 69, -58, 68, -53, -18, 53, 116, -10, -3, 62, -1, -121, 92, -51,
				120, -83, 59, -93, -61, -100, 108, 100, 120, 118, -109, 123, -72, -96, 117, -42, 3, 91, 16, 36, -107,
				78, -44, -31, -27, 100, 66, 62, 41, -3, 8, 2, -99, 126, 17, 53, 102, 103, -105, -106, 42, 81, -106, -67,
				-85, -68, -45, -34, 2, 45, 97, -94, -18, 60, -16, 80, 123, -45, -124, 64, -76, -95, -110, -84, -94, 111,
				94, -77, 98, 10, -47, -79, -51, 79, -80, 107, 58, -37, -27, -28, 92, -60, 29, 21, 126, -120, -51, -17,
				22, 79, -101, 15, 43, -100, 12, -70, 11, -101, -67, 56, 91, 106, -54, -4, 53, 81, 47, -41, 66, 98, -127,
				-44, 72, 101, 0, -39, 14, -112, -85, -102, 35, -65, 95, -121, 48, 106, -1, -26, 78, -114, -114, -64, 3,
				36, 98, 15, 97, -49, -2, -103, 118, 26, 70, 110, -59, 32, -29, 18, -45, 64, 43, -75, 79, -108, 105,
				-128, -3, -73, -110, 51, 104, -1, 102, 35, -69, -62, -22, -30, 61, 40, -83, -83, -36, 31, 127, 39, -77,
				-85, 85, 69, -12, -50, -33, 85, -23, 1, -21, 60, 52, -122, -27, -65, 116, 90, 54, 3, -27, -66, -17, -51,
				18, -76, 116, 96, -119, -57, -29, -81, 72, 40, -123, 48, 86, -37, 78, 62, -65, 37, -108, 52, -20, -73,
				111, 76, -72, 113, 74, -89, -61, 5, 10, -43, 37, -59, -88, -90, -57, 19, -58, 74, -29, -92, 87, 100, -8,
				86, -16, -79, -12, -88, 26, -4, -56, 20, -11, 100, 82, 97, 23, 114, -126, -120, -9, 25, 82, -102, -38,
				81, -82, -72, -52, 94, -17, 48, -102, -82, -38, 76, -34, -26, -24, -63, 77, -49, -83, 12, -96, 66, -73,
				-18, 119, 1, -24, -101, 126, -34, 9, 16, -68, 31, -89, -59, 103, -127, -15, -126, 79, -55, -113, 99,
				-124, -48, 91, 90, 60, 65, -109, 10, -107, -51, -28, 17, 76, -23, -120, -90, 39, -64, 2, -92, -1, 20,
				-6, 37, 23, 34, 39, 115, 92, -48, 23, -119, -128, -80, -125, -112, -30, -124, 32, -44, 118, -51, -33,
				98, 109, 44, 54, 107, -85, 22, 6, 124, 8, 109, -73, 108, -26, -29, 21, 32, 25, -118, 35, -71, 1, 27,
				103, -76, -114, 127, 41, -111, 125, -97, -126, -34, 24, 30, -47, -93, 67, -63, -21, -11, -31, 29, -66,
				42, -71, 43, 47, -17, 72, -96, 101, -31, -59, -41, -2, 54, -46, -53, -65, -104, -29, 116, 15, 112, 37,
				91, -70, 96, 50, -94, 60, 3, 107, -63, -70, -24, 17, -82, 68, -106, 86, 26, -84, 99, 127, 26, 125, -47,
				23, -13, 63, 73, -102, -12, -27, -55, -94, 105, -36, 121, 80, -87, -75, 118, 80, 122, -125, 36, 98, -34,
				-49, 117, 22, 62, -8, -79, 100, -108, -10, -81, -5, -33, 114, -7, 60, -38, 4, 5, 51, 10, 72, -60, -77,
				-75, -116, 124, 7, 23, -115, -44, 37, -86, 119, 68, -126, -92, 73, 76, -96, 53, 127, -69, -44, 42, -88,
				56, 30, 30, -75, 114, -89, -108, 61, -64, -71, 0, 117, 57, -122, -98, 39, -52, -24, 77, -102, 9, -127,
				70, 32, -71, 38, 41, 5, -14, -124, 104, 97, 124, -51, -75, 126, 97, -9, 8, 53, -105, -56, 16, -64, 33,
				111, 92, -40, 75, -66, 29, -80, -94, 90, 57, -40, -53, -88, -31, -49, -41, -87, 117, 1, 64, 116, 60,
				109, -112, -85, 49, -54, -113, -62, 23, -101, -87, 105, -83, 40, -25, 7, 40, -97, -37, -9, -55, 92, -75,
				112, -44, 52, 42, 110, -128, 107, -121, -105, 32, -25, -105, -33, -81, 2, -24, 14, -48, -7, -111, -123,
				-55, 13, 29, -1, 126, -57, 51, 69, 42, -23, -94, 16, 14, -111, -76, -62, -72, -87, -30, 9, -67, 38,
				-106, 79, 40, 26, 76, 92, 104, 72, 80, 51, -20, 71, 78, 76, 85, -7, 103, 16, -2, -41, -119, -37, 65, 0,
				-115, -82, -112, 101, 88, -12, -1, 10, 36, -112, 52, -46, 9, -63, 97, 68, -96, 73, 26, -61, 66, -50,
				-26, 123, -40, 69, 36, -86, -122, 27, 10, 52, -9, -53, -4, -20, -82, 124, 41, -36, 87, 62, 83, 110, 45,
				48, 12, -39, 2, -92, -101, 52, 115, 15, -92, 39, -20, 68, 65, 0, 91, 122, 0, 94, -38, 87, -116, 20, -11,
				-29, -55, -46, -86, -121, 23, -24, -77, -4, -95, -55, -16, -77, 44, 11, 115, -112, 44, 110, 5, -33, 64,
				-41, -120, -49, 122, -113, 85, 21, 83, 34, -107, 87, -75, -106, 9, 58, -9, 91, -8, 41, 51, -24, -67,
				-62, 96, 42, 127, -38, -113, 50, -32, -91, 99, -42, -34, -59, -26, 3, 114, -108, 52, 45, -3, 93, 29, 67,
				-104, 102, -77, 71, 41, 127, 10, 89, 16, -60, 67, -75, -112, -58, -73, 67, 124, -42, -69, 11, 88, 101,
				107, -10, 80, 49, 4, 87, -2, 101, -42, -78, 126, -25, -11};

		byte[] mapRCA256 = {48, -126, 5, -118, 48, -126, 3, 114, -96, 3, 2, 1, 2, 2, 1, 1, 48, 13, 6, 9, 42, -122, 72,
				-122, -9, 13, 1, 1, 11, 5, 0, 48, 85, 49, 13, 48, 11, 6, 3, 85, 4, 10, 12, 4, 77, 97, 112, 82, 49, 33,
				48, 31, 6, 3, 85, 4, 11, 12, 24, 77, 97, 112, 82, 32, 69, 110, 103, 105, 110, 101, 101, 114, 105, 110,
				103, 32, 82, 111, 111, 116, 32, 67, 65, 49, 33, 48, 31, 6, 3, 85, 4, 3, 12, 24, 77, 97, 112, 82, 32, 69,
				110, 103, 105, 110, 101, 101, 114, 105, 110, 103, 32, 82, 111, 111, 116, 32, 67, 65, 48, 32, 23, 13, 50,
				49, 48, 56, 49, 54, 49, 57, 53, 54, 49, 50, 90, 24, 15, 50, 48, 53, 49, 48, 56, 48, 57, 49, 57, 53, 54,
				49, 50, 90, 48, 85, 49, 13, 48, 11, 6, 3, 85, 4, 10, 12, 4, 77, 97, 112, 82, 49, 33, 48, 31, 6, 3, 85,
				4, 11, 12, 24, 77, 97, 112, 82, 32, 69, 110, 103, 105, 110, 101, 101, 114, 105, 110, 103, 32, 82, 111,
				111, 116, 32, 67, 65, 49, 33, 48, 31, 6, 3, 85, 4, 3, 12, 24, 77, 97, 112, 82, 32, 69, 110, 103, 105,
				110, 101, 101, 114, 105, 110, 103, 32, 82, 111, 111, 116, 32, 67, 65, 48, -126, 2, 34, 48, 13, 6, 9, 42,
				-122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 2, 15, 0, 48, -126, 2, 10, 2, -126, 2, 1, 0, -62, 57,
				-60, 108, -102, 64, 1, 44, -124, -94, -33, -99, -59, 40, 19, -63, 124, -17, 108, -41, 114, 0, -49, -56,
				83, -127, 126, -81, 58, 78, -114, 2, 46, -10, -23, 111, 3, 118, 60, -23, -59, 25, 50, -5, -123, 20, 12,
				-49, 34, -111, -83, 105, 123, 113, -103, -46, -62, -49, -67, 123, -125, 100, 6, 55, 63, 40, -61, -32,
				-99, 98, -91, -21, 95, 53, 113, -60, 35, -49, 103, -20, 75, 62, 102, -127, 84, -108, 123, -105, -70,
				-77, 42, 19, 17, 123, 68, 30, -26, 30, -46, -37, -37, 62, 17, -24, 76, 123, 95, -63, -90, 17, 0, 123,
				69, 15, 90, -113, 95, 7, -98, 77, 106, 88, -79, 9, -27, 65, -128, 51, -28, 89, -57, 70, 125, -87, -9,
				98, -40, 95, 113, 95, -124, 86, -90, 74, 24, -108, 27, -35, 59, -55, 40, 16, 76, -78, 110, -51, 124,
				-111, -28, 114, 52, -21, -26, -66, -51, 115, 47, -78, -112, 125, 25, 1, 93, 6, 87, -71, -20, 114, 48,
				-101, -87, -56, 58, -38, -69, 30, 43, -59, 14, -11, -96, 80, 57, -91, -62, 80, -23, -82, -70, 34, 77,
				-56, -95, -111, 117, -106, -102, -72, 74, 111, 22, -106, -80, -88, 34, 74, 0, -4, -71, 1, -41, 92, -63,
				118, -85, -28, 3, 87, -94, 40, -96, -99, -93, 52, -126, 96, 88, 74, -97, 49, -80, -25, 93, -68, 101,
				-49, 4, -13, -113, 14, 2, 96, -122, -103, 87, 8, 9, -106, 126, 57, -41, -86, -36, 75, 23, -42, 125, 110,
				21, -26, 88, 51, -7, -128, 54, -2, 126, 47, -71, -24, -14, 76, -38, -104, -44, 52, 56, -79, -20, -58,
				-125, 89, -31, -5, 100, -67, 115, -37, 40, 75, -88, -73, 25, 26, 18, -123, -63, 112, 4, 109, 86, 55,
				-125, 29, -95, -61, -77, -81, 77, 89, 115, -1, -15, -110, -98, -64, -84, -113, -60, -7, -128, -90, -46,
				1, 103, 74, -114, 26, -17, -14, 64, 102, 105, -44, -115, -119, 55, -24, 118, -86, 49, -55, -54, -75, 46,
				79, 54, -128, 40, 26, -5, -81, -83, -59, -115, 126, -95, -24, -126, -78, 56, 76, 73, -13, 52, 122, -42,
				20, 22, -42, -39, -111, -7, 45, -73, 19, 8, -13, -33, 54, -93, -24, -65, -51, -51, 59, -94, 6, -39, 85,
				-119, -35, -46, -72, -116, -29, 122, -54, -21, -34, -118, -81, -40, -75, -71, 36, -83, -24, 95, 31, -60,
				103, 84, 97, 63, -110, -2, -5, 93, -28, 63, 25, -14, -44, 10, 3, -58, 121, -107, -13, -2, -5, 80, 96,
				115, 5, 111, 109, 116, -38, -3, 61, 86, 114, 90, 70, -52, -123, -3, 13, -91, 90, 53, 119, -22, -2, -77,
				-63, -114, 46, 60, -110, 21, 96, 111, -8, 13, -121, 123, 111, -104, -83, -119, -2, 91, 20, 4, 8, 55, 76,
				78, -114, -13, -121, 70, -50, 100, 114, -37, 52, -63, -117, 101, -114, 122, 34, -72, -11, -21, -7, 94,
				117, 2, 3, 1, 0, 1, -93, 99, 48, 97, 48, 14, 6, 3, 85, 29, 15, 1, 1, -1, 4, 4, 3, 2, 1, 6, 48, 15, 6, 3,
				85, 29, 19, 1, 1, -1, 4, 5, 48, 3, 1, 1, -1, 48, 29, 6, 3, 85, 29, 14, 4, 22, 4, 20, 104, 97, 112, -30,
				86, -18, 48, 20, -42, 1, -101, 112, -4, 37, 54, 102, 13, 93, -87, 59, 48, 31, 6, 3, 85, 29, 35, 4, 24,
				48, 22, -128, 20, 104, 97, 112, -30, 86, -18, 48, 20, -42, 1, -101, 112, -4, 37, 54, 102, 13, 93, -87,
				59, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11, 5, 0, 3, -126, 2, 1, 0, 58, 92, 30, -30, 4, -84,
				-118, -43, 32, -67, -10, 22, -27, 90, 50, -45, -53, -34, 73, -55, -121, -113, -34, 66, 35, 7, 86, -10,
				78, -115, -57, -85, -59, -37, -111, -119, 12, -108, 96, -84, 43, -74, 66, -70, -97, -2, -106, 26, -122,
				-18, -17, -70, -72, 115, -98, -68, 66, 85, 123, -73, -82, 124, 60, 93, 35, -78, 67, -32, 41, 38, 90, 99,
				-60, 29, -117, 37, -77, -61, -106, 115, 88, -35, 5, 44, 63, 69, -127, -111, -97, 122, 88, -58, -67, -13,
				-96, -48, 95, -69, -32, -41, 12, 45, -4, 77, -70, -12, -1, 62, 25, 124, 7, -117, 116, 85, -4, -90, -118,
				-14, -26, -80, -127, 96, -20, 18, 83, 14, 102, 15, 29, -113, -105, 126, -48, 59, 32, 68, 28, 16, 104,
				-43, 122, -102, -69, -13, 70, 19, 7, 28, -111, -45, -75, -61, 75, 117, 80, 31, 18, -44, 103, -51, -112,
				-65, 26, -48, 88, -81, 34, 10, -78, -8, 106, 101, 116, -2, 64, 61, 41, -51, -55, 21, -99, 16, -77, -61,
				-12, 38, 100, 113, 15, 57, 60, 110, -117, -106, 34, 68, -31, 109, 42, 69, 116, -74, -105, 73, -21, -113,
				50, -115, -17, 11, 32, -18, 123, 84, 114, -66, 57, -20, 111, -100, 83, 4, -76, 95, 116, -11, 97, 55, 31,
				46, -40, 14, -28, 25, -14, 58, -6, -63, -65, -83, 1, 42, -41, 13, -89, -106, 61, -120, -50, -50, -42,
				63, 48, -20, 52, -56, -13, 120, 123, -127, -65, 38, -53, 23, 9, 102, 102, 50, 35, -42, -125, 45, 30, -9,
				-97, -120, 56, -64, 102, -2, 63, -110, 54, 107, -71, 71, -79, -55, -76, 54, -59, -44, 101, 76, -30, 80,
				-89, 89, -44, 127, 57, 57, 89, 125, 27, 51, -2, -119, -92, -104, -114, 85, -53, -103, -28, -33, 80, 45,
				41, 124, -68, 62, -87, 55, 93, 114, -125, -75, 49, -30, -72, 95, 80, -9, 36, 93, 8, 104, 124, 83, 25,
				-106, -96, -31, -126, -115, 40, -67, 67, -101, 117, -76, 17, -35, 91, -22, -69, 112, -98, 65, -97, 86,
				-71, 66, 111, 108, 83, -24, 81, -112, -47, -92, 7, -126, 127, 113, -7, -44, 96, 78, 58, 120, 61, 88, 14,
				-67, -63, 47, -124, 40, -16, -60, -110, 83, -82, 104, -44, 38, 89, -28, 46, -44, -108, -76, -4, 71, 120,
				-5, -112, 22, -90, 57, -76, 59, -124, 70, -24, 80, -44, -64, 64, 1, -44, 26, 102, 103, 93, 4, -116, -77,
				108, -108, -62, -1, 115, 72, -56, -100, 83, -9, -125, 114, -1, -73, -53, 49, 24, 31, -11, 44, -24, 32,
				8, -12, -111, -103, -48, 28, -125, -23, -34, 46, -22, 45, -45, -75, -29, 91, -39, 13, -115, 120, 45,
				-91, -11, -32, -66, -10, -43, -20, -3, -22, 93, 27, -33, 10, -31, 68, -85, -65, 124, -19, 78, -49, -20,
				19, 61, -35, 125, -8, 68, 15, 115, -15, 115, 45, 32, -103, -100, -5, -77, 64};

		byte[] mapRCAChain256 = {48, -126, 5, -109, 48, -126, 3, 123, -96, 3, 2, 1, 2, 2, 1, 2, 48, 13, 6, 9, 42, -122,
				72, -122, -9, 13, 1, 1, 11, 5, 0, 48, 85, 49, 13, 48, 11, 6, 3, 85, 4, 10, 12, 4, 77, 97, 112, 82, 49,
				33, 48, 31, 6, 3, 85, 4, 11, 12, 24, 77, 97, 112, 82, 32, 69, 110, 103, 105, 110, 101, 101, 114, 105,
				110, 103, 32, 82, 111, 111, 116, 32, 67, 65, 49, 33, 48, 31, 6, 3, 85, 4, 3, 12, 24, 77, 97, 112, 82,
				32, 69, 110, 103, 105, 110, 101, 101, 114, 105, 110, 103, 32, 82, 111, 111, 116, 32, 67, 65, 48, 32, 23,
				13, 50, 49, 48, 56, 49, 54, 49, 57, 53, 54, 49, 50, 90, 24, 15, 50, 48, 53, 49, 48, 56, 48, 57, 49, 57,
				53, 54, 49, 50, 90, 48, 91, 49, 13, 48, 11, 6, 3, 85, 4, 10, 12, 4, 77, 97, 112, 82, 49, 36, 48, 34, 6,
				3, 85, 4, 11, 12, 27, 77, 97, 112, 82, 32, 69, 110, 103, 105, 110, 101, 101, 114, 105, 110, 103, 32, 83,
				105, 103, 110, 105, 110, 103, 32, 67, 65, 49, 36, 48, 34, 6, 3, 85, 4, 3, 12, 27, 77, 97, 112, 82, 32,
				69, 110, 103, 105, 110, 101, 101, 114, 105, 110, 103, 32, 83, 105, 103, 110, 105, 110, 103, 32, 67, 65,
				48, -126, 2, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 2, 15, 0, 48, -126,
				2, 10, 2, -126, 2, 1, 0, -93, -75, 14, -63, -74, -56, -52, -103, -119, -17, 105, -66, 53, 82, -117, 122,
				-93, -56, 4, 117, -46, 38, -63, -101, -55, -93, 72, -1, -91, 117, 41, -74, 89, 78, 27, 47, -53, 112,
				-43, 23, 79, 88, -28, 69, -98, 56, 28, -17, 14, 89, -12, 53, 3, -23, -35, -97, -98, -26, -2, -39, -20,
				22, 73, -118, -114, -91, 91, 124, 66, -109, -99, 4, 122, -42, 126, -80, -90, 3, 17, -1, 34, 90, 12, -81,
				49, -81, -86, -114, 124, 4, 83, 100, 35, 12, -32, -108, -107, -55, 93, -97, 118, 74, -33, 75, 55, -34,
				52, -31, 93, -51, 54, -125, -35, 61, -46, 99, 112, 89, 74, -109, 46, 68, -61, -80, -128, -29, 51, -109,
				-80, 95, -82, -113, -116, -111, 73, -8, 60, 116, -7, -101, -113, 109, 46, -42, -26, -92, 5, -107, -79,
				-52, 27, -35, -122, -101, -36, 24, -69, -81, 9, -91, 47, 78, -88, 47, 46, 71, -66, 39, 76, -71, 33, -84,
				-31, -119, 70, 56, -101, -63, -22, -6, -6, -21, -87, -85, -67, -9, -2, 31, -103, 127, 55, 83, -49, 83,
				-9, -24, -20, 47, -44, 87, 47, 33, -33, -54, -23, 71, -56, -14, 92, 18, 31, -109, -1, -5, -33, -18, -54,
				-15, 73, -16, -80, -5, -112, -69, 77, -72, -3, 48, 126, 117, 34, -100, -113, -76, -104, -117, -59, 11,
				-73, -97, 45, -68, -57, -68, -63, 86, 127, -98, 80, -60, -69, -114, 47, -118, -30, 29, -63, -42, 74, -7,
				8, 91, -90, 81, -67, -17, 34, -7, 91, 122, -27, 2, -7, 86, -42, -81, -79, 34, -14, -105, -118, -100, 99,
				-42, 7, 75, -10, 101, 77, -24, -69, 50, -35, 45, 45, 75, 0, -50, 46, -53, 71, 3, 68, -105, -84, -40, 78,
				-30, -124, 57, -11, -65, -23, 34, -24, -40, -48, -46, -10, -30, -20, -33, 57, 79, 84, 82, -54, 26, -99,
				124, 39, 4, 36, -4, -123, -44, 104, 64, 13, 63, 35, -46, 86, 29, -77, -102, -1, -17, -120, 66, 115,
				-102, 113, -32, -61, -13, -57, -104, -45, -77, -98, -81, -59, 110, -80, -13, -88, -21, 46, 103, 70, -80,
				-97, 71, 21, -77, -77, 33, 48, 100, 38, -34, 37, 31, 24, -118, -84, -109, -20, -111, 20, -20, -38, 52,
				-20, -13, -11, 101, -14, -77, 33, -62, -108, 116, 38, 32, -69, 90, -8, 14, 114, 97, -88, 46, -21, 101,
				-36, -114, -94, 45, 60, 6, -16, -108, -115, -25, 122, 44, -109, 60, 61, -2, 45, 76, 0, 103, -121, 93,
				-61, 45, -112, 54, 3, -7, -10, -9, -60, 109, 92, 93, 23, 17, 46, -75, 72, -118, -30, -75, -67, 34, -77,
				-103, 91, -60, 5, -59, 107, 47, 92, -122, 18, -15, -125, -70, -113, -12, 86, 3, 10, 77, -88, -69, 40,
				-50, 91, 43, -53, -123, -4, -91, 104, 42, 23, -99, -63, -66, -7, -128, 66, -11, 61, -67, -46, 63, 48,
				16, 45, -89, 69, 68, 53, -83, 2, 3, 1, 0, 1, -93, 102, 48, 100, 48, 14, 6, 3, 85, 29, 15, 1, 1, -1, 4,
				4, 3, 2, 1, 6, 48, 18, 6, 3, 85, 29, 19, 1, 1, -1, 4, 8, 48, 6, 1, 1, -1, 2, 1, 0, 48, 29, 6, 3, 85, 29,
				14, 4, 22, 4, 20, 75, -101, 106, -15, -24, 85, 62, 99, -120, 111, -13, 124, -115, -57, -119, 3, 116,
				120, 47, 51, 48, 31, 6, 3, 85, 29, 35, 4, 24, 48, 22, -128, 20, 104, 97, 112, -30, 86, -18, 48, 20, -42,
				1, -101, 112, -4, 37, 54, 102, 13, 93, -87, 59, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11, 5,
				0, 3, -126, 2, 1, 0, -90, -32, 31, -117, 31, -91, -53, 106, -92, -24, 74, -105, 67, 117, -123, -28, -55,
				5, 13, -80, -42, 71, -10, -88, 97, 82, 88, -87, -67, -57, 105, 4, 45, -46, -93, 119, 112, 103, 118, -18,
				100, -113, -3, -76, 14, -2, -121, -65, 19, -115, 114, 101, 86, 93, -12, -46, -4, -39, -94, 78, -87, -83,
				60, -118, 75, -45, -93, 84, -34, -41, 90, 22, -19, -64, -25, 32, 111, 39, 99, 63, 65, 28, -93, 101, -16,
				37, 102, 110, 10, -77, 82, 127, 72, -113, 99, 69, 57, -66, -11, 101, 100, -123, 126, 123, -5, -55, 70,
				57, -52, -76, 67, -110, 56, 14, 123, -96, -103, -73, -17, -110, -11, 89, 56, 72, -91, -54, 73, 39, 22,
				-84, 78, -47, 109, -15, -64, -43, -43, 126, -105, 99, -31, -50, 19, 39, 40, -8, -10, 54, 22, 60, 26,
				-108, -20, -82, 2, -18, -86, -98, 118, -116, 100, 99, -8, 94, 35, 11, 24, -77, -94, 104, -62, -108, 79,
				-15, -105, 99, -92, -112, -119, 99, -64, 102, 78, 61, 37, -42, 96, 61, -115, 14, 37, 11, -25, -4, -63,
				-83, 4, 65, 109, 40, 29, 91, 5, -69, -52, -89, 121, -46, -42, 72, 15, -125, -78, 8, 23, 99, -75, -77,
				-14, -103, -97, -31, 89, 45, 54, 27, 14, -96, -97, 121, -20, -121, 31, -121, -81, 55, 57, 109, -1, -108,
				-110, -12, 3, -24, 46, -58, -29, -41, 81, 11, -19, 34, 114, -65, -33, -118, -106, 29, 69, 47, -117, 115,
				-28, 127, 71, -118, 106, 1, 97, -74, -57, -70, -28, -17, -36, 2, -61, 36, 18, 60, 68, 124, -81, 127,
				-16, 75, 71, 79, -90, 124, 72, -117, -126, -20, -28, 127, -88, 45, 54, -57, -98, 100, -58, 123, -111,
				40, 96, -62, -114, 90, -101, -122, -15, 93, 111, -32, -94, -8, 118, 88, 47, 86, -117, 83, 51, 44, 96,
				87, 99, 75, 41, -14, 10, 101, -10, 78, 123, 43, 24, 21, 15, -4, -89, -59, 71, 3, 84, -89, -44, -40, 89,
				101, 2, 121, 115, -117, -72, 104, -9, 51, -22, 7, 93, 61, -77, -113, -11, -35, 34, 45, -31, 58, 40,
				-109, 95, -89, 7, 94, 30, 127, -8, 89, 36, -18, 45, 81, -4, 32, -62, 50, -59, -47, 31, -43, -12, -52,
				-76, 28, 23, -10, 92, 112, -78, -38, -35, -24, 30, -56, -76, 19, 37, 23, -8, 44, -113, -101, 53, -51,
				-85, 26, 50, -6, -52, -62, -28, -85, -80, -51, 85, -37, -84, -34, 117, -5, -35, 98, -91, -112, -85, -88,
				-56, 64, -91, 5, -113, 0, 8, -61, -29, -4, 120, 85, 9, 56, 40, -49, 51, -80, -71, 10, -26, 61, 35, -51,
				-23, -63, -17, 50, -82, 66, -33, -121, -71, 55, 98, 71, 111, -18, -8, -127, 56, 92, -4, 118, -65, 43,
				-24, 111, -35, 103, 118, 96, -12, -93, 3, 33, 65, -100, 41, -111, -103, 56, 53, 26, 109, -23, 30, -106,
				-92, -67, -120, -126};

		X509Certificate ca = null;
		byte[] rawCert;
		if (whichCert.equals("CA")) {
			rawCert = mapRCA;
		} else if (whichCert.equals("CA256")) {
			rawCert = mapRCA256;
		} else if (whichCert.equals("CACHAIN256")) {
			rawCert = mapRCAChain256;
		} else {
			if (LOG.isErrorEnabled()) {
				LOG.error("Failed to generate CA cert");
			}
			return ca;
		}
		// CertificateFactory for X.509 reads the DER bytes from the stream and builds the
		// certificate.
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bis = new ByteArrayInputStream(rawCert);
			ca = (X509Certificate) cf.generateCertificate(bis);
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Failed to generate " + whichCert + " cert", e);
			}
		}
		return ca;
	}

	/**
	 * Rotates ASCII letters by 13 places and keeps their case. Other characters pass unchanged,
	 * and applying it twice restores the input. Example: "abc" becomes "nop", and "N" becomes "A".
	 */
	private static String rot13(String in) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			// 'A' to 'M' are caught first, so the last test on 'A' to 'Z' only sees 'N' to 'Z'.
			if (c >= 'a' && c <= 'm')
				c += 13;
			else if (c >= 'n' && c <= 'z')
				c -= 13;
			else if (c >= 'A' && c <= 'M')
				c += 13;
			else if (c >= 'A' && c <= 'Z')
				c -= 13;
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The input is in seconds and is multiplied up to milliseconds. The pattern gives two-digit
	 * day, abbreviated month and four-digit year with no separators, in the default locale and
	 * time zone. A new formatter is created per call because SimpleDateFormat is not thread-safe.
	 */
	private String getFormatedDate(long datelong) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy");
		Date date = new Date(datelong * 1000);
		return dateFormat.format(date);
	}
	
	/**
	 * Builds a one-line log summary of a license, or "" for null. Only the first capability from
	 * the NFS/POSIX client group adds posixnodes, and later ones from that group fall through
	 * every branch. Gold, platinum and maxnodes are added whenever present. deletable is false for
	 * both base types, and grace compares the expiration seconds with the current seconds.
	 */
	private String getLicenseInfoStr(LicenseInfo lInfo) {
		StringBuilder licInfo = new StringBuilder();
		if (lInfo == null) {
			return licInfo.toString();
		}
		licInfo.append("License id:" + lInfo.getHash());
		licInfo.append(", description:" + lInfo.getDescription());
		if (lInfo.hasExpirationdate()) {
			long exp = lInfo.getExpirationdate();
			licInfo.append(", expiry:" + getFormatedDate(exp));
		}
		if (lInfo.hasStartDate()) {
			long exp = lInfo.getStartDate();
			licInfo.append(", starts on:" + getFormatedDate(exp));
		}
		if (lInfo.hasIssuedate()) {
			long iss = lInfo.getIssuedate();
			licInfo.append(", issue:" + getFormatedDate(iss));
		}
		if (lInfo.hasModules()) {
			licInfo.append(", modules:" + lInfo.getModules());
		}
		boolean posixnodesFlag = false;
		List<Capability> l = lInfo.getCapabilitiesList();
		for (Capability c : l) {
			Feature feature = c.getFeature();
			
			if (!posixnodesFlag && (feature == Feature.NFS_CLIENT || feature == Feature.NFS_CLIENT_BASE 
					|| feature == Feature.POSIX_CLIENT || feature == Feature.POSIX_CLIENT_BASE)) {
				posixnodesFlag = true;
				String m = c.getFeatureData().getMaxNfsClientNodes();
				if (m != null && !m.isEmpty()) {
					licInfo.append(", posixnodes:" + m);
				}
			} else if (feature == Feature.POSIX_CLIENT_GOLD) {
				String m = c.getFeatureData().getMaxNfsClientNodes();
				if (m != null && !m.isEmpty()) {
					licInfo.append(", goldposixnodes:" + m);
				}
			} else if (feature == Feature.POSIX_CLIENT_PLATINUM) {
				String m = c.getFeatureData().getMaxNfsClientNodes();
				if (m != null && !m.isEmpty()) {
					licInfo.append(", platinumposixnodes:" + m);
				}
			} else if (feature == Feature.MAXNODES) {
				String m = c.getFeatureData().getMaxNodes();
				licInfo.append(", maxnodes:"+ m);
			} 
		}
		LicenseType lType = lInfo.getLicType();
		boolean additionalFeature = false;
		if (lType == LicenseType.AdditionalFeatures || lType == LicenseType.AdditionalFeaturesBase) {
			additionalFeature = true;
		}
		licInfo.append(", additionalFeature:" + additionalFeature);

		boolean deletable = false;
		if (!(lType == LicenseType.Base || lType == LicenseType.AdditionalFeaturesBase)) {
			deletable = true;
		}
		licInfo.append(", deletable:" + deletable);
		
		long time = System.currentTimeMillis();
		// Seconds since the epoch, cast to int to compare with the license's expiration date.
		int now = (int) (time / 1000);
		boolean grace = (lInfo.getExpirationdate() < now);
		licInfo.append(", grace:" + grace);
		return licInfo.toString();
	}

	/**
	 * Pairs a parsed license with its activation flag. The flag only moves from false to true,
	 * through activate. It is an inner class and carries no reference to the map that holds it.
	 */
	private class LicenseInfoInMemory {
		LicenseInfo lInfo;
		private boolean isActive;

		public LicenseInfoInMemory(LicenseInfo lInfo, boolean isActive) {
			this.lInfo = lInfo;
			this.isActive = isActive;
		}

		public LicenseInfo getLicenseInfo() {
			return lInfo;
		}

		public void activate() {
			isActive = true;
		}

		public boolean isActive() {
			return (isActive);
		}

		/**
		 * Counts as consumption only when the field is present and set to true.
		 */
		public boolean isConsumptionLicense() {
			return ( lInfo.hasConsumptionLicensing() && lInfo.getConsumptionLicensing());
		}
	}

        /**
         * Returns the first consumption license in map iteration order, active or not, or null.
         * addLicense uses a non-null result to refuse every other non-base license.
         */
        public License.LicenseInfo getConsumptionBasedLicense() {
		LicenseInfo lInfo = null;
		LicenseInfoInMemory lInfoInMemory = null;

		for (Iterator<LicenseInfoInMemory> it = licenses.values().iterator(); it.hasNext(); ) {
			lInfoInMemory = it.next();
			if (lInfoInMemory.isConsumptionLicense()) {
				LOG.debug("consumption license, hash- " + lInfoInMemory.getLicenseInfo().getHash());
				return lInfoInMemory.getLicenseInfo();
			}
		}

		return null;
	}

	/**
	 * Clears before filling, so licenses no longer in the source map disappear from memory. Each
	 * activation flag is computed at load time from the start date.
	 */
	private void addLicensesToMemory( Map<String, License.LicenseInfo> lInfos) {
		licenses.clear();
		for (Entry<String, License.LicenseInfo> entry : lInfos.entrySet()) {
			LicenseInfo lInfo = entry.getValue();
			boolean isActive = readyToActivate(lInfo);
			LicenseInfoInMemory lInfoInMemory = new LicenseInfoInMemory(lInfo, isActive);
			licenses.put(entry.getKey(), lInfoInMemory);
		}
	}

	/**
	 * Start dates are seconds, so the current time is divided down, and the comparison is
	 * inclusive. Example: start 1000 and now 1000.4 s give 1000 <= 1000, so the license is ready.
	 * A license without a start date is ready at once.
	 */
	public boolean readyToActivate(LicenseInfo lInfo) {
		if (!lInfo.hasStartDate()) {
			// without a start date the license is active from the beginning
			return true;
		}
		return (lInfo.getStartDate() <= System.currentTimeMillis() / 1000);
	}

	/**
	 * Returns null with a warning when the key is absent, which can happen if another thread
	 * removed it after the caller read the key set.
	 */
	private LicenseInfo getLicenseInfo(String key) {
		if (licenses.containsKey(key) == false) {
			LOG.warn("license with key:" +key + " not present");
			return null;
		}
		return licenses.get(key).getLicenseInfo();
	}

	/**
	 * A license without a type counts as base, as do Base and AdditionalFeaturesBase. Base
	 * licenses skip the consumption checks, the storage check and the file save in addLicense.
	 */
	private boolean isBaseLicense(LicenseInfo licenseInfo) {
		if (licenseInfo.hasLicType() && 
				!licenseInfo.getLicType().equals(LicenseType.Base) &&
				!licenseInfo.getLicType().equals(LicenseType.AdditionalFeaturesBase))
			 {
				return false;
		} else {
			return true;
		}
	}

    /* returns true if the license is a term based license */

    public boolean isTermLicense(License.LicenseInfo info) {
    	// A term license is any non-base license that is not flagged as consumption, including one
    	// where the consumption field is absent.
    	return (!isBaseLicense(info) && (!info.hasConsumptionLicensing() || !info.getConsumptionLicensing()));
    }

    /**
     * A term license takes priority. The consumption license is returned only when there is no
     * term license, and null when neither exists.
     */
    public License.LicenseInfo getAppliedLicense() {
	
	LicenseInfo lic = getTermLicense();
	if (lic != null) {
	   return lic;
	}

	return getConsumptionBasedLicense();
    }

	/**
	 * Returns the first term license in ConcurrentHashMap key order, which is unspecified, or null
	 * when there is none.
	 */
	public License.LicenseInfo getTermLicense() {
		if (licenses.size() == 0) {
			return null;
		}
		for (String key : licenses.keySet()) {
			LicenseInfo licenseInfo = getLicenseInfo(key);
			if (isTermLicense(licenseInfo)) {
				return licenseInfo;
			}
		}

		return null;
    }
    /*
     * returns true if a term based license is present
     */

    public boolean isTermLicensePresent() {
    	LicenseInfo lic = getTermLicense();
		return (lic != null);
    }
}
