/*
 * Turns a JSON document with a "Partners" array into a map from each partner's Name to a record of
 * its issuer, label, package name, key and node flags, and allowed license types. Callers then
 * look partners up by name, fetch a record, or list the names. The first JSON error stops parsing
 * and is logged, so only the partners read before it are kept.
 */
package com.galvitor.fs.license;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnersInfo {
	private static final Log LOG = LogFactory.getLog(PartnersInfo.class);
	// list of partners and their info records

	private final Map<String, PartnerInfo> NameToInfo = new HashMap<String, PartnerInfo>();

	/*
	 * class to hold the partner information
	 */
	public class PartnerInfo {
		private String name;
		private String defaultIssuer;
		private String label;
		private boolean universalKey;
		private boolean nodesRequired; // nodes are required on all licenses
		private String packageName;
		private String[] validLicenseTypes;

		public PartnerInfo(JSONObject partner) throws JSONException {
			// Name is required; getString throws when it is missing, which ends the parsing loop
			// in the outer constructor.
			name = partner.getString("Name");

			if (partner.has("Issuer")) {
				defaultIssuer = partner.getString("Issuer");
			} else {
				defaultIssuer = null;
			}

			if (partner.has("Label")) {
				label = partner.getString("Label");
			} else {
				label = null;
			}

			if (partner.has("PackageName")) {
				packageName = partner.getString("PackageName");
			} else {
				packageName = null;
			}

			// Both flags default to true; only the string "no", in any case, turns one off.
			if (partner.has("UniversalKey") && partner.getString("UniversalKey").equalsIgnoreCase("no")) {
				universalKey = false;
			} else {
				universalKey = true;
			}

			if (partner.has("NodesRequired") && partner.getString("NodesRequired").equalsIgnoreCase("no")) {
				nodesRequired = false;
			} else {
				nodesRequired = true;
			}

			// Without this key the array stays null, which LicenseTypeIsValid tolerates.
			if (partner.has("LicenseTypes")) {
				JSONArray licenseList = partner.getJSONArray("LicenseTypes");
				validLicenseTypes = new String[licenseList.length()];

				for (int licIX = 0; licIX < licenseList.length(); licIX++) {
					validLicenseTypes[licIX] = licenseList.getString(licIX);
				}
			}
		}

		/**
		 * Matches case-insensitively, so a listed "Base" accepts "base". Additional-feature types
		 * and their base types are accepted for every partner, whatever it lists.
		 */
		public boolean LicenseTypeIsValid(String licenseType) {
			boolean valid = false;

			// the partner may not list any license types
			for (int listIX = 0; validLicenseTypes != null && listIX < validLicenseTypes.length && !valid; listIX++) {
				valid = licenseType.equalsIgnoreCase(validLicenseTypes[listIX]);
			}

			if (!valid) {
				valid = AdditionalFeatures.isAdditionalFeatureType(licenseType) ||
						AdditionalFeatures.isAdditionalFeatureBaseType(licenseType);
			}

			return valid;
		}

		public String getDefaultIssuer() {
			return defaultIssuer;
		}

		public String getLabel() {
			return label;
		}

		public boolean keyIsUniversal() {
			return universalKey;
		}

		public boolean maxNodeNumsRequired() {
			return nodesRequired;
		}

		public String getPackageName() {
			return packageName;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	public PartnersInfo(JSONObject rootObject) {
		try {
			JSONArray partnerList = rootObject.getJSONArray("Partners");
			for (int partnerIX = 0; partnerIX < partnerList.length(); partnerIX++) {
				JSONObject partner = partnerList.getJSONObject(partnerIX);
				PartnerInfo partnerInfo = new PartnerInfo(partner);
				// A later entry with the same Name replaces the earlier one.
				NameToInfo.put(partnerInfo.name, partnerInfo);
			}
		} catch (JSONException exceptn) {
			LOG.error("Error occurred parsing a JSON object " + exceptn);
		}
	}

	public boolean PartnerNameIsValid(String name) {
		return NameToInfo.containsKey(name);
	}

	public PartnerInfo GetPartnerInfo(String name) {
		return NameToInfo.get(name);
	}

	public String[] ValidPartners() {
		String[] partnerList = null;

		// Returns null rather than an empty array when there are no partners; the order follows
		// HashMap iteration and is not fixed.
		if (!NameToInfo.isEmpty()) {
			int listIX = 0;

			partnerList = new String[NameToInfo.keySet().size()];
			for (String name : NameToInfo.keySet()) {
				partnerList[listIX++] = name;
			}
		}
		return partnerList;
	}

	@Override
	public String toString() {
		// Yields null when there are no partners, otherwise names joined by ", ".
		String partnerList = null;

		for (String name : NameToInfo.keySet()) {
			if (partnerList == null) {
				partnerList = name;
			} else {
				partnerList += ", " + name;
			}
		}
		return partnerList;
	}
}
