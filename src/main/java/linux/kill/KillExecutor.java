/*
 * Kills with SIGKILL every process whose whole command line, as ps shows it, equals the given
 * text, and returns the exit status of the pipeline, which is that of xargs.
 */
package linux.kill;

import java.io.IOException;

public class KillExecutor {
    public static int execute(String command) throws IOException, InterruptedException {
        // The text reaches sh as $1, a separate argument, and awk through the environment, so it is
        // compared as plain text instead of the shell parsing it.
        Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","ps -eo pid=,args= | C=\"$1\" awk '{p=$1; sub(/^ *[0-9]+ /, \"\"); if ($0 == ENVIRON[\"C\"]) print p}' | xargs kill -9", "sh", command});
        p.waitFor();
        return p.exitValue();
    }
    public static void main(String[] args) {
        System.out.println("64 bytes from 123.125.114.144: icmp_seq=2 ttl=50 time=38.1 ms".matches(".*time=(.*) ms"));
        System.out.println("64 bytes from 123.125.114.144: icmp_seq=2 ttl=50 time=38.1 ms".replaceAll(".*time=(.*) ms", "$1"));
    }
}
