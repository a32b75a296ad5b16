/*
 * Checks JavaFinder.detectFeatureVersion: it must report the running JVM's feature version, and 21
 * for StandIns.JAVA21. It must give a negative value for a script whose output is not a Java
 * version, and for a path that does not exist.
 */
package com.talvovia.util;

import com.talvovia.StandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaFinderTest {
    @Test
    void detectsTheFeatureVersionOfARealJava() {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        assertEquals(Runtime.version().feature(), JavaFinder.detectFeatureVersion(java));
        assertEquals(21, JavaFinder.detectFeatureVersion(StandIns.JAVA21));
    }

    @Test
    void aFileThatIsNotJavaIsNegative(@TempDir Path dir) throws IOException {
        // The script is made executable so it runs, and the only failure left is its output.
        Path script = StandIns.write(dir.resolve("java"), "#!/bin/sh\necho 'hello'\n");
        assertTrue(script.toFile().setExecutable(true));
        assertTrue(JavaFinder.detectFeatureVersion(script) < 0);
        assertTrue(JavaFinder.detectFeatureVersion(dir.resolve("missing")) < 0);
    }
}
