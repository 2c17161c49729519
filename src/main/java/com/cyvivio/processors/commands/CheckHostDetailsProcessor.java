/*
 * Refreshes the stored details of each named host: credentials, OS, free disk space and two
 * service statuses. A check the command asks for is skipped only while its stored status is
 * CHECKING and was changed less than two minutes ago. If any check remains, the users' credentials
 * are read, the checks are marked in progress for client calls, and they run one after another on
 * a new thread. Each check writes its result, or ERROR, back to the Host through
 * updateHostDetails, and clients are notified when all checks are done.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostDetails;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.servercommands.CheckHostDetails;
import com.cyvivio.utilities.HostDetailsChecker;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class CheckHostDetailsProcessor extends ServerCommandProcessor
{
	/**
	 * 1000 * 120 ms = 120000 ms, two minutes. A CHECKING status older than this is treated as
	 * stale, so the check can be started again.
	 */
	private static final long MAX_CEKING_WAIT = 1000 * 120;
	/**
	 * A per-host snapshot filled on the request thread and handed to the polling thread. It holds
	 * the names, passwords and the selected checks.
	 */
	private static class HostData
	{
		Host host;
		String hostName;
		String disUserName;
		String disUserPwd;
		String cyvivioUserName;
		String cyvivioUserPwd;

		private boolean checkCredentials;
		private boolean checkOs;
		private boolean checkFreeSpace;
		private boolean checkCyvivioService;
		private boolean checkNameService;
	}

	/**
	 * A no-argument action that updateHostDetails runs, used to write one check's result to the
	 * Host.
	 */
	@FunctionalInterface
    interface SimpleConsumer {
        void accept();
    }

	public CheckHostDetailsProcessor(DisServer server)
	{
		super(server);
	}

	@Override
	protected void processTargetCommand(Message command)
	throws SQLException
	{
		CheckHostDetails chd = (CheckHostDetails)command;
		String siteName = chd.getCyvivioSite();
		List<String> hosts = chd.getHosts();
		// Hosts are handled one after another here, but each can start its own thread, so checks
		// on different hosts may overlap.
		hosts.forEach(h -> getHostDetails(siteName, h, chd));
	}

	private void getHostDetails(String siteName, String hostName, CheckHostDetails chd)
	{
		HostData hostData = new HostData();
		hostData.hostName = hostName;
		hostData.host = Host.loadByName(siteName, hostData.hostName);
		if (hostData.host == null)
		{
			// A missing host is reported only for client calls; otherwise it is skipped silently.
			if (chd.isClientCall())
			{
				String message = String.format("[Server] - Cannot find Host [%s] in database", hostData.hostName);
				UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostData.hostName, null, null, null, null, 100);
				server.sendBalloon(LogLevel.ERROR, message, true);
			}

			return;
		}

		HostDetails hostDetails = hostData.host.getDetails();
		long now = System.currentTimeMillis();
		// Example: if credentials are requested and the status became CHECKING 30 s ago, 30000 <
		// 120000 and the check is skipped; after 150 s it runs again.
		hostData.checkCredentials = chd.isCheckCredentials() && (
				hostDetails == null || !hostDetails.credentialStatus.equals("CHECKING") ||
				now - hostDetails.credentialStatusLastModified.getTime() >= MAX_CEKING_WAIT
		);
		hostData.checkOs = chd.isCheckOs() && (
				hostDetails == null || !"CHECKING".equals(hostDetails.osStatus) ||
				now - hostDetails.osStatusLastModified.getTime() >= MAX_CEKING_WAIT
		);
		hostData.checkFreeSpace = chd.isCheckFreeSpace() && (
				hostDetails == null || !"CHECKING".equals(hostDetails.diskStatus) ||
				now - hostDetails.diskStatusLastModified.getTime() >= MAX_CEKING_WAIT
		);
		hostData.checkCyvivioService = chd.isCheckCyvivioService() && (
				hostDetails == null || !"CHECKING".equals(hostDetails.daletserviceStatus) ||
				now - hostDetails.daletserviceStatusLastModified.getTime() >= MAX_CEKING_WAIT
		);
		hostData.checkNameService = chd.isCheckNameService() && (
				hostDetails == null || !"CHECKING".equals(hostDetails.nameserviceStatus) ||
				now - hostDetails.nameserviceStatusLastModified.getTime() >= MAX_CEKING_WAIT
		);

		// Nothing to do, so no statuses are changed and no thread is started.
		if (!hostData.checkCredentials && !hostData.checkOs && !hostData.checkFreeSpace &&
			!hostData.checkCyvivioService && !hostData.checkNameService)
		{
			return;
		}

		// Both the DIS user and the Cyvivio service user must be set on the Host.
		User user = hostData.host.getDisUser();
		hostData.disUserName = user.getName();
		hostData.disUserPwd = user.getPassword();

		user = hostData.host.getCyvivioServiceUser();
		hostData.cyvivioUserName = user.getName();
		hostData.cyvivioUserPwd = user.getPassword();

		// CHECKING statuses are written and pushed to clients only for client calls; other calls
		// go straight to the checks.
		if (chd.isClientCall())
		{
			hostData.host.setCheckingStatuses(hostData.checkCredentials, hostData.checkOs,
					hostData.checkFreeSpace, hostData.checkCyvivioService, hostData.checkNameService);
			notifyClientsAboutChanges(hostData.host);
		}

		// Each host gets a new thread rather than a pooled one, so this method returns before any
		// check runs.
		new Thread(new LoggedRunnable(() -> pollHostDetails(hostData))).start();
	}

	/**
	 * Runs the selected checks in a fixed order on the polling thread, then sends one notification
	 * once all of them have finished.
	 */
	private void pollHostDetails(HostData hostData)
	{
		if (hostData.checkCredentials)
		{
			checkCredentials(hostData);
		}
		if (hostData.checkOs)
		{
			checkOs(hostData);
		}
		if (hostData.checkFreeSpace)
		{
			checkFreeSpace(hostData);
		}
		if (hostData.checkCyvivioService)
		{
			checkCyvivioServiceStatus(hostData);
		}
		if (hostData.checkNameService)
		{
			checkNameServiceStatus(hostData);
		}
		notifyClientsAboutChanges(hostData.host);
	}

	private void checkCredentials(HostData hostData)
	{
		logger.info("checkCredentials enter: " + hostData.hostName);
		// The Cyvivio user is tried only when the DIS user returns OK. For example, if the DIS
		// user gets OK and the Cyvivio user gets a failure, the Cyvivio result is stored.
		String credentialStatus = HostDetailsChecker.checkCredentials(hostData.hostName, hostData.disUserName, hostData.disUserPwd);
		// The stored status is the first non-OK result: the DIS user's, or else the Cyvivio user's.
		if (credentialStatus.equals("OK"))
		{
			credentialStatus = HostDetailsChecker.checkCredentials(hostData.hostName, hostData.cyvivioUserName, hostData.cyvivioUserPwd);
			if (!credentialStatus.equals("OK"))
			{
				UserLogDetail.createRecord(LogLevel.ERROR, "credentials check failed for cyvivio user, host: " + hostData.hostName);
				logger.error("checkCredentials CYVIVIO user: {} failed", hostData.hostName);

			}
		}
		else
		{
			UserLogDetail.createRecord(LogLevel.ERROR, "credentials check failed for dis user, host: " + hostData.hostName);
			logger.error("checkCredentials DIS user: {} failed", hostData.hostName);
		}

		final String result = credentialStatus;
		logger.info("checkCredentials {} res {}", hostData.hostName, result);

		updateHostDetails(() ->
		{
			hostData.host.updateCredentialStatus(result);
			// Unlike the other checks, this one notifies clients at once through the singleton
			// server instead of waiting for the final notification in pollHostDetails.
			DisServerImpl.getInstance().notifyClientsAboutChanges(hostData.host);
		});
	}

	private void checkOs(HostData hostData)
	{
		try
		{
			String result = HostDetailsChecker.getOs(hostData.hostName, hostData.disUserName, hostData.disUserPwd);
			// On success the OS text is stored with status OK; on IOException the OS is null and
			// the status is ERROR.
			updateHostDetails(() -> hostData.host.updateOsStatus(result, "OK"));
		}
		catch (IOException e)
		{
			logger.error("checkOs", e);
			updateHostDetails(() -> hostData.host.updateOsStatus(null, "ERROR"));
		}
	}

	private void checkCyvivioServiceStatus(HostData hostData)
	{
		try
		{
			String result = HostDetailsChecker.getServiceStatus(hostData.hostName, hostData.disUserName, hostData.disUserPwd, "CyvivioService");
			updateHostDetails(() -> hostData.host.updateCyvivioServiceStatus(result));
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			updateHostDetails(() -> hostData.host.updateCyvivioServiceStatus("ERROR"));
		}
	}

	private void checkNameServiceStatus(HostData hostData)
	{
		try
		{
			String result = HostDetailsChecker.getServiceStatus(hostData.hostName, hostData.disUserName, hostData.disUserPwd, "CyvivioNameServiceServer");
			updateHostDetails(() -> hostData.host.updateNameServiceStatus(result));
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			updateHostDetails(() -> hostData.host.updateNameServiceStatus("ERROR"));
		}
	}

	private void checkFreeSpace(HostData hostData)
	{
		try
		{
			HostDetailsChecker.CalcResult calcResult = HostDetailsChecker.executeFreeSpaceCalculate(hostData.hostName, hostData.disUserName, hostData.disUserPwd);
			// Free space and total size come from the calculation result, with status OK; on
			// failure both are null and the status is ERROR.
			updateHostDetails(() -> hostData.host.updateDiskStatus(calcResult.getFreeSpace(), calcResult.getSize(), "OK"));
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
			updateHostDetails(() -> hostData.host.updateDiskStatus(null, null, "ERROR"));
		}
	}

	/**
	 * Runs the action at once on the calling thread; every detail write passes through here.
	 */
	private void updateHostDetails(SimpleConsumer action)
	{
		action.accept();
	}
}
