/*
 * Exposes the server's administration operations over HTTP with Vert.x. start builds a router for
 * the main TLS port that maps each URL to a private handler, plus a second plain-HTTP listener on
 * the next port that serves only the agent setup file, the agent config file and ping. Every
 * mapped handler runs through handlerWrapper, which clears the operation id and turns exceptions
 * into 404, 403 or 500 failures. A typical handler reads the JSON body, may write an audit entry
 * with initOperationLogRecord, calls the shared DisServer, and ends with responseOk, which writes
 * JSON with status 200. In configure-only mode only the /config routes, static files, ping and the
 * root redirect are registered, and /config then has no token check. Uploads land in a fixed
 * directory and are moved into a repository after a path check, while generated download files are
 * deleted shortly after they are sent.
 */
package com.cyvivio.server.rest;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.FQDN;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.exceptions.DisSendMessageException;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.db.DisEntityNotFoundException;
import com.cyvivio.server.mq.LdapProvider;
import com.cyvivio.server.reports.ReportAccumulator;
import com.cyvivio.server.repository.RepositoryManager;
import com.cyvivio.server.rest.auth.JwtAuthImpl;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.NslookupUtil;
import com.cyvivio.utilities.Pair;
import com.cyvivio.utilities.RDPFileGenerator;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.importconfig.ConfigParser;
import com.cyvivio.utilities.importconfig.DisSiteConfigFileParser;
import com.cyvivio.utilities.importconfig.OldDisConfigReader;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.sdk.LDAPException;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.PemKeyCertOptions;
import io.vertx.ext.auth.User;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.JMSException;
import javax.transaction.SystemException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns a private Vertx and the two HTTP servers it starts; start should be called
 * once, and close stops both listeners. All handlers share the one DisServer passed in, so any
 * state they change lives there rather than in this class, apart from the static repository-rescan
 * executor.
 */
@SuppressWarnings({"AvoidInlineConditionals", "MethodLength"})
public class DisRestServerImpl implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(DisRestServerImpl.class);
    // The single authority written into every token by authenticate and required by the
    // authorization handlers on the /config and /cmd routes; the two uses must match or every
    // authenticated call is refused.
    private static final String AUTHORITY = "Users";
    // Token lifetime in seconds: 24 × 60 × 60 = 86400, one day, passed unchanged to generateToken.
    private static final long TOKEN_DURATION_SEC = 24 * 60 * 60;
    // Read once when the class loads, so a later change to the configured REST port is not seen by
    // this class; the main TLS server listens here and the download server on the next port, e.g.
    // 8443 and 8444.
    private static final int WEB_PORT = DisServer.getConfig().getRestPort();
    // Body key read by copyVersionConfigurationOnSite, which accepts the value either as a JSON
    // integer or as a string.
    public static final String MANUAL_FIX = "manualFix";
    private final Vertx vertx;
    private final DisServer disServer;
    // Directory where downloadArtifactsReport writes the spreadsheet before sending it; the other
    // download handlers get their files from File.createTempFile, which uses this same system
    // property by default.
    private static final String TMP_DIRECTORY = System.getProperty("java.io.tmpdir");
    private static final String CMD_USERS_URL = "/cmd/users";
    private static final String PING_URL = "/ping";
    private static final String TEXT_PLAIN_KEY = "text/plain";
    private static final String FILTERS_KEY = "filters";
    private static final String ORDER_BY_KEY = "orderBy";
    // Most handlers read the site id under this camelCase key; the host, installation-delay-group
    // and copy-config-rule handlers use the snake_case SITE_ID2_KEY instead, so clients must send
    // the spelling each route expects.
    private static final String SITE_ID_KEY = "siteId";
    private static final String SITE_ID2_KEY = "site_id";
    private static final String OFFSET_KEY = "offset";
    private static final String LIMIT_KEY = "limit";
    private static final String HOST_ID_KEY = "hostId";
    private static final String HOST_IDS_KEY = "hostIds";
    private static final String HOST_NAMES_KEY = "hostNames";
    private static final String ALIAS_IDS_KEY = "aliasIds";
    // The domain-controller handlers accept the user name under this key or under
    // LOW_USER_NAME_KEY; when both are present the lowercase key wins.
    private static final String USER_NAME_KEY = "userName";
    private static final String LOW_USER_NAME_KEY = "username";
    private static final String PASSWRD_KEY = "password";
    private static final String VERSION_KEY = "version";
    private static final String HOTFIX_KEY = "hotfix";
    private static final String REVISION_KEY = "revision";
    private static final String OPERATION_ID_KEY = "operationId";
    private static final String DIS_USER_ID_KEY = "dis_user_id";
    private static final String CYVIVIO_USER_ID_KEY = "cyvivio_user_id";
    private static final String HOST_GROUP_KEY = "host_group";
    private static final String RULE_KEY = "baseRule";
    // Substrings that checkHostName looks for; a host name containing either one is replaced by
    // this machine's fully qualified name.
    private static final String LOCAL_HOST_NUMBER_KEY = "127.0.0.1";
    private static final String LOCAL_HOST_SYMBOL_KEY = "localhost";
    private static final String MAP_TYPE_KEY = "map_type";
    private static final String ITEM_TYPE_KEY = "item_type";
    private static final String IS_MAPPED_CAMEL_KEY = "isMapped";
    // Used as a key in the argument map built by saveConfiguration, as the request key read from
    // the config object, and as a field of the getLdapConfiguration response.
    private static final String LDAP_USE_SSL_KEY = "LDAP_USE_SSL";
    private static final String APP_SERVER_ID_KEY = "appserverid";

    // Sizes of the Vert.x internal blocking pool and worker pool; routes registered with
    // blockingHandler(..., false) are unordered, so many requests can run their blocking work in
    // parallel on worker threads instead of one at a time per route.
    private static final int INTERNAL_BLOCKING_POOL_SIZE = 200;
    private static final int WORKER_POOL_SIZE = 200;
    // Configured seconds converted to milliseconds, e.g. 600 s becomes 600000 ms; Vert.x uses it
    // as the threshold for reporting a worker thread as blocked, and the handler itself keeps
    // running past it.
    private static final long MAX_WORKER_EXECUTE_TIME_MILLIS = DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec() * 1000L;
    // When true, start registers only the configuration, static, ping and root routes on the main
    // server, and the /config routes then have no token check; saveConfiguration and checkHostName
    // also behave differently in this mode.
    private boolean configureOnlyMode;
    // When true, the /cmd routes skip the token check while /config keeps it; handlers then see no
    // user, so getUserFromRequest yields an empty name.
    private boolean testMode;
    // Both servers stay null until start runs, which is why close checks them before closing.
    private HttpServer fileDownloadHttpServer;
    private HttpServer mainHttpServer;

    // Static single-thread executor shared by every instance: handleUpload queues a repository
    // rescan here after each successful upload, so rescans run one at a time, in submission order,
    // away from the request thread.
    private static ExecutorService updateRepositoryThread = Executors.newSingleThreadExecutor();

    // Only builds the Vertx instance with the pool and blocked-thread settings; no router or
    // listener exists until start is called.
    public DisRestServerImpl(DisServer disServer, boolean configureOnlyMode, boolean testMode) {
        this.configureOnlyMode = configureOnlyMode;
        this.testMode = testMode;
        vertx = Vertx.vertx(new VertxOptions().setInternalBlockingPoolSize(INTERNAL_BLOCKING_POOL_SIZE).setWorkerPoolSize(WORKER_POOL_SIZE)
                .setMaxWorkerExecuteTimeUnit(TimeUnit.MILLISECONDS).setMaxWorkerExecuteTime(MAX_WORKER_EXECUTE_TIME_MILLIS));
        this.disServer = disServer;
    }

    // For a matching path, Vert.x runs route handlers in the order they were registered, so the
    // CORS, authorization and body handlers must be added before the command routes they guard.
    public void start() {
        logger.info("DIS HTTP Server is starting...");
        Router router = Router.router(vertx);
        // CORS goes first on the router so preflight OPTIONS requests are answered before a token
        // check could reject them.
        configureRouter(router);
        if (!configureOnlyMode) {
            // A body handler with no upload directory, needed before authenticate can read the
            // credentials with getBodyAsJson.
            router.route("/auth").handler(BodyHandler.create());
            // The login route is registered outside the /config* and /cmd* authorization handlers,
            // so it can be reached without a token.
            router.post("/auth").blockingHandler(routingContext -> handlerWrapper(routingContext, this::authenticate), false);
            // A request under /config without a token carrying AUTHORITY is stopped here, before
            // the /config body handler registered further down parses anything.
            router.route("/config*").handler(JwtAuthImpl.getInstance().authZHandler(AUTHORITY));
            // Test mode drops the token check for /cmd only; /config keeps it.
            if (!testMode) {
                router.route("/cmd*").handler(JwtAuthImpl.getInstance().authZHandler(AUTHORITY));
            }
            // Parses JSON bodies for every /cmd route and stores multipart uploads under a fixed
            // Windows directory, from which the upload handlers later move them via fileUploads().
            // It comes after the authorization handler, so in normal mode a request is authorized
            // before its upload is stored.
            router.route("/cmd*").handler(BodyHandler.create("c:/ProgramData/DISFileUploads"));
            // Routes added with handler() run on the event-loop thread, while those added with
            // blockingHandler(..., false) further down run on worker threads without per-route
            // ordering.
            router.post("/cmd/debugdis").handler(routingContext -> handlerWrapper(routingContext, this::debugDis));
            router.post("/cmd/setsitesettings").handler(routingContext -> handlerWrapper(routingContext, this::setSiteSettings));
            router.post("/cmd/getsitesettings").handler(routingContext -> handlerWrapper(routingContext, this::getSiteSettings));
            router.post("/cmd/hosts").handler(routingContext -> handlerWrapper(routingContext, this::createHost));
            router.patch("/cmd/hosts").handler(routingContext -> handlerWrapper(routingContext, this::updateHost));
            // Deletions travel as POST with a JSON body that names the targets; the
            // domain-controller route is the exception and is a DELETE with the id in the path.
            router.post("/cmd/deleteHost").handler(routingContext -> handlerWrapper(routingContext, this::deleteHost));
            router.post("/cmd/deleteSite").handler(routingContext -> handlerWrapper(routingContext, this::deleteSite));
            router.patch("/cmd/sites").handler(routingContext -> handlerWrapper(routingContext, this::updateSite));
            router.post("/cmd/getApproveStatusForSite").handler(routingContext -> handlerWrapper(routingContext, this::getApproveStatusForSite));
            router.post("/cmd/checkDsnTagOnSite").handler(routingContext -> handlerWrapper(routingContext, this::checkDsnTagOnSite));
            router.post("/cmd/approveSiteConfiguration").handler(routingContext -> handlerWrapper(routingContext, this::approveSiteConfiguration));
            router.post("/cmd/discardSiteConfiguration").handler(routingContext -> handlerWrapper(routingContext, this::discardSiteConfiguration));
            router.post("/cmd/siteView").handler(routingContext -> handlerWrapper(routingContext, this::getSiteView));
            router.get("/cmd/siteListWithActiveVersion").handler(routingContext -> handlerWrapper(routingContext, this::getSiteListWithActiveVersion));
            router.get(CMD_USERS_URL).handler(routingContext -> handlerWrapper(routingContext, this::getAllUser));
            router.post(CMD_USERS_URL).handler(routingContext -> handlerWrapper(routingContext, this::createUser));
            router.patch(CMD_USERS_URL).handler(routingContext -> handlerWrapper(routingContext, this::updateUser));
            router.post("/cmd/deleteUser").handler(routingContext -> handlerWrapper(routingContext, this::deleteUser));
            router.post("/cmd/userView").handler(routingContext -> handlerWrapper(routingContext, this::getUserView));
            router.post("/cmd/getUserDomains").handler(routingContext -> handlerWrapper(routingContext, this::getUserDomainsView));
            router.get("/cmd/domaincontroller/all").handler(routingContext -> handlerWrapper(routingContext, this::getAllDomainControllers));
            router.post("/cmd/domaincontroller").handler(routingContext -> handlerWrapper(routingContext, this::addDomainControllers));
            router.put("/cmd/domaincontroller").handler(routingContext -> handlerWrapper(routingContext, this::editDomainControllers));
            // The :id segment is read back with request().getParam("id") and parsed as a long; a
            // non-numeric segment fails with 500 through handlerWrapper.
            router.delete("/cmd/domaincontroller/:id").handler(routingContext -> handlerWrapper(routingContext, this::deleteDomainControllers));
            router.get("/cmd/domaincontroller/:id/computers").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getDomainControllerComputers), false);
            router.get("/cmd/repository").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSetupRepository), false);
            router.post("/cmd/repository/deleteSetupFiles").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteSetupRepositoryFile), false);
            router.post("/cmd/repository/deletebackups").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteDbBackupRepositoryFile), false);
            router.post("/cmd/repository").blockingHandler(routingContext -> handlerWrapper(routingContext, this::setSetupRepository), false);
            router.post("/cmd/repository/mf/list").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getMFList), false);
            router.post("/cmd/repository/mf/delete").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteMF), false);
            router.post("/cmd/repository/s3/configure").blockingHandler(routingContext -> handlerWrapper(routingContext, this::setS3Configuration), false);
            router.post("/cmd/repository/s3/getsetups").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getS3Setups), false);
            router.post("/cmd/repository/s3/downloadtolocal").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getS3DownloadToLocal), false);
            router.post("/cmd/repository/s3/abortdownload").blockingHandler(routingContext -> handlerWrapper(routingContext, this::s3AbortDownload), false);
            // The upload routes rely on the /cmd* body handler above having already stored the
            // multipart files.
            router.post("/cmd/repository/upload").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleSetupUpload), false);
            router.post("/cmd/repository/uploaddatabase").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleSetupUploadDatabase), false);
            router.get("/cmd/repository/listdatabase").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleListDatabaseBkp), false);
            router.post("/cmd/users/checkcredentials").blockingHandler(routingContext -> handlerWrapper(routingContext, this::checkCredentials), false);
            router.post("/cmd/session").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSessionClaims), false);
            router.post("/cmd/checkHostDetails").blockingHandler(routingContext -> handlerWrapper(routingContext, this::checkHostDetails), false);
            router.patch("/cmd/tag").blockingHandler(routingContext -> handlerWrapper(routingContext, this::addTagForHost), false);
            router.post("/cmd/tag").blockingHandler(routingContext -> handlerWrapper(routingContext, this::createTag), false);
            router.post("/cmd/tagView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getTagView), false);
            router.post("/cmd/deleteTag").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteTag), false);
            router.post("/cmd/delTagOnHosts").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteTagOnHosts), false);
            router.post("/cmd/DownloadRDPFile").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleDownloadRDPFile), false);
            router.post("/cmd/userlogs").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getUserLogView), false);
            router.get("/cmd/getSitesList").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSitesList), false);
            router.post("/cmd/selectedSiteInfo").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSelectedSiteInfo), false);
            router.post("/cmd/scanInstalledVersionsOnSiteHosts").blockingHandler(routingContext -> handlerWrapper(routingContext, this::scanInstalledVersionsOnSiteHosts), false);
            router.post("/cmd/resetVersionsOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::resetVersionsOnSite), false);
            router.post("/cmd/versionsOnSiteView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getVersionsOnSiteView), false);
            router.post("/cmd/getVersionsForInstallationOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getVersionsForInstallationOnSite), false);
            router.get("/cmd/getMfSetupsView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getMfSetupsView), false);
            router.post("/cmd/getHostsForInvalidationView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getHostsForInvalidationView), false);
            router.post("/cmd/getSourceConfigVersionsView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSourceConfigVersionsView), false);
            router.post("/cmd/problemHostsOnSiteView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getProblemHostsOnSiteView), false);
            router.post("/cmd/problemHostsReportView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getDeploymentProblemsReportView), false);
            router.post("/cmd/getOperationProgressByHostView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getOperationProgressByHostView), false);
            router.post("/cmd/getReportsIdsBySiteView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getReportsIdsBySiteView), false);
            router.post("/cmd/versionReportView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::versionReportView), false);
            router.post("/cmd/installMFOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::installMFOnSite), false);
            router.post("/cmd/installVersionOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::installVersionsOnSite), false);
            router.post("/cmd/abortInstallationOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::abortInstallationVersionOnSite), false);
            router.post("/cmd/updateDSCredentialsOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::updateDSCredentialsOnSite), false);
            router.post("/cmd/activateVersionOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::activateVersionOnSite), false);
            router.post("/cmd/startCyvivioSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::startCyvivioSite), false);
            router.post("/cmd/stopCyvivioSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::stopCyvivioSite), false);
            router.post("/cmd/copyVersionConfigurationOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::copyVersionConfigurationOnSite), false);
            router.post("/cmd/invalidateHostForVersionOperationOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::invalidateHostForVersionOperationOnSite), false);
            router.post("/cmd/deleteVersionFromSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteVersionFromSite), false);
            router.post("/cmd/ignoreHostInOperation").blockingHandler(routingContext -> handlerWrapper(routingContext, this::ignoreHostInOperstion), false);
            router.post("/cmd/repeatOperationForHost").blockingHandler(routingContext -> handlerWrapper(routingContext, this::repeatVersionInstallationForHosts), false);
            router.post("/cmd/repairVersionOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::repairVersionOnSite), false);
            router.post("/cmd/fullRepairVersionOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::fullRepairVersionOnSite), false);
            router.post("/cmd/getRepairVersionStagesView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getRepairVersionStagesView), false);
            router.post("/cmd/repairSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::repairSite), false);
            router.post("/cmd/startAllDisconnectedHostsOnSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::startAllDisconnectedHostsOnSite), false);
            router.post("/cmd/startDisconnectedHost").blockingHandler(routingContext -> handlerWrapper(routingContext, this::startDisconnectedHost), false);
            router.post("/cmd/upgradeCyvivioDb").blockingHandler(routingContext -> handlerWrapper(routingContext, this::upgradeCyvivioDb), false);
            router.post("/cmd/auditView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getAuditView), false);
            router.post("/cmd/repositoryView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getRepositoryView), false);
            router.post("/cmd/getHostsConfigView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getHostsConfigView), false);
            router.post("/cmd/getHostOperationsView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getHostOperationsView), false);
            router.post("/cmd/getVersions2Show").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getVersions2Show), false);
            router.post("/cmd/getServiceOnHostsView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getServiceOnHostsView), false);
            router.post("/cmd/getGuiConfig").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getGuiConfig), false);
            router.post("/cmd/guiConfig").blockingHandler(routingContext -> handlerWrapper(routingContext, this::setGuiConfig), false);
            router.post("/cmd/refreshSiteLicenseInfo").blockingHandler(routingContext -> handlerWrapper(routingContext, this::refreshLicense), false);
            router.post("/cmd/license").blockingHandler(routingContext -> handlerWrapper(routingContext, this::setLicense), false);
            router.post("/cmd/licensingView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getLicensingView), false);
            router.post("/cmd/generateconfigini").blockingHandler(routingContext -> handlerWrapper(routingContext, this::generateConfigini), false);
            router.post("/cmd/generatedsn").blockingHandler(routingContext -> handlerWrapper(routingContext, this::generateDSN), false);
            router.get("/cmd/dsn/:id").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getDsnBySiteId), false);
            router.post("/cmd/startCyvivioService").blockingHandler(routingContext -> handlerWrapper(routingContext, this::startCyvivioService), false);
            router.post("/cmd/stopCyvivioService").blockingHandler(routingContext -> handlerWrapper(routingContext, this::stopCyvivioService), false);
            router.get("/cmd/siteIsRunning/:id").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSiteIsRunning), false);
            router.post("/cmd/regenerateTorrentFilesAndAnnonce").blockingHandler(routingContext -> handlerWrapper(routingContext, this::regenerateTorrentFilesAndAnnonce), false);
            router.post("/cmd/formation/saveSiteConfig").blockingHandler(routingContext -> handlerWrapper(routingContext, this::saveSiteConfig), false);
            router.post("/cmd/formation/validateSiteConfig").blockingHandler(routingContext -> handlerWrapper(routingContext, this::validateSiteConfig), false);
            router.post("/cmd/formation/generateSite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::generateSiteDatabase), false);
            router.post("/cmd/formation/getSiteGenerationStagesView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSiteGenerationStagesView), false);
            router.post("/cmd/formation/deploySite").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deploySite), false);
            router.post("/cmd/formation/getSiteDeployStagesView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSiteDeployStagesView), false);
            router.post("/cmd/formation/getSitesConfigView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSitesConfigView), false);
            router.post("/cmd/formation/selectedSiteConfig").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSelectedSiteConfig), false);
            router.post("/cmd/formation/getHostsMappingView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getHostsMappingView), false);
            router.post("/cmd/formation/getAliasesForHostView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getAliasesForHostView), false);
            router.post("/cmd/formation/getAliasesView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getAliasesView), false);
            router.post("/cmd/formation/invalidateSiteGeneration").blockingHandler(routingContext -> handlerWrapper(routingContext, this::invalidateSiteGenerationStatus), false);
            router.post("/cmd/formation/getSiteValidationLogView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getSiteValidationLogView), false);
            router.post("/cmd/formation/getDefaultDataFolderLocation").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getDefaultDataFolderLocation), false);
            router.post("/cmd/formation/importAliasesFromCyvivioDb").blockingHandler(routingContext -> handlerWrapper(routingContext, this::importAliasesFromCyvivioDb), false);
            router.post("/cmd/formation/updateHostAliaseInCyvivioDb").blockingHandler(routingContext -> handlerWrapper(routingContext, this::updateHostAliaseInCyvivioDb), false);
            router.post("/cmd/formation/addAliasesToHost").blockingHandler(routingContext -> handlerWrapper(routingContext, this::addAliasesToHost), false);
            router.post("/cmd/formation/removeAliasesFromHost").blockingHandler(routingContext -> handlerWrapper(routingContext, this::removeAliasesFromHost), false);
            router.post("/cmd/formation/unmapAliases").blockingHandler(routingContext -> handlerWrapper(routingContext, this::unmapAliases), false);
            router.post("/cmd/formation/getAliasesMappingInfo").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getAliasesMappingInfo), false);
            router.post("/cmd/formation/getHostsMappingInfo").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getHostsMappingInfo), false);
            router.post("/cmd/formation/getAdditionalSiteOptions").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getAdditionalSiteOptions), false);
            router.post("/cmd/formation/saveSiteAdditionalOptions").blockingHandler(routingContext -> handlerWrapper(routingContext, this::saveSiteAdditionalOptions), false);
            router.post("/cmd/formation/importUncStoragesFromCyvivioDb").blockingHandler(routingContext -> handlerWrapper(routingContext, this::importUncStoragesFromCyvivioDb), false);
            router.post("/cmd/formation/getUncStorages").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getUncStorages), false);
            router.post("/cmd/formation/saveUncStorage").blockingHandler(routingContext -> handlerWrapper(routingContext, this::saveUncStorage), false);
            router.post("/cmd/formation/resetUncStorages").blockingHandler(routingContext -> handlerWrapper(routingContext, this::resetUncStorages), false);
            router.post("/cmd/formation/getAliasesReportView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getAliasesReportView), false);
            router.post("/cmd/formation/getStoragesReportView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getStoragesReportView), false);
            router.post("/cmd/formation/importNonUncStoragesFromCyvivioDb").blockingHandler(routingContext -> handlerWrapper(routingContext, this::importNonUncStoragesFromCyvivioDb), false);
            router.post("/cmd/formation/getNonUncMappingView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getNonUncMappingView), false);
            router.post("/cmd/formation/saveNonUncStorage").blockingHandler(routingContext -> handlerWrapper(routingContext, this::saveNonUncStorage), false);
            router.post("/cmd/formation/resetNonUncStorages").blockingHandler(routingContext -> handlerWrapper(routingContext, this::resetNonUncStorages), false);
            router.post("/cmd/formation/getTransferSessionsMappingView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getTransferSessionsMappingView), false);
            router.post("/cmd/formation/saveTransferSession").blockingHandler(routingContext -> handlerWrapper(routingContext, this::saveTransferSession), false);
            router.post("/cmd/formation/importTransferSessionsFromCyvivioDb").blockingHandler(routingContext -> handlerWrapper(routingContext, this::importTransferSessionsFromCyvivioDb), false);
            router.post("/cmd/formation/resetTransferSessions").blockingHandler(routingContext -> handlerWrapper(routingContext, this::resetTransferSessions), false);
            router.post("/cmd/formation/getOtherMappingView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getOtherMappingView), false);
            router.post("/cmd/formation/saveOtherMapping").blockingHandler(routingContext -> handlerWrapper(routingContext, this::saveOtherMapping), false);
            router.post("/cmd/formation/importOtherMappingFromCyvivioDb").blockingHandler(routingContext -> handlerWrapper(routingContext, this::importOtherMappingFromCyvivioDb), false);
            router.post("/cmd/formation/resetOtherMapping").blockingHandler(routingContext -> handlerWrapper(routingContext, this::resetOtherMapping), false);
            router.post("/cmd/formation/setIgnoreMapping").blockingHandler(routingContext -> handlerWrapper(routingContext, this::setIgnoreMapping), false);
            router.post("/cmd/formation/validateSiteMapping").blockingHandler(routingContext -> handlerWrapper(routingContext, this::validateSiteMapping), false);
            router.post("/cmd/formation/resumeWizard").blockingHandler(routingContext -> handlerWrapper(routingContext, this::resumeWizard), false);
            router.post("/cmd/formation/cancelFormationDeployment").blockingHandler(routingContext -> handlerWrapper(routingContext, this::cancelFormationDeployment), false);
            router.post("/cmd/formation/cancelDbGenerating").blockingHandler(routingContext -> handlerWrapper(routingContext, this::cancelDbGenerating), false);
            router.post("/cmd/installVersionDelayView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getInstallVersionDelayView), false);
            router.post("/cmd/installVersionDelayGroup").blockingHandler(routingContext -> handlerWrapper(routingContext, this::createInstallVersionDelayGroup), false);
            router.patch("/cmd/installVersionDelayGroup").blockingHandler(routingContext -> handlerWrapper(routingContext, this::updateInstallVersionDelayGroup), false);
            router.post("/cmd/deleteInstallVersionDelayGroup").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteInstallVersionDelayGroup), false);
            router.post("/cmd/calcartifactsreport").blockingHandler(routingContext -> handlerWrapper(routingContext, this::calculateArtifactsReport), false);
            router.post("/cmd/downloadArtifactsReport").blockingHandler(routingContext -> handlerWrapper(routingContext, this::downloadArtifactsReport), false);
            router.post("/cmd/deleteartifactsreport").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteArtifactsReport), false);
            router.post("/cmd/copyConfigRulesView").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getCopyConfigRulesView), false);
            router.post("/cmd/copyConfigRule").blockingHandler(routingContext -> handlerWrapper(routingContext, this::createCopyConfigRule), false);
            router.patch("/cmd/copyConfigRule").blockingHandler(routingContext -> handlerWrapper(routingContext, this::updateCopyConfigRule), false);
            router.post("/cmd/deleteCopyConfigRule").blockingHandler(routingContext -> handlerWrapper(routingContext, this::deleteCopyConfigRule), false);
            router.post("/cmd/resetCopyConfigRules").blockingHandler(routingContext -> handlerWrapper(routingContext, this::resetCopyConfigRules), false);
            router.post("/cmd/zettooloperation").blockingHandler(routingContext -> handlerWrapper(routingContext, this::zetToolOperation), false);
            router.get("/cmd/downloadHostManagedByDisReport").blockingHandler(routingContext -> handlerWrapper(routingContext, this::downloadHostManagedByDisReport), false);
            router.get("/static/CyvivioInstallerNotificationsSetup.exe").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getNoficatorSetup), false);
        }

        // In normal mode this body handler follows the /config authorization handler registered
        // earlier; in configure-only mode it is the first /config handler after CORS.
        router.route("/config*").handler(BodyHandler.create("c:/ProgramData/DISFileUploads"));
        router.get("/config").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getConfiguration), false);
        router.post("/config/ldapConfig").blockingHandler(routingContext -> handlerWrapper(routingContext, this::getLdapConfiguration), false);
        router.post("/config").blockingHandler(routingContext -> handlerWrapper(routingContext, this::saveConfiguration), false);
        router.post("/config/upload").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleDisSiteConfigurationImport), false);
        router.get("/config/downloadDis2").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleDisSiteConfigurationExport), false);
        router.route(PING_URL).handler(BodyHandler.create());
        router.get(PING_URL).handler(this::ping);
        // StaticHandler.create() serves files from its default webroot directory and passes the
        // request on to the next handler when a file is missing.
        router.route("/static/*").blockingHandler(StaticHandler.create(), false);
        // Fallback for paths StaticHandler did not serve: when no failure is set (status -1) or
        // the failure is 404, the request is rerouted to /static/ so the index page is returned
        // and client-side paths under /static still load.
        router.get("/static/*").blockingHandler(routingContext -> {
            if (routingContext.statusCode() == 404 || routingContext.statusCode() == -1) {
                routingContext.reroute("/static/");
            }
        }, false);
        // Redirects the bare root to the UI. Trailing slashes of the absolute URI are replaced, so
        // an address ending in '/' becomes the same address ending in '/static/'.
        router.get("/").blockingHandler(routingContext -> routingContext.response()
                .putHeader("location", routingContext.request().absoluteURI().replaceAll("/+$", "/static/"))
                .setStatusCode(302)
                .end(), false);
        HttpServerOptions httpServerOptions = new HttpServerOptions();
        // TLS material comes from key.pem and cert.pem, relative paths that Vert.x resolves when
        // the server starts.
        httpServerOptions.setKeyCertOptions(new PemKeyCertOptions().setKeyPath("key.pem").setCertPath("cert.pem")).setSsl(true);
        // listen is asynchronous and returns before the port is bound, so the log line below does
        // not confirm that binding succeeded.
        mainHttpServer = vertx.createHttpServer(httpServerOptions).requestHandler(router).listen(WEB_PORT);
        logger.info("DIS HTTP Server is on-line!");
        // A second router for the agent-facing listener: it gets CORS but no authorization and no
        // /cmd or /config body handling, and it serves only the agent setup file, the agent config
        // file and ping.
        Router router1 = Router.router(vertx);
        configureRouter(router1);
        router1.get("/disagent/DisAgentSetup.exe").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleDownloadDisAgentSetupFile), false);
        router1.get("/config/config.conf").blockingHandler(routingContext -> handlerWrapper(routingContext, this::handleDownloadConfigConfFile), false);
        router1.route(PING_URL).handler(BodyHandler.create());
        router1.get(PING_URL).handler(this::ping);
        // Created without TLS options, so this listener speaks plain HTTP on WEB_PORT + 1.
        fileDownloadHttpServer = vertx.createHttpServer().requestHandler(router1).listen(WEB_PORT + 1);
    }

    // Starts an artifacts report either for the whole site (forSite true) or for the single
    // version named by version, hotfix and revision. The audit record is written first and takes
    // site and version from the same body.
    private void calculateArtifactsReport(RoutingContext rc) throws JsonProcessingException {
        initOperationLogRecord("CREATE REPORT", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        boolean forSite = rb.getBoolean("forSite", false);
        if (forSite) {
            disServer.calculateArtifactsReport(site);
        } else {
            String version = rb.getString(VERSION_KEY);
            String hotfix = rb.getString("hotfix");
            String revision = rb.getString(REVISION_KEY);
            disServer.calculateArtifactsReport(site, version, hotfix, revision);
        }
        responseOk(null, rc);
    }

    // siteId is unboxed to a primitive, so a body without it fails with a NullPointerException
    // that handlerWrapper turns into 500; a missing reportIds key gives an empty list.
    private void deleteArtifactsReport(RoutingContext rc) throws JsonProcessingException {
        initOperationLogRecord("CREATE REPORT(S)", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        List<String> reportIds = getNames(rb, "reportIds");
        disServer.deleteArtifactReport(siteId, reportIds);
        responseOk(null, rc);
    }

    // Converts the mfIds array to longs with getIds, which drops nulls, and removes those setups
    // through the repository delete call with its second argument set to true.
    private void deleteMF(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("DELETE MF SETUP", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        List<Long> mfIds = getIds(rb, "mfIds");
        disServer.deleteSetupFileFromRepository(mfIds, true);
        responseOk(null, rc);
    }

    // Returns every MfInstallationFile as a JSON array that responseOk serializes with Jackson.
    private void getMFList(RoutingContext routingContext) throws JsonProcessingException {
        List<MfInstallationFile> manulafixes = MfInstallationFile.getAll();
        responseOk(manulafixes, routingContext);
    }

    // Runs on the event loop. The settings string from disServer is sent unchanged, because
    // responseOk passes strings through without serializing them again.
    private void getSiteSettings(RoutingContext routingContext) throws Exception {
        JsonObject rb = routingContext.getBodyAsJson();
        String site = rb.getString("site");
        String result = disServer.getSiteSettings(site);
        responseOk(result, routingContext);
    }

    // Stores the rules string for the named site as given; the rules are not parsed here.
    private void setSiteSettings(RoutingContext routingContext) throws Exception {
        JsonObject rb = routingContext.getBodyAsJson();
        String site = rb.getString("site");
        String rules = rb.getString("rules");
        disServer.setSiteSettings(site, rules);
        responseOk(null, routingContext);
    }

    // A missing hostNames key reaches zetToolOperation as an empty list rather than null.
    private void zetToolOperation(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        List<String> hosts = getNames(rb, HOST_NAMES_KEY);
        disServer.zetToolOperation(site, hosts);
        responseOk(null, rc);
    }

    // No audit record is written for this cancellation, unlike the formation steps that start
    // work.
    private void cancelFormationDeployment(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        disServer.cancelFormationDeployment(site);
        responseOk(null, rc);
    }

    private void cancelDbGenerating(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        disServer.cancelDbGenerating(site);
        responseOk(null, rc);
    }

    // Locates the installer next to the code. getCodeSource().getLocation() is the jar or classes
    // directory this class was loaded from, and the file is looked up in that location's parent
    // directory, e.g. a jar in <dir> gives <dir>/CyvivioInstallerNotificationsSetup.exe.
    private void getNoficatorSetup(RoutingContext routingContext) throws URISyntaxException {
        String agentSetupFilePath = new File(new File(DisRestServerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getPath(),
                "CyvivioInstallerNotificationsSetup.exe").getAbsolutePath();
        routingContext.response().sendFile(agentSetupFilePath);
    }

    // Installs one CORS handler on every path of the given router that accepts any origin and the
    // listed methods and headers; both routers call this before adding their own routes, so
    // preflight requests are handled the same way on each.
    private void configureRouter(Router router) {
        router.route().handler(CorsHandler.create("*")
                .allowedMethod(HttpMethod.GET)
                .allowedMethod(HttpMethod.POST)
                .allowedMethod(HttpMethod.PUT)
                .allowedMethod(HttpMethod.PATCH)
                .allowedMethod(HttpMethod.DELETE)
                .allowedMethod(HttpMethod.OPTIONS)
                .allowedHeader("Access-Control-Request-Method")
                .allowedHeader("Access-Control-Allow-Credentials")
                .allowedHeader("Access-Control-Allow-Origin")
                .allowedHeader("Access-Control-Allow-Headers")
                .allowedHeader("Content-Type")
                .allowedHeader("Authorization")
                .allowedHeader("x-requested-with")
                .allowedHeader("origin")
                .allowedHeader("accept"));
    }

    // Liveness check on both listeners: it answers 200 with the text pong, needs no token, and
    // runs on the event loop without touching disServer.
    private void ping(RoutingContext routingContext) {
        routingContext.response()
                .setStatusCode(200)
                .putHeader(HttpHeaders.CONTENT_TYPE, TEXT_PLAIN_KEY)
                .end("pong");
    }

    // Development aid with two independent actions: a non-empty sql value is handed to debugSql,
    // and a non-empty notify value is broadcast to clients with ':0' appended, e.g. notify 'sites'
    // sends 'sites:0'. Both can run in one call, and a JSON object with neither key still returns
    // {}.
    private void debugDis(RoutingContext rc) throws Exception {
        JsonObject rb = rc.getBodyAsJson();
        String sql = rb.getString("sql");
        String notify = rb.getString("notify");
        if (sql != null && !sql.isEmpty()) {
            disServer.debugSql(sql);
        }
        if (notify != null && !notify.isEmpty()) {
            disServer.getMqManager().broadcastChangeNotificationToClients(String.format("%s:%s", notify, "0"));
        }
        responseOk(null, rc);
    }

    // The whole body is converted to a string map by Jackson, which turns numbers and booleans
    // into their text; a nested object or array makes readValue throw, which handlerWrapper
    // reports as 500.
    private void saveSiteConfig(RoutingContext rc) throws IOException, SystemException {
        final JsonObject rb = rc.getBodyAsJson();
        initOperationLogRecord("SAVE SITE CONFIGURATION AS PART OF FORMATION", rc, "");
        Map<String, String> args = new ObjectMapper().readValue(rb.toString(), new TypeReference<Map<String, String>>() {
        });
        disServer.saveWizardSiteConfig(args);
        responseOk(null, rc);
    }

    // Uses the same body-to-map conversion as saveSiteConfig; the audit record names this server
    // as the target host.
    private void validateSiteConfig(RoutingContext rc) throws IOException, SystemException {
        final JsonObject rb = rc.getBodyAsJson();
        initOperationLogRecord("VALIDATE SITE CONFIGURATION AS PART OF FORMATION", rc, disServer.getName());
        Map<String, String> args = new ObjectMapper().readValue(rb.toString(), new TypeReference<Map<String, String>>() {
        });
        disServer.validateWizardSiteConfig(args);
        responseOk(null, rc);
    }

    // The audit record, with this server's name as target host, is written before generation is
    // requested.
    private void generateSiteDatabase(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        initOperationLogRecord("GENERATE SITE DATABASE AS PART OF FORMATION", rc, disServer.getName());
        disServer.generateSiteDatabase(site);
        responseOk(null, rc);
    }

    private void getSiteGenerationStagesView(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        responseOk(disServer.getSiteGenerationStagesView(site), rc);
    }

    private void deploySite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        initOperationLogRecord("DEPLOY SITE AS PART OF FORMATION", rc, "");
        disServer.deploySite(site);
        responseOk(null, rc);
    }

    private void getSiteDeployStagesView(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        responseOk(disServer.getSiteDeployStagesView(site), rc);
    }

    // Which sites are visible depends on the caller: the JWT subject is passed together with
    // whether disServer treats it as an admin, and without a token the name is empty.
    private void getSitesConfigView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        String user = getUserFromRequest(rc);
        responseOk(disServer.getSitesConfigView(filters, orderBy, disServer.isAdminUser(user), user), rc);
    }

    // id is unboxed, so a body without it fails with 500; creation_request_id may be absent and is
    // then passed as null, unlike getSiteValidationLogView, which defaults it to ''.
    private void getSelectedSiteConfig(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String creationRequestId = rb.getString("creation_request_id");
        long id = rb.getLong("id");
        responseOk(disServer.getSelectedSiteConfig(creationRequestId, id), rc);
    }

    private void invalidateSiteGenerationStatus(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong("id");
        initOperationLogRecord("INVALIDATE SITE GENERATION STATUS AS PART OF FORMATION", rc, "");
        disServer.invalidateSiteGenerationStatus(siteId);
        responseOk(null, rc);
    }

    private void getSiteValidationLogView(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String creationRequestId = rb.getString("creation_request_id", "");
        long id = rb.getLong("id");
        responseOk(disServer.getSiteValidationLogView(creationRequestId, id), rc);
    }

    // offset and limit stay boxed, so missing paging values reach getHostsMappingView as null
    // instead of failing here; siteId is also passed as a Long that may be null.
    private void getHostsMappingView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer rowsOnPage = rb.getInteger(LIMIT_KEY);
        responseOk(disServer.getHostsMappingView(siteId, filters, orderBy, offset, rowsOnPage), rc);
    }

    private void getAliasesMappingInfo(RoutingContext rc) throws JsonProcessingException, SQLException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        responseOk(disServer.getAliasesMappingInfo(siteId), rc);
    }

    private void getHostsMappingInfo(RoutingContext rc) throws JsonProcessingException, SQLException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        responseOk(disServer.getHostsMappingInfo(siteId), rc);
    }

    // siteId and hostId are unboxed and therefore required, while the paging and filter values may
    // be null.
    private void getAliasesForHostView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        long hostId = rb.getLong(HOST_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer rowsOnPage = rb.getInteger(LIMIT_KEY);
        responseOk(disServer.getAliasesForHostView(siteId, hostId, filters, orderBy, offset, rowsOnPage), rc);
    }

    private void getAliasesView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer rowsOnPage = rb.getInteger(LIMIT_KEY);
        responseOk(disServer.getAliasesView(siteId, filters, orderBy, offset, rowsOnPage), rc);
    }

    private void getAliasesReportView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer rowsOnPage = rb.getInteger(LIMIT_KEY);
        responseOk(disServer.getAliasesReportView(siteId, filters, orderBy, offset, rowsOnPage), rc);
    }

    // checkPath defaults to true when the body omits it.
    private void getStoragesReportView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        boolean checkPath = rb.getBoolean("checkPath", true);
        responseOk(disServer.getStoragesReportView(siteId, orderBy, checkPath), rc);
    }

    // Accepts two body shapes: an items array for a batch, or the fields of one item at the top
    // level. In batch mode each item becomes a string map, e.g. {map_type:'A', item_type:'B',
    // id:5, path:'p'} becomes map_type 'A', item_type 'B', id '5', appserverid '0', path 'p'.
    // ignore is unboxed and required in both shapes.
    private void setIgnoreMapping(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        boolean ignore = rb.getBoolean("ignore");
        if (rb.containsKey("items")) {
            JsonArray items = rb.getJsonArray("items");
            List<Map<String, String>> list = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.getJsonObject(i);
                Map<String, String> map = new HashMap<>();
                map.put(MAP_TYPE_KEY, item.getString(MAP_TYPE_KEY));
                map.put(ITEM_TYPE_KEY, item.getString(ITEM_TYPE_KEY));
                // id is mandatory for each item: a missing value makes toString throw a
                // NullPointerException, and handlerWrapper answers 500 for the whole batch before
                // any item is applied.
                map.put("id", item.getLong("id").toString());
                // A missing appserverid becomes '0', the same default the single-item branch uses.
                map.put(APP_SERVER_ID_KEY, item.getLong(APP_SERVER_ID_KEY, 0L).toString());
                map.put("path", item.getString("path"));
                list.add(map);
            }
            disServer.ignoreMapping(siteId, list, ignore);
        } else {
            String mappingType = rb.getString(MAP_TYPE_KEY);
            String itemType = rb.getString(ITEM_TYPE_KEY);
            Long id = rb.getLong("id");
            Long appServerId = rb.getLong(APP_SERVER_ID_KEY, 0L);
            String path = rb.getString("path");
            disServer.ignoreMapping(siteId, mappingType, itemType, id, appServerId, path, ignore);
        }
        responseOk(null, rc);
    }

    private void validateSiteMapping(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        initOperationLogRecord("VALIDATE SITE MAPPING AS PART OF FORMATION", rc, "");
        disServer.validateSiteMapping(site);
        responseOk(null, rc);
    }

    // action is compared case-insensitively with RESUME_MAPPING only to choose the audit wording;
    // any other value, including null, is logged as resuming editing, and the raw action goes to
    // resumeWizard unchanged.
    private void resumeWizard(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String action = rb.getString("action");
        initOperationLogRecord("RESUME_MAPPING".equalsIgnoreCase(action) ? "RESUME SITE MAPPING AS PART OF FORMATION" : "RESUME SITE EDITING AS PART OF FORMATION",
                rc, "");
        disServer.resumeWizard(site, action);
        responseOk(null, rc);
    }

    private void getNonUncMappingView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getNonUncMappingView(siteId, filters, orderBy), rc);
    }

    private void importNonUncStoragesFromCyvivioDb(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RELOADING Non-UNC Storages FROM CYVIVIO DATABASE", rc, "");
        disServer.importNonUncStorages(siteId);
        responseOk(null, rc);
    }

    // siteId, id and isMapped are unboxed and required; content, mcId, s3StorageUnit and
    // mediaContainer may be absent and are then passed as null.
    private void saveNonUncStorage(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("UPDATE Non-UNC STORAGE", rc, disServer.getName());
        long id = rb.getLong("id");
        String content = rb.getString("content");
        Long mcId = rb.getLong("mcId");
        String s3StorageUnit = rb.getString("s3StorageUnit");
        String mediaContainer = rb.getString("mediaContainer");
        boolean isMapped = rb.getBoolean(IS_MAPPED_CAMEL_KEY);
        disServer.updateNonUncStorage(siteId, id, content, mcId, s3StorageUnit, mediaContainer, isMapped);
        responseOk(null, rc);
    }

    private void resetNonUncStorages(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RESET Non-UNC STORAGES", rc, disServer.getName());
        disServer.resetNonUncStorages(siteId);
        responseOk(null, rc);
    }

    private void getTransferSessionsMappingView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getTransferSessionsMappingView(siteId, filters, orderBy), rc);
    }

    private void importTransferSessionsFromCyvivioDb(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RELOADING Transfer Session FROM CYVIVIO DATABASE", rc, "");
        disServer.importTransferSessions(siteId);
        responseOk(null, rc);
    }

    // siteId, id and isMapped are unboxed and required, while params and name may be null.
    private void saveTransferSession(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("UPDATE TRANSFER SESSION", rc, disServer.getName());
        long id = rb.getLong("id");
        String params = rb.getString("params");
        String name = rb.getString("name");
        boolean isMapped = rb.getBoolean(IS_MAPPED_CAMEL_KEY);
        disServer.updateTransferSession(siteId, id, params, name, isMapped);
        responseOk(null, rc);
    }

    private void resetTransferSessions(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RESET TRANSFER SESSIONS", rc, disServer.getName());
        disServer.resetTransferSessions(siteId);
        responseOk(null, rc);
    }

    private void getOtherMappingView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getOtherMappingView(siteId, filters, orderBy), rc);
    }

    // A generic mapping row: two strings and one number travel as str0, str1 and num0 next to
    // path_type; appserverid and num0 stay boxed and may be null, while id and isMapped are
    // required.
    private void saveOtherMapping(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("UPDATE OTHER MAPPING SOURCES", rc, disServer.getName());
        long id = rb.getLong("id");
        Long appServerId = rb.getLong(APP_SERVER_ID_KEY);
        String pathType = rb.getString("path_type");
        String firstString = rb.getString("str0");
        String secondString = rb.getString("str1");
        Long firstNumber = rb.getLong("num0");
        boolean isMapped = rb.getBoolean(IS_MAPPED_CAMEL_KEY);
        disServer.updateOtherMapping(siteId, id, appServerId, pathType, firstString, secondString, firstNumber, isMapped);
        responseOk(null, rc);
    }

    // Calls importOtherMapping with false; resetOtherMapping below makes the same call with true.
    private void importOtherMappingFromCyvivioDb(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RELOADING other mapping sources FROM CYVIVIO DATABASE", rc, disServer.getName());
        disServer.importOtherMapping(siteId, false);
        responseOk(null, rc);
    }

    private void resetOtherMapping(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RESET OTHER MAPPING SOURCES", rc, disServer.getName());
        disServer.importOtherMapping(siteId, true);
        responseOk(null, rc);
    }

    // Unlike the other alias handlers, siteId is read as a string and parsed; a missing or
    // non-numeric value makes Long.parseLong throw NumberFormatException, answered as 500.
    private void updateHostAliaseInCyvivioDb(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = Long.parseLong(rb.getString(SITE_ID_KEY));
        initOperationLogRecord("UPDATING HOST ALIASES", rc, "");
        disServer.updateHostAliasesInCyvivioDb(siteId);
        responseOk(null, rc);
    }

    private void importAliasesFromCyvivioDb(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RELOADING ALIASES FROM CYVIVIO DATABASE", rc, "");
        disServer.importAliases(siteId);
        responseOk(null, rc);
    }

    // aliasIds are read with getIds, so nulls are dropped and a missing key gives an empty list;
    // the audit record names this server as the target host.
    private void addAliasesToHost(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        long hostId = rb.getLong(HOST_ID_KEY);
        List<Long> aliasIds = getIds(rb, ALIAS_IDS_KEY);
        initOperationLogRecord("ADD ALIASES TO HOST", rc, disServer.getName());
        disServer.addAliasesToHost(siteId, hostId, aliasIds);
        responseOk(null, rc);
    }

    private void removeAliasesFromHost(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        long hostId = rb.getLong(HOST_ID_KEY);
        List<Long> aliasIds = getIds(rb, ALIAS_IDS_KEY);
        initOperationLogRecord("REMOVE ALIASES FROM HOST", rc, disServer.getName());
        disServer.removeAliasesFromHost(siteId, hostId, aliasIds);
        responseOk(null, rc);
    }

    private void unmapAliases(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        List<Long> aliasIds = getIds(rb, ALIAS_IDS_KEY);
        initOperationLogRecord("UNMAP ALIASES", rc, disServer.getName());
        disServer.unmapAliases(siteId, aliasIds);
        responseOk(null, rc);
    }

    private void importUncStoragesFromCyvivioDb(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RELOADING UNC Storages FROM CYVIVIO DATABASE", rc, "");
        disServer.importUncStorages(siteId);
        responseOk(null, rc);
    }

    private void getUncStorages(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        responseOk(disServer.getUncStorages(siteId), rc);
    }

    // Replaces one UNC path with another for the site; both paths are passed exactly as sent,
    // without trimming.
    private void saveUncStorage(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String oldPath = rb.getString("oldPath");
        String newPath = rb.getString("newPath");
        initOperationLogRecord("UPDATE UNC STORAGE PATH", rc, disServer.getName());
        disServer.updateUncStorage(siteId, oldPath, newPath);
        responseOk(null, rc);
    }

    private void resetUncStorages(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        initOperationLogRecord("RESET UNC STORAGE PATHS", rc, disServer.getName());
        disServer.resetUncStorages(siteId);
        responseOk(null, rc);
    }

    // Opens a short-lived connection to the 'master' database of the given SQL server and returns
    // the first row of the LoadDefaultSQLDataDirectories.sql resource as a JSON object.
    // sqlDisAuthentication equal to 1 selects a trusted connection; any other number uses the user
    // name and password.
    private void getDefaultDataFolderLocation(RoutingContext rc) {
        JsonObject rb = rc.getBodyAsJson();
        String sqlServerName = rb.getString("sqlServerName");
        String instanceName = rb.getString("instanceName");
        String userName = rb.getString(USER_NAME_KEY);
        String password = rb.getString("password");
        long port = rb.getLong("port");
        // port and sqlDisAuthentication are both unboxed, so a body missing either one fails with
        // 500 through handlerWrapper.
        boolean trustedConnection = rb.getLong("sqlDisAuthentication") == 1;
        // try-with-resources closes the connection on every path; an IOException from running the
        // script or from closing is only logged.
        try (SqlExecutor executor = new SqlExecutor()) {
            if (!executor.connect(sqlServerName, "master", instanceName, userName, password, port, trustedConnection)) {
                logger.error("cant connect to sql server");
                // A failed connection is reported through the log and a balloon notification
                // rather than by an exception.
                disServer.sendBalloon(LogLevel.ERROR, "Can not connect to sql server, please check connection settings");
            } else {
                List<Map<String, Object>> res = executor.executeSqlFromResources("LoadDefaultSQLDataDirectories.sql", true);
                // Only the first row is used; an empty result makes get(0) throw
                // IndexOutOfBoundsException, answered as 500.
                responseOk(res.get(0), rc);
            }
        } catch (IOException e) {
            logger.error("getDefaultDataFolderLocation", e);
        }
    }

    // The boolean options default to false and targetDbCollation and connectionMode may be null,
    // but dbCleanupFlags is unboxed and must be present; the fourth argument passed on is always
    // false.
    private void saveSiteAdditionalOptions(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        Long installVersionId = rb.getLong("versionId");
        boolean activate = rb.getBoolean("activate", false);
        boolean unpackJava = rb.getBoolean("unpackJava", false);
        boolean convertDbCollation = rb.getBoolean("convertDbCollation", false);
        String targetDbCollation = rb.getString("targetDbCollation");
        String connectionMode = rb.getString("connectionMode");
        long dbCleanupFlags = rb.getLong("dbCleanupFlags");
        disServer.saveWizardSiteAdditionalOptions(siteId, installVersionId, activate, false, unpackJava, convertDbCollation, targetDbCollation, connectionMode, dbCleanupFlags);
        responseOk(null, rc);
    }

    // The site id comes from the path, and the Boolean result is serialized by Jackson to the bare
    // JSON literal true or false.
    private void getSiteIsRunning(RoutingContext rc) throws JsonProcessingException {
        long id = Long.parseLong(rc.request().getParam("id"));
        responseOk(disServer.isSiteRunning(id), rc);
    }

    // The audit label comes from multiHostName: no ids give ALL, one id gives the body's host
    // field (or ALL), and more give a count such as '3 HOSTS'.
    private void startCyvivioService(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        Long siteId = rb.getLong(SITE_ID_KEY);
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = multiHostName(hostIds, "host", rb);
        initOperationLogRecord("START CYVIVIO SERVICE", rc, host);
        disServer.startCyvivioService(site, siteId, hostIds);
        responseOk(null, rc);
    }

    private void stopCyvivioService(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        Long siteId = rb.getLong(SITE_ID_KEY);
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = multiHostName(hostIds, "host", rb);
        initOperationLogRecord("STOP CYVIVIO SERVICE", rc, host);
        disServer.stopCyvivioService(site, siteId, hostIds);
        responseOk(null, rc);
    }

    // A DisEntityNotFoundException for an unknown id becomes 404 in handlerWrapper rather than
    // 500.
    private void getDsnBySiteId(RoutingContext rc) throws JsonProcessingException, DisEntityNotFoundException {
        long id = Long.parseLong(rc.request().getParam("id"));
        responseOk(disServer.getDsnBySiteId(id), rc);
    }

    // The DSN name appears in the audit text, e.g. dsnName X gives 'GENERATING DSN [X]'.
    private void generateDSN(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String dsnName = rb.getString("dsnName");
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = multiHostName(hostIds, "host", rb);
        initOperationLogRecord(String.format("GENERATING DSN [%s]", dsnName), rc, host);
        disServer.generateDSN(site, dsnName, hostIds);
        responseOk(null, rc);
    }

    private void generateConfigini(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = multiHostName(hostIds, "host", rb);
        initOperationLogRecord("GENERATING CONFIG.INI", rc, host);
        disServer.generateConfigIniOnSite(site, version, hotfix, revision, hostIds);
        responseOk(null, rc);
    }

    private void refreshLicense(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        initOperationLogRecord("REFRESHING LICENSE", rc, "ALL");
        disServer.refreshSiteLicenses(site, version, hotfix, revision);
        responseOk(null, rc);
    }

    // Builds a map from each entry's host to the key/value pairs of its info object; a later entry
    // for the same host replaces an earlier one. Collectors.toMap rejects null values, so an info
    // field set to null fails the request with 500, and so does a missing licensesInfo array.
    private void setLicense(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        JsonArray licenseList = rb.getJsonArray("licensesInfo");
        Map<String, Map<String, String>> licensesInfo = new HashMap<>();
        for (int i = 0; i < licenseList.size(); i++) {
            JsonObject license = licenseList.getJsonObject(i);
            // The raw Map cast lets the Object values of the JSON info map be stored as a
            // Map<String, String> without conversion; the values are not checked to be strings.
            licensesInfo.put(license.getString("host"), (Map) license.getJsonObject("info")
                    .getMap()
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue())));
        }
        initOperationLogRecord("SET LICENSE", rc, "ALL");
        disServer.setCyvivioLicensesOnSite(site, version, hotfix, revision, licensesInfo);
        responseOk(null, rc);
    }

    // Paging uses skip and take here rather than offset and limit; both stay boxed and may be
    // null.
    private void getLicensingView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        Integer skip = rb.getInteger("skip");
        Integer take = rb.getInteger("take");
        responseOk(disServer.getLicensingView(siteId, filters, orderBy, skip, take), rc);
    }

    // A GET with no body; only the token subject and its admin status choose which sites are
    // listed.
    private void getSitesList(RoutingContext rc) throws JsonProcessingException {
        String user = getUserFromRequest(rc);
        responseOk(disServer.getSitesList(disServer.isAdminUser(user), user), rc);
    }

    private void getSelectedSiteInfo(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        responseOk(disServer.getSelectedSiteInfo(site), rc);
    }

    private void scanInstalledVersionsOnSiteHosts(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        initOperationLogRecord("SCAN INSTALLED VERSIONS ON SITE HOSTS", rc, "ALL");
        disServer.scanInstalledVersionsOnSiteHosts(site);
        responseOk(null, rc);
    }

    private void resetVersionsOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        initOperationLogRecord("RESET INSTALLED VERSIONS ON SITE", rc, "ALL");
        disServer.resetVersionsOnSite(site);
        responseOk(null, rc);
    }

    // siteId is unboxed and required; filters and orderBy may be null.
    private void getVersionsOnSiteView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getVersionsOnSiteView(siteId, filters, orderBy), rc);
    }

    // hostIds is an empty list when the key is missing, and filters may be null.
    private void getVersionsForInstallationOnSite(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String filters = rb.getString(FILTERS_KEY);
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        responseOk(disServer.getVersionsForInstallationOnSite(site, hostIds, filters), rc);
    }

    private void getMfSetupsView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        responseOk(disServer.getMfSetupsView(), rc);
    }

    private void getAdditionalSiteOptions(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String filters = rb.getString(FILTERS_KEY);
        responseOk(disServer.getAdditionalSiteOptions(site, filters), rc);
    }

    private void getHostsForInvalidationView(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String operationId = rb.getString(OPERATION_ID_KEY);
        responseOk(disServer.getHostsForInvalidationView(operationId), rc);
    }

    // The body chooses the source: with no site field the hostIds list is used, otherwise the site
    // name. targetVersionId is unboxed and required in both cases.
    private void getSourceConfigVersionsView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        long targetVersionId = rb.getLong("targetVersionId");
        if (site == null) {
            List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
            responseOk(disServer.getSourceConfigVersionsView(hostIds, targetVersionId), rc);
        } else {
            responseOk(disServer.getSourceConfigVersionsView(site, targetVersionId), rc);
        }
    }

    // mfSetupId, mfNo and unpackJava are unboxed and required, and uninstall defaults to false.
    // With uninstall false and mfNo 3 the audit text reads 'INSTALL MF#3 FOR VERSION <printable
    // version> ON SITE <site>'; with uninstall true it starts with 'DELETE ALL MF'.
    private void installMFOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        long mfSetupId = rb.getLong("mfSetupId");
        int mfNo = rb.getInteger("mfNo");
        boolean unpackJava = rb.getBoolean("unpackJava");
        boolean uninstall = rb.getBoolean("uninstall", false);
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        // Audit target: ALL when no ids are given, otherwise the body's host field or a count such
        // as '2 HOSTS'.
        String host = hostIds.isEmpty() ? "ALL" : rb.getString("host", String.format("%d HOSTS", hostIds.size()));
        String operationLogMessage = String.format("%s FOR VERSION %s ON SITE %s",
                uninstall ? "DELETE ALL MF" : String.format("INSTALL MF#%s", mfNo),
                Version.getPrintable(version, hotfix, revision),
                site);
        initOperationLogRecord(operationLogMessage, rc, host);
        // disServer receives !unpackJava, the same inversion installVersionsOnSite applies when it
        // builds its InstallMFMessage.
        disServer.installManualFixOnSite(site, version, hotfix, revision, mfNo, !unpackJava, mfSetupId, uninstall, hostIds);
        responseOk(null, rc);
    }

    // Installs a version, optionally together with an MF setup and optionally copying
    // configuration from another installed version. mfNo defaulting to -1 means no MF, and
    // srcConfigVersionId 0 means no configuration copy; e.g. mfNo 2, srcConfigVersionId '0' and
    // unpackJava true log 'INSTALL VERSION WITHOUT CONFIGURATION. WITH JAVA UNPACKING AND MF#2'.
    private void installVersionsOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        long mfSetupId = rb.getLong("mfSetupId", -1L);
        int mfNo = rb.getInteger("mfNo", -1);
        boolean unpackJava = rb.getBoolean("unpackJava");
        // srcConfigVersionId arrives as a string and is parsed; a missing or non-numeric value
        // makes parseLong throw, answered as 500.
        long srcConfigVersionId = Long.parseLong(rb.getString("srcConfigVersionId"));
        String scrConfigVersionName = rb.getString("scrConfigVersionName");
        String withMF = "";
        InstallMFMessage mfMessage = null;
        // An InstallMFMessage is built only when an MF number is supplied; it carries !unpackJava
        // and a final false, and in the other case null goes to installVersionsOnSite.
        if (mfNo != -1) {
            withMF = String.format(" AND MF#%s", mfNo);
            mfMessage = new InstallMFMessage(site, version, hotfix, revision, mfNo, !unpackJava, mfSetupId, false);
        }
        String operationLogMessage;
        if (srcConfigVersionId == 0L) {
            operationLogMessage = String.format("INSTALL VERSION WITHOUT CONFIGURATION. %s%s", unpackJava ? "WITH JAVA UNPACKING" : "WITHOUT JAVA UNPACKING", withMF);
        } else {
            operationLogMessage = String.format("INSTALL VERSION WITH CONFIGURATION FROM VERSION [%s]. %s%s", scrConfigVersionName, unpackJava ? "WITH JAVA UNPACKING" :
                    "WITHOUT JAVA UNPACKING", withMF);
        }
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = hostIds.isEmpty() ? "ALL" : rb.getString("host", String.format("%d HOSTS", hostIds.size()));
        initOperationLogRecord(operationLogMessage, rc, host);
        // The remaining fixed arguments, null and false, are the same on every call from this
        // route.
        disServer.installVersionsOnSite(site, version, hotfix, revision, mfMessage, srcConfigVersionId, unpackJava, null, false, hostIds);
        responseOk(null, rc);
    }

    private void getOperationProgressByHostView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer limit = rb.getInteger(LIMIT_KEY);
        String operationId = rb.getString(OPERATION_ID_KEY);
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getOperationProgressByHostView(offset, limit, operationId, version, hotfix, revision, filters, orderBy), rc);
    }

    // The view object's toString output is sent as the body; because it is a String, responseOk
    // does not serialize it again.
    private void getReportsIdsBySiteView(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        responseOk(disServer.getReportAccumulator().getReportsIdsBySiteView(site).toString(), rc);
    }

    // Like getReportsIdsBySiteView, the result is turned into text with toString and sent
    // unchanged.
    private void versionReportView(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String reportId = rb.getString("report_id");
        String site = rb.getString("site");
        responseOk(disServer.getReportAccumulator().versionReportView(reportId, site).toString(), rc);
    }

    // deleteLogs defaults to false, and the audit target follows the same ALL / host / count rule
    // as the install handlers.
    private void activateVersionOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        boolean deleteLogs = rb.getBoolean("deleteLogs", false);
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = hostIds.isEmpty() ? "ALL" : rb.getString("host", String.format("%d HOSTS", hostIds.size()));
        initOperationLogRecord("ACTIVATE VERSION", rc, host);
        disServer.activateVersionOnSite(site, version, hotfix, revision, deleteLogs, hostIds);
        responseOk(null, rc);
    }

    // stopAllCyvivioProcesses is unboxed, so the body must carry it; the audit target is always
    // ALL.
    private void stopCyvivioSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        boolean stopAllCyvivioProcesses = rb.getBoolean("stopAllCyvivioProcesses");
        initOperationLogRecord("STOP VERSION", rc, "ALL");
        disServer.stopCyvivioSite(site, stopAllCyvivioProcesses);
        responseOk(null, rc);
    }

    // runDataIntegrity is unboxed and required, as in stopCyvivioSite.
    private void startCyvivioSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        boolean runDataIntegrity = rb.getBoolean("runDataIntegrity");
        initOperationLogRecord("START VERSION", rc, "ALL");
        disServer.startCyvivioSite(site, runDataIntegrity);
        responseOk(null, rc);
    }

    // manualFix may be sent as a number or as a string. getInteger succeeds for a number (5
    // becomes '5'); for a string it throws ClassCastException and for a missing key toString
    // throws NullPointerException, and both are caught so getString is tried instead, giving '5'
    // or null.
    private void copyVersionConfigurationOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        String manualFix = "";
        try {
            manualFix = rb.getInteger(MANUAL_FIX).toString();
        } catch (Exception ex) {
            manualFix = rb.getString(MANUAL_FIX);
        }
        String srcVersion = rb.getString("srcConfigVersion");
        String srcHotfix = rb.getString("srcConfigHotfix");
        String srcRevision = rb.getString("srcConfigRevision");
        // The source MF value is read only as a string, unlike the target's.
        String srcManualFix = rb.getString("srcConfigManualFix");
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = hostIds.isEmpty() ? "ALL" : rb.getString("host", String.format("%d HOSTS", hostIds.size()));
        // The audit text shows both versions through Version.getPrintable, source first; the MF
        // values are not part of it.
        initOperationLogRecord(String.format("COPYING CONFIGURATION FROM VERSION [%s] TO VERSION [%s]", Version.getPrintable(srcVersion, srcHotfix, srcRevision), Version.getPrintable(version, hotfix, revision)), rc, host);
        disServer.copyVersionConfigurationOnSite(site, version, hotfix, revision, manualFix, srcVersion, srcHotfix, srcRevision, srcManualFix, hostIds);
        responseOk(null, rc);
    }

    // operationId appears in the audit text and the host field goes to disServer, while the audit
    // target is always ALL.
    private void invalidateHostForVersionOperationOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String operationId = rb.getString(OPERATION_ID_KEY);
        String host = rb.getString("host");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        initOperationLogRecord(String.format("INVALIDATE HOST FOR VERSION OPERATION [%s]", operationId), rc, "ALL");
        disServer.invalidateHostForVersionOperationOnSite(site, operationId, host, version, hotfix, revision);
        responseOk(null, rc);
    }

    private void abortInstallationVersionOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        initOperationLogRecord("ABORT VERSION INSTALLATION ON SITE", rc, "ALL");
        disServer.abortInstallationVersionOnSite(site, version, hotfix, revision);
        responseOk(null, rc);
    }

    private void updateDSCredentialsOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        initOperationLogRecord("UPDATE CYVIVIO SERVICE CREDENTIALS ON SITE", rc, "ALL");
        disServer.updateDSCredentialsOnSite(site, version, hotfix, revision);
        responseOk(null, rc);
    }

    // The audit target is the body's host field when present, otherwise a count of the ids, e.g.
    // three ids give '3 HOSTS'.
    private void deleteVersionFromSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        String host = "ALL";
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        if (hostIds != null) {
            host = rb.getString("host", String.format("%d HOSTS", hostIds.size()));
        }
        initOperationLogRecord("DELETE VERSION", rc, host);
        disServer.deleteVersionOnSite(site, version, hotfix, revision, hostIds);
        responseOk(null, rc);
    }

    // The client-supplied operation id is stored before the audit record is created, so that id,
    // not the one handlerWrapper cleared, is in place when the record is written and
    // ignoreHostInOperation runs.
    private void ignoreHostInOperstion(RoutingContext rc) throws JsonProcessingException, DisSendMessageException,
            SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String host = rb.getString("host");
        String operationId = rb.getString(OPERATION_ID_KEY);
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        OperationIDStorage.setId(operationId);
        initOperationLogRecord("IGNORE HOST FOR OPERATION", rc, host);
        disServer.ignoreHostInOperation(site, host, version, hotfix, revision);
        responseOk(null, rc);
    }

    // No audit record is written here. The operation id is set for the thread, and String.valueOf
    // turns a missing operationId into the literal text 'null'.
    private void repeatVersionInstallationForHosts(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        List<String> hosts = getNames(rb, "hosts");
        String operationId = String.valueOf(rb.getString(OPERATION_ID_KEY));
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        OperationIDStorage.setId(operationId);
        disServer.repeatVersionInstallationForHosts(site, hosts, version, hotfix, revision);
        responseOk(null, rc);
    }

    // Unlike fullRepairVersionOnSite, no MF value is looked up; the version triple and operation
    // id are passed as sent.
    private void repairVersionOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String operationId = rb.getString(OPERATION_ID_KEY);
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        initOperationLogRecord("REPAIR VERSION", rc, "ALL");
        disServer.repairVersionOnSite(site, operationId, version, hotfix, revision);
        responseOk(null, rc);
    }

    // Looks up the MF value of the site's installed version whose version, hotfix and revision all
    // match case-insensitively. StringUtils.equalsIgnoreCase treats two nulls as equal, so an
    // absent hotfix matches a stored null; if no version matches, null is passed as the MF.
    private void fullRepairVersionOnSite(RoutingContext rc) throws IOException, SystemException, JMSException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String operationId = rb.getString(OPERATION_ID_KEY);
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        initOperationLogRecord("FULL REPAIR VERSION ON SITE", rc, "ALL");
        Site siteObj = Site.loadByName(site);
        Optional<VersionInfo> versionObj = siteObj.getVersions().stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getVersion(), version) && StringUtils.equalsIgnoreCase(x.getHotfix(), hotfix) && StringUtils.equalsIgnoreCase(x.getRevision(), revision))
                .findFirst();
        String mf = versionObj.isEmpty() ? null : versionObj.get().getManualFix();
        disServer.fullRepairVersionOnSite(site, operationId, version, hotfix, revision, mf);
        responseOk(null, rc);
    }

    // Paging values stay boxed and are passed on as null when missing.
    private void getRepairVersionStagesView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String lastOperationId = rb.getString(OPERATION_ID_KEY);
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer limit = rb.getInteger(LIMIT_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getRepairVersionStagesView(offset, limit, lastOperationId, filters, orderBy), rc);
    }

    // fullRepairAll is required and only chooses the audit wording and the second argument; the
    // third argument is always null from this route.
    private void repairSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        boolean fullRepairAll = rb.getBoolean("fullRepairAll");
        initOperationLogRecord(String.format("REPAIR SITE: %s", fullRepairAll ? "ALL VERSIONS" : "ACTIVE VERSION"), rc, "ALL");
        disServer.repairSite(site, fullRepairAll, null);
        responseOk(null, rc);
    }

    // Passes an empty id list, the same value startDisconnectedHost passes on when the body has no
    // hostIds.
    private void startAllDisconnectedHostsOnSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        initOperationLogRecord("START ALL DISCONNECTED HOSTS", rc, "ALL");
        disServer.startDisconnectedHostsOnSite(site, new ArrayList<>());
        responseOk(null, rc);
    }

    private void startDisconnectedHost(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        String host = hostIds.isEmpty() ? "ALL" : rb.getString("host", String.format("%d HOSTS", hostIds.size()));
        initOperationLogRecord("START ALL DISCONNECTED HOSTS", rc, host);
        disServer.startDisconnectedHostsOnSite(site, hostIds);
        responseOk(null, rc);
    }

    // Runs the database upgrade with status ACTIVE and a fixed set of flags; only the site and the
    // version triple come from the body.
    private void upgradeCyvivioDb(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        initOperationLogRecord("UPGRADE CYVIVIO DATABASE", rc, "ALL");
        disServer.upgradeCyvivioDatabase(site, version, hotfix, revision, VersionStatus.ACTIVE, false, false, false, true);
        responseOk(null, rc);
    }

    private void getProblemHostsOnSiteView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String lastOperationId = rb.getString(OPERATION_ID_KEY);
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer limit = rb.getInteger(LIMIT_KEY);
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getProblemHostsOnSiteView(offset, limit, lastOperationId, version, hotfix, revision, filters, orderBy), rc);
    }

    // siteId and versionId are unboxed and required, while offset and limit may be null.
    private void getDeploymentProblemsReportView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer limit = rb.getInteger(LIMIT_KEY);
        long versionId = rb.getLong("versionId");
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getProblemHostsReportView(offset, limit, siteId, versionId, filters, orderBy), rc);
    }

    private void getAuditView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer limit = rb.getInteger(LIMIT_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        String site = rb.getString("site");
        responseOk(disServer.getAuditView(offset, limit, filters, orderBy, version, hotfix, revision, site), rc);
    }

    private void getRepositoryView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getRepositoryView(filters, orderBy), rc);
    }

    // offset and limit are unboxed to int here, so unlike most paged views both must be present or
    // the call fails with 500.
    private void getServiceOnHostsView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        int offset = rb.getInteger(OFFSET_KEY);
        int rowsOnPage = rb.getInteger(LIMIT_KEY);
        responseOk(disServer.getServiceOnHostsView(siteId, filters, orderBy, offset, rowsOnPage), rc);
    }

    // Same paging rule as getServiceOnHostsView; versionIds may be absent and then arrives as an
    // empty list.
    private void getHostsConfigView(RoutingContext rc) throws JsonProcessingException,
            UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        int offset = rb.getInteger(OFFSET_KEY);
        int rowsOnPage = rb.getInteger(LIMIT_KEY);
        List<Long> versionIds = getIds(rb, "versionIds");
        responseOk(disServer.getHostsConfigView(siteId, filters, orderBy, offset, rowsOnPage, versionIds), rc);
    }

    // hostId stays boxed and is passed as null when the body omits it.
    private void getHostOperationsView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Long hostId = rb.getLong(HOST_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getHostOperationsView(hostId, filters, orderBy), rc);
    }

    private void getVersions2Show(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        long siteId = rb.getLong(SITE_ID_KEY);
        responseOk(disServer.getVersions2Show(siteId), rc);
    }

    // As with the site views, the caller's token subject and admin status are passed so disServer
    // can narrow the log rows.
    private void getUserLogView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Integer offset = rb.getInteger(OFFSET_KEY);
        Integer limit = rb.getInteger(LIMIT_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        String user = getUserFromRequest(rc);
        responseOk(disServer.getUserLogView(offset, limit, filters, orderBy, disServer.isAdminUser(user), user), rc);
    }

    // The tag text is used in the audit wording and passed along with the id; a body without id
    // hands deleteTag a null id.
    private void deleteTag(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String text = rb.getString("text");
        Long id = rb.getLong("id");
        initOperationLogRecord(String.format("DELETE TAG %s", text), rc, "");
        disServer.deleteTag(id, text);
        responseOk(null, rc);
    }

    // Removes one tag from the listed hosts; the audit target is the number of ids, e.g. '4
    // HOSTS'.
    private void deleteTagOnHosts(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        String tag = rb.getString("tag");
        Long tagId = rb.getLong("tagId");
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        if (hostIds != null) {
            initOperationLogRecord(String.format("DELETE TAG [%s] FROM HOSTS", tag), rc, String.format("%d HOSTS", hostIds.size()));
            disServer.deleteTagOnHost(site, hostIds, tagId);
        }
        responseOk(null, rc);
    }

    private void createTag(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String text = rb.getString("text");
        initOperationLogRecord(String.format("CREATE TAG [%s]", text), rc, "");
        disServer.createTag(text);
        responseOk(null, rc);
    }

    // The audit record names this server as the target host; tagId stays boxed and may be null.
    private void addTagForHost(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        List<Long> hostIds = getIds(rb, HOST_IDS_KEY);
        initOperationLogRecord("ADD TAG TO HOSTS", rc, disServer.getName());
        Long tagId = rb.getLong("tagId");
        disServer.addTagForHost(site, hostIds, tagId);
        responseOk(null, rc);
    }

    private void getTagView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getTagView(filters, orderBy), rc);
    }

    // Every check flag defaults to false, so only the checks the client names are requested; the
    // third argument is always true from this route.
    private void checkHostDetails(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        List<String> hosts = getNames(rb, HOST_NAMES_KEY);
        boolean checkCredentials = rb.getBoolean("checkCredentials", false);
        boolean checkOs = rb.getBoolean("checkOs", false);
        boolean checkFreeSpace = rb.getBoolean("checkFreeSpace", false);
        boolean checkCyvivioService = rb.getBoolean("checkCyvivioService", false);
        boolean checkNameService = rb.getBoolean("checkNameService", false);
        disServer.checkHostDetails(site, hosts, true, checkCredentials, checkOs, checkFreeSpace, checkCyvivioService, checkNameService);
        responseOk(null, rc);
    }

    // Builds an RDP connection file for a host found by name across all sites, using that host's
    // DIS user: NslookupUtil splits the stored user name into user and domain, and the stored
    // credentials are written into the file. The file is sent with a file-name header and deleted
    // shortly afterwards.
    private void handleDownloadRDPFile(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String hostName = rb.getString("host");
        Host host = Host.loadHostByNameWithoutSite(hostName);
        FQDN fqdn = NslookupUtil.parseUserName(host.getDisUser().getName());
        String content = RDPFileGenerator.generate(fqdn.getUserName(), host.getDisUser().getPassword(), fqdn.getDomainName(), host.getName());
        // The host name is the temp-file prefix, so File.createTempFile throws
        // IllegalArgumentException for a name shorter than three characters. createTempFile has
        // already created an empty file, which is deleted here and then written anew by
        // Files.write.
        File tmpFile = File.createTempFile(host.getName(), "_remote_connection.rdp");
        if (tmpFile.exists()) {
            Files.delete(tmpFile.toPath());
        }
        // getBytes uses the platform default charset.
        Files.write(tmpFile.toPath(), content.getBytes());
        sendAndClearFile(rc, tmpFile);
    }

    // Served on the plain-HTTP download listener without a token; the audit record names the
    // requesting machine, as resolved by getClientHost, as the target host.
    private void handleDownloadConfigConfFile(RoutingContext rc) {
        initOperationLogRecord("DOWNLOADING AGENT CONFIG.CONF", rc, getClientHost(rc));
        String agentSetupFilePath = disServer.getAgentConfiConfFile();
        rc.response().sendFile(agentSetupFilePath);
    }

    private void handleDownloadDisAgentSetupFile(RoutingContext rc) {
        initOperationLogRecord("DOWNLOADING AGENT SETUP FILE", rc, getClientHost(rc));
        String agentSetupFilePath = disServer.getAgentSetupFile();
        rc.response().sendFile(agentSetupFilePath);
    }

    // Exports every site's hosts as CSV under the header Site,Host,DelayGroup,Tag. Each row holds
    // the site, the host, the delay and group joined by a space in one column, then one column per
    // tag, e.g. delay 30, group G and tags a, b give 'S,H,30 G,a,b'. Values are written without
    // quoting.
    private void handleDisSiteConfigurationExport(RoutingContext rc) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Site,Host,DelayGroup,Tag");
        for (Site site : Site.readAll()) {
            // loadHosts receives true, the value getHostNames passes on as includeDeleted.
            site.loadHosts(true);
            for (Host host : site.getHosts()) {
                List<Tag> tags = host.getTags();
                stringBuilder.append("\n").append(site.getName()).append(",").append(host.getName()).append(",").append(host.getVersionInstallationDelay()).append(" ").append(host.getInstallationDelayGroup());
                for (Tag tag : tags) {
                    stringBuilder.append(",").append(tag.getText());
                }
            }
        }
        // createTempFile makes an empty file first; it is removed and rewritten below, and
        // sendAndClearFile deletes it after sending.
        File tmpFile = File.createTempFile("DisSites", "export.csv");
        if (tmpFile.exists()) {
            Files.delete(tmpFile.toPath());
        }
        Thread.yield();
        Files.write(tmpFile.toPath(), stringBuilder.toString().getBytes());
        sendAndClearFile(rc, tmpFile);
    }

    // Imports site configuration from the uploaded files. The owner ids come from the query string
    // as disUserId and cyvivioUserId and must parse as longs. A file whose text starts, in any
    // case, with 'site,host,' (the header handleDisSiteConfigurationExport writes) goes to
    // DisSiteConfigFileParser; any other content goes to OldDisConfigReader.
    private void handleDisSiteConfigurationImport(RoutingContext rc) throws IOException, SystemException {
        initOperationLogRecord("UPLOAD DIS 2.0 CONFIGURATION", rc, "ALL");
        Set<FileUpload> fileUploadSet = rc.fileUploads();
        List<String> siteNames = new ArrayList<>();
        HttpServerRequest request = rc.request();
        long disUserId = Long.parseLong(request.getParam("disUserId"));
        long cyvivioUserId = Long.parseLong(request.getParam("cyvivioUserId"));
        for (FileUpload fileUpload : fileUploadSet) {
            File filePath = new File(fileUpload.uploadedFileName());
            // Reads the whole file with the platform default charset only to inspect its first
            // characters; the parser is given the file path, not this text.
            String content = new String(Files.readAllBytes(filePath.toPath()));
            ConfigParser parser = content.toLowerCase().startsWith("site,host,")
                    ? new DisSiteConfigFileParser(filePath)
                    : new OldDisConfigReader(filePath);
            // A file that fails to parse is recorded as an error entry and a balloon, and the loop
            // moves on to the next upload.
            if (parser.parseConfig()) {
                disServer.loadConfig(parser.getSites(), disUserId, cyvivioUserId);
            } else {
                String msg = String.format("Import failed on file parsing, please check config file [%s]", fileUpload.fileName());
                UserLogDetail.createRecord(LogLevel.ERROR, msg, "SERVER", "ALL", new Date(), "", "", "", 100);
                disServer.sendBalloon(LogLevel.ERROR, msg, true);
            }
        }
        responseOk(siteNames, rc);
    }

    private void getConfiguration(RoutingContext rc) throws JsonProcessingException {
        LdapProvider userProvider = disServer.getLdapUserProvider();
        String ldapServerAddress = "";
        String ldapCommonName = "";
        String ldapDomainName = "";
        if (userProvider != null && !userProvider.getUserProvider().isEmpty()) {
            ldapServerAddress = getLdapServerAddress(userProvider.getUserProvider());
            ldapCommonName = getLdapCommonName(userProvider.getUserProvider());
            ldapDomainName = getLdapDomainName(userProvider.getUserProvider());
        }
        ldapServerAddress = ldapServerAddress.replace("ldap://", "").replace("ldaps://", "");
        Setting accessKeyIdSetting = Setting.findByName("ACCESS_KEY_ID");
        Setting secretAccessKeySetting = Setting.findByName("SECRET_ACCESS_KEY");
        Setting bucketNameSetting = Setting.findByName("BUCKET_NAME");
        Setting summarizRPath = Setting.findByName("SUMMARIZR_PATH");
        Setting allJava = Setting.findByName("ALLJAVA");
        String mqStoragePath = DisServer.getConfig().getMqDbStorage();
        // Recovers the storage root that saveConfiguration saved as <root>/broker: the last
        // backslash is preferred, then the last slash, and everything before it is kept, e.g.
        // D:\DIS\broker gives D:\DIS.
        int lastSeparatorIndex = mqStoragePath.lastIndexOf('\\');
        if (lastSeparatorIndex < 0) {
            lastSeparatorIndex = mqStoragePath.lastIndexOf('/');
        }
        // The index must be above 0, so a path with no separator, or whose only separator is its
        // first character, is returned whole.
        String disDbStoragePath = lastSeparatorIndex > 0 ? mqStoragePath.substring(0, lastSeparatorIndex) : mqStoragePath;
        ConfigurationEntity entity = new ConfigurationEntity(disServer.getAdminUser(),
                "",
                ldapServerAddress,
                ldapCommonName,
                ldapDomainName,
                disDbStoragePath,
                DisServer.getConfig().getH2BackupFolder(),
                DisServer.getConfig().getDisPrimaryServer(),
                DisServer.getConfig().getDisSecondaryServer(),
                String.join(",", DisServerImpl.getSetupPrefixes()),
                DisServer.getConfig().useTorrent(),
                allJava == null || Boolean.parseBoolean(allJava.getValue()),
                accessKeyIdSetting == null ? "" : accessKeyIdSetting.getValue(),
                secretAccessKeySetting == null ? "" : secretAccessKeySetting.getValue(),
                bucketNameSetting == null ? "" : bucketNameSetting.getValue(),
                summarizRPath == null ? "" : summarizRPath.getValue(),
                userProvider != null && userProvider.isUseSSL()
        );
        responseOk(entity, rc);
    }

    // If the requested domain equals the domain of the provider already configured, the current
    // address, common name and SSL flag are returned from that string; otherwise
    // disServer.getLdapConfig answers for the requested domain.
    private void getLdapConfiguration(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String ldapDomain = rb.getString("ldapDomain");
        LdapProvider ldapUserProvider = disServer.getLdapUserProvider();
        if (ldapUserProvider != null && !ldapUserProvider.getUserProvider().isEmpty()) {
            String currentLdapDomain = getLdapDomainName(ldapUserProvider.getUserProvider());
            JsonObject result = new JsonObject();
            if (ldapDomain.equals(currentLdapDomain)) {
                result.put("ldapAddress", getLdapServerAddress(ldapUserProvider.getUserProvider()));
                result.put("ldapCommonName", getLdapCommonName(ldapUserProvider.getUserProvider()));
                result.put(LDAP_USE_SSL_KEY, ldapUserProvider.isUseSSL());
                // The result is already JSON text, so responseOk sends it unchanged.
                responseOk(result.toString(), rc);
                return;
            }
        }
        responseOk(disServer.getLdapConfig(ldapDomain), rc);
    }

    private String getLdapServerAddress(String userProvider) {
        return userProvider.split("/CN=")[0].substring(1);
    }

    private String getLdapCommonName(String userProvider) {
        String cn = userProvider.split(",")[0];
        return cn.substring(cn.lastIndexOf('=') + 1);
    }

    // Joins the values of every DC= component after the first comma with dots and removes double
    // quotes, e.g. 'CN=Users,DC=a,DC=b"' gives 'a.b'. With no DC= component the builder stays
    // empty, and substring(0, -1) then throws StringIndexOutOfBoundsException.
    private String getLdapDomainName(String userProvider) {
        String[] parts = userProvider.split(",");
        StringBuilder domainName = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].contains("DC=")) {
                String s = parts[i].replace("\"", "");
                domainName.append(s.substring(s.lastIndexOf('=') + 1)).append(".");
            }
        }
        String dc = domainName.toString();
        // Drops the trailing dot the loop leaves behind.
        return dc.substring(0, dc.length() - 1);
    }

    // Saves the server configuration taken from the body's config object. In configure-only mode
    // the save is only logged locally; otherwise an audit record is written. Host names are
    // canonicalized, storage paths derived, and password settings depend on who is calling.
    private void saveConfiguration(RoutingContext rc) throws IOException, SystemException {
        if (configureOnlyMode) {
            logger.info("Saving DIS configuration...");
        } else {
            initOperationLogRecord("SAVE DIS SERVER CONFIGURATION", rc, "");
        }
        JsonObject rb = rc.getBodyAsJson().getJsonObject("config");
        Map<String, String> arguments = new HashMap<>();
        arguments.put("ldapServerAddress", rb.getString("LDAP_SERVER_ADDRESS"));
        arguments.put("ldapCommonName", rb.getString("LDAP_COMMON_NAME"));
        arguments.put("ldapDomainComponent", rb.getString("LDAP_DOMAIN_COMPONENT"));
        String disDbStorage = rb.getString("DIS_DBSTORAGE");
        // The H2 URL puts the database at <DIS_DBSTORAGE>/h2/dis, and the broker storage below
        // sits next to it at <DIS_DBSTORAGE>/broker, which getConfiguration later strips back to
        // the root.
        arguments.put("h2DbConnectionString", String.format("jdbc:h2:split:24:%s;CACHE_TYPE=TQ;QUERY_CACHE_SIZE=2048;EARLY_FILTER=true;LOCK_TIMEOUT=10000;" +
                "CACHE_SIZE=500000;auto_reconnect=true;mvcc=true", new File(disDbStorage, "h2/dis").getPath()));
        String h2BackupFolder = rb.getString("DIS_DB_BACKUP_FOLDER");
        // Only surrounding whitespace is removed; a missing value stays null.
        if (h2BackupFolder != null) {
            h2BackupFolder = h2BackupFolder.trim();
        }
        arguments.put("h2BackupFolder", h2BackupFolder);
        arguments.put("mqDbStorage", String.format("%s", new File(disDbStorage, "broker").getPath()));
        String hostName = rb.getString("DIS_PRIMARY_SERVER");
        arguments.put("disPrimaryServer", checkHostName(hostName));
        hostName = rb.getString("DIS_SECONDARY_SERVER");
        arguments.put("disSecondaryServer", checkHostName(hostName));
        arguments.put("cyvivioSetupPrefix", rb.getString("CYVIVIO_SETUP_PREFIX"));
        arguments.put("s3SecretAccessKey", rb.getString("S3_SECRET_ACCESS_KEY"));
        arguments.put("s3AccessKey", rb.getString("S3_ACCESS_KEY"));
        arguments.put("s3BucketName", rb.getString("S3_BUCKET_NAME"));
        arguments.put("cyvivioSetupRepository", rb.getString("REPOSITORY_PATH"));
        arguments.put("summarizrPath", rb.getString("SUMMARIZR_PATH"));
        // USING_TORRENT has no default, so a body without it fails with a NullPointerException and
        // 500; ALLJAVA defaults to true and LDAP_USE_SSL to false.
        arguments.put("usingTorrent", rb.getBoolean("USING_TORRENT").toString());
        arguments.put("allJava", rb.getBoolean("ALLJAVA", true).toString());
        arguments.put(LDAP_USE_SSL_KEY, rb.getBoolean(LDAP_USE_SSL_KEY, false).toString());
        boolean isAdminUser = disServer.isAdminUser(getUserFromRequest(rc));
        // ADMIN_PASS is accepted in configure-only mode or from an admin caller and is otherwise
        // replaced by ''; RESET_PASS is honored only for an admin caller and is otherwise 'false'.
        arguments.put("adminPass", configureOnlyMode || isAdminUser ? rb.getString("ADMIN_PASS", "") : "");
        arguments.put("resetPass", isAdminUser ? rb.getBoolean("RESET_PASS", false).toString() : Boolean.toString(false));
        disServer.saveConfiguration(configureOnlyMode, arguments);
        responseOk(null, rc);
    }

    private String checkHostName(String hostName) throws UnknownHostException {
        try {
            return !hostName.contains(LOCAL_HOST_NUMBER_KEY) && !hostName.toLowerCase().contains(LOCAL_HOST_SYMBOL_KEY)
                    ? NetworkInfo.getCanonicalName(hostName).toUpperCase()
                    : NetworkInfo.getLocalHostFqdn().toUpperCase();
        } catch (UnknownHostException e) {
            // In configure-only mode an unresolvable name is logged and kept as typed,
            // upper-cased, so the configuration can still be saved; otherwise a new
            // UnknownHostException with the same message is thrown and handlerWrapper answers 500.
            if (configureOnlyMode) {
                logger.error(e.getMessage(), e);
                return hostName.toUpperCase();
            } else {
                throw new UnknownHostException(e.getMessage());
            }
        }
    }

    // A case-insensitive prefix test: the file name is upper-cased before comparing, so only
    // prefixes stored in upper case can match.
    private boolean isValidCyvivioSetup(String name) {
        String upperCaseName = name.toUpperCase();
        for (String prefix : DisServerImpl.getSetupPrefixes()) {
            if (upperCaseName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // Resolves a client-supplied file name under dir and refuses anything that would land
    // elsewhere. Both paths are normalized, so '../x' resolves outside dir and an absolute name
    // replaces the base; Path.startsWith compares whole name elements, so a sibling such as
    // base2/x is also refused. A name that resolves to dir itself, such as '.', is refused too.
    private Path resolveInside(File dir, String name) throws IOException {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException(String.format("Invalid file name [%s]", name));
        }
        return target;
    }

    // Lists the backup files in the database template directory as absolute paths. listFiles
    // returns null when the directory is missing or unreadable, which gives an empty list; any
    // other exception is logged and also answered with an empty list and status 200.
    private void handleListDatabaseBkp(RoutingContext rc) throws IOException {
        try {
            File[] files = disServer.getRepositoryManager().getDatabaseTemplatePath().toFile().listFiles((dir, name) -> RepositoryManager.isBackupFile(name));
            List<String> paths = files == null ? new ArrayList<>() : Stream.of(Objects.requireNonNull(files))
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toUnmodifiableList());
            responseOk(paths, rc);
        } catch (Exception ex) {
            logger.error("handleSetupListDatabase", ex);
            responseOk(new ArrayList<String>(), rc);
        }
    }

    // Handles each uploaded file on its own. A name that RepositoryManager.isBackupFile rejects is
    // reported through the user log and a balloon, and its temporary upload is deleted. An
    // accepted name is checked by resolveInside and moved into the database template directory,
    // replacing a file of the same name.
    private void handleSetupUploadDatabase(RoutingContext rc) throws IOException {
        Set<FileUpload> fileUploadSet = rc.fileUploads();
        for (FileUpload fileUpload : fileUploadSet) {
            if (!RepositoryManager.isBackupFile(fileUpload.fileName())) {
                initOperationLogRecord("UPLOAD FILE TO SETUP REPOSITORY", rc, "");
                String errMsg = String.format("[Server] - File '%s' is not a Cyvivio Database backup or not compatible with current DIS server version",
                        fileUpload.fileName());
                UserLogDetail.createRecord(LogLevel.ERROR, errMsg,
                        disServer.getSite(), disServer.getName(), null, null, null, null, 100);
                disServer.sendBalloon(LogLevel.ERROR, errMsg);
                Files.delete(Paths.get(fileUpload.uploadedFileName()));
            } else {
                try {
                    // An IOException from resolveInside, the delete or the move is caught below,
                    // so a refused path is reported like a failed copy and the request is failed
                    // with 409.
                    Path targetPath = resolveInside(disServer.getRepositoryManager().getDatabaseTemplatePath().toFile(), fileUpload.fileName());
                    initOperationLogRecord(String.format("UPLOAD Database backup: %s", targetPath.toString()), rc, "");
                    if (targetPath.toFile().exists()) {
                        // The existing target is removed first, even though the move also replaces
                        // existing files.
                        Files.delete(targetPath);
                    }
                    Files.move(new File(fileUpload.uploadedFileName()).toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                    UserLogDetail.createRecord(LogLevel.INFO,
                            String.format("[Server] - File [%s] copied to repository", fileUpload.fileName()),
                            disServer.getSite(), disServer.getName(), null, null, null, null, 100);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    String errMsg = String.format("[Server] - Can not copy file [%s] to repository: %s",
                            fileUpload.fileName(),
                            e.getMessage());
                    UserLogDetail.createRecord(LogLevel.ERROR, errMsg,
                            disServer.getSite(), disServer.getName(), null, null, null, null, 100);
                    disServer.sendBalloon(LogLevel.ERROR, errMsg);
                    rc.fail(409);
                }
            }
        }
        responseOk(null, rc);
    }

    // Every uploaded file is checked against the setup prefixes and then handled on its own, so
    // one request may store some files and reject others.
    private void handleSetupUpload(RoutingContext rc) throws IOException {
        Set<FileUpload> fileUploadSet = rc.fileUploads();
        for (FileUpload fileUpload : fileUploadSet) {
            boolean isInvalidFile = !isValidCyvivioSetup(fileUpload.fileName());
            handleUpload(rc, fileUpload, isInvalidFile);
        }
        responseOk(null, rc);
    }

    // Rejected files are deleted from the upload directory and reported. Accepted files are moved
    // into the setup repository under their client-given name after resolveInside checks it, and a
    // repository rescan is queued.
    private void handleUpload(RoutingContext rc, FileUpload fileUpload, boolean isInvalidFile) throws IOException {
        if (isInvalidFile) {
            initOperationLogRecord("UPLOAD FILE TO SETUP REPOSITORY", rc, "");
            String errMsg = String.format("[Server] - File '%s' is not a Cyvivio setup or not compatible with current DIS server version", fileUpload.fileName());
            UserLogDetail.createRecord(LogLevel.ERROR, errMsg,
                    disServer.getSite(), disServer.getName(), null, null, null, null, 100);
            disServer.sendBalloon(LogLevel.ERROR, errMsg);
            Files.delete(Paths.get(fileUpload.uploadedFileName()));
        } else {
            try {
                Path targetPath = resolveInside(disServer.getRepositoryManager().getPath().toFile(), fileUpload.fileName());
                initOperationLogRecord(String.format("UPLOAD SETUP: %s", targetPath.toString()), rc, "");
                if (targetPath.toFile().exists()) {
                    Files.delete(targetPath);
                }
                Files.move(new File(fileUpload.uploadedFileName()).toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                UserLogDetail.createRecord(LogLevel.INFO,
                        String.format("[Server] - File [%s] copied to repository", fileUpload.fileName()),
                        disServer.getSite(), disServer.getName(), null, null, null, null, 100);
                // The rescan re-applies the repository's current path with setPath(path, true) on
                // the single updateRepositoryThread, so the response does not wait for it and
                // rescans from several uploads run one after another; a failure is only logged.
                updateRepositoryThread.submit(() -> {
                    Path path = disServer.getRepositoryManager().getPath();
                    try {
                        disServer.getRepositoryManager().setPath(path, true);
                    } catch (IOException e) {
                        logger.error("setPath failed:", e);
                    }
                });
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                String errMsg = String.format("[Server] - Can not copy file [%s] to repository: %s",
                        fileUpload.fileName(),
                        e.getMessage());
                UserLogDetail.createRecord(LogLevel.ERROR, errMsg,
                        disServer.getSite(), disServer.getName(), null, null, null, null, 100);
                disServer.sendBalloon(LogLevel.ERROR, errMsg);
                rc.fail(409);
            }
        }
    }

    // Unlike most routes, the body is a bare JSON array of numeric setup ids, and a non-number
    // element makes the cast fail with 500. The audit record finds no site or version, because an
    // array cannot be decoded as an object.
    private void deleteSetupRepositoryFile(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("DELETE SETUP", rc, "");
        JsonArray rb = rc.getBodyAsJsonArray();
        List<Long> files = (List) rb.getList().stream().map(i -> ((Number) i).longValue()).collect(Collectors.toList());
        disServer.deleteSetupFileFromRepository(files);
        responseOk(null, rc);
    }

    // The body is a bare JSON array, passed on as the strings it holds.
    private void deleteDbBackupRepositoryFile(RoutingContext rc) throws JsonProcessingException {
        initOperationLogRecord("DELETE CYVIVIO DB BACKUP", rc, "");
        JsonArray rb = rc.getBodyAsJsonArray();
        List<String> files = rb.getList();
        disServer.deleteDbBackupFileFromRepository(files);
        responseOk(null, rc);
    }

    // The audit record is written before the domain check, and the check's result object is
    // returned as JSON.
    private void checkCredentials(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String user = rb.getString("user");
        String password = rb.getString("password");
        initOperationLogRecord("CHECK CREDENTIALS", rc, "");
        responseOk(disServer.checkUserCredentialsInDomain(user, password), rc);
    }

    // repository is required, since trim on a missing value throws, and is trimmed before use;
    // force defaults to false.
    private void setSetupRepository(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("SET SETUP REPOSITORY", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        String repository = rb.getString("repository").trim();
        boolean force = rb.getBoolean("force", false);
        disServer.setSetupRepository(repository.trim(), force);
        responseOk(null, rc);
    }

    // The map is serialized to JSON text here, so responseOk sends it as is; isLocked is therefore
    // the string 'true' or 'false', not a JSON boolean.
    private void getSetupRepository(RoutingContext rc) throws JsonProcessingException {
        Map<String, String> result = new HashMap<>();
        result.put("path", disServer.getSetupRepository());
        result.put("isLocked", String.valueOf(disServer.isSetupRepositoryLocked()));
        responseOk(new ObjectMapper().writeValueAsString(result), rc);
    }

    // Object names come from the S3ObjectName array, empty when the key is missing, and the
    // requesting user's name is passed along.
    private void getS3DownloadToLocal(RoutingContext rc) throws IOException {
        initOperationLogRecord("DOWNLOAD SETUP(S) FROM AWS S3 REPOSITORY", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        List<String> cyvivioSetupsFromS3 = getNames(rb, "S3ObjectName");
        String user = getUserFromRequest(rc);
        disServer.downloadFromS3toLocalRepository(cyvivioSetupsFromS3, user);
        responseOk(null, rc);
    }

    private void s3AbortDownload(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String file = rb.getString("file");
        disServer.getRepositoryManager().s3AbortDownload(file);
        responseOk(null, rc);
    }

    // Wraps the pairs in an OData-style envelope {"value": [{"First": ..., "Second": ...}],
    // "@odata.count": n}, where n is the number of pairs.
    private void getS3Setups(RoutingContext rc) throws IOException {
        List<Pair<String, String>> files = disServer.getRepositoryManager().getS3SetupFiles();
        List<JsonObject> array = new ArrayList<>();
        for (Pair<String, String> pair : files) {
            JsonObject row = new JsonObject();
            row.put("First", pair.getFirst());
            row.put("Second", pair.getSecond());
            array.add(row);
        }
        JsonObject result = new JsonObject();
        result.put("value", array);
        result.put("@odata.count", files.size());
        responseOk(result.toString(), rc);
    }

    // Saves the three S3 values exactly as sent; no audit record is written for this call.
    private void setS3Configuration(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String accessKeyId = rb.getString("AccessKeyId");
        String secretAccessKey = rb.getString("SecretAccessKey");
        String bucketName = rb.getString("BucketName");
        disServer.saveS3Settings(accessKeyId, secretAccessKey, bucketName);
        responseOk(null, rc);
    }

    // noDisHosts is true only when the whole query string equals 'noDisHosts' in any case, e.g.
    // '?noDisHosts' but not '?noDisHosts=1'. An LDAPException becomes 403 and an unknown id 404
    // through handlerWrapper.
    private void getDomainControllerComputers(RoutingContext rc) throws LDAPException, JsonProcessingException, DisEntityNotFoundException {
        long id = Long.parseLong(rc.request().getParam("id"));
        boolean noDisHosts = "noDisHosts".equalsIgnoreCase(rc.request().query());
        responseOk(disServer.getDomainControllerComputers(id, noDisHosts), rc);
    }

    private void deleteDomainControllers(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("DELETE DOMAIN CONTROLLER", rc, "");
        long id = Long.parseLong(rc.request().getParam("id"));
        disServer.deleteDomainController(id);
        responseOk(null, rc);

    }

    // The user name may arrive as username or userName; containsKey picks the lowercase key
    // whenever it is present, even when its value is null.
    private void addDomainControllers(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("ADD DOMAIN CONTROLLER", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        String address = rb.getString("address");
        String password = rb.getString(PASSWRD_KEY);
        disServer.createDomainController(address,
                password,
                rb.containsKey(LOW_USER_NAME_KEY)
                        ? rb.getString(LOW_USER_NAME_KEY)
                        : rb.getString(USER_NAME_KEY));
        responseOk(null, rc);
    }

    // Same user-name key rule as addDomainControllers; the id stays boxed and may be null.
    private void editDomainControllers(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("EDIT DOMAIN CONTROLLER", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        String address = rb.getString("address");
        String password = rb.getString(PASSWRD_KEY);
        Long id = rb.getLong("id");
        disServer.editDomainController(id,
                address,
                password,
                rb.containsKey(LOW_USER_NAME_KEY)
                        ? rb.getString(LOW_USER_NAME_KEY)
                        : rb.getString(USER_NAME_KEY));
        responseOk(null, rc);
    }

    private void getAllDomainControllers(RoutingContext rc) throws JsonProcessingException {
        responseOk(disServer.getAllDomainControllers(), rc);
    }

    private void getAllUser(RoutingContext rc) throws JsonProcessingException {
        responseOk(disServer.getAllUsersWithoutPsw(), rc);
    }

    // name, password and ppk are passed as sent, each possibly null; the audit record carries no
    // target host.
    private void createUser(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("CREATE USER", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        String name = rb.getString("name");
        String password = rb.getString(PASSWRD_KEY);
        String ppk = rb.getString("ppk");
        disServer.createUser(name, password, ppk);
        responseOk(null, rc);
    }

    private void updateUser(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("UPDATE USER", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        Long id = rb.getLong("id");
        String name = rb.getString("name");
        String password = rb.getString(PASSWRD_KEY);
        String ppk = rb.getString("ppk");
        disServer.updateUser(id, name, password, ppk);
        responseOk(null, rc);
    }

    private void deleteUser(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("DELETE USER", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        Long id = rb.getLong("id");
        disServer.deleteUser(id);
        responseOk(null, rc);
    }

    private void getUserView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getUserView(filters, orderBy), rc);
    }

    private void getUserDomainsView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        responseOk(disServer.getUserDomainsView(), rc);
    }

    // Besides the typed id, name, user ids and implementToAllHosts (which stays a Boolean that may
    // be null), the whole body is also handed over as a string map, converted as in
    // saveSiteConfig.
    private void updateSite(RoutingContext rc) throws IOException, SystemException {
        initOperationLogRecord("UPDATE SITE", rc, "ALL");
        JsonObject rb = rc.getBodyAsJson();
        Map<String, String> args = new ObjectMapper().readValue(rb.toString(), new TypeReference<Map<String, String>>() {
        });
        Long id = rb.getLong("id");
        String name = rb.getString("name");
        Long disUserId = rb.getLong(DIS_USER_ID_KEY);
        Long cyvivioUserId = rb.getLong(CYVIVIO_USER_ID_KEY);
        Boolean implementToAllHosts = rb.getBoolean("implementToAllHosts");
        disServer.updateSite(id, name, disUserId, cyvivioUserId, implementToAllHosts, args);
        responseOk(null, rc);
    }

    // siteId is unboxed, so the body must contain it.
    private void getApproveStatusForSite(RoutingContext rc) throws JsonProcessingException {
        long siteId = rc.getBodyAsJson().getLong("siteId");
        responseOk(disServer.getApproveStatusButtonForSite(siteId), rc);
    }

    private void approveSiteConfiguration(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String siteName = rb.getString("site");
        initOperationLogRecord("APPROVE CONFIGURATION", rc, "ALL");
        disServer.approveSiteConfiguration(siteName);
        responseOk(null, rc);
    }

    private void discardSiteConfiguration(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String siteName = rb.getString("site");
        initOperationLogRecord("DISCARD CONFIGURATION", rc, "ALL");
        disServer.discardSiteConfiguration(siteName);
        responseOk(null, rc);
    }

    private void checkDsnTagOnSite(RoutingContext rc) throws JsonProcessingException {
        long siteId = rc.getBodyAsJson().getLong("siteId");
        responseOk(disServer.checkDsnTagOnSite(siteId), rc);
    }

    // deleteCyvivioDb defaults to false when the body omits it.
    private void deleteSite(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("DELETE SITE", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        boolean deleteCyvivioDb = rb.getBoolean("deleteCyvivioDb", false);
        disServer.deleteSite(siteId, deleteCyvivioDb);
        responseOk(null, rc);
    }

    private void getSiteView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        String user = getUserFromRequest(rc);
        responseOk(disServer.getSiteView(filters, orderBy, disServer.isAdminUser(user), user), rc);
    }

    private void getSiteListWithActiveVersion(RoutingContext rc) throws JsonProcessingException {
        String user = getUserFromRequest(rc);
        responseOk(disServer.getSiteListWithActiveVersion(disServer.isAdminUser(user), user), rc);
    }

    // Hosts are created from a list of names; rdp_user_id defaults to 0 while installationDelayId
    // is unboxed and required. The audit target is the single name for one host, otherwise a count
    // such as '3 HOSTS' or '0 HOSTS'.
    private void createHost(RoutingContext rc) throws IOException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        List<String> targetHosts = getNames(rb, HOST_NAMES_KEY);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        Long disUserId = rb.getLong(DIS_USER_ID_KEY);
        Long cyvivioUserId = rb.getLong(CYVIVIO_USER_ID_KEY);
        Long rdpUserId = rb.getLong("rdp_user_id", 0L);
        long installationDelayId = rb.getLong("installationDelayId");
        initOperationLogRecord("CREATE HOST(S)", rc, (targetHosts.size() == 1) ? targetHosts.get(0) : String.format("%d HOSTS", targetHosts.size()));
        disServer.createHost(siteId, targetHosts, disUserId, cyvivioUserId, rdpUserId, installationDelayId);
        responseOk(null, rc);
    }

    // A host_id other than 0 updates exactly that host and ignores hostIds; when host_id is 0 or
    // missing, the hostIds array is used instead. For example host_id 7 gives [7].
    private void updateHost(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("UPDATE HOST", rc, "");
        JsonObject rb = rc.getBodyAsJson();
        Long hostId = rb.getLong("host_id", 0L);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        Long disUserId = rb.getLong(DIS_USER_ID_KEY);
        Long cyvivioServiceUserId = rb.getLong(CYVIVIO_USER_ID_KEY);
        List<Long> hostIds = new ArrayList<>();
        if (hostId == 0) {
            hostIds = getIds(rb, HOST_IDS_KEY);
        } else {
            hostIds.add(hostId);
        }
        long installationDelayId = rb.getLong("installationDelayId");
        disServer.updateHost(hostIds, siteId, disUserId, cyvivioServiceUserId, installationDelayId);
        responseOk(null, rc);
    }

    // Host names come from prepareMultiHostOperation, and the audit target is their count, e.g.
    // '[2] Hosts'.
    private void deleteHost(RoutingContext rc) throws IOException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String site = rb.getString("site");
        List<String> hostNames = prepareMultiHostOperation(rc, rb, site, false);
        initOperationLogRecord("DELETE HOST(S)", rc, String.format("[%s] Hosts", hostNames.size()));
        disServer.deleteHost(site, hostNames);
        responseOk(null, rc);
    }

    private void getInstallVersionDelayView(RoutingContext rc) throws JsonProcessingException, UnsupportedEncodingException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        String filters = rb.getString(FILTERS_KEY);
        String orderBy = rb.getString(ORDER_BY_KEY);
        responseOk(disServer.getInstallVersionDelayView(siteId, filters, orderBy), rc);
    }

    // host_group carries the group name and installation_delay its delay value; site_id uses the
    // snake_case key.
    private void createInstallVersionDelayGroup(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String name = rb.getString(HOST_GROUP_KEY);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        Long installationDelay = rb.getLong("installation_delay");
        initOperationLogRecord(String.format("CREATE VERSION INSTALLATION DELAY GROUP [%s]", name), rc, "ALL");
        disServer.createInstallVersionDelayGroup(siteId, name, installationDelay);
        responseOk(null, rc);
    }

    private void updateInstallVersionDelayGroup(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String name = rb.getString(HOST_GROUP_KEY);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        Long groupId = rb.getLong("id");
        Long installationDelay = rb.getLong("installation_delay");
        initOperationLogRecord(String.format("UPDATE VERSION INSTALLATION DELAY GROUP [%s]", name), rc, "ALL");
        disServer.updateInstallVersionDelayGroup(siteId, groupId, name, installationDelay);
        responseOk(null, rc);
    }

    // The group name is used only in the audit text; the deletion itself goes by groupId.
    private void deleteInstallVersionDelayGroup(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String name = rb.getString(HOST_GROUP_KEY);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        Long groupId = rb.getLong("id");
        initOperationLogRecord(String.format("DELETE VERSION INSTALLATION DELAY GROUP [%s]", name), rc, "ALL");
        disServer.deleteInstallVersionDelayGroup(siteId, groupId);
        responseOk(null, rc);
    }

    // Rules are stored as one ';'-separated string and returned as a JSON array of its parts, e.g.
    // 'a;b' gives ["a","b"]; an unknown site id gives [].
    private void getCopyConfigRulesView(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID_KEY);
        Site site = Site.loadById(siteId);
        String rules = site == null ? "[]" : new JsonArray(List.of(site.loadCopyConfig().split(";"))).toString();
        responseOk(rules, rc);
    }

    // An unknown site id is ignored and still answered with {}; otherwise the rule is added and
    // clients are notified about the changed site.
    private void createCopyConfigRule(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String rule = rb.getString(RULE_KEY);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        initOperationLogRecord(String.format("CREATE COPY CONFIG RULE [%s]", rule), rc, "ALL");
        Site site = Site.loadById(siteId);
        if (site != null) {
            site.addCopyConfig(rule);
            disServer.notifyClientsAboutChanges(site);
        }
        responseOk(null, rc);
    }

    // Replaces oldRule with newRule on the site; the notification is sent only when the site
    // exists.
    private void updateCopyConfigRule(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String oldRule = rb.getString("oldRule");
        String newRule = rb.getString(RULE_KEY);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        initOperationLogRecord(String.format("UPDATE COPY CONFIG RULE [%s] -> [%s]", oldRule, newRule), rc, "ALL");
        Site site = Site.loadById(siteId);
        if (site != null) {
            site.updateCopyConfig(oldRule, newRule);
            disServer.notifyClientsAboutChanges(site);
        }
        responseOk(null, rc);
    }

    private void deleteCopyConfigRule(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String rule = rb.getString(RULE_KEY);
        Long siteId = rb.getLong(SITE_ID2_KEY);
        initOperationLogRecord(String.format("DELETE COPY CONFIG RULE [%s]", rule), rc, "ALL");
        Site site = Site.loadById(siteId);
        if (site != null) {
            site.deleteCopyConfig(rule);
            disServer.notifyClientsAboutChanges(site);
        }
        responseOk(null, rc);
    }

    // Overwrites the site's rules with a fixed list of fourteen entries joined by ';', the
    // separator getCopyConfigRulesView splits on, and then notifies clients.
    private void resetCopyConfigRules(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        Long siteId = rb.getLong(SITE_ID2_KEY);
        initOperationLogRecord("RESET COPY CONFIG RULES TO DEFAULT", rc, "ALL");
        Site site = Site.loadById(siteId);
        if (site != null) {
            site.saveCopyConfig(String.join(";",
                    "displaytemplates.xml",
                    "!\\data\\dpshare",
                    "!daletregsrvconfig_release",
                    "!comlist.ini",
                    "!dmc",
                    "!daletsoftware.xml",
                    "!webservice.war",
                    "*.ini",
                    "*.xml",
                    "*.cfg",
                    "*.plt",
                    "config.json",
                    "\\data\\certs",
                    "!AssetManager"));
            disServer.notifyClientsAboutChanges(site);
        }
        responseOk(null, rc);
    }

    // Returns the hostNames list from the body; getNames gives an empty list when the key is
    // missing.
    private List<String> prepareMultiHostOperation(RoutingContext rc, JsonObject requestBody, String site, boolean includeDeleted) {
        List<String> hostNames = getNames(requestBody, HOST_NAMES_KEY);
        if (hostNames == null) {
            hostNames = getHostNames(site, includeDeleted);
            if (hostNames == null) {
                logger.error("Site {} not found!", site);
                rc.fail(404);
                return new ArrayList<>();
            }
        }
        return hostNames;
    }

    // Although this only reads the named GUI configuration, an audit record is written for it.
    private void getGuiConfig(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String name = rb.getString("name");
        initOperationLogRecord("RESTORE GUI CONFIGURATION", rc, "ALL");
        responseOk(disServer.getGuiConfig(name), rc);
    }

    private void setGuiConfig(RoutingContext rc) throws JsonProcessingException, SystemException {
        JsonObject rb = rc.getBodyAsJson();
        String name = rb.getString("name");
        String config = rb.getString("config");
        initOperationLogRecord("SAVE GUI CONFIGURATION", rc, "ALL");
        disServer.setGuiConfig(name, config);
        responseOk(null, rc);
    }

    // Login: checkCredentialsAndGetClientBrokerPort returns a port above 0 only for valid
    // credentials. A token is then generated for the user, tied to the caller's remote host and
    // the client's data value; failed credentials or an empty token give 401. The response carries
    // the token, uuid, broker port, server details, and the GUI settings looked up under the
    // lower-cased user name.
    private void authenticate(RoutingContext rc) throws JsonProcessingException {
        final JsonObject rb = rc.getBodyAsJson();
        final String user = rb.getString("user");
        String password = rb.getString(PASSWRD_KEY);
        int wsPort = disServer.checkCredentialsAndGetClientBrokerPort(user, password);
        if (wsPort > 0) {
            // generateToken returns two values: index 0 is the token and index 1 the uuid that
            // getSessionClaims expects back in its body.
            String[] token = JwtAuthImpl.getInstance().generateToken(
                    Collections.singletonList(AUTHORITY),
                    TOKEN_DURATION_SEC,
                    user,
                    rc.request().remoteAddress().host(),
                    rb.getString("data")
            );
            if ("".equals(token[0])) {
                rc.fail(401);
            } else {
                JsonObject result = new JsonObject();
                result.put("token", token[0]);
                result.put("uuid", token[1]);
                result.put("wsPort", wsPort);
                result.put("summarizrWebServerPort", DisServer.getConfig().getSummarizrPort());
                result.put("serverSvnRevision", disServer.getServerSvnRevision());
                result.put("otherServer", disServer.otherServerPresent() ? disServer.otherServer() : "");
                result.put("guiSettings", disServer.getGuiConfig(user.toLowerCase()));
                responseOk(result.toString(), rc);
            }
        } else {
            rc.fail(401);
        }
    }

    // Restores session data for a token holder: getData is called with the token subject, the
    // caller's remote host and the uuid from the body, and an empty result gives 401. It needs the
    // user the authorization handler attaches; without one, as in test mode, principal() cannot be
    // read and the call fails with 500.
    private void getSessionClaims(RoutingContext rc) throws JsonProcessingException {
        JsonObject rb = rc.getBodyAsJson();
        String user = rc.user().principal().getString("sub");
        String data = JwtAuthImpl.getInstance().getData(rc.user().principal().getString("sub"), rc.request().remoteAddress().host(), rb.getString("uuid"));
        if (data.isEmpty()) {
            rc.fail(401);
        } else {
            JsonObject result = new JsonObject();
            result.put("data", data);
            result.put("serverSvnRevision", disServer.getServerSvnRevision());
            result.put("summarizrWebServerPort", DisServer.getConfig().getSummarizrPort());
            result.put("otherServer", disServer.otherServerPresent() ? disServer.otherServer() : "");
            result.put("guiSettings", disServer.getGuiConfig(user.toLowerCase()));
            responseOk(result.toString(), rc);
        }
    }

    private void regenerateTorrentFilesAndAnnonce(RoutingContext rc) throws JsonProcessingException, SystemException {
        initOperationLogRecord("REBUILD TORRENT FILES AND ANNONCE", rc, "ALL");
        disServer.regenerateTorrentFilesAndAnnonce();
        responseOk(null, rc);
    }

    // Sends the file produced by hostManagedByDisReport and then deletes it through
    // sendAndClearFile.
    private void downloadHostManagedByDisReport(RoutingContext rc) throws IOException {
        sendAndClearFile(rc, disServer.hostManagedByDisReport());
    }

    // An unknown report id is answered with 404; otherwise the report is written to a spreadsheet
    // in TMP_DIRECTORY, sent and then deleted.
    private void downloadArtifactsReport(RoutingContext rc) throws IOException {
        JsonObject rb = rc.getBodyAsJson();
        String id = rb.getString("report_id");
        String site = rb.getString("site");
        String version = rb.getString(VERSION_KEY);
        String hotfix = rb.getString(HOTFIX_KEY);
        String revision = rb.getString(REVISION_KEY);
        ReportAccumulator reportAccumulator = disServer.getReportAccumulator();
        Date date = reportAccumulator.getReportDate(id);
        if (date == null) {
            logger.error("ArtifactsReport id:{} not found!", id);
            rc.fail(404);
        } else {
            // The site name loses every character in the listed set and is cut to 32 characters so
            // it can form part of a file name.
            String shortSiteName = site.replaceAll("[~\"#%&*:<>?/\\\\{|}]+", "");
            if (shortSiteName.length() > 32) {
                shortSiteName = shortSiteName.substring(0, 32);
            }
            // The name follows site_version[_hotfix]_revision_timestamp.xlsx, and a hotfix of ''
            // is left out, e.g. site 'A/B', version 1.2, hotfix '' and revision 3 give
            // 'AB_1.2_3_<timestamp>.xlsx'; a missing hotfix is not '' and appears as '_null'.
            File excelFile = new File(TMP_DIRECTORY, String.format("%s_%s%s_%s_%s.xlsx",
                    shortSiteName,
                    version,
                    "".equals(hotfix) ? "" : String.format("_%s", hotfix),
                    revision,
                    new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date())));
            reportAccumulator.saveReportToXlS(id, excelFile);
            sendAndClearFile(rc, excelFile);
        }
    }

    // Sends the file with its name in a file-name header, exposed through CORS so browser scripts
    // can read it, then deletes it on a separate thread after one second. sendFile is
    // asynchronous, so the file must still exist when streaming starts; if the delete fails, the
    // file is scheduled for removal when the JVM exits.
    private void sendAndClearFile(RoutingContext rc, File file) {
        rc.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, TEXT_PLAIN_KEY)
                .putHeader(HttpHeaders.ACCESS_CONTROL_EXPOSE_HEADERS, "file-name")
                .putHeader("file-name", file.getName())
                .sendFile(file.getAbsolutePath());
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                Files.delete(file.toPath());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                file.deleteOnExit();
            }
        }).start();
    }

    // Closes both listeners if they were started; HttpServer.close is asynchronous, so it returns
    // before the ports are released.
    @Override
    public void close() {
        if (mainHttpServer != null) {
            mainHttpServer.close();
        }
        if (fileDownloadHttpServer != null) {
            fileDownloadHttpServer.close();
        }
    }

    // Common entry for every mapped handler: it clears any operation id left from earlier work,
    // runs the handler, and maps failures to status codes. DisEntityNotFoundException gives 404
    // without logging, LDAPException is logged and gives 403, and any other exception is logged
    // and gives 500; rc.fail hands the request to Vert.x failure handling.
    private void handlerWrapper(RoutingContext rc, CheckedConsumer<RoutingContext> handler) {
        try {
            OperationIDStorage.clearOperationId();
            handler.accept(rc);
        } catch (DisEntityNotFoundException e) {
            rc.fail(404);
        } catch (LDAPException e) {
            logger.error(e.getMessage(), e);
            rc.fail(403);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            rc.fail(500);
        }
    }

    // Like Consumer but allowed to throw checked exceptions, so handlers that declare
    // JsonProcessingException, SystemException and others can be passed as method references.
    @FunctionalInterface
    interface CheckedConsumer<T> {
        void accept(T value) throws Exception;
    }

    // Writes status 200 with content type application/json: null becomes {}, a String is sent as
    // is and must therefore already be the intended body, and anything else is serialized by a new
    // Jackson ObjectMapper.
    private void responseOk(Object obj, RoutingContext rc) throws JsonProcessingException {
        String responseData;
        if (obj == null) {
            responseData = "{}";
        } else {
            responseData = (obj instanceof String) ? (String) obj : new ObjectMapper().writeValueAsString(obj);
        }
        rc.response()
                .setStatusCode(200)
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(responseData);
    }

    // Reads an array of numbers as longs: a missing key gives a new empty list, null elements are
    // dropped, and fractions are truncated, e.g. [1, null, 2.9] gives [1, 2]. A non-numeric
    // element throws ClassCastException.
    private List<Long> getIds(JsonObject body, String key) {
        JsonArray jsonArray;
        return null != key && null != (jsonArray = body.getJsonArray(key))
                ? jsonArray.stream().filter(x -> x != null).map(i -> ((Number) i).longValue()).collect(Collectors.toList())
                : new ArrayList<>();
    }

    // Returns the array's own backing list without checking element types, so non-string elements
    // pass through despite the declared type; a missing key gives a new empty list.
    private List<String> getNames(JsonObject body, String key) {
        JsonArray jsonArray;
        return null != key && null != (jsonArray = body.getJsonArray(key))
                ? jsonArray.getList()
                : new ArrayList<>();
    }

    // An unknown site gives an empty list; otherwise the site's hosts are loaded with
    // includeDeleted passed through, and their names are returned.
    private List<String> getHostNames(String siteName, boolean includeDeleted) {
        Site site = Site.loadByName(siteName);
        if (site == null) {
            return new ArrayList<>();
        } else {
            site.loadHosts(includeDeleted);

            return site.getHosts().stream().map(Host::getName).collect(Collectors.toList());
        }
    }

    // Creates the audit record for a REST call. The body is used only if it decodes as a JSON
    // object: a missing body yields null and an array body throws DecodeException, which is
    // ignored, and site then stays '' and version, hotfix and revision null. The caller's name is
    // stored in OperationIDStorage before the record is created.
    private void initOperationLogRecord(String operationName, RoutingContext rc, String targetHost) {
        String site = "";
        String version = null;
        String hotfix = null;
        String revision = null;
        JsonObject body = null;
        try {
            body = rc.getBodyAsJson();
        } catch (DecodeException ignored) {
        }
        if (body != null) {
            site = body.getString("site", "");
            version = body.getString(VERSION_KEY);
            hotfix = body.getString(HOTFIX_KEY);
            revision = body.getString(REVISION_KEY);
        }
        String user = getUserFromRequest(rc);
        OperationIDStorage.setUserId(user);
        disServer.initUserLogOperationRecord(operationName, user, getClientHost(rc), site, targetHost, "REST_CALL", version, hotfix, revision);
    }

    // Returns the sub claim of the authenticated user, or '' when no user is attached, as on the
    // download listener, under /cmd in test mode, and for /config in configure-only mode.
    private String getUserFromRequest(RoutingContext rc) {
        User userFromRequest = rc.user();
        return userFromRequest == null ? "" : userFromRequest.principal().getString("sub");
    }

    private String getClientHost(RoutingContext rc) {
        try {
            String clientHost = rc.request().connection().remoteAddress().host();
            if (clientHost.contains("0:0:0:0:0:0:0:1") || clientHost.contains("127.0.0.1") || clientHost.contains("localhost")) {
                return disServer.getName().toUpperCase();
            }
            return InetAddress.getByName(clientHost).getCanonicalHostName().toUpperCase();
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
            return "Unknown";
        }
    }

    // Audit label for a host list: an empty list gives ALL, one entry gives the body's host field
    // or ALL, and more entries give a count, e.g. five ids give '5 HOSTS'.
    private String multiHostName(List multiHost, String oneHost, JsonObject rb) {
        switch (multiHost.size()) {
            case 0 -> {
                return "ALL";
            }
            case 1 -> {
                return rb.getString("host", "ALL");
            }
            default -> {
                return String.format("%d HOSTS", multiHost.size());
            }
        }
    }
}
