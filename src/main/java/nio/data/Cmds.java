package nio.data;

/**
 * Integer command codes carried in requests and responses. Requests use the 10 to 71 range, and
 * responses use small values, values one above their request such as 61 and 62, or the 101 to 105
 * range for failures.
 */
public class Cmds {
    //message to server
    public static final int ClientShutdownReq = 10;
    
    public static final int PingReportReq = 30;
    public static final int MtrReportReq = 31;
    public static final int GyrgReportReq = 32;
    
    public static final int UpdatePingPolicyReq = 60;
    public static final int GetMtrReq = 61;

    public static final int RealTimePingReq = 71;
    
    //message to client
    public static final int NullRsp = 1;
    public static final int OKRsp = 2;
    
    public static final int GetMtrRsp = 62;

    public static final int RealTimePingRsp = 72;
    
    public static final int ServerDecryptFailRsp = 101;
    /**
     * Produced locally by the client when a reply cannot be decrypted.
     */
    public static final int ClientDecryptFailRsp = 103;
    public static final int ServerInnerExceptionRsp = 105;
}
