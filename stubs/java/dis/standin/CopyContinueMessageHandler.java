package dis.standin;

import com.cyvivio.protocol.CopyContinueMessage;

/** CopyContinueMessage: the server lets this host copy its setup now (see AddVersionMessageHandler). */
public final class CopyContinueMessageHandler implements AgentHandler<CopyContinueMessage> {
    @Override
    public void handle(CopyContinueMessage request, Agent agent) {
        VersionsOnHost.COPY_PERMITS.release();
    }
}
