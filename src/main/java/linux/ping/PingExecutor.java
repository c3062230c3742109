/*
 * Runs a continuous ping against one destination and turns its output into one PingRec per
 * interval tick in PingRecords. execute() may pin a host route first, then registers with
 * KeepAliveMgr and starts the ping process plus three daemon threads: a stdout parser, a stderr
 * reader, and a waiter that clears available when ping exits, which ends both readers; a restart
 * that replaces p ends the old process's readers too. dead() restarts the ping while keepAlive
 * holds, and shutdown() clears keepAlive before killing the process so that it stays down.
 */
package linux.ping;

import data.PingPolicy;

import java.io.IOException;
import java.io.InputStream;

import linux.keepalive.AliveNotifyIntf;
import linux.keepalive.KeepAliveMgr;
import linux.kill.KillExecutor;

public class PingExecutor implements AliveNotifyIntf {
    String dst = "www.baidu.com";
    int interval = 3;
    double timeout = 1.0;
    String intf = null;
    /**
     * Stamped on each record and incremented only inside the synchronized record(); it keeps
     * counting across restarts through dead().
     */
    int seq = 0;

    Process p;
    /**
     * Cleared by the waiter thread when ping exits and by shutdown(); both reader loops test it on
     * every pass.
     */
    boolean available = true;
    /**
     * When false, execute() does not register with KeepAliveMgr and dead() does not restart.
     */
    boolean keepAlive = true;
    /**
     * Built from the same values, in the same order, as the exec arguments, so it equals the ping
     * process's ps command line: this is the text KillExecutor matches and that KeepAliveMgr hands
     * to PsExecutor.
     */
    String command;

    public PingExecutor(String dst) {
        this.dst = dst;
    }

    public PingExecutor(String dst, int interval, double timeout, String intf) {
        this.dst = dst;
        this.interval = interval;
        this.timeout = timeout;
        this.intf = intf;
    }

    public PingExecutor(PingPolicy policy) {
        this.dst = policy.getDstIp();
        this.interval = policy.getPingInterval();
        this.timeout = policy.getTimeout();
        this.intf = policy.getIntf();
    }

    public boolean execute() throws IOException, InterruptedException {
        // Creates the record list if absent; an existing list is kept, so restarts append to it.
        PingRecords.init(dst);

        available = true;

        command = "ping -l 1 -i " + interval + " -W " + timeout + " " + dst;
        int a = 999;
        int b = 999;
        // Only a dotted IPv4 destination gets a host route: any old route is deleted, then one is
        // re-added via intf when intf is non-blank; the exit code of a step that did not run stays
        // 999.
        if( dst.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") ) {
            Process p1 = Runtime.getRuntime().exec(new String[]{"route", "del", "-host", dst});
            p1.waitFor();
            a = p1.exitValue();
            if( intf != null && !intf.trim().equals("") ){
                Process p2 = Runtime.getRuntime().exec(new String[]{"route", "add", "-host", dst, "gw", intf});
                p2.waitFor();
                b = p2.exitValue();
            }
            System.out.println("route result  " + a + "," + b);
        }
        if( keepAlive )
            KeepAliveMgr.keepAlive(this);
        System.out.println("ping start : " + command);
        // -l 1 preloads one packet, -i sets the seconds between probes and -W sets the reply wait.
        p = Runtime.getRuntime().exec(new String[]{"ping", "-l", "1", "-i", String.valueOf(interval), "-W", String.valueOf(timeout), dst});
        startInputReader(p.getInputStream());
        startErrReader(p.getErrorStream());


        Thread t = new Thread(){
            public void run() {
                try {
                    p.waitFor();
                    System.out.println("ping end : " + command);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stops both reader loops once ping exits.
                available = false;
            }
        };
        t.setDaemon(true);
        t.start();

        return true;
    }

    /**
     * The stored time is the reply delay in ms, or a negative code: -1 nothing read this tick, -2
     * unreachable, -3 unknown host, -4 unrecognized line, -5 (PingExecutorV2 only) missing device
     * or interface.
     */
    public synchronized void record(long now, double time){
        PingRecords.append(dst, new PingRec(++seq, now, time));
    }
    public synchronized void exception(String s){
        PingRecords.exception(dst, s);
        System.out.println("exception  " + s);
    }

    public void shutdown() {
        // keepAlive is cleared before the process dies so that dead() cannot restart it; the kill
        // then removes any ping whose ps line still matches command.
        available = false;
        keepAlive = false;
        KeepAliveMgr.removeKeepAlive(this);
        try{
            p.destroy();
        }catch (Exception e){}
        try {
            System.out.println("kill " + KillExecutor.execute(command));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void startInputReader(final InputStream is) {
        Thread t = new Thread() {
            public void run() {
                try {
                    // A half-second head start lets ping print its header before the first read.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                long begin = System.currentTimeMillis();
                long now;
                byte[] bs = new byte[4096];
                boolean pingBegun = false;
                int i = 0;
                while (available && is == p.getInputStream()) {
                    now = System.currentTimeMillis();
                    try {
                        String s = "";
                        // Reads only what is already buffered, at most 4096 bytes, so a tick never
                        // blocks; one chunk may hold several lines or part of one.
                        if (is.available() != 0) {
                            int len = is.read(bs);
                            s = (new String(bs, 0, len)).trim();
                            for (String line : s.split("\n")) {
                                if(line.trim().matches("PING.*of data\\.")){
                                    pingBegun = true;
                                    System.out.println("ping begin!");
                                }else if(line.toLowerCase().indexOf("Unreachable".toLowerCase())!=-1){
                                    record( now, -2);
                                }else if(line.toLowerCase().indexOf("unknown host".toLowerCase())!=-1){
                                    record( now, -3);
                                }else if(line.toLowerCase().matches(".*time=(.*) ms")){
                                    //.*表示任意字符  (.*)捕获耗时
                                    double time = Double.valueOf(line.replaceAll(".*time=(.*) ms", "$1").trim());
                                    // The delay is the text between time= and " ms"; a line ending
                                    // in time=38.1 ms gives 38.1.
                                    record( now, time);
                                }else{
                                    record( now, -4 );
                                    exception("unknow line :" + line);
                                }
                            }
                        }
                        // An empty tick counts as loss once the header has been seen, or, if it
                        // never was, from the fifth tick on (i > 3).
                        if( s.equals("") ){
                            // -1表示丢包
                            if(pingBegun || i > 3)
                                record(now, -1);
                            if(i==3)
                                System.out.println("ping begin-2!");
                        }
                        i++;
                        // Wakeups are anchored to begin, so slow reads do not drift the schedule:
                        // with interval 3, tick i sleeps until begin + 3000·i ms. If the thread is
                        // already late, the negative sleep throws and the catch moves straight to
                        // the next tick.
                        long sleepTime = ((interval * 1000L) * (i) + begin - now);
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
    public void startErrReader(final InputStream is){
        Thread t = new Thread(){
            public void run() {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                while(available && is == p.getErrorStream()){
                    try{
                        String s = "";
                        // Polled every 3 seconds, and each buffered chunk is passed to exception()
                        // as one message.
                        if( is.available() !=0  ){
                            byte[] bs = new byte[4096];
                            int len = is.read( bs );
                            s = (new String( bs, 0, len )).trim();
                            exception("unknow line2 :" + s);
                        }
                        Thread.sleep(3000);
                    }catch (Exception e){
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }


    /**
     * Compares only interval and timeout; the destination and intf are not checked.
     */
    public boolean matchPolicy(PingPolicy policy) {
        if( policy.getPingInterval() != this.interval ){
            return false;
        }
        if( policy.getTimeout() != this.timeout ){
            return false;
        }
        return true;
    }


    public static void main(String[] args) throws IOException, InterruptedException {
        String ip = "10.1.1.102";
        if(args.length==1){
            ip = args[0];
        }
        PingExecutor exe = new  PingExecutor(ip);
        exe.execute();
        System.out.println("-------sleep begin -------");
        Thread.sleep(1000*61);
        System.out.println("-------sleep end -------");
        exe.shutdown();
        Thread.sleep(2000);
        System.out.println("----------------");
        PingRecords.print();
    }

    @Override
    public void dead() {
        // Restarts through execute(), which re-registers with KeepAliveMgr, unless shutdown() ran
        // first.
        if(keepAlive){
            try {
                execute();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String command() {
        return command;
    }
}
