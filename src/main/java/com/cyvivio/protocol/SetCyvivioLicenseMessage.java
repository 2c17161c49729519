/*
 * Carries five license-key strings together with a version, hotfix and revision, and holds a
 * result flag, host, hardware key and date. The long constructor is the only place the keys and
 * version fields are set, since they have getters but no setters. Host, resultOperation, hwKey and
 * agentDate are filled afterwards through setters. The site argument goes only to the base
 * constructor.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class SetCyvivioLicenseMessage extends Message {

    private String host;
    private String version;
    private String hotfix;
    private String revision;

    private String serverLicenseKey;
    private String oneCutLicenseKey;
    private String webServiceLicenseKey;
    private String dispatchLicenseKey;
    private String clientLicenseKey;
    /**
     * Defaults to false, so getResultOperation reports false until setResultOperation is called.
     */
    private boolean resultOperation;
    private String hwKey;
    private Date agentDate;

    /**
     * The keys are five adjacent strings taken by position, so the argument order must follow
     * server, oneCut, webService, dispatch, client.
     */
    public SetCyvivioLicenseMessage(String site, String version, String hotfix, String revision, String serverLicenseKey,
                                  String oneCutLicenseKey, String webServiceLicenseKey,
                                  String dispatchLicenseKey, String clientLicenseKey,
                                  long maxTimeExecutionSec) {

        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;

        this.serverLicenseKey = serverLicenseKey;
        this.oneCutLicenseKey = oneCutLicenseKey;
        this.webServiceLicenseKey = webServiceLicenseKey;
        this.dispatchLicenseKey = dispatchLicenseKey;
        this.clientLicenseKey = clientLicenseKey;
    }

    /**
     * With this constructor the keys and version fields stay null for good, because nothing else
     * assigns them.
     */
    public SetCyvivioLicenseMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }

    public String getHotfix() {
        return hotfix;
    }

    public String getServerLicenseKey() {
        return serverLicenseKey;
    }

    public String getOneCutLicenseKey() {
        return oneCutLicenseKey;
    }

    public String getWebServiceLicenseKey() {
        return webServiceLicenseKey;
    }

    public String getDispatchLicenseKey() {
        return dispatchLicenseKey;
    }

    public String getClientLicenseKey() {
        return clientLicenseKey;
    }

    public boolean getResultOperation() {
        return resultOperation;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setResultOperation(Boolean resultOperation) {
        this.resultOperation = resultOperation;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    public String getHwKey() {
        return hwKey;
    }

    public void setHwKey(String hwKey) {
        this.hwKey = hwKey;
    }

}
