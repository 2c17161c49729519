/*
 * Creates hosts on a site from an import command. The command thread only builds a map from host
 * name to ImportedHost and starts a background task. That task resolves every name to a canonical
 * name in parallel, then creates the hosts one by one after duplicate checks. Each new host gets
 * its requested tags and a DSN tag. Only the first host processed for a command may also receive
 * the NameServer and Deployment tags. When OS checking is enabled, one host-details check for all
 * created hosts is queued at the end. The predefined tags are cached in static fields that every
 * instance shares.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.CheckHostDetails;
import com.cyvivio.servercommands.CreateHost;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.importconfig.ImportedHost;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class CreateHostProcessor extends ServerCommandProcessor {
    /**
     * The pool is static, so all processors share these 1000 fixed threads. It is used only for
     * name resolution.
     */
    private static final int INETADDRESS_OPERATION_PARALLELISM = 1000;
    private static final ExecutorService inetAddressOperationExecutor = Executors.newFixedThreadPool(INETADDRESS_OPERATION_PARALLELISM);
    /**
     * The tag caches are loaded lazily by name. A null result leaves the field null, so the lookup
     * is tried again on the next call.
     */
    private static Tag nameserverTag;
    private static Tag dsnTag;
    private static Tag deploymentTag;

    public CreateHostProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        CreateHost ch = (CreateHost) command;
        List<String> targetHosts = ch.getTargetHosts();
        long installationDelayId = ch.getInstallationDelayId();
        Map<String, ImportedHost> importedHostMap = ch.getImportedHostMap();
        // Without an imported map, each target host gets an ImportedHost that carries the
        // command's installation delay id. If both inputs are null, or the map is empty, nothing
        // is done.
        if (importedHostMap == null && targetHosts != null) {
             importedHostMap = new HashMap<>();
             for (String hostName : targetHosts) {
                importedHostMap.put(hostName, new ImportedHost(Long.valueOf(installationDelayId)));
             }
        }
        if (importedHostMap == null || importedHostMap.isEmpty()) {
            return;
        }
        Map<String, ImportedHost> finalImportedHostMap = importedHostMap;
        // runAsync without an executor runs on the common ForkJoinPool. This method returns before
        // any host is resolved or created.
        CompletableFuture.runAsync(new LoggedRunnable(() -> createHostsAsynch(finalImportedHostMap, ch)));
    }

    // One command's hosts at a time: the sites of one import each save the new tags they do not see in the database
    private synchronized void createHostsAsynch(Map<String, ImportedHost> importedHostMap, CreateHost ch) {
        // Each name resolves on its own pool task, and allOf().join() waits for all of them.
        // getHostsCanonicalName catches Exception, so a failed lookup comes back as data, not as a
        // failed future.
        List<CompletableFuture<ImportedHost>> importedHosts = importedHostMap.entrySet().stream()
                .map(item->CompletableFuture.supplyAsync(() -> getHostsCanonicalName(item.getKey(),  item.getValue()), inetAddressOperationExecutor))
                .collect(Collectors.toList());
        CompletableFuture.allOf(importedHosts.toArray(new CompletableFuture[0])).join();

        // The site is loaded only after resolution. If it is missing, a notification is sent and
        // no host is created.
        Site site = Site.loadById(ch.getSiteId());
        if (site == null) {
            String message = String.format("[Server] - Site [%s] is not in database", ch.getCyvivioSite());
            entityProblemNotification(ch.getCyvivioSite(), message, message, "ALL", null, null, null);
            return;
        }
        User disUser = User.load(ch.getDisUserId());
        User cyvivioServiceUser = User.load(ch.getCyvivioServiceUserId());
        site.loadHosts();
        site.loadHostsWithoutApprove();
        // Tags are keyed by lower-cased text so lookups ignore case. Two stored tags that differ
        // only in case would make toMap throw IllegalStateException.
        Map<String, Tag> allTags = new HashMap<>(Tag.getAll().stream().collect(Collectors.toMap(tag->tag.getText().toLowerCase(), tag->tag)));
        List<String> addedHosts = Collections.synchronizedList(new ArrayList<>());
        // This flag lets only the first host processed for this command run the NameServer check,
        // because getAndSet turns it off.
        AtomicBoolean createTag = new AtomicBoolean(true);
        // Hosts are handled one after another: the NameServer and duplicate checks read the
        // site's unapproved list, to which each created host is added.
        importedHosts.stream().forEach(asynchRes->{
            // The futures are joined in list order, so hosts are created in the order the stream
            // collected them.
            ImportedHost importedHost = asynchRes.join();
            Host host = processNormalizedHost(site, disUser, cyvivioServiceUser, importedHost, allTags, createTag);
            if (host != null) {
                addedHosts.add(host.getName());
            }
        });

        // The check is queued only when OS checking is configured and at least one host was
        // created. A queueing failure is logged and shown in a balloon, but it does not undo the
        // created hosts.
        if (DisServer.getConfig().isCheckOs() && !addedHosts.isEmpty()) {
            try {
                server.getMqManager().putCommandToQueue(new AgentCommandMessageWrapper(new CheckHostDetails(site.getName(), new ArrayList<>(addedHosts), true,
                        true, true, true, true, true)));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                String message = String.format("[Server] - Check Hosts Details sending to Site [%s] failed: %s", site.getName(), e.getMessage());
                UserLogDetail.createRecord(LogLevel.ERROR, message, site.getName(), "ALL", null, null, null, null, 100);
                server.sendBalloon(LogLevel.ERROR, message,true);
            }
        }
    }

    private ImportedHost getHostsCanonicalName(String hostName,  ImportedHost importedHost) {
        try {
            if (hostName.toLowerCase().contains("localhost") || hostName.contains("127.0.0.1")) {
                importedHost.canonicalName = NetworkInfo.getLocalHostFqdn().toUpperCase();
            } else {
                importedHost.canonicalName = NetworkInfo.getCanonicalName(hostName).toUpperCase();
            }
        } catch (Exception e) {
            // On failure the raw name is kept, without upper-casing. The error is kept only when
            // the name is not letters and dots alone. For example, "web.example" passes on
            // unchanged with no error, while "web01" keeps the exception and is rejected later.
            if (!hostName.replace(".", "").matches("[a-zA-Z]+")) {
                importedHost.getCanonicalNameException = e;
            }
            importedHost.canonicalName = hostName;
        }
        return importedHost;
    }

    private Host processNormalizedHost(Site site,
                                       User disUser, User cyvivioServiceUser,
                                       ImportedHost importedHost, Map<String, Tag> allTags, AtomicBoolean createTag) {
        String siteName = site.getName();
        String hostName = importedHost.canonicalName;
        // A resolution error stops this host. The user log gets the exception message, and the
        // balloon gets only its class name.
        if (importedHost.getCanonicalNameException != null) {
            String msg = String.format("[Server] - Cannot create Host [%s]: %s", hostName, importedHost.getCanonicalNameException.getMessage());
            String balloonMessage = String.format("[Server] - Cannot create Host [%s]: %s", hostName, importedHost.getCanonicalNameException.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, null, null, null, null, 100);
            server.sendBalloon(LogLevel.ERROR, balloonMessage,true);
            return null;
        }
        //if host is added to site
        if (isHostAlreadyDefinedOnSite(site, hostName)) return null;

        //if this host is added to any other site
        if (isHostAlreadyDefinedInDis(siteName, hostName)) return null;
        try {
            final Host host = new Host(site, hostName);
            host.setDisUser(disUser);
            host.setCyvivioServiceUser(cyvivioServiceUser);
            // An explicit delay id wins. Otherwise the delay group named in the import is created
            // or fetched for this site.
            if (importedHost.versionInstallationDelayId != null) {
                host.setInstallationDelayId(importedHost.versionInstallationDelayId);
            } else {
                host.setInstallationDelayId(server.createOrGetInstallVersionDelayGroup(site.getId(), importedHost.versionInstallationDelayGroup, importedHost.versionInstallationDelay));
            }

            if (importedHost.tags != null) {
                for (String tagStr : importedHost.tags) {
                    Tag tag = allTags.get(tagStr.toLowerCase());
                    // An unknown tag is saved, announced to clients and put into the shared map,
                    // so later hosts of the same import reuse it instead of creating it again.
                    if (tag == null) {
                        tag = new Tag(tagStr, false);
                        tag.save();
                        notifyClientsAboutChanges(tag);
                        allTags.put(tagStr.toLowerCase(), tag);
                    }
                    host.addTag(tag);
                }
            }
            addDeploymentTagToHost(site, host, createTag);

            host.save();
            host.createCyvivioServicesStatusRecord();
            host.setCheckingStatuses(true, true, true, true, true);
            // Adding the new host to the unapproved list lets later hosts in this import see it in
            // the duplicate and NameServer checks.
            site.getHostsWithoutApprove().add(host);
            String message = String.format("[Server] - Host [%s] created in database", hostName);
            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, null, null, null, 100);
            notifyClientsAboutChanges(host);

            return host;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Cannot create Host with name [%s]", hostName);
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, null, null, null, 100);
            server.sendBalloon(LogLevel.ERROR, message,true);
        }
        return null;
    }

    private static final Object syncTagObj = new Object();
    /**
     * The NameServer tag is fetched once and cached. All three tag getters share the same lock
     * object.
     */
    private Tag getNsTag() {
        if (nameserverTag == null) {
            synchronized (syncTagObj) {
                if (nameserverTag == null) {
                    nameserverTag = Tag.loadByName("NameServer");
                }
            }
        }
        return nameserverTag;
    }

    private void addDeploymentTagToHost(Site site, Host host, AtomicBoolean createTag) {
        // Only the first host processed for the command checks for a NameServer tag. For example,
        // on an empty site with no unapproved hosts the flag stays true, so that host gets both
        // NameServer and Deployment. Every host gets DSN.
        if (createTag.getAndSet(false)) {
            boolean isSiteEmpty = site.getHosts().isEmpty();
            boolean hasSiteAddedHosts = !site.getHostsWithoutApprove().isEmpty();
            boolean noNameServerTagOnSite = true;
            if (!isSiteEmpty) {
                noNameServerTagOnSite = predefinedTagAbsent(site.getHosts(), "NameServer");
            }
            //hosts awaiting approval are checked only while no NameServer tag has been found
            if (hasSiteAddedHosts && noNameServerTagOnSite) {
                noNameServerTagOnSite = predefinedTagAbsent(site.getHostsWithoutApprove(), "NameServer");
            }
            if (noNameServerTagOnSite) {
                host.addTag(getNsTag());
                host.addTag(getDeploymentTag());
            }
        }
        host.addTag(getDsnTag());
    }

    private Tag getDsnTag() {
        if (dsnTag == null) {
            synchronized (syncTagObj) {
                if (dsnTag == null) {
                    dsnTag = Tag.loadByName("DSN");
                }
            }
        }
        return dsnTag;
    }

    private Tag getDeploymentTag() {
        if (deploymentTag == null) {
            synchronized (syncTagObj) {
                if (deploymentTag == null) {
                    deploymentTag = Tag.loadByName("Deployment");
                }
            }
        }
        return deploymentTag;
    }

    private boolean isHostAlreadyDefinedOnSite(Site site, String hostName) {
        // The name is compared, ignoring case, with both approved hosts and hosts awaiting
        // approval.
        if (site.getHosts().stream().anyMatch(h -> h.getName().equalsIgnoreCase(hostName)) ||
                site.getHostsWithoutApprove().stream().anyMatch(h -> h.getName().equalsIgnoreCase(hostName))) {
            UserLogDetail.createRecord(LogLevel.ERROR, "[Server] - Cannot create Host. Host already exists in the site", site.getName(), hostName, null, null, null, null, 100);
            String msg = String.format("Cannot create Host [%s]. Host already exists in the Site [%s]", hostName, site.getName());
            server.sendBalloon(LogLevel.ERROR, msg,true);
            logger.warn(msg);
            return true;
        }
        return false;
    }

    private boolean isHostAlreadyDefinedInDis(String siteName, String hostName) {
        // The database is searched by name. Any host found blocks creation, whichever site it is
        // on.
        Host onOtherSite = Host.loadHostByNameWithoutSite(hostName);
        if (onOtherSite != null) {
            UserLogDetail.createRecord(LogLevel.ERROR, "[Server] - Cannot create Host. Host already exists on another other site", siteName, hostName, null, null, null, null, 100);
            String msg = String.format("Cannot create Host[%s] it the Site [%s]. Host already exists on another other site", hostName, siteName);
            server.sendBalloon(LogLevel.ERROR, msg,true);
            logger.warn(msg);
            return true;
        }
        return false;
    }
}
