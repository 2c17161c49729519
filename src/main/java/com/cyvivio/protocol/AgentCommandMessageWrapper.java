/*
 * Carries a protocol message as JSON text so that it can travel as a plain serializable object.
 * The Message constructor serializes through one static Jackson mapper, fromString wraps text that
 * arrived already serialized, and getContent parses the text back into the concrete Message
 * subclass recorded in the JSON. The mapper writes class-name type ids for non-final types and
 * accepts them on reading only when they pass a package-prefix validator. So the message classes
 * and every polymorphic field value they hold must live under the allowed packages. Only the JSON
 * string is instance state, so Java serialization carries nothing else.
 */
package com.cyvivio.protocol;

import com.cyvivio.servercommands.AbortInstallationVersionOnSite;
import com.cyvivio.servercommands.ActivateVersionOnSite;
import com.cyvivio.servercommands.AddAliasesToHost;
import com.cyvivio.servercommands.AddTagForHost;
import com.cyvivio.servercommands.ApproveSiteConfiguration;
import com.cyvivio.servercommands.CheckHostDetails;
import com.cyvivio.servercommands.CheckSoftwareCompatibilityOnHost;
import com.cyvivio.servercommands.CopyVersionConfigurationOnSite;
import com.cyvivio.servercommands.CreateGuiConfig;
import com.cyvivio.servercommands.CreateHost;
import com.cyvivio.servercommands.CreateOrUpdateDomainController;
import com.cyvivio.servercommands.CreateSite;
import com.cyvivio.servercommands.CreateTag;
import com.cyvivio.servercommands.CreateUser;
import com.cyvivio.servercommands.DeleteDomainController;
import com.cyvivio.servercommands.DeleteHost;
import com.cyvivio.servercommands.DeleteSetupFileFromRepository;
import com.cyvivio.servercommands.DeleteSite;
import com.cyvivio.servercommands.DeleteTag;
import com.cyvivio.servercommands.DeleteTagOnHost;
import com.cyvivio.servercommands.DeleteUser;
import com.cyvivio.servercommands.DeleteVersionFromSite;
import com.cyvivio.servercommands.DeploySite;
import com.cyvivio.servercommands.GenerateConfigIniFiles;
import com.cyvivio.servercommands.GenerateDSN;
import com.cyvivio.servercommands.GenerateSiteDatabase;
import com.cyvivio.servercommands.GenerateTorrentFilesAndAnnonce;
import com.cyvivio.servercommands.HostForSilentVersionUpdate;
import com.cyvivio.servercommands.IgnoreHostInVersionOperation;
import com.cyvivio.servercommands.IgnoreMapping;
import com.cyvivio.servercommands.ImportAliases;
import com.cyvivio.servercommands.ImportDisConfigurationCommand;
import com.cyvivio.servercommands.ImportNonUncStorages;
import com.cyvivio.servercommands.ImportOtherMappingSrc;
import com.cyvivio.servercommands.ImportTransferSessions;
import com.cyvivio.servercommands.ImportUncStorages;
import com.cyvivio.servercommands.InstallMFOnSite;
import com.cyvivio.servercommands.InstallOrUpdateAgentOnHost;
import com.cyvivio.servercommands.InstallVersionsOnSite;
import com.cyvivio.servercommands.InvalidateHostInVersionOperation;
import com.cyvivio.servercommands.RefreshSiteLicenses;
import com.cyvivio.servercommands.RemoveAliasesFromHost;
import com.cyvivio.servercommands.RepairSite;
import com.cyvivio.servercommands.RepairVersionOnSite;
import com.cyvivio.servercommands.RepeatVersionInstallationOnHosts;
import com.cyvivio.servercommands.ResetInstalledVersionsOnSite;
import com.cyvivio.servercommands.ResumeWizard;
import com.cyvivio.servercommands.SaveConfiguration;
import com.cyvivio.servercommands.ScanInstalledVersionsOnSite;
import com.cyvivio.servercommands.SetCyvivioLicenseOnSite;
import com.cyvivio.servercommands.SetSetupRepository;
import com.cyvivio.servercommands.StartDisconnectedHostsOnSite;
import com.cyvivio.servercommands.StartStopCyvivioService;
import com.cyvivio.servercommands.StartVersionOnSite;
import com.cyvivio.servercommands.StopVersionOnSite;
import com.cyvivio.servercommands.UnmapAliases;
import com.cyvivio.servercommands.UpdateDSCredentialsOnSite;
import com.cyvivio.servercommands.UpdateHost;
import com.cyvivio.servercommands.UpdateHostAliasesInCyvivioDb;
import com.cyvivio.servercommands.UpdateNonUncStorage;
import com.cyvivio.servercommands.UpdateOtherMappingSrc;
import com.cyvivio.servercommands.UpdateSite;
import com.cyvivio.servercommands.UpdateTransferSession;
import com.cyvivio.servercommands.UpdateUncStorage;
import com.cyvivio.servercommands.UpdateUser;
import com.cyvivio.servercommands.UpgradeCyvivioDatabase;
import com.cyvivio.servercommands.ValidateSiteMapping;
import com.cyvivio.servercommands.ValidateSiteOptions;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;

/**
 * AgentCommandMessageWrapper class is a wrapper class that wraps serialized message with its type
 * 
 *
 */
public class AgentCommandMessageWrapper
  implements Serializable
{
  /**
   * Registered with the mapper as subtypes in getMapper. It must be declared before objectMapper
   * because static fields initialize in textual order, and moving it below would hand getMapper a
   * null list during class loading.
   */
  private final static List<Class<?>> messageClasses = new ArrayList<Class<?>>(Arrays.asList(
    AbortInstallationVersionMessage.class,
    ActivateVersionMessage.class,
    AddVersionMessage.class,
    AgentCommandMessageWrapper.class,
    AgentUserLogMessage.class,
    CheckHostForSoftwareCompatibilityMessage.class,
    CheckVersionConsistencyReportMessage.class,
    CopyConfigurationMessage.class,
    CyvivioServiceStatusMessage.class,
    DeleteVersionMessage.class,
    GenerateConfigIniFilesMessage.class,
    GenerateDSNMessage.class,
    HostDetailsMessage.class,
    Message.class,
    OnHostVersionOperationHeartbeatMessage.class,
    OperationProgressMessage.class,
    RefreshSiteLicensesMessage.class,
    RestoreVersionConfigurationFromBackupMessage.class,
    ScanInstalledVersionsOnHostMessage.class,
    SetCyvivioLicenseMessage.class,
    StartStopCyvivioServiceMessage.class,
    StartVersionMessage.class,
    StopVersionMessage.class,
    SwitchVersionMessage.class,
    UpdateDSCredentialsMessage.class,
    UpgradeCyvivioDbMessage.class,
    ValidateOnRepairMessage.class,
    VersionConsistencyAutoReportMessage.class,
    AbortInstallationVersionOnSite.class,
    ActivateVersionOnSite.class,
    AddAliasesToHost.class,
    AddTagForHost.class,
    ApproveSiteConfiguration.class,
    CheckHostDetails.class,
    CheckSoftwareCompatibilityOnHost.class,
    CopyVersionConfigurationOnSite.class,
    CreateGuiConfig.class,
    CreateHost.class,
    CreateOrUpdateDomainController.class,
    CreateSite.class,
    CreateTag.class,
    CreateUser.class,
    DeleteDomainController.class,
    DeleteSetupFileFromRepository.class,
    DeleteHost.class,
    DeleteSite.class,
    DeleteTag.class,
    DeleteTagOnHost.class,
    DeleteUser.class,
    DeleteVersionFromSite.class,
    DeploySite.class,
    GenerateConfigIniFiles.class,
    GenerateDSN.class,
    GenerateSiteDatabase.class,
    GenerateTorrentFilesAndAnnonce.class,
    IgnoreHostInVersionOperation.class,
    IgnoreMapping.class,
    ImportAliases.class,
    ImportDisConfigurationCommand.class,
    InstallOrUpdateAgentOnHost.class,
    ImportUncStorages.class,
    ImportNonUncStorages.class,
    ImportTransferSessions.class, 
    ImportOtherMappingSrc.class,
    InstallVersionsOnSite.class,
    InvalidateHostInVersionOperation.class,
    RefreshSiteLicenses.class,
    RemoveAliasesFromHost.class,
    RepairSite.class,
    RepairVersionOnSite.class,
    ResetInstalledVersionsOnSite.class,
    SaveConfiguration.class,
    ScanInstalledVersionsOnSite.class,
    SetCyvivioLicenseOnSite.class,
    SetSetupRepository.class,
    StartDisconnectedHostsOnSite.class,
    StartStopCyvivioService.class,
    StartVersionOnSite.class,
    StopVersionOnSite.class,
    UnmapAliases.class,
    UpdateDSCredentialsOnSite.class,
    UpdateHost.class,
    UpdateHostAliasesInCyvivioDb.class,
    UpdateSite.class, 
    UpdateUncStorage.class,
    UpdateNonUncStorage.class,
    UpdateTransferSession.class,
    UpdateOtherMappingSrc.class,
    UpdateUser.class,
    UpgradeCyvivioDatabase.class,
    ValidateSiteOptions.class,
    RepeatVersionInstallationOnHosts.class,
    HostForSilentVersionUpdate.class,
    ValidateSiteMapping.class,
    ResumeWizard.class,
    InstallMFOnSite.class,
    ZetToolMessage.class,
    CopyContinueMessage.class,
    CopyEndMessage.class,
    InstallMFMessage.class,
    ArtifactsReportMessage.class,
    EndDelayGroupWait.class
  ));


  /**
   * Shared by all instances and configured once during class loading. ObjectMapper can be used
   * from several threads once configured, so no locking surrounds the read and write calls.
   */
  private static ObjectMapper objectMapper = getMapper();

  /**
   * Holds the JSON text, and it is null only when fromString is given null, which getContent
   * reports as an error.
   */
  private String              content      = null;

  /**
   * Builds the one mapper used for every serialize and parse in this class.
   */
  private static ObjectMapper getMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    // Polymorphic type ids in the JSON are accepted only for class names starting with
    // "com.cyvivio." or "java.util.", or for arrays. For example, a Date field passes through the
    // "java.util." rule and VersionInfoBase through "com.cyvivio.". Any other class name makes
    // readValue fail.
    PolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
      .allowIfSubType("com.cyvivio.")
      .allowIfSubType("java.util.")
      .allowIfSubTypeIsArray()
      .build();
    // With NON_FINAL, every value whose declared type is not final gets its class name written
    // beside it, so a Message field holding a subclass, a Date or a List keeps its concrete type.
    // Final types such as String are written bare. On reading, each such class name is checked
    // against the validator above.
    objectMapper.activateDefaultTyping(typeValidator, ObjectMapper.DefaultTyping.NON_FINAL);
    // Registers each listed class as a subtype, which needs messageClasses to be initialized
    // already at this point.
    objectMapper.registerSubtypes(messageClasses);
    return objectMapper;
  }



  /**
   * Private so that raw text enters only through fromString. The text is stored without parsing,
   * so malformed JSON shows up only when getContent runs.
   */
  private AgentCommandMessageWrapper(String content)
  {
    this.content = content;
  }

  /**
   * Serializes the message at once, so later changes to the passed object do not reach the stored
   * text. A null message becomes the JSON text null rather than a null field.
   */
  public AgentCommandMessageWrapper(Message content) throws JsonProcessingException
  {
    this.content = objectMapper.writeValueAsString(content);
  }

  public Message getContent() throws JMSException, IOException
  {
    // A null field raises JMSException, whereas parse failures of non-null text surface as
    // IOException from readValue.
    if(content == null) {
      throw new JMSException("Message is empty!");
    }

    // Each call parses afresh and returns a new object, so callers never share an instance, and
    // the text null yields a null result. A type id that names a class outside the validator's
    // rules, or one that is not a Message, makes this throw.
    return objectMapper.readValue(content, Message.class);
  }

  /**
   * Returns the stored JSON unchanged, so the text can be sent and later passed back to
   * fromString.
   */
  public String getContentAsString() {
    return content;
  }

  /**
   * Does no validation, and a null letter produces a wrapper whose getContent throws JMSException.
   */
  public static AgentCommandMessageWrapper fromString(String letter)
  {
    return new AgentCommandMessageWrapper(letter);
  }

}
