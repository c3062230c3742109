/*
 * Replaces only PingExecutor's stdout reader, which works in two phases. It first polls every 3 ms
 * until ping's header line appears or a short deadline passes. It then reads once per interval, at
 * ticks offset from that moment, and records lines as the parent does, adding a -5 code for a
 * missing device or interface.
 */
package linux.ping;

import data.PingPolicy;

import java.io.InputStream;

public class PingExecutorV2 extends PingExecutor{

    public PingExecutorV2(PingPolicy policy){
        super(policy);
    }


    public void startInputReader(final InputStream is) {
        Thread t = new Thread() {
            public void run() {
                long begin = System.currentTimeMillis();
                long now;
                byte[] bs = new byte[4096];
                boolean pingBegun = false;
                // Lines read with the header, such as a fast first reply, are left for the first tick.
                String rest = "";
                int i = 0;
                while (available && is == p.getInputStream() && ! pingBegun ) {
                        try {
                            String s = "";
                            if (is.available() != 0) {
                                int len = is.read(bs);
                                s = (new String(bs, 0, len)).trim();
                                for (String line : s.split("\n")) {
                                    if(line.trim().matches("PING.*of data\\.")){
                                        pingBegun = true;
                                        System.out.println("ping begin!");
                                    }else if(pingBegun){
                                        rest += line + "\n";
                                    }
                                }
                            }
                            // The deadline is interval*3 + 300 ms, so with interval 3 it falls 309
                            // ms after the thread starts.
                            if(System.currentTimeMillis()-begin > interval*3L + 300L){
                                System.out.println("ping begin-2!");
                                pingBegun = true;
                            }
                            Thread.sleep(3);
                        } catch (Exception e) {
                        }
                }

                // Ticks fall at begin + interval·1000·i ms, where begin is now plus
                // min(interval·1000 − 200, timeout·1000 + 200). With interval 3 and timeout 1 the
                // offset is min(2800, 1200) = 1200, so reads fall 1200 ms, 4200 ms, 7200 ms and so
                // on after this point, each after a probe's reply wait.
                begin = System.currentTimeMillis() + (long) Math.min(interval * 1000L - 200L, timeout * 1000.0 + 200.0);
                try {
                    Thread.sleep(Math.max(0, begin - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                }
                while (available && is == p.getInputStream()) {
                    now = System.currentTimeMillis();

                    try {
                        String s = "";
                        if (is.available() != 0 || !rest.equals("")) {
                            int len = is.available() != 0 ? is.read(bs) : 0;
                            s = (rest + new String(bs, 0, len)).trim();
                            rest = "";
                            for (String line : s.split("\n")) {
                                if(line.toLowerCase().indexOf("Unreachable".toLowerCase())!=-1){
                                    record( now, -2);
                                }else if(line.toLowerCase().indexOf("unknown host".toLowerCase())!=-1){
                                    record( now, -3);
                                }else if(line.toLowerCase().indexOf("No such device".toLowerCase())!=-1 || line.toLowerCase().indexOf("unknown iface".toLowerCase())!=-1 ){
                                    record( now, -5);
                                }else if(line.toLowerCase().matches(".*time=(.*) ms")){
                                    //.*表示任意字符  (.*)捕获耗时
                                    double time = Double.valueOf(line.replaceAll(".*time=(.*) ms", "$1").trim());
                                    record( now, time);
                                }else{
                                    record( now, -4 );
                                    exception("unknow line :" + line);
                                }
                            }
                        }
                        // Unlike the parent, every empty tick counts as loss, including the first.
                        if( s.equals("") ){
                            // -1表示丢包
                            record(now, -1);
                        }
                        i++;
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

}
