package dis.standin;

import com.cyvivio.protocol.SetCyvivioLicenseMessage;

import java.util.Date;

/**
 * The agent is asked to set licence keys. The stand-in cannot judge a licence key, so it refuses every key:
 * nothing is written on the host and the answer says the operation failed.
 */
public final class SetCyvivioLicenseMessageHandler implements AgentHandler<SetCyvivioLicenseMessage> {
    @Override
    public void handle(SetCyvivioLicenseMessage request, Agent agent) throws Exception {
        Agent.log("licence keys refused: the stand-in cannot judge a licence key");
        request.setHost(agent.host().name());
        request.setHwKey(CyvivioFolder.hardwareKey(agent));
        request.setResultOperation(false);
        request.setAgentDate(new Date());
        agent.reply(request);
    }
}
