import java.security.SecureRandom;
import java.util.HexFormat;

import net.wellefen.guard.GuardAgent;
import net.wellefen.guard.Protocol;

/**
 * Stand-in for the game client that the guard runs in, which is not here. It does the game's
 * part and no more: it reads the guard's state through its public calls, prints the findings
 * when they change, and once the launcher's hello has come, answers a challenge as the game
 * would, built as its server would build one, and again on every newer attestation.
 */
public final class Game {

    /** The role label and the event name of the proof; this code fixes neither. */
    private static final String ROLE = "game";
    private static final String EVENT = "challenge";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static GuardAgent.Snapshot shown;
    /** The server's count of its challenges. */
    private static int cseq;

    public static void main(String[] args) throws InterruptedException {
        System.out.println("game: guard active " + GuardAgent.isActive() + ", jar sha256 "
            + GuardAgent.jarSha256());
        GuardAgent.setListener(Game::showFindings);
        showFindings();
        Protocol.Hello hello = GuardAgent.awaitHello(30_000);
        System.out.println("game: hello " + (hello == null ? "none"
            : HexFormat.of().formatHex(hello.session()) + " v" + hello.version()));
        Protocol.Attestation answered = GuardAgent.attestation();
        if (hello != null) {
            answer(hello, answered);
        }
        while (true) {
            Thread.sleep(200);
            Protocol.Attestation a = GuardAgent.attestation();
            if (hello != null && a != answered) {
                answered = a;
                answer(hello, a);
            }
        }
    }

    /** Prints the findings when they differ from the ones printed last. */
    private static synchronized void showFindings() {
        GuardAgent.Snapshot s = GuardAgent.snapshot();
        if (!s.equals(shown)) {
            shown = s;
            System.out.println("game: findings bits=0x" + Integer.toHexString(s.bits())
                + " changes=" + s.changes() + " detail=" + s.detail());
        }
    }

    /**
     * Prints the latest attestation, then answers a challenge: the frame built as the server
     * builds it, read back, and the proof in hex.
     */
    private static void answer(Protocol.Hello hello, Protocol.Attestation a) {
        if (a != null) {
            System.out.println("game: attestation #" + Integer.toUnsignedString(a.lseq())
                + " bits=0x" + Integer.toHexString(a.lbits())
                + " state=0x" + Integer.toHexString(a.lstate()));
        }
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        Protocol.Challenge c = Protocol.parseChallenge(Protocol.challenge(nonce, ++cseq));
        byte[] proof = Protocol.proof(hello.key(), ROLE, c.nonce(), 0, hello.session(),
            a == null ? 0 : a.lseq(), a == null ? 0 : a.lbits(), a == null ? 0 : a.lstate(),
            EVENT, GuardAgent.snapshot().detail(), a);
        System.out.println("game: challenge " + c.cseq() + " nonce "
            + HexFormat.of().formatHex(c.nonce()) + " proof " + HexFormat.of().formatHex(proof));
    }
}
