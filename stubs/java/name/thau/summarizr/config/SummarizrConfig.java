// Stand-in for the unavailable SummarizR report library (name.thau.summarizr / name.thau.summarizrweb),
// written from its callers in com.cyvivio.server.utils.SummarizRReportGenerator.
package name.thau.summarizr.config;

public class SummarizrConfig {
    private String dbServer;
    private String dbPort;
    private String dbInstance;
    private String dbName;
    private String dbAuthType;
    private String dbAuthUser;
    private String dbAuthPwd;
    private String repositoryPath;
    private String installationPath;
    // Relative to the installation path; the caller prefixes them.
    private String customerLogo = "logo.png";
    private String distributionReqsFilePath = "distributionReqs.json";
    private String dbHealthChecksFilePath = "dbHealthChecks.sql";
    private String siteInfosFilePath = "siteInfos.sql";
    private String siteFiguresQueriesFilePath = "siteFiguresQueries.sql";

    public String getDbServer() { return dbServer; }
    public void setDbServer(String dbServer) { this.dbServer = dbServer; }
    public String getDbPort() { return dbPort; }
    public void setDbPort(String dbPort) { this.dbPort = dbPort; }
    public String getDbInstance() { return dbInstance; }
    public void setDbInstance(String dbInstance) { this.dbInstance = dbInstance; }
    public String getDbName() { return dbName; }
    public void setDbName(String dbName) { this.dbName = dbName; }
    public String getDbAuthType() { return dbAuthType; }
    public void setDbAuthType(String dbAuthType) { this.dbAuthType = dbAuthType; }
    public void setDbAuthUser(String dbAuthUser) { this.dbAuthUser = dbAuthUser; }
    public void setDbAuthPwd(String dbAuthPwd) { this.dbAuthPwd = dbAuthPwd; }
    public String getRepositoryPath() { return repositoryPath; }
    public void setRepositoryPath(String repositoryPath) { this.repositoryPath = repositoryPath; }
    public String getInstallationPath() { return installationPath; }
    public void setInstallationPath(String installationPath) { this.installationPath = installationPath; }
    public String getCustomerLogo() { return customerLogo; }
    public void setCustomerLogo(String customerLogo) { this.customerLogo = customerLogo; }
    public String getDistributionReqsFilePath() { return distributionReqsFilePath; }
    public void setDistributionReqsFilePath(String path) { this.distributionReqsFilePath = path; }
    public String getDbHealthChecksFilePath() { return dbHealthChecksFilePath; }
    public void setDbHealthChecksFilePath(String path) { this.dbHealthChecksFilePath = path; }
    public String getSiteInfosFilePath() { return siteInfosFilePath; }
    public void setSiteInfosFilePath(String path) { this.siteInfosFilePath = path; }
    public String getSiteFiguresQueriesFilePath() { return siteFiguresQueriesFilePath; }
    public void setSiteFiguresQueriesFilePath(String path) { this.siteFiguresQueriesFilePath = path; }
}
