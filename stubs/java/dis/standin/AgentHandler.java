package dis.standin;

import com.cyvivio.protocol.Message;

/**
 * One message type that the DIS agent stand-in answers (see {@link Agent} for how to add one). A handler
 * computes its answer from the request and the host's state, and sends it with {@link Agent#reply} (queue
 * to.server) or {@link Agent#replyRepair} (to.server.repair); it may send several, or none.
 */
@FunctionalInterface
public interface AgentHandler<M extends Message> {
    void handle(M request, Agent agent) throws Exception;
}
