/*
 * Signs and checks the tokens that bind a phone's RSA key to a license and to an access list. A
 * phone hashes its identifiers into an anchor, then hashes the anchor with its public key into a
 * phone code, and signs a request token with that key. verifyRequest checks such a token against
 * the key carried inside it, verifyLicense checks vendor-signed license tokens against the
 * embedded modulus and an expected phone code, and wrapChanges signs a change file with the phone
 * key. Every token payload goes through parseFlat and the field checkers, which throw
 * IllegalArgumentException at the first failure. All members are static and share no mutable
 * state.
 */
package ir.melnorex.colorcar.companion;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileLicenseCrypto {
    /**
     * Both the request and the license checks require their product field to equal this exactly.
     */
    public static final String PRODUCT = "colorcar-android";
    public static final String ISSUER = "colorcar-melnorex-2026-01";
    /**
     * Standard padded Base64 of the vendor's 256-byte modulus; verifyLicense pairs it with
     * exponent "AQAB" and passes both through publicKey.
     */
    private static final String VENDOR_MODULUS = "4FXusDM89Cdy3HfG1oSNc5dVn8y6xn1cEnh6Nx67KUS6aL/paBdLqMsrk7oNPsLHkz3yD5ZBdEqdHAQFnxYfghB9mqHMnZtbjo6fDRogUrIQfK3Ld7YCDW3SU/PWlM16Gch4Cg8FANAvopV5+3jCzm5pgC8W4RC2EflJDckB26KeB56szlq/NDyVQSG/xKWqn8Qe3/tA4vtql1hbGlVbAMUOV9kfHFi2Ukf3aC3UHuCR0ePTIB0BHUb6gLRNQuw7/FUt6OBHtRWnqwR1728VBgyhqrwSYSH8+0CrYV4TDtjyAW++B06UkBKLSfv4WtQbgf70Tf6qsYnGcVqjpEE76Q==";
    /**
     * parseFlat requires a request payload's key set to be exactly this set, so a missing or extra
     * key fails.
     */
    private static final String[] REQUEST_FIELDS = new String[]{"v", "product", "phone", "device", "anchor", "modulus", "exponent", "name", "issuedUtc"};
    /**
     * Same exact-key-set rule for license payloads.
     */
    private static final String[] LICENSE_FIELDS = new String[]{"v", "product", "licenseId", "phone", "customer", "issuedUtc", "edition", "maxDevices", "issuer"};

    private MobileLicenseCrypto() {}

    /**
     * Truncating to seconds makes toString print the 20-character "...:SSZ" form with no fraction,
     * which is the only form validUtc accepts.
     */
    public static String utc() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 stops sign extension, so byte -1 prints as "ff" and not as a longer
        // value; the output is always two lowercase hex digits per byte.
        for (byte one : value) out.append(String.format(Locale.ROOT, "%02x", one & 255));
        return out.toString();
    }

    public static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * toByteArray adds a leading zero byte when the top bit is set, so a 2048-bit modulus comes
     * back as 257 bytes; dropping that byte gives the 256 bytes publicKey expects. Exponent 65537
     * gives {1,0,1} with nothing to strip.
     */
    private static byte[] unsigned(BigInteger value) {
        byte[] one = value.toByteArray();
        return one.length > 1 && one[0] == 0 ? Arrays.copyOfRange(one, 1, one.length) : one;
    }

    public static String modulus(RSAPublicKey key) {
        return Base64.getEncoder().encodeToString(unsigned(key.getModulus()));
    }

    public static String exponent(RSAPublicKey key) {
        return Base64.getEncoder().encodeToString(unsigned(key.getPublicExponent()));
    }

    /**
     * The result is always 64 lowercase hex digits. The id is lowercased first, so "ABC" and "abc"
     * give the same anchor.
     */
    public static String anchor(String packageName, String androidId) throws Exception {
        // Only this package name is accepted, and an all-zero id is rejected.
        if (!"ir.melnorex.colorcar.companion".equals(packageName) || androidId == null || !androidId.matches("[A-Fa-f0-9]{1,16}") || androidId.matches("0+"))
            throw new IllegalStateException("شناسهٔ امن این گوشی خوانده نشد؛ برنامه را دوباره باز کنید.");
        return hash(("CCANDROID1\n" + packageName + "\n" + androidId.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The phone code hashes the anchor together with the Base64 text of the key, so any change to
     * either gives a different code. verifyRequest recomputes it to tie a request's phone field to
     * its embedded key.
     */
    public static String phone(String anchor, RSAPublicKey key) throws Exception {
        if (anchor == null || !anchor.matches("[a-f0-9]{64}")) throw invalid("شناسهٔ گوشی معتبر نیست.");
        // Called only for its checks: it throws unless the key is 2048 bits with exponent 65537.
        // Its result is not used.
        publicKey(modulus(key), exponent(key));
        // US_ASCII is lossless here because hex and Base64 text are pure ASCII.
        return hash(("CCPHONE1\n" + anchor + "\n" + modulus(key) + "\n" + exponent(key)).getBytes(StandardCharsets.US_ASCII));
    }

    public static RSAPublicKey publicKey(String modulusText, String exponentText) throws Exception {
        // A maximum of 256 bytes caps padded Base64 at 344 characters. A maximum of 3 caps it at 4
        // characters, which "AQAB" exactly fills.
        byte[] modulusBytes = base64(modulusText, 256), exponentBytes = base64(exponentText, 3);
        // A first byte of at least 128 means exactly 2048 bits, and an odd last byte means an odd
        // modulus. The exponent must be 65537.
        if (modulusBytes.length != 256 || (modulusBytes[0] & 255) < 128 || (modulusBytes[255] & 1) == 0 || !Arrays.equals(exponentBytes, new byte[]{1, 0, 1}))
            throw invalid("کلید ثبت گوشی باید RSA۲۰۴۸ معتبر باشد.");
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes)));
    }

    public static String signToken(String type, JSONObject value, PrivateKey key) throws Exception {
        if (!"CCPHONE1".equals(type) && !"CCLIC1".equals(type)) throw invalid("نوع کلید معتبر نیست.");
        byte[] payload = value.toString().getBytes(StandardCharsets.UTF_8);
        // This matches the 2200-byte payload cap in parts(). That payload encodes to 2934
        // characters; with the 342-character signature and the prefix, the token stays under the
        // 4096-character limit.
        if (payload.length > 2200) throw invalid("اطلاعات کلید بیش از حد بزرگ است.");
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        // The token is "type.payload.signature", both URL-safe Base64 without padding, which is
        // the only encoding url64 accepts.
        return type + "." + enc.encodeToString(payload) + "." + enc.encodeToString(sign(type, payload, key));
    }

    public static byte[] sign(String type, byte[] payload, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // Prefixing the type and a newline keeps a signature made for one token type from
        // verifying as another type over the same payload.
        signature.update((type + "\n").getBytes(StandardCharsets.US_ASCII));
        signature.update(payload);
        byte[] value = signature.sign();
        // A 256-byte signature requires a 2048-bit private key, so any other key size fails here.
        if (value.length != 256) throw invalid("اندازهٔ امضای گوشی معتبر نیست.");
        return value;
    }

    public static void verifySignature(String type, byte[] payload, byte[] value, PublicKey key) throws Exception {
        // verifyRequest passes only keys that publicKey has accepted, but verifyLicenseWithKey can
        // receive any key, so the size is checked again here.
        if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() != 2048 || value.length != 256)
            throw invalid("امضای کلید معتبر نیست.");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update((type + "\n").getBytes(StandardCharsets.US_ASCII));
        signature.update(payload);
        if (!signature.verify(value)) throw invalid("کلید یا اطلاعات گوشی تغییر کرده و امضای معتبر ندارد.");
    }

    /**
     * The key used for verification comes from inside the payload. A valid signature therefore
     * proves the sender holds that private key, and the phone recheck ties the anchor to that key.
     */
    public static JSONObject verifyRequest(String token) throws Exception {
        byte[][] parts = parts(token, "CCPHONE1");
        JSONObject value = parseFlat(parts[0], REQUEST_FIELDS);
        integer(value, "v", 1);
        equal(value, "product", PRODUCT);
        guid(value, "device");
        hexField(value, "anchor", 64);
        hexField(value, "phone", 64);
        bounded(value, "name", 1, 100);
        validUtc(value, "issuedUtc");
        // Base64 of 256 bytes is 344 characters and fits the 400 bound; publicKey then applies the
        // stricter checks.
        RSAPublicKey key = publicKey(bounded(value, "modulus", 1, 400), bounded(value, "exponent", 1, 16));
        if (!phone(value.getString("anchor"), key).equals(value.getString("phone"))) throw invalid("کد گوشی با کلید همان دستگاه هم‌خوانی ندارد.");
        // The signature covers the raw payload bytes, not the re-serialized JSON.
        verifySignature("CCPHONE1", parts[0], parts[1], key);
        return value;
    }

    public static JSONObject verifyLicense(String token, String phone) throws Exception {
        return verifyLicenseWithKey(token, phone, publicKey(VENDOR_MODULUS, "AQAB"));
    }

    static JSONObject verifyLicenseWithKey(String token, String phone, PublicKey key) throws Exception {
        // The signature is checked before any field, so only vendor-signed payloads reach the
        // field checks.
        byte[][] parts = parts(token, "CCLIC1");
        JSONObject value = parseFlat(parts[0], LICENSE_FIELDS);
        verifySignature("CCLIC1", parts[0], parts[1], key);
        integer(value, "v", 1);
        // maxDevices must be exactly 1, because integer() checks equality and not a range.
        integer(value, "maxDevices", 1);
        equal(value, "product", PRODUCT);
        equal(value, "edition", "full");
        equal(value, "issuer", ISSUER);
        guid(value, "licenseId");
        hexField(value, "phone", 64);
        bounded(value, "customer", 1, 160);
        validUtc(value, "issuedUtc");
        // The caller supplies the phone code computed on this device, so a license issued for
        // another phone code is rejected.
        if (!value.getString("phone").equals(phone)) throw invalid("این کلید برای گوشی دیگری صادر شده است. کد ثبت همین گوشی را برای فروشنده بفرستید.");
        return value;
    }

    /**
     * The request token is reverified here, so the device id comes only from a validly signed
     * request.
     */
    public static JSONObject wrapChanges(String payload, String request, PrivateKey key) throws Exception {
        // The limit is 40 MiB, that is 41,943,040 bytes of UTF-8.
        if (payload == null || payload.getBytes(StandardCharsets.UTF_8).length > 40 * 1024 * 1024) throw invalid("حجم فایل انتقال بیش از حد مجاز است.");
        JSONObject req = verifyRequest(request);
        JSONObject change = new JSONObject(payload);
        // optString yields an empty string for a missing field, and an empty string never equals a
        // valid device id, so a missing field fails too.
        if (!"melnorex.colorcar.changes".equals(change.optString("format")) || !req.getString("device").equals(change.optString("deviceId")))
            throw invalid("شناسهٔ فایل برگشت با همین گوشی هم‌خوانی ندارد.");
        JSONObject value = new JSONObject()
                .put("format", "melnorex.colorcar.mobile.device-signed")
                .put("version", 1)
                .put("phoneRequest", request)
                .put("payload", payload)
                .put("signature", Base64.getEncoder().encodeToString(sign("CCMOBILE1", payload.getBytes(StandardCharsets.UTF_8), key)));
        // The wrapper adds the request, JSON escaping of the payload and the signature, so it can
        // pass the limit even when the payload alone did not.
        if (value.toString().getBytes(StandardCharsets.UTF_8).length > 40 * 1024 * 1024) throw invalid("فایل برگشت به‌همراه امضای گوشی بیش از حد بزرگ است؛ اندازه یا تعداد عکس‌های جدید را کمتر کنید.");
        return value;
    }

    public static JSONObject validateAccess(JSONObject value, String phone, String device) throws Exception {
        if (value == null) throw invalid("این فایل از نسخهٔ قدیمی ویندوز است. برنامهٔ ویندوز را به‌روز کنید، این گوشی را در «گوشی‌های مجاز» ثبت کنید و خروجی تازه بگیرید.");
        // The access object must have exactly these five keys.
        fields(value, new String[]{"version", "poolId", "maxDevices", "issuedUtc", "phones"});
        integer(value, "version", 1);
        // maxDevices must be exactly 3, which matches the 1–3 bound on the list.
        integer(value, "maxDevices", 3);
        guid(value, "poolId");
        validUtc(value, "issuedUtc");
        if (!(value.opt("phones") instanceof JSONArray)) throw invalid("فهرست گوشی‌های مجاز معتبر نیست.");
        JSONArray phones = value.getJSONArray("phones");
        // An empty list fails here. Each entry must be a JSON object, or getJSONObject throws.
        if (phones.length() < 1 || phones.length() > 3) throw invalid("هر مجموعه حداکثر ۳ گوشی مجاز دارد.");
        Set<String> keys = new HashSet<>(), devices = new HashSet<>();
        boolean found = false;
        for (int i = 0; i < phones.length(); i++) {
            JSONObject one = phones.getJSONObject(i);
            fields(one, new String[]{"phone", "device", "name"});
            hexField(one, "phone", 64);
            guid(one, "device");
            bounded(one, "name", 1, 100);
            // Phone codes and device ids must each be unique on their own, so two entries that
            // share only a device still fail.
            if (!keys.add(one.getString("phone")) || !devices.add(one.getString("device"))) throw invalid("یک گوشی در فهرست مجاز تکرار شده است.");
            // The caller matches only when its phone and its device appear in the same entry; a
            // match split across two entries does not count.
            if (one.getString("phone").equals(phone) && one.getString("device").equals(device)) found = true;
        }
        if (!found) throw invalid("این گوشی در فهرست گوشی‌های مجاز این رایانه ثبت نشده است. در ویندوز «همراه موبایل ← گوشی‌های مجاز» را باز کنید و کد همین گوشی را اضافه کنید.");
        return value;
    }

    /**
     * Expects an object that validateAccess has already accepted. Sorting the rows makes the
     * result independent of list order, so two lists with the same entries in different order give
     * the same text.
     */
    public static String accessIdentity(JSONObject value) throws Exception {
        JSONArray phones = value.getJSONArray("phones");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < phones.length(); i++) {
            JSONObject one = phones.getJSONObject(i);
            rows.add(one.getString("phone") + "|" + one.getString("device") + "|" + one.getString("name"));
        }
        Collections.sort(rows);
        return value.getString("poolId") + "\n" + String.join("\n", rows);
    }

    /**
     * Returns the decoded payload at index 0 and the signature at index 1.
     */
    private static byte[][] parts(String token, String type) {
        if (token == null || token.length() > 4096) throw invalid("کد واردشده معتبر نیست یا بیش از حد بلند است.");
        // Limit -1 keeps trailing empty pieces, so "CCLIC1.abc." splits into three parts and then
        // fails in url64 because the last part is empty.
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3 || !type.equals(parts[0])) throw invalid("کد کامل را کپی کنید؛ این کد متعلق به این بخش نیست.");
        // For 256 bytes, unpadded text is at most (256×4+2)/3 = 342 characters.
        byte[] payload = url64(parts[1], 2200), signature = url64(parts[2], 256);
        if (signature.length != 256) throw invalid("امضای کلید کامل نیست.");
        return new byte[][]{payload, signature};
    }

    // Accepts only canonical unpadded URL-safe Base64 (re-encoding must give back the same text).
    private static byte[] url64(String value, int maxBytes) {
        if (value == null || value.length() > (maxBytes * 4 + 2) / 3 || !value.matches("[A-Za-z0-9_-]+")) throw invalid("قالب کد استاندارد نیست.");
        try {
            byte[] out = Base64.getUrlDecoder().decode(value);
            // Re-encoding and comparing rejects text whose unused trailing bits are non-zero, so
            // each byte string has exactly one accepted text.
            if (out.length > maxBytes || !Base64.getUrlEncoder().withoutPadding().encodeToString(out).equals(value)) throw invalid("قالب کد استاندارد نیست.");
            return out;
        } catch (IllegalArgumentException error) { throw invalid("قالب کد استاندارد نیست."); }
    }

    private static byte[] base64(String value, int maxBytes) {
        if (value == null || value.length() > (maxBytes + 2) / 3 * 4) throw invalid("قالب کلید عمومی معتبر نیست.");
        try {
            byte[] out = Base64.getDecoder().decode(value);
            // Padded Base64 must also round-trip exactly, which rules out alternate encodings of
            // the same key bytes.
            if (out.length > maxBytes || !Base64.getEncoder().encodeToString(out).equals(value)) throw invalid("قالب کلید عمومی معتبر نیست.");
            return out;
        } catch (IllegalArgumentException error) { throw invalid("قالب کلید عمومی معتبر نیست."); }
    }

    private static JSONObject parseFlat(byte[] payload, String[] allowed) throws Exception {
        // A strict decoder throws on malformed UTF-8 instead of silently replacing bytes.
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(payload)).toString();
        // The text must pass FlatGuard before the JSON parser sees it, so nesting, decimals,
        // booleans, null, escaped keys and duplicate keys never get parsed.
        new FlatGuard(text).check();
        JSONObject value = new JSONObject(text);
        // This key-set check runs after FlatGuard, which allows any keys.
        fields(value, allowed);
        return value;
    }

    private static void fields(JSONObject value, String[] expected) {
        Set<String> actual = new HashSet<>();
        Iterator<String> names = value.keys();
        while (names.hasNext()) actual.add(names.next());
        // Set equality means the object must have all the expected keys and no others.
        if (!actual.equals(new HashSet<>(Arrays.asList(expected)))) throw invalid("فیلدهای مجوز معتبر نیست.");
    }

    private static void integer(JSONObject value, String name, int expected) throws Exception {
        Object one = value.get(name);
        // A quoted "1" or any decimal value fails; only integral JSON numbers are accepted.
        if (!(one instanceof Integer) && !(one instanceof Long)) throw invalid("عدد مجوز معتبر نیست.");
        if (((Number) one).longValue() != expected) throw invalid("نسخه یا تعداد مجوز پشتیبانی نمی‌شود.");
    }

    private static String bounded(JSONObject value, String name, int min, int max) throws Exception {
        Object one = value.get(name);
        if (!(one instanceof String)) throw invalid("متن مجوز معتبر نیست.");
        String text = (String) one;
        // Lengths count UTF-16 units, and text made only of whitespace fails.
        if (text.length() < min || text.length() > max || text.trim().isEmpty()) throw invalid("طول متن مجوز معتبر نیست.");
        for (int i = 0; i < text.length(); i++) {
            char one1 = text.charAt(i);
            if (Character.isISOControl(one1)) throw invalid("نویسهٔ مجوز معتبر نیست.");
            // A high surrogate must be followed by a low one, and ++i moves past the low one so it
            // is not checked again. A lone low surrogate fails.
            if (Character.isSurrogate(one1)) {
                if (!Character.isHighSurrogate(one1) || i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(++i))) throw invalid("نویسهٔ مجوز معتبر نیست.");
            }
        }
        return text;
    }

    private static void equal(JSONObject value, String name, String expected) throws Exception {
        // The text must be 1–160 characters and pass every bounded() check before it is compared.
        if (!expected.equals(bounded(value, name, 1, 160))) throw invalid("این کلید برای این محصول یا فروشنده صادر نشده است.");
    }

    private static void guid(JSONObject value, String name) throws Exception {
        String one = bounded(value, name, 32, 32);
        // The value must be 32 lowercase hex digits, and all zeros is rejected.
        if (!one.matches("[a-f0-9]{32}") || one.matches("0{32}")) throw invalid("شناسهٔ مجوز معتبر نیست.");
    }

    private static void hexField(JSONObject value, String name, int size) throws Exception {
        if (!bounded(value, name, size, size).matches("[a-f0-9]{" + size + "}")) throw invalid("شناسهٔ گوشی معتبر نیست.");
    }

    private static void validUtc(JSONObject value, String name) throws Exception {
        String one = bounded(value, name, 20, 20);
        // The shape is fixed to seconds precision with a trailing Z, and nothing else is allowed.
        if (!one.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")) throw invalid("تاریخ مجوز معتبر نیست.");
        try {
            // Instant.parse rejects out-of-range fields, and the round trip rejects any text that
            // would print back differently.
            if (!Instant.parse(one).toString().equals(one)) throw invalid("تاریخ مجوز معتبر نیست.");
        } catch (DateTimeException error) { throw invalid("تاریخ مجوز معتبر نیست."); }
    }

    private static IllegalArgumentException invalid(String message) { return new IllegalArgumentException(message); }

    // Strict pre-check: the text must be one flat JSON object with unique, unescaped keys and only string or integer values.
    private static final class FlatGuard {
        /**
         * at is a read cursor that all the methods below advance, so check() is valid only once
         * per instance.
         */
        private final String text; private int at;
        FlatGuard(String value) { text = value; }
        private void fail() { throw invalid("ساختار مجوز معتبر نیست."); }
        /**
         * Only the four JSON whitespace characters are skipped.
         */
        private void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }
        private void take(char value) { space(); if (at >= text.length() || text.charAt(at++) != value) fail(); }
        /**
         * Returns the raw text between the quotes without decoding escapes. Keys may not contain
         * escapes, so a key's raw text is its real name, and the duplicate check compares real
         * names.
         */
        private String string(boolean keyOnly) {
            take('"'); int start = at;
            while (at < text.length()) {
                char one = text.charAt(at++);
                if (one == '"') return text.substring(start, at - 1);
                // Raw control characters inside a string are rejected, as JSON requires.
                if (one < 0x20) fail();
                if (one == '\\') {
                    if (keyOnly || at >= text.length()) fail();
                    one = text.charAt(at++);
                    if (one == 'u') {
                        for (int i = 0; i < 4; i++) { if (at >= text.length() || Character.digit(text.charAt(at++), 16) < 0) fail(); }
                    } else if ("\"\\/bfnrt".indexOf(one) < 0) fail();
                }
            }
            // Reached when the closing quote is missing.
            fail(); return "";
        }
        /**
         * Reads one value: either a string, or a run of characters up to a comma, a closing brace
         * or whitespace.
         */
        private void scalar() {
            space(); if (at >= text.length()) fail();
            if (text.charAt(at) == '"') { string(false); return; }
            int start = at;
            while (at < text.length() && ",} \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            // Only plain integers pass. "01", "1.0", "1e3", true and null all fail.
            if (!text.substring(start, at).matches("-?(0|[1-9][0-9]*)")) fail();
        }
        void check() {
            // An empty object fails, because string() requires a quote right after the opening
            // brace.
            take('{'); Set<String> keys = new HashSet<>();
            // Each loop pass reads one "key":value pair. A closing brace ends the object; anything
            // other than a comma continues to fail.
            while (true) { if (!keys.add(string(true))) fail(); take(':'); scalar(); space(); if (at >= text.length()) fail(); char one = text.charAt(at++); if (one == '}') break; if (one != ',') fail(); }
            // Anything other than whitespace after the closing brace fails.
            space(); if (at != text.length()) fail();
        }
    }
}
