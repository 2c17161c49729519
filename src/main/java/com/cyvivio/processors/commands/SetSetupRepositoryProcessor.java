/*
 * Changes the setup repository path after running four checks in order: the repository manager
 * must not be locked, every site must be in an allowed status, a non-UNC path needs torrent mode,
 * and the path must exist. A failed check reports the problem and returns before anything is
 * saved. On success the REPOSITORY_URL setting is created or updated by getSetting and saved, and
 * the switch of the RepositoryManager path runs on a background thread between lockSetupRepository
 * and unlockSetupRepository. The calling thread does not wait for it: it logs success and notifies
 * clients right after submitting the task.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.repository.RepositoryManager;
import com.cyvivio.servercommands.SetSetupRepository;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSetupRepositoryProcessor extends ServerCommandProcessor {
    private static final Logger logger = LoggerFactory.getLogger(SetSetupRepositoryProcessor.class);

    public SetSetupRepositoryProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        SetSetupRepository ssr = (SetSetupRepository) command;
        // The trimmed path drives the checks and the new path, while the success and failure
        // messages below quote the untrimmed value from the command.
        String repositoryPath = ssr.getRepository().trim();
        String siteName = server.getSite();
        String hostName = server.getName();
        boolean force = ssr.isForce();
        // The lock is checked before any database read; while a background switch holds the lock,
        // a second request stops here.
        if (server.getRepositoryManager().isSetupRepositoryLocked()) {
            String message = String.format(
                    "[Server] - Currently, the setup repository [%s] is locked. Operation stopped. " +
                            "Maybe torrent indexing works now. Try to repeat your operation later",
                    server.getRepositoryManager().getPath());
            entityProblemNotification(
                    siteName,
                    message,
                    message,
                    "ALL",
                    null, null, null);
            return;
        }
        // The first site whose status is outside the allowed list aborts the whole operation and
        // is named in the message; with no sites at all the loop passes.
        List<Site> sites = Site.readAll();
        for (Site site : sites) {
            SiteStatus siteStatus = site.getStatus();
            if (!(siteStatus == SiteStatus.READY
                    || siteStatus == SiteStatus.CREATED
                    || siteStatus == SiteStatus.DEPLOYING
                    || siteStatus == SiteStatus.DEPLOY_FAILED
                    || siteStatus == SiteStatus.VALIDATING
                    || siteStatus == SiteStatus.VALIDATED
                    || siteStatus == SiteStatus.VALIDATION_FAILED
                    || siteStatus == SiteStatus.GENERATING
                    || siteStatus == SiteStatus.GENERATION_FAILED
                    || siteStatus == SiteStatus.READY_FOR_MAPPING
                    || siteStatus == SiteStatus.MAPPED
                    || siteStatus == SiteStatus.FROM_SCRATCH_VALIDATED)) {
                String message = String.format("[Server] - You can not change DIS system configuration while " +
                                "there is a site with current activity. Site [%s] has status [%s]",
                        site.getName(),
                        siteStatus);
                entityProblemNotification(
                        siteName,
                        message,
                        message,
                        "ALL",
                        null, null, null);
                return;
            }
        }

        // The Java literal is two backslash characters, so with torrent off a path such as
        // D:\setup is rejected while \\srv\share passes; an empty path skips this check.
        if (!repositoryPath.isEmpty() && !repositoryPath.contains("\\\\") && !server.isUsingTorrent()) {
            String message = String.format("[Server] - You can not use a non-UNC path [%s] if the torrent protocol is deactivated. " +
                    "Use [\\\\<host-name>\\<folder>]", repositoryPath);
            entityProblemNotification(
                    server.getSite(),
                    message,
                    message,
                    hostName,
                    null, null, null);
            return;
        }
        // The path is tested on the file system this server process sees, and this failure sends
        // no balloon.
        if (!new File(repositoryPath).exists()) {
            String message = String.format("[Server] - Path [%s] does not exist", repositoryPath);
            entityProblemNotification(
                    server.getSite(),
                    message,
                    null,
                    hostName,
                    null, null, null);
            return;
        }

        // getSetting runs before the try below, so an exception it raises is not caught in this
        // method; a path equal to the stored one is still saved and switched again.
        Setting setting = getSetting(siteName, hostName, repositoryPath);
        try {
            // The setting is saved before the switch is submitted, so a failed save lands in the
            // catch and the path is never switched.
            setting.save();
            // switch the setup repository in a separate thread
            Setting s = setting;
            // runAsync without an executor uses the common fork-join pool, and the returned future
            // is dropped, so errors inside the task are only logged there.
            CompletableFuture.runAsync(new LoggedRunnable(() -> {
                RepositoryManager setupRepository = server.getRepositoryManager();
                try {
                    // The lock is held for the whole switch and released in finally, so a failing
                    // setPath cannot leave the repository locked.
                    setupRepository.lockSetupRepository();
                    Path path = new File(repositoryPath).toPath();
                    setupRepository.setPath(path, force);
                    // s refers to the same object as setting, so clients are notified twice on
                    // success and once on failure.
                    notifyClientsAboutChanges(s);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    setupRepository.unlockSetupRepository();
                    notifyClientsAboutChanges(setting);
                }
            }));
            // This record is written as soon as the task is submitted, before the path switch has
            // run or could have failed.
            String msg = String.format("[Server] - Repository [%s] was set", ssr.getRepository());
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, null, null, null, 100);
            notifyClientsAboutChanges(setting);
        } catch (Exception e) {
            String message = String.format("[Server] - Cannot set Repository [%s]: %s", ssr.getRepository(), e.getMessage());
            String balloonMessage =
                    String.format("[Server] - Cannot set Repository [%s]: %s", ssr.getRepository(), e.getClass().getSimpleName());
            // Unlike the other reports, this one passes an empty site name.
            entityProblemNotification("", message, balloonMessage, hostName, null,null, null);
        }
    }

    /**
     * Looks up REPOSITORY_URL; with no stored setting it returns a new, unsaved one holding the
     * requested path. Otherwise it compares stored and requested values as Path objects: equal
     * paths only add an INFO record, and different ones overwrite the value in memory. Saving is
     * left to the caller.
     */
    private Setting getSetting(String siteName, String hostName, String repositoryPath) {
        Setting setting = Setting.findByName("REPOSITORY_URL");
        if (setting == null) {
            return new Setting("REPOSITORY_URL", repositoryPath);
        } else {
            Path currentPath = Paths.get(setting.getValue());
            if (currentPath.equals(Paths.get(repositoryPath))) {
                String message = String.format("[Server] - Path is already set. No need to replace: %s", repositoryPath);
                logger.warn(message);
                UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, null, null, null, 100);
                return setting;
            } else {
                setting.setValue(repositoryPath);
                return setting;
            }
        }
    }
}
