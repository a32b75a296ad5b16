/*
 * Finds a Java 21 runtime by running each candidate's "-version" and parsing the quoted version
 * string. candidates builds an ordered list: JAVA_HOME, each PATH entry, then every subfolder of
 * per-OS JDK install roots and ~/.jdks. findRequiredJava returns the first candidate whose
 * detectFeatureVersion is exactly 21. Any failure to run, time out or parse yields -1 instead of
 * an exception.
 */
package com.talvovia.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Поиск Java 21, которая нужна игре. */
public final class JavaFinder {
    private static final int REQUIRED = 21;
    /**
     * Captures the quoted text after "version", so the line openjdk version "21.0.5" yields
     * 21.0.5.
     */
    private static final Pattern VERSION = Pattern.compile("version \"([^\"]+)\"");

    /** Найденная Java. */
    public record Found(Path executable) {
    }

    private JavaFinder() {
    }

    /**
     * Запускает java -version и возвращает основной номер версии ("21.0.5" → 21, "1.8.0_402" → 8),
     * либо отрицательное число, если файл не запускается как Java.
     */
    public static int detectFeatureVersion(Path executable) {
        // Missing paths and directories return -1 without starting a process, which also filters
        // PATH entries that hold no java.
        if (executable == null || !Files.isRegularFile(executable)) return -1;
        try {
            Process process = new ProcessBuilder(executable.toString(), "-version")
                    .redirectErrorStream(true).start();
            // Closing stdin keeps the child from waiting for input it will never get.
            process.getOutputStream().close();
            // The output is read to its end before waiting, so the child cannot stall on a full
            // pipe; the 15-second limit applies after that.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return -1;
            }
            Matcher m = VERSION.matcher(output);
            if (process.exitValue() != 0 || !m.find()) return -1;
            // "1.8.0_402" splits into 1, 8, 0, 402 and the leading 1 selects 8; "21+35" splits
            // into 21, 35 and gives 21.
            String[] parts = m.group(1).split("[._+-]");
            int feature = Integer.parseInt(parts[0]);
            return feature == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : feature;
        } catch (IOException | NumberFormatException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Первая Java 21 из JAVA_HOME, PATH и обычных папок JDK, либо null. */
    public static Found findRequiredJava() {
        for (Path candidate : candidates()) {
            // The first candidate reporting exactly 21 wins, so the list order decides between
            // several installed Java 21 runtimes.
            if (detectFeatureVersion(candidate) == REQUIRED) {
                return new Found(candidate.toAbsolutePath());
            }
        }
        return null;
    }

    private static List<Path> candidates() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // The same executable name is used for JAVA_HOME, PATH entries and the JDK roots.
        String exe = os.contains("win") ? "java.exe" : "java";
        List<Path> result = new ArrayList<>();
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) result.add(Path.of(javaHome, "bin", exe));
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                // Each PATH directory is added without a check; detectFeatureVersion later returns
                // -1 for those without a java file.
                if (!dir.isBlank()) result.add(Path.of(dir, exe));
            }
        }
        List<Path> roots = new ArrayList<>();
        String home = System.getProperty("user.home", ".");
        if (os.contains("win")) {
            for (String env : new String[] {"ProgramFiles", "ProgramFiles(x86)"}) {
                String base = System.getenv(env);
                if (base == null) continue;
                for (String vendor : new String[] {"Java", "Eclipse Adoptium", "Microsoft", "Zulu", "Amazon Corretto"}) {
                    roots.add(Path.of(base, vendor));
                }
            }
        } else if (os.contains("mac")) {
            roots.add(Path.of("/Library/Java/JavaVirtualMachines"));
            roots.add(Path.of(home, "Library", "Java", "JavaVirtualMachines"));
        } else {
            roots.add(Path.of("/usr/lib/jvm"));
            roots.add(Path.of("/usr/java"));
            roots.add(Path.of("/opt/java"));
        }
        // Added on every OS after the per-OS roots, so its JDKs are tried last.
        roots.add(Path.of(home, ".jdks"));
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (DirectoryStream<Path> jdks = Files.newDirectoryStream(root)) {
                for (Path jdk : jdks) {
                    // On macOS each JDK folder is a bundle whose runtime lies under Contents/Home.
                    Path jdkHome = os.contains("mac") ? jdk.resolve("Contents").resolve("Home") : jdk;
                    result.add(jdkHome.resolve("bin").resolve(exe));
                }
            } catch (IOException ignored) {
                // Папку нельзя прочитать — пропускаем.
            }
        }
        return result;
    }
}
