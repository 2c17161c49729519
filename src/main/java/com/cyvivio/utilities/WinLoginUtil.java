/*
 * Lets the calling thread act as another Windows domain user through Waffle. impersonateUser logs
 * the user on interactively and starts impersonation, and close reverts it. Because
 * impersonateUser returns this, the impersonated work can sit inside try-with-resources.
 */
package com.cyvivio.utilities;

import com.cyvivio.datamodel.FQDN;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

public class WinLoginUtil implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(WinLoginUtil.class);

    /**
     * This holds the active impersonation, or null when there is none.
     */
    private IWindowsImpersonationContext currentContext = null;

    public synchronized WinLoginUtil impersonateUser(FQDN fqdn, String password) {
        try {
            WindowsAuthProviderImpl provider = new WindowsAuthProviderImpl();
            IWindowsIdentity identity = provider.logonDomainUserEx(fqdn.getUserName(), fqdn.getDomainName(), password, WinBase.LOGON32_LOGON_INTERACTIVE, WinBase.LOGON32_PROVIDER_DEFAULT);
            // A second call without close replaces the stored context, and close then reverts only
            // the newest one.
            currentContext = identity.impersonate();
        } catch (Win32Exception ex) {
            logger.error("User login failed:", ex);
            // The failure is logged and rethrown, and any earlier context is left as it was.
            throw ex;
        }
        return this;
    }

    private synchronized void revertToSelf() {
        if (currentContext != null) {
            currentContext.revertToSelf();
            // Clearing the field means a repeated close does nothing.
            currentContext = null;
        }
    }

    @Override
    public void close() {
        revertToSelf();
    }
}
