package com.talvovia;

import com.talvovia.core.LauncherConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Test helper: the stand-in server of stubs/ as the tests' remote, jars and data for it. */
public final class StandIns {
    public static final Path JAVA21 = Path.of("stubs", "java21", "bin", "java").toAbsolutePath();
    private static Process server;

    private StandIns() {
    }

    /** Keeps the settings file and legacy files out of the user's home. */
    public static Path isolateHome() throws IOException {
        Path home = Files.createTempDirectory("talvovia-home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** Starts StubServer over data and points every talvovia.* address at it. */
    public static String start(Path data) throws IOException {
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StubServer.java", data.toString(), "stubs")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroyForcibly));
        String base = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (base == null) throw new IOException("stand-in server did not start");
        System.setProperty("talvovia.modsUrl", base + "/mods/");
        System.setProperty("talvovia.githubApiUrl", base + "/github/api");
        System.setProperty("talvovia.githubRawUrl", base + "/github/raw/");
        System.setProperty("talvovia.updateUrl", base + "/launcher/version.json");
        System.setProperty("talvovia.manifestUrl", base + "/game/version_manifest.json");
        System.setProperty("talvovia.assetsUrl", base + "/game/objects");
        System.setProperty("talvovia.fabricMetaUrl", base + "/fabric");
        return base;
    }

    /** Stops the server: its port is closed from now on, as with no network. */
    public static void stop() throws InterruptedException {
        server.destroyForcibly().waitFor();
    }

    /** A data folder with the game's files (one asset) for the stand-in server. */
    public static Path data() throws IOException {
        Path data = Files.createTempDirectory("talvovia-data");
        write(data.resolve("game/" + LauncherConfig.MINECRAFT_VERSION + "/assets/minecraft/lang/en_us.json"), "{}");
        return data;
    }

    /** Writes a valid jar whose one entry holds text, so different texts give different hashes. */
    public static Path jar(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new JarEntry("mod.txt"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }
}
