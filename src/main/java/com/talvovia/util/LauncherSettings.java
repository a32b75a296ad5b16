/*
 * Keeps launcher preferences in one properties file under a per-OS config directory, loading it
 * once at construction and rewriting the whole file after each change. Getters read the in-memory
 * Properties and validate or clamp what they find, falling back to defaults when a value is
 * missing or bad. Setters normalize their input and go through put, which skips the write when the
 * value is unchanged. Saving writes a temporary file in the same directory and moves it over the
 * target. At construction, values from older per-setting files in the home directory are copied in
 * for keys not yet present, then saved in one write.
 */
package com.talvovia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Launcher settings stored in one properties file. */
public final class LauncherSettings {
    private static final Logger LOG = Logger.getLogger(LauncherSettings.class.getName());
    private static final String KEY_USERNAME = "username";
    private static final String KEY_GAME_DIR = "gameDir";
    private static final String KEY_RAM = "ramGb";
    private static final String KEY_SERVER = "downloadServer";
    private static final String KEY_WINDOW_WIDTH = "windowWidth";
    private static final String KEY_WINDOW_HEIGHT = "windowHeight";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_JAVA_PATH = "javaPath";
    private static final String KEY_MOD_VERSION = "modVersion";

    private final Path settingsFile;
    private final Properties values = new Properties();

    public LauncherSettings() {
        this.settingsFile = configDirectory().resolve("launcher.properties");
        // load must run before migrateLegacyFiles, because migration only fills keys that the
        // loaded file does not already contain.
        load();
        migrateLegacyFiles();
    }

    public String username() {
        // A missing key reads as empty, and trimming here also covers values that were written to
        // the file without going through setUsername.
        return values.getProperty(KEY_USERNAME, "").trim();
    }

    public void setUsername(String username) {
        put(KEY_USERNAME, username == null ? "" : username.trim());
    }

    public String gameDirectory() {
        String saved = values.getProperty(KEY_GAME_DIR, "").trim();
        // A blank stored value means no choice was saved, so the per-OS default is computed again
        // on each call and is not written to the file.
        return saved.isEmpty() ? defaultGameDirectory().toString() : saved;
    }

    public void setGameDirectory(String directory) {
        // Null or blank input is ignored, which keeps the previous directory instead of clearing
        // it.
        if (directory == null || directory.isBlank()) {
            return;
        }
        // The value is stored as an absolute, normalized path, so a relative input such as game
        // resolves against the process working directory at the time of the call.
        put(KEY_GAME_DIR, Path.of(directory).toAbsolutePath().normalize().toString());
    }

    public int ramGb(int fallback, int maximum) {
        // The result is clamped to 1..maximum, so a stored 12 with maximum 8 gives 8, and a
        // missing or unparsable value gives fallback clamped the same way.
        return boundedInt(KEY_RAM, fallback, 1, maximum);
    }

    public void setRamGb(int ramGb) {
        // The value is stored without range checks, and the bounds apply only when it is read back
        // through ramGb.
        put(KEY_RAM, Integer.toString(ramGb));
    }

    public String downloadServer() {
        // Any value outside the three modes accepted by isServerMode, including one migrated from
        // the old server file, reads back as the default mode.
        String value = values.getProperty(KEY_SERVER, "Авто");
        return isServerMode(value) ? value : "Авто";
    }

    public void setDownloadServer(String server) {
        // Unknown modes, including null, are dropped without a write.
        if (isServerMode(server)) {
            put(KEY_SERVER, server);
        }
    }

    /** Версия модпака; по умолчанию "latest". */
    public String modVersion() {
        String v = values.getProperty(KEY_MOD_VERSION, "latest").trim();
        // The pattern accepts 1 to 32 letters, digits, dots, underscores or hyphens, so a value
        // containing a slash or a space reads as latest.
        return v.matches("[A-Za-z0-9._-]{1,32}") ? v : "latest";
    }

    public void setModVersion(String version) {
        // Unlike the getter, this does not trim first, so a padded version fails the pattern and
        // is ignored.
        if (version != null && version.matches("[A-Za-z0-9._-]{1,32}")) put(KEY_MOD_VERSION, version);
    }

    public String language() {
        // Only ru or en are accepted from the file; otherwise the JVM default locale decides, and
        // it chooses ru only when that locale's language is ru.
        String saved = values.getProperty(KEY_LANGUAGE, "").trim().toLowerCase(Locale.ROOT);
        if ("ru".equals(saved) || "en".equals(saved)) {
            return saved;
        }
        return "ru".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "ru" : "en";
    }

    public void setLanguage(String language) {
        // Any input other than en, compared case-insensitively and including null, is stored as
        // ru.
        put(KEY_LANGUAGE, "en".equalsIgnoreCase(language) ? "en" : "ru");
    }

    public String javaPath() {
        return values.getProperty(KEY_JAVA_PATH, "").trim();
    }

    public void setJavaPath(String javaPath) {
        put(KEY_JAVA_PATH, javaPath == null ? "" : javaPath.trim());
    }

    public double[] windowSize() {
        // Width is clamped to 720..2560 and height to 520..1600, and a missing, unparsable or
        // non-finite value yields 860 by 620 instead.
        double width = boundedDouble(KEY_WINDOW_WIDTH, 860, 720, 2560);
        double height = boundedDouble(KEY_WINDOW_HEIGHT, 620, 520, 1600);
        return new double[] {width, height};
    }

    public void setWindowSize(double width, double height) {
        // NaN or infinite sizes are ignored so they never reach the file.
        if (!Double.isFinite(width) || !Double.isFinite(height)) {
            return;
        }
        // Both keys are set directly and then saved once, bypassing put, so a size change costs a
        // single write; values are rounded to whole numbers, so 860.6 becomes 861.
        values.setProperty(KEY_WINDOW_WIDTH, Integer.toString((int) Math.round(width)));
        values.setProperty(KEY_WINDOW_HEIGHT, Integer.toString((int) Math.round(height)));
        save();
    }

    public Path file() {
        return settingsFile;
    }

    private void load() {
        // A missing file leaves values empty, so every getter returns its default.
        if (!Files.isRegularFile(settingsFile)) {
            return;
        }
        try (InputStream input = Files.newInputStream(settingsFile)) {
            values.load(input);
        } catch (IOException e) {
            // A read failure is logged and not rethrown, so construction still succeeds.
            LOG.log(Level.WARNING, "Не удалось прочитать настройки", e);
        }
    }

    private void put(String key, String value) {
        // Equal values skip the file rewrite, and value must not be null, which holds for every
        // caller in this class.
        if (value.equals(values.getProperty(key))) {
            return;
        }
        values.setProperty(key, value);
        save();
    }

    private synchronized void save() {
        try {
            Files.createDirectories(settingsFile.getParent());
            // The temporary file sits in the same directory as the target, so the move stays on
            // one file system and the atomic option can apply where it is supported.
            Path temporary = Files.createTempFile(settingsFile.getParent(), "launcher-", ".tmp");
            try {
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    values.store(output, "TalvoVia launcher settings");
                }
                moveReplacing(temporary, settingsFile);
            } finally {
                // After a successful move the temporary path no longer exists, so this only cleans
                // up when writing or moving failed.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException e) {
            // Save failures are logged and not thrown, so setters never report them to their
            // callers.
            LOG.log(Level.WARNING, "Не удалось сохранить настройки", e);
        }
    }

    private void migrateLegacyFiles() {
        // Legacy files sit directly in the home directory, and the code falls back to the working
        // directory when user.home is unset.
        Path home = Path.of(System.getProperty("user.home", "."));
        boolean changed = false;
        changed |= migrateText(home.resolve(".talvovia_username"), KEY_USERNAME);
        changed |= migrateText(home.resolve(".talvovia_gamedir"), KEY_GAME_DIR);
        changed |= migrateText(home.resolve(".talvovia_ram"), KEY_RAM);
        changed |= migrateText(home.resolve(".talvovia_server"), KEY_SERVER);
        Path oldSize = home.resolve(".talvovia_windowsize");
        // The old size file is migrated only when no width is stored, and it is split on the first
        // x, so 1024x768 gives width 1024 and height 768, while text without an x is skipped.
        if (!values.containsKey(KEY_WINDOW_WIDTH) && Files.isRegularFile(oldSize)) {
            try {
                String[] parts = Files.readString(oldSize).trim().split("x", 2);
                if (parts.length == 2) {
                    values.setProperty(KEY_WINDOW_WIDTH, parts[0].trim());
                    values.setProperty(KEY_WINDOW_HEIGHT, parts[1].trim());
                    changed = true;
                }
            } catch (IOException ignored) {
                LOG.fine("Старый размер окна не удалось перенести");
            }
        }
        // All migrated values are written in one save instead of one save per key.
        if (changed) {
            save();
        }
    }

    private boolean migrateText(Path oldFile, String key) {
        // An existing key keeps its value, so migration does not overwrite settings loaded from
        // launcher.properties.
        if (values.containsKey(key) || !Files.isRegularFile(oldFile)) {
            return false;
        }
        try {
            String value = Files.readString(oldFile).trim();
            if (!value.isEmpty()) {
                // The value is copied as read, without the normalization the setters apply, and
                // the getters still validate it when it is read.
                values.setProperty(key, value);
                return true;
            }
        } catch (IOException ignored) {
            LOG.fine("Старая настройка не перенесена: " + oldFile.getFileName());
        }
        return false;
    }

    private int boundedInt(String key, int fallback, int minimum, int maximum) {
        try {
            // A missing key parses the empty string, which throws and selects the fallback path.
            int value = Integer.parseInt(values.getProperty(key, ""));
            // If minimum exceeds maximum, minimum wins, so a maximum of 0 still returns 1.
            return Math.max(minimum, Math.min(value, maximum));
        } catch (NumberFormatException ignored) {
            return Math.max(minimum, Math.min(fallback, maximum));
        }
    }

    private double boundedDouble(String key, double fallback, double minimum, double maximum) {
        try {
            double value = Double.parseDouble(values.getProperty(key, ""));
            // Unlike boundedInt, the fallback is returned without clamping.
            return Double.isFinite(value) ? Math.max(minimum, Math.min(value, maximum)) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean isServerMode(String value) {
        return "Авто".equals(value)
                || "Официальный".equals(value)
                || "Запасной".equals(value);
    }

    private static Path configDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // On Windows without APPDATA the code falls through to the XDG and home-based paths below.
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "TalvoVia");
            }
        }
        if (os.contains("mac")) {
            return Path.of(System.getProperty("user.home", "."), "Library", "Application Support", "TalvoVia");
        }
        // Systems that are neither Windows nor macOS use XDG_CONFIG_HOME when it is set, and
        // ~/.config otherwise.
        String configHome = System.getenv("XDG_CONFIG_HOME");
        if (configHome != null && !configHome.isBlank()) {
            return Path.of(configHome, "talvovia");
        }
        return Path.of(System.getProperty("user.home", "."), ".config", "talvovia");
    }

    private static Path defaultGameDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // This follows the same order as configDirectory but uses LOCALAPPDATA and XDG_DATA_HOME,
        // with ~/.local/share as the last fallback.
        if (os.contains("win")) {
            String local = System.getenv("LOCALAPPDATA");
            if (local != null && !local.isBlank()) {
                return Path.of(local, "TalvoVia", "game");
            }
        }
        if (os.contains("mac")) {
            return Path.of(System.getProperty("user.home", "."), "Library", "Application Support", "TalvoVia", "game");
        }
        String dataHome = System.getenv("XDG_DATA_HOME");
        if (dataHome != null && !dataHome.isBlank()) {
            return Path.of(dataHome, "talvovia", "game");
        }
        return Path.of(System.getProperty("user.home", "."), ".local", "share", "talvovia", "game");
    }

    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            // When the file system cannot rename atomically, the plain replacing move below still
            // installs the new file.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
