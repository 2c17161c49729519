package dis.standin;

import com.cyvivio.protocol.ValidateOnRepairMessage;

import java.util.Date;
import java.util.Properties;

/**
 * ValidateOnRepairMessage (sent on the host's -repair queue before a repair resends an operation): the agent's
 * own check of the host for the version, answered on to.server.repair. Its queue listener is alive and holds no
 * backlog (this stand-in takes each message as it arrives); the version's directories exist when the host holds
 * the version (machine.properties version.&lt;version&gt;/&lt;hotfix&gt;/&lt;revision&gt;), and they are locked while
 * the version runs (RUNNING).
 */
public final class ValidateOnRepairMessageHandler implements AgentHandler<ValidateOnRepairMessage> {
    @Override
    public void handle(ValidateOnRepairMessage request, Agent agent) throws Exception {
        Properties m = agent.host().machine();
        String state = m.getProperty("version." + request.getVersion() + "/"
                + (request.getHotfix() == null ? "" : request.getHotfix()) + "/" + request.getRevision());
        ValidateOnRepairMessage answer = new ValidateOnRepairMessage(request.getCyvivioSite(), request.getVersion(),
                request.getHotfix(), request.getRevision(), -1);
        answer.setOperationId(request.getOperationId());
        answer.setUserId(request.getUserId());
        answer.setHost(agent.host().name());
        answer.setAgentDate(new Date());
        answer.setAgentQueueListenerAlive(true);
        answer.setAgentQueueEmpty(true);
        answer.setAreVersionDirectoriesExist(state != null);
        answer.setAreVersionDirectoriesLocked("RUNNING".equals(state));
        agent.replyRepair(answer);
    }
}
