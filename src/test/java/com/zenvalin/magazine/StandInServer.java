package com.zenvalin.magazine;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/server/run.sh) once for the test JVM when nothing answers on
 * its port, and stops it when the JVM ends.
 */
public final class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final String BASE = "http://" + HOST + ":" + PORT + "/";
    private static Process process;

    private StandInServer() {
    }

    /**
     * Synchronized so that concurrent callers launch at most one process. A server already
     * listening, for example one started by hand, is reused, and no shutdown hook is added for it,
     * so this JVM never stops it.
     */
    public static synchronized void ensureRunning() {
        if (isUp()) {
            return;
        }
        try {
            File root = new File(System.getProperty("user.dir"));
            process = new ProcessBuilder("bash", "stubs/server/run.sh")
                    .directory(root).redirectErrorStream(true)
                    .redirectOutput(new File(root, "target/stand-in-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Polls every 200 ms for up to 120 s. It gives up early once the script's process has
        // exited, since the port can then no longer open from it.
        long end = System.currentTimeMillis() + 120_000;
        while (!isUp()) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IllegalStateException("stand-in server did not start, see target/stand-in-server.log");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reloads the server's data and clears what earlier tests left there. */
    public static void reset() {
        request("POST", "debug/reset");
    }

    /** A read-back endpoint of the server (debug/...), as text. */
    public static String get(String path) {
        return request("GET", path);
    }

    private static String request(String method, String path) {
        try {
            // getInputStream throws for a status of 400 or above, and that becomes an
            // IllegalStateException, so a server error fails the test instead of being read as a
            // body.
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            // A connection accepted within 300 ms counts as up. No HTTP request is sent, so this
            // says nothing about whether the server has finished loading.
            socket.connect(new InetSocketAddress(HOST, PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
