/*
 * Covers ModUpdater's version list and sync against the local server, which serves versions 1.2.0
 * and 1.10.0 both under mods/ and under github/. The github/ side adds a _shared folder, and an
 * include.json for 1.10.0. The source is picked by server mode: "Официальный" or "Запасной". The
 * last test stops the server and checks sync from what earlier syncs left on disk.
 */
package com.talvovia.core;

import com.talvovia.StandIns;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModUpdaterTest {
    @BeforeAll
    static void server() throws IOException {
        StandIns.isolateHome();
        Path data = StandIns.data();
        StandIns.jar(data.resolve("mods/1.2.0/alpha-1.0.jar"), "alpha");
        StandIns.jar(data.resolve("mods/1.10.0/beta-1.0.jar"), "beta");
        StandIns.jar(data.resolve("github/1.10.0/beta-1.0.jar"), "beta");
        // The pattern matches lib-2.jar but not other-1.jar in _shared.
        StandIns.write(data.resolve("github/1.10.0/include.json"), "{\"include\": [\"_shared/lib-*.jar\"]}");
        StandIns.jar(data.resolve("github/_shared/lib-2.jar"), "lib");
        StandIns.jar(data.resolve("github/_shared/other-1.jar"), "other");
        StandIns.jar(data.resolve("github/1.2.0/alpha-1.0.jar"), "alpha");
        StandIns.start(data);
    }

    @Test
    @Order(1)
    void versionListComesFromTheSourceThatTheServerModeNames() {
        // Versions are newest first by number: 1.10.0 precedes 1.2.0, though as plain strings
        // sorted descending 1.2.0 would come first.
        assertEquals(List.of("1.10.0", "1.2.0"), ModUpdater.fetchAvailableVersionsOrNull("Официальный"));
        // GitHub's folders, newest first, without the shared "_" folders.
        assertEquals(List.of("1.10.0", "1.2.0"), ModUpdater.fetchAvailableVersionsOrNull("Запасной"));
    }

    @Test
    @Order(2)
    void fallbackServerAppliesTheIncludeRules(@TempDir Path dir) throws Exception {
        // No progress callback is given.
        ModUpdater updater = new ModUpdater(dir.toString(), null);
        updater.setServerMode("Запасной");
        updater.setModVersion("1.10.0");
        updater.checkAndUpdate(true);
        assertTrue(Files.isRegularFile(dir.resolve("mods/beta-1.0.jar")));
        assertTrue(Files.isRegularFile(dir.resolve("mods/lib-2.jar")));
        assertFalse(Files.exists(dir.resolve("mods/other-1.jar")));
        // Only the synced version counts as local.
        assertEquals(List.of("1.10.0"), ModUpdater.localVersions(dir.toString()));
    }

    /** Runs last: it stops the stand-in server. */
    @Test
    @Order(3)
    void offlineTheSavedSnapshotIsRestored(@TempDir Path dir) throws Exception {
        sync(dir, "1.2.0");
        sync(dir, "1.10.0");
        // Syncing 1.10.0 moves 1.2.0's alpha jar out of mods.
        assertTrue(Files.isRegularFile(dir.resolve("disabled-mods/alpha-1.0.jar")));
        StandIns.stop();

        // With the port closed, "Авто" gets no version list, and null is returned rather than an
        // exception.
        assertNull(ModUpdater.fetchAvailableVersionsOrNull("Авто"));
        // Offline, the earlier 1.2.0 state comes back: alpha returns to mods and beta moves to
        // disabled-mods.
        sync(dir, "1.2.0");
        assertTrue(Files.isRegularFile(dir.resolve("mods/alpha-1.0.jar")));
        assertTrue(Files.isRegularFile(dir.resolve("disabled-mods/beta-1.0.jar")));

        // A version never synced here cannot be restored offline, and the message says it was not
        // downloaded.
        IOException e = assertThrows(IOException.class, () -> sync(dir, "2.0.0"));
        assertTrue(e.getMessage().contains("не скачана"), e.getMessage());
    }

    /**
     * One full sync of a version from the "Официальный" source into dir.
     */
    private static void sync(Path dir, String version) throws Exception {
        ModUpdater updater = new ModUpdater(dir.toString(), null);
        updater.setServerMode("Официальный");
        updater.setModVersion(version);
        updater.checkAndUpdate(true);
    }
}
