/*
 * Handles a command to start a site's active version on every host of the site.
 * processTargetCommand checks in turn that the site exists, is READY or IN_WORK, has an active
 * version, needs no Cyvivio database downgrade, has an ACTIVE version with no operation in
 * progress, and has hosts. The first check that fails sends a problem notification and ends the
 * command. It then builds one agent message for all hosts and opens a STARTING operation record
 * per host. It sends to each host, closing that host's record when the host is skipped or fails,
 * and finally moves the site into its version-operation status and saves it.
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
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.StartVersionOnSite;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * server and logger used here come from ServerCommandProcessor.
 */
public class StartVersionOnSiteProcessor extends ServerCommandProcessor {

  public StartVersionOnSiteProcessor(DisServer server) {
    super(server);
  }

  @Override
  protected void processTargetCommand(Message command) throws SQLException {
    // The cast assumes a StartVersionOnSite; any other message type throws ClassCastException
    // here.
    StartVersionOnSite startVersionOnSite = (StartVersionOnSite) command;

    String siteName = startVersionOnSite.getCyvivioSite();
    boolean runDataIntegrity = startVersionOnSite.isRunDataIntegrity();

    Site site = Site.loadByName(siteName);
    if (site == null) {
      // The fourth argument is "ALL" here, while the status and active-version checks below pass
      // null.
      entityProblemNotification(siteName,
          String.format("[Server] - Site [%s] is not in database", siteName), null,
          "ALL", null, null, null);
      return;
    }

    SiteStatus status = site.getStatus();
    // Only READY and IN_WORK sites accept the start; a site in any other status gets a message
    // naming that status, and nothing changes.
    if (status != SiteStatus.READY && status != SiteStatus.IN_WORK) {
      String message = String.format(
          "[Server] - Start Active Version on Site [%s] was canceled because Site Status is [%s]",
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

    VersionStatus versionStatus = activeVersion.getStatus();
    String version = activeVersion.getVersion();
    String hotfix = activeVersion.getHotfix();
    String revision = activeVersion.getRevision();

    try {
      // The database check runs only when the site has an SQL server, and then the revision must
      // be a decimal string: Long.parseLong turns "1234" into 1234 for needCyvivioDbDowngrade.
      if (site.getSqlServer() != null
          && needCyvivioDbDowngrade(site, Long.parseLong(revision))) {
        // The same text is passed as both the message and the balloon text, where the earlier
        // checks pass null for the second.
        entityProblemNotification(siteName,
            "[Server] - Cannot start Active Version: Cyvivio database version is higher than current Version - no DB downgrade",
            "[Server] - Cannot start Active Version: Cyvivio database version is higher than current Version - no DB downgrade",
            null, null, null, null);
        return;
      }
    } catch (IOException e) {
      // A failure to read the database version bypasses entityProblemNotification: it is written
      // to the user log at ERROR level with the server name, shown as a balloon and logged with
      // its stack trace.
      String errMsg = String.format("[Server] - Can not read Site [%s] Cyvivio database version. Check MSSQL Server " + e, siteName);
      UserLogDetail.createRecord(LogLevel.ERROR, errMsg, siteName, server.getName(), null, null, null, null, 100);
      sendBalloon(LogLevel.ERROR, errMsg);
      logger.error("processTargetCommand", e);
      return;
    }

    // CONFIGURING and CYVIVIO_DB_UPGRADING skip this whole block, so for them the command ends with
    // no notification and no change. Every other status except ACTIVE is rejected.
    if (versionStatus != VersionStatus.CONFIGURING
        && versionStatus != VersionStatus.CYVIVIO_DB_UPGRADING) {
      if (versionStatus != VersionStatus.ACTIVE) {
        String message = String.format(
            "[Server] - Start Active Version on Site [%s] was canceled because Version Status is [%s]",
            siteName, versionStatus);
        entityProblemNotification(siteName, message, null, null,
            version, hotfix, revision);
        return;
      }

      // Rejects the start while another operation on the same version, hotfix and revision is
      // still open; "Start" fills the operation name in the message.
      if (site.versionOperationsInProgress(version, hotfix, revision)) {
        String message = String.format(
            "[Server] - [%s] operation on Version [%s] is canceled because previous operation on this Version is not finished",
            "Start", Version.getPrintable(version, hotfix, revision));
        entityProblemNotification(siteName, message, null,
            "ALL", version, hotfix, revision);
        return;
      }

      // Hosts are loaded before getHosts is read, and that one list is used for the records, the
      // versions and the sends.
      site.loadHosts(true);

      List<Host> hosts = site.getHosts();
      if (hosts.isEmpty()) {
        entityProblemNotification(siteName,
            String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName),
            null,
            "ALL", activeVersion.getVersion(),
            activeVersion.getHotfix(),
            activeVersion.getRevision());
        return;
      }

      AgentCommandMessageWrapper wrapper =
          createStartVersionMessageForHosts(site, hosts, version, hotfix,
              revision, runDataIntegrity);
      // A null wrapper means wrapping failed and the helper already notified, so the command ends
      // before any host record is created.
      if (wrapper == null) {
        return;
      }

      // Every host gets a STARTING record under the current operation ID before any send. A skip
      // or failure in sendStartVersionMessageToHost then closes a record opened here.
      for (Host host : hosts) {
        server.createOperationOnHostRecord(OperationIDStorage.getId(),
                siteName, host.getName(), host.getId(), version, hotfix, revision,
            VersionStatus.STARTING);
      }

      sendStartVersionMessageToAllHosts(site, hosts, wrapper,
          version, hotfix, revision);

      // The site status changes after all sends are attempted, even if some hosts failed, because
      // per-host failures are caught in sendStartVersionMessageToHost.
      site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
      site.save();

      notifyClientsAboutChanges(site);
    }
  }

  /**
   * Builds the single StartVersionMessage shared by all hosts, with the name servers from
   * getNameServers and the configured maximum execution time in seconds. Returns null after
   * notifying "ALL" when wrapping throws IOException; the message carries the exception text, the
   * balloon only its class name.
   */
  private AgentCommandMessageWrapper createStartVersionMessageForHosts(
      Site site, List<Host> hosts, String version, String hotfix,
      String revision, boolean runDataIntegrity) {
    String siteName = site.getName();

    StartVersionMessage startMessage = new StartVersionMessage(
        siteName, version, hotfix, revision,
        getNameServers(hosts),
        DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(),
        runDataIntegrity);

    // Credentials travel only with data integrity. Authentication value 0 uses the site's SQL
    // login ("sql"), and any other value uses the Cyvivio service user ("cu").
    if(runDataIntegrity) {
      if( site.getSqlCyvivioAuthentication() == 0) {
        startMessage.setCyvivioConnectionMode("sql");
        startMessage.setCyvivioUser(site.getSqlCyvivioUser());
        startMessage.setCyvivioUserPwd( site.getSqlCyvivioPsw());
      } else {
        startMessage.setCyvivioConnectionMode("cu");
        startMessage.setCyvivioUser(site.getCyvivioServiceUser().getName());
        startMessage.setCyvivioUserPwd( site.getCyvivioServiceUser().getPassword());
      }
      startMessage.setDsnName(site.getDsnName());
    }

    try {
      return new AgentCommandMessageWrapper(startMessage);
    } catch (IOException e) {
      String message = String.format("[Server] - Start Version [%s] failed: %s",
          Version.getPrintable(version, hotfix, revision), e.getMessage());
      String balloonMessage = String.format("[Server] - Start Version [%s] failed: %s",
          Version.getPrintable(version, hotfix, revision),
          e.getClass().getSimpleName());
      entityProblemNotification(siteName, message, balloonMessage,
          "ALL", version, hotfix, revision);
      return null;
    }
  }

  /**
   * Sends go out in list order. A new Host is then passed to notifyClientsAboutChanges and the
   * wrapper's content is stored as the site's version repair agent message, whether or not single
   * hosts succeeded.
   */
  private void sendStartVersionMessageToAllHosts(Site site,
      List<Host> hosts,  AgentCommandMessageWrapper wrapper,
      String version, String hotfix, String revision) {
    String siteName = site.getName();
    // Each host's versions are read before the first host's start is saved, as the stop reads them.
    hosts.forEach(Host::loadCyvivioVersions);
    for (Host host : hosts) {
      sendStartVersionMessageToHost(siteName, host, wrapper,
          version, hotfix, revision);
    }
    notifyClientsAboutChanges(new Host());
    site.saveVersionRepairAgentMessage(wrapper.getContentAsString());
  }

  /**
   * Decides per host from the host's own version record: the active one, or else the one matching
   * version, hotfix and revision.
   */
  private void sendStartVersionMessageToHost(String siteName, Host host,
      AgentCommandMessageWrapper wrapper, String version,
      String hotfix, String revision) {
    String hostName = host.getName();
    try {
      VersionInfo active = host.getActiveCyvivioVersion();
      if (active == null) {
        active = host.getCyvivioVersion(version, hotfix, revision);
      }
      // A host with no matching version closes its record as FAILED at INFO level, with no
      // notification.
      if (active == null) {
        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix,
            revision, VersionStatus.FAILED, LogLevel.INFO);
        return;
      }
      // A host already RUNNING counts as done: its record closes with RUNNING and no message is
      // sent.
      if (active.getStatus() == VersionStatus.RUNNING) {
        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix,
            revision, VersionStatus.RUNNING, LogLevel.INFO);
        return;
      }
      // Only ACTIVE or STARTING records are started; a STOPPING version, for example, closes as
      // FAILED at ERROR level with a notification naming that host.
      if (active.getStatus() != VersionStatus.ACTIVE
          && active.getStatus() != VersionStatus.STARTING) {
        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix,
            revision, VersionStatus.FAILED, LogLevel.ERROR);

        String message = String.format("[Server] - Start Version [%s] on Host [%s] failed: wrong Version status [%s]",
            Version.getPrintable(version, hotfix, revision), hostName,
            active.getStatus());
        entityProblemNotification(siteName, message, message,
            hostName, version, hotfix, revision);
        return;
      }

      // The START status is saved before the send. If the send then throws, the catch closes the
      // record as FAILED, and nothing in this method resets the saved status.
      active.setNewOperation(true);
      active.setStatusByCommand(VersionStatus.ChangeCommand.START);
      host.save();

      server.getMqManager().sendMessageToHost(wrapper, hostName);

      String msg = String.format(
          "[Server] - Starting Active Version [%s] on Host [%s]...",
          Version.getPrintable(version, hotfix, revision), hostName);
      UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName,
          null, version, hotfix, revision, 0);
    } catch (Exception e) {
      // Any exception is caught here, so one host's failure never stops the loop. It is logged,
      // written to the user log for this host and shown as a balloon with only the class name, and
      // the record closes as FAILED.
      logger.error(e.getMessage(), e);

      String msg = String.format("[Server] - Start Version [%s] on Host(s) failed: %s",
          Version.getPrintable(version, hotfix, revision), e.getMessage());
      String balloonMessage = String.format("[Server] - Start Version [%s] on Host(s) failed: %s",
          Version.getPrintable(version, hotfix, revision),
          e.getClass().getSimpleName());
      UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName,
          null, version, hotfix, revision, 100);
      sendBalloon(LogLevel.ERROR, balloonMessage);

      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix,
          revision, VersionStatus.FAILED, LogLevel.ERROR);
    }
  }
}
