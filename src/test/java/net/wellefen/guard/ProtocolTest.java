/*
 * Checks `Protocol`'s line and frame formats. Hello and attestation lines must parse exactly or
 * yield `null`. A challenge frame must round-trip. A proof must have its byte layout and a MAC
 * that `proofMac` reproduces. Text fields are truncated on UTF-8 character boundaries. The
 * constants are shared with `GuardAgentIT`.
 */
package net.wellefen.guard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    /**
     * 16, 32 and 16 bytes in hex: session, key, and a tag that also serves as a nonce.
     */
    static final String SESSION = "00112233445566778899aabbccddeeff";
    static final String KEY = "ab".repeat(32);
    static final String TAG = "cd".repeat(16);

    @Test
    void helloLinesAreReadOrRefused() {
        Protocol.Hello h = Protocol.parseHello("WELLEFEN-GUARD 1 " + SESSION + " " + KEY + " 2.4.1 +l");
        assertArrayEquals(HexFormat.of().parseHex(SESSION), h.session());
        assertArrayEquals(HexFormat.of().parseHex(KEY), h.key());
        assertEquals("2.4.1", h.version());
        assertTrue(h.attests());
        assertFalse(Protocol.parseHello("WELLEFEN-GUARD 1 " + SESSION + " " + KEY + " 2.4.1").attests());
        // In order, these are refused: wrong keyword, version 2, no game version, an extra field,
        // an unknown flag, a 17-byte session, a 31-byte key, a non-hex key, and an empty field
        // from a double space.
        for (String bad : List.of(
            "WELLEFEN-LAUNCHER 1 " + SESSION + " " + KEY + " 2.4.1",
            "WELLEFEN-GUARD 2 " + SESSION + " " + KEY + " 2.4.1",
            "WELLEFEN-GUARD 1 " + SESSION + " " + KEY,
            "WELLEFEN-GUARD 1 " + SESSION + " " + KEY + " 2.4.1 +l x",
            "WELLEFEN-GUARD 1 " + SESSION + " " + KEY + " 2.4.1 +x",
            "WELLEFEN-GUARD 1 " + SESSION + "00 " + KEY + " 2.4.1",
            "WELLEFEN-GUARD 1 " + SESSION + " " + KEY.substring(2) + " 2.4.1",
            "WELLEFEN-GUARD 1 " + SESSION + " " + KEY.replace('a', 'x') + " 2.4.1",
            "WELLEFEN-GUARD 1 " + SESSION + "  " + KEY + " 2.4.1")) {
            assertNull(Protocol.parseHello(bad), bad);
        }
        assertNull(Protocol.parseHello(null));
    }

    @Test
    void attestationLinesAreReadOrRefused() {
        // The largest unsigned 32-bit sequence is accepted and stored as the int -1.
        Protocol.Attestation a = Protocol.parseAttestation("WELLEFEN-LAUNCHER 1 4294967295 fffffffe 80 " + TAG);
        assertEquals("4294967295", Integer.toUnsignedString(a.lseq()));
        assertEquals(0xfffffffe, a.lbits());
        assertEquals(0x80, a.lstate());
        assertArrayEquals(HexFormat.of().parseHex(TAG), a.tag());
        // Besides the magic, version and field count, these are refused: bits with 7 digits, a
        // state with 1 digit, a 15-byte tag, a negative sequence and a non-hex digit.
        for (String bad : List.of(
            "WELLEFEN-GUARD 1 7 00000001 00 " + TAG,
            "WELLEFEN-LAUNCHER 2 7 00000001 00 " + TAG,
            "WELLEFEN-LAUNCHER 1 7 00000001 00",
            "WELLEFEN-LAUNCHER 1 7 00000001 00 " + TAG + " x",
            "WELLEFEN-LAUNCHER 1 7 0000001 00 " + TAG,
            "WELLEFEN-LAUNCHER 1 7 00000001 0 " + TAG,
            "WELLEFEN-LAUNCHER 1 7 00000001 00 " + TAG.substring(2),
            "WELLEFEN-LAUNCHER 1 -7 00000001 00 " + TAG,
            "WELLEFEN-LAUNCHER 1 7 0000000g 00 " + TAG)) {
            assertNull(Protocol.parseAttestation(bad), bad);
        }
    }

    @Test
    void challengeRoundTripsAndAShortFrameIsRefused() {
        byte[] nonce = HexFormat.of().parseHex(TAG);
        // A negative `cseq` round-trips unchanged.
        byte[] frame = Protocol.challenge(nonce, -2);
        assertEquals(22, frame.length);
        Protocol.Challenge c = Protocol.parseChallenge(frame);
        assertArrayEquals(nonce, c.nonce());
        assertEquals(-2, c.cseq());
        // One byte short is refused, as is the frame once its second byte is changed to the proof
        // type.
        assertNull(Protocol.parseChallenge(Arrays.copyOf(frame, 21)));
        frame[1] = Protocol.TYPE_PROOF;
        assertNull(Protocol.parseChallenge(frame));
    }

    @Test
    void proofHasItsLayoutAndItsMacAndFlagsTheAttestationExactlyWhenPassed() throws Exception {
        byte[] key = HexFormat.of().parseHex(KEY);
        byte[] session = HexFormat.of().parseHex(SESSION);
        byte[] nonce = HexFormat.of().parseHex(TAG);
        var a = new Protocol.Attestation(9, 0x11, 0x80, nonce);
        byte[] proof = Protocol.proof(key, "game", nonce, 0, session, 9, 0x11, 0x80, "ev", "dé", a);

        // 3 header bytes (1, 2, flags), the 16-byte session, three ints, the event with a 1-byte
        // length, the detail with a 2-byte length ("dé" is 3 UTF-8 bytes), then 25 attestation
        // bytes: seq, bits, one state byte and the tag. The total is 64.
        ByteBuffer expected = ByteBuffer.allocate(3 + 16 + 12 + 1 + 2 + 2 + 3 + 25)
            .put((byte) 1).put((byte) 2).put((byte) Protocol.FLAG_ATTESTED).put(session)
            .putInt(9).putInt(0x11).putInt(0x80).put((byte) 2).put("ev".getBytes(StandardCharsets.UTF_8))
            .putShort((short) 3).put("dé".getBytes(StandardCharsets.UTF_8))
            .putInt(9).putInt(0x11).put((byte) 0x80).put(nonce);
        byte[] message = Arrays.copyOf(proof, proof.length - 16);
        assertArrayEquals(expected.array(), message);

        assertArrayEquals(proofMac(key, nonce, message), Arrays.copyOfRange(proof, proof.length - 16, proof.length));

        // With no attestation, `FLAG_ATTESTED` is cleared from the flags and the 25 attestation
        // bytes are absent.
        byte[] bare = Protocol.proofMessage(Protocol.FLAG_ATTESTED | Protocol.FLAG_UNSOLICITED, session,
            9, 0x11, 0x80, "ev", "dé");
        assertEquals(Protocol.FLAG_UNSOLICITED, bare[2]);
        assertEquals(message.length - 25, bare.length);
    }

    /** HMAC-SHA256 over mg1p, NUL, the role "game", NUL, the nonce and the message, cut to 16 bytes. */
    static byte[] proofMac(byte[] key, byte[] nonce, byte[] message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update("mg1p\0game\0".getBytes(StandardCharsets.US_ASCII));
        mac.update(nonce);
        return Arrays.copyOf(mac.doFinal(message), 16);
    }

    @Test
    void truncationNeverSplitsAUtf8Sequence() {
        // "é" takes 2 bytes, so a 2-byte limit keeps only "a". "€" takes 3, so "a€" (4 bytes) cut
        // to 3 also keeps only "a".
        assertArrayEquals(new byte[] {'a'}, Protocol.truncate("aé", 2));
        assertArrayEquals("aé".getBytes(StandardCharsets.UTF_8), Protocol.truncate("aé", 3));
        assertArrayEquals("a".getBytes(StandardCharsets.UTF_8), Protocol.truncate("a€", 3));
        // The detail is 1 + 100 × 3 = 301 bytes. It is cut to 1 + 99 × 3 = 298, a whole number of
        // characters. The length sits at offset 32: 3 + 16 + 12 bytes, plus the 1-byte length of
        // the empty event.
        byte[] message = Protocol.proofMessage(0, new byte[16], 0, 0, 0, "", "a" + "€".repeat(100));
        assertEquals(298, ByteBuffer.wrap(message, 32, 2).getShort());
        // The 34 bytes are 3 + 16 + 12 + 1 + 0 + 2 before the detail, with no attestation bytes
        // after it.
        assertEquals(34 + 298, message.length);
    }
}
