/*
 * Runs the agent as a separate JVM, using the running JVM's java binary and class path, to check
 * how it starts and stops. One test gives it a config without a listen port and expects exit code
 * 255 and the config-failure message. The other points it at a fixture server and sends it a
 * terminate signal once it answers. It then expects exit code 0 within 30 seconds and a command-10
 * request with null data at the server.
 */
package agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The agent as its own process. */
class LifecycleTest {

    static ProcessBuilder agent(Path properties) {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Stderr is merged into stdout, so the message check sees both streams.
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "agent.AgentMain",
                properties.toString()).redirectErrorStream(true);
    }

    @Test
    void missingKeyEndsWithLoadConfigFail() throws Exception {
        Path properties = Files.createTempFile("agent", ".properties");
        // No ListenPort line, so loading the config must fail.
        Files.writeString(properties, "TcpPwd=CHANGEME\nServerIp=127.0.0.1\nServerPort=9123\n");
        Process p = agent(properties).start();
        // readAllBytes returns only when the process closes its output, that is, when it ends.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertTrue(out.contains("load config Fail"), out);
    }

    @Test
    void termSendsShutdownNoticeAndExits() throws Exception {
        AgentFixture server = new AgentFixture();
        Process p = agent(server.properties()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Up to 50 tries at 200 ms; an unknown command answered with 1 shows the agent is
        // listening.
        for (int i = 0; i < 50; i++) {
            try {
                if (server.send(5, null).getCmd() == 1)
                    break;
            } catch (Exception notYet) {
            }
            Thread.sleep(200);
        }
        Thread.sleep(1000);
        // destroy asks for normal termination, which lets the agent send its notice before
        // exiting.
        p.destroy();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // The notice is command 10 with null data, searched from the first request on.
        server.await(10, 0, data -> data == null, 1000);
    }
}
