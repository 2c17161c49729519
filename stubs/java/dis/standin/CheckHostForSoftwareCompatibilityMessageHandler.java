package dis.standin;

import com.cyvivio.protocol.CheckHostForSoftwareCompatibilityMessage;

import java.util.Date;
import java.util.Properties;

/** The agent checks that the host's system can run Cyvivio: a Windows Server (machine.properties os). */
public final class CheckHostForSoftwareCompatibilityMessageHandler implements AgentHandler<CheckHostForSoftwareCompatibilityMessage> {
    @Override
    public void handle(CheckHostForSoftwareCompatibilityMessage request, Agent agent) throws Exception {
        Properties m = agent.host().machine();
        String os = m.getProperty("os", "");
        boolean server = os.startsWith("Microsoft Windows Server");
        request.setCompatible(server);
        request.setCompatibilityMessage(server ? os + " " + m.getProperty("osVersion", "") : "Unsupported operating system: " + os);
        request.setHostName(agent.host().name());
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
