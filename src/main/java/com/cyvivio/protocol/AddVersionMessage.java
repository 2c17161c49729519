/*
 * Describes a request to install a version on a site from a repository. Its options cover torrent
 * transfer, copying configuration from another version, path prefixes, Java agent installation,
 * service credentials, copy rules and a nested InstallMFMessage. The public constructor fills
 * these request fields and takes the operation id and user id from OperationIDStorage. Host,
 * installation result, agent date, repair status, wizard flag, delay settings and maxSpeenKb keep
 * their defaults until setters change them. Equality and hash code depend on the version alone, so
 * messages for the same version collide in sets and maps.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * AddVersionMessage class is a class representing add version message
 * 
 *
 */

public class AddVersionMessage
  extends Message
{
  private InstallMFMessage mfMessage;
  private String repository;

  private VersionInfoBase version;

  private boolean   useTorrent;

  private VersionInfoBase copyConfigurationFromVersion;

  /**
   * Starts false and changes only through setInstalled.
   */
  private boolean   isInstalled = false;

  private String host;
  
  private String installationMessage;

  private Date agentDate;

  private List<String> prefixes;
  
  private boolean installAllJavaAgents;

  /**
   * Null until setTargetRepairVersionStatus is called, since no constructor sets it.
   */
  private VersionStatus targetRepairVersionStatus = null;
  private String cyvivioServiceUserName;
  private String cyvivioServiceUserPassword;
  private boolean startUpgradeWizard=false;
  //delay before starting the installation, in millis
  private long delayStartInstallationMillis= 0L;

  /**
   * Defaults to 0 and, like delayStartInstallationMillis, is set only through its setter.
   */
  private long delayGroupId = 0L;
  private String copyRules;
  /**
   * Defaults to 0, and no constructor sets it.
   */
  private long maxSpeenKb =0;
  
  /**
   * empty constructor for the Jackson deserialization
   */
  public AddVersionMessage()
  {
    // Leaves every request field null or false, with an empty site and -1 as the execution limit.
    super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
  }


  /**
   * public constructor for AddVersionMessage
   *
   * @param cyvivioSite
   */
  public AddVersionMessage(String cyvivioSite, String repository, VersionInfoBase version,
                           boolean useTorrent, VersionInfoBase copyConfigurationFromVersion, List<String> prefixes, long maxTimeExecutionSec, boolean installAllJavaAgents, String dsUser, String dsPassword, String copyRules,InstallMFMessage mfMessage) {
    // dsUser and dsPassword are stored as the service user name and password. The prefixes list
    // and both VersionInfoBase arguments are kept as the same references, so later changes by the
    // caller show through the getters.
    super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
    this.prefixes = prefixes;
    this.installAllJavaAgents = installAllJavaAgents;
    // This writes the inherited cyvivioSite field again with the same value already passed to super.
    this.cyvivioSite = cyvivioSite;
    this.repository = repository;
    this.version = version;
    this.useTorrent = useTorrent;
    this.copyConfigurationFromVersion = copyConfigurationFromVersion;
    this.cyvivioServiceUserName = dsUser;
    this.cyvivioServiceUserPassword = dsPassword;
    this.copyRules = copyRules;
    this.mfMessage = mfMessage;

  }



  public boolean isInstallAllJavaAgents() {
    return installAllJavaAgents;
  }

  public List<String> getPrefixes() {
    return prefixes;
  }

  public boolean isUseTorrent() {
    return useTorrent;
  }

  public void setUseTorrent(boolean useTorrent) {
    this.useTorrent = useTorrent;
  }

  public VersionInfoBase getCopyConfigurationFromVersion() {
    return copyConfigurationFromVersion;
  }

  public void setCopyConfigurationFromVersion(VersionInfoBase copyConfigurationFromVersion) {
    this.copyConfigurationFromVersion = copyConfigurationFromVersion;
  }

  public boolean isInstalled() {
    return isInstalled;
  }

  public void setInstalled(boolean installed) {
    isInstalled = installed;
  }

  public String getRepository()
  {
    return repository;
  }

  public void setRepository(String repository)
  {
    this.repository = repository;
  }

  public VersionInfoBase getVersion()
  {
    return version;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }
  
  public String getInstallationMessage() {
    return installationMessage;
  }

  public void setInstallationMessage(String installationMessage) {
    this.installationMessage = installationMessage;
  }

  public Date getAgentDate() {
    return agentDate;
  }

  public void setAgentDate(Date agentDate) {
    this.agentDate = agentDate;
  }

  public VersionStatus getTargetRepairVersionStatus()
  {
    return targetRepairVersionStatus;
  }

  public void setTargetRepairVersionStatus(VersionStatus targetRepairVersionStatus)
  {
    this.targetRepairVersionStatus = targetRepairVersionStatus;
  }

  public String getCyvivioServiceUserName()
  {
    return cyvivioServiceUserName;
  }

  public void setCyvivioServiceUserName(String cyvivioServiceUserName)
  {
    this.cyvivioServiceUserName = cyvivioServiceUserName;
  }

  public String getCyvivioServiceUserPassword()
  {
    return cyvivioServiceUserPassword;
  }

  public void setCyvivioServiceUserPassword(String cyvivioServiceUserPassword)
  {
    this.cyvivioServiceUserPassword = cyvivioServiceUserPassword;
  }


  public boolean isStartUpgradeWizard() {
    return startUpgradeWizard;
  }

  public void setStartUpgradeWizard(boolean startUpgradeWizard) {
    this.startUpgradeWizard = startUpgradeWizard;
  }

  public long getDelayStartInstallationMillis() {
    return delayStartInstallationMillis;
  }

  public void setDelayStartInstallationMillis(long delayStartInstallationMillis) {
    this.delayStartInstallationMillis = delayStartInstallationMillis;
  }

  /**
   * Compares only the version field, so two requests for the same version on different hosts,
   * sites or repositories are equal. The version must be non-null on the receiver because it is
   * dereferenced directly, and the exact class check keeps subclasses from matching.
   */
  @Override
  public boolean equals(Object o)
  {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;
    AddVersionMessage that = (AddVersionMessage)o;
    return version.equals(that.version);
  }

  /**
   * Hashes the same single field that equals compares, so equal messages share a hash. For a null
   * version it returns 31, from 31 * 1 + 0.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(version);
  }

  public String getCopyRules() {
    return copyRules;
  }

  public void setCopyRules(String copyRules) {
    this.copyRules = copyRules;
  }

  public long getDelayGroupId() {
    return delayGroupId;
  }

  public void setDelayGroupId(long delayGroupId) {
    this.delayGroupId = delayGroupId;
  }

  public long getMaxSpeenKb() {
    return maxSpeenKb;
  }

  public void setMaxSpeenKb(long maxSpeenKb) {
    this.maxSpeenKb = maxSpeenKb;
  }

  public InstallMFMessage getMfMessage() {
    return mfMessage;
  }

  public void setMfMessage(InstallMFMessage mfMessage) {
    this.mfMessage = mfMessage;
  }
}
