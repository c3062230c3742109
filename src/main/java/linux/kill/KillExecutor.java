/*
 * Kills with SIGKILL every process whose ps -edf line contains the given text, and returns the
 * exit status of the pipeline, which is that of xargs.
 */
package linux.kill;

import java.io.IOException;

public class KillExecutor {
    public static int execute(String command) throws IOException, InterruptedException {
        // The text reaches sh as $1, a separate argument, so grep matches it literally instead of
        // the shell parsing it.
        Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","ps -edf | grep \"$1\" |grep -v 'grep' |awk  '{print $2}' | xargs kill -9", "sh", command});
        p.waitFor();
        return p.exitValue();
    }
    public static void main(String[] args) {
        System.out.println("64 bytes from 123.125.114.144: icmp_seq=2 ttl=50 time=38.1 ms".matches(".*time=(.*) ms"));
        System.out.println("64 bytes from 123.125.114.144: icmp_seq=2 ttl=50 time=38.1 ms".replaceAll(".*time=(.*) ms", "$1"));
    }
}
