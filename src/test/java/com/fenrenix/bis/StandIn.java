package com.fenrenix.bis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Starts the stand-in BIS server of stubs/ for the tests, on a free port, over a data folder of
 * the tests' own, and keeps the lines it prints.
 */
final class StandIn {

    static final String SITE = "test";
    static final String USER = "tester";
    static final String PASSWORD = "secret123";

    final Path data;
    final int port;
    final List<String> output = new ArrayList<>();

    private static StandIn plain;

    /**
     * With no arguments the server uses plain sockets; a keystore path and its password switch it
     * to TLS.
     */
    StandIn(String... keystoreAndPassword) throws IOException {
        data = Files.createTempDirectory("bis-data");
        // One user, in the server's users file.
        Files.write(data.resolve("users.properties"), (USER + "=" + PASSWORD + "\n").getBytes("ISO-8859-1"));
        Files.createDirectory(data.resolve(SITE));
        List<String> command = new ArrayList<>();
        // Runs the server source with this JVM's own java launcher.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("stubs/BISServer.java");
        // Port 0 lets the server pick a free port and report it in its first line.
        command.add("0");
        command.add(data.toString());
        for (String argument : keystoreAndPassword) {
            command.add(argument);
        }
        // stderr is merged so that one reader drains everything the server prints.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "ISO-8859-1"));
        String line = reader.readLine();
        // The first line must be "listening on PORT"; anything else means start-up failed.
        if (line == null || !line.startsWith("listening on ")) {
            throw new IOException("the stand-in did not start: " + line);
        }
        port = Integer.parseInt(line.substring("listening on ".length()));
        // Reading continually keeps the server from blocking on a full pipe; lines are added under
        // the lock.
        Thread drain = new Thread(() -> {
            try {
                for (String next; (next = reader.readLine()) != null; ) {
                    synchronized (output) {
                        output.add(next);
                    }
                }
            } catch (IOException ignored) {
                // the server stopped
            }
        });
        // Daemon, so it never keeps the test JVM alive.
        drain.setDaemon(true);
        drain.start();
    }

    /** The plain-socket stand-in shared by the tests of one run. */
    static synchronized StandIn plain() throws IOException {
        // One server per run, shared by all test classes, so its output keeps growing across
        // tests.
        if (plain == null) {
            plain = new StandIn();
        }
        return plain;
    }

    /** The settings of a factory that connects to this stand-in as the test user. */
    Map<Integer, Object> settings() {
        Map<Integer, Object> settings = new HashMap<>();
        settings.put(BISResourceAdapter.BIS_SERVER_NAME, "127.0.0.1");
        settings.put(BISResourceAdapter.BIS_PORT_NUMBER, Integer.toString(port));
        settings.put(BISResourceAdapter.BIS_SITE, SITE);
        settings.put(BISResourceAdapter.BIS_USER_NAME, USER);
        settings.put(BISResourceAdapter.BIS_PASSWORD, PASSWORD);
        return settings;
    }

    BISConnectionFactory factory() throws BISException {
        return BISResourceAdapter.createConnectionFactory(settings());
    }

    void write(String fileName, byte[] content) throws IOException {
        // Files go into the site folder the tests log on to.
        Files.write(data.resolve(SITE).resolve(fileName), content);
    }

    /** The lines printed so far, waiting a little for the ones still under way. */
    List<String> output(int atLeast) throws InterruptedException {
        // Waits at most 50 × 20 ms, about one second, then returns whatever has arrived, possibly
        // fewer lines.
        for (int tries = 0; tries < 50; tries++) {
            synchronized (output) {
                if (output.size() >= atLeast) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        synchronized (output) {
            // A copy, so the caller can read it without holding the lock.
            return new ArrayList<>(output);
        }
    }

    /** A client message as the library words it. */
    static String text(String code) {
        // Tests compare against the library's own wording of each code.
        return ResourceBundle.getBundle("com.fenrenix.bis.ClientMessages").getString(code);
    }
}
