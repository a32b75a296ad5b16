/*
 * Shared HTTP reads, downloads and file hashing for the launcher. open applies timeouts, redirects
 * and a User-Agent, and turns any non-2xx status into an IOException before a body is read.
 * readUtf8 returns a whole body as text. download streams into a ".part" file beside the target,
 * hashing as it writes, and moves it over the target only after the size and hash checks pass.
 * computeHash and download both produce lowercase hex through hex, and callers compare it against
 * feed values ignoring case.
 */
package com.talvovia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Общие HTTP-загрузки и хэши для лаунчера. */
public final class FileDownloader {
    private FileDownloader() {
    }

    /** GET; тело ответа как UTF-8. Ответ не 2xx — IOException. */
    public static String readUtf8(String url, int connectMs, int readMs) throws IOException {
        // A non-2xx status already fails inside open, so only successful bodies are read here.
        HttpURLConnection connection = open(url, connectMs, readMs);
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Disconnects even when reading the body throws.
            connection.disconnect();
        }
    }

    /** Хэш файла (MD5 / SHA-1 / SHA-256) в нижнем регистре. */
    public static String computeHash(Path file, String algorithm) throws IOException {
        MessageDigest digest = digest(algorithm);
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Скачивает url во временный файл рядом с target и только после проверки размера (если он
     * больше 0) и хэша (если задан) переносит его на место target. При ошибке или отмене
     * временный файл удаляется; отмена — {@link CancellationException}.
     */
    public static void download(String url, Path target, int connectMs, int readMs,
                                long expectedSize, String expectedHash, String algorithm,
                                BooleanSupplier cancelled) throws IOException {
        // The parent is taken from the absolute path, so a bare file name still gets a directory
        // to create and write into.
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary file sits in the target's own directory so the final move stays on one
        // file system. Its random name part keeps concurrent downloads of one target apart, e.g.
        // "client.jar<random>.part".
        Path temporary = Files.createTempFile(parent, target.getFileName().toString(), ".part");
        try {
            // Without an expected hash no digest is created and the hash check below is skipped.
            MessageDigest digest = expectedHash == null ? null : digest(algorithm);
            long size = 0;
            HttpURLConnection connection = open(url, connectMs, readMs);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked after each read and before writing it, so a cancel takes effect at
                    // the next buffer without adding more data.
                    if (cancelled != null && cancelled.getAsBoolean()) {
                        throw new CancellationException("Загрузка отменена");
                    }
                    output.write(buffer, 0, read);
                    if (digest != null) digest.update(buffer, 0, read);
                    size += read;
                }
            } finally {
                connection.disconnect();
            }
            // An expected size of 0 or less skips this check; otherwise even one missing byte
            // fails the download.
            if (expectedSize > 0 && size != expectedSize) {
                throw new IOException(I18n.text("Неверный размер файла ", "Wrong file size of ")
                        + target.getFileName() + ": " + size + " / " + expectedSize);
            }
            // Compared ignoring case, so uppercase hashes from a feed still match the lowercase
            // hex.
            if (digest != null && !hex(digest.digest()).equalsIgnoreCase(expectedHash)) {
                throw new IOException(I18n.text("Хэш файла не совпадает: ", "File hash mismatch: ")
                        + target.getFileName());
            }
            // Reached only after both checks pass, so a failed or cancelled download never
            // replaces an existing target.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; on any
            // exception it removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    private static HttpURLConnection open(String url, int connectMs, int readMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect ends with its 3xx status and is rejected below.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "TalvoVia-Launcher");
        // Asking for the response code sends the request, so connection and status errors surface
        // here.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status + ": " + url);
        }
        return connection;
    }

    private static MessageDigest digest(String algorithm) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so every caller deals only with IOException.
            throw new IOException("Неизвестный алгоритм хэша: " + algorithm, e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Formatting a byte with %02x gives two lowercase digits of its unsigned value, so the
        // byte -1 becomes "ff".
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
