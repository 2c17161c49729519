/*
 * Represents one user-action audit entry, built either from a database row or through
 * createRecord, and persisted through the shared database manager. createRecord stamps the current
 * time and operation id, normalizes the target host, logs the entry and hands it to UserLogSaver
 * rather than writing it itself. save then inserts or updates according to the isCreated and
 * isChanged flags. Static helpers run retention and paged view queries against the same manager,
 * using limits from the server configuration.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.cyvivio.server.utils.UserLogSaver;
import com.cyvivio.utilities.logger.OperationIDStorage;

import io.vertx.core.json.JsonObject;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLog extends UserLogBase implements DisEntity, ILog {
	private static final Logger logger = LoggerFactory.getLogger(UserLog.class);
	private static final DatabaseManager db = H2XaDatabaseManager.getInstance();
	/**
	 * Shared by row parsing and getDateFormat. A new SimpleDateFormat is made on each use because
	 * instances are not thread-safe.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String FIELD_ID = "id";
	private static final String FIELD_LEVEL = "LEVEL";
	private static final String FIELD_MESSAGE = "MESSAGE";
	private static final String FIELD_SERVER_LOGDATETIME = "SERVER_LOGDATETIME";
	private static final String FIELD_OPERATION_ID = "OPERATION_ID";
	private static final String FIELD_TARGET_SITE = "TARGET_SITE";
	private static final String FIELD_TARGET_HOST = "TARGET_HOST";
	private static final String FIELD_TAG = "TAG";
	private static final String FIELD_USERNAME = "USER_NAME";
	private static final String FIELD_SOURCE_IP = "SOURCE_IP";
	private static final String FIELD_VERSION = "VERSION";
	private static final String FIELD_HOTFIX = "HOTFIX";
	private static final String FIELD_REVISION = "REVISION";

	private long id;
	private String targetSite;
	private String targetHost;
	private String tag;
	private String userName;
	private String sourceIp;
	private String version;
	private String hotfix;
	private String revision;
	/**
	 * isCreated marks an entry not yet inserted, and isChanged marks an entry whose setters have
	 * run. save resets both.
	 */
	private boolean isCreated = false;
	private boolean isChanged = false;

	/**
	 * Throws ParseException if SERVER_LOGDATETIME does not match DATE_FORMAT. LogLevel.valueOf
	 * throws if LEVEL is null or not a constant name. Entries loaded this way leave isCreated
	 * false, so save only updates them after a change.
	 */
	public UserLog(ResultSet rs) throws SQLException, ParseException{
		this(rs.getLong(FIELD_ID),
				rs.getString(FIELD_MESSAGE),
				LogLevel.valueOf(rs.getString(FIELD_LEVEL)),
				rs.getString(FIELD_OPERATION_ID),
				new SimpleDateFormat(DATE_FORMAT).parse(rs.getString(FIELD_SERVER_LOGDATETIME)),
				rs.getString(FIELD_TARGET_SITE),
				rs.getString(FIELD_TARGET_HOST),
				rs.getString(FIELD_TAG),
				rs.getString(FIELD_USERNAME),
				rs.getString(FIELD_SOURCE_IP),
				rs.getString(FIELD_VERSION),
				rs.getString(FIELD_HOTFIX),
				rs.getString(FIELD_REVISION));
	}

	/**
	 * Unlike the private variant used by createRecord, this keeps targetHost as given and takes
	 * the date from the caller. The operation id is still read from OperationIDStorage at
	 * construction.
	 */
	public UserLog(LogLevel logLevel, String message, String userName, String targetSite, String targetHost, String sourceIp, String tag, Date date, String version, String hotfix, String revision) {
		super(message, logLevel, OperationIDStorage.getId(), date);
		this.targetSite = targetSite;
		this.targetHost = targetHost;
		this.tag = tag;
		this.userName = userName;
		this.sourceIp = sourceIp;
		this.version = version;
		this.hotfix = hotfix;
		this.revision = revision;
		isCreated = true;
	}

	private UserLog(LogLevel logLevel, String message, String userName, String targetSite, String targetHost, String sourceIp, String tag, String version, String hotfix, String revision) {
		super(message, logLevel, OperationIDStorage.getId(), new Date());
		this.targetSite = targetSite;
		// Null becomes LOCALHOST and any other host is upper-cased, so db01 becomes DB01.
		this.targetHost = hostToHostName(targetHost);
		this.tag = tag;
		this.userName = userName;
		this.sourceIp = sourceIp;
        this.version = version;
		this.hotfix = hotfix;
        this.revision = revision;
        isCreated = true;
    }

	/**
	 * Restores a stored entry as is: the id and operation id come from the row, and no flag is
	 * set.
	 */
	private UserLog(long id, String message, LogLevel logLevel, String operationId, Date date, String targetSite, String targetHost,
					String tag, String userName, String sourceIp, String version, String hotfix, String revision){
		super(message, logLevel, operationId, date);
		this.id = id;
		this.targetSite = targetSite;
		this.targetHost = targetHost;
		this.tag = tag;
		this.userName = userName;
		this.sourceIp = sourceIp;
		this.version = version;
		this.hotfix = hotfix;
		this.revision = revision;
	}

	public static SimpleDateFormat getDateFormat(){
		return new SimpleDateFormat(DATE_FORMAT);
	}
	/**
	 * The entry goes to UserLogSaver instead of being saved here, so its id stays 0 until save is
	 * called on it. The slf4j info line is written right after the hand-over.
	 */
	public static void createRecord(final LogLevel logLevel, final String message, final String userName, final String targetSite,
									final String targetHost, final String sourceIp, final String tag, final String version,
									final String hotfix, String revision) {
        UserLog userLog = new UserLog(logLevel, message, userName, targetSite, targetHost, sourceIp, tag, version, hotfix,
                revision);
        UserLogSaver.getInstance().addLog(userLog);
        logger.info(String.format("DbUserLog: logLevel: [%s], Message: [%s], user: [%s], targetSite: [%s], targetHost: [%s], sourceIp: [%s], tag: [%s], version: [%s}, hotfix: [%s], revision: [%s]",
        		logLevel, message, userName, targetSite, targetHost, sourceIp, tag, version, hotfix, revision));
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		isChanged = true;
		this.id = id;
	}

	@Override
	public Date getServerDate() {
		return serverDate;
	}

	@Override
	public String getMessage() {
		return message;
	}

    @Override
    public void setMessage(String message) {
        this.message = message;
		isChanged = true;
    }

    @Override
	public LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * A new entry is inserted and takes the returned id; otherwise the row is updated only if a
	 * setter ran. Clearing both flags afterwards makes a repeat save with no changes do nothing.
	 */
	@Override
	public void save() throws SQLException {
		if(isCreated) {
			id = db.insert(this);
		}
		else if(isChanged){
			db.update(this);
		}
		isChanged = false;
		isCreated = false;
	}

	/**
	 * Asks the manager to delete old entries, passing the configured maximum user-log record
	 * count.
	 */
	public static void truncateLog() throws SQLException {
		db.deleteOldUserLogs(DisServerMXBeanConfiguration.getInstance().getMaxUserLogRecords());
	}

	/**
	 * Reads a separate threshold setting from the one truncateLog passes, so the check and the
	 * truncation limit can differ.
	 */
	public static boolean needDeleteOldUserLogs() throws SQLException{
		return db.needDeleteOldUserLogs(DisServerMXBeanConfiguration.getInstance().getMaxUserLogRecordsTreshold());
	}

	public static List<UserLog> getAll() {
		return db.getAllUserLog();
	}

	/**
	 * Passes paging, filter, order and the admin or user scope unchanged to the manager, which
	 * returns the page as JSON.
	 */
	public static JsonObject getUserLogView(int offset, int rowsOnPage, String sqlConditions, String orderBy,
											boolean isAdmin, String user) throws UnsupportedEncodingException {
		return db.getUserLogView(offset, rowsOnPage, sqlConditions, orderBy, isAdmin, user);
	}

	public void delete() throws SQLException {
		db.delete(this);
	}

	/**
	 * Marks the entry changed before storing the id in the base class, so a later save updates the
	 * row.
	 */
	@Override
	public void setOperationID(String operationID){
		isChanged = true;
		super.setOperationID(operationID);
	}

	public UserLog() {
	}

	public String getTargetHost() {
		return targetHost;
	}

	public String getTag() {
		return tag;
	}

    public void setTag(String tag) {
        this.tag = tag;
		isChanged = true;
    }

    public String getUserName() {
		return userName;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public String getTargetSite() {
		return targetSite;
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

	/**
	 * UserLogDetail calls this too, so hosts take the same form in both log types.
	 */
	static String hostToHostName(String host) {
		if (host == null) return "LOCALHOST";
		return host.toUpperCase();
	}

	@Override
	public String toString() {
		return "UserLog{" +
				"logLevel=" + logLevel +
				", message='" + message + '\'' +
				", operationId='" + getOperationID() + '\'' +
				", targetSite='" + targetSite + '\'' +
				", targetHost='" + targetHost + '\'' +
				", tag='" + tag + '\'' +
				", userName='" + userName + '\'' +
				", sourceIp='" + sourceIp + '\'' +
				", version='" + version + '\'' +
				", hotfix='" + hotfix + '\'' +
				", revision='" + revision + '\'' +
				'}';
	}


}
