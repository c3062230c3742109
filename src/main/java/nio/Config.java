/*
 * Holds the TCP connection settings as static mutable state that is read when default clients are
 * built.
 */
package nio;

public class Config {
    private static String tcpServerIp="localhost";
    private static int tcpServerPort=9123;
    private static String tcpPwd="CHANGEME";
    
    /**
     * True only when host and password are non-null and non-empty and the port is not -1; the port
     * is not range-checked otherwise.
     */
    public static boolean check() {
        return tcpServerIp!=null && tcpServerPort!=-1 && tcpPwd!=null && !tcpServerIp.equals("") && !tcpPwd.equals("");
    }
    
    public static String getTcpServerIp() {
        return tcpServerIp;
    }
    public static int getTcpServerPort() {
        return tcpServerPort;
    }
    public static String getTcpPwd() {
        return tcpPwd;
    }
    /**
     * Setters affect only clients created afterwards, since each client copies the values at
     * construction.
     */
    public static void setTcpServerIp(String tcpServerIp) {
        Config.tcpServerIp = tcpServerIp;
    }
    public static void setTcpServerPort(int tcpServerPort) {
        Config.tcpServerPort = tcpServerPort;
    }
    public static void setTcpPwd(String tcpPwd) {
        Config.tcpPwd = tcpPwd;
    }
}
