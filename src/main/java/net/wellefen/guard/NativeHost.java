package net.wellefen.guard;

/**
 * The Java side of the guard's native library. Every method degrades to a neutral value when
 * the native is not available or fails: the absence of a result is not a finding by itself.
 */
public final class NativeHost {

    private NativeHost() {}

    private static native byte[] probeJarSha256();

    private static native int probeDebuggerFlags();

    private static native int probeGuardCode();

    /** Forces initialisation of Protocol, which brings the native library in. */
    private static void ensureLibrary() throws ClassNotFoundException {
        // With initialise set to true, Protocol's static initialiser runs on the first call only.
        // If it failed, later calls throw, and every probe returns its neutral value.
        Class.forName("net.wellefen.guard.Protocol", true, NativeHost.class.getClassLoader());
    }

    /**
     * The SHA-256 of the guard's own jar, computed by the native. Null if the native fails or
     * does not return 32 bytes.
     */
    static String guardJarSha256() {
        try {
            ensureLibrary();
            byte[] hash = probeJarSha256();
            // 32 bytes is the length of a SHA-256 digest.
            return hash == null || hash.length != 32 ? null
                : java.util.HexFormat.of().formatHex(hash);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Debugger traces found by the native; 0 on a native error. */
    static int debuggerFlags() {
        try {
            ensureLibrary();
            return probeDebuggerFlags();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The native's check of the guard's own code. A native error gives false. */
    static boolean guardCodeTampered() {
        try {
            ensureLibrary();
            // Only exactly 1 means tampered; any other value reads as untouched.
            return probeGuardCode() == 1;
        } catch (Throwable t) {
            return false;
        }
    }
}
