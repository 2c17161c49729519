package dis.standin;

import com.cyvivio.protocol.ZetToolMessage;

/**
 * The agent runs the ZET prerequisites tool: it records the run on the host (zet.lastRun) and answers when the
 * tool ends; a host whose machine.properties has fail.ZetToolMessage gives no answer, as a failed tool.
 */
public final class ZetToolMessageHandler implements AgentHandler<ZetToolMessage> {
    @Override
    public void handle(ZetToolMessage request, Agent agent) throws Exception {
        if (agent.host().machine().getProperty("fail.ZetToolMessage") != null) {
            Agent.log("ZET tool failed: " + agent.host().machine().getProperty("fail.ZetToolMessage"));
            return;
        }
        agent.host().update(m -> m.setProperty("zet.lastRun", String.valueOf(System.currentTimeMillis())));
        request.setHostName(agent.host().name());
        agent.reply(request);
    }
}
