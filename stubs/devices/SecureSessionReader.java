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
    private SecureChannel channel;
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
        channel = new SecureChannel(secret);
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
        return SecureChannel.rotateRight(random);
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
                byte[] answer = channel.open(value);
                if (answer != null && answer[0] == 0x01 && answer.length == 17) {
                    randomB = Arrays.copyOfRange(answer, 1, 17);
                    randomA = new byte[16];
                    random.nextBytes(randomA);
                    indicate(channel.seal((byte) (CONTROL | ENCRYPTED), concat(new byte[]{0x02}, randomA, rotated(randomB))));
                    step = Step.CONFIRM_SESSION;
                    return;
                }
                break;
            }
            case CONFIRM_SESSION: {
                byte[] answer = channel.open(value);
                if (answer != null && answer[0] == 0x02
                        && Arrays.equals(Arrays.copyOfRange(answer, 1, answer.length), rotated(randomA))) {
                    channel.openSession(randomA, randomB);
                    command(Step.READ, READ_TAG, (byte) tag);
                    return;
                }
                break;
            }
            case READ: {
                byte[] answer = channel.open(value);
                if (answer != null && answer[0] == 0) {
                    tagData = Arrays.copyOfRange(answer, 1, answer.length);
                    command(Step.AUDIT, concat(new byte[]{WRITE_TAG, AUDIT_TAG}, audit()));
                    return;
                }
                break;
            }
            case AUDIT:
                if (isSuccess(channel.open(value))) {
                    command(Step.CLOSE, CLOSE, ACCEPTED);
                    return;
                }
                break;
            case CLOSE:
                if (isSuccess(channel.open(value))) {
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
        indicate(channel.seal(ENCRYPTED, command));
    }
}
