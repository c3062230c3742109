package agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import data.MtrReport;
import data.PingReport;
import linux.ping.PingRec;
import linux.ping.PingRecords;
import nio.data.TcpReq;
import nio.data.TcpRsp;
import nio.lib.JsonHelper;

/** What the agent's own threads report to the server, from real pings of the loopback. */
class ReportsTest {
    /**
     * Thresholds of 1000, 2000 and 3000 ms keep loopback replies, far below 1000 ms, in green.
     */
    static final String LOCALHOST = "{\"dstIp\":\"localhost\",\"pingInterval\":1,\"timeout\":1,"
            + "\"green\":1000,\"yellow\":2000,\"red\":3000}";
    /** mtrWhenTimesAvg 0: once there is an average, any sample runs mtr. */
    static final String LOOPBACK = "{\"dstIp\":\"127.0.0.1\",\"pingInterval\":1,\"timeout\":1,"
            + "\"mtrInterval\":300,\"mtrWhenTimesAvg\":0,\"green\":1000,\"yellow\":2000,\"red\":3000}";
    static final String BOTH = "[" + LOCALHOST + "," + LOOPBACK + "]";

    static AgentFixture agent;

    @BeforeAll
    static void start() throws Exception {
        agent = new AgentFixture().startAgent();
        // 2 means the agent accepted the policy list.
        assertEquals(2, agent.send(60, BOTH).getCmd());
    }

    @AfterAll
    static void stop() {
        PingExecutorMgr.shutdown();
    }

    @Test
    void colourIsResentUntilAcknowledgedAndAfterNewPolicy() throws Exception {
        // Answering 1 instead of 2 leaves each colour report unacknowledged.
        agent.reply = 1;
        int from = agent.count();
        agent.send(60, BOTH);
        agent.await(32, from, data -> data.contains("{\"dst\":\"localhost\",\"color\":\"green\"}"), 20000);
        // While reply is 1, another localhost colour report must follow the first.
        agent.await(32, agent.count(), data -> data.contains("\"localhost\""), 15000);
        agent.reply = 2;
        // After switching back to 2, at least one more report still has to arrive.
        agent.await(32, agent.count(), data -> data.contains("\"localhost\""), 15000);

        from = agent.count();
        // A fresh policy list must bring a colour report again, even after an acknowledgement.
        agent.send(60, BOTH);
        agent.await(32, from, data -> data.contains("\"localhost\""), 15000);
    }

    @Test
    void summaryCoversTheMinuteThatEnded() throws Exception {
        // Up to 150 s, because the first summary only comes after a minute boundary passes.
        TcpReq req = agent.await(30, 0, data -> data.contains("\"localhost\""), 150000);
        List<PingReport> reports = JsonHelper.getOM().readValue(req.getData(), new TypeReference<List<PingReport>>(){});
        PingReport report = reports.stream().filter(r -> r.getDst().equals("localhost")).findFirst().get();
        // The report's time is a whole minute in epoch milliseconds.
        assertEquals(0, report.getNow() % 60000);

        // The window is (now − 60000, now]. For now = 120000, samples at 60001 through 120000
        // count, and one at exactly 60000 does not.
        List<PingRec> window = new ArrayList<>();
        ArrayList<PingRec> records = PingRecords.getRecords("localhost");
        // The agent appends to this list while the test reads it, so the scan holds the list's
        // lock.
        synchronized (records) {
            for (PingRec r : records)
                if (r.getNow() > report.getNow() - 60000 && r.getNow() <= report.getNow())
                    window.add(r);
        }
        // Negative times mark lost pings; only non-negative ones enter sum, average, max and min.
        List<Double> answered = window.stream().map(PingRec::getTime).filter(t -> t >= 0).toList();
        double sum = answered.stream().mapToDouble(t -> t).sum();
        assertEquals(window.size(), report.getCount());
        assertEquals(answered.size(), report.getNoMiss());
        assertEquals(window.size() - answered.size(), report.getMiss());
        // Sum and average may differ by up to 0.0006, while max and min must match exactly.
        assertEquals(sum, report.getSum(), 0.0006);
        assertEquals(sum / answered.size(), report.getAvg(), 0.0006);
        assertEquals(answered.stream().mapToDouble(t -> t).max().getAsDouble(), report.getMax());
        assertEquals(answered.stream().mapToDouble(t -> t).min().getAsDouble(), report.getMin());
    }

    @Test
    void mtrTraceIsStoredReportedAndServed() throws Exception {
        // Up to 200 s for the first trace of 127.0.0.1.
        TcpReq req = agent.await(31, 0, data -> data.contains("\"127.0.0.1\""), 200000);
        MtrReport report = JsonHelper.getOM().readValue(req.getData(), MtrReport.class);
        // The path must be /var/mtr/<dst>/<8 digits>/<6 digits>_<number>, with the dots in the
        // address kept as they are.
        assertTrue(report.getStorePath().matches("/var/mtr/127\\.0\\.0\\.1/\\d{8}/\\d{6}_-?[0-9.]+"), report.getStorePath());

        // The reported path fed back through command 61 must return the file's exact contents.
        TcpRsp rsp = agent.send(61, report.getStorePath());
        assertEquals(62, rsp.getCmd());
        assertEquals(Files.readString(Path.of(report.getStorePath())), rsp.getData());
        assertTrue(rsp.getData().contains("HOST:"), rsp.getData());
    }

    /** The ping child of this JVM that runs with these arguments. */
    static Optional<ProcessHandle> ping(String interval) {
        // The list must match exactly and in order, so the extra ping started by the test, also a
        // child of this JVM, stays unmatched: its arguments end with -c 20.
        List<String> args = List.of("-l", "1", "-i", interval, "-W", "1.0", "localhost");
        return ProcessHandle.current().children().filter(p -> p.isAlive()
                && p.info().command().orElse("").endsWith("/ping")
                && List.of(p.info().arguments().orElse(new String[0])).equals(args)).findFirst();
    }

    /**
     * The condition is checked before each 200 ms sleep, so one that already holds returns at
     * once; a timeout fails the test.
     */
    static void awaitTrue(BooleanSupplier test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!test.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "not within " + timeoutMs + " ms");
            Thread.sleep(200);
        }
    }

    /**
     * Times of samples strictly after the given moment, read under the list's lock.
     */
    static List<Double> timesAfter(ArrayList<PingRec> records, long time) {
        synchronized (records) {
            return records.stream().filter(r -> r.getNow() > time).map(PingRec::getTime).toList();
        }
    }

    @Test
    void pingIsKeptAliveAndFollowsPolicy() throws Exception {
        // Another ping on this machine whose command line starts with the agent's.
        Process other = new ProcessBuilder("ping", "-l", "1", "-i", "15", "-W", "1.0", "localhost", "-c", "20").start();
        // Interval 15 gives long gaps, so after the kill one late sample from the old reader can
        // be told apart from the new ping's reply.
        agent.send(60, "[" + LOCALHOST.replace("\"pingInterval\":1", "\"pingInterval\":15") + "," + LOOPBACK + "]");
        awaitTrue(() -> ping("15").isPresent(), 5000);
        ProcessHandle first = ping("15").get();
        ArrayList<PingRec> records = PingRecords.getRecords("localhost");
        long tick = System.currentTimeMillis();
        // Waits for a sample after this moment, so the reader is running before the ping is
        // killed.
        awaitTrue(() -> !timesAfter(records, tick).isEmpty(), 5000);
        first.destroyForcibly();
        long killed = System.currentTimeMillis();

        // The agent must start a new ping with a different pid within 25 s.
        awaitTrue(() -> ping("15").filter(p -> p.pid() != first.pid()).isPresent(), 25000);
        // Past the old reader's next tick: only the new ping's first reply is recorded.
        Thread.sleep(Math.max(0, killed + 16500 - System.currentTimeMillis()));
        List<Double> times = timesAfter(records, killed);
        // Exactly one sample after the kill, and it was answered, so the killed ping left no lost
        // sample.
        assertTrue(times.size() == 1 && times.get(0) >= 0, times.toString());
        // The restarted ping keeps appending to the same list object, which is not replaced.
        assertSame(records, PingRecords.getRecords("localhost"));

        agent.send(60, "[" + LOCALHOST.replace("\"pingInterval\":1", "\"pingInterval\":2") + "," + LOOPBACK + "]");
        // Interval 2 replaces the interval-15 ping, and no interval-15 process of the agent
        // remains.
        awaitTrue(() -> ping("2").isPresent() && ping("15").isEmpty(), 5000);
        // The agent's restart and stop must not have touched the other ping.
        assertTrue(other.isAlive());
        other.destroy();

        agent.send(60, "[" + LOOPBACK + "]");
        // Dropping localhost from the policies stops its ping.
        awaitTrue(() -> ping("2").isEmpty(), 5000);

        // Restores both policies for the tests that run after this one.
        agent.send(60, BOTH);
    }
}
