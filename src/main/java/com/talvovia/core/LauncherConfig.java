package com.talvovia.core;

/** Постоянные лаунчера: имя, версия, версии игры и адреса внешних серверов. */
public final class LauncherConfig {
    public static final String APP_NAME = "TalvoVia";
    public static final String LAUNCHER_VERSION = "1.0.0";

    /** Версия Minecraft сборки (требует Java 21). */
    public static final String MINECRAFT_VERSION = "1.21.1";
    /** Версия загрузчика Fabric. */
    public static final String FABRIC_LOADER_VERSION = "0.16.10";

    /** Лента обновлений лаунчера: {"version", "url", "sha256"}. */
    public static final String UPDATE_URL =
            System.getProperty("talvovia.updateUrl", "https://203.0.113.10/launcher/version.json");
    /** Манифест версий игры. */
    public static final String MANIFEST_URL = System.getProperty("talvovia.manifestUrl",
            "https://launchermeta.mojang.com/mc/game/version_manifest.json");
    /** Объекты ресурсов игры: &lt;база&gt;/&lt;2 символа хэша&gt;/&lt;хэш&gt;. */
    public static final String ASSETS_URL =
            System.getProperty("talvovia.assetsUrl", "https://resources.download.minecraft.net");
    /** Сервис профилей загрузчика Fabric. */
    public static final String FABRIC_META_URL =
            System.getProperty("talvovia.fabricMetaUrl", "https://meta.fabricmc.net");

    private LauncherConfig() {
    }
}
