package net.wellefen.guard;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Loads the guard's native library only from the natives directory given by the launcher, and
 * only if its SHA-256 matches the hash packaged in the guard's jar; the bytes checked are the
 * bytes loaded.
 */
public final class NativeLoad {

    private NativeLoad() {}

    private static final String PROPERTY = "wellefen.natives";
    private static final String FOLDER = "windows-x64";
    private static final String RESOURCE = "/wellefen/guard/native.properties";

    /**
     * Loads the guard's own library, verifying it against the hash from the jar. Any mismatch
     * or missing piece throws an UnsatisfiedLinkError.
     */
    public static void load(String name) {
        Properties meta = new Properties();
        try (InputStream in = NativeLoad.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                // Every failure is raised as an UnsatisfiedLinkError, the same type System.load
                // throws, so callers handle a single error type.
                throw new UnsatisfiedLinkError(name + ": the guard jar has no native.properties");
            }
            meta.load(in);
        } catch (java.io.IOException e) {
            throw new UnsatisfiedLinkError(name + ": " + e.getMessage());
        }
        String dll = meta.getProperty("dll");
        String sha = meta.getProperty("sha256");
        // The requested library name must be the one the jar's properties describe; any other name
        // is refused.
        if (!name.equals(meta.getProperty("library")) || dll == null || sha == null) {
            throw new UnsatisfiedLinkError(name + ": not the guard's library");
        }
        String dir = System.getProperty(PROPERTY);
        if (dir == null || dir.isEmpty()) {
            throw new UnsatisfiedLinkError(name + ": the launcher gave no natives directory ("
                + PROPERTY + ")");
        }
        // Only <dir>/windows-x64/<dll> is looked at, with dir taken from the PROPERTY system
        // property.
        Path file = Path.of(dir, FOLDER, dll);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            throw new UnsatisfiedLinkError(file + ": " + e.getMessage());
        }
        // Ignoring case lets the packaged hash be written in either case, since HexFormat produces
        // lowercase.
        if (!sha.equalsIgnoreCase(sha256(bytes))) {
            throw new UnsatisfiedLinkError(file + " is not the guard's copy; not loaded");
        }
        // The checked bytes are loaded from a copy in a new private folder, so the file in the
        // natives directory can no longer be swapped between the check and the load.
        Path copy;
        try {
            copy = Files.write(Files.createTempDirectory("wellefen-guard").resolve(dll), bytes);
        } catch (java.io.IOException e) {
            throw new UnsatisfiedLinkError(file + ": " + e.getMessage());
        }
        try {
            // System.load requires an absolute path.
            System.load(copy.toAbsolutePath().toString());
        } finally {
            // The copy and its folder go at once where the system lets a loaded library's file go.
            copy.toFile().delete();
            copy.getParent().toFile().delete();
        }
    }

    private static String sha256(byte[] data) {
        try {
            return java.util.HexFormat.of().formatHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is required by the Java spec
        }
    }
}
