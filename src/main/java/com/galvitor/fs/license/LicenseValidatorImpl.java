/*
 * Validates license records for this cluster, applying partner-installation rules before any
 * type-specific checks. init probes once per JVM, by reflection, for an optional partner class
 * and, if a name comes back, sets per-instance paths for the role file and the license file under
 * the install directory. validateLicense runs the partner checks, which also decide whether the
 * cluster id must match, then hands off to the five-argument overload. Demo licenses and
 * install-once licenses record their installation in the cluster key held by the table store, so
 * validation can change stored state and a repeat install is refused. Call init first, because the
 * other methods read the partner name and files it sets.
 */
package com.galvitor.fs.license;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.License;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseValidatorImpl implements LicenseValidator {
	private final static Logger LOG = LogManager.getLogger(LicenseValidatorImpl.class);

	/**
	 * These fields are static, so every instance shares one probe result; the flag makes init try
	 * the probe at most once, even when it fails.
	 */
	private static Method InstalledPartnerNameMethod = null;
	private static String installedPartnerName = null;
	private static final String partnerClassName = "com.galvitor.fs.license.Partner";
	private static boolean checkedForPartnerClass = false;
	/**
	 * Both files are set only when a partner name was found and stay null otherwise, which
	 * isStillApplicable and getLicenseToImport rely on.
	 */
	private File PartnerRoleFile;
	private File PartnerLicenseFile;

	@Override
	public void init(CLDBConfiguration conf) {
		// Locking on the shared string literal serialises init across all instances; the flag is
		// set before the attempt, so a failed probe is not retried.
		synchronized (partnerClassName) {
			if (!checkedForPartnerClass) {
				checkedForPartnerClass = true;
				try {
					// class exists => partner installation
					Class<?> InstalledPartner = Class.forName(partnerClassName);
					InstalledPartnerNameMethod = InstalledPartner.getMethod("InstalledPartnerName");
					// Passing a null target requires InstalledPartnerName to be a static,
					// no-argument method returning a String; anything else lands in the generic
					// catch and leaves the name null.
					installedPartnerName = (String) InstalledPartnerNameMethod.invoke(null);
				} catch (ClassNotFoundException exceptn) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Not a MapR partner installation, no installed partner found");
					}
				} catch (Exception exceptn) {
					LOG.error(
							"Problematic installation, the com.galvitor.fs.license.Partner class is not correct, error: ",
							exceptn);
				}
			}
		}

		// This is read outside the lock, so every instance that calls init gets its own file paths
		// once a partner name exists.
		if (installedPartnerName != null) {
			// partner must have distributed these files for us to be able to find them
			PartnerRoleFile = new File(conf.getMapRInstallDir(), "/roles/" + installedPartnerName);
			PartnerLicenseFile = new File(conf.getMapRInstallDir(), "/license/" + installedPartnerName + ".txt");
		}
	}

	/**
	 * Base, AdditionalFeaturesBase and Registered licenses bypass both the partner-match rule and
	 * the universal-key decision.
	 */
	public boolean skipPartnerCheck(License.LicenseInfo info) {
		// true if we're just going to skip the partner checks,
		// either a base for a particular feature_set or a customer license

		return info.getLicType().equals(License.LicenseType.AdditionalFeaturesBase)
				|| info.getLicType().equals(License.LicenseType.Base) ||
				info.getLicType().equals(License.LicenseType.Registered);

	}

	/**
	 * Returns null when the partner field is absent or empty, never an empty string; an old-style
	 * sub-type overrides any partner field with its fixed name.
	 */
	public String getInfoPartnerName(License.LicenseInfo info) {
		String infoPartnerName = null; // MapR, no partner name, or String

		if (info.hasPartnerName() && info.getPartnerName().length() != 0) {
			infoPartnerName = info.getPartnerName();
		}

		/*
		 * now check for 'old' licenses
		 */
		if (info.hasSubType()) {
			License.LicenseType st = info.getSubType();
			if (st.getNumber() == License.LicenseType.EMCGPDCA.getNumber()) {
				infoPartnerName = "EMCgpDCA";
			} else if (st.getNumber() == License.LicenseType.EMCGPHDEE.getNumber()) {
				infoPartnerName = "EMCgpHDEE";
			}
		}

		return infoPartnerName;
	}

	/**
	 * Outcomes: license and installation both without a partner pass, the same partner on both
	 * passes, and every other combination fails. Messages are appended to errMsg with no
	 * separator.
	 */
	public boolean checkPartner(License.LicenseInfo info, StringBuilder errMsg) {
		boolean valid = true;

		String infoPartnerName = getInfoPartnerName(info);

		/*
		 * 1. installations for a partner can only served by legit licenses,
		 * i.e. MapR or from that partner.
		 * 2. licenses for partners can only be validated on installations for that
		 * partner.
		 */

		// case 1.
		if (infoPartnerName == null && installedPartnerName != null) {
			String err = "This installation is for partner " + installedPartnerName
					+ " but the license is not from a partner";
			LOG.error(err);
			if (errMsg != null) {
				errMsg.append(err);
			}
			valid = false;
		} else if ((infoPartnerName != null && !infoPartnerName.isEmpty()) && !infoPartnerName.equals(installedPartnerName)) {
			String err = "The license partner " + infoPartnerName.toString() + " does not match the installed partner "
					+ installedPartnerName;
			LOG.error(err);
			if (errMsg != null) {
				errMsg.append(err);
			}
			valid = false;
		}

		return valid;
	}

	@Override
	public boolean validateLicense(License.LicenseInfo info, Table tableStore, String clusterIdStr,
			StringBuilder errMsg) {
		boolean valid = true;
		// Defaults to true; only a partner license whose universal key is absent or true turns it
		// off.
		boolean compClusterID = true;
		String infoPartnerName = getInfoPartnerName(info);

		/*
		 * partner base licenses and customer licenses don't need any of those
		 * partner checks
		 */
		if (!skipPartnerCheck(info)) {
			/*
			 * 1. Check partner licenses are on partner installations.
			 * 2. If an official license issued by the partner, cluster ID check
			 * is not needed.
			 * That is indicated by a non-zero length PartnerName field and the universal key
			 * either being missing or set to true.
			 */

			valid = checkPartner(info, errMsg);

			if (valid) {
				/*
				 * a partner license only compares the cluster id when its
				 * universal key is explicitly set to false
				 */
				if (infoPartnerName != null && !infoPartnerName.isEmpty()) {
					// For example, a partner license with no universal key skips the comparison,
					// while one with the key set to false must match the cluster id.
					if (info.hasUniversalKey() && !info.getUniversalKey()) {
						compClusterID = true;
					} else {
						compClusterID = false;
					}
				}
			}
		}

		if (valid) {
			// A failed partner check returns here without running any type checks.
			valid = validateLicense(info, tableStore, clusterIdStr, errMsg, compClusterID);
		}

		return valid;
	}

	/**
	 * Checks by license type. Base types always pass; demo types check the cluster id, the
	 * validity span and the one-time trial record; all other types check the lifetime and then the
	 * cluster id.
	 */
	public boolean validateLicense(License.LicenseInfo info, Table tableStore, String clusterIdStr,
			StringBuilder errMsg, boolean compareClusterId) {
		boolean valid = true;

		if (!info.hasLicType()) {
			String err = "has no licType";
			if (LOG.isErrorEnabled()) {
				LOG.error(err);
			}
			if (errMsg != null) {
				errMsg.append(err);
			}
			return false;
		}

		/*
		 * the base licenses
		 */
		if (info.getLicType().getNumber() == License.LicenseType.Base.getNumber()
				|| info.getLicType().getNumber() == License.LicenseType.AdditionalFeaturesBase.getNumber()) {
			// we just give the base license to everybody...
		} else if ((info.getLicType().getNumber() == License.LicenseType.Demo.getNumber()) ||
				(info.getLicType().getNumber() == License.LicenseType.DemoHbase.getNumber()) ||
				(info.getLicType().getNumber() == License.LicenseType.DemoBolt.getNumber()) ||
				(info.getLicType().getNumber() == License.LicenseType.DemoBoltNoMr.getNumber())) {
			// demo -- validate cluster id and validity duration
			String clstid;

			// if thing is universally applicable, don't check the cluster id

			if (info.hasClusterid() && compareClusterId) {
				clstid = info.getClusterid();
				valid = clstid.equals(clusterIdStr);
				if (!valid) {
					String err = "cluster id doesn't match";
					if (LOG.isErrorEnabled()) {
						LOG.error(err);
					}
					if (errMsg != null) {
						errMsg.append(err);
					}
					return false;
				}
			}

			// The default is counted in days and turned into seconds to match the issue and
			// expiration dates; for example, 30 gives 2,592,000.
			long max = License.LicenseDefaults.MaxDemoLicenseValidity.getNumber() * 86400;
			valid = ((info.getExpirationdate() - info.getIssuedate()) <= max);
			if (!valid) {
				String err = "expiration date exceeds MaxDemoLicenseValidity";
				if (LOG.isErrorEnabled()) {
					LOG.error(err);
				}
				if (errMsg != null) {
					errMsg.append(err);
				}
				return false;
			}

			// This writes the trial flag to the store, so a demo license that reaches here uses up
			// its one trial.
			valid = canInstallTrialLicense(tableStore, info.getLicType(), errMsg);

			return valid;
		} else {
			if (info.hasLifetime()) {
				// license with a lifetime
				if (!info.hasIssuedate()) {
					String err = "missing issue date for lifetime validation";
					if (LOG.isErrorEnabled()) {
						LOG.error(err);
					}
					if (errMsg != null) {
						errMsg.append(err);
					}
					return false;
				}
				// Dates are in epoch seconds. With iss=1,000,000 and lf=86,400, the license passes
				// until now reaches 1,086,400 and fails from 1,086,401.
				long now = System.currentTimeMillis() / 1000;
				long iss = info.getIssuedate();
				int life = info.getLifetime();
				if (now > (iss + life)) {
					String err = String.format("license lifetime expired, contact support: now=%d, iss=%d, lf=%d", now,
							iss, life);
					if (LOG.isErrorEnabled()) {
						LOG.error(err);
					}
					if (errMsg != null) {
						errMsg.append(err);
					}
					return false;
				}
			}

			// When no comparison is needed the method returns true without calling
			// canInstallLicense, so install-once tracking is skipped too.
			if (compareClusterId) {
				if (info.hasClusterid()) {
					String clstid = info.getClusterid();
					valid = clstid.equals(clusterIdStr);
					if (!valid) {
						String err = "cluster id doesn't match";
						if (LOG.isErrorEnabled()) {
							LOG.error(err);
						}
						if (errMsg != null) {
							errMsg.append(err);
						}
					} else {
						// The install-once record is checked and written only after the cluster id
						// matches.
						valid = canInstallLicense(info, tableStore, errMsg);
					}
				} else {
					// Registered licenses may lack a cluster id and still pass, without any
					// install-once tracking.
					if (info.getLicType().getNumber() != License.LicenseType.Registered.getNumber()) {
						String err = "Missing cluster id";
						if (errMsg != null) {
							errMsg.append(err);
						}
						if (LOG.isErrorEnabled()) {
							LOG.error(err);
						}
						valid = false;
					}
				}
			}
		}

		return valid;
	}

	/**
	 * Only licenses carrying ExpiresAfterInstallIn are tracked. Their hash must be absent from the
	 * stored list; it is then appended and persisted, so a second import of the same license
	 * fails.
	 */
	private final boolean canInstallLicense(License.LicenseInfo info, Table tableStore, StringBuilder errMsg) {
		if (!info.hasExpiresAfterInstallIn()) {
			// not an 'install for a duration'
			return true;
		}

		License.ClusterKey ck = tableStore.getClusterKey(false); // don't create
		if (ck == null) {
			String err = "could not get ClusterKey from store";
			if (LOG.isErrorEnabled()) {
				LOG.error(err);
			}
			if (errMsg != null) {
				errMsg.append(err);
			}
			return false;
		}

		/*
		 * see if we've installed this before
		 */
		boolean valid = true;
		// Matching is exact string equality against each stored hash.
		String thisHash = info.getHash();
		List<String> hashList = ck.getExpiresAfterInstallLicsList();

		for (String h : hashList) {
			if (thisHash.equals(h)) {
				valid = false;
				String err = "this license has been imported before, can't re-import it";
				if (LOG.isErrorEnabled()) {
					LOG.error(err);
				}
				if (errMsg != null) {
					errMsg.append(err);
				}
				break;
			}
		}

		if (valid) {
			License.ClusterKey.Builder cb = License.ClusterKey.newBuilder(ck);
			cb.addExpiresAfterInstallLics(thisHash);
			// A status of 0 means the store accepted the key; any other status fails validation.
			int status = tableStore.setClusterKey(cb.build());
			if (status != 0) {
				String err = "could not store ClusterKey: status=" + status;
				if (LOG.isErrorEnabled()) {
					LOG.error(err);
				}
				if (errMsg != null) {
					errMsg.append(err);
				}
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Demo and DemoHbase share one used-trial flag, and DemoBolt and DemoBoltNoMr share another,
	 * so one trial from each group can be installed.
	 */
	private boolean canInstallTrialLicense(Table tableStore, License.LicenseType ltype, StringBuilder errMsg) {
		License.ClusterKey.Builder cb;
		License.ClusterKey ck = tableStore.getClusterKey(false); // don't create
		if (ck == null) {
			String err = "could not get ClusterKey from store";
			if (LOG.isErrorEnabled()) {
				LOG.error(err);
			}
			if (errMsg != null) {
				errMsg.append(err);
			}
			return false;
		}

		cb = License.ClusterKey.newBuilder(ck);

		/*
		 * see if we've installed this before
		 */
		if ((ltype.getNumber() == License.LicenseType.Demo.getNumber()) ||
				(ltype.getNumber() == License.LicenseType.DemoHbase.getNumber())) {
			// The presence of the flag, set just below, marks this group's trial as already used.
			if (ck.hasInstalledTrialLic()) {
				String err = "cannot install Enterprise Edition trial license more than once";
				if (LOG.isErrorEnabled()) {
					LOG.error(err);
				}
				if (errMsg != null) {
					errMsg.append(err);
				}
				return false;
			} else {
				cb.setInstalledTrialLic(true);
			}
		} else if ((ltype.getNumber() == License.LicenseType.DemoBolt.getNumber()) ||
				(ltype.getNumber() == License.LicenseType.DemoBoltNoMr.getNumber())) {
			if (ck.hasInstalledBoltTrialLic()) {
				String err = "cannot install Enterprise Edition trial license more than once";
				if (LOG.isErrorEnabled()) {
					LOG.error(err);
				}
				if (errMsg != null) {
					errMsg.append(err);
				}
				return false;
			} else {
				cb.setInstalledBoltTrialLic(true);
			}
		}
		// The updated key is persisted before true is returned; a failed write reports failure.
		int status = tableStore.setClusterKey(cb.build());
		if (status != 0) {
			String err = "could not store ClusterKey: status=" + status;
			if (LOG.isErrorEnabled()) {
				LOG.error(err);
			}
			if (errMsg != null) {
				errMsg.append(err);
			}
			return false;
		}

		return true;
	}

	@Override
	public boolean isStillApplicable(License.LicenseInfo info, StringBuilder errMsg) {
		boolean valid = true;
		// Non-partner installations always stay applicable; partner ones stay applicable only
		// while their role file exists.
		if (PartnerRoleFile != null) {
			// partner installation
			valid = PartnerRoleFile.exists();
		}

		return valid;
	}

	@Override
	public File getLicenseToImport() {
		// Null unless init found a partner name.
		return PartnerLicenseFile;
	}

}
