/*
 * Reloads the UNC storage list of a site from the site's own SQL database when a command asks for
 * it. processTargetCommand loads the Site by name and continues only when its status is
 * READY_FOR_MAPPING. Otherwise it reports through entityProblemNotification and returns quietly.
 * The reader notifies clients at start and on every exit. It connects an SqlExecutor with the
 * site's settings and fetches the storages as maps of column values. It optionally resets the
 * stored storages and then saves the fetched ones. Errors are recorded at ERROR level and rethrown
 * as SQLException.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ImportUncStorages;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ImportUncStoragesProcessor extends ServerCommandProcessor {

    public ImportUncStoragesProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(final Message command) throws SQLException {
        // Any message that is not an ImportUncStorages makes this cast throw ClassCastException.
        ImportUncStorages iu = (ImportUncStorages) command;
        String siteName = iu.getCyvivioSite();
        boolean resetUncStorages = iu.isResetUncStorages();

        Site site = Site.loadByName(siteName);
        if (site == null) {
            String msg = String.format("[Server] - Site [%s] is not in database", siteName);
            // The problem is reported and the method returns normally, so an unknown site does not
            // surface as an exception.
            entityProblemNotification(siteName, msg, msg,
                server.getName(), null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        // Every status except READY_FOR_MAPPING cancels the reload, and the message states the
        // site's actual status.
        if (status != SiteStatus.READY_FOR_MAPPING) {
            String msg = String.format("[Server] - Reloading UNC Storages for Site [%s] was canceled because Site Status is [%s]",
                    siteName, status.toString());
            entityProblemNotification(siteName, msg, msg,
                    server.getName(), null, null, null);
            return;
        }
        readUncStoragesFromCyvivioDatabase(selectCyvivioDbName(site), site, resetUncStorages);
    }

    private void readUncStoragesFromCyvivioDatabase(String dbName, Site site, boolean resetUncStorages) throws SQLException {
        UserLogDetail.createRecord(LogLevel.INFO, String
                .format("[Server] - Reading UNC Storages from Site [%s] database...", site.getName()),
            site.getName(), server.getName(), null, null, null, null, 0);
        // First notification; finally sends a second one, including when the connection or the
        // read throws.
        notifyClientsAboutChanges(site);
        try (SqlExecutor executor = new SqlExecutor()) {
            // Turning a false result into an SQLException routes it through the shared catch with
            // its ERROR user record and rethrow.
            if (!executor.connect(site.getSqlServer(), dbName, site.getSqlInstance(),
                site.getSqlDisUser(), site.getSqlDisPsw(), site.getSqlPort().intValue(), site.isSqlDisTrustedConnection())) {
                logger.error("cant connect to sql server");
                throw new SQLException("Can't connect to DB");
            }
            // Each storage is a map keyed by column name; only the "path" key is read below.
            // Fetching before the reset keeps the stored list intact if the read fails.
            List<Map<String, Object>> uncStorages = getUncStoragesFromDb(site, executor, 0L);
            if (resetUncStorages) {
                UserLogDetail.createRecord(LogLevel.INFO,
                        String.format("[Server] - UNC Storages are resetting for Site [%s]...", site.getName() ),
                        site.getName(), server.getName(),
                        null, null, null, null, 0);
                // The reset runs only with the flag set and only after a successful fetch;
                // saveUncStorages is called either way.
                site.resetUncStorages();
            }
            site.saveUncStorages(uncStorages);
            logger.debug("UNC Storages in database [{}]: {}", dbName, uncStorages);
            UserLogDetail.createRecord(LogLevel.INFO,
                String.format("[Server] - UNC Storages [%s] were read from Site [%s] database",
                    uncStorages.stream().map(item -> (String) item.get("path")).collect(Collectors.joining(", ", "{", "}")),
                    site.getName()),
                site.getName(), server.getName(),
                null, null, null, null, 0);

        } catch (IOException | SQLException e) {
            logger.error(e.getMessage(), e);
            UserLogDetail.createRecord(LogLevel.ERROR,
                String.format("[Server] - Can not read UNC Storages from Site [%s] database: %s",
                    site.getName(), removeSpecialSignsFromMessage(e.getMessage())),
                site.getName(), server.getName(),
                null, null, null, null, 100);
            // Only the message is kept in the new SQLException; it has no cause, so the stack
            // trace is only in the logger entry.
            throw new SQLException(e.getMessage());
        } finally {
            notifyClientsAboutChanges(site);
        }
    }
}
