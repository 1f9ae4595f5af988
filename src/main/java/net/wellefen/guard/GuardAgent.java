package net.wellefen.guard;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Wellefen game client guard agent. It detects classes that do not come from the known jars,
 * tampering with the guard itself, and suspicious JVM startup arguments. Findings are collected
 * as bits with details. The launcher's session and its attestations are read from stdin.
 */
public final class GuardAgent {

    // The bits of the findings mask.
    public static final int UNKNOWN_CLASS   = 0x01;
    public static final int BAD_JVM_ARGS    = 0x02;
    public static final int GUARD_MISSING   = 0x04;
    public static final int GUARD_JAR_UNVERIFIED = 0x08;
    public static final int DEBUGGER_PRESENT = 0x10;
    public static final int INTERNAL_ERROR  = 0x20;
    public static final int SCAN_STALLED    = 0x40;
    public static final int GUARD_CODE_PATCHED = 0x100;

    /** Resource listing class names that are known without being in an indexed jar. */
    static final String NATIVE_KNOWN = "wellefen/guard/native-known.txt";

    /** How often the loaded classes are rescanned. */
    private static final long SCAN_INTERVAL_MS = 2_000;
    /** A scanner silent for longer than this is reported as SCAN_STALLED. */
    private static final long STALL_NANOS = 15_000_000_000L;
    /** Silence on the launcher's attestation stream longer than this closes the game. */
    private static final long LAUNCHER_SILENCE_NANOS = 30_000_000_000L;
    /** Launcher state bit: the game is closing. */
    private static final int CLOSING = 1 << 7;

    /** How many latest differing details are kept besides the first one of each bit. */
    private static final int RECENT = 3;
    /** No more than this many findings are written to stderr. */
    private static final int MAX_LOGGED = 200;

    /** Writes straight to the error descriptor, bypassing any redirection of System.err. */
    private static final java.io.PrintStream RAW_ERR = new java.io.PrintStream(
        new java.io.FileOutputStream(java.io.FileDescriptor.err), true,
        java.nio.charset.StandardCharsets.UTF_8);

    /** Guards the findings state; also makes premain run only once. */
    private static final Object LOCK = new Object();

    private static volatile boolean active;
    /** When the scanner last completed a pass. */
    private static volatile long lastScan = System.nanoTime();
    /** When the last line arrived from the launcher (0 - not a single one yet). */
    private static volatile long lastLauncherLine;
    /** Notified after every finding. */
    private static volatile Runnable listener;
    /** The launcher's hello (or null if it has not arrived / did not come). */
    private static volatile Protocol.Hello hello;
    /** Set once the readHello thread has finished reading the hello. */
    private static volatile boolean helloRead;
    /** The latest attestation from the launcher (or null if it has not arrived / did not come). */
    private static volatile Protocol.Attestation attestation;
    /** The accumulated bitmask of findings. */
    private static int bits;
    /** Counts every finding reported. */
    private static long changes;
    /** The latest differing details, at most RECENT, in order of appearance. */
    private static final java.util.ArrayDeque<String> RECENT_DETAILS = new java.util.ArrayDeque<>();
    /** The first detail reported for each bit. */
    private static final Map<Integer, String> FIRST_DETAILS = new LinkedHashMap<>();
    private static int logged;

    /** The SHA-256 of the guard's own jar, taken at start. */
    private static volatile String jarSha256;

    private static final String GAME_LOADER = "rambox.GameLoader";

    private GuardAgent() {}

    /**
     * Entry point: hashes the guard's jar and starts the hello reader, the scanner, the
     * heartbeat and the launcher watchdog.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        synchronized (LOCK) {
            if (active) {
                return; // premain is called once by the JVM; double protection
            }
            active = true;
        }
        lastScan = System.nanoTime(); // the beat counts from the start: scanner latency - not a stall yet
        System.err.println("[Wellefen Guard] agent started");
        hashOwnJar();
        // The result is not used here; the scan loop reports tampering.
        NativeHost.guardCodeTampered();
        // The hello is read on a separate thread, so the scanner never waits on stdin.
        Thread hello = new Thread(GuardAgent::readHello, "Wellefen-Guard-Hello");
        // Daemon threads never keep the JVM alive after the game's own threads end.
        hello.setDaemon(true);
        hello.start();
        Thread t = new Thread(() -> run(inst), "Wellefen-Guard");
        t.setDaemon(true);
        t.start();
        Thread beat = new Thread(GuardAgent::heartbeat, "Wellefen-Guard-Heartbeat");
        beat.setDaemon(true);
        beat.start();
        Thread watch = new Thread(GuardAgent::watchLauncher, "Wellefen-Guard-Launcher");
        watch.setDaemon(true);
        watch.start();
    }

    /** Prints a numbered heartbeat line with the session id on every interval. */
    private static void heartbeat() {
        // Through the direct error descriptor bypassing the redirects: the beat must not
        // depend on whatever has been done with System.err.
        for (long i = 0;; i++) {
            Protocol.Hello h = hello();
            // This is "none" until the hello arrives; after that it is the session bytes as
            // lowercase hex.
            String sid = h == null ? "none" : java.util.HexFormat.of().formatHex(h.session());
            RAW_ERR.println("[Wellefen Guard] heartbeat " + i + " " + sid);
            try {
                Thread.sleep(SCAN_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The first line of stdin is the launcher's hello. If it is missing or cannot be parsed,
     * there is no launcher session. When the hello announces attestations, the rest of stdin is
     * read as attestation lines.
     */
    private static void readHello() {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8));
        Protocol.Hello h = null;
        try {
            h = Protocol.parseHello(in.readLine());
            hello = h;
            System.err.println("[Wellefen Guard] " + (h != null
                ? "session from the launcher (v" + h.version()
                    + (h.attests() ? ", attested" : "") + ")"
                : "no launcher session"));
        } catch (Exception e) {
            System.err.println("[Wellefen Guard] no launcher session");
        } finally {
            // This is set in finally, so awaitHello stops waiting even when reading failed. hello
            // is written before this flag and both are volatile, so a reader that sees helloRead
            // true also sees the hello.
            helloRead = true;
        }
        // Without an announced attestation stream nothing more is read. lastLauncherLine then
        // stays 0 and the watchdog never fires.
        if (h != null && h.attests()) {
            readAttestations(in); // until the end of the stream
        }
    }

    /**
     * Reads attestation lines until the end of the stream. A "shutdown" line halts the game.
     * Only attestations with a greater lseq replace the current one. If the stream ends while
     * the launcher has not announced closing, the game halts.
     */
    private static void readAttestations(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Every line counts as launcher activity, even an unparseable or replayed one. The
                // watchdog measures silence, not validity.
                lastLauncherLine = System.nanoTime();
                // The shutdown command is checked before any parsing.
                if (line.startsWith("shutdown")) {
                    System.err.println("[Wellefen Guard] the launcher asked the game to close: "
                        + line);
                    // The game stops at once with status 3; halt runs no shutdown hooks.
                    Runtime.getRuntime().halt(3);
                }
                Protocol.Attestation a = Protocol.parseAttestation(line);
                Protocol.Attestation prev = attestation;
                // Freshness: lseq must grow (compared unsigned, so the counter may wrap);
                // a replayed older attestation is ignored.
                if (a != null && (prev == null
                    || Integer.compareUnsigned(a.lseq(), prev.lseq()) > 0)) {
                    attestation = a;
                    // Only a change of bits or state is logged, so a stream of attestations that
                    // only increase lseq stays quiet.
                    if (prev == null || prev.lbits() != a.lbits() || prev.lstate() != a.lstate()) {
                        System.err.println("[Wellefen Guard] launcher attestation #"
                            + Integer.toUnsignedString(a.lseq()) + " bits=0x"
                            + Integer.toHexString(a.lbits()) + " state=0x"
                            + Integer.toHexString(a.lstate()));
                    }
                }
            }
        } catch (Exception e) {
            // A broken stream is treated like its end.
        }
        // The end of the stream is only acceptable once the launcher has announced closing.
        if (closing()) {
            System.err.println("[Wellefen Guard] launcher attestation stream ended (closing)");
        } else {
            System.err.println("[Wellefen Guard] launcher attestation stream ended unexpectedly"
                + "; closing the game");
            Runtime.getRuntime().halt(5);
        }
    }

    /**
     * Halts the game when the launcher has sent nothing for too long, unless it has announced
     * closing. Nothing is checked before the first line from the launcher.
     */
    private static void watchLauncher() {
        while (true) {
            try {
                Thread.sleep(SCAN_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            long t = lastLauncherLine;
            // t == 0 means no line has come yet. Otherwise 30 s of silence, fifteen sleeps of 2 s,
            // halts the game unless the latest attestation carries the closing bit.
            if (t == 0 || System.nanoTime() - t <= LAUNCHER_SILENCE_NANOS || closing()) {
                continue;
            }
            System.err.println("[Wellefen Guard] launcher attestation silent for too long;"
                + " closing the game");
            Runtime.getRuntime().halt(5);
        }
    }

    /** Has the launcher announced closing (an attestation with the closing bit). */
    private static boolean closing() {
        Protocol.Attestation a = attestation;
        // Only the latest accepted attestation counts, so a later one without the bit withdraws
        // the announcement.
        return a != null && (a.lstate() & CLOSING) != 0;
    }

    /** The latest attestation from the launcher, or null if it has not arrived / did not come. */
    public static Protocol.Attestation attestation() { return attestation; }

    /** The launcher's hello delivered to us, or null if it has not arrived / did not come. */
    public static Protocol.Hello hello() { return hello; }

    /** Waits up to {@code ms} milliseconds for the hello to be read and returns it (or null). */
    public static Protocol.Hello awaitHello(long ms) {
        // Example: ms = 500 gives a deadline 500 000 000 ns ahead, polled every 10 ms. An
        // interrupt ends the wait early and restores the interrupt flag for the caller.
        long deadline = System.nanoTime() + ms * 1_000_000L;
        while (!helloRead && System.nanoTime() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return hello;
    }

    /** True once premain has run. */
    public static boolean isActive() {
        return active;
    }

    /** Listener called after every finding. */
    public static void setListener(Runnable r) {
        listener = r;
    }

    /**
     * A consistent snapshot of the findings.
     *
     * @param bits    accumulated bitmask
     * @param detail  details of the findings (comma separated)
     * @param changes change counter - for deciding to resend the report
     */
    public record Snapshot(int bits, String detail, long changes) {}

    /**
     * A consistent snapshot of the findings. SCAN_STALLED is not stored in the mask: it is added
     * here when the scanner has not completed a pass for too long.
     */
    public static Snapshot snapshot() {
        synchronized (LOCK) {
            int b = bits;
            // A stall is reported only after premain has run. 15 s is 7.5 scan intervals, so a
            // single slow pass does not trip it.
            if (active && System.nanoTime() - lastScan > STALL_NANOS) {
                b |= SCAN_STALLED;
            }
            // The first detail of every bit, then the recent ones, without duplicates.
            LinkedHashSet<String> d = new LinkedHashSet<>(FIRST_DETAILS.values());
            d.addAll(RECENT_DETAILS);
            return new Snapshot(b, String.join(",", d), changes);
        }
    }

    static void flag(int bit, String info) {
        boolean fresh;
        synchronized (LOCK) {
            bits |= bit;
            // Every call is counted, duplicates included. selfChecks flags on every pass while a
            // debugger or a patch persists, so in that case changes grows every 2 s.
            changes++;
            // The first detail of a bit is kept; a different later one goes to the window of
            // recent ones - in order of appearance, without duplicates, the last ones kept.
            String first = FIRST_DETAILS.putIfAbsent(bit, info);
            fresh = first == null;
            // Example with RECENT = 3: a bit whose first detail is F, then details A, B, C and D,
            // leaves F in FIRST_DETAILS and B, C, D in the window. A detail pushed out of the
            // window counts as fresh again when it returns.
            if (first != null && !first.equals(info) && !RECENT_DETAILS.contains(info)) {
                fresh = true;
                if (RECENT_DETAILS.size() == RECENT) {
                    RECENT_DETAILS.removeFirst();
                }
                RECENT_DETAILS.addLast(info);
            }
        }
        if (fresh && logged++ < MAX_LOGGED) {
            System.err.println("[Wellefen Guard] finding 0x" + Integer.toHexString(bit) + ": " + info);
        }
        // The listener runs outside LOCK, so a slow listener does not hold up other threads
        // reporting findings. Its exceptions are swallowed, so a listener cannot end the scanner.
        Runnable l = listener;
        if (l != null) {
            try { l.run(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The scanner thread. The index is built once, before the first pass, and each class is
     * checked only once. The seen set holds classes weakly, so unloaded classes can still be
     * collected. Any Throwable ends the loop for good; lastScan then stops moving, and snapshot()
     * adds SCAN_STALLED 15 s later.
     */
    private static void run(Instrumentation inst) {
        try {
            Known known = Known.build();
            checkJvmArguments();
            java.util.Set<Class<?>> seen = java.util.Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>());
            while (true) {
                for (Class<?> c : inst.getAllLoadedClasses()) {
                    if (seen.add(c)) {
                        check(c, known);
                    }
                }
                selfChecks();
                lastScan = System.nanoTime();     // read by snapshot()
                Thread.sleep(SCAN_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            flag(INTERNAL_ERROR, "guard-interrupted");
        } catch (Throwable t) {
            // The detail carries only the simple class name of the failure.
            flag(INTERNAL_ERROR, "guard-" + t.getClass().getSimpleName());
        }
    }

    /**
     * Check one loaded class against the index. Arrays, primitives, hidden and VM-generated
     * classes are skipped, as are the classes of the game loader.
     */
    private static void check(Class<?> c, Known known) {
        // Hidden and VM-generated classes have no class file to index, so they would otherwise
        // always be reported.
        if (c.isArray() || c.isPrimitive() || c.isHidden() || generated(c)) {
            return;
        }
        String name = c.getName();
        ClassLoader cl = c.getClassLoader();
        // The loader is matched by its class name, so every loader instance of that class is
        // skipped.
        if (cl != null && GAME_LOADER.equals(cl.getClass().getName())) {
            return;
        }
        // The application loader and any custom loader must supply an exactly indexed name. Boot
        // classes (null loader) and platform classes fall through to the package check.
        if (cl != null && cl != known.platform) {
            // Any other loader: the class must be in the index.
            if (!known.names.contains(name)) {
                flag(UNKNOWN_CLASS, name + "@" + cl.getClass().getSimpleName());
            }
            return;
        }
        // Boot and platform classes: a package of a boot layer module or an indexed name.
        if (!known.jdkPackages.contains(c.getPackageName())
            && !known.names.contains(name)) {
            flag(UNKNOWN_CLASS, name + "@boot");
        }
    }

    /**
     * A class generated by the VM: a proxy or a stub from reflection. They lack a file in the
     * jar index, but they are not injections.
     */
    static boolean generated(Class<?> c) {
        if (java.lang.reflect.Proxy.class.isAssignableFrom(c)) {
            return true;
        }
        for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) {
            // The superclass is compared by name, since that internal class cannot be referenced
            // directly.
            if (s.getName().equals("jdk.internal.reflect.MagicAccessorImpl")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assessment of the JVM arguments of the current process. {@code -javaagent:} of the
     * guard's own jar is exempted; any other agent, boot class path changes, disabled
     * verification, jdwp and a custom system class loader are findings, and so is a missing
     * -XX:+DisableAttachMechanism.
     */
    static void checkJvmArguments() {
        Path own = guardJar();
        boolean attachDisabled = false;
        for (String raw : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // The argument is lower-cased so that prefixes match regardless of case, e.g.
            // -XBootClassPath. The attach flag is compared on the raw text and must match exactly.
            String a = raw.toLowerCase(Locale.ROOT);
            if (raw.equals("-XX:+DisableAttachMechanism")) {
                attachDisabled = true;
            }
            // An agent is exempted by the real path of its jar; by name only when the guard's
            // own path is unknown.
            boolean agent = a.startsWith("-javaagent:");
            // This parses as (agent && own != null) ? path match : name match. When the guard's
            // own path is known, only the real path exempts an agent. An argument that is not an
            // agent is never ours.
            boolean ours = agent && own != null
                ? own.equals(agentJar(raw))
                : agent && a.contains("wellefen-guard");
            boolean bad = agent
                || a.startsWith("-agentlib:") || a.startsWith("-agentpath:") || a.startsWith("-xrun")
                || a.startsWith("-xbootclasspath")
                || a.equals("-noverify") || a.startsWith("-xverify:none")
                || a.contains("jdwp")
                || a.startsWith("-djava.system.class.loader"); // a custom application class loader
            if (bad && !ours) {
                String arg = sanitizeArg(raw);
                // The detail is the sanitized argument cut to its first 60 characters.
                flag(BAD_JVM_ARGS, "arg:" + (arg.length() > 60 ? arg.substring(0, 60) : arg));
            }
        }
        // A missing -XX:+DisableAttachMechanism is a finding too.
        if (!attachDisabled) {
            flag(BAD_JVM_ARGS, "attach-enabled");
        }
    }

    /** Native checks for a debugger and for patched guard code, run on every scan pass. */
    private static void selfChecks() {
        int dbg = NativeHost.debuggerFlags();
        if (dbg != 0) {
            flag(DEBUGGER_PRESENT, "dbg:0x" + Integer.toHexString(dbg));
        }
        if (NativeHost.guardCodeTampered()) {
            flag(GUARD_CODE_PATCHED, "guard-code");
        }
    }

    /**
     * The SHA-256 (hex) of the guard's own jar, taken at its start; null if it could not be
     * determined.
     */
    public static String jarSha256() {
        return jarSha256;
    }

    /**
     * Hashes the guard's own jar in Java and through the native; if both are there and differ,
     * that is a finding. Failing to read the jar in Java is a finding as well.
     */
    private static void hashOwnJar() {
        String viaJava = null;
        Path jar = guardJar();
        if (jar == null) {
            flag(GUARD_JAR_UNVERIFIED, "jar-location-unknown");
        } else {
            try {
                viaJava = sha256Hex(Files.readAllBytes(jar));
            } catch (java.io.IOException | RuntimeException e) {
                flag(GUARD_JAR_UNVERIFIED, "jar-unreadable-" + e.getClass().getSimpleName());
            }
        }
        String viaNative = NativeHost.guardJarSha256();
        // A missing native hash is not a finding; only two hashes that are both present and differ
        // are.
        if (viaNative != null && viaJava != null && !viaNative.equals(viaJava)) {
            flag(GUARD_JAR_UNVERIFIED, "jar-native-mismatch");
        }
        // The native value is preferred; the Java one is the fallback.
        jarSha256 = viaNative != null ? viaNative : viaJava;
        if (jarSha256 != null) {
            System.err.println("[Wellefen Guard] jar sha256 " + jarSha256
                + (viaNative != null ? " (native)" : ""));
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            return java.util.HexFormat.of().formatHex(
                java.security.MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is required by the Java spec
        }
    }

    /** Normalised (toRealPath) path of the guard's own jar, or null if it cannot be read. */
    private static Path guardJar() {
        try {
            var cs = GuardAgent.class.getProtectionDomain().getCodeSource();
            if (cs == null || cs.getLocation() == null) {
                return null;
            }
            // toRealPath resolves links and relative segments, so this path compares equal to the
            // real path agentJar gives for the same file.
            return Path.of(cs.getLocation().toURI()).toRealPath();
        } catch (URISyntaxException | java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The real path of the jar named by an agent argument (the part after the first ':' and
     * before any '='), or null if it cannot be resolved.
     */
    private static Path agentJar(String raw) {
        // Example: "-javaagent:/opt/g.jar=debug" gives /opt/g.jar. A Windows path such as C:\g.jar
        // survives, because only the first ':' splits.
        int colon = raw.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String path = raw.substring(colon + 1);
        int eq = path.indexOf('=');
        if (eq >= 0) {
            path = path.substring(0, eq);
        }
        try {
            return Path.of(path).toRealPath();
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Strips the directories of a path from a JVM argument before it goes into a detail,
     * keeping the part before the first ':' and what follows the last slash or backslash, so
     * that no local path is reported.
     */
    static String sanitizeArg(String raw) {
        int colon = raw.indexOf(':');
        if (colon < 0) {
            return raw;
        }
        // Example: "-javaagent:/home/u/x.jar" becomes "-javaagent:x.jar". With no slash, or the
        // last slash before the colon, the argument is kept as it is.
        int slash = Math.max(raw.lastIndexOf('\\'), raw.lastIndexOf('/'));
        if (slash <= colon) {
            return raw;
        }
        return raw.substring(0, colon + 1) + raw.substring(slash + 1);
    }

    /** The index of known classes: full names from the class path and the guard's own jar. */
    private static final class Known {
        /**
         * The large initial capacity avoids rehashing while big class paths are indexed.
         */
        final java.util.Set<String> names = new HashSet<>(65536);
        /** Packages of the boot layer modules. */
        final java.util.Set<String> jdkPackages = new HashSet<>();
        final ClassLoader platform = ClassLoader.getPlatformClassLoader();

        static Known build() {
            Known k = new Known();
            for (Module m : ModuleLayer.boot().modules()) {
                k.jdkPackages.addAll(m.getPackages());
            }
            // An unset or empty class path splits to a single empty entry, which is skipped below.
            // The set drops repeated entries.
            java.util.Set<String> sources = new LinkedHashSet<>(java.util.Arrays.asList(
                System.getProperty("java.class.path", "").split(File.pathSeparator)));
            var cs = GuardAgent.class.getProtectionDomain().getCodeSource();
            if (cs != null) {
                try {
                    sources.add(Path.of(cs.getLocation().toURI()).toString());
                } catch (URISyntaxException | IllegalArgumentException ignored) {
                }
            }
            for (String src : sources) {
                if (src.isEmpty()) {
                    continue;
                }
                k.index(Path.of(src));
            }
            // Classes listed as known in the guard's own resource.
            k.allowNativeClasses();
            return k;
        }

        /** Adds the class names from the native-known resource, one per line; blank lines are skipped. */
        private void allowNativeClasses() {
            // The leading '/' makes the name absolute from the class path root rather than
            // relative to this package.
            try (java.io.InputStream in = GuardAgent.class.getResourceAsStream("/" + NATIVE_KNOWN)) {
                if (in == null) {
                    return;
                }
                try (var r = new BufferedReader(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
                    r.lines().map(String::trim).filter(s -> !s.isEmpty()).forEach(names::add);
                }
            } catch (java.io.IOException e) {
                flag(INTERNAL_ERROR, "native-known-" + e.getClass().getSimpleName());
            }
        }

        private void index(Path source) {
            try {
                // A source that is neither a directory nor a regular file is skipped without a
                // finding.
                if (Files.isDirectory(source)) {
                    try (var walk = Files.walk(source)) {
                        // Relative paths with '/' make directory entries look like jar entries, so
                        // add handles both the same way.
                        walk.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> add(source.relativize(p).toString().replace(File.separatorChar, '/')));
                    }
                } else if (Files.isRegularFile(source)) {
                    try (ZipFile zip = new ZipFile(source.toFile())) {
                        zip.stream().map(ZipEntry::getName).filter(n -> n.endsWith(".class")).forEach(this::add);
                    }
                }
            } catch (Exception e) {
                // An unindexed source would cause false findings.
                flag(INTERNAL_ERROR, "index-" + e.getClass().getSimpleName());
            }
        }

        private void add(String entry) {
            String name = entry;
            if (name.startsWith("META-INF/versions/")) {
                // Example: META-INF/versions/17/a/B.class is indexed as a.B, the same name as its
                // base entry.
                int afterVersion = name.indexOf('/', "META-INF/versions/".length());
                if (afterVersion < 0) {
                    return;
                }
                name = name.substring(afterVersion + 1);
            }
            if (name.endsWith("module-info.class")) {
                return; // module descriptors are not classes
            }
            // Example: a/B$C.class gives a.B$C, which matches Class.getName for nested classes.
            names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
        }
    }

    /** A copy of the recent details - for tests. */
    static java.util.List<String> recentForTests() {
        synchronized (LOCK) {
            return java.util.List.copyOf(RECENT_DETAILS);
        }
    }
}
