package agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nio.client.MyTcpClient;
import nio.custom.RealTimePingRsp;
import nio.data.TcpReq;
import nio.data.TcpRsp;
import nio.lib.JsonHelper;

/**
 * Each test sends commands straight to one agent that is started before all the tests and whose
 * ping executors are stopped after them. The tests check the reply command for each case: 60 sets
 * policies and answers 2; 71 asks for real-time samples and answers 72; 61 reads a stored mtr
 * report and answers 62, or 105 when refused. An unknown command answers 1, and a wrong password
 * answers 101. Policies set in one test stay active for the rest, since the agent is shared.
 */
class CommandsTest {
    static AgentFixture agent;

    @BeforeAll
    static void start() throws Exception {
        agent = new AgentFixture().startAgent();
    }

    @AfterAll
    static void stop() {
        // Stops the ping work the agent started, so it does not outlive the tests.
        PingExecutorMgr.shutdown();
    }

    static RealTimePingRsp realTime(String request) throws Exception {
        // Every real-time request must get 72 back, whose data is a JSON RealTimePingRsp.
        TcpRsp rsp = agent.send(71, request);
        assertEquals(72, rsp.getCmd());
        return JsonHelper.getOM().readValue(rsp.getData(), RealTimePingRsp.class);
    }

    @Test
    void policyStartsPingWhoseSamplesRealTimePingReturns() throws Exception {
        TcpRsp rsp = agent.send(60, "[{\"dstIp\":\"localhost\",\"pingInterval\":1,\"timeout\":1,"
                + "\"green\":50,\"yellow\":100,\"red\":200}]");
        assertEquals(2, rsp.getCmd());

        RealTimePingRsp samples = realTime("{\"dst\":\"localhost\"}");
        // Polls up to 40 times at 500 ms, about 20 seconds, until one sample has a non-negative
        // time, which marks an answered ping.
        for (int i = 0; i < 40 && !samples.getTime().stream().anyMatch(t -> t >= 0); i++) {
            Thread.sleep(500);
            samples = realTime("{\"dst\":\"localhost\"}");
        }
        assertTrue(samples.getTime().stream().anyMatch(t -> t >= 0), "a ping reply: " + samples.getTime());
        // now and time are parallel lists, one entry per sample.
        assertEquals(samples.getNow().size(), samples.getTime().size());

        // The last timestamp becomes the start time; every sample returned for it must be strictly
        // newer.
        long newest = samples.getNow().get(samples.getNow().size() - 1);
        RealTimePingRsp since = realTime("{\"dst\":\"localhost\",\"startTime\":" + newest + "}");
        assertTrue(since.getNow().stream().allMatch(now -> now > newest), "only newer than startTime");

        // An unknown destination gives empty lists, not an error command.
        RealTimePingRsp unknown = realTime("{\"dst\":\"nowhere.invalid\"}");
        assertTrue(unknown.getNow().isEmpty() && unknown.getTime().isEmpty());
    }

    @Test
    void mtrReportIsServedOnlyFromItsStore() throws Exception {
        // Needs write access to /var/mtr, because only files under it are served.
        Path dir = Files.createDirectories(Path.of("/var/mtr/commands-test"));
        Path file = Files.writeString(dir.resolve("report"), "HOST: test\n");
        try {
            TcpRsp rsp = agent.send(61, file.toString());
            assertEquals(62, rsp.getCmd());
            assertEquals("HOST: test\n", rsp.getData());
            // A path that climbs out of /var/mtr with .. is refused with 105, and so is a file
            // that does not exist under it.
            assertEquals(105, agent.send(61, "/var/mtr/../etc/passwd").getCmd());
            assertEquals(105, agent.send(61, dir.resolve("missing").toString()).getCmd());
        } finally {
            Files.delete(file);
            // The file goes first, because Files.delete fails on a directory that is not empty.
            Files.delete(dir);
        }
    }

    @Test
    void unknownCommandAnswersNull() throws Exception {
        assertEquals(1, agent.send(5, "x").getCmd());
    }

    @Test
    void wrongPasswordAnswersDecryptFail() throws Exception {
        // The agent cannot decrypt a request sealed with another password and answers 101.
        TcpRsp rsp = new MyTcpClient("127.0.0.1", agent.agentPort, "WRONG").send(new TcpReq(71, "{\"dst\":\"localhost\"}"));
        assertEquals(101, rsp.getCmd());
    }
}
