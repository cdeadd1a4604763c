/*
 * Keeps the CLDB's configuration: startup properties layered under runtime properties, typed
 * getters over the inherited mutableConfigs and mutableConfigsStrings maps, the master/slave mode,
 * and the feature switches. Construction reads the fixed startup settings, finds the install
 * directory, reads the hostname and hostid files, then gives file-server features sequential bit
 * numbers. updateEnabledFeaturesList turns stored switch values into enabled and disabled lists
 * and a bitmap, which the missing-feature checks compare with what file servers report.
 * enableFeatureList normalizes names, writes them to the config table, sets them in memory and
 * rebuilds those lists. Each feature list's monitor guards its enabled and disabled lists.
 */
package com.galvitor.fs.cldb.conf;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ErrorCodeAndDesc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * mutableConfigs, mutableConfigsStrings, hostname, serverId and the upper-case settings are
 * inherited through CLDBConstants; the constructor assigns the upper-case startup settings through
 * initImmutableProperties, and the getters below read the two maps on every call rather than
 * caching them.
 */
public class CLDBConfiguration extends CLDBConstants {
	/**
	 * Runtime layer: setProperty, the integer and boolean setters and enableFeatureList write
	 * here. Any key absent here is looked up in startupProps, because startupProps is its defaults
	 * table.
	 */
	Properties props;
	/**
	 * Source of the immutable settings and the feature switches read at startup; never written by
	 * this class.
	 */
	Properties startupProps;

	/**
	 * Null until setConfFile is called; within this class only getConfFileName reads it.
	 */
	String confFileName;
	/**
	 * Volatile so the mode getters can read it without taking the lock setMode holds.
	 */
	volatile CLDBMode mode;

	/**
	 * Both switches start false in the constructor; as AtomicBooleans they can be read, set or
	 * compare-and-set from any thread without locking this object.
	 */
	public AtomicBoolean updateFSProperties = new AtomicBoolean();
	
	// Whether updates to the CLDB properties are allowed.
	public AtomicBoolean allowUpdates = new AtomicBoolean();

	Common.IPAddress cldbKvStoreIP = null;
	List<Common.IPAddress> kvStoreIPs = null;

	/**
	 * Filled once by setInstallDir during construction and never null afterwards. Every path
	 * getter below, for the key, ticket, hostname, hostid, core-site and DARE files, builds on it,
	 * so it must be set before readHostNameAndIdFromFile runs.
	 */
	String maprInstallDir = null;
	
	/**
	 * Public and volatile so one thread can publish the connection state and others see it without
	 * a lock; false after construction.
	 */
	public volatile boolean zkConnected = false;

	private static final Log LOG = LogFactory
			.getLog(com.galvitor.fs.cldb.conf.CLDBConfiguration.class);

	/**
	 * Modes the CLDB moves through; setMode refuses to move from either master mode to a slave
	 * mode.
	 */
	public static enum CLDBMode {
		INITIALIZE, MASTER_REGISTER_READY, SLAVE_READ_ONLY, BECOMING_SLAVE, MASTER_READ_WRITE;
	}

	/**
	 * Splits on commas and lowercases each token; null or empty input gives an empty list. Empty
	 * tokens are dropped and spaces are kept, so "A,,b " yields "a" and "b ".
	 */
	private List<String> getFeaturesFromString(String list) {
		List<String> result = new ArrayList<String>();
		if (list == null || list.isEmpty()) {
			return result;
		}
		StringTokenizer tokenizer = new StringTokenizer(list, ",");
		while (tokenizer.hasMoreTokens()) {
			result.add(tokenizer.nextToken().toLowerCase());
		}
		return result;
	}

	// ------------------ V2 Feature handling -----------------------------//

	// CLDB V2 feature(s) string supported
	public final String v2FeatureString = "cldb.v2.features.enabled";

	// The following features are supported
	public final String ParamStorePoliciesMapInCache = "cldb.feature.policiesmap.incache.enabled";

	public final String ParamVolumeNumCntrsInCache = "cldb.feature.volumenumcntrs.incache.enabled";

	public final String ParamVolumeNumSnapshotsInCache = "cldb.feature.volumenumsnapshots.incache.enabled";

	public final String ParamMaprUserFeature = "cldb.feature.mapr.user.enabled";

	/**
	 * Parsed once from the message's default comma list and not changed afterwards. Its monitor
	 * guards fileServerV2FeaturesEnabled and fileServerV2FeaturesDisabled, so any reader of those
	 * two lists must hold it.
	 */
	private List<String> fileServerV2Features;

	/**
	 * Tracked by name only, with no bit number; its monitor guards cldbV2FeaturesEnabled and
	 * cldbV2FeaturesDisabled.
	 */
	private List<String> cldbV2Features;

	/**
	 * Empty until the first updateEnabledFeaturesList call, then a snapshot of which sub-features
	 * read as enabled at that moment; a later mutableConfigs change shows here only after the next
	 * rebuild.
	 */
	private List<String> fileServerV2FeaturesEnabled;
	private List<String> cldbV2FeaturesEnabled;

	private List<String> fileServerV2FeaturesDisabled;
	private List<String> cldbV2FeaturesDisabled;

	/**
	 * Static keys. The ten passed to initMiscFeatures get bit numbers, while ParamTablesSupport
	 * and ParamBulkWriteSupport get none, so setEnableFeatureBit ignores those two.
	 */
	public static final String ParamBulkContainerCreateSupport = "bulk.container.create.support";

	public static final String ParamSealFileSupport = "mfs.feature.sealfile.support";

	public static final String ParamDeviceFileSupport = "mfs.feature.devicefile.support";

	public static final String ParamFastACRSupport = "mfs.feature.fastacr.support";

	public static final String ParamTablesSupport = "mfs.feature.tables";

	public static final String ParamBulkWriteSupport = "mfs.feature.bulkwrite";

	public static final String ParamDBSpillV2Support = "mfs.feature.db.spillv2.support";

	public static final String ParamDBAceSupport = "mfs.feature.db.ace.support";

	public static final String ParamDBRegionMergeSupport = "mfs.feature.db.regionmerge.support";

	public static final String ParamFileCipherBitSupport = "mfs.feature.filecipherbit.support";

	public static final String ParamSerializedCmdSupport = "mfs.feature.sercmd.support";

	public static final String ParamDBBulkLoadSupport = "mfs.feature.db.bulkload.support";

	/**
	 * Writes the same value to every V2 sub-feature key, file-server and CLDB alike.
	 */
	private void setV2Features(int val) {
		// put overwrites whatever is already stored under each key, so calling this after real
		// values were loaded would reset them all to val.
		for (String f : fileServerV2Features) {
			mutableConfigs.put(f, val);
		}

		for (String f : cldbV2Features) {
			mutableConfigs.put(f, val);
		}
	}

	/**
	 * The umbrella switch and every V2 sub-feature start at 0. Only file-server features get bit
	 * numbers; CLDB features are tracked by name alone.
	 */
	private void initV2Features() {
		// With the umbrella at 0, v2FeaturesEnabled and the V2 branch of isFeatureEnabled read
		// false until a stored value replaces it.
		mutableConfigs.put(v2FeatureString, 0);

		// The comma lists come from the default field values of the generated Version2Features
		// message, so the feature set is fixed by the message definition rather than by any
		// configuration file.
		Common.Version2Features v2 = Common.Version2Features.getDefaultInstance();

		fileServerV2Features = getFeaturesFromString(v2.getFileServerFeatures());
		// Numbers go out in list order from whatever maxFeatureNumber holds; the constructor
		// zeroes it first, so three V2 file-server features get bits 0, 1 and 2.
		for (String f : fileServerV2Features) { 
			addFeaturetoNameMap(f);
		}
		cldbV2Features = getFeaturesFromString(v2.getCldbFeatures());
		// After this each sub-feature key holds 0, so isFeatureEnabled finds a stored value for it
		// and does not fall back on the umbrella until that key is given another value.
		setV2Features(0);

		// Created empty here and filled by updateEnabledFeaturesList; until it has run,
		// getFeaturesEnabled adds no V2 names.
		fileServerV2FeaturesEnabled = new ArrayList<String>();
		cldbV2FeaturesEnabled = new ArrayList<String>();

		fileServerV2FeaturesDisabled = new ArrayList<String>();
		cldbV2FeaturesDisabled = new ArrayList<String>();
	}
	
	/**
	 * Hands out the next sequential bit number. Adding the same name twice maps it to the newer
	 * number and leaves the older number unused.
	 */
	private void addFeaturetoNameMap(String f) {
		// Post-increment: the feature gets the current counter value and the counter moves one
		// past it, so numbers never repeat within one construction.
		mapFeatureName.put(f, maxFeatureNumber++);
	}

	/**
	 * Runs after both V2 and V3 setup, so these ten keys take the numbers right after the
	 * file-server ones; with three V2 and two V3 file-server features, bulk container create gets
	 * 5 and DB bulk load gets 14.
	 */
	private void initMiscFeatures() {
		addFeaturetoNameMap(ParamBulkContainerCreateSupport);
		addFeaturetoNameMap(ParamSealFileSupport);
		addFeaturetoNameMap(ParamDeviceFileSupport);
		addFeaturetoNameMap(ParamFastACRSupport);
		addFeaturetoNameMap(ParamDBSpillV2Support);
		addFeaturetoNameMap(ParamDBAceSupport);
		addFeaturetoNameMap(ParamDBRegionMergeSupport);
		addFeaturetoNameMap(ParamFileCipherBitSupport);
		addFeaturetoNameMap(ParamSerializedCmdSupport);		
		addFeaturetoNameMap(ParamDBBulkLoadSupport);		
	}

	// ------------------ V3 Feature handling -----------------------------//

	// CLDB V3 feature(s) string supported
	public final String v3FeatureString = "cldb.v3.features.enabled";

	private List<String> fileServerV3Features;

	private List<String> cldbV3Features;

	private List<String> fileServerV3FeaturesEnabled;
	private List<String> cldbV3FeaturesEnabled;

	private List<String> fileServerV3FeaturesDisabled;
	private List<String> cldbV3FeaturesDisabled;

	private List<String> fileServerDiskFormatAffectingFeatures;

	/**
	 * Writes the same value to every V3 sub-feature key, file-server and CLDB alike.
	 */
	private void setV3Features(int val) {
		for (String f : fileServerV3Features) {
			mutableConfigs.put(f, val);
		}

		for (String f : cldbV3Features) {
			mutableConfigs.put(f, val);
		}
	}

	/**
	 * Same layout as the V2 setup, with its bit numbers following the V2 file-server ones.
	 */
	private void initV3Features() {
		// The V3 umbrella starts at 0; isFeatureEnabled consults it for V2 features as well and
		// for every name with no stored value.
		mutableConfigs.put(v3FeatureString, 0);

		Common.Version3Features v3 = Common.Version3Features.getDefaultInstance();

		// Numbering continues where the V2 loop stopped, so with three V2 file-server features the
		// first V3 one gets bit 3.
		fileServerV3Features = getFeaturesFromString(v3.getFileServerFeatures());
		for (String f : fileServerV3Features) { 
			addFeaturetoNameMap(f);
		}
		cldbV3Features = getFeaturesFromString(v3.getCldbFeatures());
		// As with V2, each V3 sub-feature key now holds 0 and so masks the umbrella fallback in
		// isFeatureEnabled.
		setV3Features(0);

		fileServerV3FeaturesEnabled = new ArrayList<String>();
		cldbV3FeaturesEnabled = new ArrayList<String>();

		fileServerV3FeaturesDisabled = new ArrayList<String>();
		cldbV3FeaturesDisabled = new ArrayList<String>();
	}
	
	/**
	 * Seven keys whose state changes what a file server writes to disk. ParamTablesSupport is
	 * among them although it has no bit number, so only isFeatureEnabled decides its state here.
	 */
	private void initFileServerDiskFormatAffectingFeatures() {
		fileServerDiskFormatAffectingFeatures = new ArrayList<String>();
		fileServerDiskFormatAffectingFeatures.add(ParamDeviceFileSupport);
		fileServerDiskFormatAffectingFeatures.add(ParamTablesSupport);
		fileServerDiskFormatAffectingFeatures.add(ParamDBSpillV2Support);
		fileServerDiskFormatAffectingFeatures.add(ParamDBAceSupport);
		fileServerDiskFormatAffectingFeatures.add(ParamDBRegionMergeSupport);
		fileServerDiskFormatAffectingFeatures.add(ParamFileCipherBitSupport);
		fileServerDiskFormatAffectingFeatures.add(ParamDBBulkLoadSupport);
	}

	/**
	 * With onlyEnabled false the field itself is returned, not a copy, so callers must not modify
	 * it. With true, a new list holds only the enabled entries.
	 */
	public List<String> getDiskFormatAffectingFeatures(boolean onlyEnabled) {
		if (!onlyEnabled) { return fileServerDiskFormatAffectingFeatures; }
		List<String> l = new ArrayList<String>();
		for (String f : fileServerDiskFormatAffectingFeatures) {
			// Each check reads mutableConfigs at call time, so the result can differ from the
			// lists cached by updateEnabledFeaturesList.
			if (isFeatureEnabled(f)) { l.add(f); }
		}
		return l;
	}

	/**
	 * Startup properties become the defaults of props, so a key set at runtime shadows the startup
	 * value and an unset key falls back to it. The steps run in order: the install directory must
	 * be known before the hostname and hostid files are located. Resetting maxFeatureNumber before
	 * the feature init calls makes bit numbers start at 0 and follow the order V2 file-server
	 * features, V3 file-server features, then the misc features, so reordering these calls
	 * renumbers every feature bit.
	 */
	public CLDBConfiguration(Properties startupProps) throws IOException {
		// The Properties(defaults) constructor keeps a reference, not a copy, so later changes to
		// startupProps remain visible through props lookups.
		this.props = new Properties(startupProps);
		this.startupProps = startupProps;
		this.confFileName = null;
		// Start state; setMode accepts any target from here, including a slave mode.
		this.mode = CLDBMode.INITIALIZE;
		this.updateFSProperties.set(false);
		this.allowUpdates.set(false);
		// Must follow the startupProps assignment above, since every fixed setting is parsed from
		// it.
		initImmutableProperties();
		setInstallDir();
		// A missing hostname or hostid file throws IOException here, and the object is never
		// built.
		readHostNameAndIdFromFile();
		maxFeatureNumber = 0;
		initV2Features();
		initV3Features();
		initMiscFeatures();
		initFileServerDiskFormatAffectingFeatures();
	}

	// This is the entry point for enabling features for
	// any new installation
	public Set<String> initNewInstallation() throws Exception {
		// All new nodes enable all features
		Set<String> result = new HashSet<String>();
		// Returns only the two umbrella keys; a caller that needs the individual sub-features
		// expands them with getSubFeatures, as getNormalizedFeatureSet does for the names it is
		// given.
		result.add(v2FeatureString);
		result.add(v3FeatureString);
		return result;
	}

	/**
	 * Order follows requiredFeatures; an empty required list yields an empty result.
	 */
	private List<String> getMissingFeatures(List<String> supportedFeatures,
			List<String> requiredFeatures) {
		// A duplicate in requiredFeatures appears twice in the result; contains is a linear scan,
		// so the cost grows with the product of the two list sizes.
		List<String> result = new ArrayList<String>();
		for (String f : requiredFeatures) {
			if (!supportedFeatures.contains(f)) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Feature names are kept lowercase, so the reported names are lowercased before comparing.
	 * Returns the enabled features the caller lacks; for example, enabled "a" and "b" with
	 * supported "A" gives "b".
	 */
	public List<String> getMissingFileServerV2Features(List<String> supportedFeatures) {
		List<String> list = new ArrayList<String>(); 
		for (String feature : supportedFeatures) {
			list.add(feature.toLowerCase());
		}
		// Holding the list's monitor keeps updateEnabledFeaturesList from clearing the enabled
		// list mid-scan; the returned list is new, so it can be used after the lock is released.
		synchronized (fileServerV2Features) {
			return getMissingFeatures(list, fileServerV2FeaturesEnabled);
		}
	}

	/**
	 * Same steps as the V2 version, against the V3 enabled list and under the V3 list's monitor;
	 * enabled "x" and "y" with supported "X" returns "y".
	 */
	public List<String> getMissingFileServerV3Features(List<String> supportedFeatures) {
		List<String> list = new ArrayList<String>(); 
		for (String feature : supportedFeatures) {
			list.add(feature.toLowerCase());
		}
		synchronized (fileServerV3Features) {
			return getMissingFeatures(list, fileServerV3FeaturesEnabled);
		}
	}

	/**
	 * The next unused bit number; after construction it equals the count of numbered features and
	 * is one past the highest bit a file server is compared on.
	 */
	private int maxFeatureNumber;
	// Every feature is assigned a bit number; the bits of the features
	// enabled for this cluster are set here. This is used to cheaply
	// check whether a MFS is missing any feature enabled for the cluster.
	private BitSet enabledFeatureBitMap = new BitSet();
	/**
	 * Filled only during construction, so getMfsFeatureNumber reads it without a lock.
	 */
	private Map<String, Integer> mapFeatureName = new HashMap<String, Integer>();
	/**
	 * Names without a bit number are ignored. The lock guards the BitSet against concurrent reads
	 * in IsFsFeatureMissing.
	 */
	private void setEnableFeatureBit(String featureName, boolean enable) {
		Integer bitNumber;
		synchronized(enabledFeatureBitMap) {
			// mapFeatureName is read inside the bitmap lock but needs no lock of its own, since
			// only construction writes it.
			if ((bitNumber = mapFeatureName.get(featureName)) != null) {
				// Setting false clears the bit, so a feature switched off stops being required of
				// file servers at the next isFsFeatureMissing call.
				enabledFeatureBitMap.set(bitNumber, enable);
			}
		}
	}

	/**
	 * Rebuilds each enabled and disabled list from scratch under the lock of its feature list, the
	 * same lock readers take, so a reader never sees a list half cleared. Only V2 and V3
	 * file-server features update the bitmap; CLDB-side features have no bit number.
	 */
	public void updateEnabledFeaturesList() {
		// setEnableFeatureBit takes the bitmap lock while a list monitor is held, so the lock
		// order here is feature list, then bitmap; isFsFeatureMissing takes only the bitmap lock.
		synchronized (fileServerV2Features) {
			fileServerV2FeaturesEnabled.clear();
			fileServerV2FeaturesDisabled.clear();
			for (String f : fileServerV2Features) {
				// Decided by isFeatureEnabled: the stored value if there is one, else the umbrella
				// fallback.
				if (isFeatureEnabled(f)) {
					setEnableFeatureBit(f,  true);
					fileServerV2FeaturesEnabled.add(f);
					// The level check skips building the message string when info logging is off.
					if (LOG.isInfoEnabled())
						LOG.info("Enabled feature: " + f);
				} else {
					setEnableFeatureBit(f,  false);
					fileServerV2FeaturesDisabled.add(f);
					if (LOG.isInfoEnabled())
						LOG.info("Disabled feature: " + f);
				}
			}
		}

		synchronized (fileServerV3Features) {
			fileServerV3FeaturesEnabled.clear();
			fileServerV3FeaturesDisabled.clear();
			for (String f : fileServerV3Features) {
				if (isFeatureEnabled(f)) {
					setEnableFeatureBit(f,  true);
					fileServerV3FeaturesEnabled.add(f);
					if (LOG.isInfoEnabled())
						LOG.info("Enabled feature: " + f);
				} else {
					setEnableFeatureBit(f,  false);
					fileServerV3FeaturesDisabled.add(f);
					if (LOG.isInfoEnabled())
						LOG.info("Disabled feature: " + f);
				}
			}
		}

		// Each of the four blocks takes a different monitor and releases it before the next, so a
		// reader of one list is never held up by the rebuild of another.
		synchronized (cldbV2Features) {
			cldbV2FeaturesEnabled.clear();
			cldbV2FeaturesDisabled.clear();
			for (String f : cldbV2Features) {
				if (isFeatureEnabled(f)) {
					cldbV2FeaturesEnabled.add(f);
					if (LOG.isInfoEnabled())
						LOG.info("Enabled feature: " + f);
				} else {
					cldbV2FeaturesDisabled.add(f);
					if (LOG.isInfoEnabled())
						LOG.info("Disabled feature: " + f);
				}
			}
		}

		synchronized (cldbV3Features) {
			cldbV3FeaturesEnabled.clear();
			cldbV3FeaturesDisabled.clear();
			for (String f : cldbV3Features) {
				if (isFeatureEnabled(f)) {
					cldbV3FeaturesEnabled.add(f);
					if (LOG.isInfoEnabled())
						LOG.info("Enabled feature: " + f);
				} else {
					cldbV3FeaturesDisabled.add(f);
					if (LOG.isInfoEnabled())
						LOG.info("Disabled feature: " + f);
				}
			}
		}

	}

	/**
	 * Appends to the caller's lists without clearing them; a null list is skipped. The V2 and V3
	 * entries come from the lists cached by updateFeaturesEnabled, while the misc features are
	 * read live from mutableConfigs.
	 */
	public void getFeaturesEnabled(List<String> fileServerFeatures,
			List<String> cldbFeatures) {
		// Output order is V2 enabled, seal file, device file, fast ACR, V3 enabled, then spill V2,
		// ACE, region merge, cipher bit, serialized command and bulk load; bulk container create
		// is never reported here.
		if (fileServerFeatures != null) {
			// Only the copy of the cached list happens under the monitor; the misc checks that
			// follow read mutableConfigs with no lock.
			synchronized (fileServerV2Features) {
				fileServerFeatures.addAll(fileServerV2FeaturesEnabled);
			}

			// These checks compare the stored value with 1, so a stored 2 leaves the feature out
			// of the enabled list.
			if (sealFileFeatureEnabled()) {
				fileServerFeatures.add(ParamSealFileSupport);
			}

			if (deviceFileFeatureEnabled()) {
				fileServerFeatures.add(ParamDeviceFileSupport);
			}

			if (fastACRFeatureEnabled()) {
				fileServerFeatures.add(ParamFastACRSupport);
			}

			synchronized (fileServerV3Features) {
				fileServerFeatures.addAll(fileServerV3FeaturesEnabled);
			}

			if (dbSpillV2FeatureEnabled()) {
				fileServerFeatures.add(ParamDBSpillV2Support);
			}

			if (dbAceSupportFeatureEnabled()) {
				fileServerFeatures.add(ParamDBAceSupport);
			}

			if (dbRegionMergeSupportFeatureEnabled()) {
				fileServerFeatures.add(ParamDBRegionMergeSupport);
			}

			if (fileCipherBitSupportFeatureEnabled()) {
				fileServerFeatures.add(ParamFileCipherBitSupport);
			}

			if (serializedCmdEnabled()) {
				fileServerFeatures.add(ParamSerializedCmdSupport);
			}

			if (dbBulkLoadSupportFeatureEnabled()) {
				fileServerFeatures.add(ParamDBBulkLoadSupport);
			}
		}

		// CLDB features are appended V2 first, then V3, each under its own list's monitor.
		if (cldbFeatures != null) {
			synchronized (cldbV2Features) {
				cldbFeatures.addAll(cldbV2FeaturesEnabled);
			}
			synchronized (cldbV3Features) {
				cldbFeatures.addAll(cldbV3FeaturesEnabled);
			}
		}
	}

	/**
	 * Appends as getFeaturesEnabled does, but of the misc features only seal-file and device-file
	 * are reported here.
	 */
	public void getFeaturesDisabled(List<String> fileServerFeatures,
			List<String> cldbFeatures) {
		if (fileServerFeatures != null) {
			synchronized (fileServerV2Features) {
				fileServerFeatures.addAll(fileServerV2FeaturesDisabled);
			}

			// Negation of the enabled check, so any stored value other than 1 puts seal file on
			// the disabled list.
			if (!sealFileFeatureEnabled()) {
				fileServerFeatures.add(ParamSealFileSupport);
			}

			if (!deviceFileFeatureEnabled()) {
				fileServerFeatures.add(ParamDeviceFileSupport);
			}

			synchronized (fileServerV3Features) {
				fileServerFeatures.addAll(fileServerV3FeaturesDisabled);
			}
		}

		if (cldbFeatures != null) {
			synchronized (cldbV2Features) {
				cldbFeatures.addAll(cldbV2FeaturesDisabled);
			}
			synchronized (cldbV3Features) {
				cldbFeatures.addAll(cldbV3FeaturesDisabled);
			}
		}
	}

	/**
	 * Exact, case-sensitive comparison; isNewFeature and getSubFeatures lowercase the key before
	 * calling. A null key throws NullPointerException.
	 */
	public boolean isV2FeatureString(String key) {
		return key.equals(v2FeatureString);
	}

	public boolean isV3FeatureString(String key) {
		return key.equals(v3FeatureString);
	}

	/**
	 * The key is lowercased first because the umbrella comparisons are case-sensitive and stored
	 * names are lowercase.
	 */
	public boolean isNewFeature(String key) {
		// Only umbrella keys and V2 or V3 sub-features count; a misc key such as the device-file
		// switch returns false unless it also appears in one of those lists.
		String tmp = key.toLowerCase();

		if (isV2FeatureString(tmp)) {
			return true;
		}

		if (fileServerV2Features.contains(tmp)) {
			return true;
		}

		if (cldbV2Features.contains(tmp)) {
			return true;
		}

		if (isV3FeatureString(tmp)) {
			return true;
		}

		if (fileServerV3Features.contains(tmp)) {
			return true;
		}

		if (cldbV3Features.contains(tmp)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a new list of file-server then CLDB sub-features for an umbrella key, and null for
	 * any other key.
	 */
	public List<String> getSubFeatures(String key) {
		// Lowercasing here lets "CLDB.V2.FEATURES.ENABLED" match. Each call builds a new list, so
		// callers may change it freely.
		if (isV2FeatureString(key.toLowerCase())) {
			List<String> result = new ArrayList<String>();
			result.addAll(fileServerV2Features);
			result.addAll(cldbV2Features);
			return result;
		} else if (isV3FeatureString(key.toLowerCase())) {
			List<String> result = new ArrayList<String>();
			result.addAll(fileServerV3Features);
			result.addAll(cldbV3Features);
			return result;
		}
		return null;
	}

	/**
	 * Case-insensitive, so "CLDB.MAPR.USER.UID" is recognized; the values themselves are read by
	 * cldbMaprUserUid and cldbMaprUserGid.
	 */
	public boolean isMaprUserFeature(String key) {
		if (key.equalsIgnoreCase("cldb.mapr.user.uid")) {
			return true;
		}
		if (key.equalsIgnoreCase("cldb.mapr.user.gid")) {
			return true;
		}
		return false;
	}

	/**
	 * Case-insensitive; the value itself is read by cldbSquashRoot.
	 */
	public boolean isSquashRootFeature(String key) {
		if (key.equalsIgnoreCase("cldb.squash.root")) {
			return true;
		}
		return false;
	}

	/**
	 * Case-insensitive; the value itself is read by cldbRejectRoot.
	 */
	public boolean isRejectRootFeature(String key) {
		if (key.equalsIgnoreCase("cldb.reject.root")) {
			return true;
		}
		return false;
	}

	/**
	 * Precedence is the mapr.home.dir system property, then the MAPR_HOME environment variable,
	 * then /opt/mapr.
	 */
	private void setInstallDir() {
		// Get MAPR directory name from the property 'mapr.home.dir'
		maprInstallDir = System.getProperty("mapr.home.dir");

		// Otherwise get MAPR directory name from the environment variable
		// 'MAPR_HOME'
		if (maprInstallDir == null) {
			// Reached only when the system property is absent, that is, when getProperty returned
			// null.
			maprInstallDir = System.getenv("MAPR_HOME");
			if (maprInstallDir == null) {
				maprInstallDir = "/opt/mapr";
			}
		}
	}

	public String getMapRInstallDir() {
		return maprInstallDir;
	}

	/**
	 * The environment variable, when set, replaces the whole path, not just the directory.
	 */
	public String getCldbKeyFileLocation() {

		// Get cldb keyfile location from the environment variable
		// MAPR_CLDB_KEYFILE_LOCATION
		String cldbKeyFileLocation = System
				.getenv("MAPR_CLDB_KEYFILE_LOCATION");
		if (cldbKeyFileLocation != null) {
			return cldbKeyFileLocation;
		}
		return maprInstallDir + "/" + "conf" + "/"
				+ "cldb.key";
	}

	/**
	 * Same pattern as the key file: the environment variable replaces the whole path, otherwise
	 * the file sits under the install directory's conf folder.
	 */
	public String getServerTicketFileLocation() {

		// Get server ticket file location from the environment variable
		// MAPR_SERVER_TICKETFILE_LOCATION
		String serverTicketFileLocation = System
				.getenv("MAPR_SERVER_TICKETFILE_LOCATION");
		if (serverTicketFileLocation != null) {
			return serverTicketFileLocation;
		}
		return maprInstallDir + "/" + "conf" + "/"
				+ "maprserverticket";
	}

	/**
	 * No environment override exists for this path; it always follows the install directory.
	 */
	public String getMapRClusterConfFile() {
		return maprInstallDir + "/" + "conf" + "/"
				+ "mapr-clusters.conf";
	}

	/**
	 * MAPR_HOSTNAME_FILE overrides the path under the install directory.
	 */
	public String getMapRHostNameFile() {
		String hostNameFile = System.getenv("MAPR_HOSTNAME_FILE");
		return hostNameFile == null ? maprInstallDir + "/"
				+ "hostname" : hostNameFile;
	}

	/**
	 * Returns the path of the hostid file, not the ID itself; MAPR_HOSTID_FILE overrides it.
	 */
	public String getMapRHostId() {
		String hostIdFile = System.getenv("MAPR_HOSTID_FILE");
		return hostIdFile == null ? maprInstallDir + "/"
				+ "hostid" : hostIdFile;
	}

	/**
	 * Topology strings come from the string map, not from props, so setProperty does not change
	 * them.
	 */
	public String cldbDefaultVolumeTopology() {
		return mutableConfigsStrings.get("cldb.default.volume.topology");
	}

	public String cldbDefaultNodeTopology() {
		return mutableConfigsStrings.get("cldb.default.node.topology");
	}

	/**
	 * Like every int getter below, this unboxes the stored Integer with no default, so the key is
	 * expected to be present in mutableConfigs.
	 */
	public int cldbFileServerHeartbeatIntervalSec() {
		return mutableConfigs.get("cldb.fileserver.heartbeat.interval.sec")
				.intValue();
	}
	
	public int cldbHeartbeatIncrementMillis() {
		return mutableConfigs.get("cldb.heartbeat.increment.millis").intValue();
	}
	
	public int cldbHeartbeatScaleThreshold() {
		return mutableConfigs.get("cldb.heartbeat.scale.threshold").intValue();
	}

	public int getHbTimeoutMultiple() {
		return mutableConfigs.get("cldb.mfs.heartbeat.timeout.multiple")
				.intValue();
	}

	/**
	 * In slave mode the value stored in the kvstore is preferred so this node follows the master;
	 * a missing or non-integer stored value falls back to the local setting.
	 */
	public synchronized int securityUserTicketDurationSeconds() {
		// Synchronized on this, the same monitor setMode uses, so the mode cannot change between
		// the check and the lookup.
		Integer duration = mutableConfigs
				.get("cldb.security.user.ticket.duration.seconds");
		if (this.mode == CLDBMode.SLAVE_READ_ONLY) {
			// The table returns the setting as text; a null result means no entry, and the local
			// value is used.
			String durationSeconds = Table.getInstance().lookupConfig(
					"cldb.security.user.ticket.duration.seconds");
			if (durationSeconds != null) {
				try {
					// Stored "86400" returns 86400; stored "1d" is logged as a warning and the
					// local value is returned instead.
					return Integer.parseInt(durationSeconds);
				} catch (NumberFormatException nfe) {
					LOG.warn("Value read from kvstore for "
							+ "cldb.security.user.ticket.duration.seconds"
							+ " is not an integer. Value: " + durationSeconds);
				}
			}
		}
		// Unboxed on return, so the local key must exist even when the slave path was tried first.
		return duration;
	}

	public int cldbContainerAssignTimeoutSec() {
		return mutableConfigs.get("cldb.containerassign.timeout.sec").intValue();
	}

	/**
	 * Same fallback rule as the ticket duration: kvstore value in slave mode, local value
	 * otherwise or when unparsable.
	 */
	public synchronized int securityUserTicketRenewDurationSeconds() {
		// Same monitor as setMode and securityUserTicketDurationSeconds, so the mode check and the
		// lookup see one mode.
		Integer renewDuration = mutableConfigs
				.get("cldb.security.user.ticket.renew.duration.seconds");
		if (this.mode == CLDBMode.SLAVE_READ_ONLY) {
			String renewDurationSeconds = Table.getInstance().lookupConfig(
					"cldb.security.user.ticket.renew.duration.seconds");
			if (renewDurationSeconds != null) {
				try {
					return Integer.parseInt(renewDurationSeconds);
				} catch (NumberFormatException nfe) {
					LOG.warn("Value read from kvstore for "
							+ "cldb.security.user.ticket.renew.duration.seconds"
							+ " is not an integer. Value: "
							+ renewDurationSeconds);
				}
			}
		}
		return renewDuration;
	}

	public int securityBlacklistCleanupDurationSeconds() {
		return mutableConfigs.get("cldb.security.blacklist.cleanup.duration.seconds").intValue();
	}
	
	public int cldbSnapshotUsageUpdateTimeoutSec() {
		return mutableConfigs.get("cldb.snapshotusageupdate.timeout.sec")
				.intValue();
	}

	public int cldbNumKeyDeletesPerSec() {
		return mutableConfigs.get("cldb.key.delete.per.sec").intValue();
	}

	public int cldbVolumeEpoch() {
		return mutableConfigs.get("cldb.volume.epoch").intValue();
	}
	

	/**
	 * The stored value is an int widened to long, so it cannot exceed the int range.
	 */
	public long cldbMaxInodePerVolumeAlarmThreshold() {
		return mutableConfigs.get("cldb.max.inodes.volume.alarm.thresh").intValue();
	}

	public int cldbFileServerActivityReportIntervalHBMultiplier() {
		return mutableConfigs.get(
				"cldb.fileserver.activityreport.interval.hb.multiplier")
				.intValue();
	}

	/**
	 * Heartbeat interval times the report multiplier, e.g. 3 s times 10 gives 30 s.
	 */
	public int cldbFileServerContainerReportIntervalSec() {
		// Both factors are read on each call, so changing either key changes the report interval
		// at once.
		return mutableConfigs.get("cldb.fileserver.heartbeat.interval.sec")
				.intValue()
				* mutableConfigs.get(
						"cldb.fileserver.containerreport.interval.hb.multiplier")
						.intValue();
	}

	public int cldbMaxParallelResyncsForStarContainer() {
		return mutableConfigs.get("cldb.max.parallel.resyncs.star").intValue();
	}

	public int getMaxResyncsInNodesPercentage() {
		return mutableConfigs.get("cldb.replication.manager.max.resyncs.in.nodes.percentage").intValue();
	}
	/**
	 * Only the value 1 means enabled; any other number reads as false.
	 */
	public boolean replicaChainCorrectionEnabled() {
		return mutableConfigs.get("cldb.replica.chain.correction.enabled")
				.intValue() == 1;
	}

	public boolean replicationOverBalancerPaused() {
		return mutableConfigs.get("cldb.replication.manager.over.paused")
				.intValue() == 1;
	}

	public boolean replicationCriticalBalancerPaused() {
		return mutableConfigs.get("cldb.replication.manager.critical.paused")
				.intValue() == 1;
	}

	/**
	 * Returned as long, but the stored value is an int, so it stays within the int range; no unit
	 * conversion is done.
	 */
	public long getReplicationManagerStartMins() {
		return mutableConfigs.get("cldb.replication.manager.start.mins")
				.intValue();
	}

	public long getContainerResyncNoSpaceFailWait() {
		return mutableConfigs.get("cldb.container.resyncnospacefail.wait.mins")
				.intValue();
	}
	public int cldbRestartWaitTimeSec() {
		return mutableConfigs.get("cldb.restart.wait.time.sec").intValue();
	}

	public int cldbFSSummaryLogIntervalSec() {
		return mutableConfigs.get("cldb.fs.summary.log.interval.sec").intValue();
	}

	public int cldbForMasterForContainerIntervalMinutes() {
		return mutableConfigs.get("cldb.force.master.for.container.minutes")
				.intValue();
	}

	public int cldbStartupWaitForNullMasterReturnIntervalMinutes() {
		return mutableConfigs.get(
				"cldb.startup.waitfor.null.master.return.minutes").intValue();
	}

	public int cldbDefaultChunkSizeMB() {
		return mutableConfigs.get("cldb.default.chunk.sizemb").intValue();
	}

	public int cldbClusterAlmostFullPercentage() {
		return mutableConfigs.get("cldb.cluster.almost.full.percentage")
				.intValue();
	}

	public int cldbTopologyAlmostFullPercentage() {
		return mutableConfigs.get("cldb.topology.almost.full.percentage")
				.intValue();
	}

	public int cldbFSWorkAllocatorNumWorkUnits() {
		return mutableConfigs.get("cldb.fs.workallocator.num.workunits")
				.intValue();
	}

	public int cldbFSWorkAllocatorNumVolumeWorkUnits() {
		return mutableConfigs.get("cldb.fs.workallocator.num.volume.workunits")
				.intValue();
	}
	
	public int cldbBalancerLogging() {
		return mutableConfigs.get("cldb.balancer.logging")
				.intValue();
	}

	public int cldbMaprUserUid() {
		return mutableConfigs.get("cldb.mapr.user.uid").intValue();
	}

	public int cldbMaprUserGid() {
		return mutableConfigs.get("cldb.mapr.user.gid").intValue();
	}

	public int cldbSquashRoot() {
		return mutableConfigs.get("cldb.squash.root").intValue();
	}

	public int cldbRejectRoot() {
		return mutableConfigs.get("cldb.reject.root").intValue();
	}

	public int dialHomeMetricsFileRotationPeriod() {
		return mutableConfigs.get("cldb.dialhome.metrics.file.rotation.period")
				.intValue();
	}

	public int dialHomeMetricsPollInterval() {
		return mutableConfigs.get("cldb.dialhome.metrics.poll.interval")
				.intValue();
	}

	public int dialHomeMetricsStorageInterval() {
		return mutableConfigs.get("cldb.dialhome.metrics.storage.interval")
				.intValue();
	}

	public int cldbBalancerStartupIntervalSec() {
		return mutableConfigs.get("cldb.balancer.startup.interval.sec")
				.intValue();
	}

	/**
	 * Container size less two assign buffers, e.g. 32768 - 2 * 1024 = 30720 MB. A zero or negative
	 * result falls back to 7168 MB.
	 */
	public int cldbContainerEmptySizeMB() {
		int size = mutableConfigs.get("cldb.container.sizemb").intValue()
				- (2 * mutableConfigs.get("cldb.container.assign.buffer.sizemb")
						.intValue());

		// Both keys are read on each call; 2048 - 2 * 1024 = 0 is not positive, so the fallback is
		// returned.
		if (size <= 0) {
			size = 1024 * 7;
		}

		return size;
	}

	public int getCldbFullContainersUsagePercentage() {
		return mutableConfigs.get("cldb.fullcontainers.usage.percentage")
				.intValue();
	}

	public int getCldbDefaultContainersCreateCount() {
		return mutableConfigs.get("cldb.containers.create.count").intValue();
	}

	public int cldbContainerSizeMB() {
		return mutableConfigs.get("cldb.container.sizemb").intValue();
	}

	public int cldbContainerAssignBufferSizeMB() {
		return mutableConfigs.get("cldb.container.assign.buffer.sizemb")
				.intValue();
	}

	public int cldbContainerAllocSelectorAlgo() {
		return mutableConfigs.get("cldb.container.alloc.selector.algo")
				.intValue();
	}

	public int cldbContainerCreateDiskfullThreshold() {
		return mutableConfigs
				.get("cldb.container.create.diskfull.threshold")
				.intValue();
	}

	public int cldbContainerBlockUpdatesMaxSec() {
		return mutableConfigs.get("cldb.container.block.updates.max.sec")
				.intValue();
	}

	public int cldbHeartbeatMonitorSleepIntervalSec() {
		return mutableConfigs.get("cldb.heartbeat.monitor.sleep.interval.sec")
				.intValue();
	}

	public int cldbJvmMonitorAcceptableDelayMillis() {
		return mutableConfigs.get("cldb.jvm.monitor.acceptabledelay.millis")
				.intValue();
	}

	public int cldbLogFileServerTimeSkewIntervalMins() {
		return mutableConfigs.get("cldb.log.fileserver.timeskew.interval.mins")
				.intValue();
	}

	public int cldbSnapshotsInProgressCleanupMinutes() {
		return mutableConfigs.get("cldb.snapshots.inprogress.cleanup.minutes")
				.intValue();
	}

	public int cldbMinFileServers() {
		return mutableConfigs.get("cldb.min.fileservers").intValue();
	}

	public int cldbMinContainerId() {
		return mutableConfigs.get("cldb.min.containerid").intValue();
	}

	public int cldbMinSnapContainerId() {
		return mutableConfigs.get("cldb.min.snap.containerid").intValue();
	}
	
	public int cldbMinSnapId() {
		return mutableConfigs.get("cldb.min.snapid").intValue();
	}

	public int cldbVolumesDefaultReplication() {
		return mutableConfigs.get("cldb.volumes.default.replication").intValue();
	}

	public int cldbVolumesMinDefaultReplication() {
		return mutableConfigs.get("cldb.volumes.default.min.replication")
				.intValue();
	}

	public int cldbFSMarkInactiveSec() {
		return mutableConfigs.get("cldb.fs.mark.inactive.sec").intValue();
	}

	public int cldbFSMarkReReplicateSec() {
		return mutableConfigs.get("cldb.fs.mark.rereplicate.sec").intValue();
	}

	public int cldbReplicationSleepIntervalSec() {
		return mutableConfigs.get("cldb.replication.sleep.interval.sec")
				.intValue();
	}

	public int cldbReplicationProcessNumContainers() {
		return mutableConfigs.get("cldb.replication.process.num.containers")
				.intValue();
	}

	public int cldbReplicationTableScanIntervalSec() {
		return mutableConfigs.get("cldb.replication.tablescan.interval.sec")
				.intValue();
	}

	public int cldbReplicationMaxInTransitContainersPerSp() {
		return mutableConfigs.get(
				"cldb.replication.max.in.transit.containers.per.sp").intValue();
	}

	/**
	 * Any non-zero value counts as supported, unlike the feature getters below that require
	 * exactly 1.
	 */
	public boolean isBulkContainerCreateSupported() {
		return mutableConfigs.get(ParamBulkContainerCreateSupport).intValue() == 0 ? false
				: true;
	}

	public int cldbNfsRefreshCidCacheSecs() {
		return mutableConfigs.get("cldb.nfs.refresh.cidcache.secs").intValue();
	}

	public int cldbNfsRefreshVolCacheSecs() {
		return mutableConfigs.get("cldb.nfs.refresh.volcache.secs").intValue();
	}

	/**
	 * Either the CLDB or the ganglia key at 1 turns metrics on; the result is 1 or 0.
	 */
	public int cldbCldbMetrics() {
		// == binds tighter than ||, which binds tighter than ?:, so the whole or-expression is the
		// condition; CLDB metrics 0 and ganglia 1 gives 1.
		return (mutableConfigs.get("cldb.cldb.metrics")
				.intValue() == 1 || 
					mutableConfigs.get("cldb.ganglia.cldb.metrics").intValue() == 1? 1 : 0);
	}
	
	/**
	 * Either key at 1 turns file-server metrics on.
	 */
	public int cldbFileserverMetrics() {
		// Same precedence as above; both keys at 2 give 0, since only 1 counts.
		return (mutableConfigs.get("cldb.ganglia.fileserver.metrics").intValue() == 1 ||
					mutableConfigs.get("cldb.fileserver.metrics").intValue() == 1 ? 1 : 0);
	}
	
	public int cldbDiskBalancerThresholdPercentage() {
		return mutableConfigs.get("cldb.balancer.disk.threshold.percentage")
				.intValue();
	}

	public int cldbRoleBalancerSleepIntervalSec() {
		return mutableConfigs.get("cldb.balancer.role.sleep.interval.sec")
				.intValue();
	}

	public int cldbDiskBalancerSleepIntervalSec() {
		return mutableConfigs.get("cldb.balancer.disk.sleep.interval.sec")
				.intValue();
	}

	public int cldbRoleBalancerMaxSwitchesInPercentageOfNodes() {
		return mutableConfigs.get(
				"cldb.balancer.role.max.switches.in.nodes.percentage")
				.intValue();
	}

	public int cldbRoleBalancerSkipContainerActiveSec() {
		return mutableConfigs.get(
		    "cldb.balancer.role.skip.container.active.sec")
		    .intValue();
	}

	public int cldbDiskBalancerMaxSwitchesInPercentageOfNodes() {
		return mutableConfigs.get(
				"cldb.balancer.disk.max.switches.in.nodes.percentage")
				.intValue();
	}

	public int cldbDiskBalancerDelta() {
		return mutableConfigs.get("cldb.balancer.disk.delta").intValue();
	}
	
	public int volumeMirrorNumResyncPerNode() {
	  return mutableConfigs.get("cldb.volumemirror.numresyncpernode").intValue();
	}
	
	/**
	 * Equivalent to comparing with 1: any other value, including 2, reads as not paused.
	 */
	public boolean cldbRoleBalancerPaused() {
		if (mutableConfigs.get("cldb.balancer.role.paused").intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean cldbDiskBalancerPaused() {
		if (mutableConfigs.get("cldb.balancer.disk.paused").intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	public int tableMaxSplitsInPercentageOfNodes() {
		return mutableConfigs.get("cldb.table.max.splits.in.nodes.percentage")
				.intValue();
	}

	/**
	 * Converted in long arithmetic, so large KB values do not overflow int; 64 KB gives 65536
	 * bytes.
	 */
	public long getDBMaxRowSize() {
		long dbMaxRowSizeKB = mutableConfigs.get("mfs.db.max.rowsize.kb")
				.intValue();
		return (dbMaxRowSizeKB * 1024);
	}

	public int containerEnospcNumSkipAcr() {
		return mutableConfigs.get("cldb.container.enospc.numskipacr").intValue();
	}

	public int cldbUpgradeFixForMinReplDone() {
		// These cldb.upgrade.fix. keys are the ones the prefix check in isReservedKey covers.
		return mutableConfigs.get("cldb.upgrade.fix.min.repl").intValue();
	}

	public int cldbUpgradeFixForEmptyAclsDone() {
		return mutableConfigs.get("cldb.upgrade.fix.empty.acls").intValue();
	}

	public int cldbUpgradeFixForDelegatedAdminAclsDone() {
		return mutableConfigs.get("cldb.upgrade.fix.delegated.admin.acls")
				.intValue();
	}

	public int cldbUpgradeFixForMaxInodesPerVolumeDone() {
		return mutableConfigs.get("cldb.upgrade.fix.max.inodes.per.volume").intValue();
	}
	/**
	 * Only the value 1 enables; the same holds for the feature getters that follow.
	 */
	public boolean sealFileFeatureEnabled() {
		Integer val = mutableConfigs.get(ParamSealFileSupport);
		return (val.intValue() == 1);
	}

	public boolean deviceFileFeatureEnabled() {
		Integer val = mutableConfigs.get(ParamDeviceFileSupport);
		return (val.intValue() == 1);
	}

	public boolean fastACRFeatureEnabled() {
		Integer val = mutableConfigs.get(ParamFastACRSupport);
		return (val.intValue() == 1);
	}

	public boolean dbSpillV2FeatureEnabled() {
		Integer val = mutableConfigs.get(ParamDBSpillV2Support);
		return (val.intValue() == 1);
	}

	public boolean dbAceSupportFeatureEnabled() {
		Integer val = mutableConfigs.get(ParamDBAceSupport);
		return (val.intValue() == 1);
	}

	public boolean dbRegionMergeSupportFeatureEnabled() {
		Integer val = mutableConfigs.get(ParamDBRegionMergeSupport);
		return (val.intValue() == 1);
	}

	public boolean dbBulkLoadSupportFeatureEnabled() {
		Integer val = mutableConfigs.get(ParamDBBulkLoadSupport);
		return (val.intValue() == 1);
	}

	public boolean fileCipherBitSupportFeatureEnabled() {
		Integer val = mutableConfigs.get(ParamFileCipherBitSupport);
		return (val.intValue() == 1);
	}

	public boolean serializedCmdEnabled() {
		Integer val = mutableConfigs.get(ParamSerializedCmdSupport);
		return (val.intValue() == 1);
	}

	/**
	 * An absent umbrella key reads as disabled.
	 */
	public boolean v2FeaturesEnabled() {
		Integer value = mutableConfigs.get(v2FeatureString);
		if (value == null) {
			return false;
		} else {
			return (value.intValue() == 1);
		}
	}

	public boolean v3FeaturesEnabled() {
		Integer value = mutableConfigs.get(v3FeatureString);
		if (value == null) {
			return false;
		} else {
			return (value.intValue() == 1);
		}
	}

	/**
	 * A value stored under the exact key wins, and only 1 counts as enabled. With no stored value,
	 * V2 file-server and CLDB features follow either umbrella switch, V2 or V3, while any other
	 * name follows only the V3 switch.
	 */
	public boolean isFeatureEnabled(String feature) {
		Integer value = mutableConfigs.get(feature);
		// The lookup uses the name as given, while the list checks below use its lowercase form;
		// an upper-case name with no stored value that is not a V2 name follows the V3 switch.
		if (value == null) {
			String tmp = feature.toLowerCase();
			if (fileServerV2Features.contains(tmp)) {
				// V3 at 1 turns on a V2 feature with no stored value, but V2 at 1 alone does not
				// turn on a V3 feature or any other name.
				return v2FeaturesEnabled() || v3FeaturesEnabled();
			} else if (cldbV2Features.contains(tmp)) {
				return v2FeaturesEnabled() || v3FeaturesEnabled();
			} else {
				// Covers V3 sub-features, misc switches and unknown names alike; a name never
				// configured anywhere is enabled exactly when the V3 umbrella is 1.
				return v3FeaturesEnabled();
			}
		}
		return (value.intValue() == 1);
	}

	public int getWaitTimeForContainerDeleteInHours() {
		return mutableConfigs.get("cldb.delete.unknown.container.copies.delay.hours").intValue();
	}

	public int getWaitTimeForUnknownReplicaMins() {
		return mutableConfigs.get("cldb.accept.unknown.replica.delay.mins").intValue();
	}

	/**
	 * Read once from the startup properties, so later setProperty calls do not change them. A
	 * non-numeric port or thread count throws NumberFormatException out of the constructor.
	 */
	void initImmutableProperties() {
		CLDB_RPC_PORT = Integer.parseInt(startupProps.getProperty(
				"cldb.port", "7222"));
		CLDB_WEB_PORT = Integer.parseInt(startupProps.getProperty(
				"cldb.web.port", "7221"));
		CLDB_WEB_HTTPS_PORT = Integer.parseInt(startupProps.getProperty(
				"cldb.web.https.port", "7443"));
		CLDB_WEB_HTTPS_KEYSTORE_PATH = startupProps.getProperty(
				"cldb.web.https.keystore.path",
				"/opt/mapr/webapps/cldb/WEB-INF/ssl_keystore");
		CLDB_WEB_HTTPS_KEYSTORE_PASSWORD = startupProps.getProperty(
				"cldb.web.https.keystore.password", "");
		CLDB_RPC_NUM_WORKERS = Integer.parseInt(startupProps.getProperty(
				"cldb.numthreads", "10"));
		CLDB_CONTAINERS_CACHE_ENTRIES = Integer.parseInt(startupProps.getProperty(
				"cldb.containers.cache.entries", "1000000"));
    CLDB_CONTAINERS_CACHE_PERCENT = Integer.parseInt(startupProps.getProperty(
        "cldb.containers.cache.percent", "20"));
		NET_TOPOLOGY_SCRIPT_FILE_NAME = startupProps.getProperty(
				"net.topology.script.file.name", "");
		NET_TOPOLOGY_TABLE_MAPPING_FILE_NAME = startupProps.getProperty(
				"net.topology.table.file.name", "");
		CLDB_ZOOKEEPER_SERVERS = startupProps.getProperty(
				"cldb.zookeeper.servers", "");
		// Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1" turns
		// these settings off.
		CLDB_LIC_TRBE = Boolean.parseBoolean(startupProps.getProperty("cldb.license.trbe", "true"));
		CLDB_IGNORE_STALE_ZK = Boolean.parseBoolean(startupProps.getProperty("cldb.ignore.stale.zk", "false"));
    CLDB_MAX_RPC_THREADS = Integer.parseInt(startupProps.getProperty(
        "cldb.max.rpc.threads", "200"));
    CLDB_MAX_LOOKUP_THREADS = Integer.parseInt(startupProps.getProperty(
        "cldb.max.lookup.threads", "10"));
    CLDB_MAX_HB_THREADS = Integer.parseInt(startupProps.getProperty(
        "cldb.max.hb.threads", "20"));
    CLDB_DEFAULT_TOPOLOGY = startupProps.getProperty("cldb.default.topology", "");
	}

	/**
	 * An empty cldb.default.topology means the caller's default is used.
	 */
	public String getDefaultTopology(String defaultTopo) {
    if(CLDB_DEFAULT_TOPOLOGY.isEmpty()){
      return defaultTopo;
    } else {
      return CLDB_DEFAULT_TOPOLOGY;
    }
	}

	/**
	 * A startup value of exactly 1 enables. An umbrella at 1 pulls in all its sub-features;
	 * otherwise each sub-feature is checked on its own. A value that is not an integer throws
	 * NumberFormatException.
	 */
	public Set<String> manuallyEnabledProperties() {
		Set<String> result = new HashSet<String>();

		// Reads startupProps directly, so values set later through setProperty are not considered;
		// a missing key counts as 0.
		int value = Integer.parseInt(startupProps.getProperty(v2FeatureString, "0"));
		if (value == 1) {
			result.add(v2FeatureString);
			// getSubFeatures cannot return null here, because the key is the umbrella itself. V2
			// at 1 adds it and every V2 sub-feature; V2 at 0 with one sub-feature at 1 adds just
			// that one.
			result.addAll(getSubFeatures(v2FeatureString));
		} else {
			List<String> features = getSubFeatures(v2FeatureString);
			for (String s: features) {
				value = Integer.parseInt(startupProps.getProperty(s, "0"));
				if (value == 1) {
					result.add(s);
				}
			}
		}

		// V3 is decided independently of V2, so both umbrellas and their sub-features can end up
		// in the result together.
		value = Integer.parseInt(startupProps.getProperty(v3FeatureString, "0"));
		if (value == 1) {
			result.add(v3FeatureString);
			result.addAll(getSubFeatures(v3FeatureString));
		} else {
			List<String> features = getSubFeatures(v3FeatureString);
			for (String s: features) {
				value = Integer.parseInt(startupProps.getProperty(s, "0"));
				if (value == 1) {
					result.add(s);
				}
			}
		}
		return result;
	}

	public int getKvStoreCID() {
		// Fixed at 1; isKvStoreCid compares against this value.
		return 1;
	}

	/**
	 * Plain volatile read with no lock; the mode may change right after it returns.
	 */
	public CLDBMode getMode() {
		return mode;
	}

	public String getModeString() {
		return mode.toString();
	}

	/**
	 * Synchronized so the check of the current mode and the write happen together. Once in a
	 * master mode, a request to become BECOMING_SLAVE or SLAVE_READ_ONLY is silently dropped;
	 * every other transition is applied as given.
	 */
	public synchronized void setMode(CLDBMode mode) {
    // Current MASTER_READ_WRITE with request SLAVE_READ_ONLY leaves the mode unchanged, while a
    // request for INITIALIZE or MASTER_REGISTER_READY is applied; from SLAVE_READ_ONLY any target,
    // a master mode included, is applied.
    if (((mode == CLDBMode.BECOMING_SLAVE) || (mode == CLDBMode.SLAVE_READ_ONLY))
        && ((this.mode == CLDBMode.MASTER_REGISTER_READY) || (this.mode == CLDBMode.MASTER_READ_WRITE))) {
      return;
    } else {
      this.mode = mode;
    }
	}

	/**
	 * Only records the name; nothing in this class opens or writes that file.
	 */
	public void setConfFile(String confFileName) {
		this.confFileName = confFileName;
	}

	public String getConfFileName() {
		return confFileName;
	}

	/**
	 * A key absent from the runtime layer is looked up in startupProps; the result is null only
	 * when neither layer holds it.
	 */
	public String getProperty(String key) {
		return props.getProperty(key);
	}
	
	/**
	 * Returns the live object, not a copy, so changes made through it show up in every property
	 * getter here and in store.
	 */
	public Properties getProperties() {
	  return props;
	}

	/**
	 * defaultValue is used only when neither layer holds the key.
	 */
	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	/**
	 * Writes only the runtime layer; startupProps and the fixed settings read at construction stay
	 * as they were.
	 */
	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * Anything other than "true", ignoring case, is false, including "1" and "yes".
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String defaultValueS = defaultValue ? "true" : "false";
		String value = props.getProperty(key, defaultValueS);
		if (value.equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}

	/**
	 * Stored as the text "true" or "false", which getBooleanProperty reads back.
	 */
	public void setBooleanProperty(String key, boolean value) {
		String valueS = value ? "true" : "false";
		setProperty(key, valueS);
	}

	/**
	 * A non-numeric stored value throws NumberFormatException instead of returning the default.
	 */
	public long getLongProperty(String key, long defaultValue) {
		// The default is turned into text and parsed back, so a missing key returns defaultValue
		// unchanged.
		String valueS = props.getProperty(key, String.valueOf(defaultValue));
		return Long.parseLong(valueS);
	}
	
	public int getIntegerProperty(String key, int defaultValue) {
		// Same as getLongProperty with int parsing; a stored value outside the int range also
		// throws NumberFormatException.
		String valueS = props.getProperty(key, String.valueOf(defaultValue));
		return Integer.parseInt(valueS);
	}

	public void setIntegerProperty(String key, int value) {
		// Stored as decimal text in the runtime layer, where getIntegerProperty reads it back.
		String valueS = String.valueOf(value);
		setProperty(key, valueS);
	}

	/**
	 * Fixed at construction by initImmutableProperties; setProperty("cldb.port", ...) does not
	 * change it.
	 */
	public int getCLDBPort() {
		return CLDB_RPC_PORT;
	}

	public int getNumWorkerThreads() {
		return CLDB_RPC_NUM_WORKERS;
	}

	public int getCLDBWebPort() {
		return CLDB_WEB_PORT;
	}

	public int getCLDBWebHttpsPort() {
		return CLDB_WEB_HTTPS_PORT;
	}

	public String getCLDBWebHttpsKeystorePath() {
		return CLDB_WEB_HTTPS_KEYSTORE_PATH;
	}

	public String getCLDBWebHttpsKeystorePassword() {
		return CLDB_WEB_HTTPS_KEYSTORE_PASSWORD;
	}

	/**
	 * Not assigned in initImmutableProperties, so this returns whatever value the superclass
	 * holds.
	 */
	public String getCLDBWebAuthPamProfiles() {
		return CLDB_WEB_AUTH_PAM_PROFILES;
	}

	public boolean getTimeRbe() {
		return CLDB_LIC_TRBE;
	}

	/**
	 * Properties.store writes only the entries held in props itself, not its defaults, so only
	 * values set at runtime are persisted.
	 */
	public void store(FileOutputStream fileOutputStream, String comment) throws IOException {
		props.store(fileOutputStream, comment);
	}

	public String getHostName() {
		return this.hostname;
	}

	/**
	 * Not stored here; each call asks the shared common-utils instance for the current name.
	 */
	public String getClusterName() {
		return CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
	}

	/**
	 * Also called by readHostNameAndIdFromFile; a later call replaces the name read from the file.
	 */
	public void setHostName(String hostName) {
		this.hostname = hostName;
	}

	public long getServerId() {
		return serverId;
	}

	/**
	 * The ID is parsed as hexadecimal; a parse failure is rethrown as IOException.
	 */
	void setServerId(String nodeId) throws IOException {
		try {
			this.serverId = Util.hexToLong((nodeId.getBytes()));
		} catch (NumberFormatException e) {
			throw new IOException("Invalid nodeID specified in "
					+ getMapRHostNameFile() + e);
		}

	}

	/**
	 * Only the first line of each file is read. A missing or empty line leaves the hostname or
	 * server ID unchanged; a missing file throws, which fails construction.
	 */
	public void readHostNameAndIdFromFile() throws IOException {

		FileReader fileReader = new FileReader(getMapRHostNameFile());

		try {
			if (fileReader != null) {
				BufferedReader reader = new BufferedReader(fileReader);
				String line = null;
				line = reader.readLine();
				if (line != null && !line.isEmpty()) {
					setHostName(line);
				}
			}
		} finally {
			fileReader.close();
		}

		// The hostname is read first, so a missing hostid file throws after the hostname has
		// already been set.
		FileReader hostIdReader = new FileReader(getMapRHostId());

		try {
			if (hostIdReader != null) {
				BufferedReader reader = new BufferedReader(hostIdReader);
				String nodeId = null;
				nodeId = reader.readLine();
				// Only the first line counts, taken as is without trimming, so trailing spaces
				// reach the parser.
				if (nodeId != null && !nodeId.isEmpty()) {
					setServerId(nodeId);
				}
			}
		} finally {
			hostIdReader.close();
		}

	}

	public int getKvStoreVID() {
		return 1;
	}

	public String getKvStoreVolumeName() {
		return TABLE_ROOT_VOL_NAME;
	}

	public String getKvStoreVolumeNameNew() {
		return TABLE_ROOT_VOL_NAME_NEW;
	}

	public String getKvStoreMountDir() {
		return "/.kvstoretables";
	}

	public boolean isBecomingSlave() {
		return (this.mode == CLDBMode.BECOMING_SLAVE);
	}

	/**
	 * BECOMING_SLAVE does not count as slave here; isBecomingSlave tests that state on its own.
	 */
	public boolean isSlave() {
		return (this.mode == CLDBMode.SLAVE_READ_ONLY);
	}

	/**
	 * MASTER_REGISTER_READY is a separate state and reads false here.
	 */
	public boolean isMasterReadWrite() {
		return (this.mode == CLDBMode.MASTER_READ_WRITE);
	}

	public boolean isMasterRegisterReady() {
		return (this.mode == CLDBMode.MASTER_REGISTER_READY);
	}

	public String getCLDBIdentifierString() {
		// getServerId is printed in decimal by String.valueOf, whatever form the hostid file used.
		return "ServerID: " + String.valueOf(getServerId()) + " HostName: "
				+ getHostName();
	}

  /**
   * Read from the startup properties, so runtime setProperty calls do not affect it.
   */
  public boolean detectDupHostidEnabled() {
    String p = startupProps.getProperty("cldb.detect.dup.hostid.enabled", "false");
    return p.equalsIgnoreCase("true") ? true : false;
  }

  public boolean growingThreadPoolEnabled() {
    // Defaults to true; any value other than "true", ignoring case, turns it off, so "yes"
    // disables the pool.
    String p = startupProps.getProperty("cldb.threadpool.enabled", "true");
    return p.equalsIgnoreCase("true") ? true : false;
  }

  /**
   * The property is in seconds and is converted to milliseconds, so "30" gives 30000; the fallback
   * def is returned unconverted. A non-integer value keeps def.
   */
  public int getZKTimeout(int def)
  {
    int timeout = def;
    String p = startupProps.getProperty("cldb.zk.timeout", null);
    if (p != null) {
      try {
        // The multiplication that follows is int arithmetic, so a value above 2147483 seconds
        // wraps around instead of failing.
        timeout = Integer.parseInt(p);
        // Convert to ms
        timeout *= 1000;
      }
      catch (NumberFormatException nfe) {
        // Ignore, keep default
      }
    }
    return timeout;
 }
  
  /**
   * Null for a name that was never given a bit number.
   */
  public Integer getMfsFeatureNumber(String featureName) {
	  return mapFeatureName.get(featureName);
  }
  
  /**
   * True as soon as any bit set in the cluster's enabled bitmap is clear in the file server's
   * bitmap. Extra bits the file server reports are ignored, and an empty cluster bitmap means
   * nothing is missing.
   */
  public boolean isFsFeatureMissing(BitSet fsFeaturesBitMap) {
	  boolean featureMissing = false;
	  
	  synchronized(enabledFeatureBitMap) {
		  // nextSetBit returns -1 when no higher bit is set, which ends the loop.
		  for (int i = enabledFeatureBitMap.nextSetBit(0); i >= 0; 
				  i = enabledFeatureBitMap.nextSetBit(i+1)) {
			  // The file server's bitmap is read without any lock; a bit beyond its length reads
			  // as false. Enabled bits {2, 5} against reported {0, 2} return true at bit 5.
			  if (!fsFeaturesBitMap.get(i)) {
				  featureMissing = true;
				  break;
			  }
		  }
	  }
	  
	  return featureMissing;
  }

	// ------------------ Settings read by the rest of the CLDB -----------------------------//

	public boolean allowSnapshotRestoreOnUnmountOnly() {
		// The Param keys named in these getters are inherited constants; as with the getters
		// above, only 1 means on for the boolean ones.
		return mutableConfigs.get(ParamSnapshotRestoreOnUnmountOnly).intValue() == 1;
	}

	public int atimeThrForRecentlyAccessedMin() {
		return mutableConfigs.get(ParamCLDBAtimeThrForRecentlyAccessedMin).intValue();
	}

	public int auditClusterMgmtOps() {
		return mutableConfigs.get(ParamAuditClusterMgmtOps).intValue();
	}

	public int auditDataAccess() {
		return mutableConfigs.get(ParamAuditDataAccess).intValue();
	}

	public int auditDataLogRetentionDays() {
		return mutableConfigs.get(ParamAuditDataRetentionPeriod).intValue();
	}

	public int auditDataLogSize() {
		return mutableConfigs.get(ParamAuditDataVolumeSize).intValue();
	}

	public boolean auditSupportFeatureEnabled() {
		// Goes through isFeatureEnabled, so with no value stored under this name the umbrella
		// fallback there decides.
		return isFeatureEnabled("mfs.feature.audit.support");
	}

	/**
	 * The setting is in minutes; the result is in milliseconds.
	 */
	public long belowAvgBinsBalancingFrequency() {
		// 60L makes the product long before it can overflow int; 5 minutes gives 300000 ms.
		return mutableConfigs.get(ParamDBalBelowAvgBinsBalancingFrequency).intValue() * 60L * 1000L;
	}

	public int cldbContainerAssignVoucherPurgeIntervalSec() {
		return mutableConfigs.get(ParamContainerAssignVoucherPurgeIntervalSec).intValue();
	}

	public int cldbForceMasterForContainerIntervalMinutes() {
		return mutableConfigs.get(ParamCLDBForceMasterMinutes).intValue();
	}

	public int cldbForceMasterForStrongReplIntervalMinutes() {
		return mutableConfigs.get(ParamCLDBForceMasterStrongReplMinutes).intValue();
	}

	public int cldbLabelAlmostFullPercentage() {
		return mutableConfigs.get("cldb.label.almost.full.percentage").intValue();
	}

	public int cldbLicenseGracePeriod() {
		return mutableConfigs.get(ParamLicenseGracePeriod).intValue();
	}

	public long cldbMaxNamespaceSizeMbThreshold() {
		// The stored number is widened with longValue; no unit change happens.
		return mutableConfigs.get(ParamCLDBDefaultMaxNamespaceSizeMbAlarmThreshold).longValue();
	}

	public String cldbMinRwCidTuple() {
		return mutableConfigsStrings.get(ParamCIDGeneratorMinCid);
	}

	public String cldbMinSnapCidTuple() {
		return mutableConfigsStrings.get(ParamCIDGeneratorMinSnapCid);
	}

	public int cldbMirrorMemoryFactor() {
		return mutableConfigs.get(ParamMirrorMemoryFactor).intValue();
	}

	/**
	 * The setting is in minutes; the result is in seconds.
	 */
	public long cldbNfsDelayDeadNfsRemovalSeconds() {
		// 10 minutes gives 600 seconds; long arithmetic, as with the millisecond converters.
		return mutableConfigs.get(ParamDelayDeadNfsDeletionMins).intValue() * 60L;
	}

	public boolean cldbReduceContainerSize() {
		return mutableConfigs.get(ParamReduceContainerSize).intValue() == 1;
	}

	public int cldbUpgradeFixForAeKeyComparatorDone() {
		return mutableConfigs.get(ParamUpgradeFixForAeKeyComparatorDone).intValue();
	}

	public int cldbUpgradeFixForAssignAtimeForOlderVolumesDone() {
		return mutableConfigs.get(ParamUpgradeFixForAssignAtimeForOlderVolumesDone).intValue();
	}

	public int cldbVolumeAtimeUpdateIntervalMin() {
		return mutableConfigs.get(ParamCLDBVolumeAtimeUpdateIntervalMin).intValue();
	}

	public boolean clusterRestartDetectionEnabled() {
		return mutableConfigs.get(ParamDetectClusterRestart).intValue() == 1;
	}

	public int concurrentMirrorOps() {
		return mutableConfigs.get(ParamConcurrentMirrorOps).intValue();
	}

	public boolean containerShardingFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.container.sharding.support");
	}

	public boolean dbJsonSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.db.json.support");
	}

	public boolean dbReplSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.db.repl.support");
	}

	public boolean dbStreamsV6SupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.db.streams.v6.support");
	}

	public boolean dbStreamsV6dot1SupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.db.streams.v6dot1.support");
	}

	public boolean fastInodeScanSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.fastinodescan.support");
	}

	public boolean fileAceSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.fileace.support");
	}

	public int getAcrBacklog() {
		return mutableConfigs.get(ParamAcrBacklog).intValue();
	}

	public int getActiveWriterPurgeIntervalSec() {
		return mutableConfigs.get(ParamActiveWriterPurgeIntervalSec).intValue();
	}

	public int getActiveWriterThreshold() {
		return mutableConfigs.get(ParamActiveWriterThreshold).intValue();
	}

	public int getAllowVolMountOnRoot() {
		return mutableConfigs.get(ParamAllowVolMountOnRoot).intValue();
	}

	/**
	 * The setting is in minutes; the result is in milliseconds.
	 */
	public long getAssignCacheInactivityThreshold() {
		return mutableConfigs.get(ParamAssignCacheInactivityThreshold).intValue() * 60L * 1000L;
	}

	public int getAutoCompactionFrequencyMinutes() {
		return mutableConfigs.get(ParamAutoCompactionFrequencyMinutes).intValue();
	}

	public int getAutoOffloadFrequencyMinutes() {
		return mutableConfigs.get(ParamAutoOffloadFrequencyMinutes).intValue();
	}

	public int getAutoOffloadMaxVolumesAllowed() {
		return mutableConfigs.get(ParamAutoOffloadMaxVolumesAllowed).intValue();
	}

	public int getAutoOffloadThresholdSizeGB() {
		return mutableConfigs.get(ParamAutoOffloadThresholdGB).intValue();
	}

	/**
	 * The setting is in seconds; the result is in milliseconds.
	 */
	public long getBalEntryRetentionTime() {
		// 30 seconds gives 30000 ms, computed in long arithmetic.
		return mutableConfigs.get(ParamBalEntryRetentionTime).intValue() * 1000L;
	}

	public boolean getCMHStatus() {
		return mutableConfigs.get(ParamMfsUseContainerModificationHistory).intValue() == 1;
	}

	public int getCldbLocalVolumeTopologyTrimIndex() {
		return mutableConfigs.get(ParamCLDBLocalVolumeTopologyTrimIndex).intValue();
	}

	public int getCldbPurgeDelayHours() {
		return mutableConfigs.get(ParamPurgeDelayHours).intValue();
	}

	public String getClusterDisableTokenFile() {
		return mutableConfigsStrings.get(ClusterDisableTokenFile);
	}

	public int getClusterGroupRefreshSeconds() {
		return mutableConfigs.get(ClusterGroupTableRefreshTimerSecs).intValue();
	}

	public int getClusterServicesCheckTimer() {
		return mutableConfigs.get(ClusterServicesCheckTimer).intValue();
	}

	public int getCompositeIdThrottleTimeInSecs() {
		return mutableConfigs.get("cldb.pbs.compositeid.throttle.sec").intValue();
	}

	public int getContainerDeleteThrottleFactor() {
		return mutableConfigs.get(ParamMfsContainerDeleteThrottleFactor).intValue();
	}

	public int getContainerFailureHeartbeatThreshold() {
		return mutableConfigs.get(ParamContainerFailureThresholdHeartbeats).intValue();
	}

	/**
	 * The setting is in seconds; the result is in milliseconds.
	 */
	public long getContainerUpdatesBlockedDuration() {
		return mutableConfigs.get(ParamContainerBlockUpdatesMaxSec).intValue() * 1000L;
	}

	public int getCriticalResyncFactor() {
		return mutableConfigs.get(ParamCriticalResyncFactor).intValue();
	}

	public int getDBCopyNetworkIOThrottleFactor() {
		return mutableConfigs.get(ParamDBCopyNetworkIOThrottleFactor).intValue();
	}

	public int getDBEnableCopyOptimization() {
		return mutableConfigs.get(ParamDBEnableCopyOptimization).intValue();
	}

	public int getDBParallelCopyRegions() {
		return mutableConfigs.get(ParamDBParallelCopyRegions).intValue();
	}

	public int getDBParallelCopyTables() {
		return mutableConfigs.get(ParamDBParallelCopyTables).intValue();
	}

	public int getDBParallelReplicaSetups() {
		return mutableConfigs.get(ParamDBParallelReplicaSetups).intValue();
	}

	public int getDBVolumeARIntervalSecs() {
		return mutableConfigs.get(ParamDBVolumeARIntervalSecs).intValue();
	}

	public int getDBalAboveAvgBinSize() {
		return mutableConfigs.get(ParamDBalAboveAvgBinSize).intValue();
	}

	public int getDBalAvgBinSize() {
		return mutableConfigs.get(ParamDBalAvgBinSize).intValue();
	}

	public int getDBalBelowAvgBinSize() {
		return mutableConfigs.get(ParamDBalBelowAvgBinSize).intValue();
	}

	public boolean getDBalHonorRackViolation() {
		// Boolean.parseBoolean(null) is false, so an absent string entry reads as false, as does
		// any text other than "true".
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamDBalHonorRackViolation));
	}

	public int getDBalSpOverusedThreshold() {
		return mutableConfigs.get(ParamDBalSpOverusedThreshold).intValue();
	}

	/**
	 * The setting is in seconds; the result is in milliseconds.
	 */
	public long getDataContainerUpdatesBlockedDuration() {
		return mutableConfigs.get(ParamDataContainerBlockUpdatesMaxSec).intValue() * 1000L;
	}

	public boolean getDisableMetricsCompression() {
		return mutableConfigs.get(ParamDisableMetricsCompression).intValue() == 1;
	}

	public int getEcVolumeMinReplicas() {
		return mutableConfigs.get("ecvolume.min.replicas").intValue();
	}

	public int getEcVolumeNamespaceMinReplicas() {
		return mutableConfigs.get("ecvolume.namespace.min.replicas").intValue();
	}

	public int getEcVolumeNamespaceNumReplicas() {
		return mutableConfigs.get("ecvolume.namespace.num.replicas").intValue();
	}

	public int getEcVolumeNumReplicas() {
		return mutableConfigs.get("ecvolume.num.replicas").intValue();
	}

	public boolean getEnableAuditAsStream() {
		return mutableConfigs.get(ParamEnableAuditAsStream).intValue() == 1;
	}

	public int getFirstSnapshotSizeUpdateDelay() {
		return mutableConfigs.get("cldb.snapshot.size.update.delay.first").intValue();
	}

	/**
	 * The setting is in minutes; the result is in milliseconds.
	 */
	public long getFsReRegistrationWaitTime() {
		return mutableConfigs.get(ParamFsReRegistrationWaitTime).intValue() * 60L * 1000L;
	}

	public int getHbStatsAggregateRefreshSeconds() {
		return mutableConfigs.get(ParamHbStatsAggregationRefreshIntervalKey).intValue();
	}

	public int getHighMemoryAlarmThreshold() {
		return mutableConfigs.get(ParamHighMemoryAlarmThreshold).intValue();
	}

	public boolean getIsFastFailoverMode() {
		return mutableConfigs.get(ParamIsFastFailoverMode).intValue() == 1;
	}

	public int getKeyCloakCacheExpiry() {
		return mutableConfigs.get(ParamKeyCloakCacheExpiry).intValue();
	}

	public int getKeyServiceConnectRequestTimeoutSecs() {
		return mutableConfigs.get(KeyServiceConnectRequestTimeoutSecs).intValue();
	}

	public int getKeyServiceConnectTimeoutSecs() {
		return mutableConfigs.get(KeyServiceConnectTimeoutSecs).intValue();
	}

	public boolean getKeyServiceEnabled() {
		return mutableConfigs.get(KeyServiceEnabled).intValue() == 1;
	}

	public int getKeyServiceProxyPort() {
		return mutableConfigs.get(KeyServiceProxyPort).intValue();
	}

	public int getKeyServiceReAttemptIntervalSecs() {
		return mutableConfigs.get(KeyServiceReAttemptIntervalSecs).intValue();
	}

	public int getKeyServiceRenewCredsSecs() {
		return mutableConfigs.get(KeyServiceRenewCredsSecs).intValue();
	}

	public int getKeyServiceRetryCount() {
		return mutableConfigs.get(KeyServiceRetryCount).intValue();
	}

	public int getKeyServiceRetryIntervalSecs() {
		return mutableConfigs.get(KeyServiceRetryIntervalSecs).intValue();
	}

	public int getKeyServiceSocketTimeoutSecs() {
		return mutableConfigs.get(KeyServiceSocketTimeoutSecs).intValue();
	}

	public int getLargeClusterLimit() {
		return mutableConfigs.get(ParamLargeCluster).intValue();
	}

	/**
	 * The setting is in minutes; the result is in milliseconds.
	 */
	public long getLoadTrackerInfoLogFrequency() {
		return mutableConfigs.get(ParamDBalLoadTrackerInfoLogFrequency).intValue() * 60L * 1000L;
	}

	public int getLogArchiverEnabled() {
		return mutableConfigs.get(ParamLogArchiverEnabled).intValue();
	}

	public int getLowerBinsBalancingThreshold() {
		return mutableConfigs.get(ParamDBalLowerBinsBalancingThreshold).intValue();
	}

	public int getMaxAllowedBitsetSize() {
		return mutableConfigs.get(ParamMaxAllowedBitsetSize).intValue();
	}

	public int getMaxAllowedSecurityPolicy() {
		return mutableConfigs.get("cldb.pbs.max.security.policy").intValue();
	}

	public int getMaxContainersAlarmThr() {
		return mutableConfigs.get(ParamMaxContainerAlarmThrPerServer).intValue();
	}

	public int getMaxForceMasterThreads() {
		return mutableConfigs.get(CldbMaxForceMasterThreads).intValue();
	}

	public int getMaxInTransitContainersPerSp() {
		// Reads the same key as cldbReplicationMaxInTransitContainersPerSp, so the two always
		// agree.
		return mutableConfigs.get("cldb.replication.max.in.transit.containers.per.sp").intValue();
	}

	public int getMaxSnapshotsAllowed() {
		return mutableConfigs.get(ParamMaxSnapshotsPerVolume).intValue();
	}

	public int getMaxUnthrottledCompositeId() {
		return mutableConfigs.get("cldb.pbs.max.unthrottled.compositeid").intValue();
	}

	public int getMetaContainerLimit() {
		return mutableConfigs.get(ParamMetaContainerMaxAllowed).intValue();
	}

	public int getMinRWContainerId() {
		return mutableConfigs.get(ParamMinContainerId).intValue();
	}

	public int getMinmaxRefreshintervalSeconds() {
		return mutableConfigs.get(ParamMinMaxRefreshIntervalKey).intValue();
	}

	public int getNumActiveCgContainers() {
		return mutableConfigs.get("cldb.num.active.cg.containers").intValue();
	}

	public int getNumDisksPerInstance() {
		return mutableConfigs.get(ParamMultiMfsNumDisksPerInstance).intValue();
	}

	public int getNumMFSPortsToReturn() {
		return mutableConfigs.get(ParamMaxMFSRpcPortInLookup).intValue();
	}

	public int getNumMfsInstancesPerNode() {
		return mutableConfigs.get(ParamMultiMfsNumInstancesPerNode).intValue();
	}

	public int getNumSchedulingTaskThreads() {
		return mutableConfigs.get(ParamNumSchedulingTaskThreads).intValue();
	}

	public int getNumSnapRemovalThreads() {
		return mutableConfigs.get(ParamNumSnapRemovalThreads).intValue();
	}

	public int getNumSpsPerInstance() {
		return mutableConfigs.get(ParamMultiMfsNumSpsPerInstance).intValue();
	}

	public int getOverusedBinSize() {
		return mutableConfigs.get(ParamDBalOverusedBinSize).intValue();
	}

	public int getParamDeadGatewayJobReschedHeartbeats() {
		return mutableConfigs.get(ParamDeadGatewayJobReschedHeartbeats).intValue();
	}

	public int getParamDeadGatewayJobReschedNewGwHeartbeats() {
		return mutableConfigs.get(ParamDeadGatewayJobReschedNewGwHeartbeats).intValue();
	}

	public int getParamGatewayHeartbeatSeconds() {
		return mutableConfigs.get(ParamGatewayHeartbeatSeconds).intValue();
	}

	public int getParamGatewayMaxRetryCount() {
		return mutableConfigs.get(ParamGatewayMaxRetryCount).intValue();
	}

	public int getParamGatewayRetryWaitTimeSeconds() {
		return mutableConfigs.get(ParamGatewayRetryWaitTimeSeconds).intValue();
	}

	public int getParamGatewayThresholdHeartbeats() {
		return mutableConfigs.get(ParamGatewayThresholdHeartbeats).intValue();
	}

	public int getParamKvScanErrorReportInterval() {
		return mutableConfigs.get(ParamKvScanErrorReportInterval).intValue();
	}

	public int getParamKvScanErrorRetryInterval() {
		return mutableConfigs.get(ParamKvScanErrorRetryInterval).intValue();
	}

	public int getParamMastGwFcrEnabled() {
		return mutableConfigs.get(ParamMastGwFcrEnabled).intValue();
	}

	public int getParamMastGwFcrIntervalSecs() {
		return mutableConfigs.get(ParamMastGwFcrIntervalSecs).intValue();
	}

	public long getParamMastGwLargeNumInodes() {
		// Widened with longValue, so the range is still that of the stored Integer.
		return mutableConfigs.get(ParamMastGwLargeNumInodes).longValue();
	}

	public boolean getParamMastGwLargeNumInodesCtcOptEnabled() {
		return mutableConfigs.get(ParamMastGwLargeNumInodesCtcOptEnabled).intValue() == 1;
	}

	public int getParamMastGwLargeNumInodesDataMB() {
		return mutableConfigs.get(ParamMastGwLargeNumInodesDataMB).intValue();
	}

	public int getParamMastGwLargeNumInodesMinCtcThreshMB() {
		return mutableConfigs.get(ParamMastGwLargeNumInodesMinCtcThreshMB).intValue();
	}

	public int getParamMastGwLargeNumInodesMinPurgeMB() {
		return mutableConfigs.get(ParamMastGwLargeNumInodesMinPurgeMB).intValue();
	}

	public boolean getParamMastGwLargeNumInodesRecallPurgeOptEnabled() {
		return mutableConfigs.get(ParamMastGwLargeNumInodesRecallPurgeOptEnabled).intValue() == 1;
	}

	public int getParamMastGwMaxNumVouchers() {
		return mutableConfigs.get(ParamMastGwNumVouchersMax).intValue();
	}

	public int getParamMastGwNumOffloadVouchers() {
		return mutableConfigs.get(ParamMastGwNumOffloadVouchers).intValue();
	}

	public int getParamMastGwNumRecallVouchers() {
		return mutableConfigs.get(ParamMastGwNumRecallVouchers).intValue();
	}

	public boolean getParamMastGwRecallPurgeOptEnabled() {
		return mutableConfigs.get(ParamMastGwRecallPurgeOptEnabled).intValue() == 1;
	}

	public int getParamMastGwRecallPurgeOptMinPurgeMB() {
		return mutableConfigs.get(ParamMastGwRecallPurgeOptMinPurgeMB).intValue();
	}

	public int getParamMastGwSkipCtcForQualifiedContainers() {
		return mutableConfigs.get(ParamMastGwSkipCtcForQualifiedContainers).intValue();
	}

	public int getParamPosixClientHeartbeatSeconds() {
		return mutableConfigs.get(ParamPosixClientHeartbeatSeconds).intValue();
	}

	public int getParamS3ServerHeartbeatSeconds() {
		return mutableConfigs.get(ParamS3ServerHeartbeatSeconds).intValue();
	}

	public boolean getParamSkipSPOfflineOnReadCrcError() {
		return mutableConfigs.get(ParamSkipSPOfflineOnReadCrcError).intValue() == 1;
	}

	public boolean getParamSupportRdmaTransport() {
		return mutableConfigs.get(ParamSupportRdmaTransport).intValue() == 1;
	}

	public int getParamTierGwBalanceDelayDeadGateway() {
		return mutableConfigs.get(ParamTierGwBalanceDelayForDeadGateway).intValue();
	}

	public int getParamTierGwBalanceDelayNewGateway() {
		return mutableConfigs.get(ParamTierGwBalanceDelayForNewGateway).intValue();
	}

	public int getParamTierGwBalanceDelayRecheck() {
		return mutableConfigs.get(ParamTierGwBalanceDelayRecheck).intValue();
	}

	public int getParamTierGwBalanceDelayVolCreate() {
		return mutableConfigs.get(ParamTierGwBalanceDelayForVolCreate).intValue();
	}

	public int getParamTierGwBalanceDelayVolDelete() {
		return mutableConfigs.get(ParamTierGwBalanceDelayForVolDelete).intValue();
	}

	public int getParamTierJobRetryForVolAssign() {
		return mutableConfigs.get(ParamTierJobRetryForVolAssign).intValue();
	}

	public int getParamTierJobWaitForVolAssign() {
		return mutableConfigs.get(ParamTierJobWaitForVolAssign).intValue();
	}

	public int getParamTierOpFailureCountThresholdForAlarm() {
		return mutableConfigs.get(ParamTierOpFailureCountThresholdForAlarm).intValue();
	}

	public boolean getParamTierTaskScheduleRetryEnabled() {
		return mutableConfigs.get(ParamTierTaskScheduleRetryEnabled).intValue() == 1;
	}

	public int getPosixClientFailureHeartbeatCount() {
		return mutableConfigs.get(ParamPosixClientFailureHeartbeatCount).intValue();
	}

	/**
	 * The setting is in seconds; the result is in milliseconds.
	 */
	public long getRBalAlarmsInhibitionTime() {
		return mutableConfigs.get(ParamRBalAlarmsInhibitionTime).intValue() * 1000L;
	}

	public int getRbalMastersSizeTolerance() {
		return mutableConfigs.get(ParamRBalMastersSizeTolerance).intValue();
	}

	public int getRbalReplicasCountTolerance() {
		return mutableConfigs.get(ParamRBalReplicasCountTolerance).intValue();
	}

	public int getRbalTailsSizeTolerance() {
		return mutableConfigs.get(ParamRBalTailsSizeTolerance).intValue();
	}

	public int getResyncDiskThrottleFactor() {
		return mutableConfigs.get(ParamResyncDiskThrottleFactor).intValue();
	}

	public int getResyncNetworkThrottleFactor() {
		return mutableConfigs.get(ParamResyncNetworkThrottleFactor).intValue();
	}

	public String getRoleBalancingStrategy() {
		return mutableConfigsStrings.get(ParamRoleBalancingStrategy);
	}

	public int getRpcDelayAlarmThreshold() {
		return mutableConfigs.get(ParamRpcDelayAlarmThreshold).intValue();
	}

	public int getRpcIdToTrace() {
		return mutableConfigs.get(ParamRpcIdToTrace).intValue();
	}

	public int getRpcTraceDuration() {
		return mutableConfigs.get(ParamRpcTraceDuration).intValue();
	}

	public int getS3AuditRetentionPeriod() {
		return mutableConfigs.get(AuditParamRetentionPeriod).intValue();
	}

	public int getS3AuditVolumeAlarmingSize() {
		return mutableConfigs.get(AuditParamAlarmingAuditVolumeSize).intValue();
	}

	public String getS3ForceAuditEnable() {
		return mutableConfigsStrings.get(AuditParamForceAuditEnable);
	}

	public int getS3MaxPermanentKeys() {
		return mutableConfigs.get(ParamS3MaxPermanentKeys).intValue();
	}

	public int getSecondSnapshotSizeUpdateDelay() {
		return mutableConfigs.get("cldb.snapshot.size.update.delay.second").intValue();
	}

	public int getSmtpUpgradeLogThresholdMinutes() {
		return mutableConfigs.get(ParamSmtpUpgradeLogThreshold).intValue();
	}

	public int getSnapSizeProcessorFixedDelay() {
		return mutableConfigs.get("cldb.snapshot.size.processor.fixed.delay").intValue();
	}

	public int getSnapSizeProcessorInitialDelay() {
		return mutableConfigs.get("cldb.snapshot.size.processor.initial.delay").intValue();
	}

	public int getSnapshotSizeUpdateCompletionDelay() {
		return mutableConfigs.get("cldb.snapshot.size.update.completion.delay").intValue();
	}

	public int getSnapshotSizeUpdateDelayThreshold() {
		return mutableConfigs.get("cldb.snapshot.size.update.delay.threshold").intValue();
	}

	public int getSortedListRefreshSeconds() {
		return mutableConfigs.get(ParamSortedListRefreshIntervalKey).intValue();
	}

	public int getSsoTempTicketExpiryTime() {
		return mutableConfigs.get(ParamSsoTempTicketExpiryTime).intValue();
	}

	public int getStaleContainersSentinel() {
		return mutableConfigs.get(ParamReportedStaleContainersSentinel).intValue();
	}

	public int getStaleReportingServersSentinel() {
		return mutableConfigs.get(ParamStaleReportingServersSentinel).intValue();
	}

	public int getThirdSnapshotSizeUpdateDelay() {
		return mutableConfigs.get("cldb.snapshot.size.update.delay.third").intValue();
	}

	public int getTierGwBalanceNumVolsPerBatch() {
		return mutableConfigs.get(ParamTierGwBalanceNumVolsPerBatch).intValue();
	}

	public int getTopologyNodesLimit() {
		return mutableConfigs.get(ParamTopologyNodesLimit).intValue();
	}

	public int getUnknownContainersCountingDelayMin() {
		return mutableConfigs.get(ParamUnknownContainersRecountDelayMin).intValue();
	}

	public String getUsageExportHpeEmailAddr() {
		return mutableConfigsStrings.get(ParamUsageExportHpeEmailAddr);
	}

	public int getUsageFileIntervalDays() {
		return mutableConfigs.get(ClusterUsageFileIntervalDays).intValue();
	}

	public int getUsageReportConnectRequestTimeoutSecs() {
		return mutableConfigs.get(UsageReportConnectRequestTimeoutSecs).intValue();
	}

	public int getUsageReportConnectTimeoutSecs() {
		return mutableConfigs.get(UsageReportConnectTimeoutSecs).intValue();
	}

	public int getUsageReportProxyPort() {
		return mutableConfigs.get(UsageReportProxyPort).intValue();
	}

	public int getUsageReportReAttemptIntervalSecs() {
		return mutableConfigs.get(UsageReportReAttemptIntervalSecs).intValue();
	}

	public int getUsageReportRenewCredsSecs() {
		return mutableConfigs.get(UsageReportRenewCredsSecs).intValue();
	}

	public int getUsageReportRetryCount() {
		return mutableConfigs.get(UsageReportRetryCount).intValue();
	}

	public int getUsageReportRetryIntervalSecs() {
		return mutableConfigs.get(UsageReportRetryIntervalSecs).intValue();
	}

	public int getUsageReportSocketTimeoutSecs() {
		return mutableConfigs.get(UsageReportSocketTimeoutSecs).intValue();
	}

	public int getUsageReportUploadAFterRenewIntervalSecs() {
		return mutableConfigs.get(UsageReportUploadAfterRenewIntervalSecs).intValue();
	}

	public int getUsageSMTPEmailMaxRetry() {
		return mutableConfigs.get(UsageSMTPEmailMaxRetry).intValue();
	}

	public int getUsageSMTPEmailRetryHours() {
		return mutableConfigs.get(UsageSMTPEmailRetryHours).intValue();
	}

	public int getUsgeReportUploadIntervalSecs() {
		return mutableConfigs.get(UsageReportUploadIntervalSecs).intValue();
	}

	public int getVipFailureHeartbeatThreshold() {
		return mutableConfigs.get(ParamVipFailureThresholdHeartbeats).intValue();
	}

	public int getVolumeRemovalInterval() {
		return mutableConfigs.get(ParamVolumePurgeTaskFrequency).intValue();
	}

	public String getVolumeSpreadFormula() {
		return mutableConfigsStrings.get(ParamVolumeSpreadFormula);
	}

	public int getWaitForRackViolatedForkCopyMins() {
		return mutableConfigs.get(ParamRMWaitRackViolatedForkCopyMins).intValue();
	}

	/**
	 * The setting is in minutes; the result is in milliseconds.
	 */
	public long getWaitTimeForRackBalancing() {
		return mutableConfigs.get(ParamRMWaitBeforeCopyOnSameRackMins).intValue() * 60L * 1000L;
	}

	public boolean hardlinksSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.hardlinks.support");
	}

	public boolean holeMapUpgradeFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.volume.upgrade");
	}

	public boolean honorLabelForCriticalReplication() {
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamHonorLabelForCriticalReplication));
	}

	public boolean honorTopologyForCriticalReplication() {
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamHonorTopologyForCriticalReplication));
	}

	public boolean isAlarmHistoryDisabled() {
		// Only 1 disables history; 0 or any other value keeps it.
		return mutableConfigs.get("cldb.disable.alarm.history").intValue() == 1;
	}

	public boolean isCidReuseFeatureEnabled() {
		return isFeatureEnabled("cldb.feature.cid.reuse");
	}

	public boolean isContainerRecordCtimeEnabled() {
		return mutableConfigs.get(ParamEnableContainerRecordCtime).intValue() == 1;
	}

	public boolean isDBLiteSupportEnabled() {
		return isFeatureEnabled(ParamSnapshotDBLiteSupport);
	}

	public boolean isDiskBalancerEnabled() {
		return mutableConfigs.get(ParamDBalDiskBalancerEnabled).intValue() == 1;
	}

	public boolean isECAutoOffloadEnabled() {
		return mutableConfigs.get(ParamECAutoOffloadEnabled).intValue() == 1;
	}

	public boolean isEcLoggingVerbose() {
		return mutableConfigs.get("ec.verbose.logging").intValue() == 1;
	}

	public boolean isEcRebuildEnabled() {
		return mutableConfigs.get("cldb.enable.ec.rebuild.feature").intValue() == 1;
	}

	public boolean isEnforceMinReplicationFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.enforce.min.replication");
	}

	public boolean isExternalIPFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.external.ip");
	}

	public boolean isGlobalPolicyMaster() {
		return mutableConfigs.get("cldb.pbs.global.master").intValue() == 1;
	}

	public boolean isLimitVolumeSpreadEnabled() {
		return mutableConfigs.get(ParamLimitVolumeSpread).intValue() == 1;
	}

	public boolean isMastGatewayShardingDisabled() {
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamMastGwDisableSharding));
	}

	public boolean isNCSizeControlFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.name.container.size.control");
	}

	public boolean isObjectStoreFeatureEnabled() {
		return isFeatureEnabled("cldb.objectstore.support");
	}

	public boolean isOldVolumesDareEnabled() {
		return mutableConfigs.get("cldb.enforce.old.volumes.dare").intValue() == 1;
	}

	public boolean isOptimizeVolumeKvStoresFeatureEnabled() {
		return isFeatureEnabled("cldb.feature.optimize.volume.kvstores");
	}

	public boolean isPbsAccessControlEnabled() {
		return mutableConfigs.get("cldb.pbs.access.control.enabled").intValue() == 1;
	}

	public boolean isPbsAuditOnlyPolicyCheckEnabled() {
		return mutableConfigs.get("cldb.pbs.audit.only.policy.check").intValue() == 1;
	}

	public boolean isPolicyBasedSecurityFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.pbs");
	}

	public boolean isPosixOnlyClientHbAlarmIgnored() {
		return mutableConfigs.get("cldb.ignore.posix.only.hb.alarm").intValue() == 1;
	}

	public boolean isReplLoggingVerbose() {
		return mutableConfigs.get("cldb.replication.logging.verbose").intValue() == 1;
	}

	public boolean isResyncRoleAssignmentDisabled() {
		return mutableConfigs.get(ParamDisableResyncRole).intValue() == 1;
	}

	public boolean isRoleBalancerLoggingOn() {
		return mutableConfigs.get(ParamRoleBalancerLoggginOn).intValue() == 1;
	}

	public boolean isSecondaryRoleAssignmentDisabled() {
		return mutableConfigs.get(ParamDisableSecondaryResyncRole).intValue() == 1;
	}

	public boolean isSnapshotDBLiteSupportRequested() {
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamSnapshotDBLiteEnableRequest));
	}

	public boolean isSnapshotKeysDeletionThrottled() {
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamThrottleSnapshotKeysDeletion));
	}

	public boolean isSpCntrMapTableConversionDone() {
		return mutableConfigs.get(SpCntrMapTableConversionDone).intValue() == 1;
	}

	public boolean isStoragePoolRefillUtilityEnabled() {
		return mutableConfigs.get(ParamDBalSpRefillUtilityEnabled).intValue() == 1;
	}

	public boolean isStringTableConversionDone() {
		return mutableConfigs.get(StringTableConversionDone).intValue() == 1;
	}

	public boolean isUpdateAtimeFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.update.atime");
	}

	public boolean isVerboseLoggingEnabled() {
		return mutableConfigs.get(ParamCldbVerboseLogging).intValue() == 1;
	}

	public boolean isVolumeBalancingEnabled() {
		return mutableConfigs.get(ParamDBalVolumeBalancingEnabled).intValue() == 1;
	}

	public boolean metricsSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.metrics.support");
	}

	public int mirrorSrcSnapExpiryDays() {
		return mutableConfigs.get(ParamMirrorSrcSnapExpiryDays).intValue();
	}

	public boolean preventVolumeSkewByDbal() {
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamPreventVolumeSkewByDBal));
	}

	public boolean recordContainerReportProcessingTime() {
		return mutableConfigs.get("cldb.record.acr.processing.time").intValue() == 1;
	}

	public boolean rwMirrorFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.rwmirror.support");
	}

	public String s3ClusterTablesVolumeName() {
		return mutableConfigsStrings.get(ParamS3ClusterTablesVolumeName);
	}

	public String s3DomainsPath() {
		return mutableConfigsStrings.get(ParamS3DomainsPath);
	}

	public String s3EnterpriseTablesVolumeName() {
		return mutableConfigsStrings.get(ParamS3EnterpriseTablesVolumeName);
	}

	public String s3TableVolumesPath() {
		return mutableConfigsStrings.get(ParamS3TableVolumesPath);
	}

	public int securityResolveUserAtCldb() {
		return mutableConfigs.get(ParamSecurityResolveUser).intValue();
	}

	public int securityUserTicketMaxDurationSeconds() {
		return mutableConfigs.get(ParamSecurityUserTicketMaxDurationSeconds).intValue();
	}

	public int securityUserTicketRenewMaxDurationSeconds() {
		return mutableConfigs.get(ParamSecurityUserTicketRenewMaxDurationSeconds).intValue();
	}

	public boolean snapshotRestoreFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.snapshot.restore.support");
	}

	public boolean streamsConnectSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.streams.connect.support");
	}

	public int takeSnapshotOnConvert() {
		return mutableConfigs.get(ParamTakeSnapshotOnConvert).intValue();
	}

	public boolean tieringSupportFeatureEnabled() {
		return isFeatureEnabled("mfs.feature.storage.tiering.support");
	}

	public boolean traceRpcProcessingTime() {
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamTraceRpcProcessingTime));
	}

	public boolean useVolIdInCidMapCache() {
		return mutableConfigs.get(UseVolIdInMapCache).intValue() == 1;
	}

	// ------------------ Feature enabling and listing -----------------------------//

	// Features a tiering gateway must support once they are enabled on the cluster.
	private static final String[] gatewayFeatures = { "mfs.feature.container.sharding.support" };

	// Features an S3 server must support once they are enabled on the cluster.
	private static final String[] s3ServerFeatures = { "cldb.objectstore.support" };

	/**
	 * Every name the feature commands accept: the umbrella switches, their sub-features, the
	 * numbered misc features, and the feature switches held in mutableConfigs, in that order.
	 */
	private List<String> getAllFeatureNames() {
		// A LinkedHashSet keeps first-insertion order and drops duplicates, so a name found in
		// both a V2 list and the numbered map appears once, where it was first added.
		Set<String> names = new LinkedHashSet<String>();
		names.add(v2FeatureString);
		names.addAll(fileServerV2Features);
		names.addAll(cldbV2Features);
		names.add(v3FeatureString);
		names.addAll(fileServerV3Features);
		names.addAll(cldbV3Features);
		// The numbered map also holds the V2 and V3 file-server names already added, so only the
		// misc names are new here, in HashMap iteration order.
		names.addAll(mapFeatureName.keySet());
		List<String> switches = new ArrayList<String>();
		for (String key : mutableConfigs.keySet()) {
			if (key.startsWith("mfs.feature.") || key.startsWith("cldb.feature.")) {
				switches.add(key);
			}
		}
		// Sorting gives the switch keys a stable order whatever the map's iteration order.
		Collections.sort(switches);
		names.addAll(switches);
		// Added even if no value is stored, so the feature commands accept these names before they
		// are ever set.
		names.add(ParamLabelBasedStorageSupport);
		names.add("cldb.objectstore.support");
		return new ArrayList<String>(names);
	}

	public boolean isFeatureKey(String key) {
		// Builds the full name list up to twice per call; the lowercase form is tried first, then
		// the key as given, so mixed-case keys stored in mutableConfigs still match.
		return getAllFeatureNames().contains(key.toLowerCase()) || getAllFeatureNames().contains(key);
	}

	/**
	 * Keys the CLDB itself writes to record upgrade and conversion steps; the config command
	 * may not change them.
	 */
	public boolean isReservedKey(String key) {
		// Upgrade-fix keys match by prefix, the others exactly and case-sensitively, so
		// "CLDB.UPGRADE.FIX.X" is not reserved.
		return key.startsWith("cldb.upgrade.fix.") || key.equals(StringTableConversionDone)
				|| key.equals(SpCntrMapTableConversionDone) || key.equals(CopiedTableUpgrade)
				|| key.equals(UseVolIdInMapCache) || key.equals("mapr.dare.alarm.pending");
	}

	public CLDBProto.MaprFeatureInfo buildMaprFeatureInfo(String feature) {
		boolean enabled = isFeatureEnabled(feature);
		// Snapshot DB lite is shown as enabled once requested, even before its own switch is set.
		if (feature.equals(ParamSnapshotDBLiteSupport)) {
			enabled = enabled || isSnapshotDBLiteSupportRequested();
		}
		return CLDBProto.MaprFeatureInfo.newBuilder().setName(feature).setEnabled(enabled).build();
	}

	/**
	 * Names are lowercased; an umbrella switch stands for itself and its sub-features. An unknown
	 * name fails the whole request with status 22 (ret holds the reason) and null is returned.
	 * Snapshot DB lite needs CID reuse, so unless force is given CID reuse is added with it.
	 */
	public Set<String> getNormalizedFeatureSet(List<String> features, boolean force,
			ErrorCodeAndDesc ret) {
		List<String> known = getAllFeatureNames();
		Set<String> result = new LinkedHashSet<String>();
		// ret must be non-null here; the List overload of enableFeatureList supplies one when its
		// caller passes null.
		if (features == null || features.isEmpty()) {
			ret.setValues(22, "No feature named");
			return null;
		}
		for (String f : features) {
			// Surrounding spaces are trimmed, then the exact name is tried before its lowercase
			// form, so stored mixed-case switch keys keep their case.
			String name = f.trim();
			if (!known.contains(name)) {
				name = name.toLowerCase();
			}
			if (!known.contains(name)) {
				// The first unknown name aborts the request; nothing collected so far is returned.
				ret.setValues(22, "Unknown feature " + f);
				return null;
			}
			result.add(name);
			// Expands umbrella names; for any other name getSubFeatures returns null and nothing
			// more is added.
			List<String> sub = getSubFeatures(name);
			if (sub != null) {
				result.addAll(sub);
			}
		}
		// ["cldb.v2.features.enabled"] yields the umbrella and all V2 sub-features; adding the
		// snapshot DB lite name without force also brings in "cldb.feature.cid.reuse".
		if (!force && result.contains(ParamSnapshotDBLiteSupport)) {
			result.add("cldb.feature.cid.reuse");
		}
		return result;
	}

	/**
	 * Turns each feature on in memory and persists it in the config table, as the CLDB does for
	 * a new installation. A failed write is reported through ret and null is returned.
	 */
	public List<CLDBProto.MaprFeatureInfo> enableFeatureList(Set<String> features,
			ErrorCodeAndDesc ret) {
		// The table is written before memory, so a failed write leaves mutableConfigs and props
		// untouched; each feature is stored with the value "1".
		CLDBProto.CLDBConfigParams.Builder params = CLDBProto.CLDBConfigParams.newBuilder();
		for (String f : features) {
			params.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
					.setKeys(f).setValues("1").build());
		}
		// An empty set skips the table write and returns an empty list after rebuilding the cached
		// lists.
		if (params.getParamsCount() > 0) {
			int status = Table.getInstance().updateConfig(params.build());
			if (status != 0) {
				ret.setValues(status, "could not store the features, error " + status);
				return null;
			}
		}
		List<CLDBProto.MaprFeatureInfo> result = new ArrayList<CLDBProto.MaprFeatureInfo>();
		for (String f : features) {
			// Setting both maps keeps the typed getters and getProperty in step, and store then
			// persists the value from props.
			mutableConfigs.put(f, 1);
			setIntegerProperty(f, 1);
			// Built after the put, so each entry reports enabled.
			result.add(buildMaprFeatureInfo(f));
		}
		// Rebuilds the cached lists and bitmap so file-server checks see the new features at once.
		updateEnabledFeaturesList();
		return result;
	}

	public List<CLDBProto.MaprFeatureInfo> enableFeatureList(List<String> features,
			boolean force, ErrorCodeAndDesc ret) {
		if (ret == null) {
			// A local object lets the steps below record errors; the caller never sees it, only
			// the log line.
			ret = new ErrorCodeAndDesc();
		}
		Set<String> normalized = getNormalizedFeatureSet(features, force, ret);
		if (normalized == null) {
			// Logs and returns null without touching any setting when a name is unknown or the
			// list is empty.
			LOG.error("enableFeatureList: " + ret.getDescription());
			return null;
		}
		List<CLDBProto.MaprFeatureInfo> result = enableFeatureList(normalized, ret);
		if (result == null) {
			LOG.error("enableFeatureList: " + ret.getDescription());
		}
		return result;
	}

	/**
	 * An empty request lists every feature; otherwise an unknown name sets status 22 in ret.
	 */
	public List<CLDBProto.MaprFeatureInfo> getAllFeatureInfo(List<String> features,
			ErrorCodeAndDesc ret) {
		List<String> known = getAllFeatureNames();
		List<CLDBProto.MaprFeatureInfo> result = new ArrayList<CLDBProto.MaprFeatureInfo>();
		if (features == null || features.isEmpty()) {
			// An empty or null request reports every known name, in getAllFeatureNames order.
			for (String f : known) {
				result.add(buildMaprFeatureInfo(f));
			}
			return result;
		}
		for (String f : features) {
			// Exact name first, then lowercase, as in getNormalizedFeatureSet but without
			// trimming.
			String name = known.contains(f) ? f : f.toLowerCase();
			if (!known.contains(name)) {
				ret.setValues(22, "Unknown feature " + f);
				// Unlike getNormalizedFeatureSet, this returns the entries built before the
				// unknown name rather than null; a known name followed by "bogus" gives one entry
				// plus status 22.
				return result;
			}
			result.add(buildMaprFeatureInfo(name));
		}
		return result;
	}

	public Set<String> getFeatureSet(List<String> features) {
		// Null gives an empty set; names are lowercased so later lookups need not care about case.
		Set<String> result = new HashSet<String>();
		if (features != null) {
			for (String f : features) {
				result.add(f.toLowerCase());
			}
		}
		return result;
	}

	/**
	 * The file-server features enabled on the cluster that a file server did not report.
	 */
	public List<String> getMissingEnabledFeatures(Set<String> reportedFeatures) {
		List<String> enabled = new ArrayList<String>();
		// Only file-server features are gathered; passing null skips the CLDB lists.
		getFeaturesEnabled(enabled, null);
		List<String> missing = new ArrayList<String>();
		for (String f : enabled) {
			// reportedFeatures is expected lowercase, as getFeatureSet builds it; each enabled
			// name is lowercased before the lookup.
			if (!reportedFeatures.contains(f.toLowerCase())) {
				missing.add(f);
			}
		}
		return missing;
	}

	private List<String> selectFeatures(String[] features, boolean enabled) {
		List<String> result = new ArrayList<String>();
		for (String f : features) {
			// One helper serves both enabled and disabled selections by comparing each feature
			// with the wanted state.
			if (isFeatureEnabled(f) == enabled) {
				result.add(f);
			}
		}
		return result;
	}

	private List<String> missingFeatures(List<String> required, List<String> reported) {
		List<String> missing = new ArrayList<String>();
		for (String f : required) {
			// A null report makes every required feature missing; the reported set is rebuilt for
			// each required name.
			if (reported == null || !getFeatureSet(reported).contains(f.toLowerCase())) {
				missing.add(f);
			}
		}
		return missing;
	}

	/**
	 * gatewayFeatures holds one name, so the list has at most one entry.
	 */
	public List<String> getEnabledGwFeatures() {
		return selectFeatures(gatewayFeatures, true);
	}

	public List<String> getMissingEnabledGwFeatures(List<String> reportedFeatures) {
		return missingFeatures(getEnabledGwFeatures(), reportedFeatures);
	}

	/**
	 * s3ServerFeatures holds one name, so this list and the disabled one below have at most one
	 * entry between them.
	 */
	public List<String> getS3ServerEnabledFeatures() {
		return selectFeatures(s3ServerFeatures, true);
	}

	public List<String> getS3ServerDisabledFeatures() {
		return selectFeatures(s3ServerFeatures, false);
	}

	/**
	 * The enabled S3 features the server did not report, compared without regard to case.
	 */
	public List<String> getS3ServerMissingFeatures(List<String> reportedFeatures) {
		return missingFeatures(getS3ServerEnabledFeatures(), reportedFeatures);
	}

	// Access control entries on the cluster and on volumes ride on the file-server ACE support.
	public boolean clusterAceSupportFeatureEnabled() {
		// Both the cluster and the volume ACE checks read the same DB ACE switch, so they always
		// agree.
		return isFeatureEnabled(ParamDBAceSupport);
	}

	public boolean volumeAceSupportFeatureEnabled() {
		return isFeatureEnabled(ParamDBAceSupport);
	}

	public boolean isLabelBasedStorageEnabled() {
		return isFeatureEnabled(ParamLabelBasedStorageSupport);
	}

	/**
	 * Servers that have run out of space are left out of EC placement while the setting is on.
	 */
	public boolean blacklistServersForEmptyEcLabels() {
		// Parsed with parseBoolean, so absent or non-"true" text leaves the servers in placement.
		return Boolean.parseBoolean(mutableConfigsStrings.get(ParamEcBlacklistEnospaceNodes));
	}

	// ------------------ State the CLDB records while it runs -----------------------------//

	private volatile boolean isInited = false;
	/**
	 * Plain reads and writes only, with no read-modify-write, so volatile suffices and no lock is
	 * taken.
	 */
	private volatile boolean hashedStringSupportEnabled = false;
	private volatile boolean spCntrMapImprovedFanoutCompleted = false;
	private volatile boolean onDiskContainerSizeReductionEnabled = false;
	private volatile boolean cidReuseInEffect = false;

	public boolean getIsInited() {
		return isInited;
	}

	public void setIsInited(boolean inited) {
		isInited = inited;
	}

	public boolean isHashedStringSupportEnabled() {
		return hashedStringSupportEnabled;
	}

	public void setHashedStringSupportEnabled(boolean enabled) {
		hashedStringSupportEnabled = enabled;
	}

	public boolean isSpCntrMapImprovedFanoutCompleted() {
		return spCntrMapImprovedFanoutCompleted;
	}

	public void setSpCntrMapImprovedFanoutCompleted(boolean completed) {
		spCntrMapImprovedFanoutCompleted = completed;
	}

	public boolean getOnDiskContainerSizeReductionEnabled() {
		return onDiskContainerSizeReductionEnabled;
	}

	public void setOnDiskContainerSizeReductionEnabled(boolean enabled) {
		onDiskContainerSizeReductionEnabled = enabled;
	}

	public boolean isCidReuseInEffect() {
		return cidReuseInEffect;
	}

	public void setCidReuseInEffect(boolean inEffect) {
		cidReuseInEffect = inEffect;
	}

	// The conversion markers are kept in memory only; the caller persists them.
	public void setStringTableConversionDone() {
		mutableConfigs.put(StringTableConversionDone, 1);
	}

	public void setSpCntrMapTableConversionDone() {
		mutableConfigs.put(SpCntrMapTableConversionDone, 1);
	}

	/**
	 * The tables are rewritten once, when the size reduction is on and the copy is not yet done.
	 */
	public boolean getTablesNeedRewriteOnUpgrade() {
		// Size reduction on and CopiedTableUpgrade at 0 gives true; after tablesCopiedOnUpgrade
		// stores 1 it gives false.
		return cldbReduceContainerSize() && mutableConfigs.get(CopiedTableUpgrade).intValue() != 1;
	}

	public void tablesCopiedOnUpgrade() {
		// In memory only, like the conversion markers above.
		mutableConfigs.put(CopiedTableUpgrade, 1);
	}

	public boolean cldbSnapCntrCountVeryHigh() {
		return SNAPSHOT_CNTR_COUNT_HIGH;
	}

	public void setSnapCntrCountVeryHigh(boolean high) {
		SNAPSHOT_CNTR_COUNT_HIGH = high;
	}

	public boolean isSnapCreateAllowed() {
		return SNAPSHOT_CREATION_ALLOWED;
	}

	public boolean isRWContainerCreateAllowed() {
		return RW_CONTAINER_CREATION_ALLOWED;
	}

	public long snapCntrKeyCountAlarmThreshold() {
		return SNAP_CNTR_KEY_COUNT_ALARM_THRESHOLD;
	}

	public long snapContainerKeyCountHardLimit() {
		return SNAP_CNTR_KEY_COUNT_HARD_LIMIT_THRESHOLD;
	}

	public long getSnapCntrMonitorIntervalMinutes() {
		return SNAP_CNTR_COUNT_MONITOR_INTERVAL_MIN;
	}

	public boolean isKvStoreCid(int cid) {
		// True only for CID 1, the value getKvStoreCID fixes.
		return cid == getKvStoreCID();
	}

	/**
	 * An upgrade of an existing cluster goes ahead unless cldb.upgrade.allowed is "false".
	 */
	public boolean isUpgradeAllowed() {
		// "FALSE" also blocks, since the comparison ignores case; "no" or "0" still allows the
		// upgrade.
		boolean allowed = !startupProps.getProperty("cldb.upgrade.allowed", "true")
				.equalsIgnoreCase("false");
		if (!allowed) {
			LOG.warn("Upgrade of the CLDB tables is not allowed by cldb.upgrade.allowed");
		}
		return allowed;
	}

	// ------------------ Startup settings -----------------------------//

	public int getNumRpcThreads() {
		return CLDB_NUM_RPC_THREADS;
	}

	public int getNumIPStatEntries() {
		return CLDB_NUM_IPSTAT_ENTRIES;
	}

	public int getPolicyServerPort() {
		return POLICY_SERVER_PORT;
	}

	public int getS3ServerPort() {
		return S3_SERVER_PORT;
	}

	/**
	 * cldb.external.port when set, else the RPC port.
	 */
	public int getCLDBExternalPort() {
		// The default text is the RPC port, so an unset key returns CLDB_RPC_PORT; a non-numeric
		// value throws NumberFormatException.
		return Integer.parseInt(startupProps.getProperty("cldb.external.port",
				String.valueOf(CLDB_RPC_PORT)));
	}

	/**
	 * Comma-separated ports from cldb.additional.rpc.ports; empty when unset.
	 */
	public List<Integer> getAdditionalRpcListenPorts() {
		List<Integer> ports = new ArrayList<Integer>();
		String p = startupProps.getProperty("cldb.additional.rpc.ports", "");
		StringTokenizer tokenizer = new StringTokenizer(p, ",");
		while (tokenizer.hasMoreTokens()) {
			// Each token is trimmed, so "7223, 7224" gives [7223, 7224]; empty tokens are skipped
			// by the tokenizer, and a non-numeric one throws NumberFormatException.
			ports.add(Integer.parseInt(tokenizer.nextToken().trim()));
		}
		return ports;
	}

	public long getCLDBNonHeapMemoryThreshold() {
		return CLDB_NON_HEAP_MEMORY_THRESHOLD_MB;
	}

	public String getCoreSiteXmlPath() {
		// Startup properties only; runtime setProperty calls do not move it.
		return startupProps.getProperty("cldb.core.site.xml",
				maprInstallDir + "/conf/core-site.xml");
	}

	public boolean isFastClientRegisterEnabled() {
		return FAST_CLIENT_REGISTER_ENABLE;
	}

	public boolean isCldbToolPermissionEnabled() {
		// Read through props, unlike detectDupHostidEnabled, so a runtime setProperty takes effect
		// on the next call.
		return getBooleanProperty("cldb.tool.permission.enabled", false);
	}

	public boolean isReplicasInvariantCheckEnabled() {
		return getBooleanProperty(ParamReplicasInvariantCheck, false);
	}

	public int getSnapAlarmThrFactor() {
		// Default 2 when neither layer holds the key.
		return getIntegerProperty(SnapCntAlarmThrFactor, 2);
	}

	public int getParamBypassActivationKeyCheck() {
		return getIntegerProperty(ParamBypassActivationKeyCheck, ParamBypassActivationKeyCheckDefault);
	}

	public String getParamPbsAuditorAce() {
		return mutableConfigsStrings.get("cldb.pbs.auditors");
	}

	public int clusterAvgDiffForRepopulate() {
		return mutableConfigs.get(DeltaToRepopulateStoragePoolsBins).intValue();
	}

	public int getNumCleanupPoolThreads() {
		return getIntegerProperty("cldb.cleanup.pool.threads", 4);
	}

	public int getNumSnapshotRestorePoolThreads() {
		return getIntegerProperty("cldb.snapshot.restore.pool.threads", 4);
	}

	public int getNumCgCacheEntries() {
		return getIntegerProperty("cldb.cg.cache.entries", 1000);
	}

	public int getS3FixNrMinBucketPerVol() {
		return CLDB_S3_FIX_NR_MIN_BUCKET_PER_VOL;
	}

	public int getS3MaxNrVolumeForSingleBucket() {
		return CLDB_S3_MAX_NR_VOLUME_SINGLE_BUCKET;
	}

	public int getS3MinNrVolumeDeltaForBktCountRebalance() {
		return CLDB_S3_NR_VOLUME_BUCKET_COUNT_REBALANCE;
	}

	// ------------------ Erasure coding -----------------------------//

	public int getDefaultECDataCardinality() {
		return getIntegerProperty("cldb.ec.default.data.cardinality", 4);
	}

	public int getDefaultECParityCardinality() {
		return getIntegerProperty("cldb.ec.default.parity.cardinality", 2);
	}

	/**
	 * Local schemes allow more data fragments than global ones.
	 */
	public int getMaxECDataCardinality(boolean isLocal) {
		return isLocal ? getIntegerProperty("cldb.ec.max.local.data.cardinality", 32)
				: getIntegerProperty("cldb.ec.max.data.cardinality", 16);
	}

	public int getEcGroupCardinality() {
		// With the defaults, 4 + 2 = 6; each part can be overridden in props.
		return getDefaultECDataCardinality() + getDefaultECParityCardinality();
	}

	// ------------------ Encryption of data at rest -----------------------------//

	public String getDareMasterKeyPath() {
		return maprInstallDir + "/conf/dare.master.key";
	}

	public String getRecoveredDareMasterKeyPath() {
		return maprInstallDir + "/conf/dare.master.key.recovered";
	}

	public String getZkDareEntry() {
		// Concatenated from inherited constants on each call.
		return ZK_ZNODE_DARE_DIR + ZK_ZNODE_PATH_SEP + ZkDareMasterKey;
	}

	public boolean dareMasterKeyExist() {
		// The inherited flag short-circuits, so the file is checked only when the flag is false.
		return DARE_MASTER_KEY_EXISTS || new File(getDareMasterKeyPath()).isFile();
	}

	/**
	 * Writes the recovered key to its own file; 0 on success, -1 on failure.
	 */
	public int restoreDareKey(String key) {
		// try-with-resources closes the stream on both paths; FileOutputStream truncates any
		// existing file.
		try (FileOutputStream out = new FileOutputStream(getRecoveredDareMasterKeyPath())) {
			// An unsupported-encoding error is an IOException and lands in the same catch.
			out.write(key.getBytes("UTF-8"));
			return 0;
		} catch (IOException e) {
			LOG.error("Could not write " + getRecoveredDareMasterKeyPath(), e);
			return -1;
		}
	}

	public boolean isDareEnforced() {
		return mutableConfigs.get("mfs.enforce.dare").intValue() == 1;
	}

	public boolean isDareEnabled() {
		// Either the startup flag or an enforced value of 1 counts.
		return ENABLE_CLUSTER_DARE || isDareEnforced();
	}

	/**
	 * Share of storage pools that must be encrypted before DARE can be enforced.
	 */
	public int getDareRequisiteSpPercent() {
		return getIntegerProperty("cldb.dare.requisite.sp.percent", 100);
	}

	public void setDareAlarmPending(boolean pending) {
		// Stored as 1 or 0 in memory; the key is reserved, so the config command cannot set it.
		mutableConfigs.put("mapr.dare.alarm.pending", pending ? 1 : 0);
	}

	/**
	 * While DARE is enforced, a pending alarm asks the administrator to copy the master key to
	 * the other CLDB nodes; it is raised once and the pending flag cleared.
	 */
	public void handleDareEnforceAlarm() {
		// Both must hold; while DARE is not enforced the pending flag stays set, so the alarm is
		// raised later once enforcement is on.
		if (mutableConfigs.get("mapr.dare.alarm.pending").intValue() != 1 || !isDareEnforced()) {
			return;
		}
		CLDBServerHolder.getInstance().getAlarmHandle().raiseAlarm(
				Common.AlarmId.CLUSTER_ALARM_DARE_COPY_MASTER_KEY, null, true,
				"Copy " + getDareMasterKeyPath() + " to every CLDB node", null);
		// Cleared only after raiseAlarm returns; if it throws, the flag stays set and the next
		// call tries again.
		setDareAlarmPending(false);
	}
}
