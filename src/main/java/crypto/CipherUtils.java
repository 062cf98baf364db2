/*
 * Encrypts or decrypts a whole stream with AES in one pass. The input is read fully into memory,
 * run through a single Cipher.doFinal call, and the result is wrapped in a new in-memory stream.
 * The two public methods differ only in the cipher mode they pass down. Both catch every
 * exception, print it and return null. A new Cipher is built for each call, so calls share no
 * state.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

    private static InputStream toStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /**
     * Padding is added on encrypt and checked on decrypt, so a wrong key or altered ciphertext on
     * decrypt typically ends in BadPaddingException and, through the callers, a null result.
     */
    private static InputStream cipherStream(int mode, String keyStr, InputStream in) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createCipher(mode, keyStr);
        byte[] inputData = readAllBytes(in);
        inputData = cipher.doFinal(inputData);
        return toStream(inputData);
    }

    /**
     * Callers must check for null, since any failure here returns null rather than throwing.
     */
    public static InputStream decryptStream(String keyStr, InputStream in) {
        InputStream out = null;
        try {
            out = cipherStream(Cipher.DECRYPT_MODE, keyStr, in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    public static InputStream encryptStream(String keyStr, InputStream in) {
        InputStream out = null;
        try {
            out = cipherStream(Cipher.ENCRYPT_MODE, keyStr, in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    private static Cipher createCipher(int mode, String keyStr) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The key bytes come from the string in the platform default charset, and AES accepts only
        // 16, 24 or 32 bytes: a 16-character ASCII key selects AES-128, while a 10-character key
        // makes init throw InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }

        // Copies in 1024-byte chunks until read returns -1, and leaves the source stream open.
        int n = 0;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(2048);

        // Read to End-Of-Stream
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);

        return out.toByteArray();
    }
}
