/*
 * Routes incoming command messages to the processor registered for their concrete class. The
 * constructor fills a concurrent map with one processor per command type, each built around the
 * same DisServer. processMessage stores the message's operation id in OperationIDStorage, then
 * hands the message to the processor found by getClass(), and getCommandProcessor exposes the same
 * lookup to other code. The map is filled once during construction and only read afterwards, so
 * one processor instance serves every message of its type. Lookup is by exact class, so a subclass
 * of a registered message type has no entry of its own.
 */
package com.cyvivio.server.mq;

import com.cyvivio.processors.commands.AbortInstallationVersionOnSiteProcessor;
import com.cyvivio.processors.commands.ActivateVersionOnSiteProcessor;
import com.cyvivio.processors.commands.AddAliasesToHostProcessor;
import com.cyvivio.processors.commands.AddTagForHostProcessor;
import com.cyvivio.processors.commands.ApproveSiteConfigurationProcessor;
import com.cyvivio.processors.commands.CheckHostDetailsProcessor;
import com.cyvivio.processors.commands.CheckHostForSoftwareCompatibilityProcessor;
import com.cyvivio.processors.commands.CopyVersionConfigurationOnSiteProcessor;
import com.cyvivio.processors.commands.CreateGuiConfigProcessor;
import com.cyvivio.processors.commands.CreateHostProcessor;
import com.cyvivio.processors.commands.CreateOrUpdateDomainControllerProcessor;
import com.cyvivio.processors.commands.CreateSiteProcessor;
import com.cyvivio.processors.commands.CreateTagProcessor;
import com.cyvivio.processors.commands.CreateUserProcessor;
import com.cyvivio.processors.commands.DeleteDomainControllerProcessor;
import com.cyvivio.processors.commands.DeleteHostProcessor;
import com.cyvivio.processors.commands.DeleteSetupFileFromRepositoryProcessor;
import com.cyvivio.processors.commands.DeleteSiteProcessor;
import com.cyvivio.processors.commands.DeleteTagOnHostProcessor;
import com.cyvivio.processors.commands.DeleteTagProcessor;
import com.cyvivio.processors.commands.DeleteUserProcessor;
import com.cyvivio.processors.commands.DeleteVersionFromSiteProcessor;
import com.cyvivio.processors.commands.DeploySiteProcessor;
import com.cyvivio.processors.commands.GenerateConfigIniFilesOnSiteProcessor;
import com.cyvivio.processors.commands.GenerateDSNProcessor;
import com.cyvivio.processors.commands.GenerateSiteDatabaseProcessor;
import com.cyvivio.processors.commands.GenerateTorrentFilesAndAnnonceProcessor;
import com.cyvivio.processors.commands.IgnoreHostInVersionOperationProcessor;
import com.cyvivio.processors.commands.IgnoreMappingProcessor;
import com.cyvivio.processors.commands.ImportAliasesProcessor;
import com.cyvivio.processors.commands.ImportDisConfigurationProcessor;
import com.cyvivio.processors.commands.ImportNonUncStoragesProcessor;
import com.cyvivio.processors.commands.ImportOtherMappingSrcProcessor;
import com.cyvivio.processors.commands.ImportTransferSessionsProcessor;
import com.cyvivio.processors.commands.ImportUncStoragesProcessor;
import com.cyvivio.processors.commands.InstallMfOnSiteProcessor;
import com.cyvivio.processors.commands.InstallOrUpdateAgentOnHostProcessor;
import com.cyvivio.processors.commands.InstallVersionsOnSiteProcessor;
import com.cyvivio.processors.commands.InvalidateHostInVersionOperationProcessor;
import com.cyvivio.processors.commands.RefreshSiteLicensesProcessor;
import com.cyvivio.processors.commands.RemoveAliasesFromHostProcessor;
import com.cyvivio.processors.commands.RepairSiteProcessor;
import com.cyvivio.processors.commands.RepairVersionOnSiteProcessor;
import com.cyvivio.processors.commands.RepeatVersionInstallationOnHostsProcessor;
import com.cyvivio.processors.commands.ResetInstalledVersionsOnSiteProcessor;
import com.cyvivio.processors.commands.ResumeWizardProcessor;
import com.cyvivio.processors.commands.SaveConfigurationProcessor;
import com.cyvivio.processors.commands.ScanInstalledVersionsOnSiteProcessor;
import com.cyvivio.processors.commands.ServerCommandProcessor;
import com.cyvivio.processors.commands.SetCyvivioLicenseOnSiteProcessor;
import com.cyvivio.processors.commands.SetSetupRepositoryProcessor;
import com.cyvivio.processors.commands.StartDisconnectedHostsOnSiteProcessor;
import com.cyvivio.processors.commands.StartStopCyvivioServiceProcessor;
import com.cyvivio.processors.commands.StartVersionOnSiteProcessor;
import com.cyvivio.processors.commands.StopVersionOnSiteProcessor;
import com.cyvivio.processors.commands.UnmapAliasesProcessor;
import com.cyvivio.processors.commands.UpdateDSCredentialsOnSiteProcessor;
import com.cyvivio.processors.commands.UpdateHostAliasesInCyvivioDbProcessor;
import com.cyvivio.processors.commands.UpdateHostProcessor;
import com.cyvivio.processors.commands.UpdateNonUncStorageProcessor;
import com.cyvivio.processors.commands.UpdateOtherMappingSrcProcessor;
import com.cyvivio.processors.commands.UpdateSiteProcessor;
import com.cyvivio.processors.commands.UpdateTransferSessionProcessor;
import com.cyvivio.processors.commands.UpdateUncStorageProcessor;
import com.cyvivio.processors.commands.UpdateUserProcessor;
import com.cyvivio.processors.commands.UpgradeCyvivioDatabaseProcessor;
import com.cyvivio.processors.commands.ValidateSiteMappingProcessor;
import com.cyvivio.processors.commands.ValidateSiteOptionsProcessor;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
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
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies processMessage and getCommandProcessor over the map below, with the constructor doing
 * all registration.
 */
public class ServerCommandsMQListener extends ServerMQListener {
    private static final Logger logger =
            LoggerFactory.getLogger(ServerCommandsMQListener.class);

    /**
     * Keys are concrete Message classes, compared by identity, and each value is the single
     * processor used for that class. Writes happen only in the constructor, and the concurrent map
     * lets processMessage and getCommandProcessor read from other threads without extra locking.
     */
    private final ConcurrentHashMap<Class<? extends Message>, ServerCommandProcessor> commandProcessors =
            new ConcurrentHashMap<>();

    /**
     * super(server) must run first, as Java requires, before the map is filled. Every processor is
     * created here, eagerly, with the same server reference. Each put uses a distinct key, 66 in
     * all; a repeated key would silently replace the earlier processor, so check for an existing
     * entry before adding a command type.
     */
    ServerCommandsMQListener(DisServer server) {
        super(server);
        // The order of the puts has no effect on lookup; entries are only grouped here by the
        // object each command name refers to, starting with users, then sites and hosts.
        commandProcessors.put(CreateUser.class, new CreateUserProcessor(server));
        commandProcessors.put(UpdateUser.class, new UpdateUserProcessor(server));
        commandProcessors.put(DeleteUser.class, new DeleteUserProcessor(server));
        commandProcessors.put(CreateSite.class, new CreateSiteProcessor(server));
        commandProcessors.put(UpdateSite.class, new UpdateSiteProcessor(server));
        commandProcessors.put(DeleteSite.class, new DeleteSiteProcessor(server));
        commandProcessors.put(CreateHost.class, new CreateHostProcessor(server));
        commandProcessors.put(UpdateHost.class, new UpdateHostProcessor(server));
        commandProcessors.put(DeleteHost.class, new DeleteHostProcessor(server));
        // Key and processor names usually match apart from a Processor suffix, which makes a
        // missing or wrong registration easy to spot by eye.
        commandProcessors.put(InstallOrUpdateAgentOnHost.class, new InstallOrUpdateAgentOnHostProcessor(server));
        // Here the names differ: the key is CheckSoftwareCompatibilityOnHost while the processor
        // is CheckHostForSoftwareCompatibilityProcessor, so searching for one name will not find
        // the other.
        commandProcessors.put(CheckSoftwareCompatibilityOnHost.class,
                new CheckHostForSoftwareCompatibilityProcessor(server));
        commandProcessors.put(ApproveSiteConfiguration.class, new ApproveSiteConfigurationProcessor(server));
        // Each distinct message class needs its own entry, because there is no fallback by
        // superclass or interface when the exact class is absent.
        commandProcessors.put(InstallVersionsOnSite.class, new InstallVersionsOnSiteProcessor(server));
        commandProcessors.put(AbortInstallationVersionOnSite.class,
                new AbortInstallationVersionOnSiteProcessor(server));
        commandProcessors.put(UpdateDSCredentialsOnSite.class, new UpdateDSCredentialsOnSiteProcessor(server));
        commandProcessors.put(ActivateVersionOnSite.class, new ActivateVersionOnSiteProcessor(server));
        commandProcessors.put(StartVersionOnSite.class, new StartVersionOnSiteProcessor(server));
        commandProcessors.put(StopVersionOnSite.class, new StopVersionOnSiteProcessor(server));
        commandProcessors.put(CopyVersionConfigurationOnSite.class,
                new CopyVersionConfigurationOnSiteProcessor(server));
        commandProcessors.put(DeleteVersionFromSite.class, new DeleteVersionFromSiteProcessor(server));
        // The key spells the letters MF while the processor spells them Mf; the two are bound only
        // by this put, not by any naming rule.
        commandProcessors.put(InstallMFOnSite.class, new InstallMfOnSiteProcessor(server));
        commandProcessors.put(ScanInstalledVersionsOnSite.class,
                new ScanInstalledVersionsOnSiteProcessor(server));
        commandProcessors.put(ResetInstalledVersionsOnSite.class,
                new ResetInstalledVersionsOnSiteProcessor(server));
        // InvalidateHostInVersionOperation and IgnoreHostInVersionOperation are separate keys with
        // separate processors, so a message of one type never reaches the other's processor.
        commandProcessors.put(InvalidateHostInVersionOperation.class,
                new InvalidateHostInVersionOperationProcessor(server));
        commandProcessors.put(IgnoreHostInVersionOperation.class, new IgnoreHostInVersionOperationProcessor(server));
        commandProcessors.put(RepairVersionOnSite.class, new RepairVersionOnSiteProcessor(server));
        commandProcessors.put(RepairSite.class, new RepairSiteProcessor(server));
        commandProcessors.put(StartDisconnectedHostsOnSite.class,
                new StartDisconnectedHostsOnSiteProcessor(server));
        commandProcessors.put(CreateOrUpdateDomainController.class,
                new CreateOrUpdateDomainControllerProcessor(server));
        commandProcessors.put(DeleteDomainController.class, new DeleteDomainControllerProcessor(server));
        commandProcessors.put(SetSetupRepository.class, new SetSetupRepositoryProcessor(server));
        commandProcessors.put(DeleteSetupFileFromRepository.class,
                new DeleteSetupFileFromRepositoryProcessor(server));
        // The key class carries a Command suffix that the processor name drops; code that builds
        // the message must use ImportDisConfigurationCommand for this entry to be found.
        commandProcessors.put(ImportDisConfigurationCommand.class, new ImportDisConfigurationProcessor(server));
        // Tag commands come as four separate keys; a message of any other tag class would miss the
        // map.
        commandProcessors.put(CreateTag.class, new CreateTagProcessor(server));
        commandProcessors.put(DeleteTag.class, new DeleteTagProcessor(server));
        commandProcessors.put(DeleteTagOnHost.class, new DeleteTagOnHostProcessor(server));
        commandProcessors.put(AddTagForHost.class, new AddTagForHostProcessor(server));
        commandProcessors.put(CreateGuiConfig.class, new CreateGuiConfigProcessor(server));
        commandProcessors.put(SetCyvivioLicenseOnSite.class, new SetCyvivioLicenseOnSiteProcessor(server));
        commandProcessors.put(RefreshSiteLicenses.class, new RefreshSiteLicensesProcessor(server));
        // Another name mismatch: the key GenerateConfigIniFiles maps to
        // GenerateConfigIniFilesOnSiteProcessor.
        commandProcessors.put(GenerateConfigIniFiles.class,
                new GenerateConfigIniFilesOnSiteProcessor(server));
        commandProcessors.put(GenerateDSN.class, new GenerateDSNProcessor(server));
        commandProcessors.put(StartStopCyvivioService.class, new StartStopCyvivioServiceProcessor(server));
        commandProcessors.put(CheckHostDetails.class, new CheckHostDetailsProcessor(server));
        commandProcessors.put(GenerateTorrentFilesAndAnnonce.class,
                new GenerateTorrentFilesAndAnnonceProcessor(server));
        commandProcessors.put(SaveConfiguration.class, new SaveConfigurationProcessor(server));
        commandProcessors.put(RepeatVersionInstallationOnHosts.class,
                new RepeatVersionInstallationOnHostsProcessor(server));
        // Some puts wrap the processor onto a second line only for width; the binding is the same
        // as in the one-line form.
        commandProcessors.put(ValidateSiteOptions.class,
                new ValidateSiteOptionsProcessor(server));
        commandProcessors.put(GenerateSiteDatabase.class,
                new GenerateSiteDatabaseProcessor(server));
        commandProcessors.put(DeploySite.class,
                new DeploySiteProcessor(server));
        // The Import entries each have an Update counterpart further down, for example
        // ImportUncStorages here and UpdateUncStorage below, with singular and plural names
        // differing.
        commandProcessors.put(ImportAliases.class, new ImportAliasesProcessor(server));
        commandProcessors.put(ImportUncStorages.class, new ImportUncStoragesProcessor(server));
        commandProcessors.put(ImportNonUncStorages.class, new ImportNonUncStoragesProcessor(server));
        commandProcessors.put(ImportTransferSessions.class, new ImportTransferSessionsProcessor(server));
        commandProcessors.put(ImportOtherMappingSrc.class, new ImportOtherMappingSrcProcessor(server));
        // Alias changes on hosts and in the Cyvivio database.
        commandProcessors.put(AddAliasesToHost.class, new AddAliasesToHostProcessor(server));
        // Removal, unmapping and the Cyvivio database update of aliases are three distinct keys,
        // so a message reaches only the processor registered for its own class.
        commandProcessors.put(RemoveAliasesFromHost.class, new RemoveAliasesFromHostProcessor(server));
        commandProcessors.put(UnmapAliases.class, new UnmapAliasesProcessor(server));
        commandProcessors.put(UpdateHostAliasesInCyvivioDb.class, new UpdateHostAliasesInCyvivioDbProcessor(server));
        // These Update keys are distinct classes from the Import keys above and need separate
        // entries even where the object type matches.
        commandProcessors.put(UpdateUncStorage.class, new UpdateUncStorageProcessor(server));
        commandProcessors.put(UpdateNonUncStorage.class, new UpdateNonUncStorageProcessor(server));
        commandProcessors.put(UpdateTransferSession.class, new UpdateTransferSessionProcessor(server));
        commandProcessors.put(UpdateOtherMappingSrc.class, new UpdateOtherMappingSrcProcessor(server));
        commandProcessors.put(IgnoreMapping.class, new IgnoreMappingProcessor(server));
        // The database upgrade command is registered like every other and looked up the same way;
        // nothing here gives it priority over other messages.
        commandProcessors.put(UpgradeCyvivioDatabase.class, new UpgradeCyvivioDatabaseProcessor(server));
        commandProcessors.put(ValidateSiteMapping.class, new ValidateSiteMappingProcessor(server));
        // Last registration; a new command type must be added in this constructor, since
        // processMessage has no path for a class missing from the map.
        commandProcessors.put(ResumeWizard.class, new ResumeWizardProcessor(server));
        // Reached only when every processor above was constructed without throwing, since any
        // exception aborts building the listener.
        logger.info("Server Command MQ Listener is started!");
    }

    @Override
    protected void processMessage(Message message) throws SystemException {
        // The id is stored before dispatch so it is already in place while the processor runs;
        // nothing here clears it afterwards.
        OperationIDStorage.setId(message.getOperationId());
        // getClass() gives the runtime class, so the lookup needs an exact key. A message whose
        // class has no entry gets null from get, and calling process on it throws
        // NullPointerException to the caller rather than a SystemException. A SystemException from
        // the processor propagates unchanged.
        commandProcessors.get(message.getClass()).process(message);
    }

    @Override
    public ServerCommandProcessor getCommandProcessor(Class<? extends Message> messageClass) {
        // Returns null when no processor is registered for the class, so callers must check before
        // using the result; this is the same exact-class match used by processMessage.
        return commandProcessors.get(messageClass);
    }
}
