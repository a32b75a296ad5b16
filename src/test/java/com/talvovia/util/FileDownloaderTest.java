/*
 * Tests FileDownloader against a jar of 50 000 repeated characters served by the local server. The
 * tests cover the hash output format, downloads that must match a given size and hash before the
 * target is replaced, cancellation, and refusal of a non-2xx answer when reading text. A shared
 * helper checks that no .part file is left in the folder.
 */
package com.talvovia.util;

import com.talvovia.StandIns;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FileDownloaderTest {
    private static Path served;
    private static String url;

    @BeforeAll
    static void server() throws IOException {
        Path data = StandIns.data();
        served = StandIns.jar(data.resolve("mods/1.0.0/mod.jar"), "x".repeat(50_000));
        url = StandIns.start(data) + "/mods/1.0.0/mod.jar";
    }

    @Test
    void computesHashesAsLowercaseHex(@TempDir Path dir) throws IOException {
        Path abc = StandIns.write(dir.resolve("abc"), "abc");
        // The expected values are lowercase hex of 32 and 40 characters, matching MD5's 128 and
        // SHA-1's 160 bits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileDownloader.computeHash(abc, "MD5"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileDownloader.computeHash(abc, "SHA-1"));
    }

    @Test
    void downloadReplacesTheTargetOnlyWhenSizeAndHashMatch(@TempDir Path dir) throws IOException {
        Path target = StandIns.write(dir.resolve("mod.jar"), "old");
        // The expected hash and size come from the served file itself, since jar compression
        // decides the size.
        String sha = FileDownloader.computeHash(served, "SHA-256");
        long size = Files.size(served);

        // Arguments: URL, target, two timeouts of 5000, expected size, expected hash, hash
        // algorithm, and a cancel check. Here the hash is not the file's, so the download must
        // fail.
        assertThrows(IOException.class, () -> FileDownloader.download(url, target, 5000, 5000,
                size, "0".repeat(64), "SHA-256", () -> false));
        // The size is one byte over and there is no hash, so only the size check can fail it.
        assertThrows(IOException.class, () -> FileDownloader.download(url, target, 5000, 5000,
                size + 1, null, null, () -> false));
        // Both failures leave the old target untouched.
        assertEquals("old", Files.readString(target));
        assertNoPartialFile(dir);

        FileDownloader.download(url, target, 5000, 5000, size, sha, "SHA-256", () -> false);
        assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(target));
    }

    @Test
    void cancelledDownloadLeavesNoFile(@TempDir Path dir) throws IOException {
        Path target = dir.resolve("mod.jar");
        // The cancel check always answers true, so the download stops with CancellationException
        // and creates no target.
        assertThrows(CancellationException.class, () -> FileDownloader.download(url, target, 5000, 5000,
                0, null, null, () -> true));
        assertFalse(Files.exists(target));
        assertNoPartialFile(dir);
    }

    @Test
    void readUtf8RefusesAnAnswerThatIsNot2xx() {
        // The server has no file at this path.
        assertThrows(IOException.class, () -> FileDownloader.readUtf8(url + ".missing", 5000, 5000));
    }

    private static void assertNoPartialFile(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            assertFalse(files.anyMatch(f -> f.toString().endsWith(".part")));
        }
    }
}
