package com.cyvivio.utilities.importconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for imported hosts info
 *
 */
public class ImportedHost {
	
	/**
	 * These defaults remain when the sites file has no group column: delay 0 and group "Default".
	 */
	public long versionInstallationDelay = 0;
	public String versionInstallationDelayGroup = "Default";
	public Long versionInstallationDelayId;
	public List<String> tags = new ArrayList<>();

	/**
	 * Creates a host holding only the given versionInstallationDelayId
	 */
	public ImportedHost(Long versionInstallationDelayId) {
		super();
		this.versionInstallationDelayId = versionInstallationDelayId;
	}

	public ImportedHost() {
	}
	public String canonicalName;
	
	public Exception getCanonicalNameException;
}
