/*
 * Deletes the installation files whose ids are listed in the command, either regular files or
 * manual-fix (MF) files. First it checks every site's status; any site outside the allowed list
 * cancels the request before a file is touched. Each regular file is deleted together with its
 * child MF files. For every file, processFile removes it from the repository and then from the
 * database, writes a user-log record, and notifies clients. A failure with one file is reported
 * and does not stop the others.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.InstallationFile;
import com.cyvivio.datamodel.InstallationFileIfc;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.DeleteSetupFileFromRepository;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSetupFileFromRepositoryProcessor extends ServerCommandProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DeleteSetupFileFromRepositoryProcessor.class);

    public DeleteSetupFileFromRepositoryProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        // A single site with a status outside this list aborts the whole command, even when the
        // files have nothing to do with that site.
        List<Site> sites = Site.readAll();
        for (Site site : sites) {
            SiteStatus siteStatus = site.getStatus();
            if (siteStatus != SiteStatus.READY &&
                    siteStatus != SiteStatus.CREATED &&
                    siteStatus != SiteStatus.DEPLOYING &&
                    siteStatus != SiteStatus.DEPLOY_FAILED &&
                    siteStatus != SiteStatus.VALIDATING &&
                    siteStatus != SiteStatus.VALIDATED &&
                    siteStatus != SiteStatus.VALIDATION_FAILED &&
                    siteStatus != SiteStatus.GENERATING &&
                    siteStatus != SiteStatus.GENERATION_FAILED &&
                    siteStatus != SiteStatus.READY_FOR_MAPPING &&
                    siteStatus != SiteStatus.MAPPED &&
                    siteStatus != SiteStatus.FROM_SCRATCH_VALIDATED) {
                String message = String.format("[Server] - You can not change DIS system configuration while there " +
                        "is a site with current activity. Site [%s] has status [%s]", site.getName(), siteStatus);
                entityProblemNotification(site.getName(), message, message, "ALL", null, null, null);
                return;
            }
        }
        DeleteSetupFileFromRepository dfr = (DeleteSetupFileFromRepository) command;
        List<Long> fileIds = dfr.getFileIds();
        boolean isManualFix = dfr.isManualFix();
        // The file set comes from filtering every known file of the chosen kind by id. Ids that
        // match no file are skipped silently, and a repeated id still selects its file only once.
        List<InstallationFileIfc> files = (isManualFix ? MfInstallationFile.getAll() : InstallationFile.getAll())
                .stream().filter(x -> fileIds.contains(x.getId())).collect(Collectors.toList());
        logger.debug("deleting {}setup files count: {}", (isManualFix ? "MF " : ""), files.size());
        files.forEach(file -> {
            if (isManualFix) {
                processFile(file, true);
            } else {
                // Deleting a regular file also deletes all of its child MF files, each one after
                // the parent. They are found first: the lookup joins on the parent's row.
                List<MfInstallationFile> relatedMfs = ((InstallationFile) file).getAllChildrenForParent();
                processFile(file, false);
                if (relatedMfs.size() > 0) {
                    logger.debug("deleting child MF setup files count: {}", relatedMfs.size());
                    relatedMfs.forEach(mfFili -> processFile(mfFili, true));
                }
            }
        });
    }

    /**
     * Handles one file: repository deletion, then database deletion, then an INFO record. Any
     * exception in those steps becomes an ERROR record and a balloon instead of being thrown, so
     * the caller's loop keeps going.
     */
    private void processFile(InstallationFileIfc file, boolean isManualFix) {
        try {
            logger.debug("deleting {}setup file: {}", (isManualFix ? "MF " : ""), file);
            // The repository copy is removed first and the database row second. A failure in
            // either step lands in the catch with the same message.
            server.getRepositoryManager().deleteFile(file.getFullPath());
            file.deleteFromDb();
            String message = String.format("[Server] - %s Setup file deleted from repository [%s]",
                isManualFix ? "MF " : "", file.getFullPath());
            UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(), server.getName(), null,
                    null, null, null, 100);
        } catch (Exception e) {
            String message = String.format("[Server] - Deletion of %ssetup file [%s] from repository failed ",
                    (isManualFix ? "MF " : ""), file.getFullPath());
            UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(), server.getName(), null,
                    null, null, null, 100);
            sendBalloon(LogLevel.ERROR, message);
        }
        // Clients are notified after both success and failure, so their view is refreshed either
        // way.
        notifyClientsAboutChanges(file);
    }
}
