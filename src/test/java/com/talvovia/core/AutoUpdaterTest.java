/*
 * Checks the launcher's self-update end to end. The launcher's compiled classes are packed into a
 * jar, AutoUpdater is loaded from that jar in its own class loader, and checkAndUpdate is called
 * by reflection with a callback that records each message's type. The setup publishes one newer
 * launcher jar. The two ordered tests expect that jar to replace the running one, and then, after
 * the published file is rewritten, expect an error and the running jar left as it was.
 */
package com.talvovia.core;

import com.google.gson.JsonParser;
import com.talvovia.StandIns;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The updater runs from a copy of the launcher's classes in a jar, as it does when started. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoUpdaterTest {
    /**
     * The published jar's path is kept because test 2 rewrites this same file in place, so it must
     * run after test 1.
     */
    private static Path published;

    @BeforeAll
    static void server() throws IOException {
        Path data = StandIns.data();
        // The file name carries version 9.1.0, which is above LauncherConfig.LAUNCHER_VERSION.
        published = StandIns.jar(data.resolve("launcher/TalvoVia-9.1.0.jar"), "new launcher");
        StandIns.start(data);
    }

    @Test
    @Order(1)
    void aNewerLauncherReplacesTheRunningJar(@TempDir Path dir) throws Exception {
        Path running = runningJar(dir);
        // Exactly two callback types are expected, in order: an "info" message and then "ok".
        assertEquals(List.of("info", "ok"), update(running));
        assertArrayEquals(Files.readAllBytes(published), Files.readAllBytes(running));
    }

    @Test
    @Order(2)
    void aJarWhoseHashDoesNotMatchIsRefused(@TempDir Path dir) throws Exception {
        // StandIns.jar with different text gives different bytes and so a different hash for the
        // same file the feed points at.
        StandIns.jar(published, "tampered after the feed was published");
        Path running = runningJar(dir);
        byte[] before = Files.readAllBytes(running);
        assertEquals(List.of("info", "err"), update(running));
        // On refusal the running jar must keep its earlier bytes.
        assertArrayEquals(before, Files.readAllBytes(running));
    }

    /**
     * The loader's parent is the platform loader, not the test's loader, so AutoUpdater and
     * everything it uses come from the running jar and Gson's jar only. Each of the two types is
     * awaited for up to 20 s. On a timeout poll yields null, and List.of then throws, which fails
     * the test.
     */
    private static List<String> update(Path running) throws Exception {
        BlockingQueue<String> types = new LinkedBlockingQueue<>();
        // Gson's jar or folder is found through the code source of one of its classes.
        URL gson = JsonParser.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {running.toUri().toURL(), gson},
                ClassLoader.getPlatformClassLoader())) {
            BiConsumer<String, String> callback = (message, type) -> types.add(type);
            loader.loadClass(AutoUpdater.class.getName()).getMethod("checkAndUpdate", BiConsumer.class)
                    .invoke(null, callback);
            return List.of(types.poll(20, TimeUnit.SECONDS), types.poll(20, TimeUnit.SECONDS));
        }
    }

    /**
     * Builds a jar from every regular file under the folder AutoUpdater was compiled into.
     */
    private static Path runningJar(Path dir) throws Exception {
        Path classes = Path.of(AutoUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = dir.resolve("talvovia-launcher.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names need '/' separators, and relativize gives '\' on Windows.
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(f));
            }
        }
        return jar;
    }
}
