/*
 * Carries one log entry for a user with its level, agent timestamp, text, site, host, version
 * details and a progress value. All of these are set through the public constructor and read back
 * only through getters.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

/**
 * AgentUserLogMessage class is a class representing a message with log being sent to user.
 *
 *
 */
public class AgentUserLogMessage extends Message{
	private LogLevel level;
	private Date agentDate;
	private String message;
	private String host;
	private String version;
	private String hotfix;
	private String revision;
	/**
	 * Stored as given, with no range check on the progress value.
	 */
	private int    progress;

	/**
	 * public constructor for AgentUserLogMessage
	 *
	 */
	public AgentUserLogMessage(LogLevel level, Date agentDate, String message,String cyvivioSite,String host,String version,String hotfix,String revision,int progress)
	{
		// Passes -1 as maxTimeExecutionSec, the same value the no-argument constructor uses, and
		// takes the operation id and user id from OperationIDStorage.
		super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
		this.level = level;
		this.agentDate = agentDate;
		this.message = message;
		this.host = host;
		this.version = version;
		this.hotfix = hotfix;
		this.revision = revision;
		this.progress = progress;
	}

	/**
	 * empty constructor for the Jackson deserialization
	 */
	public AgentUserLogMessage(){
		super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
	}

	public LogLevel getLevel()
	{
		return level;
	}

	public Date getAgentDate()
	{
		return agentDate;
	}

	public String getMessage()
	{
		return message;
	}

	public String getVersion() {
		return version;
	}

	public String getHotfix() {
		return hotfix;
	}

	public String getRevision() {
		return revision;
	}

	public String getHost() {
		return host;
	}

	public int getProgress() {
		return progress;
	}
}
