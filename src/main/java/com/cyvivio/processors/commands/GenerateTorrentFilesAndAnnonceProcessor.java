/*
 * Regenerates the setup repository's torrent files and announce in the background. It runs only
 * when a repository path exists, the repository is not locked and every site is READY. The
 * background task locks the repository, runs the regeneration inside a transaction and logs
 * completion, then unlocks and notifies clients in finally. The caller logs the start and notifies
 * clients right after scheduling the task, without waiting for it.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.SetupTorrentServer;
import com.cyvivio.server.repository.RepositoryManager;
import com.cyvivio.servercommands.GenerateTorrentFilesAndAnnonce;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.jms.JMSException;
import javax.transaction.SystemException;

public class GenerateTorrentFilesAndAnnonceProcessor extends ServerCommandProcessor {
	public GenerateTorrentFilesAndAnnonceProcessor(DisServer server) {
		super(server);
	}

	@Override
	protected void processTargetCommand(Message command) throws SQLException, IOException, JMSException {
		GenerateTorrentFilesAndAnnonce gtfa = (GenerateTorrentFilesAndAnnonce) command;
		final String siteName = gtfa.getCyvivioSite();
		final Path repositoryPath = server.getRepositoryManager().getPath();
		// Without a repository path there is nothing to regenerate, and this exit sends no
		// notification.
		if (repositoryPath == null) {
			return;
		}

		if (server.getRepositoryManager().isSetupRepositoryLocked()) {
			String message = String.format("[Server] - Currently, the setup repository [%s] is locked. Operation stopped." +
					" Maybe torrent indexing works now. Try to repeat your operation later", repositoryPath);
			entityProblemNotification(siteName, message, message, "ALL", null, null, null);
			return;
		}
		List<Site> sites = Site.readAll();
		// The first site whose status is not READY aborts the whole command; when there are no
		// sites at all, the check passes.
		for (Site site : sites) {
			SiteStatus siteStatus = site.getStatus();
			if (siteStatus != SiteStatus.READY) {
				String message = String.format("[Server] - You can not change DIS system configuration while there is a site with current activity. Site [%s] has status [%s]",
						site.getName(), siteStatus);
				entityProblemNotification(siteName, message, message, "ALL", null, null, null);
				return;
			}
		}
		// The REPOSITORY_URL setting carries the repository path and is used here only as the
		// object that clients are notified about.
		final Setting setting = new Setting("REPOSITORY_URL", repositoryPath.toString());

		CompletableFuture.runAsync(new LoggedRunnable(() -> {
			RepositoryManager setupRepository = server.getRepositoryManager();
			try {
				// The lock is taken before the transaction starts and released in finally, so it
				// is freed after both success and failure.
				setupRepository.lockSetupRepository();
				utx.begin();
				utx.setTransactionTimeout(120);
				SetupTorrentServer setupTorrentServer = server.getRepositoryManager().getSetupTorrentServer();
				// When there is no torrent server, no regeneration happens, but the completion
				// record is still written and committed.
				if (setupTorrentServer != null) {
					setupTorrentServer.regenerateTorrentFilesAndAnnounce();
				}
				String msg = String.format("[Server] - Repository [%s] torrent files and announce generated", repositoryPath);
				UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, null, null, null, 100);
				notifyClientsAboutChanges(setting);
				utx.commit();
			} catch (Exception e) {
				// A failure is only logged and rolled back; no user log record or balloon reports
				// it.
				logger.error(e.getMessage(), e);
				try {
					utx.rollback();
				} catch (SystemException se) {
					logger.error(se.getMessage(), se);
				}
			} finally {
				setupRepository.unlockSetupRepository();
				notifyClientsAboutChanges(setting);
			}
		})
		);
		String msg = String.format("[Server] - Started generate torrent files and announce in Repository [%s]", repositoryPath);
		UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, null, null, null, 0);
		notifyClientsAboutChanges(setting);
	}
}
