/*
 * Sends one serialized request per call over a fresh MINA connection and blocks until the session
 * closes, returning the decrypted reply or null. The request data is DES-encrypted with the shared
 * password when the session opens; the reply data is decrypted when it arrives. The handler stores
 * the reply in the instance field rsp, which send reads after the close future completes.
 */
package nio.client;

import java.net.InetSocketAddress;

import nio.Config;
import nio.DES;
import nio.data.Cmds;
import nio.data.TcpReq;
import nio.data.TcpRsp;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MyTcpClient {
    private String ip;
    private int port;
    private String tcpPwd;
    /**
     * Written by the I/O handler thread and read by the calling thread once the session has
     * closed.
     */
    private TcpRsp rsp=null;

    public MyTcpClient(String ip, int port, String tcpPwd) {
        super();
        this.ip = ip;
        this.port = port;
        this.tcpPwd = tcpPwd;
    }
    
    public static MyTcpClient defaultClient() {
        return new MyTcpClient(Config.getTcpServerIp(), Config.getTcpServerPort(), Config.getTcpPwd());
    }
    
    public TcpRsp send(TcpReq req) throws Exception {
        // A retry count of 1 means a single attempt.
        return send(req,1);
    }
    
    /**
     * retry is the total number of attempts: with 3, an empty result triggers up to two further
     * recursive calls, each building its own connector.
     */
    public TcpRsp send(TcpReq req, int retry) throws Exception {
        NioSocketConnector connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(3000);
        
        ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory(MyTcpClient.class.getClassLoader());
        // Only classes matching these patterns are deserialized from incoming messages.
        codec.accept("nio.data.*", "java.lang.*");
        connector.getFilterChain().addLast("codec",new ProtocolCodecFilter(codec));
        
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                if(message instanceof TcpRsp) {
                    // A message that is not a TcpRsp leaves rsp unchanged but still closes the
                    // session.
                    rsp=(TcpRsp)message;
                    
                    try {
                        rsp.setData(DES.easyDecrypt(rsp.getData(), tcpPwd));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A decryption failure is reported to the caller as a local
                        // ClientDecryptFailRsp with null data instead of an exception.
                        rsp=new TcpRsp(Cmds.ClientDecryptFailRsp, null);
                    }
                }
                // Closing here releases the caller waiting on the close future.
                session.closeNow();
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                // Closes so a transport error does not leave the caller waiting.
                session.closeNow();
            }

            @Override
            public void sessionOpened(IoSession session) {
                try {
                    TcpReq reqCopy=new TcpReq(req);
                    // Encryption is applied to reqCopy, so setData is never called on the caller's
                    // req and a retry encrypts from the same input.
                    reqCopy.setData(DES.easyEncrypt(reqCopy.getData(), tcpPwd));
                    
                    System.out.println("send req : "+reqCopy.getCmd()+" "+reqCopy.getData());
                    session.write(reqCopy);
                } catch(Exception e) {
                    session.closeNow();
                }
            }
        });

        ConnectFuture future = null;
        try {
            future = connector.connect(new InetSocketAddress(ip, port));
            future.awaitUninterruptibly();
            IoSession session = future.getSession();
            // Blocks until the handler closes the session after a reply, an error or a failed
            // write.
            session.getCloseFuture().awaitUninterruptibly();
            if(rsp==null && retry>1) {
                retry--;
                return send(req, retry);
            }
            return rsp;
        } catch(Exception e) {
            throw e;
        }
        finally {
            try {
                if (future!= null) {
                    // Every call disposes its own connector here, releasing its resources whether
                    // the attempt succeeded or threw.
                    future.cancel();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            try {
                if(connector != null) {
                    connector.dispose();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Each of the ten threads builds its own client, so no two threads share an rsp field;
        // thread j sends command j with data "aa".
        for(int i=0;i<10;i++) {
            final int j=i;
            new Thread() {
                public void run() {
                    try {
                        TcpRsp rsp=MyTcpClient.defaultClient().send(new TcpReq(j, "aa"));
                        if(rsp!=null) {
                            System.out.println(System.currentTimeMillis()+"   "+rsp.getCmd()+"  "+rsp.getData());
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                };
            }.start();
        }
    }
}
