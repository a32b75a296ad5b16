/*
 * Checks that, with the default primary address, ModUpdater's version fetch opens only TLS
 * tunnels. A loopback listener is set as both the HTTP and the HTTPS proxy. It reads each
 * request's first line and closes the socket, so the fetch gets no answer and returns null. Every
 * recorded line must then be a CONNECT to port 443.
 */
package com.talvovia.core;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pack's own server at its default address. Nothing is sent to it: a listener on 127.0.0.1,
 * set as the proxy, records the first line of each request and answers nothing.
 */
class PrimaryServerTransportTest {
    @Test
    void defaultPrimaryServerIsAskedOnlyOverTls() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 picks any free port, with a backlog of 8, bound to loopback only.
        try (ServerSocket listener = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            Thread accepting = new Thread(() -> {
                while (true) {
                    try (Socket socket = listener.accept()) {
                        seen.add(new BufferedReader(new InputStreamReader(socket.getInputStream(),
                                StandardCharsets.ISO_8859_1)).readLine());
                    } catch (IOException e) {
                        // accept fails once the try block closes the listener, which ends the
                        // thread.
                        return;
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive.
            accepting.setDaemon(true);
            accepting.start();
            for (String scheme : List.of("http", "https")) {
                // These are JVM-wide properties and stay set after this test.
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(listener.getLocalPort()));
            }
            assertNull(ModUpdater.fetchAvailableVersionsOrNull("Официальный"));
        }
        assertFalse(seen.isEmpty());
        // A plain HTTP request through a proxy would start with its method and full URL, not
        // CONNECT, so any such line fails here.
        for (String line : seen) assertTrue(line.startsWith("CONNECT 203.0.113.10:443 "), line);
    }
}
