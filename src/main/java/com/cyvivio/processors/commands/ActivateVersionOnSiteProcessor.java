/*
 * Runs a command that activates one version on a site. It checks the site, its state and the
 * version, then picks the target hosts, all of them or only the given ids. Hosts with no active
 * version, or already on the target, get an activate message. Hosts running another version get a
 * switch message, grouped by that version. For each group it opens per-host operation records,
 * saves the site with START_VERSION_OPERATION and sends agent messages. A failed send closes that
 * host's records as FAILED, and once no operation is left in progress the site is marked
 * completed. Hosts left out by the id filter get records that are opened and closed at once with
 * their current status.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserBase;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SwitchVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.servercommands.ActivateVersionOnSite;
import com.cyvivio.tools.CompletableFutureEx;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

public class ActivateVersionOnSiteProcessor extends ServerCommandProcessor {

  public ActivateVersionOnSiteProcessor(DisServer server) {
    super(server);
  }

  @Override
  protected void processTargetCommand(Message command) throws SQLException {
    ActivateVersionOnSite avos = (ActivateVersionOnSite) command;
    String siteName = avos.getCyvivioSite();
    String version = avos.getVersion();
    String hotfix = avos.getHotfix();
    String revision = avos.getRevision();
    boolean deleteLogs = avos.isDeleteLogs();
    boolean startUpgradeWizard = avos.isStartUpgradeWizard();
    // An empty set means no filter, so every host of the site is a target.
    Set<Long> hostIdsFilter = new HashSet<>(avos.getHostIds());

    Site site = Site.loadByName(siteName);
    if (site == null) {
      entityProblemNotification(siteName, String.format(
          "[Server] - Site [%s] is not in database", siteName), null, "ALL", version, hotfix, revision);
      return;
    }
    if (site.isThereOtherActivateVersionOperation()) {
      String message = String.format("[Server] - Activation of Site [%s] was canceled because an operation with "
              + "the current Active Version did not complete of failed. If failed, please, repair operation or ignore failed hosts",
          site.getName());
      entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
      return;
    }
    SiteStatus status = site.getStatus();
    // Only READY and IN_WORK pass on their own. For example, an INCONSISTENT site with an empty
    // filter is cancelled here, but with one host id it goes on.
    if (status != SiteStatus.READY && status != SiteStatus.IN_WORK) {
      if (!hostIdsFilter.isEmpty() && status == SiteStatus.INCONSISTENT) {
        // an activation limited to selected hosts may proceed on an inconsistent Site
      } else {
        String message = String.format("[Server] - Activation of Site [%s] was canceled because Site Status is [%s]",
            siteName, status);
        entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
        return;
      }
    }
    // Blocks a second operation on the same version while an earlier one on that version is still
    // running.
    if (site.versionOperationsInProgress(version, hotfix, revision)) {
      String message = String.format("[Server] - [%s] operation on Version [%s] is canceled because previous " +
              "operation on this Version is not finished", "Activation",
          Version.getPrintable(version, hotfix, revision));
      entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
      return;
    }
    VersionInfo versionToActivate = site.getCyvivioVersion(version, hotfix, revision);
    if (versionToActivate == null) {
      String message = String.format("[Server] - Activation of Site [%s] was canceled because Version [%s] does not present on the site",
          siteName, Version.getPrintable(version, hotfix, revision));
      entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
      return;
    }
    // The hosts must be loaded before getHosts so that both the filter and the later "outside the
    // filter" sets see the full list.
    site.loadHosts(true);
    List<Host> allHosts = site.getHosts();
    // Ids that match no host are dropped without notice. A filter made only of unknown ids leaves
    // the list empty and ends in the "Site is empty" cancellation below.
    List<Host> hosts = hostIdsFilter.isEmpty() ? allHosts : allHosts.stream().filter(x -> hostIdsFilter.contains(x.getId())).collect(Collectors.toList());
    if (hosts.isEmpty()) {
      entityProblemNotification(siteName,
          String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName), null,
          "ALL", version, hotfix, revision);
      return;
    }

    site.getActiveVersion();
    if (startUpgradeWizard) {
      // DSN generation runs on its own thread, so activation never waits for it, and a failure
      // there only logs a warning.
      generateDsnOnAllHosts(site, version, hotfix, revision);
    }
    // Hosts are keyed by their current VersionInfo. Example: A and B on 1.0, C with none and D
    // already on the target give {1.0: [A, B]} for switching and {C, D} for plain activation.
    Map<VersionInfo, Set<Host>> hostPerFromVersion = new HashMap<>();
    Set<Host> forSingleAciveHosts = new HashSet<>();
    for (Host host : hosts) {
      VersionInfo activeVersion = host.getActiveCyvivioVersion();
      if (activeVersion != null && !activeVersion.equals(versionToActivate)) {
        Set<Host> hostsPerVer = hostPerFromVersion.computeIfAbsent(activeVersion, x -> new HashSet<>());
        hostsPerVer.add(host);
      } else {
        forSingleAciveHosts.add(host);
      }
    }
    // Example: with 5 hosts and a filter of 2, the other 3 each get an activate record that is
    // closed with their real status of the target version.
    if (hosts.size() < allHosts.size()) {
      HashSet<Host> hostForCloseOperation = new HashSet<>(allHosts);
      hostForCloseOperation.removeAll(hosts);
      for (Host host : hostForCloseOperation) {
        closeFakeActivateOperation(version, hotfix, revision, siteName, host);
      }
    }
    if (!forSingleAciveHosts.isEmpty()) {
      activateSingleVersion(site, new ArrayList<>(forSingleAciveHosts), version, hotfix, revision, avos.getTargetRepairVersionStatus(), startUpgradeWizard, deleteLogs);
    }
    if (!hostPerFromVersion.isEmpty()) {
      for (Map.Entry<VersionInfo, Set<Host>> entry : hostPerFromVersion.entrySet()) {
        // Each group gets the full host list, so every host outside that group gets a closed
        // deactivate record for the group's from-version. Passing hasFilter lets a filtered run
        // proceed when the from-version is not ACTIVE.
        switchFromActiveVersionToTarget(site, new ArrayList<>(entry.getValue()), entry.getKey(), version, hotfix, revision,
            startUpgradeWizard, deleteLogs, allHosts, !hostIdsFilter.isEmpty());
      }
    }
  }

  /**
   * Builds the server part from the SQL server name, plus a separator and the instance when the
   * instance is non-empty. Example: "db1" with instance "inst" gives db1, two backslash
   * characters, then inst. Authentication value 0 maps to "SQL", and any other value maps to
   * "WIN". Any exception becomes an error log entry and a WARNING user record; it is not rethrown.
   */
  private void generateDsnOnAllHosts(Site site, String version, String hotfix, String revision) {
    new Thread(new LoggedRunnable(() -> {
      String siteName = site.getName();
      String dsnName = site.getDsnName();
      try {
        UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Generating DSN [%s] on Site as part of formation", dsnName),
            siteName, server.getName(), null, null, null, null, 0);
        server.generateDSN(siteName, dsnName, String.format("%s%s",
            site.getSqlServer(), site.getSqlInstance() != null && !site.getSqlInstance().isEmpty() ? "\\\\" + site.getSqlInstance() : ""),
            site.getSqlDatabase(), site.getSqlCyvivioAuthentication() == 0 ? "SQL" : "WIN");
      } catch (Exception e) {
        super.logger.error(e.getMessage());
        String warnMsg = String.format("[Server] - Can not create DSN [%s] on Site on formation stage. It can affect on Upgrade Wizard and Data Integrity later: %s",
            dsnName, e.getMessage());
        UserLogDetail.createRecord(LogLevel.WARNING, warnMsg, siteName, server.getName(), null, version, hotfix, revision, 0);
      }
    })).start();
  }

  /**
   * One message is built for all the hosts, carrying their name servers and the configured maximum
   * execution time. If the wrapper cannot be serialized, the method returns before any record or
   * status change, so the site stays as it was.
   */
  private void activateSingleVersion(Site site, List<Host> hosts, String version, String hotfix, String revision,
      VersionStatus targetRepairVersionStatus, boolean startUpgradeWizard, boolean deleteLogs) throws SQLException {
    String siteName = site.getName();
    String[] nameServers = getNameServers(hosts);
    ActivateVersionMessage avm = new ActivateVersionMessage(siteName, version, hotfix, revision,
        nameServers, DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(), deleteLogs);
    avm.setStartUpgradeWizard(startUpgradeWizard);
    avm.setTargetRepairVersionStatus(targetRepairVersionStatus);
    AgentCommandMessageWrapper wm;
    try {
      wm = new AgentCommandMessageWrapper(avm);
    } catch (JsonProcessingException e) {
      logger.error(e.getMessage(), e);
      return;
    }

    // Each host is first marked as finished installing in a new delay controller, then gets an
    // ACTIVATING record that the send step or the agent closes later.
    for (Host host : hosts) {
      DelayGroupOperationControllerFactory.getInstance().getNewController(site).finishInstallOnHost(host.getName());
      server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(),
          host.getId(), version, hotfix, revision, VersionStatus.ACTIVATING);
    }
    // The Site status changes before any send, so a failed send can complete the operation.
    site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
    site.save();
    sendActivateVersionToAllHosts(site, hosts, wm, avm, version, hotfix, revision);
    notifyClientsAboutChanges(site);
  }

  /**
   * Opens and at once closes an ACTIVATING record, so a host outside the filter still shows in the
   * operation. It uses the host's real status of the target version, or FAILED with ERROR level
   * when the host lacks that version.
   */
  private void closeFakeActivateOperation(String version, String hotfix, String revision, String siteName, Host host) {
    VersionInfo verInfo = host.getCyvivioVersion(version, hotfix, revision);
    VersionStatus versionStatus = verInfo == null ? VersionStatus.FAILED : verInfo.getStatus();
    server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(),
        host.getId(), version, hotfix, revision, VersionStatus.ACTIVATING);
    server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version,
        hotfix, revision, versionStatus, versionStatus == VersionStatus.FAILED ? LogLevel.ERROR : LogLevel.INFO);
  }

  private void switchFromActiveVersionToTarget(Site site, List<Host> hosts, VersionInfo activeVersion,
      String version, String hotfix, String revision, boolean startUpgradeWizard, boolean deleteLogs,
      List<Host> allHosts, boolean hasFilter) throws SQLException {
    String siteName = site.getName();
    VersionStatus avStatus = activeVersion.getStatus();
    // A non-ACTIVE from-version cancels this whole group before any record is written, unless the
    // run is filtered.
    if (avStatus != VersionStatus.ACTIVE && !hasFilter) {
      String message = String.format("[Server] - Operation canceled because the Active Version on Site [%s] has [%s] " +
          "state (must be ''ACTIVE'')", siteName, avStatus);
      entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
      return;
    }

    VersionInfoBase versionInfo = new VersionInfoBase(version, hotfix, revision);
    String[] nameServers = getNameServers(hosts);
    SwitchVersionMessage switchMessage = new SwitchVersionMessage(siteName, versionInfo,
        nameServers, DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(), deleteLogs);
    // The agent gets the from-version alongside the target so it knows which version to
    // deactivate.
    switchMessage.setFromVersion(activeVersion.getVersion());
    switchMessage.setFromHotfix(activeVersion.getHotfix());
    switchMessage.setFromRevision(activeVersion.getRevision());
    switchMessage.setStartUpgradeWizard(startUpgradeWizard);

    AgentCommandMessageWrapper wm;
    try {
      wm = new AgentCommandMessageWrapper(switchMessage);
    } catch (JsonProcessingException e) {
      logger.error(e.getMessage(), e);
      return;
    }
    if (hosts.size() < allHosts.size()) {
      HashSet<Host> hostForCloseOperation = new HashSet<>(allHosts);
      hostForCloseOperation.removeAll(hosts);
      for (Host host : hostForCloseOperation) {
        closeFakeDeactivateOperation(activeVersion, siteName, host);
      }
    }
    // Each switching host gets two open records, DEACTIVATING for the from-version and ACTIVATING
    // for the target. processSwitchMessageForHost or a failed send closes both.
    for (Host host : hosts) {
      server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(),
          activeVersion.getVersion(), activeVersion.getHotfix(), activeVersion.getRevision(), VersionStatus.DEACTIVATING);
      server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(),
          version, hotfix, revision, VersionStatus.ACTIVATING);
    }

    // The Site status is set before the asynchronous send, so a failed send can complete it.
    site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
    site.save();
    sendSwitchMessageToAllHosts(site, hosts, wm, switchMessage, version, hotfix, revision);
    notifyClientsAboutChanges(site);
  }

  /**
   * Works like closeFakeActivateOperation, but for the from-version. The record is opened before
   * the host's status is read, then closed with that status, or FAILED at ERROR level if the
   * version is missing.
   */
  private void closeFakeDeactivateOperation(VersionInfo activeVersion, String siteName, Host host) {
    server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(),
        activeVersion.getVersion(), activeVersion.getHotfix(), activeVersion.getRevision(), VersionStatus.DEACTIVATING);
    VersionInfo versionFromHost = host.getCyvivioVersion(activeVersion.getVersion(), activeVersion.getHotfix(), activeVersion.getRevision());
    VersionStatus versionStatus = versionFromHost == null ? VersionStatus.FAILED : versionFromHost.getStatus();
    server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(),
        activeVersion.getVersion(), activeVersion.getHotfix(), activeVersion.getRevision(),
        versionStatus, versionStatus == VersionStatus.FAILED ? LogLevel.ERROR : LogLevel.INFO);
  }

  /**
   * Runs in the caller's thread, host by host. If the host lacks the version, it closes the record
   * as FAILED and completes the site when nothing is in progress. If the host is ACTIVE or
   * RUNNING, it closes the record with that status and sends nothing. Otherwise it sets the
   * ACTIVATE command, saves the host and sends. An exception is logged per host, so the remaining
   * hosts are still handled.
   */
  private void sendActivateVersionToAllHosts(Site site, List<Host> hosts, AgentCommandMessageWrapper wm,
      ActivateVersionMessage avm, String version, String hotfix, String revision) {
    String siteName = site.getName();
    for (Host host : hosts) {
      try {
        String hostName = host.getName();
        VersionInfo activatingVersion = host.getCyvivioVersion(version, hotfix, revision);
        if (activatingVersion == null) {
          server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version,
              hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
          if (!site.areThereOperationsInProgress()) {
            site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
            site.save();
          }
          continue;
        }
        // Example: a host whose copy is INSTALLED is sent the message, while one already RUNNING
        // just has its record closed at INFO level.
        if (activatingVersion.getStatus() != VersionStatus.ACTIVE && activatingVersion.getStatus() != VersionStatus.RUNNING) {
          activatingVersion.setNewOperation(true);
          activatingVersion.setStatusByCommand(VersionStatus.ChangeCommand.ACTIVATE);
          host.save();
          sendActivateMessageToHost(site, host, avm, activatingVersion);
        } else {
          server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version,
              hotfix, revision, activatingVersion.getStatus(), LogLevel.INFO);
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }
    notifyClientsAboutChanges(new Host());
    // Stores the JSON of the shared wrapper on the site as its repair agent message after all the
    // sends.
    site.saveVersionRepairAgentMessage(wm.getContentAsString());
  }

  /**
   * The shared message is filled with this host's service user name and password before a new
   * wrapper is built, so each send carries that host's credentials. Only IOException and
   * JMSException are handled here; other exceptions reach the per-host catch in the caller.
   */
  private void sendActivateMessageToHost(Site site, Host host, ActivateVersionMessage avm,
      VersionInfo vi) throws SQLException {
    String siteName = site.getName();
    String hostName = host.getName();
    String version = vi.getVersion();
    String hotfix = vi.getHotfix();
    String revision = vi.getRevision();
    try {
      User cyvivioServiceUser = host.getCyvivioServiceUser();
      avm.setCyvivioServiceUserName(cyvivioServiceUser.getName());
      avm.setCyvivioServiceUserPwrd(cyvivioServiceUser.getPassword());
      server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(avm), hostName);
      String msg = String.format("[Server] - Start Version [%s] activation on Host [%s]...",
          Version.getPrintable(version, hotfix, revision), hostName);
      UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);
    } catch (IOException | JMSException e) {
      logger.error(e.getMessage(), e);
      String msg = String.format("[Server] - Can not send Version [%s] activation message to Host [%s]: %s",
          Version.getPrintable(version, hotfix, revision), hostName, e.getMessage());
      String balloonMessage = String.format("[Server] - Can not send Version [%s] activation message to Host [%s]: %s",
          Version.getPrintable(version, hotfix, revision), hostName, e.getClass().getSimpleName());
      // On a failed send, the user and clients are notified, the record is closed as FAILED, and
      // the site is completed if this was the last open operation.
      entityProblemNotification(siteName, msg, balloonMessage, hostName, version, hotfix, revision);
      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version,
          hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
      if (!site.areThereOperationsInProgress()) {
        site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
        site.save();
        notifyClientsAboutChanges(site);
      }
    }
  }

  private void sendSwitchMessageToAllHosts(Site site, List<Host> hosts, AgentCommandMessageWrapper wm,
      SwitchVersionMessage sm, String version, String hotfix, String revision) {
    // The loop is handed to cfe.runAsync, so this method returns without waiting for the sends,
    // and the caller's notification can come before them.
    CompletableFutureEx cfe = new CompletableFutureEx(hosts.size());
    cfe.runAsync(new LoggedRunnable(() -> {
      for (Host host : hosts) {
        try {
          // Each host runs in its own user transaction with a 120-second timeout. An exception
          // rolls back only that host's work, and the loop moves on to the next host.
          utx.begin();
          utx.setTransactionTimeout(120);
          processSwitchMessageForHost(site, host, sm, version, hotfix, revision);
          utx.commit();
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
          try {
            utx.rollback();
          } catch (SystemException | IllegalStateException se) {
            logger.error(se.getMessage(), se);
          }
        }
      }
      notifyClientsAboutChanges(new Host());
      site.saveVersionRepairAgentMessage(wm.getContentAsString());
    }));
  }

  /**
   * The active version is read again from the host here. A host that lacks the target has both
   * records closed as FAILED. A switch is sent only when the active version is not INSTALLED and
   * the target is not ACTIVE. Example: active ACTIVE with target INSTALLED sends the message,
   * while active INSTALLED is taken as already switched and both records close at INFO level.
   */
  private void processSwitchMessageForHost(Site site, Host host, SwitchVersionMessage sm, String version,
      String hotfix, String revision) throws SQLException {
    String siteName = site.getName();
    String hostName = host.getName();
    VersionInfo av = host.getActiveCyvivioVersion();
    VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);
    if (targetVersion == null) {
      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, av.getVersion(),
          av.getHotfix(), av.getRevision(), VersionStatus.FAILED, LogLevel.ERROR);
      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version,
          hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
      return;
    }
    if (av.getStatus() != VersionStatus.INSTALLED && targetVersion.getStatus() != VersionStatus.ACTIVE) {
      av.setNewOperation(true);
      av.setStatusByCommand(VersionStatus.ChangeCommand.DEACTIVATE);
      targetVersion.setNewOperation(true);
      targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.ACTIVATE);
      host.save();
      // The credentials, including the key, are copied into a UserBase and set on the shared
      // message right before this host's send.
      UserBase userBase = new UserBase();
      User cyvivioUser = host.getCyvivioServiceUser();
      userBase.setName(cyvivioUser.getName());
      userBase.setPassword(cyvivioUser.getPassword());
      userBase.setPpk(cyvivioUser.getPpk());

      sm.setCyvivioServiceUser(userBase);
      sendSwitchMessageToHost(site, host, sm, av, targetVersion);
    } else {
      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, av.getVersion(),
          av.getHotfix(), av.getRevision(), VersionStatus.INSTALLED, LogLevel.INFO);
      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version,
          hotfix, revision, VersionStatus.ACTIVE, LogLevel.INFO);
    }
  }

  /**
   * If the send fails, both the DEACTIVATING and the ACTIVATING records are closed as FAILED. The
   * site is then completed and clients are notified, but only when no other operation is still in
   * progress.
   */
  private void sendSwitchMessageToHost(Site site, Host host, SwitchVersionMessage switchMessage,
      VersionInfo activeVersion, VersionInfo targetVersion) throws SQLException {
    String siteName = site.getName();
    String hostName = host.getName();
    String version = targetVersion.getVersion();
    String hotfix = targetVersion.getHotfix();
    String revision = targetVersion.getRevision();
    try {
      server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(switchMessage), hostName);
      String msg = String.format("[Server] - Start Version [%s] switching from [%s] on Host [%s]...",
          Version.getPrintable(version, hotfix, revision),
          Version.getPrintable(activeVersion.getVersion(), activeVersion.getHotfix(), activeVersion.getRevision()),
          hostName);
      UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);
    } catch (IOException | JMSException e) {
      logger.error(e.getMessage(), e);
      String msg = String.format("[Server] - Can not send Version [%s] switching message to Host [%s]: %s",
          Version.getPrintable(version, hotfix, revision), host.getName(), e.getMessage());
      String balloonMessage = String.format("[Server] - Can not send Version [%s] switching message to Host [%s]: %s",
          Version.getPrintable(version, hotfix, revision), host.getName(), e.getClass().getSimpleName());
      entityProblemNotification(siteName, msg, balloonMessage, hostName, version, hotfix, revision);
      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, activeVersion.getVersion(),
          activeVersion.getHotfix(), activeVersion.getRevision(), VersionStatus.FAILED, LogLevel.ERROR);
      server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version,
          hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
      if (!site.areThereOperationsInProgress()) {
        site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
        site.save();
        notifyClientsAboutChanges(site);
      }
    }
  }
}
