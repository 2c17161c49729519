package dis.standin;

import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;

import java.util.Date;

/**
 * The agent checks the version's files (see {@link CyvivioFolder#report}) and answers with the report; from then
 * on it also watches the version and reports on its own ({@link VersionWatch}).
 */
public final class CheckVersionConsistencyReportMessageHandler implements AgentHandler<CheckVersionConsistencyReportMessage> {
    @Override
    public void handle(CheckVersionConsistencyReportMessage request, Agent agent) throws Exception {
        request.setHost(agent.host().name());
        request.setReport(CyvivioFolder.report(CyvivioFolder.of(agent, request.getVersion(), request.getHotfix(), request.getRevision())));
        request.setAgentDate(new Date());
        agent.reply(request);
        VersionWatch.watch(agent, request);
    }
}
