package dis.standin;

import com.cyvivio.protocol.EndDelayGroupWait;

/** EndDelayGroupWait: the server releases a delay group; installs of that group stop waiting (see AddVersionMessageHandler). */
public final class EndDelayGroupWaitHandler implements AgentHandler<EndDelayGroupWait> {
    @Override
    public void handle(EndDelayGroupWait request, Agent agent) {
        VersionsOnHost.RELEASED_GROUPS.add(request.getDelayGroupId());
    }
}
