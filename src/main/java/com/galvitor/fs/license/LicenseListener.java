/*
 * Declares a single callback that takes a boolean flag and a list of License.Feature values.
 */
package com.galvitor.fs.license;

import com.galvitor.fs.proto.License;

import java.util.List;

public interface LicenseListener {
	public void licenseChanged(boolean changed, List<License.Feature> deletedFeatures);
}
