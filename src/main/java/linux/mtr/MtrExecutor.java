/*
 * Runs mtr in report mode for 10 cycles against a host and writes its stdout to a file, returning
 * mtr's exit status, or -1 when no mtr binary exists.
 */
package linux.mtr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MtrExecutor {
    public static int execute(String ip, String storePath) throws IOException, InterruptedException {
        System.out.println("/usr/sbin/mtr -r -c 10 "+ ip + " >" + storePath);
        String s = "/usr/sbin/mtr";
        File f = new File(s);
        // Prefers /usr/sbin/mtr and falls back to /usr/bin/mtr; -1 is returned only when neither
        // exists.
        if(!f.exists()){
            s = "/usr/bin/mtr";
        }
        f = new File(s);
        if(!f.exists()){
            System.out.println("mtr command not found");
            return -1;
        }
        // No shell is involved; the output file is created or truncated, and its parent directory
        // must already exist, which main ensures with mkdirs.
        Process p = new ProcessBuilder(s, "-r", "-c", "10", ip).redirectOutput(new File(storePath)).start();
        p.waitFor();
        return p.exitValue();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String time = new SimpleDateFormat("HHmmss").format(new Date());
        String ip = "www.baidu.com";
        try {
            // Builds /var/mtr/<host>/<yyyyMMdd>/, and the report inside it is named <HHmmss>_aa.
            new File("/var/mtr/" + ip + "/" + date + "/").mkdirs();
        }catch (Exception e){}
        int z = execute(ip, "/var/mtr/" + ip + "/" + date + "/" + time + "_"+"aa");
        System.out.println(z);
    }

}
