/*
 * Runs a site's staged rollout. Hosts are grouped by installation delay group, and a background
 * thread works through the groups in order of increasing delay. For each group the thread waits up
 * to that group's delay, and wakes early when all of the group's installs finish or
 * skipCurrentDelay is called. It then asks the server to finalize the next group and starts setup
 * copies for that group's hosts. Copies are throttled by a counter of running downloads. Each
 * finished copy frees a slot and sends more, and a ten-minute monitor per host frees the slot
 * itself if the host is still listed.
 */
package com.cyvivio.server.utils;

import com.cyvivio.datamodel.DelayGroup;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.Site;
import com.cyvivio.server.DisServer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayGroupOperationController implements IDelayGroupOperationController {
    private static final Logger logger = LoggerFactory.getLogger(DelayGroupOperationController.class);
    /**
     * Ten minutes in milliseconds: how long monitorCopyProcess sleeps before checking on a host.
     */
    private static final int _10_MINS = 600000;

    private final DisServer server;
    /**
     * Hosts whose install is not yet reported finished, keyed by delay group id. Only
     * addInstallOperation fills it, and afterwards finishInstallOnHost only removes hosts.
     */
    private Map<Long,SortedSet<Host>> hostsPerGroup = new HashMap<>();
    /**
     * The same grouping for copies not yet reported finished, kept in separate sets so copy
     * progress and install progress do not affect each other.
     */
    private Map<Long,SortedSet<Host>> hostsPerGroupForCopy = Collections.synchronizedMap(new HashMap<>());
    private List<DelayGroup> groups;
    private final Object syncObj = new Object();
    private final Object syncObjCopy = new Object();
    private Site site;
    /**
     * The group that handleStatus is waiting on. finishInstallOnHost wakes the thread only for
     * this group.
     */
    private AtomicLong  currentGroup = new AtomicLong();
    /**
     * Host names compared case-insensitively. Nothing here removes a name, so each host gets at
     * most one copy-continue message per controller.
     */
    private SortedSet<String> ProcessedHosts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    
    private AtomicLong currentParrallelDownloads = new AtomicLong(0);
    /**
     * A value of zero or less means no limit, because the check in sendMaxPossibleContinueCopy
     * needs a positive limit.
     */
    private long maxParralelCopySetup = 0;
    /**
     * There is only one thread, so monitors run in turn: three hosts sent together are checked
     * about 10, 20 and 30 minutes later.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    
    DelayGroupOperationController(DisServer server, Site site) {
        this.server = server;
        addInstallOperation(site);
    }

    @Override
    public void sendToHosts(DelayGroup delayGroup) {
        server.FinalyzeDelayGroup(site.getId(), delayGroup.getId());
    }

    @Override
    public void addInstallOperation(Site site) {
        setMaxParralelCopySetup(site.getMaxSpeenKb());
        this.site = site;
        site.loadHosts();
        // Sorts groups by ascending installation delay and puts null entries first.
        Comparator<? super DelayGroup> comparator = (o1, o2) -> {
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            return Long.compare(o1.getInstallationDelay(), o2.getInstallationDelay());
        };
        
        groups = site.loadSiteDelayGroup().stream().sorted(comparator).collect(Collectors.toList());
        // Each set is a synchronized TreeSet, so Host must be Comparable.
        for (Host host : site.getHosts()) {
            long groupID = host.getInstallationDelayId();
            SortedSet<Host> hosts;
            if(!hostsPerGroup.containsKey(groupID)) {
              hosts = Collections.synchronizedSortedSet(new TreeSet<Host>());
              hostsPerGroup.put(groupID, hosts);
            } else {
              hosts = hostsPerGroup.get(groupID);
            }
            hosts.add(host);            
        }
       // Each map has sets of its own, so a finished copy does not count as a finished install.
       hostsPerGroup.forEach((groupID, hosts) -> hostsPerGroupForCopy.put(groupID, Collections.synchronizedSortedSet(new TreeSet<>(hosts))));
        // A group without hosts would be waited on (and given the first copy turns) with nothing to finish it
        groups.removeIf(group -> group != null && !hostsPerGroup.containsKey(group.getId()));
        // The wait loop runs on its own thread, so the constructor returns while the rollout goes
        // on.
        new Thread(this::handleStatus).start();
    }

    @Override
    public void handleStatus() {
        for (int i = 0; i < groups.size(); i++) {
            DelayGroup delayGroup = groups.get(i);
            currentGroup.set(delayGroup.getId());
            // A delay of 0 makes Object.wait block with no timeout, so such a group moves on only
            // when notified.
            long delay = delayGroup.getInstallationDelay();
            try {
                // the wait ends early when skipCurrentDelay or finishInstallOnHost notify
                synchronized (syncObj) {
                    syncObj.wait(delay);
                }
            } catch (InterruptedException e) {
            }
            // An interrupt is handled the same as the delay running out. For groups A, B and C:
            // after A's wait, B is finalized and its copies start; after B's wait, the same
            // happens for C; C's wait only ends the loop.
            if (i < groups.size() - 1) {
                DelayGroup group = groups.get(i + 1);                
                sendToHosts(group);
                this.initCopySetupOperation(group.getId());
            }
        }
    }

    @Override
    public void skipCurrentDelay() {
        synchronized (syncObj) {
            syncObj.notifyAll();
        }
    }

   @Override
   public void finishInstallOnHost(String hostName) {
     Host host = Host.loadByName(site.getName(), hostName);
     if (null == host) {
         return;
     }
     long installationDelayId = host.getInstallationDelayId();
     // A group with no entry gets a throwaway empty set, so the removal does nothing.
     Set<Host> hosts = hostsPerGroup.getOrDefault(installationDelayId, Collections.synchronizedSortedSet(new TreeSet<Host>()));
     hosts.remove(host);
     // Finishing hosts of other groups only shrinks their sets.
     if (hosts.isEmpty() && currentGroup.get() == installationDelayId) {
          synchronized (syncObj) {
               syncObj.notifyAll();
          }
     }
   }

   private void monitorCopyProcess(Host h) {
      try {
          Thread.sleep(_10_MINS);
      } catch (InterruptedException e) {
         return; // executor was shut down
      }
      AtomicBoolean hostStillExist = new AtomicBoolean(false);
      // Only groups before the last are searched, so hosts of the last group are never released
      // here.
      for (int i = 0; i < groups.size(); i++) {
          DelayGroup delayGroup = groups.get(i);
          if (null == delayGroup) {
              continue;
          }
          if (i < groups.size() - 1) {
              Set<Host> hosts = hostsPerGroupForCopy.getOrDefault(delayGroup.getId(), Collections.synchronizedSortedSet(new TreeSet<Host>()));
              
              // The return only leaves the lambda for this element, so the whole set is still
              // scanned.
              hosts.forEach(host -> {
                if (h.getName().equalsIgnoreCase(host.getName())) {
                    hostStillExist.set(true); // copy on this host was not reported finished yet
                    return;
                 }
              });
              if(hostStillExist.get()) {
                 // release the host's download slot as if the copy had finished
                 finishCopyOnHost(h.getName());
                 break;
              }
          }
      }
   }

   @Override
    public void finishCopyOnHost(String hostName) {
       
       logger.info("finishCopyOnHost for {}", hostName);
                    
       // The slot is freed before the host lookup, so even an unknown host name releases one
       // download. A count pushed below zero is set back to zero.
       if(currentParrallelDownloads.decrementAndGet() < 0) {
          currentParrallelDownloads.set(0);
       }
       
       Host host = Host.loadByName(site.getName(), hostName);
       if (null == host) {
           return;
       }
       long installationDelayId = host.getInstallationDelayId();
       Set<Host> hosts = hostsPerGroupForCopy.getOrDefault(installationDelayId, Collections.synchronizedSortedSet(new TreeSet<Host>()));
       // TreeSet finds the member to remove through Host's compareTo.
       hosts.remove(host); 
     
       if (hosts.isEmpty()) {
           for (int i = 0; i < groups.size(); i++) {
               DelayGroup delayGroup = groups.get(i);
               if (null == delayGroup || delayGroup.getId() != installationDelayId) {
                   continue;
               }
               if (i < groups.size() - 1) {
                   hosts = hostsPerGroupForCopy.getOrDefault(delayGroup.getId(), Collections.synchronizedSortedSet(new TreeSet<Host>()));                   
                   if (!hosts.isEmpty()) {
                      break;
                   }
               }
           } 
       }
       
       synchronized (syncObjCopy) {
          // Sends to the remaining hosts in the set until the limit is reached again. The -5 shows
          // up only in the log lines.
          sendMaxPossibleContinueCopy(hosts, -5);
       }      
    }
     
    private void sendMaxPossibleContinueCopy(Set<Host> hosts, long groupID) {
      // A Collections.synchronizedSortedSet locks on itself, and iterating it requires holding
      // that lock.
      synchronized (hosts) {
       for (Iterator<Host> it = hosts.iterator(); it.hasNext();) {
          Host h = it.next();               
          // For example, with a limit of 2 and two copies running, the loop stops. The next finish
          // drops the count to 1 and lets one more host through.
          if (currentParrallelDownloads.get() >= maxParralelCopySetup && maxParralelCopySetup > 0) {
             break; // reached parallel downloads limit, wait to current download ends.
          }
          if (ProcessedHosts.contains(h.getName())){
              logger.info("initCopySetupOperation for skipped {} {}", groupID, h.getName());
              continue;
          }
          ProcessedHosts.add(h.getName());
          currentParrallelDownloads.incrementAndGet();
          logger.info("initCopySetupOperation for {} {}", groupID, h.getName());
          sendToHostCopySetupContinue(h);
       }
      }
    }
    
    @Override
   public void initCopySetupOperation(long groupID) {
       logger.info("new initCopySetupOperation ");       
       // Resetting the counter means copies still running from an earlier group no longer count
       // against the limit.
       this.currentParrallelDownloads.set(0);
       // A negative id selects the first group, which handleStatus never starts copies for. An id
       // that matches no group makes get() throw NoSuchElementException.
       final DelayGroup group = groupID < 0 ? groups.get(0) : groups.stream().filter(g -> g.getId() == groupID).findFirst().get();                     
       Set<Host> hosts = hostsPerGroupForCopy.getOrDefault(group.getId(), Collections.synchronizedSortedSet(new TreeSet<Host>()));
       synchronized (syncObjCopy) {
         sendMaxPossibleContinueCopy(hosts, groupID);
       }
       logger.info("new initCopySetupOperation END");
   }

   private void sendToHostCopySetupContinue(Host h) {
      logger.debug("sendToHostCopySetupContinue {}", h.getName());
      // The monitor is queued before the message is sent, so the ten-minute check stays scheduled
      // even if the send call throws.
      executorService.submit(() -> monitorCopyProcess(h));
      server.CopySetupContinueMessage(site.getId(), h);
   }

    @Override
    public void setMaxParralelCopySetup(long count) {
        this.maxParralelCopySetup = count;
    }
    
   @Override
   public void close() throws Exception {
      // Waits up to five seconds, then interrupts any monitor still sleeping, and that monitor
      // returns without freeing a slot.
      executorService.shutdown();
      try {
          if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
              executorService.shutdownNow();
          } 
      } catch (InterruptedException ie) {
          executorService.shutdownNow();
          Thread.currentThread().interrupt();
      }
   }
   
}
