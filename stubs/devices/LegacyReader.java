// A stand-in for a legacy door reader, written from the library's side of the exchange. It
// advertises the legacy service UUID (AD 0x07) and no status frame, and publishes its protocol
// info "01" + "0100" on ...0002 as soon as the phone connects. Protocol 0100: the phone writes
// 0x02 + the key id (tag 1 of the key); the reader answers 0x03 + a fresh 16-byte random; the phone
// writes 0x04 + that random encrypted with AES-CBC under the key's secret (tag 2) with the all-ones
// IV; the reader decrypts it under its own secret, compares it with its random and answers 0x05 +
// its result byte (ACCEPTED when they match, REJECTED when not), with its audit as TLV tag 1 of 16
// bytes when it has one, then hangs up. Every packet is computed from what the phone sent.
package devices;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;

import justin.ble.FrameCodecKt;
import justin.ble.HexStringsKt;
import justin.ble.LegacyUuid;
import justin.ble.Tlv;

public class LegacyReader extends DoorReader {
    public static final byte ACCEPTED = 1;
    public static final byte REJECTED = 2;

    /** The result byte the reader answers when the random matches. */
    public byte result = ACCEPTED;
    /** The key id the phone wrote, once it has. */
    public byte[] keyId;

    private final byte[] secret;
    private final byte[] audit;
    private final SecureRandom random = new SecureRandom();
    private byte[] challenge;

    /**
     * A reader at the address, heard at the path loss, that shares this secret with its keys and
     * keeps this 16-byte audit record (null for none).
     */
    public LegacyReader(String address, int pathLoss, byte[] secret, byte[] audit) {
        super(address, pathLoss);
        this.secret = secret;
        this.audit = audit;
    }

    /**
     * A legacy reader that announces protocol 0200: the secure session reader behind the legacy
     * advertisement, publishing only "01" + "0200" at once, as a legacy reader does.
     */
    public static SecureSessionReader announcing0200(String address, int pathLoss, String keyId, byte[] secret, int tag) {
        return new SecureSessionReader(address, pathLoss, false, keyId, secret, tag) {
            @Override
            protected byte[] advertisement() {
                return legacyAdvertisement();
            }

            @Override
            protected void onConnected() {
                super.onConnected();
                announce(HexStringsKt.hexToBytes("01" + version));
            }
        };
    }

    static byte[] legacyAdvertisement() {
        return ad(0x07, LegacyUuid.INSTANCE.getValue());
    }

    @Override
    protected byte[] advertisement() {
        return legacyAdvertisement();
    }

    @Override
    protected void onConnected() {
        challenge = null;
        keyId = null;
        publish(HexStringsKt.hexToBytes("010100"));
    }

    @Override
    protected void onWrite(byte[] value) {
        byte[] data = Arrays.copyOfRange(value, 1, value.length);
        if (value[0] == 0x02 && challenge == null && data.length > 0) {
            keyId = data;
            challenge = new byte[16];
            random.nextBytes(challenge);
            indicate(concat(new byte[]{0x03}, challenge));
            return;
        }
        if (value[0] == 0x04 && challenge != null && data.length == 16) {
            byte[] allOnes = new byte[16];
            Arrays.fill(allOnes, (byte) 0xFF);
            byte[] clear = SecureChannel.cbc(Cipher.DECRYPT_MODE, secret, allOnes, data);
            byte answer = Arrays.equals(clear, challenge) ? result : REJECTED;
            byte[] frames = audit == null ? new byte[0]
                    : FrameCodecKt.encodeFrames(Collections.singletonList(new Tlv(1, audit)));
            indicate(concat(new byte[]{0x05, answer}, frames));
        }
        // Anything else, and the end of the exchange, ends the link.
        challenge = null;
        hangUp();
    }
}
