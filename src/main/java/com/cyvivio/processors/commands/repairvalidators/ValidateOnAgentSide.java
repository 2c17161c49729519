/*
 * Runs the agent-side step of a chain of host-level repair validators: it sends a
 * validate-on-repair request to the host's agent over the message queue, then reads the agent's
 * answer and walks through its checks in a fixed order. The checks are agent reply, queue listener
 * alive, queue empty, version directories present and directories unlocked. Each check is opened
 * as a CHECKING record in RepairVersionLog and closed OK when it passes. Any failed check goes
 * through stopValidation with a hint for the user and returns false. Paths that pass return
 * whatever callNextOrExit gives, which carries on with the validator held in next.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.RepairLevel;
import com.cyvivio.datamodel.RepairVersionLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.processors.messages.ServerValidateOnRetryOperationProcessor;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.ValidateOnRepairMessage;
import com.cyvivio.server.DisServer;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only a path through callNextOrExit can yield true; every stop in this class returns false right
 * after stopValidation has recorded the cause.
 */
public class ValidateOnAgentSide extends HostLevelValidator {

    private static final Logger logger = LoggerFactory.getLogger(ValidateOnAgentSide.class);

    /**
     * The given validator is kept in the inherited next field and is the one the chain moves to
     * once this step passes.
     */
    public ValidateOnAgentSide(HostLevelValidator nextSiteLevelValidator) {
        this.next = nextSiteLevelValidator;
    }

    /**
     * The checks are nested, so each later check is only opened after the earlier one passed. For
     * example, a non-empty agent queue stops the chain before either directory check is recorded.
     */
    @Override
    public boolean isValidated(DisServer server, String site, Host host, String version, String hotfix, String revision, String pairVersion, String pairHotfix, String pairRevision) {
        String hostName = host.getName();
        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Agent performs validation...", site, hostName, null, version, hotfix, revision, 0);
        // The host and revision are registered before the request goes out, and poll below reads
        // the answer by the same host and revision pair.
        ServerValidateOnRetryOperationProcessor.registerRevision(hostName, revision);
        sendValidateOnRetryMessageToHost(server, site, hostName, version, hotfix, revision);
        //CHECKING AGENT IS ACTIVE
        RepairVersionLog.createRecord(RepairLevel.CHECKING, "CHECKING AGENT IS ACTIVE", site, hostName, version, hotfix, revision);
        // A null answer is treated as an inactive agent: the first check is stopped with the hint
        // that the host may be busy.
        ValidateOnRepairMessage repairMessage = ServerValidateOnRetryOperationProcessor.poll(hostName, revision);
        if (repairMessage != null) {
            RepairVersionLog.closeRecord(RepairLevel.OK, "CHECKING AGENT IS ACTIVE", site, hostName, version, hotfix, revision, "");

            UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - A message from agent validator received", site, hostName, null, version, hotfix, revision, 0);
            //CHECKING QUEUE LISTENER
            RepairVersionLog.createRecord(RepairLevel.CHECKING, "AGENT: CHECKING QUEUE LISTENER", site, hostName, version, hotfix, revision);
            if (repairMessage.isAgentQueueListenerAlive()) {
                RepairVersionLog.closeRecord(RepairLevel.OK, "AGENT: CHECKING QUEUE LISTENER", site, hostName, version, hotfix, revision, "");

                UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Agent queue is running", site, hostName, null, version, hotfix, revision, 0);
                //CHECKING QUEUE
                RepairVersionLog.createRecord(RepairLevel.CHECKING, "AGENT: CHECKING QUEUE", site, hostName, version, hotfix, revision);
                if (repairMessage.isAgentQueueEmpty()) {
                    RepairVersionLog.closeRecord(RepairLevel.OK, "AGENT: CHECKING QUEUE", site, hostName, version, hotfix, revision, "");

                    UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Agent queue is empty", site, hostName, null, version, hotfix, revision, 0);
                    //CHECKING VERSION DIRECTORIES
                    RepairVersionLog.createRecord(RepairLevel.CHECKING, "AGENT: CHECKING VERSION DIRECTORIES", site, hostName, version, hotfix, revision);
                    // When directories are missing, the branch at the else below still closes this
                    // check OK and skips the lock check.
                    if (repairMessage.isAreVersionDirectoriesExist()) {
                        RepairVersionLog.closeRecord(RepairLevel.OK, "AGENT: CHECKING VERSION DIRECTORIES", site, hostName, version, hotfix, revision, "");

                        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - All Version directories exist", site, hostName, null, version, hotfix, revision, 0);
                        //CHECKING UNLOCKED VERSION DIRECTORIES
                        RepairVersionLog.createRecord(RepairLevel.CHECKING, "AGENT: CHECKING UNLOCKED VERSION DIRECTORIES", site, hostName, version, hotfix, revision);
                        // Locked directories stop the chain. The unlocked branch goes on to
                        // the next validator.
                        if (repairMessage.isAreVersionDirectoriesLocked()) {
                            stopValidation(server, site, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision, "[Server Validator] - Version directories are locked", "AGENT: CHECKING UNLOCKED VERSION DIRECTORIES", "Stop all Cyvivio processes for this Version on the Host");
                            return false;
                        } else {
                            RepairVersionLog.closeRecord(RepairLevel.OK, "AGENT: CHECKING UNLOCKED VERSION DIRECTORIES", site, hostName, version, hotfix, revision, "");

                            UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Version directories are not locked", site, hostName, null, version, hotfix, revision, 0);
                            return callNextOrExit(server, site, host, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);
                        }
                    } else {
                        RepairVersionLog.closeRecord(RepairLevel.OK, "AGENT: CHECKING VERSION DIRECTORIES", site, hostName, version, hotfix, revision, "");

                        UserLogDetail.createRecord(LogLevel.INFO, "[Server Validator] - Not all Version directories exist on the Host", site, hostName, null, version, hotfix, revision, 0);
                        // If some version directories are missing, the check is still closed OK
                        // and the chain goes on to the next validator. The lock
                        // check is skipped.
                        return callNextOrExit(server, site, host, version, hotfix, revision, pairVersion, pairHotfix, pairRevision);
                    }
                } else {
                    // A non-empty agent queue stops validation and points the user at restarting
                    // the agent or removing the broker DB.
                    stopValidation(server, site, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision, "[Server Validator] - Agent queue is not empty", "AGENT: CHECKING QUEUE", "Restart Agent. If the problem persists, remove broker DB on Host and restart");
                    return false;
                }
            } else {
                stopValidation(server, site, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision, "[Server Validator] - Agent queue is not running", "AGENT: CHECKING QUEUE LISTENER", "Restart or re-install agent");
                return false;
            }
        } else {
            stopValidation(server, site, hostName, version, hotfix, revision, pairVersion, pairHotfix, pairRevision, "[Server Validator] - Could not receive a repair answer from agent", "CHECKING AGENT IS ACTIVE", "Did not receive an answer. Host may be busy");
            return false;
        }
    }

    /**
     * Sends the request inside its own JTA transaction from the shared XATransactionManager, so
     * the queue send and the user log record are committed together or rolled back together.
     */
    private void sendValidateOnRetryMessageToHost(DisServer server, String siteName, String hostName, String version, String hotfix, String revision) {
        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            // The agent command is wrapped in AgentCommandMessageWrapper and addressed by host
            // name through the server's MQ manager.
            server.getMqManager().sendRepairMessageToHost(new AgentCommandMessageWrapper(new ValidateOnRepairMessage(siteName, version, hotfix, revision, -1)), hostName);
            String message = "[Server Validator] - Validate that the repair message was sent to the agent...";
            UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName,
                    null, version, hotfix, revision, 0);
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // A failure to roll back is only logged, so the method never throws to its caller.
            try {
                utx.rollback();
            } catch (SystemException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }
}
