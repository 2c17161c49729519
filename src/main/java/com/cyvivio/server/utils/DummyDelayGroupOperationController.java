/*
 * Implements the controller interface with every method doing nothing. The factory hands it out
 * for sites with no registered controller, so calls for those sites are ignored.
 */
package com.cyvivio.server.utils;

import com.cyvivio.datamodel.DelayGroup;
import com.cyvivio.datamodel.Site;

public class DummyDelayGroupOperationController implements IDelayGroupOperationController {

    @Override
    public void addInstallOperation(Site site) {
    }

    @Override
    public void handleStatus() {
    }

    @Override
    public void skipCurrentDelay() {
    }

    @Override
    public void sendToHosts(DelayGroup delayGroup) {
    }

    @Override
    public void finishInstallOnHost(String hostName) {
    }

    @Override
    public void finishCopyOnHost(String hostName) {
    }

   @Override
   public void setMaxParralelCopySetup(long count) {
   }

   @Override
   public void initCopySetupOperation(long id) {
   }

   /**
    * There is nothing to release, so close never throws.
    */
   @Override
   public void close() throws Exception {
   }

}
