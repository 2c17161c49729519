/*
 * Represents one detailed log line for an operation, optionally tied to a site, host and progress
 * value, and carries both a server timestamp and an agent-reported timestamp. createRecord builds
 * the entry, logs it at info level and passes it to UserLogSaver. save only ever inserts, and no
 * setter exists to change an entry after construction. Rows read back use the same date format and
 * always get progress 0, because the ResultSet constructor reads no progress column.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.cyvivio.server.utils.UserLogSaver;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLogDetail implements DisEntity, ILog {
    private static final Logger logger = LoggerFactory.getLogger(UserLogDetail.class);
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();
    /**
     * Each parse gets a fresh SimpleDateFormat, since that class is not thread-safe.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String FIELD_ID = "id";
    private static final String FIELD_SERVER_LOG_DATETIME = "SERVER_LOGDATETIME";
    private static final String FIELD_AGENT_LOG_DATETIME = "AGENT_LOGDATETIME";
    private static final String FIELD_OPERATION_ID = "OPERATION_ID";
    private static final String FIELD_LEVEL = "LEVEL";
    private static final String FIELD_MESSAGE = "MESSAGE";
    private static final String FIELD_TARGET_SITE = "TARGET_SITE";
    private static final String FIELD_TARGET_HOST = "TARGET_HOST";
    private static final String FIELD_VERSION = "VERSION";
    private static final String FIELD_HOTFIX = "HOTFIX";
    private static final String FIELD_REVISION = "REVISION";

    /**
     * Suffix appended when a message is longer than MAX_MSG_LENGTH. Its 13 characters are counted
     * inside the 512 limit.
     */
    private static final String MSG_TRUNCATED = " TRUNCATED...";
    private static final int MAX_MSG_LENGTH = 512;

    private long id;
    private Date serverDate;
    private Date agentDate;
    private String operationId;
    private LogLevel level;
    private String message;
    private String version;
    private String hotfix;
    private String revision;
    private String site;
    private String host;
    private int progress;

    /**
     * A null agent date column stays null. The server date must be present and match DATE_FORMAT,
     * or parsing throws.
     */
    public UserLogDetail(ResultSet rs) throws SQLException, ParseException{
        this(rs.getLong(FIELD_ID),
                new SimpleDateFormat(DATE_FORMAT).parse(rs.getString(FIELD_SERVER_LOG_DATETIME)),
                rs.getString(FIELD_AGENT_LOG_DATETIME) == null ? null
                        : new SimpleDateFormat(DATE_FORMAT).parse(rs.getString(FIELD_AGENT_LOG_DATETIME)),
                rs.getString(FIELD_OPERATION_ID),
                LogLevel.valueOf(rs.getString(FIELD_LEVEL)),
                rs.getString(FIELD_MESSAGE),
                rs.getString(FIELD_TARGET_SITE),
                rs.getString(FIELD_TARGET_HOST),
                rs.getString(FIELD_VERSION),
                rs.getString(FIELD_HOTFIX),
                rs.getString(FIELD_REVISION),
                0);
    }

    private UserLogDetail(long id, Date serverDate, Date agentDate, String operationId, LogLevel level, String message, String site, String host, String version, String hotfix, String revision, int progress){
        this.id = id;
        this.serverDate = serverDate;
        this.agentDate = agentDate;
        this.operationId = operationId;
        this.level = level;
        this.message = message;
        this.site = site;
        this.host = host;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.progress = progress;
    }

    /**
     * Captures the server time and the current operation id at construction. The host goes through
     * UserLog.hostToHostName, so a null host is stored as LOCALHOST.
     */
    public UserLogDetail(final LogLevel logLevel, final Date agentDate, String message, final String site,
                         final String host, String version, String hotfix, String revision, final int progress){
        this.serverDate = new Date();
        this.agentDate = agentDate;
        this.operationId = OperationIDStorage.getId();
        this.level = logLevel;
        // A 600-character message keeps its first 499 characters plus the 13-character suffix,
        // giving exactly 512. A null message, or one of 512 characters or fewer, is kept
        // unchanged.
        this.message = (message != null && message.length() > MAX_MSG_LENGTH) ?
                message.substring(0, MAX_MSG_LENGTH - MSG_TRUNCATED.length()) + MSG_TRUNCATED : message;

        if (message!=null){
            message = message.replaceAll("'",  "\"");
        }

        this.site = site;
        this.host = UserLog.hostToHostName(host);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.progress = progress;
    }

    public SimpleDateFormat getDateFormat(){
        return new SimpleDateFormat(DATE_FORMAT);
    }

    /**
     * Shortcut for a record with no site, version, hotfix or revision. The host becomes LOCALHOST,
     * the agent date is the current time, and progress is 0.
     */
    public static UserLogDetail createRecord(final LogLevel logLevel, final String message){
        return createRecord(logLevel, message, null, null, new Date(), null, null, null, 0);
    }

    /**
     * Any exception from logging or from UserLogSaver is caught and logged, and the method then
     * returns null, so callers must check the result before using it.
     */
    public static UserLogDetail createRecord(final LogLevel logLevel, final String message, final String site,
                                             final String host, final Date agentDate, String version, String hotfix, String revision, final int progress){

        UserLogDetail userLogDetail;
        userLogDetail = new UserLogDetail(logLevel, agentDate, message, site, host, version, hotfix, revision, progress);
        try {
            logger.info(userLogDetail.toString());
            UserLogSaver.getInstance().addLog(userLogDetail);
        } catch (Exception e) {
            logger.error("save failed", e);
            userLogDetail = null;
        }
        return userLogDetail;
    }


    /**
     * Always inserts and replaces id with the key the manager returns; there is no update path.
     */
    @Override
    public void save() throws SQLException {
        id = db.insert(this);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getOperationId() {
        return operationId;
    }

    public LogLevel getLevel() { return level; }

    public String getMessage() { return message; }

    public String getVersion() {
        return version;
    }

	public String getHotfix() {
		return hotfix;
    }

    public String getRevision() {
        return revision;
    }

    public Date getServerDate() {
        return serverDate;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public String getHost() { return host; }

    public String getSite() { return site; }

    /**
     * Only entries built through the public constructor carry a real progress value.
     */
    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "UserLogDetail{" +
                "id=" + id +
                ", serverDate=" + serverDate +
                ", agentDate=" + agentDate +
                ", operationId='" + operationId + '\'' +
                ", level=" + level +
                ", message='" + message + '\'' +
                ", version='" + version + '\'' +
                ", hotfix='" + hotfix + '\'' +
                ", revision='" + revision + '\'' +
                ", site='" + site + '\'' +
                ", host='" + host + '\'' +
                ", progress=" + progress +
                '}';
    }
}
