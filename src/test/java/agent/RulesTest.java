/*
 * Calls private parts of the agent through reflection, with hand-made samples. GyrgMgr.getColor
 * maps one delay to a colour under a policy's thresholds. For the summary, the window end eTime is
 * set, two destinations' records are filled, and PingReportMgr.mergeAndSend runs once. It must
 * send both summaries to a fixture server set in Config, store the edges average, and move eTime
 * on by one minute. The default locale is switched so that number formatting with a comma would
 * show in the JSON.
 */
package agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import data.PingPolicy;
import data.PingReport;
import linux.ping.PingRec;
import linux.ping.PingRecords;
import nio.Config;
import nio.data.TcpReq;
import nio.lib.JsonHelper;

/** The rules under the colour report and the summary, with samples no real ping of the loopback gives. */
class RulesTest {

    @Test
    void colourBoundaries() throws Exception {
        // getColor is static, so invoke is given null for the target.
        Method getColor = GyrgMgr.class.getDeclaredMethod("getColor", PingRec.class, PingPolicy.class);
        getColor.setAccessible(true);
        PingPolicy policy = new PingPolicy("localhost");
        policy.setGreen(50);
        policy.setYellow(100);
        policy.setRed(200);
        // 0 is green; 50, equal to green, and 100, equal to yellow, are orange; 200, equal to red,
        // is red; 200.5 above red and −1 for a lost ping are gray.
        double[] times = {0, 50, 100, 200, 200.5, -1};
        String[] colours = {"green", "orange", "orange", "red", "gray", "gray"};
        for (int i = 0; i < times.length; i++)
            assertEquals(colours[i], getColor.invoke(null, new PingRec(i, 0, times[i]), policy), "time " + times[i]);
    }

    @Test
    void summaryWindowEdgesAndAllLost() throws Exception {
        // The fixture server receives the summary, once Config points the agent's sender at it.
        AgentFixture server = new AgentFixture();
        Config.setTcpServerIp("127.0.0.1");
        Config.setTcpServerPort(server.serverPort);
        // 1,800,000,000,000 is a whole minute (30,000,000 × 60,000), like a real window end.
        long end = 1_800_000_000_000L;
        Field eTime = PingReportMgr.class.getDeclaredField("eTime");
        eTime.setAccessible(true);
        eTime.setLong(null, end);

        PingRecords.init("edges");
        // For edges, end − 60000 and end + 1 fall outside the window. That leaves 10, −1 and 30:
        // count 3, miss 1, noMiss 2, sum 40, average 20, max 30, min 10.
        long[] nows = {end - 60000, end - 59999, end - 1000, end, end + 1};
        double[] times = {5, 10, -1, 30, 99};
        for (int i = 0; i < nows.length; i++)
            PingRecords.append("edges", new PingRec(i, nows[i], times[i]));
        PingRecords.init("lost");
        // Both −1 and −2 count as lost, and the sample at end + 1 falls outside. With nothing
        // answered, the average and max become −1 and the min stays 999999.
        PingRecords.append("lost", new PingRec(0, end - 2000, -1));
        PingRecords.append("lost", new PingRec(1, end - 1000, -2));
        PingRecords.append("lost", new PingRec(2, end + 1, -1));

        Locale.setDefault(Locale.GERMANY); // a comma as the decimal sign
        Method mergeAndSend = PingReportMgr.class.getDeclaredMethod("mergeAndSend");
        mergeAndSend.setAccessible(true);
        // Runs one merge by hand instead of waiting for the minute to pass.
        mergeAndSend.invoke(null);

        // The first command-30 request at this fixture is the summary just sent.
        TcpReq req = server.await(30, 0, data -> true, 5000);
        List<PingReport> reports = JsonHelper.getOM().readValue(req.getData(), new TypeReference<List<PingReport>>(){});
        assertEquals(2, reports.size());
        for (PingReport r : reports) {
            assertEquals(end, r.getNow());
            if (r.getDst().equals("edges")) {
                assertEquals(List.of(3, 1, 2), List.of(r.getCount(), r.getMiss(), r.getNoMiss()));
                assertEquals(List.of(40.0, 20.0, 30.0, 10.0), List.of(r.getSum(), r.getAvg(), r.getMax(), r.getMin()));
            } else {
                assertEquals(List.of(2, 2, 0), List.of(r.getCount(), r.getMiss(), r.getNoMiss()));
                assertEquals(List.of(-1.0, -1.0, 999999.0), List.of(r.getAvg(), r.getMax(), r.getMin()));
            }
        }
        // After the merge, edges has a stored average of 20, and lost, with no answered sample,
        // has none.
        assertEquals(20.0, PingReportMgr.getAvg("edges"));
        assertNull(PingReportMgr.getAvg("lost"));
        // The window end moved forward by exactly one minute.
        assertEquals(end + 60000, eTime.getLong(null));
    }
}
