/*
 * Carries a license refresh for one version, hotfix and revision on a site. The constructor fixes
 * the version triple. The host, five license keys, hardware key, validity flag, operation result
 * and agent date are filled in afterwards through setters. Operation and user ids come from
 * OperationIDStorage in both constructors.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class RefreshSiteLicensesMessage extends Message {
    private String host;
    private String version;
    private String hotfix;
    private String revision;
    /**
     * Each license key stays null until its setter is called; no constructor accepts one.
     */
    private String serverLicenseKey;
    private String oneCutLicenseKey;
    private String webServiceLicenseKey;
    private String dispatchLicenseKey;
    private String clientLicenseKey;
    /**
     * Set only through setHwKey, like the license keys.
     */
    private String hwKey;
    /**
     * isLicenseValid and resultOperation are boxed Boolean, so null means not yet reported;
     * callers unboxing them into boolean must check for null first.
     */
    private Boolean isLicenseValid;
    private Boolean resultOperation;
    private Date agentDate;


    /**
     * Leaves version, hotfix and revision null for good, because those three fields have no
     * setters.
     */
    public RefreshSiteLicensesMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * site is passed through as the inherited cyvivioSite.
     */
    public RefreshSiteLicensesMessage(String site, String version, String hotfix, String revision, long maxTimeExecutionSec) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);

        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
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

    public String getHotfix() {
        return hotfix;
    }

    public String getRevision() {
        return revision;
    }

    public String getServerLicenseKey() {
        return serverLicenseKey;
    }

    public void setServerLicenseKey(String serverLicenseKey) {
        this.serverLicenseKey = serverLicenseKey;
    }

    public String getOneCutLicenseKey() {
        return oneCutLicenseKey;
    }

    public void setOneCutLicenseKey(String oneCutLicenseKey) {
        this.oneCutLicenseKey = oneCutLicenseKey;
    }

    public String getWebServiceLicenseKey() {
        return webServiceLicenseKey;
    }

    public void setWebServiceLicenseKey(String webServiceLicenseKey) {
        this.webServiceLicenseKey = webServiceLicenseKey;
    }

    public String getDispatchLicenseKey() {
        return dispatchLicenseKey;
    }

    public void setDispatchLicenseKey(String dispatchLicenseKey) {
        this.dispatchLicenseKey = dispatchLicenseKey;
    }

    public String getClientLicenseKey() {
        return clientLicenseKey;
    }

    public void setClientLicenseKey(String clientLicenseKey) {
        this.clientLicenseKey = clientLicenseKey;
    }

    public String getHwKey() {
        return hwKey;
    }

    public void setHwKey(String hwKey) {
        this.hwKey = hwKey;
    }

    public Boolean getResultOperation() {
        return resultOperation;
    }

    public void setResultOperation(Boolean resultOperation) {
        this.resultOperation = resultOperation;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    /**
     * Exposed under the name licenseValid, without the is prefix of the field, so bean-style tools
     * such as Jackson see the property as licenseValid.
     */
    public Boolean getLicenseValid() {
        return isLicenseValid;
    }

    public void setLicenseValid(Boolean licenseValid) {
        isLicenseValid = licenseValid;
    }
}
