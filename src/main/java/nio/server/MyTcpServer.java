/*
 * Runs a MINA TCP server whose codec exchanges Java-serialized objects. Each TcpReq has its data
 * decrypted with the password the ServiceHandler gives for the sender's IP, then goes to the
 * handler's deal, and the reply's data is encrypted with that same password. Every session is
 * closed after one request is answered. start must run before shutdown because start creates the
 * acceptor.
 */
package nio.server;

import java.io.IOException;
import java.net.InetSocketAddress;

import nio.Config;
import nio.DES;
import nio.data.Cmds;
import nio.data.TcpReq;
import nio.data.TcpRsp;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationDecoder;
import org.apache.mina.filter.codec.serialization.ObjectSerializationEncoder;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MyTcpServer {
	
	private ServiceHandler handler;
	
	private IoAcceptor acceptor;
	
	public MyTcpServer(ServiceHandler handler) {
		this.handler = handler;
	}
	
	public void start() throws IOException {
		acceptor = new NioSocketAcceptor();
		ObjectSerializationDecoder decoder = new ObjectSerializationDecoder();
		// Deserialization accepts only class names matching these patterns, so request objects
		// must live in nio.data or java.lang.
		decoder.accept("nio.data.*", "java.lang.*");
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ObjectSerializationEncoder(), decoder));
		acceptor.setHandler(new IoHandlerAdapter() {
			public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
				// With the 10-second both-idle time set below, the fourth idle event closes the
				// session, after roughly 40 seconds of silence.
				if (session.getIdleCount(status) > 3) session.closeNow();
			}
			public void messageReceived(IoSession session, Object message) throws Exception {
				// Messages of any other type are ignored and the session stays open.
				if (message instanceof TcpReq) {
					TcpReq req = (TcpReq) message;
					
					String srcIp;
					try {
						srcIp = ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
						System.out.println(System.currentTimeMillis() + "    " + Thread.currentThread().getId() + "   "
								+ " server receive : " + req.getCmd() + "  ,  " + req.getData());
						//decrypt
						req.setData(DES.easyDecrypt(req.getData(), handler.getPwd(srcIp)));
					} catch (Exception e) {
						// A getPwd failure, such as an IP with no password, also lands here, so
						// the client gets a decrypt-fail response.
						e.printStackTrace();
						session.write(new TcpRsp(Cmds.ServerDecryptFailRsp, null));
						session.closeOnFlush();
						return;
					}
					//deal
					try {
						TcpRsp rsp = handler.deal(srcIp, req);
						// A null reply still produces a NullRsp, so the client is not left
						// waiting.
						if (rsp != null) {
							//encrypt
							rsp.setData(DES.easyEncrypt(rsp.getData(), handler.getPwd(srcIp)));
							session.write(rsp);
						} else {
							session.write(new TcpRsp(Cmds.NullRsp, null));
						}
					} catch (Exception e) {
						e.printStackTrace();
						session.write(new TcpRsp(Cmds.ServerInnerExceptionRsp, null));
						session.closeOnFlush();
						return;
					}
					
					// closeOnFlush lets the queued response reach the client before the connection
					// closes.
					session.closeOnFlush();
				}
			}
			public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
				try {
					session.closeNow();
				} catch (Exception e) {}
			}
		});
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
		acceptor.bind(new InetSocketAddress(handler.port()));
	}
	public void shutdown() {
		try {
			acceptor.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void main(String[] args) throws IOException {
		// Demo handler that answers every request with OKRsp and fixed data; getPwd throws for any
		// address but 127.0.0.1.
		new MyTcpServer(new ServiceHandler() {
			public TcpRsp deal(String srcIp, TcpReq req) {
				return new TcpRsp(Cmds.OKRsp, "zz1");
			}
			public String getPwd(String srcIp) {
				if (srcIp.equals("127.0.0.1"))
					return Config.getTcpPwd();
				throw new RuntimeException("no pwd!");
			}
			public int port() {
				return 9123;
			}
		}).start();
	}

}
