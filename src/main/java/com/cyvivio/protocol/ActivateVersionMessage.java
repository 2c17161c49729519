/*
 * Describes a request to activate a given version, hotfix and revision on a site. It carries name
 * servers, a log-deletion flag, optional service account credentials, an optional nested
 * InstallMFMessage and a repair target status. The two public constructors differ only in whether
 * the service user name and password are supplied: the shorter one sets both to empty strings, and
 * the no-argument constructor leaves them null. Host, activation flag and agent date are set by no
 * constructor and are filled through setters. Every constructor takes the operation id and user id
 * from OperationIDStorage when the object is built.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

/**
 * ActivateVersionMessage class is a class representing activate version message
 * 
 *
 */

public class ActivateVersionMessage extends Message{

	/**
	 * Optional nested message that no constructor sets, so it stays null unless setMfMessage is
	 * called.
	 */
	private InstallMFMessage mfMessage;
	private boolean deleteLogs;
	
	public boolean isDeleteLogs() {
		return deleteLogs;
	}


	private String version;
	private String hotfix;
	private String revision;
	private String host;
	private boolean isActivated;
	private String cyvivioServiceUserName;
	private String cyvivioServiceUserPwrd;
	private Date   agentDate;
	
	/**
	 * No constructor sets it, so it is null until setTargetRepairVersionStatus runs.
	 */
	private VersionStatus targetRepairVersionStatus = null;
	private String[] nameServers;
	/**
	 * Defaults to false and changes only through its setter.
	 */
	private boolean startUpgradeWizard=false;
	
	
	
	
	/**
	 * public constructor for ActivateVersionMessage
	 *
	 * @param cyvivioSite
	 * @param version
	 * @param hotfix
	 * @param revision
	 * @param cyvivioServiceUserName
	 * @param cyvivioServiceUserPwrd
	 * @param nameServers
	 * @param maxTimeExecutionSec
	 */
	public ActivateVersionMessage(String cyvivioSite,String version,String hotfix,String revision,String cyvivioServiceUserName,String cyvivioServiceUserPwrd,String[] nameServers,int maxTimeExecutionSec,boolean deleteLogs)
	{
		// Takes maxTimeExecutionSec as an int, where the other public constructor takes a long.
		// The name server array is stored as the same reference, so later changes to the caller's
		// array show through getNameServers.
		super(cyvivioSite,OperationIDStorage.getId(),OperationIDStorage.getUserId(),maxTimeExecutionSec);
		this.version = version;
		this.hotfix = hotfix;
		this.revision = revision;
		this.cyvivioServiceUserName = cyvivioServiceUserName;
		this.cyvivioServiceUserPwrd = cyvivioServiceUserPwrd;
		this.nameServers = nameServers;
		this.deleteLogs = deleteLogs;
	}

	/**
	 * public constructor for ActivateVersionMessage
	 *
	 * @param cyvivioSite
	 * @param version
	 * @param hotfix
	 * @param revision
	 * @param maxTimeExecutionSec
	 */
	public ActivateVersionMessage(String cyvivioSite,String version,String hotfix,String revision,String[] nameServers,long maxTimeExecutionSec,boolean deleteLogs)
	{
		super(cyvivioSite,OperationIDStorage.getId(),OperationIDStorage.getUserId(),maxTimeExecutionSec);
		this.version = version;
		this.hotfix = hotfix;
		this.revision = revision;
		// Credentials become empty strings rather than null, so getters on an object built this
		// way return non-null values.
		this.cyvivioServiceUserName = "";
		this.cyvivioServiceUserPwrd = "";
		this.nameServers = nameServers;
		this.deleteLogs = deleteLogs;
	}

	/**
	 * empty constructor for the Jackson deserialization
	 */
	public ActivateVersionMessage(){
		// Leaves version, hotfix, revision, credentials and name servers null, with an empty site
		// and -1 as the execution limit.
		super("",OperationIDStorage.getId(),OperationIDStorage.getUserId(),-1);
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

	public void setHost(String host) {
		this.host = host;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean activated) {
		this.isActivated = activated;
	}

	public String getCyvivioServiceUserName() {
		return cyvivioServiceUserName;
	}

	public String getCyvivioServiceUserPwrd() {
		return cyvivioServiceUserPwrd;
	}

	public void setCyvivioServiceUserName(String userName){
		this.cyvivioServiceUserName = userName;
	}
	
	public void setCyvivioServiceUserPwrd(String pswd){
		this.cyvivioServiceUserPwrd = pswd;
	}

	public Date getAgentDate() {
		return agentDate;
	}

	public void setAgentDate(Date agentDate) {
		this.agentDate = agentDate;
	}

	public VersionStatus getTargetRepairVersionStatus() {
		return targetRepairVersionStatus;
	}

	public void setTargetRepairVersionStatus(VersionStatus targetRepairVersionStatus) {
		this.targetRepairVersionStatus = targetRepairVersionStatus;
	}

	public String[] getNameServers() {
		return nameServers;
	}
	public boolean isStartUpgradeWizard() {
		return startUpgradeWizard;
	}

	public void setStartUpgradeWizard(boolean startUpgradeWizard) {
		this.startUpgradeWizard = startUpgradeWizard;
	}

	public InstallMFMessage getMfMessage() {
		return mfMessage;
	}

	public void setMfMessage(InstallMFMessage mfMessage) {
		this.mfMessage = mfMessage;
	}
}
