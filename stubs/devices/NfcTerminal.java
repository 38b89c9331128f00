/*
 * A stand-in for the NFC terminal (the reader device at the door), written from the library's side
 * of the exchange: the phone emulates the card and this terminal drives it. It sends the SELECT,
 * wraps each command of the door protocol in ISO 7816-4 APDUs (MULTI_REQ chunks for commands
 * longer than one APDU carries, then a SIMPLE_REQ with its Le; GET_RESP while the card answers
 * 0x61), runs the terminal's side of the secure session with the key's tag 2 as secret, and
 * computes every APDU from what the card answered. No recorded bytes.
 */
package devices;

import static devices.DoorReader.concat;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import justin.ble.FrameCodecKt;
import justin.ble.HexStringsKt;
import justin.ble.Tlv;

public final class NfcTerminal {
    /** Registered application id of the door service, without the two bytes naming the stack. */
    public static final String AID_PREFIX = "F0A1B2C3D4";
    /** A short APDU carries at most 255 data bytes. */
    private static final int MAX_LC = 255;
    private static final int LE = 0xFF;
    private static final byte PLAIN_DATA = 0x00, PLAIN_CONTROL = 0x01, SECURE_DATA = 0x02, SECURE_CONTROL = 0x03;

    private final UnaryOperator<byte[]> card;
    private final byte[] lockId;
    private final byte[] deviceId;
    private final SecureRandom random = new SecureRandom();
    private final SecureChannel channel;
    private boolean sessionOpen;

    /** Every status word the card answered, in order. */
    public final List<Integer> statusWords = new ArrayList<>();

    /**
     * @param card     the phone in the field: takes a command APDU, gives the response APDU
     * @param lockIdHex the 8-byte id the door announces in OPEN
     * @param deviceIdHex what the 0200 stack adds after it (null for 0100)
     * @param secret   the key's tag 2, provisioned in the door
     */
    public NfcTerminal(UnaryOperator<byte[]> card, String lockIdHex, String deviceIdHex, byte[] secret) {
        this.card = card;
        this.lockId = HexStringsKt.hexToBytes(lockIdHex);
        this.deviceId = deviceIdHex == null ? new byte[0] : HexStringsKt.hexToBytes(deviceIdHex);
        this.channel = new SecureChannel(secret);
    }

    /** SELECT by AID ending in the stack ("0100", "0200"); returns the status word. */
    public int select(String stackHex) {
        byte[] aid = HexStringsKt.hexToBytes(AID_PREFIX + stackHex);
        byte[] apdu = concat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, aid);
        return sw(card.apply(apdu));
    }

    /** OPEN in clear with the lock id; returns the card's result byte (0 success, 2 not found). */
    public int open() {
        byte[] answer = transmit(concat(new byte[]{PLAIN_DATA, 0x00}, concat(lockId, deviceId)));
        expect(answer[0] == PLAIN_DATA, "OPEN answered on another channel");
        return answer[1];
    }

    /** The two steps of the secure session; afterwards commands go encrypted under the session key. */
    public void openSession() {
        byte[] step1 = transmit(new byte[]{PLAIN_CONTROL, 0x01});
        expect(step1[0] == SECURE_CONTROL, "step 1 not encrypted");
        byte[] body1 = openSecure(step1);
        expect(body1[0] == 0x01 && body1.length == 17, "bad step 1");
        byte[] randomB = Arrays.copyOfRange(body1, 1, 17);

        byte[] randomA = new byte[16];
        random.nextBytes(randomA);
        byte[] step2 = transmit(channel.seal(SECURE_CONTROL,
                concat(concat(new byte[]{0x02}, randomA), SecureChannel.rotateRight(randomB))));
        byte[] body2 = openSecure(step2);
        expect(body2[0] == 0x02 && Arrays.equals(Arrays.copyOfRange(body2, 1, 17), SecureChannel.rotateRight(randomA)),
                "card did not prove the secret");

        channel.openSession(randomA, randomB);
        sessionOpen = true;
    }

    /** READ TAG; returns the result byte followed by the tag's value. */
    public byte[] readTag(int tag) {
        return command(new byte[]{0x02, (byte) tag});
    }

    /** WRITE TAG; returns the result byte. */
    public int writeTag(int tag, byte[] value) {
        return command(concat(new byte[]{0x03, (byte) tag}, value))[0];
    }

    /** The door's audit of this opening, as the card keeps it in tag 11: a status, then TLV 1 and 2. */
    public byte[] audit(byte[] readValue) {
        byte[] frames = FrameCodecKt.encodeFrames(Arrays.asList(
                new Tlv(1, Arrays.copyOf(readValue, 16)), new Tlv(2, lockId)));
        return concat(new byte[]{0x00}, frames);
    }

    /** CLOSE with the result of the operation; returns the result byte. */
    public int close(int opResult) {
        byte[] cmd = {0x01, (byte) opResult};
        // Without a secure session (OPEN found no key) the CLOSE goes in plain.
        return sessionOpen ? command(cmd)[0] : transmit(concat(new byte[]{PLAIN_DATA}, cmd))[1];
    }

    private byte[] command(byte[] cmd) {
        expect(sessionOpen, "no secure session");
        byte[] answer = transmit(channel.seal(SECURE_DATA, cmd));
        expect(answer[0] == SECURE_DATA, "answer on another channel");
        return openSecure(answer);
    }

    private byte[] openSecure(byte[] packet) {
        byte[] body = channel.open(packet);
        expect(body != null, "bad padding or CRC");
        return body;
    }

    /** Sends one door-protocol packet over ISO 7816-4 and gives the whole answer without status. */
    private byte[] transmit(byte[] packet) {
        int offset = 0;
        while (packet.length - offset > MAX_LC) {
            byte[] chunk = Arrays.copyOfRange(packet, offset, offset + MAX_LC);
            int sw = sw(card.apply(concat(new byte[]{0x10, (byte) 0xC2, 0x00, 0x00, (byte) MAX_LC}, chunk)));
            expect(sw == 0x9000, String.format("MULTI_REQ answered %04X", sw));
            offset += MAX_LC;
        }
        byte[] last = Arrays.copyOfRange(packet, offset, packet.length);
        byte[] apdu = concat(concat(new byte[]{0x00, (byte) 0xC2, 0x00, 0x00, (byte) last.length}, last),
                new byte[]{(byte) LE});
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] response = card.apply(apdu);
        int sw = sw(response);
        while ((sw >> 8) == 0x61) {
            answer.write(response, 0, response.length - 2);
            response = card.apply(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) sw});
            sw = sw(response);
        }
        expect(sw == 0x9000, String.format("card answered %04X", sw));
        answer.write(response, 0, response.length - 2);
        return answer.toByteArray();
    }

    private int sw(byte[] response) {
        int sw = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
        statusWords.add(sw);
        return sw;
    }

    private static void expect(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("terminal: " + what);
        }
    }
}
