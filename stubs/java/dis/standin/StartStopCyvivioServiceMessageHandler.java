package dis.standin;

import com.cyvivio.protocol.StartStopCyvivioServiceMessage;

import java.util.Date;

/** The agent starts or stops the host's Cyvivio service (service.CyvivioService) and answers with its state. */
public final class StartStopCyvivioServiceMessageHandler implements AgentHandler<StartStopCyvivioServiceMessage> {
    @Override
    public void handle(StartStopCyvivioServiceMessage request, Agent agent) throws Exception {
        boolean start = "start".equalsIgnoreCase(request.getCommand());
        agent.host().update(m -> m.setProperty("service.CyvivioService", start ? "RUNNING" : "STOPPED"));
        request.setServiceStatus(start ? StartStopCyvivioServiceMessage.SERVICE_RUNNING : StartStopCyvivioServiceMessage.SERVICE_NOT_STARTED);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
