/*
 * Declares the operations a DIS server offers. It gives access to its MQ and database managers,
 * and it manages users, sites, hosts, domain controllers and tags, the setup repository, version
 * install, activate, repair and delete on sites, site wizard steps, and storage and alias mapping.
 * The only code is the static getConfig, which returns the DisServerMXBeanConfiguration singleton.
 * Versions are named everywhere by the three strings version, hotfix and revision. Most mutators
 * declare SystemException and JsonProcessingException, and most view getters declare
 * UnsupportedEncodingException, so callers must handle these.
 */
package com.cyvivio.server;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.exceptions.DisSendMessageException;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.DisEntityNotFoundException;
import com.cyvivio.server.mq.LdapProvider;
import com.cyvivio.server.mq.MQManager;
import com.cyvivio.server.reports.ReportAccumulator;
import com.cyvivio.server.repository.RepositoryManager;
import com.cyvivio.utilities.importconfig.ImportedHost;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.jms.JMSException;
import javax.transaction.SystemException;

import org.jetbrains.annotations.NotNull;

/**
 * Administration service for DIS
 *
 * @see DisServerMXBeanConfiguration
 */
public interface DisServer {

    //-------------------- Server State
    @NotNull
    MQManager getMqManager();

    /**
     * Marked NotNull like getMqManager, so implementations must always return a manager and
     * callers need not check for null.
     */
    @NotNull
    DatabaseManager getDbManager();

    boolean isUsingTorrent();

    String getServerSvnRevision();

    String getName();

    String getSite();

    String getIp();

    //-------------------- Sites

    String getAllUsersWithoutPsw() throws JsonProcessingException;

    /**
     * Password and ppk are passed as plain strings. updateUser takes the same three fields again
     * and picks the user by id.
     */
    void createUser(String name, String password, String ppk) throws SystemException, JsonProcessingException;

    /**
     * Takes every field again rather than a partial set, so changing only one field still needs
     * the others passed in.
     */
    void updateUser(long id, String name, String password, String ppk) throws SystemException, JsonProcessingException;

    void deleteUser(long id) throws SystemException, JsonProcessingException;

    /**
     * The two user ids refer to existing user records by id. args is a free-form string map.
     */
    void createSite(String name, long disUserId, long cyvivioServiceUserId, Map<String, String> args) throws SystemException, JsonProcessingException;

    /**
     * Unlike createSite, it picks the site by id and adds the implementToAllHosts flag.
     */
    void updateSite(long siteId, String name, long disUserId, long cyvivioServiceUserId, boolean implementToAllHosts, Map<String, String> args) throws SystemException, JsonProcessingException;

    /**
     * The deleteCyvivioDb flag is chosen by the caller on each delete.
     */
    void deleteSite(long siteId, boolean deleteCyvivioDb) throws SystemException, JsonProcessingException;

    String getAgentSetupFile();

    String getAgentConfiConfFile();



    //--------------- Hosts
    void createHost(long siteId, List<String> targetHosts, long disUserId, long cyvivioServiceUserId, long rdpUser, long installationDelayId) throws IOException, SystemException;

    /**
     * Overload of createHost taking hosts as a map of ImportedHost, with no installation delay id.
     * Like the list form, it declares IOException instead of JsonProcessingException.
     */
    void createHost(long siteId, Map<String, ImportedHost> importedHostMap, long disUserId, long cyvivioServiceUserId, long rdpUser) throws IOException, SystemException;

    /**
     * Hosts are picked by id here, while deleteHost picks site and hosts by name.
     */
    void updateHost(List<Long> hostIds, long siteId, long disUserId, long cyvivioServiceUserId, long installationDelayId) throws SystemException, JsonProcessingException;

    void deleteHost(String siteName, List<String> hosts) throws IOException, SystemException;

    //---------------- Domain Controllers

    String getAllDomainControllers() throws JsonProcessingException;


    /**
     * The password comes before the username. All three are Strings, so a swap still compiles, and
     * editDomainController keeps the same order.
     */
    void createDomainController(String address, String password, String username) throws JsonProcessingException, SystemException;

    void deleteDomainController(long id) throws JsonProcessingException, SystemException;

    /**
     * Besides LDAP errors, it declares DisEntityNotFoundException, the path by which an unknown
     * controller id is reported.
     */
    String getDomainControllerComputers(long id, boolean noDisHosts) throws LDAPException, JsonProcessingException, DisEntityNotFoundException;

    //------------------ Auth
    boolean checkUserCredentialsInDomain(String user, String password);

    //----------------- Setup repository

    void setSetupRepository(String repository, boolean force) throws JsonProcessingException, SystemException;

    /**
     * Checks the credentials and returns the port as one int.
     */
    int checkCredentialsAndGetClientBrokerPort(String user, String password);

    String getSetupRepository();

    boolean isSetupRepositoryLocked();

    RepositoryManager getRepositoryManager();

    void deleteSetupFileFromRepository(List<Long> fileIds) throws JsonProcessingException, SystemException;

    /**
     * Same as the one-argument form, plus a manualFix flag.
     */
    void deleteSetupFileFromRepository(List<Long> fileIds, boolean manualFix) throws JsonProcessingException, SystemException;

    /**
     * Takes file names, not ids, and declares no checked exceptions.
     */
    void deleteDbBackupFileFromRepository(List<String> files);

    //----------------- MXBean
    static DisServerMXBeanConfiguration getConfig() {
        // Static and shared, so every call returns the same object from getInstance and no
        // DisServer instance is needed.
        return DisServerMXBeanConfiguration.getInstance();
    }

    //--------------- BALOON
    void sendBalloon(LogLevel type , String balloonMessage);

    /**
     * Overload that lets the caller choose useTransaction, which the two-argument form does not
     * expose.
     */
    void sendBalloon(LogLevel type, String balloonMessage, boolean useTransaction);

    void sendDataMessageToClients(String message);

    //--------------- Config importing/export

    void loadConfig(Map<String, Map<String, ImportedHost>> sites, long disUserId, long cyvivioUserId) throws JsonProcessingException, SystemException;

    String getLdapConfig(String ldapDomain) throws IOException;

    //---------------- Host details
    void checkHostDetails(String site, List<String> hosts, boolean isClientCall, boolean checkCredentials, boolean checkOs, boolean checkFreeSpace, boolean checkCyvivioService, boolean checkNameService) throws JsonProcessingException, SystemException;

    //--------------- Services

    void startCyvivioService(String site, long siteId, List<Long> hostIds) throws JsonProcessingException, SystemException;

    /**
     * Takes both the site name and its id plus host ids, so callers must pass a matching pair.
     */
    void stopCyvivioService(String site, long siteId, List<Long> hostIds) throws JsonProcessingException, SystemException;

    //--------------- Tags

    void deleteTag(long tagId, String tagText) throws JsonProcessingException, SystemException;

    /**
     * The site is named by string and hosts by id, the same shape as addTagForHost.
     */
    void deleteTagOnHost(String site, List<Long> hostIds, long tagId) throws JsonProcessingException, SystemException;

    void createTag(String text) throws JsonProcessingException, SystemException;

    void addTagForHost(String siteName, List<Long> hostIds, long tagId) throws JsonProcessingException, SystemException;

    //--------------- User Log
    void initUserLogOperationRecord(String operationName, String userName, String sourceIp, String targetSite, String targetHost, String tag, String version, String hotfix, String revision);

    /**
     * offset and rowsOnPage page the rows. isAdmin and user are passed by the caller with every
     * request.
     */
    String getUserLogView(int offset, int rowsOnPage, String filters, String orderBy, boolean isAdmin,
                          String user) throws UnsupportedEncodingException;

    //--------------- Sites installations tab

    String getSitesList(boolean isAdmin, String user);

    String getSelectedSiteInfo(String site);

    void scanInstalledVersionsOnSiteHosts(String siteName) throws JsonProcessingException, SystemException;

    void resetVersionsOnSite(String siteName) throws JsonProcessingException, SystemException;

    String getVersionsOnSiteView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException;

    String getAdditionalSiteOptions(String siteName, String filters);

    String getVersionsForInstallationOnSite(String siteName, List<Long> hostIds, String filters);

    String getMfSetupsView() throws UnsupportedEncodingException;

    String getHostsForInvalidationView(String operationId);

    String getSourceConfigVersionsView(String site, long targetVersionId);

    String getSourceConfigVersionsView(List<Long> hostIds, long targetVersionId) throws UnsupportedEncodingException;

    /**
     * Installs a version on a site from a source configuration version id. The longer overload
     * adds an InstallMFMessage and explicit host ids.
     */
    void installVersionsOnSite(String siteName, String version, String hotfix, String revision, long srcConfigVersionId, boolean unpackJava, VersionStatus targetStatus, boolean startUpgradeWizard) throws JsonProcessingException, SystemException;

    /**
     * The InstallMFMessage argument has the type that createMFMessage returns.
     */
    void installVersionsOnSite(String siteName, String version, String hotfix, String revision, InstallMFMessage mfMessage, long srcConfigVersionId, boolean unpackJava, VersionStatus targetStatus, boolean startUpgradeWizard, List<Long> idsForInstall) throws JsonProcessingException, SystemException;

    void abortInstallationVersionOnSite(String siteName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException;

    void updateDSCredentialsOnSite(String siteName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException;

    void activateVersionOnSite(String siteName, String version, String hotfix, String revision, boolean deleteLogs, List<Long> ids) throws JsonProcessingException, SystemException;

    void stopCyvivioSite(String siteName, boolean stopAllCyvivioProcesses) throws JsonProcessingException, SystemException;

    void startCyvivioSite(String siteName, boolean runDataIntegrity) throws JsonProcessingException, SystemException;

    /**
     * Takes the target version with its manualFix, then the source version with its manualFix,
     * then host ids. Eight Strings in a row mean a misordered call still compiles.
     */
    void copyVersionConfigurationOnSite(String siteName, String version, String hotfix, String revision, String manualFix, String srcVersion, String srcHotfix, String srcRevision,
                                        String srcManualFix, List<Long> hostIds) throws JsonProcessingException, SystemException;

    void deleteVersionOnSite(String siteName, String version, String hotfix, String revision, List<Long> idsForDelete) throws JsonProcessingException, SystemException;

    void invalidateHostForVersionOperationOnSite(String siteName, String operationId, String hostName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException;

    /**
     * Also declares DisSendMessageException, unlike the other operation calls near it.
     */
    void ignoreHostInOperation(String siteName, String hostName, String version, String hotfix, String revision) throws DisSendMessageException, JsonProcessingException, SystemException;

    void notifyClientsAboutChanges(DisEntity entity);

    void repeatVersionInstallationForHosts(String siteName, List<String> hosts, String version, String hotfix, String revision) throws JsonProcessingException, SystemException;

    void repairVersionOnSite(String siteName, String operationId, String version, String hotfix, String revision) throws JsonProcessingException, SystemException;

    void repairSite(String siteName, boolean fullRepairAll, List<String> hostNames) throws JsonProcessingException, SystemException;

    void startDisconnectedHostsOnSite(String siteName, List<Long> hostIds) throws JsonProcessingException, SystemException;

    void upgradeCyvivioDatabase(String siteName, String version, String hotfix, String revision, VersionStatus repairTargetVersionStatus, boolean startConfigIniGeneration, boolean startDPAutoConfig, boolean cleanCyvivioDatabase, boolean singleUpgrade) throws JsonProcessingException, SystemException;

    /**
     * Paged view of problem hosts for one operation and version, filtered and ordered by caller
     * strings.
     */
    String getProblemHostsOnSiteView(int offset, int rowsOnPage, String operationId, String version,
                                     String hotfix, String revision, String filters, String orderBy) throws UnsupportedEncodingException;

    String getOperationProgressByHostView(int offset, int rowsOnPage, String operationId, String version,
                                      String hotfix, String revision, String filters, String orderBy) throws UnsupportedEncodingException;

    String getRepairVersionStagesView(int offset, int rowsOnPage, String operationId, String filters,
                                      String orderBy) throws UnsupportedEncodingException;

    /**
     * Picks site and version by id rather than by name and version strings.
     */
    String getProblemHostsReportView(int offset, int rowsOnPage, long siteId, long versionId,
                                     String filters, String orderBy) throws UnsupportedEncodingException;

    String getAuditView(int offset, int rowsOnPage, String filters, String orderBy,
                        String version, String hotfix, String revision, String site) throws UnsupportedEncodingException;

    String getRepositoryView(String filters, String orderBy) throws UnsupportedEncodingException;

    String getServiceOnHostsView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException;

    /**
     * versionIds narrows the view to the listed versions on top of filters and paging.
     */
    String getHostsConfigView(long siteId, String filters, String orderBy, int offset, int rowsOnPage, List<Long> versionIds) throws UnsupportedEncodingException;

    String getHostOperationsView(long hostId, String filters, String orderBy) throws UnsupportedEncodingException;

    String getVersions2Show(long siteId) throws UnsupportedEncodingException;

    String getTagView(String filters, String orderBy) throws UnsupportedEncodingException;

    String getUserView(String filters, String orderBy) throws UnsupportedEncodingException;

    String getUserDomainsView() throws UnsupportedEncodingException;

    String getSiteView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException;

    String getSiteListWithActiveVersion(boolean isAdmin, String user);

    String getApproveStatusButtonForSite(long siteId);

    String checkDsnTagOnSite(long siteId);

    String getLicensingView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException;

    void approveSiteConfiguration(String siteName) throws JsonProcessingException, SystemException;

    void discardSiteConfiguration(String siteName);

    /**
     * Opens a per-host record keyed by operation id, site, host and version, and also takes the
     * host id and starting status.
     */
    void createOperationOnHostRecord(String operationId, String site, String host, long hostId, String version, String hotfix, String revision, VersionStatus versionStatus);

    /**
     * Closes the record opened by createOperationOnHostRecord using the same operation, site, host
     * and version keys, plus the final status and log level.
     */
    void closeOperationOnHostRecord(String operationId, String site, String host, String version, String hotfix, String revision, VersionStatus status, LogLevel level);

    /**
     * Same as the previous overload, plus a stage name.
     */
    void closeOperationOnHostRecord(String operationId, String site, String host, String version, String hotfix, String revision, VersionStatus status, LogLevel level, String stage);

    /**
     * Shortest form, keyed only by site and host with a level, with no operation id or version.
     */
    void closeOperationOnHostRecord(String site, String host, LogLevel level);

    void setAllreadyScannedHostsAsFailedForNewVersion(String operationId, String currentHost);

    void setAllreadyScannedHostsAsFailedForNewMF(String operationId, String currentHost);

    void setNotFoundVersionsAsFailedForHost(String operationId, String currentHost);

    /**
     * Declares SQLException directly, unlike the operation methods that declare SystemException.
     */
    void setVersionOnSiteAfterScan(long siteId, VersionInfo versionInfo) throws SQLException;;

    void setActiveVersionOnSite(String operationId, long siteId, String version, String hotfix, String revision);

    int getActiveVersionsQty(String operationId);

    boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName);

    /**
     * Same as the seven-argument form, plus isServerOperation. Both return a boolean.
     */
    boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName, boolean isServerOperation);

    String getAdminUser();

    String getAdminUserPassword();

    /**
     * Offered alongside getAdminUserPassword, so callers choose between the plain and encrypted
     * password.
     */
    String getEncryptedAdminUserPassword();

    LdapProvider getLdapUserProvider();

    /**
     * useSSL is a boxed Boolean, so null compiles and can be passed.
     */
    void setLdapUserProvider(String ldap, String cn, String dc, Boolean useSSL);

    void saveAllJava(boolean allJava);

    void saveS3Settings(String accessKeyId, String secretAccessKey, String bucketName);

    void saveSummarizRPath(String summarizRPath);

    String getGuiConfig(String name);

    void setGuiConfig(String name, String config) throws JsonProcessingException, SystemException;

    void downloadFromS3toLocalRepository(List<String> cyvivioSetupsFromS3, String user);

    void refreshSiteLicenses(String site, String version, String hotfix, String revision) throws JsonProcessingException, SystemException;

    void setCyvivioLicensesOnSite(String site, String version, String hotfix, String revision, Map<String, Map<String, String>> licensesInfo) throws JsonProcessingException, SystemException;

    void generateConfigIniOnSite(String site, String version, String hotfix, String revision, List<Long> hostIds) throws JsonProcessingException, SystemException;

    void generateDSN(String site, String dsnName, String sqlServer, String dbName, String type) throws JsonProcessingException, SystemException;

    void generateDSN(String siteName, String dsnName, List<Long> hostIds) throws JsonProcessingException, SystemException;

    void restartDisServer();

    void addSite2EmbeddedServer(Site site, boolean overWrite);

    void removeSiteFromEmbeddedServer(long siteId);

    void editDomainController(Long id, String address, String password, String username) throws JsonProcessingException, SystemException;

    /**
     * Returns a concurrent sorted set. Its iterators are weakly consistent, so callers may iterate
     * while other threads add or remove names.
     */
    ConcurrentSkipListSet<String> getProcessedHostWithOldAgentRevisions();

    String otherServer();

    boolean otherServerPresent();

    /**
     * Also declares IOException and JMSException, unlike repairVersionOnSite, and takes an extra
     * mf string.
     */
    void fullRepairVersionOnSite(String siteName, String operationId, String version, String hotfix, String revision, String mf) throws IOException, SystemException, JMSException;

    boolean isAdminUser(String name);

    boolean isSiteRunning(long id);

    void regenerateTorrentFilesAndAnnonce() throws JsonProcessingException, SystemException;

    /**
     * Declares IOException as well as the usual pair. args is a free-form string map.
     */
    void saveConfiguration(boolean isConfigureOnlyMode, Map<String, String> args) throws JsonProcessingException, SystemException, IOException;

    void changeAdminPassword(String password, boolean resetPassword) throws IOException;

    void saveWizardSiteConfig(Map<String, String> args) throws JsonProcessingException, SystemException;

    /**
     * Takes many primitive flags and a long dbCleanupFlags, and declares no checked exceptions.
     */
    void saveWizardSiteAdditionalOptions(long siteId, long installVersionId, boolean activate, boolean startCyvivioSiteOnDeployment, boolean unpackJava, boolean convertDbCollation, String targetDbCollation, String connectionMode, long dbCleanupFlags);

    void validateWizardSiteConfig(Map<String, String> args) throws JsonProcessingException, SystemException;

    void generateSiteDatabase(String siteName) throws JsonProcessingException, SystemException;

    void deploySite(String siteName) throws JsonProcessingException, SystemException;

    String getSiteGenerationStagesView(String siteName);

    String getSiteValidationLogView(String creationRequestId, long id);

    String getSiteDeployStagesView(String siteName);

    String getSitesConfigView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException;

    /**
     * offset and rowsOnPage are boxed Integers here, so null compiles, unlike the int paging
     * elsewhere.
     */
    String getHostsMappingView(long siteId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

    String getAliasesForHostView(long siteId, long hostId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

    String getAliasesView(long siteId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

    String getAliasesReportView(long siteId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

    String getUncStorages(long siteId) throws UnsupportedEncodingException;

    String getStoragesReportView(long siteId, String orderBy, boolean checkPath) throws UnsupportedEncodingException;

    String getNonUncMappingView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException;

    String getTransferSessionsMappingView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException;

    String getOtherMappingView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException;

    String getSelectedSiteConfig(String creationRequestId, long id);

    void invalidateSiteGenerationStatus(long siteId);

    void importAliases(long siteId) throws SystemException, JsonProcessingException;

    void importUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void importNonUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void importTransferSessions(long siteId) throws SystemException, JsonProcessingException;

    void updateHostAliasesInCyvivioDb(long siteId) throws JsonProcessingException, SystemException;

    void addAliasesToHost(long siteId, long hostId, List<Long> aliasIds) throws SystemException, JsonProcessingException;

    void removeAliasesFromHost(long siteId, long hostId, List<Long> aliasIds) throws SystemException, JsonProcessingException;

    void unmapAliases(long siteId, List<Long> aliasIds) throws SystemException, JsonProcessingException;

    void updateUncStorage(long siteId, String oldPath, String newPath) throws SystemException, JsonProcessingException;

    void updateNonUncStorage(long siteId, long id, String content, Long mcId, String s3StorageUnit, String mediaContainer, boolean isMapped) throws SystemException, JsonProcessingException;

    void updateTransferSession(long siteId, long id, String params, String name, boolean isMapped) throws SystemException, JsonProcessingException;

    void updateOtherMapping(long siteId, Long id, Long appServerId, String pathType, String str0, String str1, Long num0, boolean isMapped) throws SystemException, JsonProcessingException;

    void resetUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void resetNonUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void resetTransferSessions(long siteId) throws SystemException, JsonProcessingException;

    void importOtherMapping(long siteId, boolean resetOtherMapping) throws SystemException, JsonProcessingException;

    /**
     * Declares SystemException and JsonProcessingException, while setIgnoreMapping with the same
     * parameters declares SQLException.
     */
    void ignoreMapping(long siteId, String mappingType, String itemType, Long itemId, Long appServerId, String path, boolean value) throws SystemException, JsonProcessingException;

    void setIgnoreMapping(long siteId, String mappingType, String itemType, Long itemId, Long appServerId, String path, boolean value) throws SQLException;;

    /**
     * Batch form in which each map in items describes one mapping entry, with the same value
     * applied to all of them.
     */
    void ignoreMapping(long siteId, List<Map<String, String>> items, boolean value) throws SystemException, JsonProcessingException;

    void setIgnoreMapping(long siteId, List<Map<String, String>> items, boolean value) throws SQLException;

    String getAliasesMappingInfo(long siteId) throws SQLException;

    String getHostsMappingInfo(long siteId) throws SQLException;

    String getInstallVersionDelayView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException;

    void createInstallVersionDelayGroup(long siteId, String name, long installationDelay);

    /**
     * Unlike createInstallVersionDelayGroup, it returns the group id as a long and declares
     * SQLException.
     */
    long createOrGetInstallVersionDelayGroup(long siteId, String name, long installationDelay) throws SQLException;;

    void updateInstallVersionDelayGroup(long siteId, long groupId, String name, long installationDelay);

    void deleteInstallVersionDelayGroup(long siteId, long groupId);

    /**
     * An unknown site id is reported as DisEntityNotFoundException.
     */
    String getDsnBySiteId(long id) throws DisEntityNotFoundException;

    /**
     * Returns the report as a File and declares IOException.
     */
    File hostManagedByDisReport() throws IOException;

    void cancelFormationDeployment(String site);

    void cancelDbGenerating(String site);

    void validateSiteMapping(String siteName) throws SystemException, JsonProcessingException;

    void resumeWizard(String siteName, String action) throws SystemException, JsonProcessingException;

    void debugSql(String sql) throws SQLException;;

    void backupDisDb();

    void zetToolOperation(String siteName, List<String> hosts);

    /**
     * Declares plain Exception, as getSiteSettings does, so callers must catch broadly.
     */
    void setSiteSettings(String site, String rules) throws Exception;

    String getSiteSettings(String site) throws Exception;

    void FinalyzeDelayGroup(long siteId, long groupId);

    void CopySetupContinueMessage(long id, Host h);

    /**
     * Takes both an int fix number and a long setup id, plus uninstall and ignoreJava flags and
     * target host ids.
     */
    void installManualFixOnSite(String siteName, String version, String hotfix, String revision, int mf_no, boolean ignoreJava, long mfSetupId, boolean uninstall, List<Long> hostIds) throws JsonProcessingException, SystemException;

    void calculateArtifactsReport(String site, String version, String hotfix, String revision);

    /**
     * Overload without the version strings, so it covers the site without naming a version.
     */
    void calculateArtifactsReport(String site);

    void deleteArtifactReport(long siteId, List<String> reportIds);

    /**
     * Builds the message from a VersionInfo. installVersionsOnSite accepts it in its longer form.
     */
    InstallMFMessage createMFMessage(String site, VersionInfo versionInfo);

    ReportAccumulator getReportAccumulator();
}
