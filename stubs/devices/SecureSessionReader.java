// A stand-in for a door reader that advertises a status frame and speaks protocol 0200, written
// from the library's side of the exchange. After the phone writes the app protocol (TLV tag 0 = 1)
// it publishes its protocol info ("01", its version, the key id it wants and its own device id);
// once indications are on it opens the secure session with the key's secret (control opcode 1,
// then 2 with its own random and the phone's rotated one, checking the phone's random rotated
// back), then reads a tag of the key, writes its audit to tag 11, closes with its op result and
// hangs up. Every packet is computed from what the phone sent.
package devices;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import justin.ble.FrameCodecKt;
import justin.ble.HexStringsKt;
import justin.ble.Tlv;

public class SecureSessionReader extends DoorReader {
    private static final byte CONTROL = 0x01;
    private static final byte ENCRYPTED = 0x02;
    private static final byte READ_TAG = 0x02;
    private static final byte WRITE_TAG = 0x03;
    private static final byte CLOSE = 0x01;
    private static final byte AUDIT_TAG = 11;
    private static final byte ACCEPTED = 1;

    /** The protocol version the reader announces. */
    public String version = "0200";
    /** The data of the key's tag the reader read, once it has. */
    public byte[] tagData;

    private enum Step { APP_PROTOCOL, OPEN_SESSION, CONFIRM_SESSION, READ, AUDIT, CLOSE, DONE }

    private final boolean nearOnly;
    private final byte[] keyId;
    private final byte[] deviceId;
    private final byte[] secret;
    private final int tag;
    private final SecureRandom random = new SecureRandom();
    private Step step;
    private byte[] key;
    private byte[] iv;
    private byte[] randomA;
    private byte[] randomB;

    /**
     * A reader at the address (its device id), heard at the path loss, near-only or not, that asks
     * for the key with this id, shares the key's secret (its tag 2) and reads the key's tag.
     */
    public SecureSessionReader(String address, int pathLoss, boolean nearOnly, String keyId, byte[] secret, int tag) {
        super(address, pathLoss);
        this.nearOnly = nearOnly;
        this.keyId = HexStringsKt.hexToBytes(keyId);
        this.deviceId = HexStringsKt.hexToBytes(address.replace(":", ""));
        this.secret = secret;
        this.tag = tag;
    }

    // Status frame: header 0x99 0x01, command 1, a status byte in range (bit 1), near-only when
    // bit 0 is clear.
    @Override
    protected byte[] advertisement() {
        return ad(0xFF, (byte) 0x99, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) (nearOnly ? 0x02 : 0x03));
    }

    @Override
    protected void onConnected() {
        step = Step.APP_PROTOCOL;
        key = secret;
        iv = new byte[16];
        tagData = null;
    }

    @Override
    protected void onIndicationsEnabled() {
        if (step == Step.OPEN_SESSION) {
            indicate(new byte[]{CONTROL, 0x01});
        }
    }

    /** Publishes the protocol info; the reader then waits for the phone to open the session. */
    protected final void announce(byte[] protocolInfo) {
        publish(protocolInfo);
        step = Step.OPEN_SESSION;
    }

    /** The phone's random as the reader sends it back: rotated right by one byte. */
    protected byte[] rotated(byte[] random) {
        byte[] out = new byte[random.length];
        out[0] = random[random.length - 1];
        System.arraycopy(random, 0, out, 1, random.length - 1);
        return out;
    }

    @Override
    protected void onWrite(byte[] value) {
        switch (step) {
            case APP_PROTOCOL:
                List<Tlv> frames = FrameCodecKt.decodeFrames(value, 0, 0);
                if (frames.size() == 1 && frames.get(0).getTag() == 0 && Arrays.equals(frames.get(0).getValue(), new byte[]{1})) {
                    announce(concat(HexStringsKt.hexToBytes("01" + version), keyId, deviceId));
                    return;
                }
                break;
            case OPEN_SESSION: {
                byte[] answer = open(value);
                if (answer != null && answer[0] == 0x01 && answer.length == 17) {
                    randomB = Arrays.copyOfRange(answer, 1, 17);
                    randomA = new byte[16];
                    random.nextBytes(randomA);
                    indicate(seal((byte) (CONTROL | ENCRYPTED), concat(new byte[]{0x02}, randomA, rotated(randomB))));
                    step = Step.CONFIRM_SESSION;
                    return;
                }
                break;
            }
            case CONFIRM_SESSION: {
                byte[] answer = open(value);
                if (answer != null && answer[0] == 0x02
                        && Arrays.equals(Arrays.copyOfRange(answer, 1, answer.length), rotated(randomA))) {
                    key = concat(Arrays.copyOfRange(randomA, 0, 4), Arrays.copyOfRange(randomB, 0, 4),
                            Arrays.copyOfRange(randomA, 12, 16), Arrays.copyOfRange(randomB, 12, 16));
                    command(Step.READ, READ_TAG, (byte) tag);
                    return;
                }
                break;
            }
            case READ: {
                byte[] answer = open(value);
                if (answer != null && answer[0] == 0) {
                    tagData = Arrays.copyOfRange(answer, 1, answer.length);
                    command(Step.AUDIT, concat(new byte[]{WRITE_TAG, AUDIT_TAG}, audit()));
                    return;
                }
                break;
            }
            case AUDIT:
                if (isSuccess(open(value))) {
                    command(Step.CLOSE, CLOSE, ACCEPTED);
                    return;
                }
                break;
            case CLOSE:
                if (isSuccess(open(value))) {
                    step = Step.DONE;
                    hangUp();
                    return;
                }
                break;
            default:
                break;
        }
        // Anything the reader does not expect ends the link.
        step = Step.DONE;
        hangUp();
    }

    // The reader's audit record: a status byte (CLOSE sets the op result), the event data (tag 1:
    // the key id it let in) and the audit (tag 2: what it read from the key).
    private byte[] audit() {
        return concat(new byte[]{0}, FrameCodecKt.encodeFrames(Arrays.asList(new Tlv(1, keyId), new Tlv(2, tagData))));
    }

    private static boolean isSuccess(byte[] answer) {
        return answer != null && answer.length == 1 && answer[0] == 0;
    }

    private void command(Step next, byte... command) {
        step = next;
        indicate(seal(ENCRYPTED, command));
    }

    // An encrypted packet: header, then AES-CBC of payload + CRC, padded with 0x80 and zeros; the
    // last cipher block of every packet, either way, is the next packet's IV.
    private byte[] seal(byte header, byte[] payload) {
        byte[] clear = concat(payload, crc(payload));
        byte[] padded = Arrays.copyOf(clear, (clear.length / 16 + 1) * 16);
        padded[clear.length] = (byte) 0x80;
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, padded);
        iv = Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length);
        return concat(new byte[]{header}, cipher);
    }

    // The payload of an encrypted packet from the phone, or null when it does not decrypt to a
    // padded payload with a good CRC.
    private byte[] open(byte[] packet) {
        if ((packet[0] & ENCRYPTED) == 0 || (packet.length - 1) % 16 != 0) {
            return null;
        }
        byte[] clear = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(packet, 1, packet.length));
        iv = Arrays.copyOfRange(packet, packet.length - 16, packet.length);
        int end = clear.length - 1;
        while (end >= 0 && clear[end] == 0) {
            end--;
        }
        if (end < 3 || clear[end] != (byte) 0x80) {
            return null;
        }
        byte[] payload = Arrays.copyOf(clear, end - 2);
        return Arrays.equals(crc(payload), Arrays.copyOfRange(clear, end - 2, end)) ? payload : null;
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // CRC-16 as ISO/IEC 14443-3 type A: reflected polynomial 0x8408, initial value 0x6363, low byte
    // first.
    private static byte[] crc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }
}
