/*
 * Carries the version, hotfix and revision of an installation to abort on a site, plus host, abort
 * flag and agent date, which only setters fill. Both constructors stamp the message with the
 * operation id and user id read from OperationIDStorage when the object is built.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

/**
 * AbortInstallationVersionMessage class is a class representing abort installation version message
 * 
 *
 */
public class AbortInstallationVersionMessage
  extends Message
{
  private String version;

  private String hotfix;

  private String revision;

  /**
   * Host, abort flag and agent date are not set by either constructor, so they stay null or false
   * until their setters run.
   */
  private String host;

  private boolean isAborted;

  private Date agentDate;

  /**
   * public constructor for AbortInstallationVersionMessage
   * 
   * @param cyvivioSite
   * @param version
   * @param hotfix
   * @param revision
   * @param maxTimeExecutionSec
   */
  public AbortInstallationVersionMessage(String cyvivioSite, String version, String hotfix,
                                 String revision, long maxTimeExecutionSec) {
    super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);
    this.version = version;
    this.hotfix = hotfix;
    this.revision = revision;
  }

  /**
   * empty constructor for the Jackson deserialization
   */
  public AbortInstallationVersionMessage() {
    // Starts with an empty site and -1 as the execution limit, and version, hotfix and revision
    // stay null unless they are filled after construction.
    super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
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

  public boolean isAborted() {
    return isAborted;
  }

  public void setAborted(boolean aborted) {
    isAborted = aborted;
  }

  public Date getAgentDate() {
    return agentDate;
  }

  public void setAgentDate(Date agentDate) {
    this.agentDate = agentDate;
  }
}
