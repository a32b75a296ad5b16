package com.talvovia.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvovia.util.FileDownloader;
import com.talvovia.util.I18n;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * ModUpdater — ядро системы автообновления модов.
 *
 * <p>Алгоритм работы:
 * <ol>
 *   <li>Получить список модов с сервера (index.json основного сервера или состав папки на GitHub).</li>
 *   <li>Для каждого мода из списка:
 *       <ul>
 *         <li>Если локальный файл существует и хэш совпадает → пропустить</li>
 *         <li>Если локальный файл существует, но хэш изменился → восстановить из локального кэша (disabled-mods/) или скачать</li>
 *         <li>Если локального файла нет → скачать с сервера</li>
 *       </ul>
 *   </li>
 *   <li>По запросу отключить все лишние моды, которых нет в списке.</li>
 * </ol>
 * </p>
 */
public class ModUpdater {

    private static final Logger LOG = Logger.getLogger(ModUpdater.class.getName());

    // ─── Режимы источника ─────────────────────────────────────────────────────────

    /** Основной сервер обновлений (свой HTTPS-сервер). */
    private static final String PRIMARY_BASE_URL = System.getProperty("talvovia.modsUrl", "https://203.0.113.10/mods/");
    /** URL списка версий (versions.json на основном сервере). */
    private static final String PRIMARY_VERSIONS_URL = PRIMARY_BASE_URL + "versions.json";
    /** Версия по умолчанию: указатель на актуальную latest/-папку. */
    public static final String DEFAULT_VERSION = "latest";

    // Резервный источник: GitHub
    private static final String GITHUB_API_URL = System.getProperty("talvovia.githubApiUrl",
            "https://api.github.com/repos/example-owner/example-repo/contents/mods");
    private static final String GITHUB_RAW_URL = System.getProperty("talvovia.githubRawUrl",
            "https://raw.githubusercontent.com/example-owner/example-repo/main/mods/");

    /** Таймаут подключения (15 секунд). */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /** Таймаут чтения (60 секунд). */
    private static final int READ_TIMEOUT_MS = 60_000;

    // ─── Состояние ────────────────────────────────────────────────────────────────

    private final String gameDir;
    private final BiConsumer<String, Double> progressCallback;
    /** Выбранный режим: "Авто" | "Официальный" | "Запасной". */
    private String serverMode = "Авто";

    /**
     * Версия модпака (подпапка на сервере).
     * Значение по умолчанию "latest" — указатель на актуальную папку.
     */
    private String modVersion = DEFAULT_VERSION;

    /** Устанавливает версию для синхронизации; недопустимое значение заменяется на "latest". */
    public void setModVersion(String version) {
        this.modVersion = isValidVersionId(version) ? version : DEFAULT_VERSION;
    }

    /**
     * Версия попадает в URL и путь к снимку — только безопасные имена папок;
     * имена «.» и «..» запрещены.
     */
    public static boolean isValidVersionId(String v) {
        return v != null && v.matches("[A-Za-z0-9._-]{1,32}")
                && !v.equals(".") && !v.equals("..");
    }

    /** Флаг запроса отмены. */
    private volatile boolean cancelRequested = false;

    /** Признак того, что папка disabled-mods уже просканирована. */
    private boolean disabledScanned = false;

    /** Индексы отключённых файлов для восстановления без скачивания. */
    private final Map<String, File> disabledStandard = new HashMap<>();
    private final Map<String, File> disabledGitBlob = new HashMap<>();

    /** Исключение, которое бросается при запросе отмены. Не является ошибкой — это нормальное поведение. */
    public static class CancelledException extends Exception {
        public CancelledException() { super("Запуск отменён пользователем"); }
    }

    /** Запрашивает отмену текущей синхронизации. Безопасно вызывать с других потоков. */
    public void requestCancel() {
        this.cancelRequested = true;
    }

    /** Внутренний признак того, с какого источника получили индекс. */
    private enum Source { PRIMARY, GITHUB, OFFLINE }
    private Source activeSource = Source.PRIMARY;

    // ─── Конструктор ─────────────────────────────────────────────────────────────

    public ModUpdater(String gameDir, BiConsumer<String, Double> progressCallback) {
        this.gameDir = gameDir;
        this.progressCallback = progressCallback != null ? progressCallback : (s, p) -> {};
    }

    /**
     * Устанавливает режим источника серверов.
     * Вызывать перед запуском {@link #checkAndUpdate(boolean)}.
     *
     * @param mode "Авто", "Официальный" или "Запасной"
     */
    public void setServerMode(String mode) {
        if (mode != null && (mode.equals("Авто") || mode.equals("Официальный") || mode.equals("Запасной"))) {
            this.serverMode = mode;
        }
    }

    // ─── Публичный API ───────────────────────────────────────────────────────────

    /**
     * Основной метод: проверяет и обновляет моды.
     *
     * @param removeUnlisted если true, моды из mods/ которых нет в индексе — отключаются
     * @throws Exception при критических ошибках
     */
    public void checkAndUpdate(boolean removeUnlisted) throws Exception {
        progress(I18n.text("Подключение к серверу обновлений...",
                "Connecting to the update server..."), 0.0);

        List<ModEntry> serverMods = fetchIndex();
        if (serverMods.isEmpty()) {
            if (activeSource == Source.OFFLINE) {
                // Сети нет: запускаемся на версии из локального снимка.
                progress(I18n.text("Сеть недоступна. Работает автономный режим.",
                        "Network unavailable. Offline mode is active."), 0.5);
                syncOffline(removeUnlisted);
                progress(I18n.text("Автономный режим: версия ", "Offline mode: version ") + modVersion, 1.0);
                return;
            }
            progress(I18n.text("Список файлов пуст. Обновление не требуется.",
                    "The file list is empty. No update is required."), 1.0);
            return;
        }

        File modsDir = new File(gameDir, "mods");
        Files.createDirectories(modsDir.toPath());

        progress(I18n.text("Проверка целостности файлов...", "Checking file integrity..."), 0.0);

        // Оптимизация: строим индексы локальных файлов ОДИН раз вместо проверки в цикле
        Map<String, File> localStandardHashes = new HashMap<>();
        Map<String, File> localGitBlobHashes = new HashMap<>();
        scanLocalMods(modsDir, localStandardHashes, localGitBlobHashes);

        int total = serverMods.size();
        int current = 0;

        for (ModEntry mod : serverMods) {
            if (cancelRequested) throw new CancelledException();
            current++;
            double pct = (double) current / total;
            processOneModOptimized(mod, modsDir, pct, localStandardHashes, localGitBlobHashes);
        }

        if (removeUnlisted) {
            disableUnknownMods(serverMods, modsDir);
        }

        // Снимок состава версии — основа будущего автономного запуска.
        saveSnapshot(serverMods);

        progress(I18n.text("Синхронизация завершена. Источник: ", "Synchronization complete. Source: ") + sourceName(activeSource), 1.0);
    }

    // ─── Загрузка списка модов ────────────────────────────────────────────────────

    /**
     * Получает список модов для текущей версии с учётом выбранного режима сервера.
     *
     * <ul>
     *   <li><b>Официальный</b> — только основной сервер.</li>
     *   <li><b>Запасной</b> — только резервный GitHub.</li>
     *   <li><b>Авто</b> — основной, при недоступности резервный.</li>
     * </ul>
     */
    private List<ModEntry> fetchIndex() {
        switch (serverMode) {
            case "Официальный" -> {
                try {
                    LOG.info("[Официальный] Запрос данных с основного сервера...");
                    List<ModEntry> mods = fetchPrimaryIndex();
                    activeSource = Source.PRIMARY;
                    return mods;
                } catch (Exception e) {
                    LOG.severe("[Официальный] Основной сервер недоступен: " + e.getMessage() + ". Переходим в оффлайн.");
                    activeSource = Source.OFFLINE;
                    return new ArrayList<>();
                }
            }
            case "Запасной" -> {
                try {
                    progress(I18n.text("Запасной режим: подключаемся к резервному серверу...",
                            "Fallback mode: connecting to the backup server..."), 0.05);
                    LOG.info("[Запасной] Запрос данных с резервного сервера...");
                    List<ModEntry> mods = fetchGitHubIndex();
                    activeSource = Source.GITHUB;
                    return mods;
                } catch (Exception e) {
                    LOG.severe("[Запасной] Резервный сервер недоступен: " + e.getMessage() + ". Переходим в оффлайн.");
                    activeSource = Source.OFFLINE;
                    return new ArrayList<>();
                }
            }
            default -> {
                // Авто: основной, при недоступности резервный
                try {
                    LOG.info("[Авто] Запрос данных с основного сервера...");
                    List<ModEntry> mods = fetchPrimaryIndex();
                    activeSource = Source.PRIMARY;
                    return mods;
                } catch (Exception primaryErr) {
                    LOG.warning("[Авто] Основной сервер недоступен: " + primaryErr.getMessage() + ". Переключаемся на резервный...");
                    try {
                        progress(I18n.text("Основной сервер недоступен, подключаемся к резервному...",
                                "Primary server unavailable, connecting to fallback..."), 0.10);
                        List<ModEntry> mods = fetchGitHubIndex();
                        activeSource = Source.GITHUB;
                        return mods;
                    } catch (Exception fallbackErr) {
                        LOG.severe("[Авто] Резервный сервер тоже недоступен: " + fallbackErr.getMessage());
                        activeSource = Source.OFFLINE;
                        return new ArrayList<>();
                    }
                }
            }
        }
    }

    /**
     * Читает index.json основного сервера.
     *
     * <p>Ожидаемый формат:
     * <pre>{@code
     * [
     *   {
     *     "filename": "sodium.jar",
     *     "url": "http://host/mods/sodium.jar",
     *     "hash": "sha256:abcdef1234...",
     *     "size": 1234567
     *   }
     * ]
     * }</pre>
     * </p>
     */
    private List<ModEntry> fetchPrimaryIndex() throws Exception {
        // Каждая версия лежит в своей подпапке: mods/<version>/index.json
        String versionBase = PRIMARY_BASE_URL + modVersion + "/";
        String json = httpGet(versionBase + "index.json");
        List<ModEntry> result = new ArrayList<>();
        JsonElement root = JsonParser.parseString(json);
        if (root.isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray()) {
                result.add(ModEntry.fromJson(el.getAsJsonObject(), Source.PRIMARY, versionBase).validated());
            }
        } else if (root.isJsonObject()) {
            JsonObject obj = root.getAsJsonObject();
            if (obj.has("mods") && obj.get("mods").isJsonArray()) {
                for (JsonElement el : obj.getAsJsonArray("mods")) {
                    result.add(ModEntry.fromJson(el.getAsJsonObject(), Source.PRIMARY, versionBase).validated());
                }
            }
        }
        return result;
    }

    /**
     * Строит список модов из резервного GitHub по составу папки mods/<версия>/.
     *
     * <p>В отличие от основного сервера (index.json с хэшами), резерв не хранит
     * списка с хэшами — поэтому состав берётся из самой папки версии через
     * GitHub API, а каждый мод идентифицируется git blob SHA-1, который API
     * отдаёт вместе со списком.</p>
     */
    private List<ModEntry> fetchGitHubIndex() throws Exception {
        JsonArray listing = githubList(modVersion);
        List<ModEntry> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        String includeUrl = null;
        for (JsonElement el : listing) {
            JsonObject obj = el.getAsJsonObject();
            String name = obj.has("name") ? obj.get("name").getAsString() : "";
            String type = obj.has("type") ? obj.get("type").getAsString() : "";
            if (!"file".equals(type)) continue;
            if (name.equals("include.json")) {
                includeUrl = obj.has("download_url") && !obj.get("download_url").isJsonNull()
                        ? obj.get("download_url").getAsString()
                        : GITHUB_RAW_URL + modVersion + "/include.json";
            } else if (name.endsWith(".jar")) {
                result.add(githubEntry(obj, name, modVersion));
                names.add(name);
            }
        }
        if (includeUrl != null) {
            try {
                for (String rule : parseIncludeRules(httpGet(includeUrl))) {
                    String[] parts = rule.split("/");
                    if (parts.length < 1 || parts.length > 2) continue;
                    String folder = parts[0];
                    String pattern = parts.length == 2 ? parts[1] : "*.jar";
                    if (!isSafeSegment(folder) || !isSafeSegment(pattern)) {
                        continue;
                    }
                    Pattern re = globToRegex(pattern);
                    for (JsonElement el : githubList(folder)) {
                        JsonObject obj = el.getAsJsonObject();
                        String name = obj.has("name") ? obj.get("name").getAsString() : "";
                        String type = obj.has("type") ? obj.get("type").getAsString() : "";
                        if ("file".equals(type) && name.endsWith(".jar")
                                && re.matcher(name).matches()
                                && !names.contains(name)) {
                            result.add(githubEntry(obj, name, folder));
                            names.add(name);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IOException("Не удалось прочитать include.json на резервном сервере: " + e.getMessage(), e);
            }
        }
        return result;
    }

    /** Возвращает содержимое папки mods/<folder> через GitHub API. */
    private JsonArray githubList(String folder) throws Exception {
        JsonElement root = JsonParser.parseString(httpGet(GITHUB_API_URL + "/" + folder));
        if (!root.isJsonArray()) {
            throw new IOException("Резервный сервер вернул некорректный ответ");
        }
        return root.getAsJsonArray();
    }

    private ModEntry githubEntry(JsonObject obj, String name, String folder) throws IOException {
        String sha = obj.has("sha") ? obj.get("sha").getAsString() : "";
        String downloadUrl = obj.has("download_url") && !obj.get("download_url").isJsonNull()
                ? obj.get("download_url").getAsString()
                : GITHUB_RAW_URL + folder + "/" + name;
        long size = obj.has("size") ? obj.get("size").getAsLong() : 0;
        return new ModEntry(name, downloadUrl, "gitblob:" + sha, size, Source.GITHUB).validated();
    }

    /**
     * Читает include.json — список дополнительных папок (с необязательным
     * шаблоном имени), моды из которых входят в версию.
     */
    private static List<String> parseIncludeRules(String json) {
        JsonElement root = JsonParser.parseString(json);
        JsonArray arr = root.isJsonArray()
                ? root.getAsJsonArray()
                : root.getAsJsonObject().getAsJsonArray("include");
        List<String> rules = new ArrayList<>();
        if (arr != null) {
            for (JsonElement e : arr) rules.add(e.getAsString());
        }
        return rules;
    }

    private static boolean isSafeSegment(String s) {
        return s != null && s.matches("[A-Za-z0-9._*-]{1,100}")
                && !s.equals(".") && !s.equals("..");
    }

    /** Превращает glob-шаблон («*» — любые символы) в регулярное выражение без учёта регистра. */
    private static Pattern globToRegex(String glob) {
        StringBuilder sb = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') sb.append(".*");
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  АВТОНОМНЫЙ РЕЖИМ — снимки версий и запуск без сети
    // ═══════════════════════════════════════════════════════════════════════

    /** Папка снимков: launcher-cache/mod-versions/<версия>.json */
    private static Path snapshotDir(String gameDir) {
        return Path.of(gameDir, "launcher-cache", "mod-versions");
    }

    /** Возвращает версии, для которых на диске лежит снимок, — новые сверху. */
    public static List<String> localVersions(String gameDir) {
        List<String> ids = new ArrayList<>();
        File[] files = snapshotDir(gameDir).toFile()
                .listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return ids;
        for (File f : files) {
            String id = f.getName().substring(0, f.getName().length() - 5);
            if (isValidVersionId(id)) ids.add(id);
        }
        ids.sort((a, b) -> {
            if (a.equals(DEFAULT_VERSION)) return -1;
            if (b.equals(DEFAULT_VERSION)) return 1;
            return compareVersions(b, a);
        });
        return ids;
    }

    /** Сохраняет снимок только что разобранной версии. */
    private void saveSnapshot(List<ModEntry> mods) {
        try {
            JsonArray arr = new JsonArray();
            for (ModEntry m : mods) {
                JsonObject o = new JsonObject();
                o.addProperty("filename", m.filename);
                o.addProperty("hash", m.hash);
                o.addProperty("size", m.size);
                arr.add(o);
            }
            JsonObject root = new JsonObject();
            root.addProperty("version", modVersion);
            root.addProperty("saved", System.currentTimeMillis());
            root.add("mods", arr);
            Path dir = snapshotDir(gameDir);
            Files.createDirectories(dir);
            // Запись через временный файл и перемещение, чтобы сбой не
            // оставил битый снимок на месте рабочего.
            Path tmp = dir.resolve(modVersion + ".json.tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, dir.resolve(modVersion + ".json"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOG.warning("Не удалось сохранить снимок версии " + modVersion + ": " + e.getMessage());
        }
    }

    /** Читает снимок выбранной версии, либо null, если его нет. */
    private List<ModEntry> loadSnapshot() throws IOException {
        Path file = snapshotDir(gameDir).resolve(modVersion + ".json");
        if (!Files.isRegularFile(file)) return null;
        try {
            JsonObject root = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            List<ModEntry> list = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray("mods")) {
                JsonObject o = el.getAsJsonObject();
                String name = o.get("filename").getAsString();
                // Пропускаем пустые имена, имена с разделителем пути или
                // двоеточием и файлы не .jar.
                if (name.isBlank() || name.contains("/") || name.contains("\\")
                        || name.contains(":") || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    continue;
                }
                long size = o.has("size") ? o.get("size").getAsLong() : 0;
                list.add(new ModEntry(name, "", o.get("hash").getAsString(),
                        size, Source.OFFLINE));
            }
            return list;
        } catch (Exception e) {
            throw new IOException("Локальный снимок версии " + modVersion + " повреждён", e);
        }
    }

    /**
     * Подготавливает mods/ под выбранную версию без обращения к сети:
     * недостающие файлы восстанавливаются только из проверенного локального
     * хранилища.
     */
    public void syncOffline(boolean removeUnlisted) throws Exception {
        List<ModEntry> snapshot = loadSnapshot();
        if (snapshot == null) {
            // Снимков нет совсем: запуск с тем, что уже лежит в mods/.
            if (localVersions(gameDir).isEmpty()) {
                LOG.warning("Локальных снимков нет — запуск с текущим содержимым mods");
                return;
            }
            throw new IOException(I18n.text(
                    "Версия «" + modVersion + "» не скачана. Подключитесь к интернету или выберите версию с отметкой ✓.",
                    "Version \"" + modVersion + "\" is not downloaded. "
                            + "Connect to the internet or pick a version marked ✓."));
        }
        File modsDir = new File(gameDir, "mods");
        Files.createDirectories(modsDir.toPath());
        Map<String, File> standard = new HashMap<>();
        Map<String, File> gitBlob = new HashMap<>();
        scanLocalMods(modsDir, standard, gitBlob);

        // Сначала проверяем, что каждый файл версии есть в mods/ или в
        // локальном хранилище; иначе — ошибка до каких-либо перемещений.
        List<String> missing = new ArrayList<>();
        for (ModEntry mod : snapshot) {
            File target = new File(modsDir, mod.filename);
            String hash = mod.hashValue().toLowerCase(Locale.ROOT);
            if (target.exists()) {
                String h = mod.isGitBlobHash()
                        ? computeGitBlobSha1(target)
                        : computeHash(target, mod.algorithm());
                if (h.equalsIgnoreCase(mod.hashValue())) continue;
            }
            if (findLocal(mod, hash, target, modsDir, standard, gitBlob) == null) {
                missing.add(mod.filename);
            }
        }
        if (!missing.isEmpty()) {
            throw new IOException(I18n.text(
                    "Для автономного запуска версии «" + modVersion + "» не хватает файлов: "
                            + String.join(", ", missing) + ". Запустите её один раз с интернетом.",
                    "Missing files for offline launch of \"" + modVersion + "\": "
                            + String.join(", ", missing) + ". Launch it once while online."));
        }
        for (ModEntry mod : snapshot) {
            if (cancelRequested) throw new CancelledException();
            File target = new File(modsDir, mod.filename);
            String hash = mod.hashValue().toLowerCase(Locale.ROOT);
            boolean exists = target.exists();
            if (exists) {
                String h = mod.isGitBlobHash()
                        ? computeGitBlobSha1(target)
                        : computeHash(target, mod.algorithm());
                if (h.equalsIgnoreCase(mod.hashValue())) continue;
            }
            File found = findLocal(mod, hash, target, modsDir, standard, gitBlob);
            if (found == null) continue;
            restoreLocal(found, target, exists);
            forget(standard, found);
            forget(gitBlob, found);
            disableOldVersions(modsDir, mod.filename);
        }
        if (removeUnlisted) disableUnknownMods(snapshot, modsDir);
    }

    /**
     * Загружает список версий модпака с сервера для выпадающего списка.
     * Если список получить не удалось, возвращает список из одной "latest".
     *
     * <p>Формат versions.json:
     * <pre>{@code
     * { "versions": ["1.2.0", "latest", "1.1.0"] }
     * }</pre>
     * </p>
     */
    public static List<String> fetchAvailableVersions(String serverMode) {
        List<String> ids = fetchAvailableVersionsOrNull(serverMode);
        return ids != null ? ids : new ArrayList<>(List.of(DEFAULT_VERSION));
    }

    /**
     * То же, что {@link #fetchAvailableVersions}, но возвращает {@code null},
     * если список версий получить не удалось.
     */
    public static List<String> fetchAvailableVersionsOrNull(String serverMode) {
        boolean tryPrimary = !"Запасной".equals(serverMode);
        boolean tryGithub = !"Официальный".equals(serverMode);
        if (tryPrimary) {
            try {
                String json = FileDownloader.readUtf8(PRIMARY_VERSIONS_URL,
                        8_000, 10_000);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                List<String> ids = new ArrayList<>();
                for (JsonElement el : root.getAsJsonArray("versions")) {
                    String id = el.isJsonObject()
                            ? el.getAsJsonObject().get("id").getAsString()
                            : el.getAsString();
                    if (isValidVersionId(id) && !ids.contains(id)) ids.add(id);
                }
                if (!ids.isEmpty()) return ids;
            } catch (Exception e) {
                LOG.warning("Не удалось получить список версий с основного сервера: " + e.getMessage());
            }
        }
        if (tryGithub) {
            try {
                // Версии — это подпапки mods/, поэтому берём их из корня папки mods/ через GitHub API.
                String json = FileDownloader.readUtf8(GITHUB_API_URL, 8_000, 10_000);
                JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
                List<String> ids = new ArrayList<>();
                for (JsonElement el : arr) {
                    JsonObject o = el.getAsJsonObject();
                    if (o.has("type") && "dir".equals(o.get("type").getAsString())) {
                        String id = o.get("name").getAsString();
                        if (!isValidVersionId(id) || id.startsWith("_")) continue;
                        ids.add(id);
                    }
                }
                if (ids.isEmpty()) return null;
                ids.sort((a, b) -> {
                    if (a.equals(DEFAULT_VERSION)) return -1;
                    if (b.equals(DEFAULT_VERSION)) return 1;
                    return compareVersions(b, a); // новые сверху
                });
                return ids;
            } catch (Exception e) {
                LOG.warning("Не удалось получить список версий с резервного сервера: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    /** Сравнение версий по числовым компонентам ("1.2.0" > "1.1.0"); нецифровые хвосты игнорируются. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseIntSafe(pa[i]) : 0;
            int y = i < pb.length ? parseIntSafe(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*$", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Обрабатывает один мод в оптимизированном режиме.
     * Использует предвычисленные индексы вместо повторного сканирования директории.
     */
    private void processOneModOptimized(ModEntry mod, File modsDir, double pct,
                                        Map<String, File> localStandard,
                                        Map<String, File> localGitBlob) throws Exception {
        File targetFile = new File(modsDir, mod.filename);
        String targetHash = mod.hashValue().toLowerCase(Locale.ROOT);
        boolean targetExists = targetFile.exists();

        // 1. Целевой файл уже совпадает с хешем сервера — ничего не делаем.
        if (targetExists) {
            String localHash = mod.isGitBlobHash()
                    ? computeGitBlobSha1(targetFile)
                    : computeHash(targetFile, mod.algorithm());
            if (localHash.equalsIgnoreCase(mod.hashValue())) {
                return;
            }
        }

        // 2. Ищем файл с таким же хешем в локальном хранилище.
        File found = findLocal(mod, targetHash, targetFile, modsDir, localStandard, localGitBlob);
        if (found != null) {
            restoreLocal(found, targetFile, targetExists);
            forget(localStandard, found);
            forget(localGitBlob, found);
            LOG.info("Восстановлен из локального кэша: " + mod.filename);
            disableOldVersions(modsDir, mod.filename);
            return;
        }

        // 3. Настоящее скачивание нужно только при отсутствии или несовпадении.
        progress(I18n.text("Загрузка: ", "Downloading: ") + mod.filename, pct);
        downloadMod(mod, targetFile);

        // Проверяем целостность скачанного файла
        String downloaded = mod.isGitBlobHash()
                ? computeGitBlobSha1(targetFile)
                : computeHash(targetFile, mod.algorithm());
        if (!downloaded.equalsIgnoreCase(mod.hashValue())) {
            Files.deleteIfExists(targetFile.toPath());
            throw new IOException("Ошибка проверки целостности файла: " + mod.filename);
        }

        disableOldVersions(modsDir, mod.filename);
    }

    private File findLocal(ModEntry mod, String targetHash, File targetFile, File modsDir,
                           Map<String, File> localStandard,
                           Map<String, File> localGitBlob) {
        Map<String, File> primary = mod.isGitBlobHash() ? localGitBlob : localStandard;
        File f = primary.get(targetHash);
        if (f != null && f.exists() && !f.equals(targetFile)) return f;
        if (!disabledScanned) {
            disabledScanned = true;
            scanJarDirectory(new File(gameDir, "disabled-mods"), disabledStandard, disabledGitBlob);
        }
        Map<String, File> disabled = mod.isGitBlobHash() ? disabledGitBlob : disabledStandard;
        f = disabled.get(targetHash);
        return f != null && f.exists() ? f : null;
    }

    private void restoreLocal(File found, File target, boolean targetExists) throws IOException {
        Path foundPath = found.toPath();
        Path targetPath = target.toPath();
        if (!targetExists) {
            Files.move(foundPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Path tmp = targetPath.resolveSibling(target.getName() + ".swap");
        Files.move(targetPath, tmp, StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.move(foundPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.move(tmp, targetPath, StandardCopyOption.REPLACE_EXISTING);
            throw e;
        }
        Path disabledDir = Path.of(gameDir, "disabled-mods");
        Files.createDirectories(disabledDir);
        Files.move(tmp, disabledDir.resolve(target.getName()),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static void forget(Map<String, File> map, File file) {
        map.values().removeIf(v -> v.equals(file));
    }

    /**
     * Сканирует mods/ и строит индексы хешей для быстрого поиска.
     */
    private void scanLocalMods(File modsDir, Map<String, File> standard, Map<String, File> gitBlob) {
        scanJarDirectory(modsDir, standard, gitBlob);
    }

    private void scanJarDirectory(File dir, Map<String, File> standard, Map<String, File> gitBlob) {
        File[] jars = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            try {
                String sha256 = computeHash(jar, "SHA-256");
                standard.put(sha256.toLowerCase(Locale.ROOT), jar);
                String blobSha1 = computeGitBlobSha1(jar);
                gitBlob.put(blobSha1.toLowerCase(Locale.ROOT), jar);
            } catch (Exception ignored) {}
        }
    }

    /** Вычисляет git blob SHA-1, которым GitHub Contents API идентифицирует содержимое файла. */
    public static String computeGitBlobSha1(File file) throws Exception {
        long size = file.length();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(("blob " + size + "\0").getBytes(StandardCharsets.UTF_8));
        try (InputStream is = new BufferedInputStream(
                new FileInputStream(file))) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = is.read(buf)) != -1) md.update(buf, 0, read);
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(40);
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ─── Хэширование ─────────────────────────────────────────────────────────────

    /** Вычисляет хэш файла выбранным алгоритмом MD5 / SHA-1 / SHA-256. */
    public static String computeHash(File file, String algorithm) throws Exception {
        return FileDownloader.computeHash(file.toPath(), algorithm);
    }

    // ─── Управление версиями модов ───────────────────────────────────────────────

    /**
     * Отключает старые версии мода с тем же базовым именем.
     * Например, если устанавливаем sodium-0.6.jar, отключаем sodium-0.5.jar.
     */
    private void disableOldVersions(File modsDir, String targetFilename) throws IOException {
        String base = extractModBase(targetFilename);
        File[] jars = modsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            if (jar.getName().equals(targetFilename)) continue;
            if (extractModBase(jar.getName()).equalsIgnoreCase(base)) {
                disableMod(jar);
            }
        }
    }

    /**
     * Извлекает базовое имя мода без версионных суффиксов.
     * Пример: "sodium-fabric-0.5.11+mc1.20.4.jar" → "sodium-fabric"
     */
    private String extractModBase(String filename) {
        String name = filename.replaceAll("\\.jar$", "");
        // Удаляем числовые суффиксы версий: -0.5.11, -1.20.4, _0.1 и подобные
        name = name.replaceAll("-\\d+.*$", "");
        name = name.replaceAll("_\\d+.*$", "");
        return name;
    }

    /**
     * Отключает моды из mods/, которых нет в списке с сервера.
     * Файлы не удаляются — только перемещаются в disabled-mods/.
     */
    private void disableUnknownMods(List<ModEntry> serverMods, File modsDir) throws IOException {
        Set<String> known = new HashSet<>();
        for (ModEntry mod : serverMods) known.add(mod.filename.toLowerCase(Locale.ROOT));

        File[] jars = modsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) return;

        for (File jar : jars) {
            if (!known.contains(jar.getName().toLowerCase(Locale.ROOT))) {
                disableMod(jar);
            }
        }
    }

    /** Перемещает файл мода в disabled-mods/. */
    private void disableMod(File mod) throws IOException {
        Path disabledDirectory = Path.of(gameDir, "disabled-mods");
        Files.createDirectories(disabledDirectory);
        Files.move(mod.toPath(), disabledDirectory.resolve(mod.getName()),
                StandardCopyOption.REPLACE_EXISTING);
        LOG.info("Отключён лишний мод: " + mod.getName());
    }

    // ─── HTTP ─────────────────────────────────────────────────────────────────────

    /** Выполняет HTTP GET и возвращает тело ответа как строку. Использует общий FileDownloader. */
    private String httpGet(String urlStr) throws Exception {
        return FileDownloader.readUtf8(urlStr, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /**
     * Скачивает мод через общий FileDownloader; отмена во время скачивания
     * превращается в {@link CancelledException}.
     */
    private void downloadMod(ModEntry mod, File target) throws Exception {
        try {
            FileDownloader.download(mod.url, target.toPath(),
                    CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS,
                    mod.size,
                    // gitblob-хэш проверяется после скачивания отдельно; остальные — при скачивании
                    mod.isGitBlobHash() ? null : mod.hashValue(),
                    mod.isGitBlobHash() ? null : mod.algorithm(),
                    () -> cancelRequested);
        } catch (CancellationException e) {
            throw new CancelledException();
        }
    }

    // ─── Прогресс ─────────────────────────────────────────────────────────────────

    private void progress(String message, double p) {
        LOG.info(message);
        progressCallback.accept(message, Math.max(0.0, Math.min(1.0, p)));
    }

    private String sourceName(Source source) {
        return switch (source) {
            case PRIMARY -> I18n.text("основной сервер", "primary server");
            case GITHUB -> I18n.text("резервный сервер", "fallback server");
            case OFFLINE -> I18n.text("автономный режим", "offline mode");
        };
    }

    // ─── Модель данных ────────────────────────────────────────────────────────────

    /**
     * Описание одного мода из списка с сервера.
     */
    public static class ModEntry {
        public final String filename;
        /** URL для скачивания. */
        public final String url;
        /** Ожидаемый хэш. Для основного сервера — SHA-256 / SHA-1 / MD5; для GitHub fallback — git blob SHA-1. */
        public final String hash;
        public final long size;
        /** Источник, из которого получена запись. */
        public final Source source;

        ModEntry(String filename, String url, String hash, long size, Source source) {
            this.filename = filename;
            this.url = url;
            this.hash = hash != null ? hash : "";
            this.size = size;
            this.source = source;
        }

        /** Создаёт ModEntry из JSON-объекта index.json. */
        static ModEntry fromJson(JsonObject obj, Source source, String baseUrl) {
            String filename = obj.has("filename") ? obj.get("filename").getAsString() : "";
            String url = obj.has("url") ? obj.get("url").getAsString() : "";
            String hash = obj.has("hash") ? obj.get("hash").getAsString() : "";
            long size = obj.has("size") ? obj.get("size").getAsLong() : 0;

            if (url.isEmpty() && !filename.isEmpty()) {
                url = baseUrl + filename;
            }
            return new ModEntry(filename, url, hash, size, source);
        }

        ModEntry validated() throws IOException {
            if (filename.isBlank() || filename.length() > 180
                    || filename.contains("/") || filename.contains("\\")
                    || filename.contains(":")
                    || !filename.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                throw new IOException("Некорректное имя файла в индексе модов");
            }
            URI parsed;
            try {
                parsed = URI.create(url);
            } catch (IllegalArgumentException e) {
                throw new IOException("Некорректная ссылка для " + filename, e);
            }
            String scheme = parsed.getScheme() == null
                    ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https") || parsed.getHost() == null) {
                throw new IOException("Недопустимая ссылка для " + filename);
            }
            String value = hashValue();
            int expectedLength = isGitBlobHash() ? 40
                    : switch (algorithm()) {
                        case "SHA-256" -> 64;
                        case "SHA-1" -> 40;
                        case "MD5" -> 32;
                        default -> -1;
                    };
            if (value.length() != expectedLength || !value.matches("[0-9a-fA-F]+")) {
                throw new IOException("Некорректный хэш для " + filename);
            }
            if (size < 0) {
                throw new IOException("Некорректный размер для " + filename);
            }
            return this;
        }

        /** true, если хэш — git blob SHA-1 (префикс "gitblob:"). */
        public boolean isGitBlobHash() {
            return hash.startsWith("gitblob:");
        }

        /** Определяет алгоритм хэширования по формату хэша. */
        public String algorithm() {
            if (hash.startsWith("sha256:") || hash.length() == 64) return "SHA-256";
            if (hash.startsWith("sha1:") || hash.length() == 40) return "SHA-1";
            if (hash.startsWith("md5:") || hash.length() == 32) return "MD5";
            return "SHA-256";
        }

        /** Возвращает чистое значение хэша без префикса алгоритма. */
        public String hashValue() {
            int colon = hash.indexOf(':');
            return colon >= 0 ? hash.substring(colon + 1) : hash;
        }
    }
}
