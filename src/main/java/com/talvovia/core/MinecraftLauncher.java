/*
 * Prepares a game directory and runs the Fabric client as a child process, blocking until it
 * exits. launch first synchronises mods through ModUpdater. When NetworkStatus reports online, it
 * installs and verifies the version JSON, client, libraries, assets and Fabric profile; offline,
 * it requires both JSON files to exist already. It then picks a Java 21 executable, builds the
 * classpath and arguments from both JSON files and waits in runGame. A cancel raised by
 * requestCancel is seen through a volatile flag, checked between files and inside each download,
 * and surfaces as ModUpdater.CancelledException. The exit code and last error line are stored
 * before onGameExited runs, so that callback can read them.
 */
package com.talvovia.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvovia.util.FileDownloader;
import com.talvovia.util.I18n;
import com.talvovia.util.JavaFinder;
import com.talvovia.util.NetworkStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * Запуск игры: синхронизация модов, установка Minecraft с загрузчиком Fabric (или установленные
 * файлы без сети), поиск Java 21 и процесс игры с журналом launcher_game.log.
 */
public class MinecraftLauncher {

    private static final Logger LOG = Logger.getLogger(MinecraftLauncher.class.getName());
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final String FABRIC_MAVEN = "https://maven.fabricmc.net/";

    private final String gameDir;
    private final int ramGb;
    private final String serverMode;
    private final String javaPath;
    /**
     * Forwarded to each new ModUpdater in launch; it stays at ModUpdater.DEFAULT_VERSION until
     * setModVersion is called.
     */
    private String modVersion = ModUpdater.DEFAULT_VERSION;
    /**
     * No-op defaults let progress and the game callbacks be called without null checks. The
     * setters fall back to these when given null.
     */
    private BiConsumer<String, Double> progressCallback = (s, p) -> {};
    private Runnable onGameStarted = () -> {};
    private Runnable onGameExited = () -> {};

    /**
     * Volatile so a flag set by requestCancel on another thread is seen both by checkCancel and by
     * the download loop polling it through fetch's supplier.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Updater of the current launch, kept so requestCancel can forward the cancel into mod
     * synchronisation. It is never cleared after launch returns.
     */
    private volatile ModUpdater activeUpdater = null;
    /**
     * Written by runGame after the process ends; 0 until a game has exited.
     */
    private volatile int lastGameExitCode = 0;
    /**
     * Empty for a clean exit, otherwise the line chosen by errorLine, which may also be empty.
     */
    private volatile String lastGameExitMessage = "";

    /** Файл игры для загрузки; sha1 == null — скачивается всегда. */
    private record GameFile(String url, Path target, long size, String sha1) {
    }

    /**
     * A null or blank javaPath means resolveJava searches for Java 21 itself. serverMode is only
     * forwarded to ModUpdater.
     */
    public MinecraftLauncher(String gameDir, int ramGb, String serverMode, String javaPath) {
        this.gameDir = gameDir;
        this.ramGb = ramGb;
        this.serverMode = serverMode;
        this.javaPath = javaPath;
    }

    public void setModVersion(String version) {
        this.modVersion = version;
    }

    public void setProgressCallback(BiConsumer<String, Double> callback) {
        this.progressCallback = callback != null ? callback : (s, p) -> {};
    }

    public void setOnGameStarted(Runnable callback) {
        this.onGameStarted = callback != null ? callback : () -> {};
    }

    public void setOnGameExited(Runnable callback) {
        this.onGameExited = callback != null ? callback : () -> {};
    }

    /** Запрашивает отмену; запуск остановится после текущего файла. */
    public void requestCancel() {
        cancelRequested = true;
        // Reads the volatile field once, so the null check and the call use the same updater.
        ModUpdater updater = activeUpdater;
        if (updater != null) updater.requestCancel();
    }

    public int getLastGameExitCode() {
        return lastGameExitCode;
    }

    public String getLastGameExitMessage() {
        return lastGameExitMessage;
    }

    /** Готовит файлы и запускает игру; возвращается, когда игра завершилась. */
    public void launch(String username) throws Exception {
        ModUpdater updater = new ModUpdater(gameDir, progressCallback);
        updater.setServerMode(serverMode);
        updater.setModVersion(modVersion);
        activeUpdater = updater;
        // Replays a cancel that arrived before this updater was assigned, when requestCancel could
        // not reach it.
        if (cancelRequested) updater.requestCancel();
        // Mods are synchronised before any game files are touched; an exception from it ends
        // launch here.
        updater.checkAndUpdate(true);

        Path dir = Path.of(gameDir);
        String game = LauncherConfig.MINECRAFT_VERSION;
        // With loader 0.16.10 and game 1.21.1 this gives "fabric-loader-0.16.10-1.21.1", which
        // names the profile folder, its JSON file and the --version argument.
        String profileId = "fabric-loader-" + LauncherConfig.FABRIC_LOADER_VERSION + "-" + game;
        Path versionJson = dir.resolve("versions").resolve(game).resolve(game + ".json");
        Path profileJson = dir.resolve("versions").resolve(profileId).resolve(profileId + ".json");
        // Online, installGame re-checks every file and fetches only those without a matching
        // SHA-1. Offline, only the presence of the two JSON files is checked, not the libraries or
        // assets they list.
        if (NetworkStatus.isOnline()) {
            installGame(dir, versionJson, profileJson);
        } else if (!Files.isRegularFile(versionJson) || !Files.isRegularFile(profileJson)) {
            throw new IOException(I18n.text(
                    "Файлы игры не установлены. Подключитесь к интернету один раз для установки.",
                    "Game files are not installed. Connect to the internet once to install them."));
        } else {
            progress(I18n.text("Сеть недоступна: запуск из установленных файлов игры.",
                    "Network unavailable: starting from the installed game files."), 1.0);
        }
        JsonObject version = readJson(versionJson);
        JsonObject profile = readJson(profileJson);

        progress(I18n.text("Поиск Java 21...", "Looking for Java 21..."), 1.0);
        Path java = resolveJava();
        checkCancel();

        // Keyed by the version-less library key, so a later put with the same key replaces the
        // path while keeping the entry's original position in the classpath.
        Map<String, Path> classpath = new LinkedHashMap<>();
        for (JsonElement el : version.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            JsonObject artifact = artifactOf(lib);
            if (artifact != null) {
                // Only libraries whose rules allow this OS and that have a downloadable artifact
                // reach the classpath, matching what installGame downloads.
                classpath.put(libraryKey(lib.get("name").getAsString()),
                        dir.resolve("libraries").resolve(artifact.get("path").getAsString()));
            }
        }
        // Библиотеки Fabric заменяют одноимённые библиотеки игры.
        for (JsonElement el : profile.getAsJsonArray("libraries")) {
            // Fabric libraries are resolved through mavenPath from their coordinates, as
            // installGame stores them.
            String name = el.getAsJsonObject().get("name").getAsString();
            classpath.put(libraryKey(name), dir.resolve("libraries").resolve(mavenPath(name)));
        }
        // The client jar is added after every library, so it comes last on the classpath.
        classpath.put("client", versionJson.resolveSibling(game + ".jar"));
        List<String> cp = new ArrayList<>();
        for (Path p : classpath.values()) cp.add(p.toString());

        // Names the index file that installGame stored under assets/indexes, which the game reads
        // together with --assetsDir.
        String assetIndex = version.getAsJsonObject("assetIndex").get("id").getAsString();
        List<String> command = new ArrayList<>(List.of(java.toString(), "-Xmx" + ramGb + "G"));
        // Added only when os.name maps to "osx"; this macOS JVM option runs the main method on the
        // process's first thread.
        if ("osx".equals(osName())) command.add("-XstartOnFirstThread");
        // Offline identity: the UUID is the name-based UUID of "OfflinePlayer:" plus the username,
        // with dashes removed, so the same name always gets the same id. The access token is the
        // fixed "0" with user type legacy.
        command.addAll(List.of("-cp", String.join(File.pathSeparator, cp),
                profile.get("mainClass").getAsString(),
                "--username", username,
                "--version", profileId,
                "--gameDir", dir.toAbsolutePath().toString(),
                "--assetsDir", dir.resolve("assets").toAbsolutePath().toString(),
                "--assetIndex", assetIndex,
                "--uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + username)
                        .getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""),
                "--accessToken", "0",
                "--userType", "legacy",
                "--versionType", "release"));
        // Blocks this thread for the whole game session.
        runGame(command, dir);
    }

    private void runGame(List<String> command, Path dir) throws Exception {
        // Redirecting output to this file replaces the previous run's log on every launch.
        Path log = dir.resolve("launcher_game.log");
        progress(I18n.text("Запуск игры...", "Starting the game..."), 1.0);
        // Merges stderr into stdout so one file holds both. Writing to a file rather than a pipe
        // means the game never stalls on unread output.
        Process process = new ProcessBuilder(command)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        // Runs as soon as the process exists, before waiting for it, on the thread that called
        // launch.
        onGameStarted.run();
        int code = process.waitFor();
        lastGameExitCode = code;
        // The log is searched only for a non-zero exit code; code 0 always gives an empty message.
        lastGameExitMessage = code == 0 ? "" : errorLine(log);
        LOG.info("Игра завершилась с кодом " + code);
        onGameExited.run();
    }

    /** Последняя строка журнала игры, где названо исключение или ошибка, либо "". */
    private static String errorLine(Path log) {
        // Returns the last non-frame line mentioning Exception or Error. For trimmed lines
        // "java.lang.RuntimeException: boom" then "at a.B.c(B.java:1)", the frame is skipped and
        // the first line is returned.
        try {
            String[] lines = Files.readString(log, StandardCharsets.UTF_8).split("\\R");
            // Scanning backwards makes the line closest to the end of the log win.
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                if (!line.startsWith("at ") && (line.contains("Exception") || line.contains("Error"))) {
                    return line;
                }
            }
        } catch (IOException ignored) {
            // An unreadable log yields "", the same as finding no matching line.
            LOG.warning("Журнал игры не прочитан: " + log);
        }
        return "";
    }

    private Path resolveJava() throws IOException {
        // A path set in the settings must report feature version 21 exactly. Java 17, Java 22 and
        // an unrunnable file (-1) are all rejected instead of falling back to the search.
        if (javaPath != null && !javaPath.isBlank()) {
            int feature = JavaFinder.detectFeatureVersion(Path.of(javaPath));
            if (feature != 21) {
                throw new IOException(I18n.text(
                        "Выбранная Java не подходит: игре требуется Java 21 (" + javaPath + ").",
                        "The selected Java does not fit: the game requires Java 21 (" + javaPath + ")."));
            }
            return Path.of(javaPath);
        }
        // With no path set, the first Java 21 among JavaFinder's candidates is used.
        JavaFinder.Found found = JavaFinder.findRequiredJava();
        if (found == null) {
            throw new IOException(I18n.text(
                    "Java 21 не найдена. Установите её или укажите путь в настройках.",
                    "Java 21 was not found. Install it or set the path in the settings."));
        }
        return found.executable();
    }

    /** Манифест, JSON версии, клиент, библиотеки, ресурсы, затем профиль Fabric и его библиотеки. */
    private void installGame(Path dir, Path versionJson, Path profileJson) throws Exception {
        String game = LauncherConfig.MINECRAFT_VERSION;
        progress(I18n.text("Получение списка версий игры...", "Fetching the game version list..."), 0.0);
        // The manifest is read without a hash check; its entry supplies the SHA-1 that verifies
        // the version JSON.
        JsonObject manifest = JsonParser.parseString(FileDownloader.readUtf8(
                LauncherConfig.MANIFEST_URL, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)).getAsJsonObject();
        JsonObject entry = null;
        for (JsonElement el : manifest.getAsJsonArray("versions")) {
            // The loop does not stop at the first match, so if the id appears more than once the
            // last entry is used.
            if (game.equals(el.getAsJsonObject().get("id").getAsString())) entry = el.getAsJsonObject();
        }
        if (entry == null) {
            throw new IOException(I18n.text("Версия игры " + game + " не найдена на сервере.",
                    "Game version " + game + " was not found on the server."));
        }
        // Size 0 disables the size check. A missing sha1 in the entry means the version JSON is
        // downloaded on every online launch.
        fetch(new GameFile(entry.get("url").getAsString(), versionJson, 0, optString(entry, "sha1")));
        JsonObject version = readJson(versionJson);

        List<GameFile> files = new ArrayList<>();
        // The client jar is stored next to the version JSON, where launch later adds it to the
        // classpath.
        files.add(gameFile(version.getAsJsonObject("downloads").getAsJsonObject("client"),
                versionJson.resolveSibling(game + ".jar")));
        // Uses the same rule filter as launch, so libraries for other operating systems are
        // neither downloaded nor put on the classpath.
        for (JsonElement el : version.getAsJsonArray("libraries")) {
            JsonObject artifact = artifactOf(el.getAsJsonObject());
            if (artifact != null) {
                files.add(gameFile(artifact, dir.resolve("libraries").resolve(artifact.get("path").getAsString())));
            }
        }
        JsonObject assetIndex = version.getAsJsonObject("assetIndex");
        Path indexFile = dir.resolve("assets").resolve("indexes")
                .resolve(assetIndex.get("id").getAsString() + ".json");
        // The index is fetched at once rather than queued, because its contents decide which asset
        // objects are added to the list.
        fetch(gameFile(assetIndex, indexFile));
        for (Map.Entry<String, JsonElement> object
                : readJson(indexFile).getAsJsonObject("objects").entrySet()) {
            JsonObject o = object.getValue().getAsJsonObject();
            String hash = o.get("hash").getAsString();
            // Objects are stored and requested by the hash's first two characters, so a hash
            // "3f9c…" goes to objects/3f/3f9c… and to ASSETS_URL/3f/3f9c….
            String prefix = hash.substring(0, 2);
            files.add(new GameFile(LauncherConfig.ASSETS_URL + "/" + prefix + "/" + hash,
                    dir.resolve("assets").resolve("objects").resolve(prefix).resolve(hash),
                    o.get("size").getAsLong(), hash));
        }

        // The profile carries no hash, so fetch downloads it again on every online launch, and its
        // library list is read only after that download.
        fetch(new GameFile(LauncherConfig.FABRIC_META_URL + "/v2/versions/loader/" + game + "/"
                + LauncherConfig.FABRIC_LOADER_VERSION + "/profile/json", profileJson, 0, null));
        for (JsonElement el : readJson(profileJson).getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            String path = mavenPath(lib.get("name").getAsString());
            String base = lib.has("url") ? lib.get("url").getAsString() : FABRIC_MAVEN;
            files.add(new GameFile((base.endsWith("/") ? base : base + "/") + path,
                    dir.resolve("libraries").resolve(path),
                    lib.has("size") ? lib.get("size").getAsLong() : 0, optString(lib, "sha1")));
        }

        // Progress is the 1-based share of queued files, so with 200 files the third reports 3/200
        // = 0.015. Files already verified still advance it.
        for (int i = 0; i < files.size(); i++) {
            GameFile file = files.get(i);
            progress(I18n.text("Файлы игры: ", "Game files: ") + file.target().getFileName(),
                    (double) (i + 1) / files.size());
            fetch(file);
        }
    }

    /** Скачивает файл, если его нет или его SHA-1 не совпадает; отмена проверяется до и во время. */
    private void fetch(GameFile file) throws Exception {
        // Checked before hashing, so a cancel also skips the cost of verifying a large existing
        // file.
        checkCancel();
        // A file is reused only when a hash is known, it exists and its SHA-1 matches ignoring
        // case. With a null sha1 the file is always downloaded.
        if (file.sha1() != null && Files.isRegularFile(file.target())
                && FileDownloader.computeHash(file.target(), "SHA-1").equalsIgnoreCase(file.sha1())) {
            return;
        }
        try {
            // The supplier is polled on every buffer read, so a cancel stops a large download
            // mid-file and leaves the old target untouched.
            FileDownloader.download(file.url(), file.target(), CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS,
                    file.size(), file.sha1(), "SHA-1", () -> cancelRequested);
        } catch (CancellationException e) {
            // Converts the download's cancellation into the same exception checkCancel throws, so
            // callers handle only one cancellation type.
            throw new ModUpdater.CancelledException();
        }
    }

    private void checkCancel() throws ModUpdater.CancelledException {
        if (cancelRequested) throw new ModUpdater.CancelledException();
    }

    /**
     * A download entry without size gets 0, which disables the size check for that file.
     */
    private static GameFile gameFile(JsonObject download, Path target) {
        return new GameFile(download.get("url").getAsString(), target,
                download.has("size") ? download.get("size").getAsLong() : 0, optString(download, "sha1"));
    }

    /** Артефакт библиотеки, если её правила разрешают эту ОС, иначе null. */
    private static JsonObject artifactOf(JsonObject lib) {
        // Returns null when the rules reject this OS or when there is no "artifact" download. Such
        // libraries get neither a download nor a classpath entry.
        if (!allowed(lib) || !lib.has("downloads")) return null;
        JsonObject downloads = lib.getAsJsonObject("downloads");
        return downloads.has("artifact") ? downloads.getAsJsonObject("artifact") : null;
    }

    /**
     * Without rules a library is allowed. Otherwise it starts disallowed, and each rule whose OS
     * name matches (or has none) overwrites the result, so the last applicable rule wins. Rules
     * [allow, disallow for osx] give false on osx and true on linux.
     */
    private static boolean allowed(JsonObject lib) {
        if (!lib.has("rules")) return true;
        boolean allowed = false;
        for (JsonElement el : lib.getAsJsonArray("rules")) {
            JsonObject rule = el.getAsJsonObject();
            JsonObject os = rule.has("os") ? rule.getAsJsonObject("os") : null;
            if (os != null && os.has("name") && !osName().equals(os.get("name").getAsString())) continue;
            allowed = "allow".equals(rule.get("action").getAsString());
        }
        return allowed;
    }

    private static String osName() {
        // Anything whose os.name contains neither "win" nor "mac" is treated as linux.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";
    }

    /** "group:artifact[:classifier]" — ключ библиотеки без версии. */
    private static String libraryKey(String name) {
        // "org.lwjgl:lwjgl:3.3.3:natives-linux" becomes "org.lwjgl:lwjgl:natives-linux", and
        // "net.fabricmc:fabric-loader:0.16.10" becomes "net.fabricmc:fabric-loader". The version
        // is dropped so different versions of one library share a key.
        String[] p = name.split(":");
        return p.length > 3 ? p[0] + ":" + p[1] + ":" + p[3] : p[0] + ":" + (p.length > 1 ? p[1] : "");
    }

    /** "group:artifact:version[:classifier]" → путь в репозитории Maven. */
    private static String mavenPath(String name) {
        // "net.fabricmc:fabric-loader:0.16.10" becomes
        // "net/fabricmc/fabric-loader/0.16.10/fabric-loader-0.16.10.jar"; a fourth part is
        // appended to the file name after a dash.
        String[] p = name.split(":");
        String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
    }

    private static String optString(JsonObject o, String key) {
        // An absent key and an explicit JSON null both give null, which makes fetch download
        // without a hash check.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject readJson(Path file) throws IOException {
        // Throws if the file's top-level JSON value is not an object.
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Every progress message is also logged, so the launcher log records the same steps the UI
     * shows.
     */
    private void progress(String message, double p) {
        LOG.info(message);
        progressCallback.accept(message, p);
    }
}
