/*
 * Base class for server-side message handlers. It holds the DisServer each handler works against,
 * forwards balloons to it and offers a helper that picks name-server hosts.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.messageprocessor.MessageHandler;
import com.cyvivio.server.DisServer;

import java.util.List;

public abstract class ServerMessageHandler extends MessageHandler {

	
	protected final DisServer server;
	
	ServerMessageHandler(DisServer server){
		this.server = server;
	}
	
	protected void sendBalloon(LogLevel type,String balloonMessage){
		server.sendBalloon(type, balloonMessage);
	}

	/**
	 * Returns the names of hosts that carry a predefined tag whose text equals "nameserver",
	 * ignoring case. An empty list yields an empty array.
	 */
	String[] getNameServers(List<Host> hosts){
		return hosts.stream().filter(x -> x.getTags().stream().anyMatch(y -> y.isPredefined() && y.getText().equalsIgnoreCase("nameserver")))
				.map(Host::getName)
				.toArray(String[]::new);
	}
}
