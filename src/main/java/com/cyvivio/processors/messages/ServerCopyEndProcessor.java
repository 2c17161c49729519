/*
 * Tells a site's delay-group controller that copying finished on the reporting host. No
 * transaction is opened here, and a SQLException is not caught, so it propagates to the caller.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Site;
import com.cyvivio.protocol.CopyEndMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.server.utils.IDelayGroupOperationController;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCopyEndProcessor extends ServerMessageHandler {

    private final static Logger logger = LoggerFactory.getLogger(ServerCopyEndProcessor.class);

    public ServerCopyEndProcessor(DisServer server) {
        super(server);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return CopyEndMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) throws SQLException {

        CopyEndMessage msg = (CopyEndMessage)message;
        Site site = Site.loadByName(msg.getSite());
        // An unknown site ends the handler after an error log, without calling any controller.
        if(site == null) {
            logger.error("Site is null {}", msg.getSite());
            return;
        }

        // The controller is taken from the factory's shared instance for this site and called
        // directly.
        IDelayGroupOperationController controller = DelayGroupOperationControllerFactory.getInstance().getController(site);
        controller.finishCopyOnHost(msg.getHost());

        logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}]  was committed: {}",
                msg.getClass().getName(),
                msg.getHost(),
                "READY");
    }
}
