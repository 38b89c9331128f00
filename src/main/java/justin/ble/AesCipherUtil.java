package justin.ble;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Handles cryptographic operations
 */
public final class AesCipherUtil {
    /**
     * Sixteen bytes of 0xff, one AES block. The array is shared and returned directly, so a caller
     * that writes into it changes it for every later caller.
     */
    private static final byte[] allOnesBlock = new byte[]{
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
            (byte) 0xff,
    };

    public static final byte[] getAllOnesBlock() {
        return allOnesBlock;
    }

    public enum CipherAlgorithm {
        AES
    }

    public enum CipherPadding {
        NoPadding
    }

    public enum CipherMode {
        CBC
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final Logger getLogger() {
            return LoggerFactory.getLogger(AesCipherUtil.class);
        }

        /**
         * Encrypts with NoPadding when bit 0x10 of the mask is set, otherwise with the given padding.
         */
        public static byte[] encryptWithDefaults(Companion companion, byte[] input, byte[] secret, byte[] iv, CipherMode cipherMode, CipherPadding padding, int mask, Object unused) {
            // Only bit 0x10 of the mask is tested; any other bits are ignored and the unused
            // trailing argument is never read.
            return companion.encrypt(input, secret, iv, cipherMode, (mask & 0x10) != 0 ? CipherPadding.NoPadding : padding);
        }

        public final byte[] getAllOnesBlock() {
            return AesCipherUtil.getAllOnesBlock();
        }

        /**
         * Method that decrypts a byte array using its key
         *
         * @param input byte array to be decrypted
         * @param key   AES key
         * @param iv    byte array to be used for initialization
         * @return the decrypted byte array
         */
        public final byte[] decrypt(byte[] input, byte[] key, byte[] iv, CipherMode cipherMode, CipherPadding padding) {
            Intrinsics.checkNotNullParameter(input, "input");
            Intrinsics.checkNotNullParameter(iv, "iv");
            Intrinsics.checkNotNullParameter(cipherMode, "cipherMode");
            Intrinsics.checkNotNullParameter(padding, "padding");
            try {
                SecretKeySpec sKeySpec = new SecretKeySpec(key, CipherAlgorithm.AES.toString());
                // Builds the transformation name, for example "AES/CBC/NoPadding" for the CBC mode
                // and NoPadding enum values.
                String format = String.format("%1$s/%2$s/%3$s", CipherAlgorithm.AES, cipherMode.toString(), padding);
                Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                Cipher cipher = Cipher.getInstance(format);
                // With NoPadding the input length must be a multiple of 16 bytes, and the IV must
                // be 16 bytes for CBC.
                cipher.init(Cipher.DECRYPT_MODE, sKeySpec, new IvParameterSpec(iv));
                byte[] decryptedBytes = cipher.doFinal(input);
                Intrinsics.checkNotNullExpressionValue(decryptedBytes, "cipher.doFinal(input)");
                return decryptedBytes;
            } catch (GeneralSecurityException e) {
                getLogger().error("Error decrypting AES 128", e);
                throw new IllegalStateException(e);
            }
        }

        /**
         * Method that encrypts a byte array using its key
         *
         * @param input  byte array to be encrypted
         * @param secret AES key
         * @param iv     byte array to be used for initialization
         * @return the encrypted byte array
         */
        public final byte[] encrypt(byte[] input, byte[] secret, byte[] iv, CipherMode cipherMode, CipherPadding padding) {
            Intrinsics.checkNotNullParameter(input, "input");
            Intrinsics.checkNotNullParameter(iv, "iv");
            Intrinsics.checkNotNullParameter(cipherMode, "cipherMode");
            Intrinsics.checkNotNullParameter(padding, "padding");
            try {
                SecretKeySpec sKeySpec = new SecretKeySpec(secret, CipherAlgorithm.AES.toString());
                String format = String.format("%1$s/%2$s/%3$s", CipherAlgorithm.AES, cipherMode.toString(), padding);
                Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                Cipher cipher = Cipher.getInstance(format);
                // With NoPadding the input must already be a whole number of 16-byte blocks, or
                // doFinal throws.
                cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, new IvParameterSpec(iv));
                byte[] encryptedBytes = cipher.doFinal(input);
                Intrinsics.checkNotNullExpressionValue(encryptedBytes, "cipher.doFinal(input)");
                return encryptedBytes;
            } catch (GeneralSecurityException e) {
                getLogger().error("Error encrypting AES 128", e);
                throw new IllegalStateException(e);
            }
        }
    }

    public static final Companion companion = new Companion(null);
}
