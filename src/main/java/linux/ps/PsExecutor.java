/*
 * Checks for a running process by piping the full command line of every process into grep as a
 * fixed-string whole-line match, and returns grep's exit status. A small main prints the result of
 * a regex that pulls the round-trip time out of a ping reply line.
 */
package linux.ps;

import java.io.IOException;

public class PsExecutor {
    public static int execute(String command) throws IOException, InterruptedException {
        // keep the argument inside the single-quoted grep pattern, matched as a whole command line
        String quoted = String.valueOf(command).replace("'", "'\\''");
        // -F treats the pattern as literal text and -x requires the entire line to match, so 0
        // means some process has exactly this command line and 1 means none does.
        String[] str = new String[] {"/bin/sh", "-c", "ps -eo args= | grep -Fx -- '" + quoted + "'"};
        Process p = Runtime.getRuntime().exec(str);
        // exitValue throws if the process has not finished, so waiting first is required.
        p.waitFor();
        return p.exitValue();
    }
    
    public static void main(String[] str) {
        // Prints true, then 38.1: the greedy prefix consumes up to "time=" and group 1 captures
        // what precedes " ms".
        System.out.println("64 bytes from 203.0.113.144: icmp_seq=2 ttl=50 time=38.1 ms".matches(".*time=(.*) ms"));
        System.out.println("64 bytes from 203.0.113.144: icmp_seq=2 ttl=50 time=38.1 ms".replaceAll(".*time=(.*) ms", "$1"));
    }
}
