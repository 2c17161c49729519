/*
 * Holds the result of a version consistency check: two flags recording whether config.ini and
 * CyvivioService.xml were found, and a license string plus a problem string for each of five
 * components (server, dispatch, oneCut, webService, client). Each component's pair of strings is
 * set in one call from a Pair, whose first value becomes the license and second the problem, both
 * passed through truncateString. toString turns the flags into OK or absent and each problem into
 * OK or a shortened error, while equals and hashCode compare all twelve stored fields.
 */
package com.cyvivio.datamodel;

import com.cyvivio.utilities.Pair;

import java.io.Serializable;
import java.util.Objects;

public class VersionConsistencyReport implements Serializable {
    /**
     * Number of problem characters toString shows; a 70-character problem, for example, prints its
     * first 50 characters followed by " ...".
     */
    private static final int MAX_PROBLEM_SIZE = 50;
    /**
     * Upper bound on stored license and problem strings: truncateString keeps 255 characters and
     * adds one ellipsis character, so a cut string is exactly 256 long.
     */
    private static final int STRING_FIELD_SIZE = 256;

    public static final String CONFIG_INI_FILE = "config.ini";
    public static final String CYVIVIO_SERVICE_XML_FILE = "CyvivioService.xml";
    public static final String CONFIG_INI_FIELD = "config_ini";
    public static final String CYVIVIO_SERVICE_XML_FIELD = "cyvivio_service_xml";
    public static final String SERVER_LICENSE_FIELD = "server_license";
    public static final String DISPATCH_LICENSE_FIELD = "dispatch_license";
    public static final String ONECUT_LICENSE_FIELD = "oneCut_license";
    public static final String WEBSERVICE_LICENSE_FIELD = "webService_license";
    public static final String CLIENT_LICENSE_FIELD = "client_license";
    public static final String SERVER_PROBLEM_FIELD = "server_problem";
    public static final String DISPATCH_PROBLEM_FIELD = "dispatch_problem";
    public static final String ONECUT_PROBLEM_FIELD = "oneCut_problem";
    public static final String WEBSERVICE_PROBLEM_FIELD = "webService_problem";
    public static final String CLIENT_PROBLEM_FIELD = "client_problem";

    private boolean configIni;
    private boolean cyvivioServiceXml;
    private String serverLicense;
    private String dispatchLicense;
    private String oneCutLicense;
    private String webServiceLicense;
    private String clientLicense;
    private String serverLicenseProblem;
    private String dispatchLicenseProblem;
    private String oneCutLicenseProblem;
    private String webServiceLicenseProblem;
    private String clientLicenseProblem;

    /**
     * The first value of the pair becomes the license and the second the problem; a null or empty
     * value is stored as is. The pair itself must be non-null, since getFirst is called on it
     * directly.
     */
    public void setServerLicenseAndProblem(Pair<String, String> serverLicenseAndProblem) {
        this.serverLicense = truncateString(serverLicenseAndProblem.getFirst());
        this.serverLicenseProblem = truncateString(serverLicenseAndProblem.getSecond());
    }

    /**
     * Follows the same rule as the server setter: first value is the license, second the problem,
     * each truncated on its own.
     */
    public void setDispatchLicenseAndProblem(Pair<String, String> dispatchLicenseAndProblem) {
        this.dispatchLicense = truncateString(dispatchLicenseAndProblem.getFirst());
        this.dispatchLicenseProblem = truncateString(dispatchLicenseAndProblem.getSecond());
    }

    public void setOneCutLicenseAndProblem(Pair<String, String> oneCutLicenseAndProblem) {
        this.oneCutLicense = truncateString(oneCutLicenseAndProblem.getFirst());
        this.oneCutLicenseProblem = truncateString(oneCutLicenseAndProblem.getSecond());
    }

    public void setWebServiceLicenseAndProblem(Pair<String, String> webServiceLicenseAndProblem) {
        this.webServiceLicense = truncateString(webServiceLicenseAndProblem.getFirst());
        this.webServiceLicenseProblem = truncateString(webServiceLicenseAndProblem.getSecond());
    }

    public void setClientLicenseAndProblem(Pair<String, String> clientLicenseAndProblem) {
        this.clientLicense = truncateString(clientLicenseAndProblem.getFirst());
        this.clientLicenseProblem = truncateString(clientLicenseAndProblem.getSecond());
    }

    public String getServerLicense() {
        return serverLicense;
    }

    public String getServerLicenseProblem() {
        return serverLicenseProblem;
    }

    public String getDispatchLicense() {
        return dispatchLicense;
    }

    public String getDispatchLicenseProblem() {
        return dispatchLicenseProblem;
    }

    public void setConfigIni(boolean configIni) {
        this.configIni = configIni;
    }

    public boolean getConfigIni() {
        return configIni;
    }

    public String getOneCutLicense() {
        return oneCutLicense;
    }

    public String getOneCutLicenseProblem() {
        return oneCutLicenseProblem;
    }

    public String getWebServiceLicense() {
        return webServiceLicense;
    }

    public String getWebServiceLicenseProblem() {
        return webServiceLicenseProblem;
    }

    public String getClientLicense() {
        return clientLicense;
    }

    public String getClientLicenseProblem() {
        return clientLicenseProblem;
    }

    public void setCyvivioServiceXml(boolean cyvivioServiceXml) {
        this.cyvivioServiceXml = cyvivioServiceXml;
    }

    public boolean getCyvivioServiceXml() {
        return cyvivioServiceXml;
    }

    /**
     * The five license slots in the text show each component's problem status, not the license
     * string. For example, configIni true, cyvivioServiceXml false and no problems gives
     * "[configIni: OK, cyvivioServiceXml: absent, serverLicense OK, dispatchLicense: OK, ...]".
     */
    @Override
    public String toString() {
        return String.format(
                "[configIni: %s, cyvivioServiceXml: %s, serverLicense %s, dispatchLicense: " +
                        "%s, oneCutLicense: %s, webServiceLicense: %s, clientLicense: %s]",
                configIni ? "OK" : "absent",
                cyvivioServiceXml ? "OK" : "absent",
                truncateProblem(serverLicenseProblem),
                truncateProblem(dispatchLicenseProblem),
                truncateProblem(oneCutLicenseProblem),
                truncateProblem(webServiceLicenseProblem),
                truncateProblem(clientLicenseProblem));

    }

    /**
     * Returns OK for a null or empty problem. Under 50 characters the whole text follows "Error!
     * ". At 50 or more, only the first 50 characters are kept and " ..." is appended, so a problem
     * of exactly 50 characters also gets the suffix.
     */
    private String truncateProblem(String problem) {
        if (problem == null || problem.isEmpty()) {
            return "OK";
        }

        if (problem.length() < MAX_PROBLEM_SIZE) {
            return "Error! " + problem;
        }

        return "Error! " + problem.substring(0, MAX_PROBLEM_SIZE) + " ...";

    }

    /**
     * Compares both flags and all ten strings, null-safely through Objects.equals; any field added
     * here must also be added to hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VersionConsistencyReport that = (VersionConsistencyReport) o;
        return configIni == that.configIni &&
                cyvivioServiceXml == that.cyvivioServiceXml &&
                Objects.equals(serverLicense, that.serverLicense) &&
                Objects.equals(dispatchLicense, that.dispatchLicense) &&
                Objects.equals(oneCutLicense, that.oneCutLicense) &&
                Objects.equals(webServiceLicense, that.webServiceLicense) &&
                Objects.equals(clientLicense, that.clientLicense) &&
                Objects.equals(serverLicenseProblem, that.serverLicenseProblem) &&
                Objects.equals(dispatchLicenseProblem, that.dispatchLicenseProblem) &&
                Objects.equals(oneCutLicenseProblem, that.oneCutLicenseProblem) &&
                Objects.equals(webServiceLicenseProblem, that.webServiceLicenseProblem) &&
                Objects.equals(clientLicenseProblem, that.clientLicenseProblem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configIni, cyvivioServiceXml, serverLicense, dispatchLicense, oneCutLicense, webServiceLicense, clientLicense, serverLicenseProblem, dispatchLicenseProblem, oneCutLicenseProblem, webServiceLicenseProblem, clientLicenseProblem);
    }

    /**
     * Null and empty strings are returned unchanged, as is anything up to 256 characters. A
     * 300-character string becomes its first 255 characters plus the single character U+2026, 256
     * in total.
     */
    private String truncateString(String stringToTruncate) {
        if (stringToTruncate == null || stringToTruncate.isEmpty()) {
            return stringToTruncate;
        }

        if (stringToTruncate.length() > STRING_FIELD_SIZE) {
            return stringToTruncate.substring(0, STRING_FIELD_SIZE - 1) + "\u2026";
        } else {
            return stringToTruncate;
        }
    }
}
