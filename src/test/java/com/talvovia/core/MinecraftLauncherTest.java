/*
 * Drives MinecraftLauncher through whole launches against the local StubServer, using
 * StandIns.JAVA21 as the game's Java. The setup serves mod version 1.0.0 with one valid jar, and
 * version "broken" with a file that is not a jar. The ordered tests cover a normal launch, a
 * failing mod, a Java that is not 21, a cancel while the game files download, and launches after
 * the server is stopped. The last test must run last because the server cannot be restarted.
 */
package com.talvovia.core;

import com.talvovia.StandIns;
import com.talvovia.util.JavaFinder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static com.talvovia.StandIns.JAVA21;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MinecraftLauncherTest {
    private static final String GAME = LauncherConfig.MINECRAFT_VERSION;

    @BeforeAll
    static void server() throws IOException {
        // Settings written during launches go to a temporary home.
        StandIns.isolateHome();
        Path data = StandIns.data();
        StandIns.jar(data.resolve("mods/1.0.0/sodium-1.0.jar"), "sodium");
        // Plain text under a .jar name, for test 2's failing mod.
        StandIns.write(data.resolve("mods/broken/broken-mod.jar"), "this is not a jar");
        StandIns.start(data);
    }

    /** The launch button's own calls: mods synced, game installed, started, its log kept. */
    @Test
    @Order(1)
    void launchSyncsModsInstallsTheGameAndRunsItToExitCodeZero(@TempDir Path dir) throws Exception {
        // The mods folder already holds a jar that version 1.0.0 does not list, so sync is
        // expected to move it to disabled-mods.
        StandIns.jar(dir.resolve("mods/unlisted-2.0.jar"), "old");
        List<String> events = new ArrayList<>();
        // The second argument is memory in GB: 2 shows up in the game log as 2 × 1024 = 2048 MB.
        MinecraftLauncher l = new MinecraftLauncher(dir.toString(), 2, "Официальный", JAVA21.toString());
        l.setModVersion("1.0.0");
        l.setOnGameStarted(() -> events.add("started"));
        l.setOnGameExited(() -> events.add("exited"));
        // launch returns only after the game process has ended, since both callbacks have already
        // fired when the assertions run.
        l.launch("Player_1");

        assertEquals(List.of("started", "exited"), events);
        assertEquals(0, l.getLastGameExitCode());
        // A zero exit code comes with an empty exit message.
        assertEquals("", l.getLastGameExitMessage());
        assertTrue(Files.isRegularFile(dir.resolve("mods/sodium-1.0.jar")));
        assertTrue(Files.isRegularFile(dir.resolve("disabled-mods/unlisted-2.0.jar")));
        assertTrue(Files.isRegularFile(dir.resolve("versions/" + GAME + "/" + GAME + ".jar")));
        // The game log holds the launch arguments and the game's own output, so it is checked for
        // the user name, the Fabric version id, the asset index and the loaded mod.
        String log = Files.readString(dir.resolve("launcher_game.log"));
        assertTrue(log.contains("--username Player_1"), log);
        assertTrue(log.contains("--version fabric-loader-" + LauncherConfig.FABRIC_LOADER_VERSION + "-" + GAME), log);
        assertTrue(log.contains("--assetIndex " + GAME), log);
        assertTrue(log.contains("max memory: 2048 MB"), log);
        assertTrue(log.contains("loaded mod sodium-1.0.jar"), log);
    }

    @Test
    @Order(2)
    void aModThatBreaksTheGameGivesItsReason(@TempDir Path dir) throws Exception {
        MinecraftLauncher l = new MinecraftLauncher(dir.toString(), 1, "Официальный", JAVA21.toString());
        l.setModVersion("broken");
        l.launch("Player_1");
        assertTrue(l.getLastGameExitCode() != 0);
        // A non-zero exit must carry the reason taken from the game's output.
        assertTrue(l.getLastGameExitMessage().contains("Invalid mod jar broken-mod.jar"), l.getLastGameExitMessage());
    }

    @Test
    @Order(3)
    void noJava21MeansNoGame(@TempDir Path dir) throws Exception {
        // This is the JVM running the tests, which the test expects not to be a Java 21.
        Path java17 = Path.of(System.getProperty("java.home"), "bin", "java");
        MinecraftLauncher chosen = new MinecraftLauncher(dir.toString(), 1, "Официальный", java17.toString());
        chosen.setModVersion("1.0.0");
        IOException e = assertThrows(IOException.class, () -> chosen.launch("Player_1"));
        assertTrue(e.getMessage().contains("Java 21"), e.getMessage());
        // No game log means the launch was refused before any game process started.
        assertFalse(Files.exists(dir.resolve("launcher_game.log")));

        // The automatic half runs only when JavaFinder finds no Java 21 on this machine. Otherwise
        // the assumption aborts the rest of the test without failing it.
        assumeTrue(JavaFinder.findRequiredJava() == null, "this machine has a Java 21");
        // An empty Java path makes the launcher search for a Java by itself.
        MinecraftLauncher automatic = new MinecraftLauncher(dir.toString(), 1, "Официальный", "");
        automatic.setModVersion("1.0.0");
        e = assertThrows(IOException.class, () -> automatic.launch("Player_1"));
        assertTrue(e.getMessage().contains("Java 21"), e.getMessage());
        assertFalse(Files.exists(dir.resolve("launcher_game.log")));
    }

    @Test
    @Order(4)
    void cancelDuringTheGameFilesStopsWithNoPartialFile(@TempDir Path dir) throws Exception {
        MinecraftLauncher l = new MinecraftLauncher(dir.toString(), 1, "Официальный", JAVA21.toString());
        l.setModVersion("1.0.0");
        l.setProgressCallback((message, pct) -> {
            // Cancel is requested from inside the progress callback as soon as the game-file stage
            // reports.
            if (message.startsWith("Файлы игры")) l.requestCancel();
        });
        assertThrows(ModUpdater.CancelledException.class, () -> l.launch("Player_1"));
        try (Stream<Path> files = Files.walk(dir)) {
            // Every file under the game folder is checked, so no unfinished download may remain
            // anywhere.
            assertTrue(files.noneMatch(f -> f.toString().endsWith(".part")));
        }
        assertFalse(Files.exists(dir.resolve("launcher_game.log")));
    }

    /** Runs last: it stops the stand-in server. */
    @Test
    @Order(5)
    void withNoNetworkTheInstalledFilesAreLaunched(@TempDir Path dir, @TempDir Path fresh) throws Exception {
        // "Авто" mode with a live server installs mods and game files into dir.
        MinecraftLauncher online = new MinecraftLauncher(dir.toString(), 1, "Авто", JAVA21.toString());
        online.setModVersion("1.0.0");
        online.launch("Player_1");
        StandIns.stop();
        // The old log is deleted so the next check reads only the offline launch's output.
        Files.delete(dir.resolve("launcher_game.log"));

        MinecraftLauncher offline = new MinecraftLauncher(dir.toString(), 1, "Авто", JAVA21.toString());
        offline.setModVersion("1.0.0");
        offline.launch("Player_1");
        assertEquals(0, offline.getLastGameExitCode());
        assertTrue(Files.readString(dir.resolve("launcher_game.log")).contains("loaded mod sodium-1.0.jar"));

        // A folder that was never filled cannot launch offline, and the error asks the user to
        // connect to the internet.
        MinecraftLauncher neverInstalled = new MinecraftLauncher(fresh.toString(), 1, "Авто", JAVA21.toString());
        IOException e = assertThrows(IOException.class, () -> neverInstalled.launch("Player_1"));
        assertTrue(e.getMessage().contains("Подключитесь к интернету"), e.getMessage());
    }
}
