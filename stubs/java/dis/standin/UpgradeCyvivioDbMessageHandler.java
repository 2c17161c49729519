package dis.standin;

import com.cyvivio.protocol.UpgradeCyvivioDbMessage;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

/**
 * The agent of the deployment host runs the version's database upgrade on the site's SQL Server (server,
 * database and login from the request): the upgraded database carries the version's revision in EnumTypes. The
 * site's SQL Server is the stand-in of this machine, whose databases are in mssql/ of the server's working folder.
 * A version not on the host or a refused connection fails the upgrade.
 */
public final class UpgradeCyvivioDbMessageHandler implements AgentHandler<UpgradeCyvivioDbMessage> {
    @Override
    public void handle(UpgradeCyvivioDbMessage request, Agent agent) throws Exception {
        boolean upgraded = Files.isDirectory(CyvivioFolder.of(agent, request.getVersion(), request.getHotfix(), request.getRevision()));
        if (upgraded) {
            System.setProperty("mssql.stub.dir", System.getProperty("mssql.stub.dir", WindowsHost.HOSTS.resolveSibling("mssql").toString()));
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            String url = String.format("jdbc:sqlserver://%s;databaseName=%s;user=%s;password=%s", request.getSqlCyvivioServer(),
                    request.getSqlCyvivioDbName(), request.getSqlCyvivioUser(), request.getSqlCyvivioUserPassword());
            try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
                upgraded = s.executeUpdate(String.format("UPDATE EnumTypes SET EnumValue = N'%d' WHERE EnumType = N'Revision'",
                        Long.parseLong(request.getRevision()))) == 1;
            } catch (Exception e) {
                Agent.log("database upgrade failed: " + e);
                upgraded = false;
            }
        }
        request.setHost(agent.host().name());
        request.setCyvivioDbUpgraded(upgraded);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
