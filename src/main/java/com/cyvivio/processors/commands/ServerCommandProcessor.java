/*
 * Runs server-side commands inside a JTA transaction and gives subclasses shared helpers for site
 * setup and per-host version operations. process starts a transaction on the shared
 * UserTransactionManager and stores the message's user id in OperationIDStorage. It then hands the
 * message to the subclass's processTargetCommand and commits, or logs the error and rolls back.
 * The helpers turn string option maps into Site fields and load aliases, storages, transfer
 * sessions and mapping sources from a site database through SqlExecutor. They also decide whether
 * the site database needs an upgrade or downgrade, resolve SQL data and log file paths, and resend
 * or close per-host version operations, tagging records with the id from OperationIDStorage.
 */
package com.cyvivio.processors.commands;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.SqlExecutor;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.AutoInstallMode;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserBase;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SwitchVersionMessage;
import com.cyvivio.protocol.UpdateDSCredentialsMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply processTargetCommand only. The server passed to the constructor is used for
 * client notifications, host messaging, the setup repository and closing operation records.
 */
public abstract class ServerCommandProcessor {

    /**
     * One static logger shared by every subclass, so their entries appear under this class's name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ServerCommandProcessor.class);
    static final String STAGE_OK_STATUS_MSG = "OK";
    static final String STAGE_FAILED_STATUS_MSG = "FAILED";
    /**
     * Puts "..." after text cut by truncateMessage.
     */
    private static final String TRUNCATED_MSG_TEMPLATE = "%s...";
    static final String DSN_TAG = "DSN";

    /**
     * Fetched from the XATransactionManager singleton when the instance is built; every call to
     * process begins, commits or rolls back on this same manager.
     */
    protected final UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
    protected final DisServer server;

    /**
     * Forwards to the server given at construction, with no checks of its own.
     */
    protected void notifyClientsAboutChanges(DisEntity entity) {
        server.notifyClientsAboutChanges(entity);
    }

    public ServerCommandProcessor(DisServer server) {
        this.server = server;
    }

    /**
     * Exceptions from the command are logged and swallowed, not rethrown, so a caller cannot tell
     * success from a rolled-back failure. Only SystemException from getStatus or rollback escapes.
     * Errors that are not Exceptions are not caught at all.
     */
    public void process(Message command) throws SystemException {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            // Set before the subclass runs, so the message's user id is already in
            // OperationIDStorage for the whole of processTargetCommand.
            OperationIDStorage.setUserId(command.getUserId());
            processTargetCommand(command);
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Rollback is attempted only while a transaction is associated. For example, if begin
            // itself threw, there is nothing to roll back.
            if (utx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                utx.rollback();
            }
        }
    }

    /**
     * Static, so it goes through the DisServerImpl singleton instead of this instance's server
     * field.
     */
    public static void sendBalloon(LogLevel type, String balloonMessage) {
        DisServerImpl.getInstance().sendBalloon(type, balloonMessage);
    }

    /**
     * Runs between begin and commit in process; any exception it throws makes process roll the
     * whole transaction back.
     */
    protected abstract void processTargetCommand(Message command) throws SQLException, IOException, JMSException, SystemException;

    /**
     * Notification about input message problems
     *
     * @param siteName full site name
     * @param message full message
     * @param balloonMessage short message
     * @param host host name
     * @param version version
     * @param hotfix hotfix
     * @param revision revision
     */
    public void entityProblemNotification(String siteName, String message, String balloonMessage, String host, String version, String hotfix, String revision) {
        // The short text is used for the balloon when it is non-null and non-empty; otherwise the
        // full message is shown. The log record below always keeps the full message.
        sendBalloon(LogLevel.ERROR, (balloonMessage != null && !balloonMessage.isEmpty()) ? balloonMessage : message);
        UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, host, null, version, hotfix, revision, 100);
    }

    /**
     * Keeps hosts whose tags include a predefined tag reading "nameserver" in any letter case;
     * user-made tags with the same text do not count. Names come out in list order, and an empty
     * list gives an empty array.
     */
    String[] getNameServers(List<Host> hosts) {
        return hosts.stream()
                .filter(x -> x.getTags().stream()
                        .anyMatch(y -> y.isPredefined() && y.getText().equalsIgnoreCase("nameserver")))
                .map(Host::getName)
                .toArray(String[]::new);
    }

    /**
     * True when no host has a predefined tag with the given text, compared without case. An empty
     * host list therefore returns true.
     */
    boolean predefinedTagAbsent(List<Host> hosts, String tagName) {
        return hosts.stream()
                .noneMatch(host -> host.getTags().stream()
                        .anyMatch(tag -> tag.isPredefined() && tag.getText().equalsIgnoreCase(tagName)));
    }

    /**
     * Same predefined-tag test as getNameServers, but for "deployment", and it returns the Host
     * objects in their original order.
     */
    List<Host> getDeploymentHosts(List<Host> hosts) {
        return hosts.stream()
                .filter(x -> x.getTags().stream()
                        .anyMatch(y -> y.isPredefined() && y.getText().equalsIgnoreCase("deployment")))
                .collect(Collectors.toList());
    }

    /**
     * Replaces every single quote with a double quote, e.g. it's becomes it"s. A null message
     * throws.
     */
    String removeSpecialSignsFromMessage(String message) {
        return message.replaceAll("\'", "\"");
    }

    /**
     * Cuts to size characters and appends "...", so the result can be size+3 long: "abcdef" with
     * size 3 gives "abc...". Text no longer than size is returned unchanged.
     */
    String truncateMessage(String message, int size) {
        if (message.length() > size) {
            return String.format(TRUNCATED_MSG_TEMPLATE, message.substring(0, size));
        }
        return message;
    }

    /**
     * Creation path: sets the CREATED status, request id and Java unpack flag, and applies default
     * cleanup flags for template sites, then the shared fields.
     */
    void initSiteOptions(Site site, Map<String, String> args) {
        setSiteOptions(site, args, true);
    }

    /**
     * Update path: only the shared fields are written. Every one is overwritten, so a key missing
     * from args sets string fields to null and boolean fields to false.
     */
    void updateSiteOptions(Site site, Map<String, String> args) {
        setSiteOptions(site, args, false);
    }

    private void setSiteOptions(Site site, Map<String, String> args, boolean isSiteCreated) {

        if (isSiteCreated) {
            site.initStatus(SiteStatus.CREATED);
            site.setCreationRequestId(args.get("creation_request_id"));
            site.setUnpcakJava(Setting.findBooleanByName("ALLJAVA", false));
        }

        site.setSqlTemplateFile(args.get("sql_template_file"));
        site.setSqlServer(args.get("sql_server"));

        // A missing sql_port defaults to 1433, and a value that is not a number also falls back to
        // 1433.
        try {
            site.setSqlPort(Integer.parseInt(args.getOrDefault("sql_port", "1433")));
        } catch (NumberFormatException ex) {
            site.setSqlPort(1433);
        }

        site.setSqlInstance(args.get("sql_instance"));
        site.setSqlDatabase(args.get("sql_database"));
        site.setSqlDataFile(args.get("sql_data_file"));
        site.setSqlLogFile(args.get("sql_log_file"));

        String auth;
        // A missing key gives null authentication. A present but non-numeric value throws
        // NumberFormatException, which is not caught here and leaves the site partly updated.
        site.setSqlDisAuthentication((auth = args.get("sql_dis_authentication")) == null ? null : Integer.parseInt(auth));
        site.setSqlDisUser(args.get("sql_dis_user"));
        site.setSqlDisPsw(args.get("sql_dis_password"));
        site.setSqlCyvivioAuthentication((auth = args.get("sql_cyvivio_authentication")) == null ? null : Integer.parseInt(auth));
        site.setSqlCyvivioUser(args.get("sql_cyvivio_user"));
        site.setSqlCyvivioPsw(args.get("sql_cyvivio_password"));

        // Boolean.parseBoolean yields true only for "true" in any case; a missing key or any other
        // text gives false.
        site.setCreateFromTemplate(Boolean.parseBoolean(args.get("create_from_template")));

        // Default cleanup flags are applied only when a site is first created from a template;
        // updates never reapply them, so flags changed later survive.
        if (isSiteCreated && site.isCreateFromTemplate()) {
            Arrays.stream(Site.DEFAULT_CYVIVIO_DB_CLEANUP_FLAGS)
                    .forEach(site::setDbCleanupFlagValue);
        }

        site.setOverwriteExistingDatabase(Boolean.parseBoolean(args.get("sql_overwrite_existing_database")));
        site.setForceUpgradeWizard(Boolean.parseBoolean(args.get("force_upgrade_wizard")));
        site.setUseExistingCyvivioDb(Boolean.parseBoolean(args.get("use_existing_cyvivio_db")));
        site.setDsnName(args.get("hosts_dsn_name"));
        // Any failure, whether a non-numeric value or a number valueOf rejects, is ignored and
        // leaves the current auto-install mode unchanged.
        try {
            site.setAutoInstallMode(AutoInstallMode.valueOf(Integer.parseInt(args.getOrDefault("auto_install_mode", "0"))));
        } catch (Exception ignored) {}
        try {
            // A missing or unparsable max_speed stores 0.
            site.setMaxSpeenKb(Integer.parseInt(args.getOrDefault("max_speed", "0")));
        } catch (NumberFormatException ex) {
            site.setMaxSpeenKb(0L);
        }
    }

    /**
     * Each result row becomes an Alias tagged with the site id; Id is parsed from its string form.
     * A recordId of 0 means no generation log record is open, so none is closed on failure.
     */
    Set<Alias> getAliasesFromDb(Site site, SqlExecutor executor, long recordId) throws IOException {
        try {
            Set<Alias> result = new HashSet<>();
            List<Map<String, Object>> res = executor.executeSqlFromResources("LoadHostsAliases.sql");
            for (Map<String,Object> map : res) {
                Alias alias = new Alias(
                        site.getId(),
                        Long.parseLong(map.get("Id").toString()),
                        (String)map.get("Alias"),
                        (String)map.get("Description"),
                        (String)map.get("Host")
                );
                result.add(alias);
            }
            return result;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // The record is closed as FAILED with the message cut to 240 characters plus "..." and
            // single quotes turned into double quotes. A new IOException carrying only the message
            // is then thrown, so the original stack trace appears only in the log.
            if (recordId != 0) {
                site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(), 240)));
            }
            throw new IOException(e.getMessage());
        }
    }

    List<Map<String,Object>> getUncStoragesFromDb(Site site, SqlExecutor executor, long recordId) throws IOException {
        try {
            String field = "path";
            // The returned rows are the executor's own maps.
            List<Map<String,Object>> result = executor.executeSqlFromResources("LoadUncStorages.sql");
            for (Map<String,Object> item : result) {
                Object value = item.get(field);
                if (value != null) {
                    // Rows are changed in place. The path column is XML-unescaped, so "&amp;"
                    // becomes "&". Rows without a path are left as they are.
                    item.put(field, StringEscapeUtils.unescapeXml(value.toString()));
                }
            }
            return result;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            if (recordId != 0L) {
                site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(), 240)));
            }
            throw new IOException(e.getMessage());
        }
    }

    List<NonUncStorage> getNonUncStoragesFromDb(Site site, SqlExecutor executor, long recordId) throws IOException {
        try {
            List<NonUncStorage> result = new ArrayList<>();
            // Rows are read with the two-argument executor call. Name, id and old-content columns
            // must be present, because toString on a null value throws NullPointerException, which
            // the IOException handler does not catch.
            List<Map<String,Object>> res = executor.executeSqlFromResources("LoadNonUncStorages.sql", true);
            long siteId = site.getId();
            for (Map<String,Object> map : res) {
                String content = map.get(NonUncStorage.getFieldOldContent()).toString();
                Object mcId = map.get(NonUncStorage.getFieldMcId());
                // The media container id counts as absent when it is null, empty or the text
                // "null" in any case. In that case both the id and the media container text become
                // null, even if a container value is in the row.
                boolean mcIsNull = mcId == null || mcId.toString().isEmpty() || mcId.toString().equalsIgnoreCase("null");
                String mediaContainer = mcIsNull ? null : map.get(NonUncStorage.getFieldOldMediaContainer()).toString();
                // Content and media container each fill two constructor slots with the same value,
                // and the entity is built with false and null as its last two arguments.
                NonUncStorage nonUncStorage = new NonUncStorage(
                        siteId,
                        Long.parseLong(map.get(NonUncStorage.getFieldId()).toString()),
                        mcIsNull ? null : Long.parseLong(map.get(NonUncStorage.getFieldMcId()).toString()),
                        map.get(NonUncStorage.getFieldName()).toString(),
                        content,
                        content,
                        mediaContainer,
                        mediaContainer,
                        false,
                        null
                );
                result.add(nonUncStorage);
            }
            return result;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            if (recordId != 0L) {
                site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(), 240)));
            }
            throw new IOException(e.getMessage());
        }
    }

    List<TransferSession> getTransferSessionsFromDb(Site site, SqlExecutor executor, long recordId) throws IOException {
        try {
            List<TransferSession> result = new ArrayList<>();
            List<Map<String,Object>> res = executor.executeSqlFromResources("LoadTransferSessions.sql");
            for (Map<String,Object> map : res) {
                // Params fills two constructor slots with the same value. Id, type, name and
                // params must be non-null, or toString throws.
                String params = map.get(TransferSession.getFieldOldParams()).toString();
                TransferSession transferSession = new TransferSession(
                        site.getId(),
                        Long.parseLong(map.get(TransferSession.getFieldId()).toString()),
                        Integer.parseInt(map.get(TransferSession.getFieldType()).toString()),
                        map.get(TransferSession.getFieldName()).toString(),
                        params,
                        params,
                        false,
                        null
                );
                result.add(transferSession);
            }
            return result;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            if (recordId != 0L) {
                site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(), 240)));
            }
            throw new IOException(e.getMessage());
        }
    }

    List<OtherMappingSrc> getOtherMappingSrcFromDb(Site site, SqlExecutor executor, long recordId) throws IOException {
        try {
            List<OtherMappingSrc> result = new ArrayList<>();
            List<Map<String,Object>> res = executor.executeSqlFromResources("LoadOtherMappingSrc.sql", true);
            long siteId = site.getId();
            for (Map<String,Object> map : res) {
                Object objStr0 = map.get(OtherMappingSrc.getFieldOldStr0());
                Object objStr1 = map.get(OtherMappingSrc.getFieldOldStr1());
                Object objStr2 = map.get(OtherMappingSrc.getFieldStr2());
                Object objNum0 = map.get(OtherMappingSrc.getFieldOldNum0());
                // The string and number columns may be null and pass through as null. Id, app
                // server id, path type and identifier are read without null checks.
                String str0 = objStr0 == null ? null : objStr0.toString();
                String str1 = objStr1 == null ? null : objStr1.toString();
                Long num0 = objNum0 == null ? null : Long.parseLong(objNum0.toString());
                OtherMappingSrc otherMappingSrc = new OtherMappingSrc(
                        siteId,
                        Long.parseLong(map.get(OtherMappingSrc.getFieldId()).toString()),
                        Long.parseLong(map.get(OtherMappingSrc.getFieldAppServerId()).toString()),
                        map.get(OtherMappingSrc.getFieldPathType()).toString(),
                        map.get(OtherMappingSrc.getFieldIdentifier()).toString(),
                        str0,
                        str0,
                        str1,
                        str1,
                        objStr2 == null ? null : objStr2.toString(),
                        num0,
                        num0,
                        false,
                        null
                );
                result.add(otherMappingSrc);

            }
            return result;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            if (recordId != 0L) {
                site.closeGenerationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(), 240)));
            }
            throw new IOException(e.getMessage());
        }
    }

    boolean isNotNecessaryUpgradeCyvivioDatabase(Site site, long revision) throws IOException {
        try {
            String cyvivioDbRevision = site.getCyvivioDbRevision();
            long dbRevision = Long.parseLong(cyvivioDbRevision);
            // True when the database revision is newer than the requested one, or equal while
            // force upgrade wizard is off. Examples: db 500 vs 400 gives true; 500 vs 500 gives
            // true, or false with force on; 400 vs 500 gives false. A non-numeric stored revision
            // throws NumberFormatException.
            return (dbRevision >= revision) && (dbRevision != revision || !site.isForceUpgradeWizard());
        } catch (IOException e) {
            String errMsg = e.getMessage();
            // An error saying EnumTypes does not exist is treated as "upgrade needed" and returns
            // false. Any other IOException is logged and rethrown with only its message.
            if (errMsg.contains("Invalid object name 'EnumTypes'")) {
                return false;
            }
            logger.error(errMsg, e);
            throw new IOException(errMsg);
        }
    }

    /**
     * True only when the stored revision is strictly newer than the target; equal revisions need
     * no downgrade.
     */
    boolean needCyvivioDbDowngrade(Site site, long revision) throws IOException {
        String cyvivioDbRevision = site.getCyvivioDbRevision();
        long dbRevision = Long.parseLong(cyvivioDbRevision);
        return dbRevision > revision;
    }

    /**
     * A non-empty wizard temporary database name wins over the configured SQL database name; a
     * null temporary name would throw here.
     */
    String selectCyvivioDbName(Site site) {
        String disWizardTempDbName = site.getDisWizardTempDbName();
        if (!disWizardTempDbName.isEmpty()) {
            return disWizardTempDbName;
        }
        return site.getSqlDatabase();
    }

    /**
     * sqlDataFile is split on backslashes, and only its last segment is used, and only when the
     * storage path is a directory. Example: "C:\Data\site.mdf" with directory /data gives
     * /data/site.mdf. A path that does not exist is returned as an absolute path with no extension
     * check. An existing file must end in ".mdf", compared case-sensitively.
     */
    String verifySqlDataFileFormat(Site site, long recordId, String sqlDataStoragePath, String sqlDataFile, boolean isValidationProcessorCall) throws SQLException {
        String[] parts = sqlDataFile.split("\\\\");
        File ds = new File(sqlDataStoragePath);
        if (ds.isDirectory()) {
            return new File(sqlDataStoragePath, parts[parts.length - 1]).getAbsolutePath();
        } else if (!ds.exists()) {
            return ds.getAbsolutePath();
        } else {
            String dataFile = new File(sqlDataStoragePath).getAbsolutePath();
            if (!dataFile.endsWith(".mdf")) {
                // The flag chooses whether the validation or the generation log record is closed
                // before the SQLException is thrown.
                if (isValidationProcessorCall) {
                    site.closeValidationLogRecord(recordId, "FAILED", "DB data file must have .mdf extension");
                } else {
                    site.closeGenerationLogRecord(recordId, "FAILED", "DB data file must have .mdf extension");
                }
                throw new SQLException("DB data file must have .mdf extension");
            }
            return dataFile;
        }
    }

    /**
     * Same rules as verifySqlDataFileFormat, with ".ldf" required for an existing log file path.
     */
    String verifySqlLogFileFormat(Site site, long recordId, String sqlLogStoragePath, String sqlLogFile, boolean isValidationProcessorCall) throws SQLException {
        String[] parts = sqlLogFile.split("\\\\");
        File dl = new File(sqlLogStoragePath);
        if (dl.isDirectory()) {
            return new File(sqlLogStoragePath, parts[parts.length - 1]).getAbsolutePath();
        } else if (!dl.exists()) {
            return dl.getAbsolutePath();
        } else {
            String logFile = new File(sqlLogStoragePath).getAbsolutePath();
            if (!logFile.endsWith(".ldf")) {
                if (isValidationProcessorCall) {
                    site.closeValidationLogRecord(recordId, "FAILED", "DB log file must have .ldf extension");
                } else {
                    site.closeGenerationLogRecord(recordId, "FAILED", "DB log file must have .ldf extension");
                }
                throw new SQLException("DB log file must have .ldf extension");
            }
            return logFile;
        }
    }

    /**
     * The message is sent to the host's queue after credentials and the operation id are filled
     * in, and an INFO retry entry is logged. If sending fails, the error is reported through
     * entityProblemNotification and the host's operation record is closed as failed.
     */
    void sendRepairMessageToFailedHost(String siteName, Host host, AgentCommandMessageWrapper wm, String version, String hotfix, String revision) {
        String hostName = host.getName();
        try {
            server.getMqManager().sendMessageToHost(prepareWrappedMessage(host, wm), hostName);
            String message = String.format("[Server] - Start retry of Version [%s]...", Version.getPrintable(version, hotfix, revision));
            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, version, hotfix, revision, 0);
        } catch (IOException | JMSException e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Sending retry of Version [%s] to Host(s) failed: %s", Version.getPrintable(version, hotfix, revision), e.getMessage());
            // The balloon names only the exception class, while the log message carries the full
            // exception text.
            String balloonMessage = String.format("[Server] - Sending retry of Version [%s] to Host(s) failed: %s", Version.getPrintable(version, hotfix, revision), e.getClass().getSimpleName());
            entityProblemNotification(siteName, message, balloonMessage, hostName, version, hotfix, revision);
            closeOperationOnHostRecord(wm, siteName, host, version, hotfix, revision);
        }
    }

    /**
     * Changes the wrapped content in place by message type: add-version also gets the setup
     * repository, while switch-version gets a UserBase that includes the ppk. Other message types
     * get only the operation id. The returned wrapper is new but holds the same content object.
     */
    private AgentCommandMessageWrapper prepareWrappedMessage(Host host, AgentCommandMessageWrapper cwm) throws IOException, JMSException {
        Message cm = cwm.getContent();
        if (cm instanceof AddVersionMessage) {
            ((AddVersionMessage) cm).setRepository(server.getSetupRepository());

            User cyvivioUser = host.getCyvivioServiceUser();
            ((AddVersionMessage) cm).setCyvivioServiceUserName(cyvivioUser.getName());
            ((AddVersionMessage) cm).setCyvivioServiceUserPassword(cyvivioUser.getPassword());
        } else if (cm instanceof ActivateVersionMessage) {
            User cyvivioUser = host.getCyvivioServiceUser();
            ((ActivateVersionMessage) cm).setCyvivioServiceUserName(cyvivioUser.getName());
            ((ActivateVersionMessage) cm).setCyvivioServiceUserPwrd(cyvivioUser.getPassword());
        } else if (cm instanceof SwitchVersionMessage) {
            UserBase userBase = new UserBase();
            User cyvivioUser = host.getCyvivioServiceUser();
            userBase.setName(cyvivioUser.getName());
            userBase.setPassword(cyvivioUser.getPassword());
            userBase.setPpk(cyvivioUser.getPpk());
            ((SwitchVersionMessage) cm).setCyvivioServiceUser(userBase);
        } else if (cm instanceof UpdateDSCredentialsMessage) {
            ((UpdateDSCredentialsMessage) cm).setDSUser(host.getCyvivioServiceUser().getName());
            ((UpdateDSCredentialsMessage) cm).setDSUserPassword(host.getCyvivioServiceUser().getPassword());
        }
        cm.setOperationId(OperationIDStorage.getId());
        return new AgentCommandMessageWrapper(cm);
    }

    /**
     * A switch-version message closes two records, marking the source version DEACTIVATION_FAILED
     * and the target ACTIVATION_FAILED. Any other message marks the given version FAILED. The host
     * is saved afterwards, and JMS, IO and SQL errors are only logged.
     */
    void closeOperationOnHostRecord(AgentCommandMessageWrapper wrappedMessage, String siteName, Host host, String version, String hotfix, String revision) {
        String hostName = host.getName();
        try {
            Message cm = wrappedMessage.getContent();
            if (cm instanceof SwitchVersionMessage) {
                SwitchVersionMessage sm = (SwitchVersionMessage) cm;

                String toVersion = sm.getToVersion().getVersion();
                String toHotfix = sm.getToVersion().getHotfix();
                String toRevision = sm.getToVersion().getRevision();

                // The versions are looked up on the host by version, hotfix and revision; the
                // status calls below assume both lookups found an entry.
                VersionInfo targetVersion = host.getCyvivioVersion(toVersion, toHotfix, toRevision);
                VersionInfo sourceVersion = host.getCyvivioVersion(sm.getFromVersion(), sm.getFromHotfix(), sm.getFromRevision());

                sourceVersion.setStatusFromVersionStatusChangeCommand(VersionStatus.ChangeCommand.DEACTIVATION_FAILED);
                sourceVersion.setNewOperation(false);
                targetVersion.setStatusFromVersionStatusChangeCommand(VersionStatus.ChangeCommand.ACTIVATION_FAILED);
                targetVersion.setNewOperation(false);

                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, toVersion, toHotfix, toRevision, targetVersion.getStatus(), LogLevel.ERROR);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, sm.getFromVersion(), sm.getFromHotfix(), sm.getFromRevision(), sourceVersion.getStatus(), LogLevel.ERROR);
            } else {
                VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);
                targetVersion.initStatus(VersionStatus.FAILED);
                targetVersion.setNewOperation(false);
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
            }

            host.save();
        } catch (JMSException | IOException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Closes records for hosts in allHosts that are not in hosts, using a set difference that
     * depends on Host equality. A host without the version is closed as FAILED at ERROR; otherwise
     * its own status is used, at INFO unless that status is FAILED.
     */
    protected void closeFakeOperations(List<Host> hosts, String version, String hotfix, String revision, List<Host> allHosts, String siteName) {
        HashSet<Host> hostForCloseOperation = new HashSet<>(allHosts);
        hostForCloseOperation.removeAll(hosts);
        for (Host host : hostForCloseOperation) {
            VersionInfo versionFromHost = host.getCyvivioVersion(version, hotfix, revision);
            VersionStatus versionStatus = versionFromHost == null ? VersionStatus.FAILED : versionFromHost.getStatus();
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version, hotfix, revision, versionStatus, versionStatus == VersionStatus.FAILED ? LogLevel.ERROR : LogLevel.INFO);
        }
    }

}
