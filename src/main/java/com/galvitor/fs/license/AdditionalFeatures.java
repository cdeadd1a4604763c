/*
 * Parses the AdditionalFeatures array of a license JSON into per-feature records keyed by each
 * entry's Key. Each IndividualFeature reads Name, Key, Description and a Capabilities array, turns
 * each capability into an ALLOW License.Capability, and notes which features are marked
 * NodesRequired. Lookups by key return null, false or an empty result when the key is absent.
 * Static helpers recognise and strip the additionalfeatures_ and additionalfeaturesbase_ type
 * prefixes.
 */
package com.galvitor.fs.license;

import com.galvitor.fs.proto.License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalFeatures {
    private static final Logger LOG = LogManager.getLogger(AdditionalFeatures.class);
    /**
     * Maps each Key to its parsed feature; a later entry with the same Key replaces an earlier
     * one.
     */
    Map<String, IndividualFeature> additionalFeaturesMap = new HashMap<String, IndividualFeature>();
    private static final String AdditionaFeatures = "additionalfeatures_";
    private static final String AdditionaFeaturesBase = "additionalfeaturesbase_";

    public class IndividualFeature {
        private String name;
        private String key;
        private String desc;
        private JSONObject featureObject;
        private List<License.Capability> capabilitiesList;
        private List<License.Feature> requireNodes;

        /**
         * Steps run in order and stop at the first failure, which is logged rather than thrown.
         * For example, a missing Capabilities array leaves name, key, desc and featureObject null,
         * and the outer constructor then stores the entry under a null key.
         */
        public IndividualFeature(JSONObject featureObject) {
            try {
                // Created before the capabilities are parsed, because that parse adds
                // NodesRequired features to this list.
                requireNodes = new ArrayList<License.Feature>();
                capabilitiesList = generateAdditionalFeaturesCapabilities(featureObject.getJSONArray("Capabilities"));
                name = featureObject.getString("Name");
                key = featureObject.getString("Key");
                desc = featureObject.getString("Description");
                this.featureObject = featureObject;
            } catch (JSONException exceptn) {
                LOG.error("Error occurred parsing a JSON object " + exceptn);
            } catch (Exception e) {
                LOG.error("An error has occured " + e);
            }
        }

        /**
         * Builds the capabilities on a throwaway LicenseInfo builder and returns its list. An
         * unknown Feature name makes valueOf throw, which aborts the whole list and reaches the
         * constructor's catch.
         */
        private List<License.Capability> generateAdditionalFeaturesCapabilities(
                JSONArray features) throws Exception {
            License.LicenseInfo.Builder b = License.LicenseInfo.newBuilder();
            for (int featureIX = 0; featureIX < features.length(); featureIX++) {
                JSONObject individualFeature = features.getJSONObject(featureIX);
                String name = individualFeature.getString("Name");

                String individualFeatureString = individualFeature
                        .getString("Feature");
                License.Feature f = License.Feature.valueOf(individualFeatureString);

                License.Capability.Builder cb = License.Capability.newBuilder();
                cb.setFeature(f);
                cb.setName(name);
                cb.setPermission(License.Permission.ALLOW);
                b.addCapabilities(cb);

                // Only the exact lower-case string yes marks a feature as needing nodes; "Yes" or
                // a boolean true does not.
                if (individualFeature.has("NodesRequired")
                        && individualFeature.get("NodesRequired").equals("yes")) {
                    requireNodes.add(f);
                }

            }
            return b.getCapabilitiesList();
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        public String getDescription() {
            return desc;
        }

        public List<License.Capability> getCapabilitiesList() {
            return capabilitiesList;
        }

        public List<License.Feature> getRequireNodes() {
            return requireNodes;
        }

        public boolean checkRequireNodes(License.Feature f) {
            return requireNodes.contains(f);
        }

        /**
         * True only when the key holds exactly the string yes; an absent key or any other value
         * gives false.
         */
        public boolean checkFeature(String f) {
            try {
                return featureObject.has(f) && featureObject.get(f).equals("yes");
            } catch (JSONException j) {
                return false;
            }
        }

        /**
         * A missing key, or a value getString cannot read, gives an empty string rather than null.
         */
        public String getValue(String f) {
            try {
                if (!featureObject.has(f)) {
                    return "";
                }
                return featureObject.getString(f);
            } catch (JSONException j) {
                return "";
            }
        }
    }

    /**
     * Each entry's own parse errors are caught inside IndividualFeature, so one bad entry does not
     * stop the loop. A missing AdditionalFeatures array or a non-object entry is caught here, and
     * only the entries added before it are kept.
     */
    public AdditionalFeatures(JSONObject licenseJSON) {
        try {
            JSONArray jsonFeatures = licenseJSON
                    .getJSONArray("AdditionalFeatures");

            for (int featureIX = 0; featureIX < jsonFeatures.length(); featureIX++) {
                JSONObject feature = jsonFeatures.getJSONObject(featureIX);
                IndividualFeature individualFeature = new IndividualFeature(
                        feature);
                additionalFeaturesMap
                        .put(individualFeature.getKey(), individualFeature);
            }
        } catch (JSONException exceptn) {
            LOG.error("Error occurred parsing a JSON object " + exceptn);
        } catch (Exception e) {
            LOG.error("An error has occured " + e);
        }
    }

    public boolean hasFeature(String addFeature) {
        return additionalFeaturesMap.containsKey(addFeature);
    }

    public IndividualFeature getFeature(String addFeature) {
        IndividualFeature ret = null;
        if (this.hasFeature(addFeature)) {
            ret = additionalFeaturesMap.get(addFeature);
        }
        return ret;
    }

    public String getDescription(String addFeature) {
        String desc = null;
        IndividualFeature feature = getFeature(addFeature);
        if (feature != null) {
            desc = feature.getDescription();
        }
        return desc;
    }

    public List<License.Capability> getCapabilitiesList(String addFeature) {
        List<License.Capability> ret = null;
        IndividualFeature feature = getFeature(addFeature);
        if (feature != null) {
            ret = feature.getCapabilitiesList();
        }
        return ret;
    }

    public boolean isBaseLicense(String addFeature) {
        boolean ret = false;
        IndividualFeature individualFeature = getFeature(addFeature);
        if (individualFeature != null) {
            ret = individualFeature.checkFeature("Base");
        }
        return ret;
    }

    /**
     * False when either argument resolves to nothing. Otherwise true only if the feature was
     * listed with NodesRequired set to yes.
     */
    public boolean checkAdditionalData(String addFeature, License.Feature feature) {
        boolean ret = false;
        IndividualFeature individualFeature = getFeature(addFeature);
        if (feature != null && individualFeature != null) {
            ret = individualFeature.checkRequireNodes(feature);
        }
        return ret;
    }

    /**
     * Returns null for an unknown feature key, but an empty string for a known feature that lacks
     * the data key.
     */
    public String getDataValue(String addFeature, String key) {
        String ret = null;
        IndividualFeature individualFeature = getFeature(addFeature);
        if (individualFeature != null) {
            ret = individualFeature.getValue(key);
        }
        return ret;
    }

    /**
     * Removes every occurrence of the chosen prefix; for example, additionalfeaturesbase_abc with
     * isBase true gives abc.
     */
    public static String getAddFeatureName(String type, boolean isBase) {
        String addFeature = isBase ? AdditionaFeaturesBase : AdditionaFeatures;
        return type.replace(addFeature, "");
    }

    /**
     * additionalfeatures_ is not a prefix of additionalfeaturesbase_, because the character after
     * additionalfeatures differs. Base types therefore fail this test and need
     * isAdditionalFeatureBaseType.
     */
    public static boolean isAdditionalFeatureType(String type) {
        return type.startsWith(AdditionaFeatures);
    } 

    public static boolean isAdditionalFeatureBaseType(String type) {
        return type.startsWith(AdditionaFeaturesBase);
    } 
    
}
