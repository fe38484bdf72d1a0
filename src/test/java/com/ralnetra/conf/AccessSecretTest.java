package com.ralnetra.conf;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import standin.Daemon;

/**
 * The handshake with the IPC access secret: the example program, in its own
 * JVM (the library reads the secret once per JVM), connects to a stand-in
 * that asks for the secret, with the right secret and with a wrong one.
 */
public class AccessSecretTest {

    private static String run(int port, Path secret) throws Exception {
        // This runs the java binary of the current JVM with the test's class path, so the example
        // class is found.
        ProcessBuilder pb = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "example.MaapiExample");
        pb.environment().put("RALNETRA_PORT", Integer.toString(port));
        // Points the library at this run's secret file.
        pb.environment().put("CONFD_IPC_ACCESS_FILE", secret.toString());
        // Stderr is merged into stdout, so the rejection message is found wherever it is printed.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // The output is read to its end before waitFor, so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The first line is the exit code and the rest is the program's output.
        return p.waitFor() + "\n" + out;
    }

    @Test
    public void connectsWithTheRightSecretOnly() throws Exception {
        Path secret = Files.createTempFile("secret", "");
        Path wrong = Files.createTempFile("wrong", "");
        Files.writeString(secret, "s3cret\n");
        Files.writeString(wrong, "guess\n");
        Daemon d = Daemon.start(0, secret.toString());
        try {
            String ok = run(d.port(), secret);
            assertTrue(ok, ok.startsWith("0\n") && ok.contains("ip = 10.0.0.7"));
            String refused = run(d.port(), wrong);
            // Any exit code other than 0 counts as refused.
            assertNotEquals(refused, "0", refused.split("\n")[0]);
            assertTrue(refused, refused.contains("Access Rejected"));
        } finally {
            d.stop();
            Files.delete(secret);
            Files.delete(wrong);
        }
    }
}
