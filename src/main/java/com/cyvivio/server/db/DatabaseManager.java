package com.cyvivio.server.db;

import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.DelayGroup;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.DomainController;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostChild;
import com.cyvivio.datamodel.HostDetails;
import com.cyvivio.datamodel.InstallationFile;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.datamodel.UncStorage;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * the database manager interface
 */
public interface DatabaseManager extends AutoCloseable {

	/**
	 * maybe creats the schema in the databases
	 * @return true if the schema was created
	 * @throws SQLException
	 */
	boolean initDb() throws SQLException;

	/**
	 * remove the connection and the data source.
	 */
	void cleanup();

	//read operations

	/**
	 * get the list of all entities of the requested entity class (non-deleted)
	 * @param entityClassName requested entity class
	 * @return list of entities
	 */
	<T extends DisEntity> List<T> getAll(Class<T> entityClassName);

	/**
	 * get the list of all entities of the requested entity class
	 * using saved connection
	 * @param entityClassName - class of objects to read
	 * @param result - place for entities to save
	 * @param s - connection
	 * @param <T> - type of the return list
	 * @return entities list
	 */
	<T extends DisEntity> List<T> getAll(Class<T> entityClassName, List<T> result, Statement s) throws SQLException, ParseException;

	/**
	 * get list of all working hosts (not deleted and marked as working)
	 * @return list of hosts
	 */
	List<Host> readAllWorkingHosts();

	//children
	/**
	 * return all the not-delete children of the parent entity
	 * @param parentEntity parent entity
	 * @param childClass requested class of the children
	 * @return list of child entitys
	 */
	<T> List<T> getAllChildrenForParent(DisEntity parentEntity, Class<T> childClass);

	/**
	 * get list of the children of the parent entity,
	 * using saved connection
	 * @param parentEntity - parent entity
	 * @param childClass - children entities class
	 * @param s - connection
	 * @param result - place for entities to save
	 * @return children entities list
	 * @param <T> - class of the child entities
	 */
	<T> List<T> getAllChildrenForParent(DisEntity parentEntity, Class<T> childClass, Statement s, List<T> result) throws SQLException, ParseException;

	/**
	 * get list of all hosts ids for operation with the version.
	 * @param operationId id of the operation
	 * @return list of hosts
	 */
	List<Long> getHostsForOperation(String operationId);

	/**
	 * {@link #saveVersionAgentMessage}
	 * @see #saveVersionAgentMessage
	 * @param operationId
	 * @return return message for repair with version
	 */
	String getVersionRepairAgentMessage(String operationId);

	/**
	 * save the version repair agent message
	 * @param message - message need to save
	 */
	void saveVersionRepairAgentMessage(String message);

	/**
	 * save the agent message for a version operation
	 * @param siteId - id of the site
	 * @param message - message to save
	 * @param version - version
	 * @param hotfix - hotfix
	 * @param revision - revision
	 */
	void saveVersionAgentMessage(long siteId, String message, String version, String hotfix, String revision);

	/**
	 * returns the version operation status on site
	 * @param hostName host name
	 * @param operationId operation id
	 * @return map of used versions
	 */
	Map<String, VersionStatus> getVersionOperationStatus(String hostName, String operationId);

	/**
	 * getting the current connection from the data source
	 * @return connection
	 * @throws SQLException
	 */
	Connection getConnection() throws SQLException;

	/**
	 * get entity by the id
	 * @param entity Host or Site
	 * @param <T> - specific type of entity desired
	 * @return entity of that type
	 */
	<T> T getById(DisEntity entity);

	/**
	 * get the entity by id
	 * using the saved connection and getter result to save the entity
	 * @param entity - Lite version of entity (it will be the basis for a new entity to create)
	 * @param s - connection
	 * @return entity
	 * @param <T> - class of the entity
	 */
	<T> T getById(DisEntity entity, Statement s) throws SQLException, ParseException;

	/**
	 * return the entity by name
	 * @param <T>
	 * @param entity
	 * @return
	 */
	<T> T getByName(DisEntity entity);

	/**
	 * get the entity by name
	 * using the saved connection and getter result to save the entity
	 * @param entity - Lite version of the entity
	 * @param s - the connection
	 * @return entity by the name
	 * @param <T> - class of the entity
	 */
	<T> T getByName(DisEntity entity, Statement s) throws SQLException, ParseException;


	//DML

	/**
	 * insert new entity into the database
	 * @param entity new entity
	 * @return id of the new put entity
	 * @throws SQLException
	 */
	long insert(DisEntity entity) throws SQLException;

	/**
	 * insert the user and the site relationship
	 * @param siteName site name
	 */
	void insertSiteUserRelationship(String siteName);

	/**
	 * insert the delay from the site version to the site
	 * @param id id of the site
	 */
	void insertSiteVersionDefaultInstallDelayGroup(long id);

	/**
	 * update entity in DB
	 * @param entity
	 * @throws SQLException
	 */
	void update(DisEntity entity) throws SQLException;

	/**
	 * delete entity from DB
	 * @param entity
	 * @throws SQLException
	 */
	void delete(DisEntity entity) throws SQLException;

	/**
	 * create a relationship between the site and a version
	 * @param siteId the site id
	 * @param version version info
	 * @throws SQLException
	 */
	void setSiteVersionRelation(long siteId, VersionInfo version) throws SQLException;

	/**
	 * set he  site version operation status
	 * @param operationId operation id
	 * @param siteId site id
	 * @param version version
	 * @param hotfix hotfix
	 * @param revision revision
	 */
	void setActiveVersionOnSite(String operationId, long siteId, String version, String hotfix, String revision);

	/**
	 * get the quantity of the active version for a site
	 * @param operationId id of the operation
	 * @return qty of active versions
	 */
	int getActiveVersionsQty(String operationId);

	/**
	 * remove the relationship between site and version
	 * @param siteId site id
	 * @param versionInfo version info
	 * @throws SQLException
	 */
	void removeSiteVersionRelation(long siteId, VersionInfo versionInfo) throws SQLException;

	/**
	 * create relationship between a host and a tag
	 * @param siteId site id
	 * @param hostId host id
	 * @param tag the tag
	 * @throws SQLException
	 */
	void createHostTagRelation(long siteId, long hostId, Tag tag) throws SQLException;

	/**
	 * remove the relationship between host and tag
	 * @param siteId site id
	 * @param hostId host id
	 * @param tagId tag id
	 * @throws SQLException
	 */
	void removeHostTagRelation(long siteId, long hostId, long tagId) throws SQLException;


	/**
	 * change the working status of host: working/not working
	 * @param host
	 * @throws SQLException
	 */
	void updateHostStatus(Host host) throws SQLException;

	/**
	 * get the setting value by it's name
	 * @param name name of setting
	 * @return setting value
	 * @throws SQLException
	 */
	Setting findSettingByName(String name) throws SQLException;

//DisUser --- domain controller
	/**
	 * insert new domain controller
	 * @param domainController object of domain controller
	 * @return new domain controller id
	 * @throws SQLException
	 */
	long insertDomainController(DomainController domainController) throws SQLException;

	/**
	 * update domain controller in the DB
	 * @param domainController domain controller with edited fields
	 * @throws SQLException
	 */
	void updateDomainController(DomainController domainController) throws SQLException;

	/**
	 * delete domain controller from DB
	 * @param domainController domain controller
	 * @throws SQLException
	 */
	void deleteDomainController(DomainController domainController) throws SQLException;

	/**
	 * @return list of all domain controllers from the DB
	 */
	List<DomainController> getAllDomainControllers();

	/**
	 * return domain controller by it's id from the DB
	 * @param id domain controller id
	 * @return domain controller
	 * @throws DisEntityNotFoundException
	 */
	DomainController getDomainController(long id) throws DisEntityNotFoundException;

//Installation file
	/**
	 * save the installation file into the DB
	 * @param installationFile file to save in the DB
	 * @return new file id
	 * @throws SQLException
	 */
	long insertInstallationFile(InstallationFile installationFile) throws SQLException;

	/**
	 * save the installation file: means UPDATE installation file in th DB
	 * @param installationFile file to save
	 * @throws SQLException
	 */
	void saveInstallationFile(InstallationFile installationFile) throws SQLException;

	/**
	 * delete the installation file from the DB
	 * @param installationFile installation file to delete
	 * @throws SQLException
	 */
	void deleteInstallationFile(InstallationFile installationFile) throws SQLException;

	/**
	 * get installation file by it's name
	 * @param file file name
	 * @return found file
	 * @throws DisEntityNotFoundException
	 */
	InstallationFile getInstallationFileByPath(String file) throws DisEntityNotFoundException;

	/**
	 * @return list of all installation files
	 */
	List<InstallationFile> getAllInstallationFile();

//MF file
	/**
	 * save the MF file into the DB
	 * @param installationFile mf file to save
	 * @return if of the new saved file
	 * @throws SQLException
	 */
	long insertMfInstallationFile(MfInstallationFile installationFile) throws SQLException;

	/**
	 * save the installation file: means UPDATE installation file in th DB
	 * @param installationFile file to save
	 * @throws SQLException
	 */
	void saveMfInstallationFile(MfInstallationFile installationFile) throws SQLException;

	/**
	 * delete the installation file from the DB
	 * @param installationFile mf file to delete
	 * @throws SQLException
	 */
	void deleteMfInstallationFile(MfInstallationFile installationFile) throws SQLException;

	/**
	 * @return list of all MF files
	 */
	List<MfInstallationFile> getAllMfInstallationFile();

	/**
	 * get MF file by it's name
	 * @param file file name
	 * @return found file
	 * @throws DisEntityNotFoundException
	 */
	MfInstallationFile getMfInstallationFileByPath(String file) throws DisEntityNotFoundException;

	//usr log

	/**
	 * @return list of all use log entries
	 */
	List<UserLog> getAllUserLog();

	/**
	 * get the user log view
	 * @param offset
	 * @param rowsOnPage
	 * @param filtersConditions
	 * @param sqlOrderByColumn
	 * @param isAdmin
	 * @param user
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getUserLogView(int offset, int rowsOnPage, String filtersConditions, String sqlOrderByColumn, boolean isAdmin, String user)
			throws UnsupportedEncodingException;

	/**
	 * delete old user logs (by dates)
	 * @param maxRecordCount qty of the newest log records to keep.
	 * @throws SQLException
	 */
	void deleteOldUserLogs(int maxRecordCount) throws SQLException;

	/**
	 * get true or false if the old user logs should be deleted or not
	 * @param maxRecordCount qty of the newest log records to keep
	 * @return true if old user logs exist or false if not
	 * @throws SQLException
	 */
	boolean needDeleteOldUserLogs(int maxRecordCount) throws SQLException;

	/**
	 * get list of all tags
	 * @return list of tags
	 */
	List<Tag> getAllTags();

	/**
	 * insert tag into the DB
	 * @param tag tag to save
	 * @return id of the new tag
	 * @throws SQLException
	 */
	long insertTag(Tag tag) throws SQLException;

	/**
	 * add the tag to a host
	 * @param siteId id of the site
	 * @param hostId id of the host
	 * @param tagId id of the tag to add
	 * @throws SQLException
	 */
	void addTagToHost(long siteId, long hostId, long tagId) throws SQLException;

	/**
	 * get the sites list, selected by the isAdmin filter
	 * @param isAdmin - to get all the sites, not only those of the user
	 * @param user - user name
	 * @return result of selection
	 */
	JsonObject getSitesList(boolean isAdmin, String user);

	/**
	 * get the sites ids list, selected by the isAdmin filter
	 * @param isAdmin - to get all the sites, not only those of the user
	 * @param user - user name
	 * @return result of selection
	 */
	List<Long> getSitesIdsList(boolean isAdmin, String user);

	/**
	 * get information about  the selected site
	 * @param siteName site name
	 * @return json about the selected site
	 */
	JsonObject getSelectedSiteInfo(String siteName);

	/**
	 * get the json view of versions on the site
	 * @param orderOptions field to order
	 * @param siteId filter by the site id
	 * @param filterOptions search field
	 * @return returns json views with the version info
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getVersionsOnSiteView(long siteId, String filterOptions, String orderOptions) throws UnsupportedEncodingException;

	/**
	 * get json view of the version, that are currently installing on the site
	 * @param siteName site name
	 * @param hostIDs hosts ids to look into
	 * @param odataFilterOptions filter options
	 * @return json array with all neccessary parameters
	 */
	JsonObject getVersionsForInstallationOnSite(String siteName, List<Long> hostIDs, String odataFilterOptions);

	/**
	 * returns the results for the query about the view for all manage fixes setups json object
	 * @return json object with information about all mf setups
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getMfSetupsView() throws UnsupportedEncodingException;

	/**
	 * gets the json for all the hosts that are avaliable for invalidation
	 * @param operationId operation id
	 * @return json with information about the hosts available for invalidation
	 */
	JsonObject getHostsForInvalidationView(String operationId);

	/**
	 * gets information about all servers on site
	 * @param targetSiteName site name
	 * @param targetVersionID target version id
	 * @return json object containing full info about the site and it's servers
	 */
	JsonObject getSourceConfigVersionsView(String targetSiteName, long targetVersionID);

	/**
	 * get information from the DB for each host
	 * @param hostIDs ids of the specified hosts
	 * @param targetVersionID target version id
	 * @return returns json data set of the hosts
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getSourceConfigVersionsView(List<Long> hostIDs, long targetVersionID) throws UnsupportedEncodingException;

	/**
	 * returns the json of the problems on the site
	 * with the filters and sort (filters, orderBy)
	 *
	 * @param hotfix - hotfix
	 * @param revision revision
	 * @param offset of search
	 * @param operationId of concrete operation
	 * @param version version
	 * @param filters filters
	 * @param rowsOnPage - limit results
	 * @return returns the generated json
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getProblemHostsOnSiteView(int offset, int rowsOnPage, String operationId, String version, String hotfix, String revision, String filters, String orderBy)
			throws UnsupportedEncodingException;

	/**
	 * get json info about the progress of the operation each host
	 * sort, filtered
	 * @param revision revision
	 * @param filters filter
	 * @param hotfix hotfix
	 * @param version version
	 * @param operationId operation id
	 * @param offset
	 * @param rowsOnPage amount od elems
	 * @return json object view
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getOperationProgressByHostView(int offset, int rowsOnPage, String operationId, String version, String hotfix, String revision,
											  String filters, String orderBy) throws UnsupportedEncodingException;

	/**
	 *
	 * @param offset
	 * @param rowsOnPage
	 * @param siteId
	 * @param versionId
	 * @param filters
	 * @param orderBy
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getProblemHostsReportView(int offset, int rowsOnPage, long siteId,
										 long versionId, String filters, String orderBy) throws UnsupportedEncodingException;

	/**
	 * @param offset
	 * @param rowsOnPage
	 * @param operationId
	 * @param filters
	 * @param orderBy
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getRepairVersionStagesView(int offset, int rowsOnPage,
										  String operationId, String filters, String orderBy) throws UnsupportedEncodingException;

	/**
	 * get json object of the view of the generate_approve
	 * @param siteName of site
	 * @return json object
	 */
	JsonObject getSiteGenerationStagesView(String siteName);

	/**
	 * get the site validation log view
	 * @param creationRequestId creation request id, used when id is 0
	 * @param id site id
	 * @return
	 */
	public JsonObject getSiteValidationLogView(String creationRequestId, long id);

	/**
	 * get the view of site deploy stages
	 * @param siteName
	 * @return
	 */
	public JsonObject getSiteDeployStagesView(String siteName);

	/***************************************** SITES SETTINGS GUI******************************************/
	/** controller get methods */

	/**
	 * @param filters
	 * @param orderBy
	 * @param isAdmin
	 * @param user
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public JsonObject getSitesConfigView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException;

	/**
	 * offset and rowsOnPage are boxed Integer and may be passed as null; siteId is a primitive long and
	 * may not.
	 */
	public JsonObject getHostsMappingView(long siteId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

	public JsonObject getAliasesForHostView(long siteId, long hostId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

	public JsonObject getAliasesView(long siteId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

	public JsonObject getAliasesReportView(long siteId, String filters, String orderBy, Integer offset, Integer rowsOnPage) throws UnsupportedEncodingException;

	public JsonArray getUncStorages(long siteId) throws UnsupportedEncodingException;

	public JsonObject getStoragesReportView(long currentSiteId, String orderBy, boolean checkPath) throws UnsupportedEncodingException;

	public JsonObject getNonUncMappingView(long siteId, String filters, String orderBy, boolean DEBUG_NON_UNC_MAPPING) throws UnsupportedEncodingException;

	public JsonObject getTransferSessionsMappingView(long siteId, String filters, String orderBy, boolean DEBUG_NON_UNC_MAPPING) throws UnsupportedEncodingException;

	public JsonObject getOtherMappingView(long siteId, String filters, String orderBy, boolean DEBUG_OTHER_MAPPING) throws UnsupportedEncodingException;

	/**
	 * All other parameters are passed as Strings; only offset and rowsOnPage are int.
	 */
	public JsonObject getAuditView(int offset, int rowsOnPage, String filters, String orderBy, String version, String hotfix, String revision, String site)
			throws UnsupportedEncodingException;

	public JsonObject getRepositoryView(String filters, String orderBy) throws UnsupportedEncodingException;

	public JsonObject getServiceOnHostsView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException;

	/**
	 * versionIds adds columns per version; offset and rowsOnPage page the result.
	 */
	public JsonObject getHostsConfigView(long siteId, String filters, String orderBy, int offset, int rowsOnPage, List<Long> versionIds)
			throws UnsupportedEncodingException;

	public JsonObject getHostOperationsView(long hostId, String filters, String orderBy) throws UnsupportedEncodingException;

	public JsonObject getVersions2Show(long siteId) throws UnsupportedEncodingException;

	public JsonObject getTagView(String filters, String orderBy) throws UnsupportedEncodingException;

	public JsonObject getUserView(String filters, String orderBy) throws UnsupportedEncodingException;

	public JsonObject getUserDomainsView() throws UnsupportedEncodingException;

	public JsonObject getSiteView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException;

	/**
	 * Returns a JsonArray. Unlike the view methods around it, it declares no checked exception.
	 */
	public JsonArray getSiteListWithActiveVersion(boolean isAdmin, String user);

	/** getting buttons click action statuses */

	public JsonObject getApproveStatusButtonForSite(long siteId);

	public JsonObject checkDsnTagOnSite(long siteId);

	public JsonObject getLicensingView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException;

	/****************************************** Operation On Host DB records Methods **************************************/

	public void createOperationOnHostRecord(String operationId, String site, String host, long hostId, String version, String hotfix,
											String revision, VersionStatus versionStatus);

	public void ignoreHostInOperation(String siteName, String hostName, String version, String hotfix, String revision);

	public void setVersionStatusForHostOnly(long siteId, long hostId, VersionInfo versionInfo);

	public void setVersionStatus(long siteId, long hostId, VersionInfo versionInfo);

	/**
	 * The overloads differ in arity: this one has no stage, the next adds one, and the third
	 * takes only the site, host and log level.
	 */
	public void closeOperationOnHostRecord(String operationId, String site, String host, String version,
										   String hotfix, String revision, VersionStatus status, LogLevel level);

	public void closeOperationOnHostRecord(String operationId, String site, String host, String version,
										   String hotfix, String revision, VersionStatus status, LogLevel level, String stage);

	public void closeOperationOnHostRecord(String site, String host, LogLevel level);

	/**
	 * Takes the operation id and the name of the current host.
	 */
	public void setAllreadyScannedHostsAsFailedForNewVersion(String operationId, String currentHost);

	public void setAllreadyScannedHostsAsFailedForNewMf(String operationId, String currentHost);

	public void setNotFoundVersionsAsFailedForHost(String operationId, String currentHost);

	public void resetInstalledVersions(long siteId);

	/**
	 * checkDateForHostOp and checkDateForServerOp are both long, so their order is not checked by the compiler.
	 */
	public List<String> checkStuckOperationsOnHosts(long checkDateForHostOp, long checkDateForServerOp);

	/**
	 * Takes a siteId and a checkDate, both long, and answers with a boolean.
	 */
	public boolean checkIfScanningIsHanging(long siteId, long checkDate);

	/**
	 * The two overloads differ only in the third parameter, String or VersionInfo. A call passing
	 * a bare null there is ambiguous and does not compile, so cast it.
	 */
	public Date getLastModifiedDate(String operationId, String site, String host);

	public Date getLastModifiedDate(String siteName, String hostName, VersionInfo vi);
	
	/**
	 * Declares SQLException, while neither getLastModifiedDate overload declares a checked
	 * exception.
	 */
	public void updateLastModifiedDate(String siteName, String hostName, String version, String hotfix, String revision) throws SQLException;

	/****************************************** loadHost methods **************************************/

	public Host loadHostByNameWithoutSite(String agentHostCanonicalName);

	/**
	 * Unlike the one-argument overload, this one works on the given Statement and declares
	 * SQLException and ParseException.
	 */
	public Host loadHostByNameWithoutSite(String agentHostCanonicalName, Statement s) throws SQLException, ParseException;

	/****************************************** agentOperations methods **************************************/


	public boolean setProgressAndStageNameForOperation(String siteName,
													   String hostName, String version, String hotfix, String revision, int progress,
													   String stageName);

	/**
	 * Takes the same arguments as the seven-argument overload, plus isServerOperation.
	 */
	public boolean setProgressAndStageNameForOperation(String siteName,
													   String hostName, String version, String hotfix, String revision, int progress, String stageName, boolean isServerOperation);

	/**
	 * Takes siteId before hostId, as addTagToHost and createHostTagRelation do.
	 * All are long, so a swapped call still compiles.
	 */
	public void insertSiteHostRelation(long siteId, long hostId, long installationDelayId);

	public void updateSiteHostRelation(long siteId, long hostId, long installationDelayId);

	public void deleteHostFromSite(long siteId, long hostId);

    public void deleteHostFromSiteInstantly(long siteId, long hostId);

    /**
     * Returns a primitive long, so a missing host cannot come back as null.
     */
    public long getHostIdByName(String hostName);

	public JsonObject getGuiConfig(String name);

	public String getLastOperationIdForVersion(long siteId, String version, String hotfix, String revision);

	public void saveVersionConsistencyReport(String siteName, String hostName, VersionInfo versionInfo,
											 VersionConsistencyReport report);

	public boolean areThereOperationsInProgress(String siteName);

	public boolean versionOperationsInProgress(String siteName, String version, String hotfix, String revision);

	/**
	 * All four inputs and the result are Strings.
	 */
	public String serverWorkInProgressForHost(String siteName, String version, String hotfix, String revision);
	
	/**
	 * Reports the outcome as a boolean and declares no checked exception.
	 */
	public boolean abortServerWork(String siteName, String version, String hotfix, String revision);

	public boolean isVersionOperationCompletedSuccessfully(String operationId);

	public boolean areThereOtherActivateVersionOperations(long siteId);

	public boolean approveSiteConfiguration(long siteId);

	public void updateAllHostsInProgressAsFailed(long siteId);

	public List<Host> getHostsWithoutApprove(Site site, Class<? extends HostChild>... childrenType);

	public void invalidateHostForVersionOperation(String operationId, String hostName, String version, String hotfix, String revision);

	public void failHostInOperation(String operationId, String hostName);

	public List<Host> getUniqueHost(Site site);

	//hostChilds
	public List<Host> getSiteHosts(Site site, boolean includeDeleted, Class<? extends HostChild>... childrenType);

	public void repairInstalledVersions(long siteId, VersionInfo version, List<String> hostNames);

	public void updateActiveVersionOperationId(Site site, VersionInfo vi, String oldOperationId, String newOperationId);

	public String findSiteForHost(String hostName);

	/**
	 * Keyed by siteId. decreaseScanningHostCounter returns an int for the same siteId.
	 */
	public void setCounterForScanningHosts(long siteId, int hostQty);

	public int decreaseScanningHostCounter(long siteId);

	/**
	 * Returns a map from String to sets of String, not a count.
	 */
	public Map<String, Set<String>> setScanningHostsAsFailed(long siteId);

	public VersionStatus getCyvivioTargetVersionStatus(String operationId);

	public boolean isHostWithNameServerTagAbsent(long siteId);

	public String getInitialOperationName(long siteId, VersionInfo vi);

	// License

	public void updateHardwareKey(String host, String hostHardwareKey);

	/**
	 * The host is given by hostName, a String, although most methods take host ids as long.
	 */
	public void saveHostLicenseKeys(String hostName, String hwKey, String serverLicenseKey, String oneCutLicenseKey, String webServiceLicenseKey,
									String dispatchLicenseKey, String clientLicenseKey, boolean isValid);

	/**
	 * This counter is keyed by a String, not by a site id as the scanning counter is.
	 */
	public void setCounterForLicensingHosts(String siteName, int hostQty);

	public int decreaseLicensingHostCounter(String siteName);

	/**
	 * The refresh flag is set and read per siteName. getRefreshLicenseLastModified returns its
	 * time as a long.
	 */
	public void setRefreshLicenseInProgress(String siteName, boolean isProgress);

	public boolean getRefreshLicenseInProgress(String siteName);

	public long getRefreshLicenseLastModified(String siteName);

	public String getCreator(long hostId);

	public String getOwner(long siteId);

	public boolean isSiteRunning(long id);

	// Site Details Methods

	public void updateCyvivioServiceStatus(long siteId, long hostId, String status);

	public void updateNameServiceStatus(long siteId, long hostId, String status);

	public void updateCredentialStatus(long siteId, long hostId, String status);

	public void updateOsStatus(long siteId, long hostId, String os, String status);

	/**
	 * The disk sizes are boxed Long, so null can be passed for them.
	 */
	public void updateDiskStatus(long siteId, long hostId, Long freeSpace, Long diskSize, String status);

	public HostDetails getHostDetails(long siteId, long hostId);

	/**
	 * Five positional booleans: swapping two still compiles, so keep the order credential, OS, disk,
	 * Cyvivio, name server.
	 */
	public void setCheckingStatuses(long siteId, long hostId, boolean credentials, boolean os,
									boolean diskSize, boolean cyvivioService, boolean nameService);

	public void createHostCyvivioServicesStatusRecord(long siteId, long hostId);

	/**
	 * Takes the old and new site names as Strings, not site ids.
	 */
	public void updateHostOperationsAndLogs(String oldSiteName, String newSiteName);

	public List<Long> checkHostDetailStuckIds(long checkDate);

	public void clearHostDetailStuckChecking(long checkDate);

	public boolean setDisUserChangedStatus(long changedUserId);

	/**
	 * Lock, unlock and test are separate calls, and the lock returns nothing. So
	 * isSetupRepositoryLocked followed by lockSetupRepository is two steps, not one atomic
	 * test-and-set.
	 */
	public void lockSetupRepository();

	public void unlockSetupRepository();

	public boolean isSetupRepositoryLocked();


	/**
	 * Declares no checked exception, unlike the Statement overload.
	 */
	public VersionInfo loadSiteActiveVersion(long siteId);

	/**
	 * Unlike the one-argument overload, this one works on the given Statement and declares
	 * SQLException.
	 */
	public VersionInfo loadSiteActiveVersion(long siteId, Statement s) throws SQLException;

	// Site generation log

	/**
	 * clean the generation in the DB for a site
	 * @param siteId the id of the site
	 */
	public void cleanGenerationLog(long siteId);

	/**
	 * instert the recors into the site
	 * @param siteId id of the site
	 * @param stageName name of the stage
	 * @return new record id
	 */
	public long openGenerationLogRecord(long siteId, String stageName);

	/**
	 * update the progress status for the current operation
	 * @param recordId record id
	 * @param progress progress - value
	 */
	public void updateGenerationLogRecordProgress(long recordId, int progress);

	/**
	 * close the operation record in the DB
	 * @param recordId id of the record
	 * @param status operation status
	 * @param comment comment
	 */
	public void closeGenerationLogRecord(long recordId, String status, String comment);

	//Selected Site

	/* ========== SELECTED SITE MAIN VIEW =========== */
	public JsonObject getSelectedSiteConfig(String creationRequestId, long id);

	/* ========== AN ALIASES MAPPING =========== */
	public void saveAliases(long siteId, Set<Alias> aliases) throws SQLException;

	public void removeAllAliases(long siteId) throws SQLException;

	/**
	 * siteId and hostId come first and the list of alias ids last. removeAliasesFromHost takes
	 * the same order.
	 */
	public void addAliasesToHost(long siteId, long hostId, List<Long> aliasIds) throws SQLException;

	public void removeAliasesFromHost(long siteId, long hostId, List<Long> aliasIds) throws SQLException;

	public void unmapAliases(long siteId, List<Long> aliasIds) throws SQLException;

	/* ========== AN UNC STORAGES MAPPING =========== */
	public void saveUncStorages(long siteId, List<Map<String, Object>> uncStorages) throws SQLException;

	public void resetUncStorages(long siteId) throws SQLException;

	/**
	 * Each changed storage that the mapping does not ignore comes back as a map from String to String.
	 */
	public List<Map<String, String>> getChangedUncStorages(long siteId) throws SQLException;

	/* ========== A NONUNC STORAGES MAPPING =========== */

	public void saveNonUncStorages(long siteId, List<NonUncStorage> nonUncStorages) throws SQLException;

	public void resetNonUncStorages(long siteId) throws SQLException;

	/* ========== TRANSFER SESSIONS MAPPING =========== */

	public void saveTransferSessions(long siteId, List<TransferSession> transferSessions) throws SQLException;

	/**
	 * Unlike the other reset methods, declares no SQLException.
	 */
	public void resetTransferSessions(long siteId);

	/* ========== OTHER MAPPING SRC =========== */

	public void saveOtherMappingSrcs(long siteId, List<OtherMappingSrc> otherMappingSrcs) throws SQLException;

	public void resetOtherMappingSrcs(long siteId) throws SQLException;

	/* ========== Validation Log =========== */
	// Site validation log

	/**
	 * clean the validation log for the site
	 * @param siteId site id
	 */
	public void cleanValidationLog(long siteId);

	/**
	 * open new validation log rcord for site
	 * @param siteId - site id
	 * @param stageName stage name
	 * @return updated id
	 */
	public long openValidationLogRecord(long siteId, String stageName);

	/**
	 * close the validation log record
	 * @param recordId id of operation record
	 * @param status status code
	 * @param comment comment
	 */
	public void closeValidationLogRecord(long recordId, String status, String comment);

	/**
	 * invalidate the site generation status
	 * @param siteId site id
	 */
	public void invalidateSiteGenerationStatus(long siteId);

	/* ========== DEPLOYMENT LOG ========== */
	/**
	 * clean the deploy log for site
	 * @param siteId id of the site
	 */
	public void cleanDeployLog(long siteId);

	/**
	 * open the record for deply log
	 * @param siteId id of the site
	 * @param stageName stage name
	 * @return id of the updated record
	 */
	public long openDeployLogRecord(long siteId, String stageName);

	/**
	 * close the deploy log record
	 *
	 * @param recordId id of the record
	 * @param status status of the operation
	 * @param comment comment
	 */
	public void closeDeployLogRecord(long recordId, String status, String comment);

	// a getters

	public Set<Alias> getAllAliases(long siteId) throws SQLException;

	/**
	 * Returns a Set, so UncStorage entries that are equal under equals appear once. The other
	 * storage getters return Lists.
	 */
	public Set<UncStorage> getAllUncStorages(long siteId) throws SQLException;

	public List<NonUncStorage> getAllNonUncStorages(long siteId) throws SQLException;

	public List<TransferSession> getAllTransferSessions(long siteId) throws SQLException;

	public List<OtherMappingSrc> getAllOtherMappingSrcs(long siteId) throws SQLException;

	public JsonObject getAliasesMappingInfo(long siteId) throws SQLException;

	public JsonObject getHostsMappingInfo(long siteId) throws SQLException;

	/**
	 * Each wizard getter reads by siteId; only this one returns a VersionInfo, the others return
	 * booleans.
	 */
	public VersionInfo getWizardVersionForInstallation(long siteId);

	public boolean getWizardUnpackJava(long siteId);

	public boolean getWizardIsActivate(long siteId);

	public boolean getIsStartCyvivioSiteOnDeployment(long siteId);

	/**
	 * Four positional booleans follow install_version_id: activate, start_cyvivio_site_on_deployment,
	 * unpack_java, convert_collation. A swap still compiles.
	 */
	public void saveWizardSiteAdditionalOptions(long siteId, long install_version_id, boolean activate, boolean start_cyvivio_site_on_deployment,
												boolean unpack_java, boolean convert_collation, String target_db_collation, String connection_mode, long db_cleanup_flags);

	public String getConnectionString();

	public void saveDsnName(long siteId, String dsnName);

	public void saveDisWizardTempDbName(long siteId, String tempDbName);

	public void cleanDisWizardTempDbName(long siteId);

	public void updateRestartedVersionInstallationHostsStatus(String siteName, List<String> hosts, String version,
															  String hotfix, String revision);

	/**
	 * The site is given by siteName, a String, not by a long id as in most site methods.
	 */
	public void discardSiteConfiguration(String siteName);

	public JsonObject getInstallVersionDelayView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException;

	public void createInstallVersionDelayGroup(long siteId, String name, long installationDelay);

	/**
	 * Unlike createInstallVersionDelayGroup, returns an id and declares SQLException.
	 */
	public long createOrGetInstallVersionDelayGroup(long siteId, String name, long installationDelay) throws SQLException;

	/**
	 * Three of the four parameters are long, so a swapped call still compiles.
	 */
	public void updateInstallVersionDelayGroup(long siteId, long groupId, String name, long installationDelay);

	public void deleteInstallVersionDelayGroup(long siteId, long groupId);

	/**
	 * Returns the id as a primitive long; getInstallationDelayGroup returns a String.
	 */
	public long getDefaultVersionInstallationDelayId(long siteId);

	public String getInstallationDelayGroup(long id);

	public List<Map<String, String>> hostMangedByDisReport();


	public void clearUserUpdatedStatus(long siteId);

	public void updateIgnoreMapping(DisEntity object) throws SQLException;

	public long getCleanupSiteDbFlags(long siteId);

	public void debugSql(String sql) throws SQLException;


	public String validateMapping(long siteId);

	/**
	 * Reports the outcome as a boolean instead of by exception.
	 */
	public boolean backupDisDb(String backupPath);
	
	/**
	 * The copy config is loaded as a plain String per site id; saveCopyConfig stores the same form.
	 */
	public String loadCopyConfig(long id);

	public void saveCopyConfig(long id, String rules);

	public List<DelayGroup> loadSiteDelayGroup(long siteId);


	/**
	 * Accepts any Collection of ManualFix. loadMFsForHost returns a List and takes a whole Host
	 * rather than an id.
	 */
	public void saveMFsonHost(long hostId, Collection<ManualFix> manualFixes) throws SQLException;

	public List<ManualFix> loadMFsForHost(Host host);

	/**
	 * Declares SQLException. All versions are passed at once as a List.
	 */
	public void createVersionHostRelation(long hostId, List<VersionInfo> versions) throws SQLException;
}
