/*
 * Declares install and copy-setup operations over sites, delay groups and hosts, plus close() from
 * AutoCloseable for use in try-with-resources.
 */
package com.cyvivio.server.utils;

import com.cyvivio.datamodel.DelayGroup;
import com.cyvivio.datamodel.Site;

public interface IDelayGroupOperationController extends AutoCloseable {
	public abstract void addInstallOperation(Site site);

	public abstract void handleStatus();

	public abstract void skipCurrentDelay();

	void sendToHosts(DelayGroup delayGroup);

	void finishInstallOnHost(String hostName);

	void finishCopyOnHost(String hostName);

	void setMaxParralelCopySetup(long count);

	void initCopySetupOperation(long groupID);
}
