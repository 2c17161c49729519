/*
 * Command message that carries a site name and a string-to-string argument map, plus a needRestart
 * flag that only setNeedRestart changes.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Map;

public class SaveConfiguration extends Message {

    private Map<String, String> arguments;
    /**
     * Neither constructor sets this, so it stays false until setNeedRestart(true) is called.
     */
    private boolean needRestart = false;

    /**
     * Save the configuration of the system components
     * 
     * @param siteName
     * @param arguments
     */
    public SaveConfiguration(String siteName, Map<String, String> arguments) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // Holds the caller's map reference, so later changes to that map show through
        // getArguments.
        this.arguments = arguments;
    }

    public SaveConfiguration() {
        // arguments stays null here until setArguments is called.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, String> arguments) {
        this.arguments = arguments;
    }

    public boolean isNeedRestart() {
        return needRestart;
    }

    public void setNeedRestart(boolean needRestart) {
        this.needRestart = needRestart;
    }
}
