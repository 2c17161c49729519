/*
 * Handles a command to stop a site's active version on every host of the site.
 * processTargetCommand checks that the site exists, is READY or IN_WORK, and has a RUNNING active
 * version with no operation in progress and at least one host; a failed check sends a problem
 * notification and ends. It then wraps one StopVersionMessage for all hosts and opens a STOPPING
 * operation record per host. The per-host sends go to a background task, and the site status is
 * set, saved and announced without waiting for that task. The task runs each host in its own user
 * transaction and ends by storing the message as the site's version repair agent message.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.StopVersionOnSite;
import com.cyvivio.tools.CompletableFutureEx;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.jms.JMSException;
import javax.transaction.SystemException;

public class StopVersionOnSiteProcessor extends ServerCommandProcessor {

  public StopVersionOnSiteProcessor(DisServer server) {
    super(server);
  }

  @Override
  protected void processTargetCommand(Message command) throws SQLException {
    // The cast assumes a StopVersionOnSite; any other message type throws ClassCastException here.
    StopVersionOnSite stopVersionOnSite = (StopVersionOnSite) command;

    String siteName = stopVersionOnSite.getCyvivioSite();
    boolean stopAllCyvivioProcesses = stopVersionOnSite.isStopAllCyvivioProcesses();

    Site site = Site.loadByName(siteName);
    if (site == null) {
      // Unlike the start command, the missing-site notification passes the site name, not "ALL",
      // as the fourth argument.
      entityProblemNotification(siteName,
          String.format("[Server] - Site [%s] is not in database", siteName), null,
          siteName, null, null, null);
      return;
    }

    SiteStatus status = site.getStatus();
    if (status != SiteStatus.READY && status != SiteStatus.IN_WORK) {
      String message = String.format(
          "[Server] - Stop Active Version on Site [%s] was canceled because Site Status is [%s]",
          siteName, status);
      entityProblemNotification(siteName, message, null,
          null, null, null, null);
      return;
    }

    VersionInfo activeVersion = site.getActiveVersion();
    if (activeVersion == null) {
      String message = String.format(
          "[Server] - Cannot find Active Version on Site [%s]", siteName);
      entityProblemNotification(siteName, message, null,
          null, null, null, null);
      return;
    }

    String version = activeVersion.getVersion();
    String hotfix = activeVersion.getHotfix();
    String revision = activeVersion.getRevision();

    VersionStatus versionStatus = activeVersion.getStatus();
    // Only a RUNNING version can be stopped; ACTIVE, STARTING or any other status is rejected with
    // the version, hotfix and revision attached.
    if (versionStatus != VersionStatus.RUNNING) {
      String message = String.format(
          "[Server] - Stop Active Version on Site [%s] was canceled because Version Status is [%s]",
          siteName, versionStatus);
      entityProblemNotification(siteName, message, null, null,
          version, hotfix, revision);
      return;
    }

    if (site.versionOperationsInProgress(version, hotfix, revision)) {
      String message = String.format(
          "[Server] - [%s] operation on Version [%s] is canceled because previous operation on this Version is not finished",
          "Stop", Version.getPrintable(version, hotfix, revision));
      entityProblemNotification(siteName, message, null,
          "ALL", version, hotfix, revision);
      return;
    }

    site.loadHosts(true);

    List<Host> hosts = site.getHosts();
    if (hosts.isEmpty()) {
      entityProblemNotification(siteName,
          String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName),
          null, siteName, version, hotfix, revision);
      return;
    }

    // stopAllCyvivioProcesses from the command goes into the message as is, together with the
    // configured maximum execution time in seconds.
    StopVersionMessage stopMessage = new StopVersionMessage(siteName, version,
        hotfix, revision,
        DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(),
        stopAllCyvivioProcesses);

    AgentCommandMessageWrapper wrappedMessage;
    try {
      // Wrapping happens once, before any host record exists, so an IOException here ends the
      // command with no record to close.
      wrappedMessage = new AgentCommandMessageWrapper(stopMessage);
    } catch (IOException e) {
      String message = String.format("[Server] - Stop Version [%s] failed: %s",
          Version.getPrintable(version, hotfix, revision), e.getMessage());
      String balloonMessage = String.format("[Server] - Stop Version [%s] failed: %s",
          Version.getPrintable(version, hotfix, revision),
          e.getClass().getSimpleName());
      entityProblemNotification(siteName, message, balloonMessage,
          "ALL", version, hotfix, revision);
      return;
    }

    // Records are opened on this thread before the background sends start, so each host's record
    // exists when its send closes it.
    for (Host host : hosts) {
      server.createOperationOnHostRecord(
              OperationIDStorage.getId(), siteName, host.getName(),
          host.getId(), version, hotfix, revision, VersionStatus.STOPPING);
    }

    sendStopVersionMessageToAllHosts(site, hosts, wrappedMessage,
        version, hotfix, revision);

    // These steps run right after the sends are scheduled, so they can happen before any host has
    // been sent its message.
    site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
    site.save();

    notifyClientsAboutChanges(site);
  }

  private void sendStopVersionMessageToAllHosts(Site site,
      List<Host> hosts,
      AgentCommandMessageWrapper wrapper,
      String version, String hotfix, String revision) {
    // Sends run on another thread through a CompletableFutureEx sized to the host count. Each host
    // gets its own user transaction, so a failure rolls back only that host's changes.
    // The versions are read here, in the command's transaction: the sends begin before it commits, and once
    // the first host's stop is saved the version's last operation is the stop, whose records are not yet visible.
    hosts.forEach(Host::loadCyvivioVersions);
    CompletableFutureEx future = new CompletableFutureEx(hosts.size());
    future.runAsync(new LoggedRunnable(() ->  {
      String siteName = site.getName();
      for (Host host : hosts) {
        try {
          utx.begin();
          utx.setTransactionTimeout(120);//sec

          sendStopVersionMessageToHost(siteName, host, wrapper,
              version, hotfix, revision);

          utx.commit();
        } catch (Exception e){
          logger.error(e.getMessage(),e );
          try {
            utx.rollback();
          } catch (SystemException | IllegalStateException se){
            logger.error(se.getMessage(), se);
          }
        }
      }
      // Runs after the loop over all hosts, whether or not single hosts failed.
      notifyClientsAboutChanges(new Host());

      site.saveVersionRepairAgentMessage(wrapper.getContentAsString());
    }));
  }

  /**
   * SQLException and any exception other than JMSException propagate to the loop in
   * sendStopVersionMessageToAllHosts, which rolls back this host's transaction.
   */
  private void sendStopVersionMessageToHost(String siteName, Host host,
      AgentCommandMessageWrapper wrapper, String version,
      String hotfix, String revision)
      throws SQLException {
    String hostName = host.getName();
    try {
      VersionInfo active = host.getActiveCyvivioVersion();
      // A host whose active version is already ACTIVE closes its record as ACTIVE at INFO level
      // and gets no message.
      if (active.getStatus() == VersionStatus.ACTIVE) {
        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix,
            revision, VersionStatus.ACTIVE, LogLevel.INFO);
        return;
      }

      // The STOP status is saved before the send, inside this host's transaction.
      active.setNewOperation(true);
      active.setStatusByCommand(VersionStatus.ChangeCommand.STOP);
      host.save();

      server.getMqManager().sendMessageToHost(wrapper, hostName);

      String msg = String.format(
          "[Server] - Stopping Active Version [%s] on Host [%s]...",
          Version.getPrintable(version, hotfix, revision), hostName);
      UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName,
          null, version, hotfix, revision, 0);
    } catch (JMSException e){
      logger.error(e.getMessage(),e);

      String msg = String.format("[Server] - Stop Version [%s] on Host(s) failed: %s",
          Version.getPrintable(version, hotfix, revision), e.getMessage());
      UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName,
          null, version, hotfix, revision, 100);
      sendBalloon(LogLevel.ERROR, msg);

      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix,
          revision, VersionStatus.FAILED, LogLevel.ERROR);
    }
  }
}
