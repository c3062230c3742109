/*
 * Stand-in for the monitoring server, which is not part of this project. It is built on the
 * project's own MyTcpServer and MyTcpClient and runs with the agent's jar on the class path:
 *
 *   java -cp target/agent.jar stubs/MonitorServer.java serve PORT PWD
 *       prints each request's command and decrypted data and answers 2 (OKRsp)
 *   java -cp target/agent.jar stubs/MonitorServer.java send HOST PORT PWD CMD [DATA]
 *       sends one command and prints the reply's command and decrypted data
 */
import nio.client.MyTcpClient;
import nio.data.Cmds;
import nio.data.TcpReq;
import nio.data.TcpRsp;
import nio.server.MyTcpServer;
import nio.server.ServiceHandler;

public class MonitorServer {
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("serve")) {
            int port = Integer.parseInt(args[1]);
            String pwd = args[2];
            new MyTcpServer(new ServiceHandler() {
                public TcpRsp deal(String srcIp, TcpReq req) {
                    System.out.println("request " + req.getCmd() + " " + req.getData());
                    return new TcpRsp(Cmds.OKRsp, null);
                }
                public String getPwd(String srcIp) {
                    return pwd;
                }
                public int port() {
                    return port;
                }
            }).start();
            System.out.println("serving on " + port);
        } else if ((args.length == 5 || args.length == 6) && args[0].equals("send")) {
            MyTcpClient client = new MyTcpClient(args[1], Integer.parseInt(args[2]), args[3]);
            TcpRsp rsp = client.send(new TcpReq(Integer.parseInt(args[4]), args.length == 6 ? args[5] : null));
            System.out.println(rsp == null ? "no reply" : "reply " + rsp.getCmd() + " " + rsp.getData());
        } else {
            System.err.println("usage: serve PORT PWD | send HOST PORT PWD CMD [DATA]");
            System.exit(2);
        }
    }
}
