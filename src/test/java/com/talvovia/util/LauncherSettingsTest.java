package com.talvovia.util;

import com.talvovia.StandIns;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherSettingsTest {
    @Test
    void settingsAreKeptInLauncherProperties() throws IOException {
        Path home = StandIns.isolateHome();
        LauncherSettings settings = new LauncherSettings();
        settings.setRamGb(6);
        settings.setGameDirectory(home.resolve("game").toString());
        settings.setJavaPath("/opt/jdk-21/bin/java");
        settings.setDownloadServer("Запасной");
        settings.setLanguage("en");
        settings.setWindowSize(900.4, 700);

        assertTrue(Files.isRegularFile(home.resolve(".config/talvovia/launcher.properties")));
        LauncherSettings again = new LauncherSettings();
        assertEquals(6, again.ramGb(4, 16));
        assertEquals(home.resolve("game").toString(), again.gameDirectory());
        assertEquals("/opt/jdk-21/bin/java", again.javaPath());
        assertEquals("Запасной", again.downloadServer());
        assertEquals("en", again.language());
        assertArrayEquals(new double[] {900, 700}, again.windowSize());
    }

    @Test
    void oldSingleValueFilesAreTakenOverButNeverOverKeptValues() throws IOException {
        Path home = StandIns.isolateHome();
        StandIns.write(home.resolve(".talvovia_username"), " Steve_1 \n");
        StandIns.write(home.resolve(".talvovia_ram"), "8");
        StandIns.write(home.resolve(".talvovia_windowsize"), "1024x768");
        StandIns.write(home.resolve(".config/talvovia/launcher.properties"), "ramGb=3\n");

        LauncherSettings settings = new LauncherSettings();
        assertEquals("Steve_1", settings.username());
        assertEquals(3, settings.ramGb(4, 16));
        assertArrayEquals(new double[] {1024, 768}, settings.windowSize());
        assertTrue(Files.readString(settings.file()).contains("username=Steve_1"));
    }
}
