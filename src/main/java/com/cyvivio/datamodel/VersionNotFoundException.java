/*
 * Checked exception whose message shows the version when one is given and otherwise the missing
 * id, for example "Version info id: 42 not found in database".
 */
package com.cyvivio.datamodel;

public class VersionNotFoundException extends Exception {

    public VersionNotFoundException(VersionInfo versionInfo, long versionId) {
        super(versionInfo == null ?
                String.format("Version info id: %d not found in database", versionId) :
                "Version not found on host: " + versionInfo
        );
    }

}
