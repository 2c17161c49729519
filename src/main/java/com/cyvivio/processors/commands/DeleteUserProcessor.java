/*
 * Deletes a user only when no site and no host refers to it through either of its two user
 * references. Sites are checked first, and the method stops after reporting if any site matches.
 * Only then are the approved and unapproved hosts of every site loaded and checked. Errors gather
 * in one list whose first entry is a header, so a size above one means at least one use was found,
 * and each use is also written as its own error record.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.DeleteUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DeleteUserProcessor extends ServerCommandProcessor {


    public DeleteUserProcessor(DisServer disServer) {
        super(disServer);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        DeleteUser du = (DeleteUser) command;
        User user = User.load(du.getId());
        // An unknown id ends the command silently.
        if (user == null) {
            return;
        }

        // SQLException from reading sites or loading hosts propagates out of this method.
        List<Site> sites = Site.readAll();
        List<String> errors = new ArrayList<>();
        errors.add("User cant be deleted:" + System.lineSeparator());
        for (Site site : sites) {
            // The else if keeps one entry per site, even when both references point to this user.
            if (site.getDisUser().getId() == user.getId()) {
                String message="used on site:" + site.getName() + System.lineSeparator();
                errors.add(message);
                UserLogDetail.createRecord(LogLevel.ERROR, message , server.getSite(), server.getName(), null, null, null, null, 100);
            } else if (site.getCyvivioServiceUser().getId() == user.getId()) {
                String message="used on site:" + site.getName() + System.lineSeparator();
                errors.add(message);
                UserLogDetail.createRecord(LogLevel.ERROR, message , server.getSite(), server.getName(), null, null, null, null, 100);
            }
        }
        if (errors.size() > 1) {
            // Example: a header plus "used on site:A", each ending in a line separator, becomes
            // "User cant be deleted:, used on site:A, ", and the trailing ", " is cut off.
            String balloonMessage = StringUtils.join(errors, "").replaceAll(System.lineSeparator(), ", ");
            if (balloonMessage.endsWith(", ")) {
                balloonMessage = balloonMessage.substring(0, balloonMessage.length()-2);
            }
            sendBalloon(LogLevel.ERROR, balloonMessage);
            return;
        }

        for (Site site : sites) {

            // Hosts are loaded only when no site-level use was found, so on reaching here errors
            // holds just the header.
            site.loadHosts();
            site.loadHostsWithoutApprove();

            List<Host> hosts = new ArrayList<>(site.getHosts());
            hosts.addAll(site.getHostsWithoutApprove());

            for(Host host : hosts) {
                if (host.getDisUser().getId() == user.getId()) {
                    String message="used on host:" + host.getName() + System.lineSeparator();
                    errors.add(message);

                    UserLogDetail.createRecord(LogLevel.ERROR, message , server.getSite(), server.getName(), null, null, null, null, 100);
                } else if (host.getCyvivioServiceUser().getId() == user.getId()) {
                    String message="used on host:" + host.getName() + System.lineSeparator();
                    errors.add(message);
                    UserLogDetail.createRecord(LogLevel.ERROR, message , server.getSite(), server.getName(), null, null, null, null, 100);
                }
            }
        }

        if (errors.size() > 1) {
            String balloonMessage = StringUtils.join(errors, "").replaceAll(System.lineSeparator(), ", ");
            if (balloonMessage.endsWith(", ")) {
                balloonMessage = balloonMessage.substring(0, balloonMessage.length()-2);
            }
            sendBalloon(LogLevel.ERROR, balloonMessage);
            return;
        }

        if (user != null) {
            try {
                user.delete();
                String message = String.format("[Server] - User [%s] deleted", user.getName());
                UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(), server.getName(),
                        null, null, null, null, 100);
                notifyClientsAboutChanges(user);
            } catch (SQLException e) {
                String message = String.format("[Server] - Deletion of User [%s] failed : %s", user.getName(), e.getMessage());
                String balloonMessage = String.format("[Server] - Deletion of User [%s] failed : %s", user.getName(), e.getClass().getSimpleName());
                UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(), server.getName(),
                        null, null, null, null, 100);
                sendBalloon(LogLevel.ERROR, balloonMessage);
            }
        }
    }

}
