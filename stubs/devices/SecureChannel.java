// Part of the device stand-ins (the BLE reader and the NFC terminal): the device's end of the secure
// session, written from the library's side of the exchange. Packets are a header byte, then AES-CBC
// of payload + CRC, padded with 0x80 and zeros, under the key's secret until the session opens and
// under the session key after; the last cipher block of every packet, either way, is the next IV.
package devices;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecureChannel {
    private byte[] key;
    private byte[] iv = new byte[16];

    /** A channel keyed with the key's secret (its tag 2). */
    SecureChannel(byte[] secret) {
        this.key = secret;
    }

    /** The session key from the device's random A and the phone's random B. */
    void openSession(byte[] randomA, byte[] randomB) {
        key = DoorReader.concat(Arrays.copyOfRange(randomA, 0, 4), Arrays.copyOfRange(randomB, 0, 4),
                Arrays.copyOfRange(randomA, 12, 16), Arrays.copyOfRange(randomB, 12, 16));
    }

    byte[] seal(byte header, byte[] payload) {
        byte[] clear = DoorReader.concat(payload, crc(payload));
        byte[] padded = Arrays.copyOf(clear, (clear.length / 16 + 1) * 16);
        padded[clear.length] = (byte) 0x80;
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, padded);
        iv = Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length);
        return DoorReader.concat(new byte[]{header}, cipher);
    }

    /** The payload of an encrypted packet, or null when it does not decrypt to a padded payload with a good CRC. */
    byte[] open(byte[] packet) {
        if ((packet[0] & 0x02) == 0 || (packet.length - 1) % 16 != 0) {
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

    /** A random rotated right by one byte, as each side sends the other's back. */
    static byte[] rotateRight(byte[] random) {
        byte[] out = new byte[random.length];
        out[0] = random[random.length - 1];
        System.arraycopy(random, 0, out, 1, random.length - 1);
        return out;
    }

    private byte[] aes(int mode, byte[] data) {
        return cbc(mode, key, iv, data);
    }

    /** AES-CBC without padding, done by the JDK rather than by the library under test. */
    static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data) {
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
