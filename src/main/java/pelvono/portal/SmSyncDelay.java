package pelvono.portal;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import pelvono.sm.SystemMessage;

public class SmSyncDelay
{
    private ConcurrentHashMap<String,ArrayBlockingQueue<SystemMessage>> syncTable = new ConcurrentHashMap<String, ArrayBlockingQueue<SystemMessage>>();
    private PelvonoAppPortalInterface _portal;

    public SmSyncDelay(PelvonoAppPortalInterface portal) {
        _portal = portal;
    }

    /**
     * Blocks until signal() delivers the reply for syncId or the message's timeout passes; returns
     * the reply, sm marked as error, or null if interrupted.
     */
    public SystemMessage sendSync( SystemMessage sm, final String syncId) {

        ArrayBlockingQueue<SystemMessage> sem = new ArrayBlockingQueue<>(1);
        if (syncTable.containsKey(syncId)) {
            // duplicate
            System.out.println("duplicate sync");
        }
        // Registered before sending so a quick reply finds its queue; a duplicate name replaces
        // the earlier waiter's queue.
        syncTable.put(syncId, sem);
        SystemMessage rtn = null;

        // asyncronous send with sync returned through signal()
        _portal.sendSmToCell(sm);

        try {
            // The queue keeps a reply that comes before this poll starts.
            rtn = sem.poll(sm.getTimeOutSecs(), TimeUnit.SECONDS);
            if (rtn != null) {
                return rtn;
            }
            System.out.println("sync timeout " + syncId + " topic  " + sm.getPrintTopic());
            _portal.logError(" timeout waiting for " + sm.getPrintTopic());
            syncTable.remove(syncId);
            sm.setError("sync timeout");  // package sm as error
            return sm;
        } catch (InterruptedException e) {
            e.printStackTrace();
            syncTable.remove(syncId);
            return null;
        }
    }

    public boolean signal(SystemMessage sm, final String syncId) {

        if (syncId.startsWith("!")) {
            // has async response id

            ArrayBlockingQueue<SystemMessage> sem = syncTable.get(syncId);
            if (sem != null) {
                syncTable.remove(syncId);
                try {
                    // The queue keeps the reply for the poller, waiting or not yet polling.
                    sem.offer(sm, 20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    System.out.println("nothing waiting on sync " + syncId + " for " + sm.getPrintTopic());
                    return false;
                }
            } else {
                // this can happen because of timeouts
                System.out.println("late sync response " + syncId + " for " + sm.getPrintTopic());
            }
            return true;
        }
        return false;
    }
}
