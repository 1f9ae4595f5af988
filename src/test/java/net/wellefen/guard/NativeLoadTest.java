/*
 * Checks that `NativeLoad.load` throws `UnsatisfiedLinkError` for a name other than the guard's
 * library, when no natives directory is set, and for a library file whose bytes differ from the
 * guard's copy.
 */
package net.wellefen.guard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeLoadTest {

    @Test
    void refusesWithoutNativesAnotherNameOrAChangedFile(@TempDir Path copy) throws Exception {
        // The property is restored in `finally` because other tests in this JVM read it.
        String natives = System.getProperty("wellefen.natives");
        try {
            assertRefused("not the guard's library", "other");
            System.clearProperty("wellefen.natives");
            assertRefused("gave no natives directory", "wellefen_guard");

            Path dll = Files.createDirectories(copy.resolve("windows-x64")).resolve("wellefen_guard.dll");
            byte[] bytes = Files.readAllBytes(Path.of(natives, "windows-x64", "wellefen_guard.dll"));
            // Flipping one bit in the middle keeps the file size but changes its content.
            bytes[bytes.length / 2] ^= 1;
            Files.write(dll, bytes);
            System.setProperty("wellefen.natives", copy.toString());
            assertRefused("is not the guard's copy", "wellefen_guard");
        } finally {
            System.setProperty("wellefen.natives", natives);
        }
    }

    private static void assertRefused(String why, String name) {
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> NativeLoad.load(name));
        assertTrue(e.getMessage().contains(why), e.getMessage());
    }
}
