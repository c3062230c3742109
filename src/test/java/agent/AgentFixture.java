/*
 * Construct the fixture first; that starts its server. Then call properties or startAgent, and
 * only then send, count or await. Each request the server gets goes into received, and it answers
 * with whatever command reply holds at that moment. Test threads read received through count and
 * await, while server threads add to it; both sides lock the list.
 */
package agent;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import nio.client.MyTcpClient;
import nio.data.TcpReq;
import nio.data.TcpRsp;
import nio.server.MyTcpServer;
import nio.server.ServiceHandler;

/**
 * A monitoring server made of the project's own MyTcpServer that keeps every request it gets, and
 * the agent's settings pointed at it.
 */
class AgentFixture {
    static final String PWD = "CHANGEME";

    /**
     * The OS picks the port and the socket releases it at once; the server and the agent bind it
     * later.
     */
    final int serverPort = freePort();
    final int agentPort = freePort();
    final List<TcpReq> received = new ArrayList<>();
    /**
     * Read by server threads on each request, so it is volatile; tests set 1 to withhold the usual
     * answer 2.
     */
    volatile int reply = 2;

    AgentFixture() throws IOException {
        new MyTcpServer(new ServiceHandler() {
            public TcpRsp deal(String srcIp, TcpReq req) {
                synchronized (received) {
                    received.add(req);
                }
                return new TcpRsp(reply, null);
            }
            public String getPwd(String srcIp) {
                return PWD;
            }
            public int port() {
                return serverPort;
            }
        }).start();
    }

    /**
     * Port 0 makes the OS choose an unused port, and try-with-resources closes the socket before
     * the number is returned.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    Path properties() throws IOException {
        Path file = Files.createTempFile("agent", ".properties");
        // One key per line; LifecycleTest shows that leaving out ListenPort makes the agent fail
        // to start.
        Files.writeString(file, "TcpPwd=" + PWD + "\nServerIp=127.0.0.1\nServerPort=" + serverPort
                + "\nListenPort=" + agentPort + "\n");
        return file;
    }

    /** Starts the agent in this JVM, as its main does. */
    AgentFixture startAgent() throws IOException {
        AgentMain.main(new String[]{properties().toString()});
        return this;
    }

    TcpRsp send(int cmd, String data) throws Exception {
        // Talks to the agent's listening port, not the fixture's server, using the shared
        // password.
        return new MyTcpClient("127.0.0.1", agentPort, PWD).send(new TcpReq(cmd, data));
    }

    int count() {
        synchronized (received) {
            return received.size();
        }
    }

    /** Waits for a request from index `from` on with this command whose data passes the test. */
    TcpReq await(int cmd, int from, Predicate<String> test, long timeoutMs) throws InterruptedException {
        // Checks every 200 ms until the deadline, holding the lock while scanning. Passing from =
        // count() taken before an action makes it ignore requests already seen. The predicate may
        // get null data, and the timeout surfaces as a JUnit failure.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (int i = from; i < received.size(); i++) {
                    TcpReq r = received.get(i);
                    if (r.getCmd() == cmd && test.test(r.getData()))
                        return r;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no request " + cmd + " within " + timeoutMs + " ms");
    }
}
