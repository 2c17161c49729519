/*
 * Reloads a site's other mapping sources from the site's own SQL database when a command asks for
 * it. processTargetCommand loads the Site by name and checks its status. An unknown site, or any
 * status other than READY_FOR_MAPPING, is reported through entityProblemNotification and the
 * command returns without throwing. Otherwise the private reader writes user log records and
 * notifies clients before and after the read. It connects an SqlExecutor with the site's
 * connection settings, fetches the sources, optionally clears the stored ones and saves the
 * fetched list. Any failure is logged at ERROR level and rethrown as SQLException.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ImportOtherMappingSrc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

public class ImportOtherMappingSrcProcessor extends ServerCommandProcessor {

    public ImportOtherMappingSrcProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(final Message command) throws SQLException {
        // The cast assumes only ImportOtherMappingSrc messages are routed to this processor; any
        // other Message type raises ClassCastException here.
        ImportOtherMappingSrc io = (ImportOtherMappingSrc) command;
        String siteName = io.getCyvivioSite();
        boolean resetOtherMapping = io.isResetOtherMapping();

        Site site = Site.loadByName(siteName);
        if (site == null) {
            String msg = String.format("[Server] - Site [%s] is not in database", siteName);
            // Returning instead of throwing means an unknown site is reported to users but is not
            // a processing failure for the caller.
            entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        // Only READY_FOR_MAPPING lets the reload proceed; for any other status the message names
        // that status and nothing is read or changed.
        if (status != SiteStatus.READY_FOR_MAPPING) {
            String msg = String
                .format("[Server] - Reloading other mapping sources for Site [%s] was canceled because Site Status is [%s]",
                    siteName, status.toString());
            entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
            return;
        }
        readOtherMappingSrcsFromCyvivioDatabase(selectCyvivioDbName(site), site, resetOtherMapping);

    }

    private void readOtherMappingSrcsFromCyvivioDatabase(final String dbName, final Site site, final boolean resetOtherMapping)
        throws SQLException {
        UserLogDetail.createRecord(LogLevel.INFO, String
            .format("[Server] - Reading other mapping sources from Site [%s] database...", site.getName()),
                site.getName(), server.getName(), null, null, null, null, 0);
        // This is the first of two notifications. The finally block sends the second, so clients
        // hear once at start and once on every exit, failures included.
        notifyClientsAboutChanges(site);
        try (SqlExecutor executor = new SqlExecutor()) {
            // A false return is turned into an SQLException so that it goes through the same
            // catch, which writes the ERROR user record and rethrows.
            if (!executor.connect(site.getSqlServer(), dbName, site.getSqlInstance(),
                site.getSqlDisUser(), site.getSqlDisPsw(), site.getSqlPort().intValue(), site.isSqlDisTrustedConnection())) {
                logger.error("cant connect to sql server");
                throw new SQLException("Can't connect to DB");
            }
            // The fetch runs before any reset, so if it throws, the sources already stored for the
            // site are left untouched.
            List<OtherMappingSrc> otherMappingSrcs = getOtherMappingSrcFromDb(site, executor, 0L);
            if (resetOtherMapping) {
                UserLogDetail.createRecord(LogLevel.INFO,
                        String.format("[Server] - Other mapping sources are resetting for Site [%s]...", site.getName() ),
                        site.getName(), server.getName(),
                        null, null, null, null, 0);
                // The reset is reached only after a successful fetch; without the flag,
                // saveOtherMappingSrcs runs with the existing entries left in place.
                site.resetOtherMappingSrcs();
            }
            site.saveOtherMappingSrcs(otherMappingSrcs);
            logger.debug("Other mapping src in database [{}]: {}", dbName, otherMappingSrcs);
            UserLogDetail.createRecord(LogLevel.INFO,
                String.format("[Server] - Other mapping sources [%s] were read from Site [%s] database",
                    otherMappingSrcs.stream().map(OtherMappingSrc::getIdentifier).collect(Collectors.joining(", ", "{", "}")),
                    site.getName()),
                site.getName(), server.getName(),
                null, null, null, null, 0);

        } catch (IOException | SQLException e) {
            logger.error(e.getMessage(), e);
            UserLogDetail.createRecord(LogLevel.ERROR,
                String.format("[Server] - Can not read other mapping sources from Site [%s] database: %s",
                    site.getName(), removeSpecialSignsFromMessage(e.getMessage())),
                site.getName(), server.getName(),
                null, null, null, null, 100);
            // The new exception carries only the message text and no cause, so the original type
            // and stack trace survive only in the logger entry above.
            throw new SQLException(e.getMessage());
        } finally {
            notifyClientsAboutChanges(site);
        }
    }
}
