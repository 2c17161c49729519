/*
 * Validates a site's database options when a server command arrives, and records the outcome in
 * the site's status and validation log. processTargetCommand first checks three things: the site
 * exists, it matches the command's id or creation request, and its status allows validation. It
 * then saves START_VALIDATION and hands off to validateSiteOptions, which runs the stages on a new
 * thread. Each stage opens a validation log record, closes it as OK or FAILED and notifies
 * clients; a failing stage throws ValidationException, which skips the remaining stages. The
 * background thread saves the site and notifies clients on both the success and the failure path.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.exceptions.ValidationException;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ValidateSiteOptions;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ValidateSiteOptionsProcessor extends ServerCommandProcessor {

    /**
     * Text written to every stage record that closes as OK without a warning.
     */
    private static final String STAGE_COMPLETED_OK_MSG = "Verified by";

    public ValidateSiteOptionsProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        ValidateSiteOptions vso = (ValidateSiteOptions)command;
        String siteName = vso.getCyvivioSite();
        // A missing site is only reported through entityProblemNotification; no status is changed.
        Site site = Site.loadByName(siteName);
        if (site == null) {
            String msg = String.format("[Server] - Site [%s] is not in database", siteName);
            entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
            return;
        }

        // Proceeding if site and creation request exist
        String creationRequestId = vso.getCreationRequestId();
        long siteId = vso.getSiteId();
        // A nonzero id in the command must equal the stored site id. An id of 0 means the site is
        // matched by its creation request id instead. Either mismatch ends processing silently,
        // with no notification. Example: siteId 0 with a matching request id proceeds; siteId 7
        // against a site with id 8 returns.
        if (((siteId != 0) && (site.getId() != siteId)) ||
            ((siteId == 0) && !creationRequestId.equals(site.getCreationRequestId()))) {
            // No site with such id or wrong creation request id
            return;
        }

        SiteStatus status = site.getStatus();
        // Only CREATED, VALIDATION_FAILED, VALIDATED and GENERATION_FAILED may be validated. A
        // site can therefore be revalidated after a failed or finished validation or after a
        // failed generation. Any other status is reported and left unchanged.
        if ((status != SiteStatus.CREATED) && (status != SiteStatus.VALIDATION_FAILED) &&
                (status != SiteStatus.VALIDATED) && (status != SiteStatus.GENERATION_FAILED)) {

            String msg = String.format("[Server] - Site [%s] validation was canceled because Site Status is [%s]",
                    siteName, status.toString());
            entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
            return;
        }

        // Site in correct state - starting
        site.setStatus(SiteStatus.ChangeCommand.START_VALIDATION);
        // START_VALIDATION is saved before the background thread starts, so the stored status
        // already shows validation under way while the stages run.
        site.save();

        validateSiteOptions(site);

        // validateSiteOptions returns as soon as its thread starts, so this "started" record and
        // balloon may be written after the thread has already logged stages or even completion.
        String msg = String.format("[Server] - Site [%s] validation started", siteName);
        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, server.getName(), null, null, null,null, 100);
        sendBalloon(LogLevel.INFO, msg);

        // Notify clients for correct step status change
        notifyClientsAboutChanges(site);
    }

    /**
     * The caller does not wait for this thread. Both the success path and the ValidationException
     * path end in the finally block that saves the site and notifies clients, so the status set by
     * this run is stored either way.
     */
    private void validateSiteOptions(Site site) {
        new Thread(new LoggedRunnable(() -> {
            // Delete old validation log
            site.cleanValidationLog();
            try {
                // Steps for FROM_SCRATCH and EXISTING sites
                if (site.getSqlTemplateFile() != null){
                    verifySiteDbTemplateFile(site);
                }
                // SQL Server checks run when a template file is given or a non-empty server name
                // is set; with neither, only the status change below happens. Example: no template
                // but a server name set still runs the connection and database checks, yet the
                // site ends as FROM_SCRATCH_VALIDATED.
                if ((site.getSqlTemplateFile() != null) ||
                        ((site.getSqlServer() != null) && !site.getSqlServer().isEmpty())) {
                    verifySiteSqlServerOptions(site);
                }

                // The final status depends only on whether a template file is set, not on which
                // checks ran.
                if (site.getSqlTemplateFile() == null ){
                    // Create site from scratch
                    site.initStatus(SiteStatus.FROM_SCRATCH_VALIDATED);
                } else {
                    // Create/re-using site with provided template DB path and connection string
                    site.setStatus(SiteStatus.ChangeCommand.VALIDATION_OK);
                }

                String msg = String.format("[Server] - Site [%s] validation completed", site.getName());
                UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(), server.getName(), null, null, null,null, 100);
                server.sendBalloon(LogLevel.INFO, msg, true);

            } catch (ValidationException e) {
                // Only ValidationException is handled here. Its message is cut to 250 characters
                // and stripped of special signs before it reaches the user log and balloon, and
                // the status then becomes VALIDATION_FAILED.
                logger.error(e.getMessage(), e);
                String msg = String.format("[Server] - Site [%s] validation failed: %s",
                        site.getName(), removeSpecialSignsFromMessage(truncateMessage(e.getMessage(),250)));
                UserLogDetail.createRecord(LogLevel.ERROR, msg, site.getName(), server.getName(), null, null, null, null, 100);
                server.sendBalloon(LogLevel.ERROR, msg, true);

                // Setting status "Validation failed"
                site.setStatus(SiteStatus.ChangeCommand.VALIDATION_FAILED);
            } finally {
                try {
                    // A failed save is only logged, so clients are still notified of the in-memory
                    // state.
                    site.save();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage(), ex);
                }
                notifyClientsAboutChanges(site);
            }
        })).start();
    }

    private void verifySiteDbTemplateFile(Site site) throws ValidationException {
        // Every stage uses the same pattern: open a log record, close it with OK or FAILED, and
        // notify clients in finally, so clients see each stage as it ends.
        long recordId = site.openValidationLogRecord("Template DB file validation");
        try {
            File file = new File(site.getSqlTemplateFile());
            // Only an existing path that is not a directory passes; a missing path or a directory
            // fails the stage.
            if (file.exists() && !file.isDirectory()){
                site.closeValidationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);

                return;
            }else{
                throw new ValidationException(String.format("Template DB file [%s] does not exist",file.getAbsolutePath()));
            }
        } catch (ValidationException e) {
            site.closeValidationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(),250)));
            // The exception thrown just above is caught here so the FAILED record gets the
            // shortened message. A new exception carrying the full message is then thrown to stop
            // the remaining stages.
            throw new ValidationException(e.getMessage());
        }finally {
            notifyClientsAboutChanges(site);
        }
    }

    /**
     * Stages run in a fixed order, and the first ValidationException ends the sequence. The order
     * is driver, connection, data and log path format (only when a template file is given), then
     * the database presence check.
     */
    private void verifySiteSqlServerOptions(Site site) throws ValidationException {
        // Check MS SQL Server JDBC driver
        checkMsSqlServerDriver(site);

        // Check connection to MS SQL server
        checkMsSqlServerConnection(site);

        // Checks only for new sites
        if (site.getSqlTemplateFile() != null) {
            checkMsSqlDataPathFormat(site);
            checkMsSqlLogPathFormat(site);
        }

        checkMsSqlCyvivioDatabaseStatus(site);
    }

    private void checkMsSqlDataPathFormat(Site site) throws ValidationException {
        long recordId = site.openValidationLogRecord("MS SQL Server Data path validation");
        try {
            // The path returned by verifySqlDataFileFormat decides the outcome. A missing parent
            // directory still closes the record as OK with a warning, so it does not fail
            // validation.
            String dataPath = verifySqlDataFileFormat(site, recordId, site.getSqlDataFile(), " \\", true);
            if (new File(dataPath).getParentFile().exists()) {
                site.closeValidationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
            } else {
                site.closeValidationLogRecord(recordId, "OK", "Warning! DIS did not find DB DATA path");
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ValidationException(e.getMessage());
        } finally {
            notifyClientsAboutChanges(site);
        }
    }

    private void checkMsSqlLogPathFormat(Site site) throws ValidationException {
        long recordId = site.openValidationLogRecord("MS SQL Server Log path validation");
        try {
            // Same rules as the data path stage, applied to the log file path.
            String logPath = verifySqlLogFileFormat(site, recordId, site.getSqlLogFile(), " \\", true);
            if (new File(logPath).getParentFile().exists()) {
                site.closeValidationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
            } else {
                site.closeValidationLogRecord(recordId, "OK", "Warning! DIS did not find DB LOG path");
            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new ValidationException(e.getMessage());
        } finally {
            notifyClientsAboutChanges(site);
        }
    }

    private void checkMsSqlServerDriver(Site site) throws ValidationException {

        long recordId = site.openValidationLogRecord("MS SQL Server driver validation");
        try {
            // Loading the driver class by name succeeds only when the JDBC driver is on the
            // classpath; ClassNotFoundException fails the stage.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            site.closeValidationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);

        } catch (ClassNotFoundException e) {
            logger.error(e.getMessage(), e);
            site.closeValidationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(),250)));
            throw new ValidationException(e.getMessage());
        }finally {
            notifyClientsAboutChanges(site);
        }
    }

    private void checkMsSqlServerConnection(Site site) throws ValidationException {
        long recordId = site.openValidationLogRecord("MS SQL Server connection validation");
        // With a trusted connection no user name or password is passed; otherwise the site's DIS
        // credentials are used.
        String userName = (site.isSqlDisTrustedConnection() ? null : site.getSqlDisUser());
        String password = (site.isSqlDisTrustedConnection() ? null : site.getSqlDisPsw());
        try (SqlExecutor executor = new SqlExecutor()) {
            // Connecting to master works whether or not the site's own database exists yet.
            if (!executor.connect(site.getSqlServer(), "master",
                    site.getSqlInstance(), userName, password,
                    site.getSqlPort(), site.isSqlDisTrustedConnection())) {

                String errMsg = String.format("Can not connect to SQL Server [%s\\%s], database [%s]",
                        site.getSqlServer(), site.getSqlInstance(), site.getSqlDatabase());
                site.closeValidationLogRecord(recordId, "FAILED", errMsg);

                // This ValidationException is not an IOException, so it passes the catch below;
                // try-with-resources still closes the executor.
                throw new ValidationException(errMsg);
            }

            // Check default MS SQL Data path
            executor.executeSql(String.format("SELECT SERVERPROPERTY('%s') AS [DefaultFile]","instancedefaultdatapath"));
            // The query result is discarded; the stage is marked OK only if the SERVERPROPERTY
            // query ran without throwing.
            site.closeValidationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            site.closeValidationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(),250)));
            throw new ValidationException(e.getMessage());
        } finally {
            notifyClientsAboutChanges(site);
        }
    }

    private void checkMsSqlCyvivioDatabaseStatus(Site site) throws ValidationException {
        String cyvivioDatabase = site.getSqlDatabase();
        long recordId = site.openValidationLogRecord(String.format("Check Cyvivio database [%s] is absent", cyvivioDatabase));
        List<Map<String, Object>> rs;
        String userName = (site.isSqlDisTrustedConnection() ? null : site.getSqlDisUser());
        String password = (site.isSqlDisTrustedConnection() ? null : site.getSqlDisPsw());
        try (SqlExecutor executor = new SqlExecutor()) {
            if (!executor.connect(site.getSqlServer(), "master", site.getSqlInstance(), userName, password, site.getSqlPort(), site.isSqlDisTrustedConnection())) {
                String errMsg = String.format("Can not connect to SQL Server [%s\\%s], database [%s]",
                        site.getSqlServer(), site.getSqlInstance(), site.getSqlDatabase());
                site.closeValidationLogRecord(recordId, "FAILED", errMsg);
                throw new ValidationException(errMsg);
            }

            // Check if database exists on MS SQL Server (quotes escaped for the SQL literal)
            rs = executor.executeSql(String.format("SELECT DB_ID(N'%s') AS [Database ID]",
                    String.valueOf(cyvivioDatabase).replace("'", "''")));
            // Doubling single quotes keeps a name such as a'b a valid literal, N'a''b'. DB_ID
            // yields NULL for an unknown name, so an empty result or a null "Database ID" counts
            // as absent. A null database name becomes the text "null" through String.valueOf.
            if (!rs.isEmpty() && (rs.get(0).get("Database ID") != null)) {
                // Cyvivio database exists
                cyvivioDbExists(site, recordId, cyvivioDatabase);
            } else {
                cyvivioDbNotExists(site, recordId, cyvivioDatabase);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            site.closeValidationLogRecord(recordId, "FAILED", removeSpecialSignsFromMessage(truncateMessage(e.getMessage(),250)));
            throw new ValidationException(e.getMessage());
        } finally {
            notifyClientsAboutChanges(site);
        }
    }

    private void cyvivioDbNotExists(Site site, long recordId, String dbName) throws ValidationException {
        // When the database is absent, the stage fails only if the site asks to use an existing
        // Cyvivio database.
        if (site.isUseExistingCyvivioDb()) {
            String errMsg = String.format("Cyvivio database [%s] not exists and you can not use [Use existing Cyvivio DB] option", dbName);
            site.closeValidationLogRecord(recordId, "FAILED", errMsg);
            throw new ValidationException(errMsg);
        } else {
            site.closeValidationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
        }
    }

    private void cyvivioDbExists(Site site, long recordId, String dbName) throws ValidationException {
        // An existing database fails the stage only when neither flag is set; overwrite or
        // use-existing alone lets it pass. Example: overwrite false and use-existing true closes
        // as OK.
        if (!site.isOverwriteExistingDatabase() && !site.isUseExistingCyvivioDb()) {
            String errMsg = String.format("Cyvivio database [%s] exists, but you can not overwrite it", dbName);
            site.closeValidationLogRecord(recordId, "FAILED", errMsg);
            throw new ValidationException(errMsg);
        } else {
            site.closeValidationLogRecord(recordId, "OK", STAGE_COMPLETED_OK_MSG);
        }
    }
}
