package dis.standin;

import com.cyvivio.protocol.GenerateDSNMessage;

import java.util.Date;

/** The agent writes the ODBC data source the request describes into the host's registry (dsn.&lt;name&gt;). */
public final class GenerateDSNMessageHandler implements AgentHandler<GenerateDSNMessage> {
    @Override
    public void handle(GenerateDSNMessage request, Agent agent) throws Exception {
        String dsn = String.format("Server=%s;Database=%s;Trusted_Connection=%s%s", request.getSqlServer(), request.getDbName(),
                "WIN".equals(request.getType()) ? "Yes" : "No", request.getUser() == null || request.getUser().isEmpty() ? "" : ";UID=" + request.getUser());
        agent.host().update(m -> m.setProperty("dsn." + request.getDsnName(), dsn));
        request.setHostName(agent.host().name());
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
