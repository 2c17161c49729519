// Stand-in for the unavailable SummarizR report library (name.thau.summarizr / name.thau.summarizrweb),
// written from its callers in com.cyvivio.server.utils.SummarizRReportGenerator.
package name.thau.summarizr;

import java.io.File;
import java.time.LocalDateTime;

import name.thau.summarizr.config.SummarizrConfig;

/**
 * Builds a plain text report from its configuration. No database access.
 */
public class SummarizR {
    private final SummarizrConfig config;

    public SummarizR(SummarizrConfig config) {
        this.config = config;
    }

    public String getReport() {
        StringBuilder report = new StringBuilder();
        report.append("Generated: ").append(LocalDateTime.now()).append('\n');
        report.append("Database server: ").append(config.getDbServer()).append(':').append(config.getDbPort()).append('\n');
        if (config.getDbInstance() != null) {
            report.append("Database instance: ").append(config.getDbInstance()).append('\n');
        }
        report.append("Database name: ").append(config.getDbName()).append('\n');
        report.append("Authentication: ").append(config.getDbAuthType() == null ? "integrated" : config.getDbAuthType()).append('\n');
        report.append("Report folder: ").append(config.getRepositoryPath()).append('\n');
        report.append("Installation: ").append(config.getInstallationPath()).append('\n');
        report.append("Files:\n");
        for (String file : new String[]{config.getCustomerLogo(), config.getDistributionReqsFilePath(),
                config.getDbHealthChecksFilePath(), config.getSiteInfosFilePath(), config.getSiteFiguresQueriesFilePath()}) {
            report.append("  ").append(file).append(new File(file).isFile() ? " (present)" : " (missing)").append('\n');
        }
        return report.toString();
    }
}
