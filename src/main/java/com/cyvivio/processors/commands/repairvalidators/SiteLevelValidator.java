/*
 * Base for site-level chain links; each holds a next link, which may be null.
 */
package com.cyvivio.processors.commands.repairvalidators;

import com.cyvivio.server.DisServer;

public abstract class SiteLevelValidator {
    SiteLevelValidator next;
    public abstract boolean isValidated(DisServer server, String siteName, String version, String hotfix, String revision);
}
