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
	 * @param clazz requested entity class
	 * @return list of entities
	 */
	<T extends DisEntity> List<T> getAll(Class<T> clazz);

	/**
	 * get the list of all entities of the requested entity class
	 * using saved connection
	 * @param aClass - class of objects to read
	 * @param outList - place for entities to save
	 * @param statement - connection
	 * @param <T> - type of the return list
	 * @return entities list
	 */
	<T extends DisEntity> List<T> getAll(Class<T> aClass, List<T> outList, Statement statement) throws SQLException, ParseException;

	/**
	 * get list of all working hosts (not deleted and marked as working)
	 * @return list of hosts
	 */
	List<Host> readAllWorkingHosts();

	//children
	/**
	 * return all the not-delete children of the parent entity
	 * @param parent parent entity
	 * @param clazz requested class of the children
	 * @return list of child entitys
	 */
	<T> List<T> getAllChildrenForParent(DisEntity parent, Class<T> clazz);

	/**
	 * get list of the children of the parent entity,
	 * using saved connection
	 * @param parent - parent entity
	 * @param childType - children entities class
	 * @param statement - connection
	 * @param outList - place for entities to save
	 * @return children entities list
	 * @param <T> - class of the child entities
	 */
	<T> List<T> getAllChildrenForParent(DisEntity parent, Class<T> childType, Statement statement, List<T> outList) throws SQLException, ParseException;

	/**
	 * get list of all hosts ids for operation with the version.
	 * @param sqlWhere data selection on the condition
	 * @return list of hosts
	 */
	List<Long> getHostsForOperation(String sqlWhere);

	/**
	 * {@link #saveVersionAgentMessage}
	 * @see #saveVersionAgentMessage
	 * @param versionName
	 * @return return message for repair with version
	 */
	String getVersionRepairAgentMessage(String versionName);

	/**
	 * save the version repair agent message
	 * @param messageToSave - message need to save
	 */
	void saveVersionRepairAgentMessage(String messageToSave);

	/**
	 * save the agent message for a version operation
	 * @param siteId - id of the site
	 * @param siteName - name of the site
	 * @param hostName - name of the host
	 * @param operationsId - id of the operation
	 * @param message - message to save
	 */
	void saveVersionAgentMessage(long siteId, String siteName, String hostName, String operationsId, String message);

	/**
	 * returns the version operation status on site
	 * @param siteName site name
	 * @param versionName version name
	 * @return map of used versions
	 */
	Map<String, VersionStatus> getVersionOperationStatus(String siteName, String versionName);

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
	 * @param statement - connection
	 * @return entity
	 * @param <T> - class of the entity
	 */
	<T> T getById(DisEntity entity, Statement statement) throws SQLException, ParseException;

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
	 * @param statement - the connection
	 * @return entity by the name
	 * @param <T> - class of the entity
	 */
	<T> T getByName(DisEntity entity, Statement statement) throws SQLException, ParseException;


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
	 * @param name user name
	 */
	void insertSiteUserRelationship(String name);

	/**
	 * insert the delay from the site version to the site
	 * @param longId id of the site
	 */
	void insertSiteVersionDefaultInstallDelayGroup(long longId);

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
	 * @param siteName site name
	 * @param siteId site id
	 * @param versionName version name
	 * @param operation operation name
	 * @param userName user name
	 */
	void setActiveVersionOnSite(String siteName, long siteId, String versionName, String operation, String userName);

	/**
	 * get the quantity of the active version for a site
	 * @param siteName name of the site
	 * @return qty of active versions
	 */
	int getActiveVersionsQty(String siteName);

	/**
	 * remove the relationship between site and version
	 * @param siteId site id
	 * @param version version info
	 * @throws SQLException
	 */
	void removeSiteVersionRelation(long siteId, VersionInfo version) throws SQLException;

	/**
	 * create relationship between a host and a tag
	 * @param hostId host id
	 * @param siteId site id
	 * @param type tag type
	 * @throws SQLException
	 */
	void createHostTagRelation(long hostId, long siteId, Tag type) throws SQLException;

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
	 * @param key key of setting
	 * @return setting value
	 * @throws SQLException
	 */
	Setting findSettingByName(String key) throws SQLException;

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
	 * @param name file name
	 * @return found file
	 * @throws DisEntityNotFoundException
	 */
	InstallationFile getInstallationFileByPath(String name) throws DisEntityNotFoundException;

	/**
	 * @return list of all installation files
	 */
	List<InstallationFile> getAllInstallationFile();

//MF file
	/**
	 * save the MF file into the DB
	 * @param mfInstallationFile mf file to save
	 * @return if of the new saved file
	 * @throws SQLException
	 */
	long insertMfInstallationFile(MfInstallationFile mfInstallationFile) throws SQLException;

	/**
	 * save the installation file: means UPDATE installation file in th DB
	 * @param mfInstallationFile file to save
	 * @throws SQLException
	 */
	void saveMfInstallationFile(MfInstallationFile mfInstallationFile) throws SQLException;

	/**
	 * delete the installation file from the DB
	 * @param mfInstallationFile mf file to delete
	 * @throws SQLException
	 */
	void deleteMfInstallationFile(MfInstallationFile mfInstallationFile) throws SQLException;

	/**
	 * @return list of all MF files
	 */
	List<MfInstallationFile> getAllMfInstallationFile();

	/**
	 * get MF file by it's name
	 * @param name file name
	 * @return found file
	 * @throws DisEntityNotFoundException
	 */
	MfInstallationFile getMfInstallationFileByPath(String name) throws DisEntityNotFoundException;

	//usr log

	/**
	 * @return list of all use log entries
	 */
	List<UserLog> getAllUserLog();

	/**
	 * get the user log view
	 * @param page
	 * @param limit
	 * @param search
	 * @param order
	 * @param ammount
	 * @param param
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getUserLogView(int page, int limit, String search, String order, boolean ammount, String param)
			throws UnsupportedEncodingException;

	/**
	 * delete old user logs (by dates)
	 * @param days qty of the days to store the logs for.
	 * @throws SQLException
	 */
	void deleteOldUserLogs(int days) throws SQLException;

	/**
	 * get true or false if the old user logs should be deleted or not
	 * @param days qty of the days to store the logs for
	 * @return true if old user logs exist or false if not
	 * @throws SQLException
	 */
	boolean needDeleteOldUserLogs(int days) throws SQLException;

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
	 * @param hostId id of the host
	 * @param siteId if of the site
	 * @param tagId id of the tag to add
	 * @throws SQLException
	 */
	void addTagToHost(long hostId, long siteId, long tagId) throws SQLException;

	/**
	 * get the sites list, selected by the onlyActive filter
	 * @param onlyActive - to get only the active sites
	 * @param userName - user name
	 * @return result of selection
	 */
	JsonObject getSitesList(boolean onlyActive, String userName);

	/**
	 * get the sites ids list, selected by the onlyActive filter
	 * @param onlyActive - to get only the active sites
	 * @param userName - user name
	 * @return result of selection
	 */
	List<Long> getSitesIdsList(boolean onlyActive, String userName);

	/**
	 * get information about  the selected site
	 * @param siteName site name
	 * @return json about the selected site
	 */
	JsonObject getSelectedSiteInfo(String siteName);

	/**
	 * get the json view of versions on the site
	 * @param order field to order
	 * @param siteIds filter by the site ids
	 * @param search search field
	 * @return returns json views with the version info
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getVersionsOnSiteView(long siteIds, String search, String order) throws UnsupportedEncodingException;

	/**
	 * get json view of the version, that are currently installing on the site
	 * @param siteName site name
	 * @param selectedHostIds hosts ids to look into
	 * @param versionName version name
	 * @return json array with all neccessary parameters
	 */
	JsonObject getVersionsForInstallationOnSite(String siteName, List<Long> selectedHostIds, String versionName);

	/**
	 * returns the results for the query about the view for all manage fixes setups json object
	 * @return json object with information about all mf setups
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getMfSetupsView() throws UnsupportedEncodingException;

	/**
	 * gets the json for all the hosts that are avaliable for invalidation
	 * @param userName user name
	 * @return json with information about the hosts available for invalidation
	 */
	JsonObject getHostsForInvalidationView(String userName);

	/**
	 * gets information about all servers on site
	 * @param siteName site name
	 * @param siteId site id
	 * @return json object containing full info about the site and it's servers
	 */
	JsonObject getSourceConfigVersionsView(String siteName, long siteId);

	/**
	 * get information from the DB for each host
	 * @param selectedHostIds ids of the specified hosts
	 * @param siteId site id
	 * @return returns json data set of the hosts
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getSourceConfigVersionsView(List<Long> selectedHostIds, long siteId) throws UnsupportedEncodingException;

	/**
	 * returns the json of the problems on the site
	 * with the filters and sort (search, order, infoVersionId)
	 *
	 * @param order - sort field
	 * @param search field
	 * @param offset of search
	 * @param siteId of concrete site
	 * @param hostId of concrete host
	 * @param infoVersionId versionId to set as active
	 * @param limit - limit results
	 * @return returns the generated json
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getProblemHostsOnSiteView(int offset, int limit, String siteId, String hostId, String order, String search, String infoVersionId, String downgrade)
			throws UnsupportedEncodingException;

	/**
	 * get json info about the progress of the operation each host
	 * sort, filtered, fetch
	 * @param infoHostId id of the info host
	 * @param fetch other sort param
	 * @param search filter
	 * @param order some other filt/sort param
	 * @param param sort field
	 * @param ammount amount od elems
	 * @param offset
	 * @return json object view
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getOperationProgressByHostView(int ammount, int offset, String param, String order, String search, String infoHostId,
											  String fetch, String siteId) throws UnsupportedEncodingException;

	/**
	 *
	 * @param page
	 * @param ammount
	 * @param siteId
	 * @param versionStageId
	 * @param order
	 * @param filter
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getProblemHostsReportView(int page, int ammount, long siteId,
										 long versionStageId, String order, String filter) throws UnsupportedEncodingException;

	/**
	 * @param page
	 * @param ammount
	 * @param filter
	 * @param order
	 * @param amount
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	JsonObject getRepairVersionStagesView(int page, int ammount,
										  String filter, String order, String amount) throws UnsupportedEncodingException;

	/**
	 * get json object of the view of the generate_approve
	 * @param username of user
	 * @return json object
	 */
	JsonObject getSiteGenerationStagesView(String username);

	/**
	 * get the site validation log view
	 * @param order order field
	 * @param siteId site id
	 * @return
	 */
	public JsonObject getSiteValidationLogView(String order, long siteId);

	/**
	 * get the view of site deploy stages
	 * @param userName
	 * @return
	 */
	public JsonObject getSiteDeployStagesView(String userName);

	/***************************************** SITES SETTINGS GUI******************************************/
	/** controller get methods */

	/**
	 * @param userName
	 * @param search
	 * @param filtered
	 * @param siteId
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public JsonObject getSitesConfigView(String userName, String search, boolean filtered, String siteId) throws UnsupportedEncodingException;

	/**
	 * page and amount are boxed Integer and may be passed as null; siteId is a primitive long and
	 * may not.
	 */
	public JsonObject getHostsMappingView(long siteId, String search, String order, Integer page, Integer amount) throws UnsupportedEncodingException;

	public JsonObject getAliasesForHostView(long hostId, long siteId, String search, String order, Integer page, Integer amount) throws UnsupportedEncodingException;

	public JsonObject getAliasesView(long siteId, String search, String order, Integer page, Integer amount) throws UnsupportedEncodingException;

	public JsonObject getAliasesReportView(long siteId, String search, String order, Integer page, Integer amount) throws UnsupportedEncodingException;

	public JsonArray getUncStorages(long siteId) throws UnsupportedEncodingException;

	public JsonObject getStoragesReportView(long siteId, String search, boolean filtered) throws UnsupportedEncodingException;

	public JsonObject getNonUncMappingView(long siteId, String search, String order, boolean filtered) throws UnsupportedEncodingException;

	public JsonObject getTransferSessionsMappingView(long siteId, String search, String order, boolean filtered) throws UnsupportedEncodingException;

	public JsonObject getOtherMappingView(long siteId, String search, String order, boolean filtered) throws UnsupportedEncodingException;

	/**
	 * All filters, including date, are passed as Strings; only page and ammount are int.
	 */
	public JsonObject getAuditView(int page, int ammount, String order, String search, String userName, String operationSelect, String actionSelect, String date)
			throws UnsupportedEncodingException;

	public JsonObject getRepositoryView(String userName, String entry) throws UnsupportedEncodingException;

	public JsonObject getServiceOnHostsView(long siteId, String order, String search, int offseted, int limit) throws UnsupportedEncodingException;

	/**
	 * hostsIds narrows the result alongside offseted and limit.
	 */
	public JsonObject getHostsConfigView(long siteId, String order, String search, int offseted, int limit, List<Long> hostsIds)
			throws UnsupportedEncodingException;

	public JsonObject getHostOperationsView(long id, String order, String search) throws UnsupportedEncodingException;

	public JsonObject getVersions2Show(long siteId) throws UnsupportedEncodingException;

	public JsonObject getTagView(String search, String order) throws UnsupportedEncodingException;

	public JsonObject getUserView(String userName, String userRowId) throws UnsupportedEncodingException;

	public JsonObject getUserDomainsView() throws UnsupportedEncodingException;

	public JsonObject getSiteView(String order, String search, boolean filtered, String userName) throws UnsupportedEncodingException;

	/**
	 * Returns a JsonArray. Unlike the view methods around it, it declares no checked exception.
	 */
	public JsonArray getSiteListWithActiveVersion(boolean filtered, String order);

	/** getting buttons click action statuses */

	public JsonObject getApproveStatusButtonForSite(long id);

	public JsonObject checkDsnTagOnSite(long siteId);

	public JsonObject getLicensingView(long siteId, String search, String order, int offseted, int amount) throws UnsupportedEncodingException;

	/****************************************** Operation On Host DB records Methods **************************************/

	public void createOperationOnHostRecord(String operationId, String siteName, String hostName, long hostId, String versionName, String userName,
											String operationName, VersionStatus dbHostStatus);

	public void ignoreHostInOperation(String operationId, String siteName, String hostName, String versionName, String userName);

	public void setVersionStatusForHostOnly(long siteId, long hostId, VersionInfo VersionInfo);

	public void setVersionStatus(long siteId, long hostId, VersionInfo VersionInfo);

	/**
	 * The overloads differ in arity: this one has no reason, the next adds one, and the third
	 * takes only the operation id, data and log level.
	 */
	public void closeOperationOnHostRecord(String operationId, String siteName, String hostName, String versionName,
										   String userName, String operationName, VersionStatus dbHostStatus, LogLevel logLevel);

	public void closeOperationOnHostRecord(String operationId, String siteName, String hostName, String versionName,
										   String userName, String operationName, VersionStatus dbHostStatus, LogLevel logLevel, String reason);

	public void closeOperationOnHostRecord(String operationId, String data, LogLevel logLevel);

	/**
	 * Takes the site and user by name, not by id.
	 */
	public void setAllreadyScannedHostsAsFailedForNewVersion(String siteName, String userName);

	public void setAllreadyScannedHostsAsFailedForNewMf(String siteName, String userName);

	public void setNotFoundVersionsAsFailedForHost(String siteName, String aMahpingSource);

	public void resetInstalledVersions(long siteId);

	/**
	 * hostId and id are both long, so their order is not checked by the compiler.
	 */
	public List<String> checkStuckOperationsOnHosts(long hostId, long id);

	/**
	 * Takes the same hostId and id pair as checkStuckOperationsOnHosts and answers with a boolean.
	 */
	public boolean checkIfScanningIsHanging(long hostId, long id);

	/**
	 * The two overloads differ only in the third parameter, String or VersionInfo. A call passing
	 * a bare null there is ambiguous and does not compile, so cast it.
	 */
	public Date getLastModifiedDate(String siteName, String hostName, String mappingSource);

	public Date getLastModifiedDate(String siteName, String userName, VersionInfo versionInfo);
	
	/**
	 * Declares SQLException, while neither getLastModifiedDate overload declares a checked
	 * exception.
	 */
	public void updateLastModifiedDate(String siteName, String hostName, String mappingSource, String userName, String version) throws SQLException;

	/****************************************** loadHost methods **************************************/

	public Host loadHostByNameWithoutSite(String hostName);

	/**
	 * Unlike the one-argument overload, this one works on the given Statement and declares
	 * SQLException and ParseException.
	 */
	public Host loadHostByNameWithoutSite(String hostName, Statement stmt) throws SQLException, ParseException;

	/****************************************** agentOperations methods **************************************/


	public boolean setProgressAndStageNameForOperation(String operationId,
													   String siteName, String hostName, String versionName, String stageName, int progress,
													   String message);

	/**
	 * Takes the same arguments as the seven-argument overload, plus saveProgress.
	 */
	public boolean setProgressAndStageNameForOperation(String operationId,
													   String siteName, String hostName, String versionName, String stageName, int progress, String message, boolean saveProgress);

	/**
	 * Takes siteId before hostId, while addTagToHost and createHostTagRelation take hostId first.
	 * All are long, so a swapped call still compiles.
	 */
	public void insertSiteHostRelation(long siteId, long hostId, long tagId);

	public void updateSiteHostRelation(long siteId, long hostId, long oldHostId);

	public void deleteHostFromSite(long siteId, long hostId);

    public void deleteHostFromSiteInstantly(long siteId, long hostId);

    /**
     * Returns a primitive long, so a missing host cannot come back as null.
     */
    public long getHostIdByName(String name);

	public JsonObject getGuiConfig(String config);

	public String getLastOperationIdForVersion(long siteId, String siteName, String versionName, String hostName);

	public void saveVersionConsistencyReport(String siteName, String hostName, VersionInfo versionInfo,
											 VersionConsistencyReport report);

	public boolean areThereOperationsInProgress(String siteName);

	public boolean versionOperationsInProgress(String siteName, String hostName, String versionName, String infoOperationId);

	/**
	 * All four inputs and the result are Strings.
	 */
	public String serverWorkInProgressForHost(String hostName, String targetHostStatus, String infoAllHostsInstallation, String inProgressStatus);
	
	/**
	 * Reports the outcome as a boolean and declares no checked exception.
	 */
	public boolean abortServerWork(String operationId, String siteName, String hostName, String versionName);

	public boolean isVersionOperationCompletedSuccessfully(String operationId);

	public boolean areThereOtherActivateVersionOperations(long siteId);

	public boolean approveSiteConfiguration(long siteId);

	public void updateAllHostsInProgressAsFailed(long siteId);

	public List<Host> getHostsWithoutApprove(Site s, Class<? extends HostChild>... hostChildClasses);

	public void invalidateHostForVersionOperation(String operationId, String siteName, String hostName, String versionName, String userName);

	public void failHostInOperation(String operationId, String hostName);

	public List<Host> getUniqueHost(Site s);

	//hostChilds
	public List<Host> getSiteHosts(Site site, boolean filtered, Class<? extends HostChild>... hostChildClasses);

	public void repairInstalledVersions(long siteId, VersionInfo siteVersion, List<String> hostStatus);

	public void updateActiveVersionOperationId(Site site, VersionInfo database, String operationId, String userName);

	public String findSiteForHost(String hostName);

	/**
	 * Keyed by siteId. decreaseScanningHostCounter returns an int for the same siteId.
	 */
	public void setCounterForScanningHosts(long siteId, int count);

	public int decreaseScanningHostCounter(long siteId);

	/**
	 * Returns a map from String to sets of String, not a count.
	 */
	public Map<String, Set<String>> setScanningHostsAsFailed(long siteId);

	public VersionStatus getCyvivioTargetVersionStatus(String infoHostId);

	public boolean isHostWithNameServerTagAbsent(long hostId);

	public String getInitialOperationName(long longId, VersionInfo siteVersion);

	// License

	public void updateHardwareKey(String name, String toString);

	/**
	 * hostId is a String here, although most methods take host ids as long.
	 */
	public void saveHostLicenseKeys(String hostId, String selectedHostId, String serial, String productId, String macAddress,
									String imei, String meid, boolean integrationMode);

	/**
	 * This counter is keyed by a String, not by a site id as the scanning counter is.
	 */
	public void setCounterForLicensingHosts(String refreshLicense, int count);

	public int decreaseLicensingHostCounter(String refreshLicense);

	/**
	 * The refresh flag is set and read per userName. getRefreshLicenseLastModified returns its
	 * time as a long.
	 */
	public void setRefreshLicenseInProgress(String userName, boolean status);

	public boolean getRefreshLicenseInProgress(String userName);

	public long getRefreshLicenseLastModified(String userName);

	public String getCreator(long siteId);

	public String getOwner(long siteId);

	public boolean isSiteRunning(long siteId);

	// Site Details Methods

	public void updateCyvivioServiceStatus(long siteId, long hostId, String status);

	public void updateNameServiceStatus(long siteId, long hostId, String status);

	public void updateCredentialStatus(long siteId, long hostId, String status);

	public void updateOsStatus(long siteId, long hostId, String operatingSystem, String architecture);

	/**
	 * The disk sizes are boxed Long, so null can be passed for them.
	 */
	public void updateDiskStatus(long siteId, long hostId, Long freeDiskSpace, Long totalDiskSpace, String diskStatus);

	public HostDetails getHostDetails(long siteId, long hostId);

	/**
	 * Five positional booleans: swapping two still compiles, so keep the order Cyvivio, name server,
	 * credential, OS, disk.
	 */
	public void setCheckingStatuses(long siteId, long hostId, boolean isCyvivioActive, boolean isNameServerActive,
									boolean isCredentialActive, boolean isOsActive, boolean isDiskSpaceActive);

	public void createHostCyvivioServicesStatusRecord(long siteId, long hostId);

	/**
	 * hostId is a String here, not a long.
	 */
	public void updateHostOperationsAndLogs(String operationName, String hostId);

	public List<Long> checkHostDetailStuckIds(long siteId);

	public void clearHostDetailStuckChecking(long siteId);

	public boolean setDisUserChangedStatus(long groupId);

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
	public VersionInfo loadSiteActiveVersion(long siteId, Statement statement) throws SQLException;

	// Site generation log

	/**
	 * clean the generation in the DB for a site
	 * @param operationId the id of the operation
	 */
	public void cleanGenerationLog(long operationId);

	/**
	 * instert the recors into the site
	 * @param date date of the operation
	 * @param siteName name of the site
	 * @return new record id
	 */
	public long openGenerationLogRecord(long date, String siteName);

	/**
	 * update the progress status for the current operation
	 * @param operationId operation id
	 * @param value progress - value
	 */
	public void updateGenerationLogRecordProgress(long operationId, int value);

	/**
	 * close the operation record in the DB
	 * @param date date of the operation
	 * @param status operation status
	 * @param siteName name of the site
	 */
	public void closeGenerationLogRecord(long date, String status, String siteName);

	//Selected Site

	/* ========== SELECTED SITE MAIN VIEW =========== */
	public JsonObject getSelectedSiteConfig(String userName, long offset);

	/* ========== AN ALIASES MAPPING =========== */
	public void saveAliases(long id, Set<Alias> dBAliases) throws SQLException;

	public void removeAllAliases(long siteId) throws SQLException;

	/**
	 * aliasId and hostId come first and the list of further ids last. removeAliasesFromHost takes
	 * the same order.
	 */
	public void addAliasesToHost(long aliasId, long hostId, List<Long> longId) throws SQLException;

	public void removeAliasesFromHost(long aliasId, long hostId, List<Long> longId) throws SQLException;

	public void unmapAliases(long aliasId, List<Long> longId) throws SQLException;

	/* ========== AN UNC STORAGES MAPPING =========== */
	public void saveUncStorages(long siteId, List<Map<String, Object>> dBUncStorages) throws SQLException;

	public void resetUncStorages(long id) throws SQLException;

	/**
	 * Each changed storage that the mapping does not ignore comes back as a map from String to String.
	 */
	public List<Map<String, String>> getChangedUncStorages(long id) throws SQLException;

	/* ========== A NONUNC STORAGES MAPPING =========== */

	public void saveNonUncStorages(long id, List<NonUncStorage> dBNonUncStorages) throws SQLException;

	public void resetNonUncStorages(long id) throws SQLException;

	/* ========== TRANSFER SESSIONS MAPPING =========== */

	public void saveTransferSessions(long id, List<TransferSession> dBTransferSessions) throws SQLException;

	/**
	 * Unlike the other reset methods, declares no SQLException.
	 */
	public void resetTransferSessions(long id);

	/* ========== OTHER MAPPING SRC =========== */

	public void saveOtherMappingSrcs(long id, List<OtherMappingSrc> otherMappingSrc) throws SQLException;

	public void resetOtherMappingSrcs(long id) throws SQLException;

	/* ========== Validation Log =========== */
	// Site validation log

	/**
	 * clean the validation log for the site
	 * @param operationId operation id
	 */
	public void cleanValidationLog(long operationId);

	/**
	 * open new validation log rcord for site
	 * @param date - operation date
	 * @param siteName site name
	 * @return updated id
	 */
	public long openValidationLogRecord(long date, String siteName);

	/**
	 * close the validation log record
	 * @param date date of operation record
	 * @param status status code
	 * @param actor actor
	 */
	public void closeValidationLogRecord(long date, String status, String actor);

	/**
	 * invalidate the site generation status
	 * @param siteId site id
	 */
	public void invalidateSiteGenerationStatus(long siteId);

	/* ========== DEPLOYMENT LOG ========== */
	/**
	 * clean the deploy log for site
	 * @param operationId id of the operation
	 */
	public void cleanDeployLog(long operationId);

	/**
	 * open the record for deply log
	 * @param date date of the operation
	 * @param hostName host name
	 * @return id of the updated record
	 */
	public long openDeployLogRecord(long date, String hostName);

	/**
	 * close the deploy log record
	 *
	 * @param date date of the operation
	 * @param status status of the operation
	 * @param siteName name of the site
	 */
	public void closeDeployLogRecord(long date, String status, String siteName);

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

	public JsonObject getAliasesMappingInfo(long siteDatabase) throws SQLException;

	public JsonObject getHostsMappingInfo(long siteDatabase) throws SQLException;

	/**
	 * Each wizard getter reads by siteId; only this one returns a VersionInfo, the others return
	 * booleans.
	 */
	public VersionInfo getWizardVersionForInstallation(long siteId);

	public boolean getWizardUnpackJava(long siteId);

	public boolean getWizardIsActivate(long siteId);

	public boolean getIsStartCyvivioSiteOnDeployment(long siteId);

	/**
	 * Four positional booleans follow versionId: unpackJavaTools, activate, deployCyvivio,
	 * needRestartHosts. A swap still compiles.
	 */
	public void saveWizardSiteAdditionalOptions(long siteId, long versionId, boolean unpackJavaTools, boolean activate,
												boolean deployCyvivio, boolean needRestartHosts, String dsnName, String dsnTempName, long userId);

	public String getConnectionString();

	public void saveDsnName(long id, String dsnName);

	public void saveDisWizardTempDbName(long id, String tmpDbName);

	public void cleanDisWizardTempDbName(long id);

	public void updateRestartedVersionInstallationHostsStatus(String user, List<String> hosts, String versionName,
															  String newValue, String operationInitiator);

	/**
	 * siteId is a String here, not a long as in most site methods.
	 */
	public void discardSiteConfiguration(String siteId);

	public JsonObject getInstallVersionDelayView(long siteId, String order, String search) throws UnsupportedEncodingException;

	public void createInstallVersionDelayGroup(long offset, String delayGroupName, long siteId);

	/**
	 * Unlike createInstallVersionDelayGroup, returns an id and declares SQLException.
	 */
	public long createOrGetInstallVersionDelayGroup(long offset, String delayGroupName, long siteId) throws SQLException;

	/**
	 * Three of the four parameters are long, so a swapped call still compiles.
	 */
	public void updateInstallVersionDelayGroup(long offset, long langthg, String order, long search);

	public void deleteInstallVersionDelayGroup(long siteId, long groupId);

	/**
	 * Returns the id as a primitive long; getInstallationDelayGroup returns a String.
	 */
	public long getDefaultVersionInstallationDelayId(long siteId);

	public String getInstallationDelayGroup(long siteId);

	public List<Map<String, String>> hostMangedByDisReport();


	public void clearUserUpdatedStatus(long siteId);

	public void updateIgnoreMapping(DisEntity disEntity) throws SQLException;

	public long getCleanupSiteDbFlags(long siteId);

	public void debugSql(String sql) throws SQLException;


	public String validateMapping(long siteId);

	/**
	 * Reports the outcome as a boolean instead of by exception.
	 */
	public boolean backupDisDb(String dataBasePath);
	
	/**
	 * The copy config is loaded as a plain String per siteId; saveCopyConfig stores the same form.
	 */
	public String loadCopyConfig(long siteId);

	public void saveCopyConfig(long siteId, String config);

	public List<DelayGroup> loadSiteDelayGroup(long siteId);


	/**
	 * Accepts any Collection of ManualFix. loadMFsForHost returns a List and takes a whole Host
	 * rather than an id.
	 */
	public void saveMFsonHost(long hostId, Collection<ManualFix> mf) throws SQLException;

	public List<ManualFix> loadMFsForHost(Host agentHost);

	/**
	 * Declares SQLException. All versions are passed at once as a List.
	 */
	public void createVersionHostRelation(long hostId, List<VersionInfo> versions) throws SQLException;
}
