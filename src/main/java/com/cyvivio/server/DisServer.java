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

    @NotNull
    DatabaseManager getDbManager();

    boolean isUsingTorrent();

    String getServerSvnRevision();

    String getName();

    String getSite();

    String getIp();

    //-------------------- Sites

    String getAllUsersWithoutPsw() throws JsonProcessingException;

    void createUser(String username, String password, String userType) throws SystemException, JsonProcessingException;

    void updateUser(long itemId, String email, String password, String userType) throws SystemException, JsonProcessingException;

    void deleteUser(long userId) throws SystemException, JsonProcessingException;

    void createSite(String siteName, long dbId, long variableId, Map<String, String> importedSiteOptions) throws SystemException, JsonProcessingException;

    void updateSite(long id, String siteName, long databaseId, long variableId, boolean dbGeneration, Map<String, String> importedSiteOptions) throws SystemException, JsonProcessingException;

    void deleteSite(long id, boolean needDeletingDBData) throws SystemException, JsonProcessingException;

    String getAgentSetupFile();

    String getAgentConfiConfFile();



    //--------------- Hosts
    void createHost(long serverId, List<String> hostNames, long domainControllerId, long selectedDsn, long tagId, long optionId) throws IOException, SystemException;

    void createHost(long serverId, Map<String, ImportedHost> hostNames, long domainControllerId, long selectedDsn, long tagId) throws IOException, SystemException;

    void updateHost(List<Long> ids, long serverId, long domainControllerId, long dsnId, long tagId) throws SystemException, JsonProcessingException;

    void deleteHost(String dbName, List<String> hostNames) throws IOException, SystemException;

    //---------------- Domain Controllers

    String getAllDomainControllers() throws JsonProcessingException;


    void createDomainController(String name, String domainName, String address) throws JsonProcessingException, SystemException;

    void deleteDomainController(long itemId) throws JsonProcessingException, SystemException;

    String getDomainControllerComputers(long domainControllerId, boolean importAll) throws LDAPException, JsonProcessingException, DisEntityNotFoundException;

    //------------------ Auth
    boolean checkUserCredentialsInDomain(String username, String password);

    //----------------- Setup repository

    void setSetupRepository(String setupRepository, boolean setupsLocked) throws JsonProcessingException, SystemException;

    int checkCredentialsAndGetClientBrokerPort(String username, String password);

    String getSetupRepository();

    boolean isSetupRepositoryLocked();

    RepositoryManager getRepositoryManager();

    void deleteSetupFileFromRepository(List<Long> itemIds) throws JsonProcessingException, SystemException;

    void deleteSetupFileFromRepository(List<Long> itemIds, boolean onTheSameServer) throws JsonProcessingException, SystemException;

    void deleteDbBackupFileFromRepository(List<String> keys);

    //----------------- MXBean
    static DisServerMXBeanConfiguration getConfig() {
        return DisServerMXBeanConfiguration.getInstance();
    }

    //--------------- BALOON
    void sendBalloon(LogLevel logLevel , String balloonMessage);

    void sendBalloon(LogLevel logLevel, String balloonMessage, boolean blackout);

    void sendDataMessageToClients(String message);

    //--------------- Config importing/export

    void loadConfig(Map<String, Map<String, ImportedHost>> importedConfig, long id, long durationMillisecondsToInactive) throws JsonProcessingException, SystemException;

    String getLdapConfig(String domain) throws IOException;

    //---------------- Host details
    void checkHostDetails(String dbName, List<String> list, boolean option1, boolean option2, boolean option3, boolean option4, boolean option5, boolean option6) throws JsonProcessingException, SystemException;

    //--------------- Services

    void startCyvivioService(String dbName, long serviceStatusId, List<Long> hostNames) throws JsonProcessingException, SystemException;

    void stopCyvivioService(String dbName, long serviceStatusId, List<Long> hostNames) throws JsonProcessingException, SystemException;

    //--------------- Tags

    void deleteTag(long tagId, String dbName) throws JsonProcessingException, SystemException;

    void deleteTagOnHost(String tagName, List<Long> hostNames, long id) throws JsonProcessingException, SystemException;

    void createTag(String tagName) throws JsonProcessingException, SystemException;

    void addTagForHost(String dbName, List<Long> hostNames, long tagId) throws JsonProcessingException, SystemException;

    //--------------- User Log
    void initUserLogOperationRecord(String sessionID, String userName, String operationInitiationTime, String status, String operation, String dbName, String hostName, String tableName, String message);

    String getUserLogView(int limitOfRowsPerPage, int pageNumber, String sort, String pageRequestViewType, boolean showAll,
                          String search) throws UnsupportedEncodingException;

    //--------------- Sites installations tab

    String getSitesList(boolean showAll, String search);

    String getSelectedSiteInfo(String siteName);

    void scanInstalledVersionsOnSiteHosts(String siteName) throws JsonProcessingException, SystemException;

    void resetVersionsOnSite(String siteName) throws JsonProcessingException, SystemException;

    String getVersionsOnSiteView(long siteId, String sortParam, String sort) throws UnsupportedEncodingException;

    String getAdditionalSiteOptions(String siteName, String siteOption);

    String getVersionsForInstallationOnSite(String siteName, List<Long> hosts, String version);

    String getMfSetupsView() throws UnsupportedEncodingException;

    String getHostsForInvalidationView(String dbName);

    String getSourceConfigVersionsView(String dbName, long versionId);

    String getSourceConfigVersionsView(List<Long> versionIds, long dbId) throws UnsupportedEncodingException;

    void installVersionsOnSite(String dbName, String vme, String mf, String revisionName, long hostGroupId, boolean forceInstall, VersionStatus versionStatus, boolean flag) throws JsonProcessingException, SystemException;

    void installVersionsOnSite(String dbName, String vme, String mf, String revisionName, InstallMFMessage mfMessage, long hostGroupId, boolean forceInstall, VersionStatus versionStatus, boolean flag, List<Long> hosts) throws JsonProcessingException, SystemException;

    void abortInstallationVersionOnSite(String dbName, String vme, String mf, String revisionName) throws JsonProcessingException, SystemException;

    void updateDSCredentialsOnSite(String dbName, String username, String password, String domain) throws JsonProcessingException, SystemException;

    void activateVersionOnSite(String siteId, String vme, String mf, String revisionName, boolean scan, List<Long> serviceInversionTags) throws JsonProcessingException, SystemException;

    void stopCyvivioSite(String dbName, boolean heartBeat) throws JsonProcessingException, SystemException;

    void startCyvivioSite(String dbName, boolean heartBeat) throws JsonProcessingException, SystemException;

    void copyVersionConfigurationOnSite(String dbName, String vme, String mf, String revisionName, String dbId, String vmeId, String mfId, String revisionId,
                                        String configurationName, List<Long> hostNames) throws JsonProcessingException, SystemException;

    void deleteVersionOnSite(String dbName, String vme, String mf, String revisionName, List<Long> hostNames) throws JsonProcessingException, SystemException;

    void invalidateHostForVersionOperationOnSite(String dbName, String vme, String mf, String revisionName, String hostName, String operation) throws JsonProcessingException, SystemException;

    void ignoreHostInOperation(String dbName, String vme, String mf, String revisionName, String hostName) throws DisSendMessageException, JsonProcessingException, SystemException;

    void notifyClientsAboutChanges(DisEntity disEntity);

    void repeatVersionInstallationForHosts(String dbName, List<String> hostNames, String vme, String mf, String revisionName) throws JsonProcessingException, SystemException;

    void repairVersionOnSite(String dbName, String vme, String mf, String revisionName, String scanOption) throws JsonProcessingException, SystemException;

    void repairSite(String dbName, boolean databaseIntegrityCheckMode, List<String> hostNames) throws JsonProcessingException, SystemException;

    void startDisconnectedHostsOnSite(String dbName, List<Long> hostNames) throws JsonProcessingException, SystemException;

    void upgradeCyvivioDatabase(String dbName, String version, String mf, String activationDescription, VersionStatus activateOnSite, boolean scanInstalledVersionsOnSite, boolean runScripts, boolean absoluteScriptIntegrity, boolean serviceOnlyRestart) throws JsonProcessingException, SystemException;

    String getProblemHostsOnSiteView(int limitOfRowsPerPage, int pageNumber, String sort, String pageRequestViewType,
                                     String host, String operation, String status, String message) throws UnsupportedEncodingException;

    String getOperationProgressByHostView(int limitOfRowsPerPage, int pageNumber, String sort, String pageRequestViewType,
                                      String hostName, String operationName, String status, String errorMessage) throws UnsupportedEncodingException;

    String getRepairVersionStagesView(int limitOfRowsPerPage, int pageNumber, String sort, String pageRequestViewType,
                                      String repairId) throws UnsupportedEncodingException;

    String getProblemHostsReportView(int limitOfRowsPerPage, int pageNumber, long siteId, long reportId,
                                     String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getAuditView(int limitOfRowsPerPage, int pageNumber, String sort, String pageRequestViewType,
                        String userName, String operation, String dbName, String dateFilter) throws UnsupportedEncodingException;

    String getRepositoryView(String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getServiceOnHostsView(long id, String sort, String pageRequestViewType, int limitOfRowsPerPage, int pageNumber) throws UnsupportedEncodingException;

    String getHostsConfigView(long id, String sort, String pageRequestViewType, int limitOfRowsPerPage, int pageNumber, List<Long> hostNames) throws UnsupportedEncodingException;

    String getHostOperationsView(long id, String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getVersions2Show(long id) throws UnsupportedEncodingException;

    String getTagView(String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getUserView(String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getUserDomainsView() throws UnsupportedEncodingException;

    String getSiteView(String sort, String pageRequestViewType, boolean showAll, String search) throws UnsupportedEncodingException;

    String getSiteListWithActiveVersion(boolean showAll, String search);

    String getApproveStatusButtonForSite(long siteId);

    String checkDsnTagOnSite(long siteId);

    String getLicensingView(long id, String sort, String pageRequestViewType, int limitOfRowsPerPage, int pageNumber) throws UnsupportedEncodingException;

    void approveSiteConfiguration(String dbName) throws JsonProcessingException, SystemException;

    void discardSiteConfiguration(String dbName);

    void createOperationOnHostRecord(String dbName, String vme, String mf, long id, String host, String operation, String userName, VersionStatus versionStatus);

    void closeOperationOnHostRecord(String dbName, String vme, String mf, String host, String operation, String userName, VersionStatus versionStatus, LogLevel logLevel);

    void closeOperationOnHostRecord(String dbName, String vme, String mf, String host, String operation, String userName, VersionStatus versionStatus, LogLevel logLevel, String errorMessage);

    void closeOperationOnHostRecord(String dbName, String host, LogLevel logLevel);

    void setAllreadyScannedHostsAsFailedForNewVersion(String dbName, String rsMFName);

    void setAllreadyScannedHostsAsFailedForNewMF(String dbName, String rsMFName);

    void setNotFoundVersionsAsFailedForHost(String dbName, String machineName);

    void setVersionOnSiteAfterScan(long id, VersionInfo versionInfo) throws SQLException;;

    void setActiveVersionOnSite(String dbName, long versionId, String host, String operation, String userName);

    int getActiveVersionsQty(String dbName);

    boolean setProgressAndStageNameForOperation(String dbName, String vme, String mf, String revisionName, String status, int progress, String script_path);

    boolean setProgressAndStageNameForOperation(String dbName, String vme, String mf, String revisionName, String status, int progress, String script_path, boolean success);

    String getAdminUser();

    String getAdminUserPassword();

    String getEncryptedAdminUserPassword();

    LdapProvider getLdapUserProvider();

    void setLdapUserProvider(String serverName, String port, String basedn, Boolean isSecured);

    void saveAllJava(boolean useAllJavaDownloadedListFromUSNs);

    void saveS3Settings(String amazonAccess, String amazonSecret, String amazonBucket);

    void saveSummarizRPath(String pathToSummarizR);

    String getGuiConfig(String key);

    void setGuiConfig(String key, String value) throws JsonProcessingException, SystemException;

    void downloadFromS3toLocalRepository(List<String> setups, String targetDir);

    void refreshSiteLicenses(String dbName, String vme, String mf, String revisionName) throws JsonProcessingException, SystemException;

    void setCyvivioLicensesOnSite(String dbName, String vme, String mf, String revisionName, Map<String, Map<String, String>> licensesData) throws JsonProcessingException, SystemException;

    void generateConfigIniOnSite(String dbName, String vme, String mf, String revisionName, List<Long> hostNames) throws JsonProcessingException, SystemException;

    void generateDSN(String dbName, String server, String db, String username, String password) throws JsonProcessingException, SystemException;

    void generateDSN(String dbName, String dsnId, List<Long> hostName) throws JsonProcessingException, SystemException;

    void restartDisServer();

    void addSite2EmbeddedServer(Site site, boolean signalsOnly);

    void removeSiteFromEmbeddedServer(long siteId);

    void editDomainController(Long itemId, String name, String domainName, String address) throws JsonProcessingException, SystemException;

    ConcurrentSkipListSet<String> getProcessedHostWithOldAgentRevisions();

    String otherServer();

    boolean otherServerPresent();

    void fullRepairVersionOnSite(String dbName, String vme, String mf, String revisionName, String host, String stageName) throws IOException, SystemException, JMSException;

    boolean isAdminUser(String user);

    boolean isSiteRunning(long id);

    void regenerateTorrentFilesAndAnnonce() throws JsonProcessingException, SystemException;

    void saveConfiguration(boolean sqlChanged, Map<String, String> params) throws JsonProcessingException, SystemException, IOException;

    void changeAdminPassword(String password, boolean accessFlag) throws IOException;

    void saveWizardSiteConfig(Map<String, String> savedValue) throws JsonProcessingException, SystemException;

    void saveWizardSiteAdditionalOptions(long id, long selectedDatabaseServer, boolean useUncPath, boolean useClassicPath, boolean useUnmapNetworkDrives, boolean useNonUnc, String uncPath, String mappingPath, long additionalId);

    void validateWizardSiteConfig(Map<String, String> savedValue) throws JsonProcessingException, SystemException;

    void generateSiteDatabase(String dbName) throws JsonProcessingException, SystemException;

    void deploySite(String dbName) throws JsonProcessingException, SystemException;

    String getSiteGenerationStagesView(String dbName);

    String getSiteValidationLogView(String dbName, long active_software_id);

    String getSiteDeployStagesView(String dbName);

    String getSitesConfigView(String sort, String pageRequestViewType, boolean showAll, String search) throws UnsupportedEncodingException;

    String getHostsMappingView(long siteId, String sort, String pageRequestViewType, Integer limitOfRowsPerPage, Integer pageNumber) throws UnsupportedEncodingException;

    String getAliasesForHostView(long hostId, long siteId, String sort, String pageRequestViewType, Integer limitOfRowsPerPage, Integer pageNumber) throws UnsupportedEncodingException;

    String getAliasesView(long siteId, String sort, String pageRequestViewType, Integer limitOfRowsPerPage, Integer pageNumber) throws UnsupportedEncodingException;

    String getAliasesReportView(long sourceId, String sort, String pageRequestViewType, Integer limitOfRowsPerPage, Integer pageNumber) throws UnsupportedEncodingException;

    String getUncStorages(long id) throws UnsupportedEncodingException;

    String getStoragesReportView(long storageId, String sort, boolean collapsePaths) throws UnsupportedEncodingException;

    String getNonUncMappingView(long siteId, String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getTransferSessionsMappingView(long siteId, String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getOtherMappingView(long siteId, String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    String getSelectedSiteConfig(String dbName, long id);

    void invalidateSiteGenerationStatus(long id);

    void importAliases(long siteId) throws SystemException, JsonProcessingException;

    void importUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void importNonUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void importTransferSessions(long siteId) throws SystemException, JsonProcessingException;

    void updateHostAliasesInCyvivioDb(long siteId) throws JsonProcessingException, SystemException;

    void addAliasesToHost(long siteId, long cyvivio_host_id, List<Long> aliasIds) throws SystemException, JsonProcessingException;

    void removeAliasesFromHost(long siteId, long cyvivio_host_id, List<Long> aliasIds) throws SystemException, JsonProcessingException;

    void unmapAliases(long siteId, List<Long> aliasIds) throws SystemException, JsonProcessingException;

    void updateUncStorage(long tableId, String uncStorage, String pathAlias) throws SystemException, JsonProcessingException;

    void updateNonUncStorage(long tableId, long nonuncId, String nonuncPath, Long hostId, String driveLetter, String uncPath, boolean virtual) throws SystemException, JsonProcessingException;

    void updateTransferSession(long siteId, long tableId, String sourcePath, String targetPath, boolean ignored) throws SystemException, JsonProcessingException;

    void updateOtherMapping(long siteId, Long id, Long cyvivio_host_id, String sourcePath, String targetPath, String statement, Long destinationStorageId, boolean ignored) throws SystemException, JsonProcessingException;

    void resetUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void resetNonUncStorages(long siteId) throws SystemException, JsonProcessingException;

    void resetTransferSessions(long id) throws SystemException, JsonProcessingException;

    void importOtherMapping(long siteId, boolean replaceScanedStatements) throws SystemException, JsonProcessingException;

    void ignoreMapping(long dbServerId, String sourcePath, String destinationPath, Long sourceHostId, Long destinationStorageId, String pathType, boolean in) throws SystemException, JsonProcessingException;

    void setIgnoreMapping(long dbServerId, String sourcePath, String destinationPath, Long sourceHostId, Long destinationStorageId, String pathType, boolean in) throws SQLException;;

    void ignoreMapping(long dbServerId, List<Map<String, String>> list, boolean in) throws SystemException, JsonProcessingException;

    void setIgnoreMapping(long dbServerId, List<Map<String, String>> list, boolean in) throws SQLException;

    String getAliasesMappingInfo(long siteId) throws SQLException;

    String getHostsMappingInfo(long siteId) throws SQLException;

    String getInstallVersionDelayView(long id, String sort, String pageRequestViewType) throws UnsupportedEncodingException;

    void createInstallVersionDelayGroup(long id, String name, long mode);

    long createOrGetInstallVersionDelayGroup(long id, String name, long mode) throws SQLException;;

    void updateInstallVersionDelayGroup(long id, long host_group_id, String name, long mode);

    void deleteInstallVersionDelayGroup(long id, long host_group_id);

    String getDsnBySiteId(long siteId) throws DisEntityNotFoundException;

    File hostManagedByDisReport() throws IOException;

    void cancelFormationDeployment(String dbName);

    void cancelDbGenerating(String dbName);

    void validateSiteMapping(String dbName) throws SystemException, JsonProcessingException;

    void resumeWizard(String dbName, String stepName) throws SystemException, JsonProcessingException;

    void debugSql(String sql) throws SQLException;;

    void backupDisDb();

    void zetToolOperation(String zetToolFullPath, List<String> hostNames);

    void setSiteSettings(String siteName, String settings) throws Exception;

    String getSiteSettings(String dbName) throws Exception;

    void FinalyzeDelayGroup(long id, long group_id);

    void CopySetupContinueMessage(long id, Host host);

    void installManualFixOnSite(String dbName, String vme, String mf, String revisionName, int manual_fix_status_id, boolean runInstallerScript, long manual_fix_id, boolean deployCsDb, List<Long> hosts) throws JsonProcessingException, SystemException;

    void calculateArtifactsReport(String dbName, String vme, String mf, String revisionName);

    void calculateArtifactsReport(String dbName);

    void deleteArtifactReport(long id, List<String> hostNames);

    InstallMFMessage createMFMessage(String rsMFName, VersionInfo selectedReportSourceVerison);

    ReportAccumulator getReportAccumulator();
}
