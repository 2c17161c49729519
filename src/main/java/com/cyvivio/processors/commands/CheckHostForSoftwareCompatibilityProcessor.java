/*
 * Starts a software compatibility check on one host by sending a message to that host's agent. It
 * opens an operation record under the current operation ID, then refuses unless the host status is
 * ACTIVE, STARTING, INSTALLING or INSTALLED. On a refusal it closes the record with ERROR.
 * Otherwise it moves the host into compatibility verification status and sends a message carrying
 * both users' credentials and the configured maximum execution time. A failure in that sequence
 * also closes the record with ERROR; on success the record is left open here.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CheckHostForSoftwareCompatibilityMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.CheckSoftwareCompatibilityOnHost;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.SQLException;

public class CheckHostForSoftwareCompatibilityProcessor extends ServerCommandProcessor
{
    public CheckHostForSoftwareCompatibilityProcessor(DisServer server)
    {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException
    {
        CheckSoftwareCompatibilityOnHost cc = (CheckSoftwareCompatibilityOnHost)command;
        String siteName = cc.getCyvivioSite();
        String hostName = cc.getHostName();

        Host host = Host.loadByName(siteName, hostName);
        if (host == null)
        {
            // A missing host returns silently, before any operation record, log or balloon is
            // created.
            return;
        }

        // The record is opened before the status check, so both error paths can close it with the
        // same ID from OperationIDStorage.
        server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                host.getId(), null, null, null, null);

        // sends this message only if the Host is Active, Starting, Installing or Installed
        HostStatus status = host.getStatus();
        if (status != HostStatus.ACTIVE && status != HostStatus.STARTING && status != HostStatus.INSTALLING
                && status != HostStatus.INSTALLED)
        {
            String message = String.format("[Server] - Error sending [CheckHostForSoftwareCompatibilityMessage] to Host [%s]" +
                    " because Host Status is [%s]", host.getName(), host.getStatus());
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, null, null, null, 100);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, null, null, null, null, LogLevel.ERROR);

            sendBalloon(LogLevel.ERROR, message);

            return;
        }

        try
        {
            // The new status is stored before the message is sent; if the send fails, this method
            // does not change it back.
            host.setStatus(HostStatus.ChangeCommand.START_HOST_SW_COMPATIBILITY_VERIFICATION);
            host.updateStatus();

            CheckHostForSoftwareCompatibilityMessage checkCompatibility =
                    new CheckHostForSoftwareCompatibilityMessage(
                            siteName, hostName,
                            host.getDisUser().getName(), host.getDisUser().getPassword(),
                            host.getCyvivioServiceUser().getName(), host.getCyvivioServiceUser().getPassword(),
                            DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec()
                    );

            // The message goes straight to this host's agent rather than through the command
            // queue.
            server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(checkCompatibility), hostName);

            String message = String.format("[Server] - Checking Host [%s] compatibility...", hostName);
            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, null, null, null, 0);
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);

            String message = String.format("[Server] - Cannot send [CheckHostForSoftwareCompatibilityMessage] to Host [%s]: [%s]",
                    hostName, e.getMessage());
            // The balloon shows only the exception's class name, while the log record carries its
            // full message.
            String balloonMessage = String.format("[Server] - Cannot send [CheckHostForSoftwareCompatibilityMessage] to Host [%s]: [%s]",
                    hostName, e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, null, null, null, 100);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, null, null, null, null, LogLevel.ERROR);

            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }
}
