/*
 * Builds and parses the messages of a challenge and proof exchange. The text hello and launcher
 * attestation lines are parsed into records, and malformed input gives null. Challenge frames are
 * fixed 22-byte binary frames carrying a nonce and a sequence number. A proof frame is a binary
 * proof message followed by a 16-byte HMAC-SHA256 tag. The tag is computed with the hello key over
 * a domain tag, a role label, the challenge nonce and the message, so a proof is bound to one
 * challenge and one role.
 */
package net.wellefen.guard;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wire format of the guard protocol: hello and attestation lines, challenge and proof frames.
 */
public final class Protocol {
    public static final int VERSION = 1;
    public static final int TYPE_CHALLENGE = 1;
    public static final int TYPE_PROOF = 2;
    public static final int FLAG_UNSOLICITED = 1;
    public static final int FLAG_ATTESTED = 2;
    /**
     * Length of nonces, attestation tags and proof tags; HMAC output is cut to this many bytes.
     */
    public static final int MAC_LENGTH = 16;
    /**
     * Cap on the detail field in UTF-8 bytes, which keeps its length well inside the unsigned
     * short written for it.
     */
    public static final int MAX_DETAIL_BYTES = 300;
    private static final String HELLO_TAG = "WELLEFEN-GUARD";
    private static final String ATTEST_TAG = "WELLEFEN-LAUNCHER";

    static {
        // The guard's native library comes in with this class; a failed load is not caught here.
        NativeLoad.load("wellefen_guard");
    }

    private Protocol() {}

    /**
     * As built by parseHello, session is 16 bytes, key is 32 bytes and version is 1 to 40
     * characters.
     */
    public record Hello(byte[] session, byte[] key, String version, boolean attests) {}

    /** Launcher attestation carried inside a proof. */
    public record Attestation(int lseq, int lbits, int lstate, byte[] tag) {
        /**
         * 25 = 4 (lseq) + 4 (lbits) + 1 (lstate) + 16 (tag).
         */
        public static final int BLOCK_LENGTH = 25;

        /**
         * Only the low 8 bits of lstate are kept. A tag longer than 16 bytes makes put throw
         * BufferOverflowException, and a shorter one leaves trailing zero bytes.
         */
        public byte[] block() {
            return ByteBuffer.allocate(BLOCK_LENGTH).putInt(lseq).putInt(lbits).put((byte) lstate).put(tag).array();
        }
    }

    public record Challenge(byte[] nonce, int cseq) {}

    /**
     * A new Mac is built on each call, so calls share no state; checked crypto errors become
     * unchecked.
     */
    public static byte[] hmac(byte[] key, byte[] message) {
        try {
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plain string form of the hello line; an optional trailing "+l" marks an attesting launcher. */
    public static Hello parseHello(String line) {
        if (line == null) return null;
        // Splitting on a single space means doubled spaces yield empty fields, which fail the hex
        // or length checks.
        var f = line.trim().split(" ");
        if ((f.length != 5 && f.length != 6) || !f[0].equals(HELLO_TAG) || !f[1].equals(Integer.toString(VERSION)))
            return null;
        // For example "WELLEFEN-GUARD 1 <32 hex> <64 hex> 2.0 +l" has six fields and gives attests
        // true; any other sixth field rejects the line.
        boolean attests = f.length == 6;
        if (attests && !f[5].equals("+l")) return null;
        try {
            var session = HexFormat.of().parseHex(f[2]);
            var key = HexFormat.of().parseHex(f[3]);
            if (session.length != 16 || key.length != 32 || f[4].isEmpty() || f[4].length() > 40) return null;
            return new Hello(session, key, f[4], attests);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Attestation parseAttestation(String line) {
        if (line == null) return null;
        var f = line.trim().split(" ");
        // Fields are tag, version, decimal lseq, exactly 8 hex digits of lbits, exactly 2 hex
        // digits of lstate, then 32 hex digits of tag.
        if (f.length != 6 || !f[0].equals(ATTEST_TAG) || !f[1].equals(Integer.toString(VERSION))
            || f[3].length() != 8 || f[4].length() != 2) return null;
        try {
            var tag = HexFormat.of().parseHex(f[5]);
            if (tag.length != MAC_LENGTH) return null;
            // Unsigned parsing lets "ffffffff" become -1 rather than fail; NumberFormatException
            // is an IllegalArgumentException, so bad numbers return null.
            return new Attestation(Integer.parseUnsignedInt(f[2]), Integer.parseUnsignedInt(f[3], 16),
                Integer.parseInt(f[4], 16), tag);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Challenge parseChallenge(byte[] frame) {
        // The layout is byte 0 version, byte 1 type, bytes 2 to 17 nonce, bytes 18 to 21
        // big-endian cseq; trailing bytes beyond 22 are ignored.
        if (frame == null || frame.length < 6 + MAC_LENGTH || frame[0] != VERSION || frame[1] != TYPE_CHALLENGE) return null;
        var in = ByteBuffer.wrap(frame);
        in.position(2);
        var nonce = new byte[MAC_LENGTH];
        in.get(nonce);
        return new Challenge(nonce, in.getInt());
    }

    public static byte[] challenge(byte[] nonce, int cseq) {
        // This is the inverse of parseChallenge: 22 = 2 header bytes + 16 nonce + 4 cseq.
        return ByteBuffer.allocate(22).put((byte) VERSION).put((byte) TYPE_CHALLENGE).put(nonce).putInt(cseq).array();
    }

    public static byte[] proofMessage(int flags, byte[] session, int lseq, int lbits, int lstate, String ev, String detail) {
        return proofMessage(flags, session, lseq, lbits, lstate, ev, detail, null);
    }

    /**
     * The fields are length-prefixed so the receiver can walk them. ev gets a one-byte length, of
     * which only the low 8 bits are written, and detail gets a two-byte length.
     */
    public static byte[] proofMessage(int flags, byte[] session, int lseq, int lbits, int lstate, String ev, String detail, Attestation attest) {
        var ev8 = ev.getBytes(StandardCharsets.UTF_8);
        var det = truncate(detail, MAX_DETAIL_BYTES);
        var out = new ByteArrayOutputStream(64 + det.length + Attestation.BLOCK_LENGTH);
        try (var d = new DataOutputStream(out)) {
            d.writeByte(VERSION);
            d.writeByte(TYPE_PROOF);
            // ATTESTED follows attest rather than the caller: flags 1 with an attestation becomes
            // 3, and flags 3 without one becomes 1.
            d.writeByte(attest != null ? flags | FLAG_ATTESTED : flags & ~FLAG_ATTESTED);
            d.write(session);
            d.writeInt(lseq);
            d.writeInt(lbits);
            d.writeInt(lstate);
            d.writeByte(ev8.length);
            d.write(ev8);
            d.writeShort(det.length);
            d.write(det);
            // The attestation block goes last, so its presence is read from the flag byte, not
            // from a length.
            if (attest != null) d.write(attest.block());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** MAC input: domain tag, NUL, role label, NUL, nonce, then the proof message. */
    public static byte[] proofMac(byte[] key, String role, byte[] nonce, byte[] message) {
        // The NUL separators stop the role label from running into the domain tag or the nonce.
        var out = new ByteArrayOutputStream(message.length + 64);
        out.writeBytes("mg1p".getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        out.writeBytes(role.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.writeBytes(nonce);
        out.writeBytes(message);
        // Only the first 16 of the 32 HMAC-SHA256 bytes are kept.
        return Arrays.copyOf(hmac(key, out.toByteArray()), MAC_LENGTH);
    }

    public static byte[] proof(byte[] key, String role, byte[] nonce, int flags, byte[] session, int lseq, int lbits, int lstate, String ev, String detail) {
        return proof(key, role, nonce, flags, session, lseq, lbits, lstate, ev, detail, null);
    }

    public static byte[] proof(byte[] key, String role, byte[] nonce, int flags, byte[] session, int lseq, int lbits, int lstate, String ev, String detail, Attestation attest) {
        var message = proofMessage(flags, session, lseq, lbits, lstate, ev, detail, attest);
        var mac = proofMac(key, role, nonce, message);
        // The frame is message then tag, so the receiver splits off the last 16 bytes and
        // recomputes proofMac.
        var out = Arrays.copyOf(message, message.length + MAC_LENGTH);
        System.arraycopy(mac, 0, out, message.length, MAC_LENGTH);
        return out;
    }

    /** Never split a UTF-8 sequence: drop trailing continuation bytes after a forced cut. */
    static byte[] truncate(String text, int max) {
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= max) return bytes;
        // With max 300 and "é" (C3 A9) at bytes 299 and 300, byte 300 is a continuation byte, so
        // end becomes 299 and the whole character is dropped.
        int end = max;
        while (end > 0 && (bytes[end] & 0xC0) == 0x80) end--;
        return Arrays.copyOf(bytes, end);
    }
}
