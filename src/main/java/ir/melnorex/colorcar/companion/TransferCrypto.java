/*
 * Password encryption of transfer and backup files. A key is derived from the password with
 * PBKDF2-HMAC-SHA256 (150000 iterations, 16-byte salt, 256-bit key) and the data is sealed with
 * AES-GCM under a 12-byte iv; the 16-byte tag is kept apart from the data. `encrypt` returns the
 * UTF-8 bytes of the JSON envelope that MobileBranchBundle and MobileBackup read.
 */
package ir.melnorex.colorcar.companion;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class TransferCrypto {
    private static final int ITERATIONS = 150_000;
    private static final int TAG_BYTES = 16;

    private TransferCrypto() {}

    public static byte[] encrypt(byte[] plain, char[] password) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16], iv = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv);
        byte[] sealed = cipher.doFinal(plain);
        // Java appends the tag to the ciphertext; the envelope keeps them apart.
        byte[] data = Arrays.copyOf(sealed, sealed.length - TAG_BYTES);
        byte[] tag = Arrays.copyOfRange(sealed, sealed.length - TAG_BYTES, sealed.length);
        Base64.Encoder enc = Base64.getEncoder();
        return new JSONObject().put("format", "melnorex.colorcar.mobile.encrypted").put("version", 1)
            .put("iterations", ITERATIONS).put("salt", enc.encodeToString(salt))
            .put("iv", enc.encodeToString(iv)).put("data", enc.encodeToString(data))
            .put("tag", enc.encodeToString(tag)).toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] decrypt(char[] password, byte[] salt, byte[] iv, byte[] data, byte[] tag)
            throws Exception {
        if (salt == null || salt.length != 16 || iv == null || iv.length != 12 || data == null
                || tag == null || tag.length != TAG_BYTES)
            throw new IllegalArgumentException("ساختار فایل رمزدار معتبر نیست.");
        byte[] sealed = Arrays.copyOf(data, data.length + TAG_BYTES);
        System.arraycopy(tag, 0, sealed, data.length, TAG_BYTES);
        try {
            return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(sealed);
        } catch (AEADBadTagException wrong) {
            throw new IllegalArgumentException("رمز واردشده درست نیست یا فایل تغییر کرده است.");
        }
    }

    private static Cipher cipher(int mode, char[] password, byte[] salt, byte[] iv)
            throws GeneralSecurityException {
        if (password == null || password.length == 0)
            throw new IllegalArgumentException("رمز فایل را وارد کنید.");
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BYTES * 8, iv));
            return cipher;
        } finally { Arrays.fill(key, (byte) 0); }
    }
}
