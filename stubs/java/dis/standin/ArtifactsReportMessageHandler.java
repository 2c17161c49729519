package dis.standin;

import com.cyvivio.protocol.ArtifactsReportMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The agent lists the version's binaries (the files under bin/ of its folder, each holding its file version)
 * by file version, each by its path in the version's installation; a version that is not on the host gives an error report.
 */
public final class ArtifactsReportMessageHandler implements AgentHandler<ArtifactsReportMessage> {
    @Override
    public void handle(ArtifactsReportMessage request, Agent agent) throws Exception {
        Path bin = CyvivioFolder.of(agent, request.getVersion().getVersion(), request.getVersion().getHotfix(),
                request.getVersion().getRevision()).resolve("bin");
        if (Files.isDirectory(bin)) {
            Map<String, Set<String>> matrix = new HashMap<>();
            try (Stream<Path> files = Files.list(bin)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    matrix.computeIfAbsent(Files.readString(file).trim(), v -> new TreeSet<>()).add("bin/" + file.getFileName());
                }
            }
            request.setReportMatrix(matrix);
        } else {
            request.setErrorState(true);
        }
        request.setHostName(agent.host().name());
        agent.reply(request);
    }
}
