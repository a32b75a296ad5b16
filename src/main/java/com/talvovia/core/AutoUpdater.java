/*
 * Replaces the running launcher jar with a newer build from the update feed, without blocking the
 * caller. checkAndUpdate only starts a background thread. run then reads the feed, compares
 * versions, finds the jar this class was loaded from and downloads over it. Failures before the
 * download (feed unreachable, not newer, not running from a jar) are only logged. Only the
 * download step reports to the callback.
 */
package com.talvovia.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvovia.util.FileDownloader;
import com.talvovia.util.I18n;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/** Самообновление лаунчера при старте по ленте обновлений. */
public final class AutoUpdater {
    private static final Logger LOG = Logger.getLogger(AutoUpdater.class.getName());

    private AutoUpdater() {
    }

    /**
     * Сразу возвращает управление; проверка идёт в фоновом потоке. callback получает
     * (сообщение, тип): "info" во время загрузки, "ok" после замены jar, "err" при ошибке.
     */
    public static void checkAndUpdate(BiConsumer<String, String> callback) {
        // Marked daemon so a slow or hanging feed request never keeps the JVM running after the
        // launcher's last non-daemon thread ends.
        Thread t = new Thread(() -> run(callback), "launcher-update");
        t.setDaemon(true);
        t.start();
    }

    private static void run(BiConsumer<String, String> callback) {
        String version;
        String url;
        String sha256;
        try {
            JsonObject feed = JsonParser.parseString(
                    FileDownloader.readUtf8(LauncherConfig.UPDATE_URL, 8_000, 10_000)).getAsJsonObject();
            version = feed.get("version").getAsString();
            url = feed.get("url").getAsString();
            sha256 = feed.get("sha256").getAsString();
        } catch (Exception e) {
            LOG.info("Лента обновлений недоступна: " + e.getMessage());
            return;
        }
        // Continues only when the feed version is strictly newer. A compare result of 0 (same
        // version) or below (older) ends the check here.
        if (ModUpdater.compareVersions(version, LauncherConfig.LAUNCHER_VERSION) <= 0) {
            LOG.info("Лаунчер актуален: " + LauncherConfig.LAUNCHER_VERSION);
            return;
        }
        Path jar;
        try {
            // The code source location is the jar itself when launched from a jar, or a classes
            // directory otherwise. The next check filters out the directory case.
            jar = Path.of(AutoUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            LOG.info("Не удалось определить файл лаунчера: " + e.getMessage());
            return;
        }
        if (!Files.isRegularFile(jar) || !jar.getFileName().toString().endsWith(".jar")) {
            LOG.info("Лаунчер запущен не из jar, обновление пропущено");
            return;
        }
        callback.accept(I18n.text("Загрузка обновления " + version + "...",
                "Downloading update " + version + "..."), "info");
        try {
            // FileDownloader пишет во временный файл и заменяет jar только после проверки SHA-256.
            FileDownloader.download(url, jar, 15_000, 60_000, 0, sha256, "SHA-256", null);
            callback.accept(I18n.text("Лаунчер обновлён до " + version + ". Перезапустите лаунчер.",
                    "Launcher updated to " + version + ". Please restart the launcher."), "ok");
        } catch (Exception e) {
            callback.accept(I18n.text("Не удалось обновить лаунчер: ", "Launcher update failed: ")
                    + e.getMessage(), "err");
        }
    }
}
