/*
 * Watches registered AliveNotifyIntf objects from one daemon thread, which starts at class load
 * and every 10 seconds passes each object's command() to PsExecutor.execute. A result of 1
 * unregisters the object and then calls its dead(), so an entry fires once unless it re-registers.
 */
package linux.keepalive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import linux.ps.PsExecutor;

public class KeepAliveMgr {
    private static List<AliveNotifyIntf> intfs = Collections.synchronizedList(new ArrayList<AliveNotifyIntf>());

    static {
        Thread t = new Thread(){
            public void run() {
                while(true){
                    try {
                        sleep(10000);
                    } catch (InterruptedException e1) {
                    }
                    try {
                        ArrayList<AliveNotifyIntf> intfsCopy = new ArrayList<AliveNotifyIntf>();
                        // Iterating a snapshot lets dead() call keepAlive() and lets removals
                        // happen without disturbing this loop.
                        intfsCopy.addAll(intfs);
                        for(AliveNotifyIntf intf : intfsCopy){
                            try {
                                if( PsExecutor.execute(intf.command()) == 1){
                                    // Removed before dead() runs, so a callback that re-registers
                                    // itself, as PingExecutor does when it restarts, stays in the
                                    // list.
                                    intfs.remove(intf);
                                    intf.dead();
                                }
                            } catch (Exception e) {
                                // Caught per entry, so one failing command does not skip the rest.
                                e.printStackTrace();
                            }
                        }
                        intfsCopy.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public static void keepAlive(AliveNotifyIntf intf) {
        intfs.add(intf);
    }
    public static void removeKeepAlive(AliveNotifyIntf intf) {
        intfs.remove(intf);
    }

    public static void main(String[] args) {
    }

}
