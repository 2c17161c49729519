/*
 * Reloads a site's transfer sessions from the site's own SQL database when a command asks for it.
 * processTargetCommand resolves the Site by name and accepts only READY_FOR_MAPPING. A missing
 * site or a wrong status is reported with entityProblemNotification, and the command ends without
 * an exception. The private reader brackets the work with two client notifications and user log
 * records. It opens an SqlExecutor from the site's SQL settings, reads the sessions, clears the
 * stored sessions if the command asked for it, and saves what it read. Connection, read and save
 * errors become an ERROR record and a rethrown SQLException.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ImportTransferSessions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

public class ImportTransferSessionsProcessor extends ServerCommandProcessor {


    public ImportTransferSessionsProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(final Message command) throws SQLException {
        // A Message of any other type than ImportTransferSessions fails this cast with
        // ClassCastException.
        ImportTransferSessions it = (ImportTransferSessions) command;
        String siteName = it.getCyvivioSite();
        boolean resetTransferSessions = it.isResetTransferSessions();

        Site site = Site.loadByName(siteName);
        if (site == null) {
            String msg = String.format("[Server] - Site [%s] is not in database", siteName);
            // The same text is passed twice, and the method returns normally, so callers do not
            // see an unknown site as an error.
            entityProblemNotification(siteName, msg, msg,
                server.getName(), null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        // For any status but READY_FOR_MAPPING the reload is refused, and the current status is
        // included in the message.
        if (status != SiteStatus.READY_FOR_MAPPING) {
            String msg = String.format("[Server] - Reloading Transfer sessions for Site [%s] was canceled because Site Status is [%s]",
                    siteName, status.toString());
            entityProblemNotification(siteName, msg, msg,
                    server.getName(), null, null, null);
            return;
        }
        readTransferSessionsFromCyvivioDatabase(selectCyvivioDbName(site), site, resetTransferSessions);
    }

    private void readTransferSessionsFromCyvivioDatabase(final String dbName, final Site site, final boolean resetTransferSessions)
        throws SQLException {
        UserLogDetail.createRecord(LogLevel.INFO, String
                .format("[Server] - Reading Transfer Sessions from Site [%s] database...", site.getName()),
            site.getName(), server.getName(), null, null, null, null, 0);
        // Clients are notified here at the start and again in finally, so a second notification
        // follows even when connecting or reading fails.
        notifyClientsAboutChanges(site);
        try (SqlExecutor executor = new SqlExecutor()) {
            // A failed connect is thrown as SQLException so that the catch below handles it like
            // any other read error.
            if (!executor.connect(site.getSqlServer(), dbName, site.getSqlInstance(),
                site.getSqlDisUser(), site.getSqlDisPsw(), site.getSqlPort().intValue(), site.isSqlDisTrustedConnection())) {
                logger.error("cant connect to sql server");
                throw new SQLException("Can't connect to DB");
            }
            // Sessions are read before the optional reset; a read error therefore never clears the
            // sessions the site already holds.
            List<TransferSession> transferSessions = getTransferSessionsFromDb(site, executor, 0L);
            if (resetTransferSessions) {
                UserLogDetail.createRecord(LogLevel.INFO,
                    String.format("[Server] - Transfer Session are resetting for Site [%s]...", site.getName()),
                    site.getName(), server.getName(),
                    null, null, null, null, 0);
                // Clearing happens only when requested and only after a successful read; otherwise
                // saveTransferSessions is called with the old sessions still present.
                site.resetTransferSessions();
            }
            site.saveTransferSessions(transferSessions);
            logger.debug("Transfer Sessions in database [{}]: {}", dbName, transferSessions);
            UserLogDetail.createRecord(LogLevel.INFO,
                String.format("[Server] - Transfer Sessions [%s] were read from Site [%s] database",
                    transferSessions.stream().map(TransferSession::getName).collect(Collectors.joining(", ", "{", "}")),
                    site.getName()),
                site.getName(), server.getName(),
                null, null, null, null, 0);

        } catch (IOException | SQLException e) {
            logger.error(e.getMessage(), e);
            UserLogDetail.createRecord(LogLevel.ERROR,
                String.format("[Server] - Can not read Transfer Sessions from Site [%s] database: %s",
                    site.getName(), removeSpecialSignsFromMessage(e.getMessage())),
                site.getName(), server.getName(),
                null, null, null, null, 100);
            // The rethrown SQLException is built from the message alone and has no cause attached;
            // the full trace is only in the logger call above.
            throw new SQLException(e.getMessage());
        } finally {
            notifyClientsAboutChanges(site);
        }
    }

}
