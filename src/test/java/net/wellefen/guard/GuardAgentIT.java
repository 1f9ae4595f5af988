/*
 * Runs the built guard jar as the real `-javaagent:` of child JVMs and checks what they print.
 * Each child runs either the stub game (compiled once against the jar) or a game class from the
 * test classes. A `Child` merges stdout and stderr into one buffer, feeds lines to the child's
 * stdin and polls the buffer for expected text. Some tests check exit codes, others a proof
 * rebuilt with `ProtocolTest.proofMac`. Others vary the JVM options, the class path or the jar
 * itself to trigger specific finding bits.
 */
package net.wellefen.guard;

import static net.wellefen.guard.ProtocolTest.KEY;
import static net.wellefen.guard.ProtocolTest.SESSION;
import static net.wellefen.guard.ProtocolTest.TAG;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent as the JVM joins it: child JVMs started with the built jar as their -javaagent:. */
class GuardAgentIT {

    /**
     * The built agent jar: the `-javaagent:` of every child, the class path for compiling the stub
     * game, and the file whose SHA-256 the agent's output must match.
     */
    static final String JAR = "target/wellefen-guard.jar";
    /**
     * Gives the agent its natives directory; `withoutNativesTheJavaHashStands` removes it, and the
     * hash line then lacks the " (native)" suffix.
     */
    static final String NATIVES = "-Dwellefen.natives=target/natives";
    /**
     * Part of every `game()` command. `otherAgentsAndAnOpenAttachAreFindings` removes it, and
     * "attach-enabled" then shows up among the findings.
     */
    static final String ATTACH = "-XX:+DisableAttachMechanism";
    /**
     * A hello that `ProtocolTest` shows `parseHello` accepts, with the trailing "+l" read as
     * `attests()`.
     */
    static final String HELLO = "WELLEFEN-GUARD 1 " + SESSION + " " + KEY + " 2.4.1 +l";

    /**
     * Compiles the stub game against the jar into `target/game`, which `game()` puts on the class
     * path; a return value of 0 means the compile succeeded.
     */
    @BeforeAll
    static void compileTheGame() {
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", JAR, "-d", "target/game", "stubs/game/Game.java"));
    }

    /** The stand-in game's JVM as stubs/game/run starts it, other options after the guard's. */
    static List<String> game(String... options) {
        // Uses the `java` binary of the JVM running the tests, so every child runs the same Java.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Order matters: the guard's options come first and the caller's after them, with the
        // class path and main class last. `theScanReportsAClassOfNoClassPathEntry` replaces
        // "target/game" by value and the main class as the last element.
        List<String> command = new ArrayList<>(List.of(java, ATTACH, "-javaagent:" + JAR, NATIVES));
        command.addAll(Arrays.asList(options));
        command.addAll(List.of("-cp", "target/game", "Game"));
        return command;
    }

    /** A running child JVM: its output, stdout and stderr together, gathered as it comes. */
    static final class Child implements AutoCloseable {
        final Process process;
        final StringBuffer out = new StringBuffer();

        Child(List<String> command) throws IOException {
            // Merging stderr into stdout puts both streams into one buffer in arrival order, so a
            // single `await` can see lines from either.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Drains the output continuously, so the child never blocks on a full pipe. `out` is a
            // `StringBuffer` because this thread appends while the test thread reads it.
            Thread reader = new Thread(() -> {
                try (var in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buf = new char[4096];
                    // `read` returns -1 at end of stream, which ends the loop; the thread also
                    // ends if reading fails.
                    for (int n; (n = in.read(buf)) > 0; ) out.append(buf, 0, n);
                } catch (IOException ignored) {
                }
            });
            // A daemon thread, so a reader still blocked on a live child cannot keep the test JVM
            // running.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Writes to the child's stdin, where the hello, launcher lines and "shutdown" go. The
         * single flush after all lines makes them reach the child together.
         */
        void send(String... lines) throws IOException {
            for (String line : lines) {
                process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            process.getOutputStream().flush();
        }

        String await(String text) throws InterruptedException {
            return await(text, 0);
        }

        /** Waits up to 20 s for the text past the index; the output so far. */
        String await(String text, int from) throws InterruptedException {
            // 20,000,000,000 ns is 20 s. Polling every 50 ms, a missing text fails the assertion
            // below with the full output.
            long deadline = System.nanoTime() + 20_000_000_000L;
            while (out.indexOf(text, from) < 0 && System.nanoTime() < deadline) Thread.sleep(50);
            assertTrue(out.indexOf(text, from) >= 0, () -> "no '" + text + "' in:\n" + out);
            return out.toString();
        }

        /**
         * Fails with the output if the child has not ended within 20 s; otherwise returns its exit
         * status.
         */
        int exit() throws InterruptedException {
            assertTrue(process.waitFor(20, TimeUnit.SECONDS), () -> "still running:\n" + out);
            return process.exitValue();
        }

        /**
         * Kills the child when the try-with-resources block ends. Without this, the stub game's
         * endless loop or `DefiningGame`'s 60 s sleep would outlive the test.
         */
        @Override
        public void close() {
            process.destroyForcibly();
        }
    }

    /**
     * Lowercase hex of the whole file's digest, in the form the agent and the game print.
     */
    static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    /**
     * Starts the game through the `stubs/game/run` script instead of `game()`, so that script's
     * own command is what gets tested.
     */
    @Test
    void theAgentStartsTakesTheHelloAndTheGameAnswersAChallenge() throws Exception {
        try (Child c = new Child(List.of("bash", "stubs/game/run"))) {
            c.send(HELLO);
            // Waits for a heartbeat line carrying the session; by then the hash lines, the hello
            // and the first challenge have printed.
            String out = c.await("heartbeat 2 " + SESSION);
            String hash = sha256(Path.of(JAR));
            assertTrue(out.contains("[Wellefen Guard] agent started"), out);
            assertTrue(out.contains("[Wellefen Guard] jar sha256 " + hash + " (native)"), out);
            assertTrue(out.contains("game: guard active true, jar sha256 " + hash), out);
            assertTrue(out.contains("session from the launcher (v2.4.1, attested)"), out);
            assertTrue(out.contains("game: hello " + SESSION + " v2.4.1"), out);
            // No finding has been reported in a normal launch.
            assertFalse(out.contains("finding 0x"), out);

            // The nonce is 32 hex digits (16 bytes); the proof is the message followed by a
            // 16-byte MAC.
            Matcher m = Pattern.compile("game: challenge 1 nonce (\\p{XDigit}{32}) proof (\\p{XDigit}+)").matcher(out);
            assertTrue(m.find(), out);
            byte[] proof = HexFormat.of().parseHex(m.group(2));
            byte[] message = Arrays.copyOf(proof, proof.length - 16);
            // The first 19 bytes are 1, 2, a flag byte of 0 and the 16-byte session. No
            // attestation line was sent here, so the game passes none and the flag stays clear.
            assertEquals("010200" + SESSION, HexFormat.of().formatHex(message, 0, 19));
            // Recomputes the MAC from `HELLO`'s key and the printed nonce; it must equal the
            // proof's last 16 bytes.
            byte[] mac = ProtocolTest.proofMac(HexFormat.of().parseHex(KEY), HexFormat.of().parseHex(m.group(1)), message);
            assertArrayEquals(mac, Arrays.copyOfRange(proof, proof.length - 16, proof.length));
        }
    }

    @Test
    void aMalformedHelloGivesNoSession() throws Exception {
        // The hello lacks the key and version; the agent reports no session and the game gets
        // `null` from `awaitHello`.
        try (Child c = new Child(game())) {
            c.send("WELLEFEN-GUARD 1 " + SESSION);
            String out = c.await("heartbeat 1 none");
            assertTrue(out.contains("[Wellefen Guard] no launcher session"), out);
            assertTrue(out.contains("game: hello none"), out);
        }
    }

    @Test
    void newerAttestationsReplaceTheLastAndAClosingOneLetsTheStreamEnd() throws Exception {
        try (Child c = new Child(game())) {
            // Attestation #5 is taken and printed by the agent.
            c.send(HELLO, "WELLEFEN-LAUNCHER 1 5 00000001 00 " + TAG);
            c.await("launcher attestation #5 bits=0x1 state=0x0");
            // #6 has the same bits and state as #5. The test requires that the game sees it but
            // the agent prints no line of its own for it.
            c.send("WELLEFEN-LAUNCHER 1 6 00000001 00 " + TAG);
            c.await("game: attestation #6 bits=0x1");
            // The first line repeats sequence 6 with bits 2, and the second is older (4) with bits
            // 3; neither may appear. The third is #7, whose state 0x80 ends the stream as
            // "closing".
            c.send("WELLEFEN-LAUNCHER 1 6 00000002 00 " + TAG, "WELLEFEN-LAUNCHER 1 4 00000003 00 " + TAG,
                "WELLEFEN-LAUNCHER 1 7 00000001 80 " + TAG);
            // Closing the child's stdin ends the stream the agent reads.
            c.process.getOutputStream().close();
            c.await("launcher attestation #7 bits=0x1 state=0x80");
            String out = c.await("attestation stream ended (closing)");
            assertFalse(out.contains("launcher attestation #6"), out);
            assertFalse(out.contains("bits=0x2") || out.contains("bits=0x3"), out);
            // After a closing end, heartbeats continue and the game stays alive, unlike the status
            // 5 exit in `theStreamEndingWithoutClosingEndsTheGameWithStatus5`.
            c.await("heartbeat", out.indexOf("(closing)"));
            assertTrue(c.process.isAlive());
        }
    }

    @Test
    void shutdownClosesTheGameWithStatus3() throws Exception {
        try (Child c = new Child(game())) {
            // A "shutdown" line after the hello makes the game exit with status 3.
            c.send(HELLO, "shutdown");
            assertEquals(3, c.exit());
            assertTrue(c.out.toString().contains("the launcher asked the game to close: shutdown"));
        }
    }

    @Test
    void theStreamEndingWithoutClosingEndsTheGameWithStatus5() throws Exception {
        try (Child c = new Child(game())) {
            c.send(HELLO, "WELLEFEN-LAUNCHER 1 5 00000001 00 " + TAG);
            // The last attestation had state 00, so ending the stream now counts as unexpected and
            // the game exits with status 5.
            c.process.getOutputStream().close();
            assertEquals(5, c.exit());
            assertTrue(c.out.toString().contains("attestation stream ended unexpectedly"));
        }
    }

    /** A game that defines a class from bytes of no class path entry, through its own loader. */
    static final class DefiningGame {
        static final class Injector extends ClassLoader {
            Class<?> define(byte[] bytes) {
                // A `null` name makes `defineClass` take the name from the bytes.
                return defineClass(null, bytes, 0, bytes.length);
            }
        }

        public static void main(String[] args) throws Exception {
            Runnable lambda = () -> { };
            lambda.run();
            ((Runnable) Proxy.newProxyInstance(DefiningGame.class.getClassLoader(),
                new Class<?>[] {Runnable.class}, (p, m, a) -> null)).run();
            // `args[0]` is the compiled `Injected.class`. Creating an instance defines and
            // initialises it through `Injector`.
            new Injector().define(Files.readAllBytes(Path.of(args[0]))).getDeclaredConstructor().newInstance();
            // Keeps the JVM alive for the agent's scans; `Child.close` kills it.
            Thread.sleep(60_000);
        }
    }

    @Test
    void theScanReportsAClassOfNoClassPathEntry(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("Injected.java"), "public class Injected {}");
        // With no `-d`, javac writes `Injected.class` next to the source in the temp directory.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            dir.resolve("Injected.java").toString()));
        // A `.jar` entry that is not a zip; putting it on the class path yields finding 0x20
        // "index-ZipException".
        Path notZip = Files.writeString(dir.resolve("notes.jar"), "no zip");
        List<String> command = game();
        command.set(command.indexOf("target/game"), "target/test-classes" + java.io.File.pathSeparator + notZip);
        command.set(command.size() - 1, DefiningGame.class.getName());
        command.add(dir.resolve("Injected.class").toString());
        try (Child c = new Child(command)) {
            c.await("finding 0x1: Injected@Injector");
            String out = c.await("heartbeat 2 ");
            assertTrue(out.contains("finding 0x20: index-ZipException"), out);
            // Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one
            // counts the "finding 0x1:" lines: there must be exactly one.
            assertEquals(1, out.split("finding 0x1:", -1).length - 1, out);
        }
    }

    @Test
    void otherAgentsAndAnOpenAttachAreFindings(@TempDir Path dir) throws Exception {
        // A copy of the guard jar under another name, loaded as a second agent.
        Path other = Files.copy(Path.of(JAR), dir.resolve("other-agent.jar"));
        List<String> command = game("-javaagent:" + other);
        command.remove(ATTACH);
        try (Child c = new Child(command)) {
            // Two changes: the second agent's argument (bit 0x2) and the open attach (detail only,
            // since bits stay 0x2). The argument's directory is stripped, as `sanitizeArg` does.
            String out = c.await("game: findings bits=0x2 changes=2 detail=arg:-javaagent:other-agent.jar,attach-enabled");
            assertTrue(out.contains("finding 0x2: arg:-javaagent:other-agent.jar"), out);
            // The guard's own `-javaagent:` never shows up as a finding.
            assertFalse(out.contains("wellefen-guard.jar"), out);
        }
    }

    @Test
    void aDebuggerIsFoundOnEveryScanAndTheGameHearsOfEach() throws Exception {
        // Address port 0 lets the debug agent pick any free port, so parallel runs do not clash.
        try (Child c = new Child(game("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"))) {
            // Bits 0x12 combine the argument finding 0x2 and the debugger finding 0x10.
            String prefix = "game: findings bits=0x12 changes=";
            String out = c.await(prefix);
            int from = out.indexOf(prefix);
            // Reads the change count from the first findings line; the next line must carry that
            // count plus one.
            long changes = Long.parseLong(out.substring(from + prefix.length()).split(" ")[0]);
            // The argument detail is cut to 64 characters: "arg:" (4) plus 60 characters of the
            // option, ending in "addres". The trailing newline requires that nothing follows
            // "dbg:0x2".
            out = c.await(prefix + (changes + 1) + " detail=arg:-agentlib:jdwp=transport=dt_socket,server=y,"
                + "suspend=n,addres,dbg:0x2\n", from);
            assertTrue(out.contains("finding 0x10: dbg:0x2"), out);
        }
    }

    @Test
    void aChangedGuardJarIsPatchedGuardCode(@TempDir Path dir) throws Exception {
        // A copy the test may modify, used in place of the built jar as the agent.
        Path copy = Files.copy(Path.of(JAR), dir.resolve("wellefen-guard.jar"));
        List<String> command = game();
        command.set(command.indexOf("-javaagent:" + JAR), "-javaagent:" + copy);
        try (Child c = new Child(command)) {
            String out = c.await("heartbeat 1 ");
            assertTrue(out.contains("jar sha256 " + sha256(copy) + " (native)"), out);
            // Before any change, the hash matches the copy and there are no findings.
            assertFalse(out.contains("finding 0x"), out);
            // Appending one byte changes the jar's hash while the game runs; a later check reports
            // finding 0x100 "guard-code".
            Files.write(copy, new byte[] {0}, StandardOpenOption.APPEND);
            c.await("finding 0x100: guard-code");
        }
    }

    @Test
    void withoutNativesTheJavaHashStands() throws Exception {
        List<String> command = game();
        command.remove(NATIVES);
        try (Child c = new Child(command)) {
            String out = c.await("heartbeat 1 none");
            // Without natives, the hash line ends right after the hash, with no " (native)"
            // suffix.
            assertTrue(out.contains("jar sha256 " + sha256(Path.of(JAR)) + "\n"), out);
            assertFalse(out.contains("(native)") || out.contains("finding 0x"), out);
        }
    }
}
