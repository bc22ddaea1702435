/*
 * Starts one external server process for the whole test JVM and blocks until its port accepts
 * connections. The method is synchronized, and it skips the launch when the child is still alive
 * or something already listens on the port.
 */
package com.belribex.lolicam;

import java.io.File;
import java.net.Socket;

/** Starts the server stand-in (stubs/server) once for the test JVM, on the port of the app's base-URL setting. */
public final class ServerStandIn {
    public static final int PORT = 8765;
    private static Process process;

    public static synchronized void ensureRunning() throws Exception {
        if ((process != null && process.isAlive()) || isOpen()) {
            return;
        }
        File java = new File(System.getProperty("java.home"), "bin/java");
        process = new ProcessBuilder(java.getPath(), "-Djava.awt.headless=true", "stubs/server/Server.java", String.valueOf(PORT))
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 300 times at 100 ms, about 30 seconds, and returns without error even if the
        // port never opens.
        for (int i = 0; i < 300 && !isOpen(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isOpen() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
