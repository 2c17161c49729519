/*
 * Reports, for one version on a site, a map from strings to sets of strings together with an error
 * flag and a host name. The constructor sets the version and site, and the map, flag and host name
 * are filled through setters.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Map;
import java.util.Set;

/**
 * ArtifactsReportMessage class is a class representing artifacts report message
 * 
 *
 */
public class ArtifactsReportMessage extends Message {

    private VersionInfoBase version;
    /**
     * Null until setReportMatrix runs. When sent through AgentCommandMessageWrapper, the map and
     * set implementations need class names starting with java.util. or com.cyvivio., or reading
     * the JSON fails.
     */
    private Map<String, Set<String>> reportMatrix;
    private boolean errorState = false;
    private String hostName;

    public ArtifactsReportMessage(VersionInfoBase version, String cyvivioSite) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.version = version;
    }

    /**
     * empty constructor for the Jackson deserialization
     */
    public ArtifactsReportMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public VersionInfoBase getVersion() {
        return version;
    }

    public void setVersion(VersionInfoBase version) {
        this.version = version;
    }

    public Map<String, Set<String>> getReportMatrix() {
        return reportMatrix;
    }

    public void setReportMatrix(Map<String, Set<String>> reportMatrix) {
        this.reportMatrix = reportMatrix;
    }

    public boolean isErrorState() {
        return errorState;
    }

    public void setErrorState(boolean errorState) {
        this.errorState = errorState;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
