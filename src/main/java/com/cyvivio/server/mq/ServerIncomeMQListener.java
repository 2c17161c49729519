/*
 * Receives agent messages from the server's inbound queue and routes each one to a handler chosen
 * by a MessageProcessor. The constructor fills that processor with one handler per supported
 * message kind, and every handler gets the same DisServer. The inherited onMessage decodes the JMS
 * text and calls processMessage, which passes the decoded message to the processor. SQL failures
 * from a handler are logged here. Any other exception reaches the base listener's catch-all and is
 * logged there.
 */
package com.cyvivio.server.mq;

import com.cyvivio.exceptions.DuplicateName;
import com.cyvivio.messageprocessor.MessageProcessor;
import com.cyvivio.processors.commands.ServerCommandProcessor;
import com.cyvivio.processors.messages.ServerAbortInstallationVersionProcessor;
import com.cyvivio.processors.messages.ServerActivateVersionProcessor;
import com.cyvivio.processors.messages.ServerAddVersionProcessor;
import com.cyvivio.processors.messages.ServerAgentUserLogProcessor;
import com.cyvivio.processors.messages.ServerArtifactsReportSiteProcessor;
import com.cyvivio.processors.messages.ServerCheckHostForSoftwareCompatibilityProcessor;
import com.cyvivio.processors.messages.ServerCheckVersionConsistencyProcessor;
import com.cyvivio.processors.messages.ServerCopyConfigurationProcessor;
import com.cyvivio.processors.messages.ServerCopyEndProcessor;
import com.cyvivio.processors.messages.ServerCyvivioServiceStatusProcessor;
import com.cyvivio.processors.messages.ServerDeleteVersionProcessor;
import com.cyvivio.processors.messages.ServerGenerateConfigIniProcessor;
import com.cyvivio.processors.messages.ServerGenerateDSNProcessor;
import com.cyvivio.processors.messages.ServerHostDetailsProcessor;
import com.cyvivio.processors.messages.ServerInstallMFProcessor;
import com.cyvivio.processors.messages.ServerOnHostVersionOperationHeartbeatProcessor;
import com.cyvivio.processors.messages.ServerOperationProgressProcessor;
import com.cyvivio.processors.messages.ServerRefreshSiteLicenseProcessor;
import com.cyvivio.processors.messages.ServerRestoreVersionConfigurationFromBackupProcessor;
import com.cyvivio.processors.messages.ServerScanInstalledVersionsOnHostProcessor;
import com.cyvivio.processors.messages.ServerSetCyvivioLicenceProcessor;
import com.cyvivio.processors.messages.ServerStartStopCyvivioServiceProcessor;
import com.cyvivio.processors.messages.ServerStartVersionProcessor;
import com.cyvivio.processors.messages.ServerStopVersionProcessor;
import com.cyvivio.processors.messages.ServerSwitchVersionProcessor;
import com.cyvivio.processors.messages.ServerUpdateDSCredentialsProcessor;
import com.cyvivio.processors.messages.ServerUpgradeCyvivioDbProcessor;
import com.cyvivio.processors.messages.ServerVersionConsistencyAutoReportProcessor;
import com.cyvivio.processors.messages.ServerZetToolProcessor;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;

import java.sql.SQLException;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete listener for the inbound direction. Handlers are added only in the constructor, so the
 * handler set does not change while the listener is in use.
 */
public class ServerIncomeMQListener extends ServerMQListener {

	private static final Logger logger
			= LoggerFactory.getLogger(ServerIncomeMQListener.class);

	/**
	 * Dispatch table used for every message this listener receives. It is filled only in the
	 * constructor.
	 */
	private MessageProcessor messageProcessors = new MessageProcessor();

	/**
	 * Package-private constructor that registers all handlers and then logs that the listener has
	 * started. A DuplicateName raised during registration stops construction and goes to the
	 * caller, so no partly filled listener is returned.
	 */
	ServerIncomeMQListener(DisServer server) throws DuplicateName {

		super(server);

		// Every handler is constructed with the same server object that the base class keeps in
		// its server field.
		messageProcessors.
				addHandler(new ServerScanInstalledVersionsOnHostProcessor(server));

		messageProcessors.
				addHandler(new ServerAddVersionProcessor(server));

		messageProcessors.
				addHandler(new ServerAbortInstallationVersionProcessor(server));

		messageProcessors.
				addHandler(new ServerGenerateConfigIniProcessor(server));

		messageProcessors.
				addHandler(new ServerDeleteVersionProcessor(server));

		messageProcessors.
				addHandler(new ServerActivateVersionProcessor(server));

		messageProcessors.
				addHandler(new ServerStartVersionProcessor(server));

		messageProcessors.
				addHandler(new ServerStopVersionProcessor(server));

		messageProcessors.
				addHandler(new ServerSwitchVersionProcessor(server));

		messageProcessors.
				addHandler(new ServerAgentUserLogProcessor(server));

		messageProcessors.
				addHandler(new ServerOnHostVersionOperationHeartbeatProcessor(server));

		messageProcessors.
				addHandler(new ServerCheckHostForSoftwareCompatibilityProcessor(server));

		messageProcessors.
				addHandler(new ServerRestoreVersionConfigurationFromBackupProcessor(server));

		messageProcessors.
				addHandler(new ServerCopyConfigurationProcessor(server));

		messageProcessors.
				addHandler(new ServerCheckVersionConsistencyProcessor(server));

		messageProcessors.
				addHandler(new ServerSetCyvivioLicenceProcessor(server));

		messageProcessors.
				addHandler(new ServerGenerateDSNProcessor(server));

		messageProcessors.
				addHandler(new ServerRefreshSiteLicenseProcessor(server));

		messageProcessors.
				addHandler(new ServerOperationProgressProcessor(server));

		messageProcessors.
				addHandler(new ServerUpdateDSCredentialsProcessor(server));

		messageProcessors.
				addHandler(new ServerStartStopCyvivioServiceProcessor(server));

		messageProcessors.
				addHandler(new ServerCyvivioServiceStatusProcessor(server));

		messageProcessors.
				addHandler(new ServerHostDetailsProcessor(server));

		messageProcessors.
				addHandler(new ServerVersionConsistencyAutoReportProcessor(server));

		messageProcessors.
				addHandler(new ServerUpgradeCyvivioDbProcessor(server));

		messageProcessors.
				addHandler(new ServerZetToolProcessor(server));

		messageProcessors.
				addHandler(new ServerCopyEndProcessor(server));

		messageProcessors.
				addHandler(new ServerInstallMFProcessor(server));

		messageProcessors.
				addHandler(new ServerArtifactsReportSiteProcessor(server));

		// This line is reached only after every addHandler call has succeeded.
		logger.info("Server Income from Agents MQ Listener is started!");
	}

	/**
	 * This listener provides no command processor: every call returns null, whatever the message
	 * class.
	 */
	@Override
	public ServerCommandProcessor getCommandProcessor(Class<? extends Message> message) {
		return null;
	}

	@Override
	protected void processMessage(Message message) throws JMSException {
		try {
			// The processor picks the handler for this message. The matching rule belongs to
			// MessageProcessor.
			messageProcessors.process(message);
		} catch (SQLException e) {
			// An SQLException is logged and swallowed, so the delivery still ends normally. A
			// JMSException or an unchecked exception goes on to the base onMessage, which logs it.
			logger.error(e.getMessage(), e);
		}
	}
}
