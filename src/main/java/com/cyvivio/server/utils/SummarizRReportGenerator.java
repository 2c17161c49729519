/*
 * Runs an embedded SummarizR web server with one report site per Site. All work runs as tasks on
 * one static single-thread executor, so tasks run one at a time in submission order and the
 * constructor's setup finishes before later add or remove tasks. The constructor builds the HTTPS
 * server, empties sites.ini in the report root and registers every given site. Adding a site
 * records its id and name in the identity section of sites.ini, or removes the old server site
 * when overwriting, then adds a site backed by a SummarizR built from the site's SQL settings;
 * removing undoes both.
 */
package com.cyvivio.server.utils;

import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.server.DisServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import name.thau.summarizr.SummarizR;
import name.thau.summarizr.config.SummarizrConfig;
import name.thau.summarizrweb.SummarizrWSConfig;
import name.thau.summarizrweb.SummarizrWebServer;

import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SummarizRReportGenerator {

  private static final Logger logger
    = LoggerFactory.getLogger(SummarizRReportGenerator.class);
  
  private static final String CURRENT_DIR = System.getProperty("user.dir") + File.separator;
  private static final String SUMMARIZR_EXECUTE_PATH = "summarizr";
  /**
   * Static, so tasks from every instance share this one thread.
   */
  private static final ExecutorService executorService
    = Executors.newSingleThreadExecutor();
  private static final String INI_IDENTITY = "identity";
  /**
   * Assigned inside the first queued task; later tasks read it only after that task has run.
   */
  private AtomicReference<SummarizrWebServer> summarizrWebServer;

  public SummarizRReportGenerator(List<Site> siteList) {
    executorService.submit(() -> {
      SummarizrWSConfig summarizrWSConfig = new SummarizrWSConfig();
      summarizrWSConfig.setPort(DisServer.getConfig().getSummarizrPort());
      summarizrWSConfig.setProtocol("https");
      summarizrWSConfig.setKeystore(CURRENT_DIR + "testkeystore.p12");
      // Falls back to a built-in default when the system property is unset.
      summarizrWSConfig.setKsPassword(System.getProperty("dis.keystore.password", "dis-keystore"));
      SummarizrWebServer ref = new SummarizrWebServer(summarizrWSConfig);
      summarizrWebServer = new AtomicReference<>(ref);
      try {
        Wini ini = sitesIni();
        // Clearing and storing empties sites.ini so it is rebuilt only from the sites passed in.
        ini.clear();
        ini.store();
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
      for(Site site: siteList) {
        addSite2EmbeddedServer(site, false);
      }
    });
  }

  /**
   * Uses the SUMMARIZR_PATH setting, else the default root under the working directory, else the
   * same name under the build's resources path. Only the last directory level is created; a
   * failure is logged and the path is still returned. The setting is looked up on every call.
   */
  private static String getSummrizRReportRoot() {
    Setting summarizRPath = Setting.findByName("SUMMARIZR_PATH");
    String summarizRRoot = summarizRPath == null ? null : summarizRPath.getValue();
    if (summarizRRoot == null || summarizRRoot.isEmpty()) {
      summarizRRoot = CURRENT_DIR + Setting.DEFAULT_SUMMARIZR_ROOT;
      if(!Paths.get(summarizRRoot).toFile().exists()) {
        summarizRRoot = CURRENT_DIR + "DisServer" + File.separator
          + "out" + File.separator
          + "production" + File.separator
          + "resources" + File.separator
          + Setting.DEFAULT_SUMMARIZR_ROOT;
      }
    }
    if(!Paths.get(summarizRRoot).toFile().exists()) {
      try {
        Files.createDirectory(Paths.get(summarizRRoot));
      } catch (IOException e) {
        logger.error("[Server SummarizR] - "
          + "Report root directory creation failed", e);
      }
    }
    return summarizRRoot;
  }

  public void addSite2EmbeddedServer(Site site, boolean overWrite) {
    executorService.submit(() -> {
      try {
        String id = String.valueOf(site.getId());
        // When overwriting, the old server site is removed and sites.ini is left as it is.
        if (overWrite) {
          summarizrWebServer.get().removeSite(id);
        } else {
          Wini ini = sitesIni();
          ini.put(INI_IDENTITY, id, site.getName());
          ini.store();
        }
        name.thau.summarizrweb.Site reportSite
          = new name.thau.summarizrweb.Site(id,
          site.getName(), new SummarizR(setSummarizRConfig(site)));
        summarizrWebServer.get().addSite(reportSite);
      }
      catch (IOException e) {
        String msg = String.format("[Server SummarizR] - Add site [%s] "
          + "to Summarizr Web Server failed", site.getName());
        logger.error(msg, e);
      }
    });
  }

  public void removeSiteFromEmbeddedServer(long siteId) {
    executorService.submit(() -> {
      String id = String.valueOf(siteId);
      try {
        Wini ini = sitesIni();
        // The server site is removed even if updating sites.ini failed.
        ini.remove(INI_IDENTITY, id);
        ini.store();
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
      summarizrWebServer.get().removeSite(id);
    });
  }

  /**
   * The port is passed as text. The instance is set only when non-empty. SQL authentication
   * credentials are set only when getSqlCyvivioAuthentication() is 0.
   */
  private SummarizrConfig setSummarizRConfig(Site site) throws IOException {
    // A fresh config each call, so the path prefixes below are applied once to its default values.
    SummarizrConfig config = new SummarizrConfig();
    config.setDbServer(site.getSqlServer());
    config.setDbPort(String.valueOf(site.getSqlPort()));
    String sqlInstance = site.getSqlInstance();
    if (sqlInstance != null && !sqlInstance.isEmpty()) {
      config.setDbInstance(sqlInstance);
    }
    config.setDbName(site.getSqlDatabase());
    // Any other authentication value leaves the config's own authentication type in place.
    if (site.getSqlCyvivioAuthentication() == 0) {
      config.setDbAuthType("sql");
      config.setDbAuthUser(site.getSqlCyvivioUser());
      config.setDbAuthPwd(site.getSqlCyvivioPsw());
    }
    config.setRepositoryPath(reportRoot(site));
    String executePath = CURRENT_DIR + SUMMARIZR_EXECUTE_PATH;
    config.setInstallationPath(executePath);
    // Each relative default file path is prefixed with the installation directory, so a default
    // "x" becomes the working directory plus summarizr/x.
    executePath = executePath + File.separator;
    config.setCustomerLogo(executePath + config.getCustomerLogo());
    config.setDistributionReqsFilePath(executePath
      + config.getDistributionReqsFilePath());
    config.setDbHealthChecksFilePath(executePath
      + config.getDbHealthChecksFilePath());
    config.setSiteInfosFilePath(executePath
      + config.getSiteInfosFilePath());
    config.setSiteFiguresQueriesFilePath(executePath
      + config.getSiteFiguresQueriesFilePath());
    return config;
  }

  private Wini sitesIni() throws IOException {
    String sitesIniPath = getSummrizRReportRoot()
      + File.separator + "sites.ini";
    File sitesIni = new File(sitesIniPath);
    // An empty file is created first because Wini loads the file it is given.
    if (!sitesIni.exists()) {
      sitesIni.createNewFile();
    }
    return new Wini(sitesIni);
  }

  private String reportRoot(Site site) throws IOException {
    // Each site gets its own subdirectory named by its id, created on demand; a failure propagates
    // as IOException.
    String reportRoot = getSummrizRReportRoot()
      + File.separator + site.getId();
    if (!Paths.get(reportRoot).toFile().exists()) {
      Files.createDirectory(Paths.get(reportRoot));
    }
    return reportRoot;
  }
}
