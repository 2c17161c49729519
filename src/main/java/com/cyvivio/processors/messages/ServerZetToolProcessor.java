/*
 * When a ZetToolMessage arrives, adds the tag loaded by the name "Prerequisites" to the named host
 * and saves the host. Unlike the other handlers, it does not begin utx here, and any failure is
 * only logged.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.ZetToolMessage;
import com.cyvivio.server.DisServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerZetToolProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerZetToolProcessor.class);

    public ServerZetToolProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        // Messages of other types are ignored without logging.
        if (message instanceof ZetToolMessage) {
            try {
                ZetToolMessage zetMessage = (ZetToolMessage) message;
                Host host = Host.loadByName(zetMessage.getCyvivioSite(), zetMessage.getHostName());
                if (host != null) {
                    host.addTag(Tag.loadByName("Prerequisites"));
                    host.save();
                }
                // Logged as success even when no host with that name was found.
                logger.info("Created Prerequisites tag on host {}, zet finished ok", zetMessage.getHostName());
            } catch (Exception ex) {
                logger.error("Created Prerequisites tag on host  failed:", ex);
            }
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return ZetToolMessage.class;
    }
}
