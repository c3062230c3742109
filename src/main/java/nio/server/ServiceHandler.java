/*
 * Callback that supplies request handling, per-IP encryption passwords and the listening port.
 */
package nio.server;

import nio.data.TcpReq;
import nio.data.TcpRsp;

public interface ServiceHandler {
	
	TcpRsp deal(String srcIp, TcpReq req) throws Exception;
	
	String getPwd(String srcIp);
	
	int port();

}
