/*
 * Callback contract polled by KeepAliveMgr: command() is passed to PsExecutor, and dead() is
 * called when that returns 1.
 */
package linux.keepalive;

public interface AliveNotifyIntf {
    public void dead();
    public String command();
}
