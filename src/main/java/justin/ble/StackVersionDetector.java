/*
 * Reads which protocol stack a peer selects from an ISO-7816-4 SELECT AID command. parseSelectAid
 * checks the header bytes and length, throws on any mismatch, and compares the last two bytes with
 * the AID of each known stack. detectStackVersion wraps it so that every error, including
 * malformed input, becomes STACK_UNKNOWN and is logged.
 */
package justin.ble;

import java.util.Arrays;

import logging.Logger;
import logging.LoggerFactory;

public final class StackVersionDetector {
    /**
     * -92 is 0xA4 as a signed byte, the SELECT instruction; CLA is expected to be 0.
     */
    private final byte ins = -92;
    private byte cla = 0;
    private final Logger logger = LoggerFactory.getLogger(StackVersionDetector.class);

    // The stack version is carried in the last two bytes of the packet
    private final byte[] extractStackAid(byte[] packet) {
        byte[] stackAid = new byte[2];
        // Takes the last two bytes of the whole packet, which for Lc of 1 includes the Lc byte
        // itself.
        System.arraycopy(packet, packet.length - 2, stackAid, 0, 2);
        return stackAid;
    }

    private final Connection parseSelectAid(byte[] packet) {
        Logger logger;
        String str;
        // Five bytes is the header (CLA, INS, P1, P2, Lc); shorter input cannot be indexed below.
        if (packet.length < 5) {
            throw new RuntimeException("Invalid ISO-7816-4 packet length");
        }
        if (packet[0] != this.cla) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }
        if (packet[1] != this.ins) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }
        if (packet[2] != 4) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");
        }
        if (packet[3] != 0) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");
        }
        // Masked to read Lc as unsigned, so 0x80 to 0xFF give 128 to 255 instead of negative
        // values.
        int lc = packet[4] & 255;
        if (lc < 1) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");
        }
        // The data must fill the packet exactly. Example: Lc 7 requires 12 bytes, and trailing
        // bytes (such as an Le) are rejected.
        if (packet.length != lc + 5) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");
        }
        byte[] stackAid = extractStackAid(packet);
        Connection connection = Connection.STACK_0100;
        // STACK_0100 is tried first, then STACK_0200; a match with neither returns STACK_UNKNOWN
        // without throwing.
        if (Arrays.equals(stackAid, HexStringsKt.hexToBytes(connection.getStackAid()))) {
            logger = this.logger;
            str = "Select stack version is 0100";
        } else {
            connection = Connection.STACK_0200;
            if (!Arrays.equals(stackAid, HexStringsKt.hexToBytes(connection.getStackAid()))) {
                this.logger.debug("Unknown stack version announced: " + ByteUtils.INSTANCE.toHexString(stackAid));
                return Connection.STACK_UNKNOWN;
            }
            logger = this.logger;
            str = "Select stack version is 0200";
        }
        logger.debug(str);
        return connection;
    }

    /**
     * Never throws for bad input: a null array, a short array or a wrong header all become
     * STACK_UNKNOWN.
     */
    public final Connection detectStackVersion(byte[] input) {
        try {
            return parseSelectAid(input);
        } catch (Exception e) {
            this.logger.error("Error determining stack version: " + e.getLocalizedMessage());
            return Connection.STACK_UNKNOWN;
        }
    }
}
