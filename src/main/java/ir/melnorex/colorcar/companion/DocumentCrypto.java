/*
 * Provides the signing and checking helpers for the app's QR tokens, RSA public keys and tracking
 * codes. A token is built by sign as the version, the base64url JSON body and the base64url
 * signature, joined by dots. verify and readUnverified split it through parts, then both send the
 * body through parsed, where JsonGuard checks the JSON syntax before org.json reads it. Public
 * keys travel as JSON holding the modulus, the exponent and a kid fingerprint that publicKey
 * recomputes. tracking and trackingGuid convert between a 32-hex-digit id and a check-digit code,
 * in both directions.
 */
package ir.melnorex.colorcar.companion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public final class DocumentCrypto {
  static final String CC_V1 = "CCV1";
  static final String CC_K1 = "CCK1";
  static final String CC_S1 = "CCS1";
  /**
   * Has 32 symbols, so each one carries 5 bits. CHECK adds 5 more, giving the 37 symbols needed
   * for a mod-37 check character.
   */
  private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
  private static final String CHECK = ALPHABET + "*~$=U";

  private DocumentCrypto() {}

  public static String hex(byte[] value) {
    StringBuilder builder = new StringBuilder(value.length * 2);
    // The mask stops sign extension, so byte -1 prints as "ff" and not as a long negative hex
    // value.
    for (byte part : value) builder.append(String.format(Locale.ROOT, "%02x", part & 255));
    return builder.toString();
  }

  public static String hash(byte[] value) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(value));
  }

  /**
   * toByteArray adds a leading zero sign byte when the top bit is set. A 2048-bit modulus
   * therefore comes back as 257 bytes and is cut to 256 here. Zero stays as one byte.
   */
  public static byte[] unsigned(BigInteger value) {
    byte[] raw = value.toByteArray();
    return raw.length > 1 && raw[0] == 0 ? Arrays.copyOfRange(raw, 1, raw.length) : raw;
  }

  /**
   * Accepts only a modulus of exactly 256 bytes with its high bit set, which means exactly 2048
   * bits, and an odd low byte. The exponent must be 1 to 4 bytes with no leading zero byte, and
   * odd and at least 3.
   */
  private static void validPublic(byte[] modulus, byte[] exponent) {
    if (modulus.length != 256 || (modulus[0] & 255) < 128 || (modulus[255] & 1) == 0 || exponent.length < 1 || exponent.length > 4 || exponent[0] == 0) {
      throw new IllegalArgumentException("کلید اصالت باید RSA2048 معتبر باشد.");
    }
    BigInteger value = new BigInteger(1, exponent);
    if (value.compareTo(BigInteger.valueOf(3)) < 0 || !value.testBit(0)) {
      throw new IllegalArgumentException("نمای کلید اصالت معتبر نیست.");
    }
  }

  // First 32 hex chars of SHA-256 over a length-prefixed modulus and exponent.
  public static String keyId(RSAPublicKey key) throws Exception {
    byte[] modulus = unsigned(key.getModulus());
    byte[] exponent = unsigned(key.getPublicExponent());
    validPublic(modulus, exponent);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(output);
    // Each field carries a 4-byte big-endian length prefix, so different modulus and exponent
    // splits can never produce the same hashed bytes.
    data.write("SHC-RSA-1|".getBytes(StandardCharsets.US_ASCII));
    data.writeInt(modulus.length);
    data.write(modulus);
    data.writeInt(exponent.length);
    data.write(exponent);
    data.flush();
    return hash(output.toByteArray()).substring(0, 32);
  }

  public static RSAPublicKey publicKey(JSONObject value) throws Exception {
    byte[] modulus = Base64.getDecoder().decode(value.getString("modulus"));
    byte[] exponent = Base64.getDecoder().decode(value.getString("exponent"));
    validPublic(modulus, exponent);
    // Re-encoding the decoded bytes must give back the exact input string. Any Base64 text that
    // decodes but is not the standard encoding is rejected, so one key has only one accepted form.
    if (!Base64.getEncoder().encodeToString(modulus).equals(value.getString("modulus")) || !Base64.getEncoder().encodeToString(exponent).equals(value.getString("exponent"))) {
      throw new IllegalArgumentException("قالب کلید اصالت استاندارد نیست.");
    }
    RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
    // The kid is recomputed from the key material and must match the one supplied, so a JSON
    // object cannot pair a key with another key's fingerprint.
    if (!keyId(key).equals(value.getString("kid"))) throw new IllegalArgumentException("اثر انگشت کلید اصالت یکسان نیست.");
    return key;
  }

  /**
   * Produces exactly the form that publicKey accepts, using the same unsigned byte arrays that
   * keyId hashes.
   */
  public static JSONObject publicJson(RSAPublicKey key) throws Exception {
    return new JSONObject()
        .put("kid", keyId(key))
        .put("modulus", Base64.getEncoder().encodeToString(unsigned(key.getModulus())))
        .put("exponent", Base64.getEncoder().encodeToString(unsigned(key.getPublicExponent())));
  }

  // Encodes a 128-bit hex id as 26 base-32 digits plus a mod-37 check character.
  public static String tracking(String guid) {
    // Zero is rejected here, and trackingGuid rejects it too, so no all-zero id can round-trip.
    if (guid == null || !guid.matches("[a-fA-F0-9]{32}") || new BigInteger(guid, 16).signum() == 0) {
      throw new IllegalArgumentException("شناسهٔ پیگیری معتبر نیست.");
    }
    BigInteger value = new BigInteger(guid, 16);
    StringBuilder body = new StringBuilder();
    // Twenty-six base-32 digits hold 130 bits, enough for any 128-bit value. Digits are inserted
    // at the front, so the most significant digit comes first and short values get leading '0'
    // digits.
    for (int i = 0; i < 26; i++) {
      BigInteger[] qr = value.divideAndRemainder(BigInteger.valueOf(32));
      body.insert(0, ALPHABET.charAt(qr[1].intValue()));
      value = qr[0];
    }
    int sum = 0;
    // This is Horner evaluation of the body modulo 37. For the id ending in ...01 the body is 25
    // zeros then '1', so the sum is 1 and the result is "CC1-0000000000000000000000000001-1".
    for (int i = 0; i < 26; i++) sum = (sum * 32 + ALPHABET.indexOf(body.charAt(i))) % 37;
    return "CC1-" + body + "-" + CHECK.charAt(sum);
  }

  public static String trackingGuid(String tracking) {
    if (tracking == null) throw new IllegalArgumentException("کد پیگیری خالی است.");
    // Trimming and upper-casing let lower-case input be accepted. The regex character class equals
    // ALPHABET, which excludes I, L, O and U, and the check position allows all 37 CHECK symbols.
    String code = tracking.trim().toUpperCase(Locale.ROOT);
    if (!code.matches("CC1-[0-9A-HJKMNP-TV-Z]{26}-[0-9A-Z*~$=]")) {
      throw new IllegalArgumentException("ساختار کد پیگیری معتبر نیست.");
    }
    // "CC1-" takes indexes 0 to 3, the body 4 to 29, the dash 30, and the check character 31.
    String body = code.substring(4, 30);
    BigInteger value = BigInteger.ZERO;
    int sum = 0;
    for (int i = 0; i < body.length(); i++) {
      int d = ALPHABET.indexOf(body.charAt(i));
      if (d < 0) throw new IllegalArgumentException("کد پیگیری معتبر نیست.");
      value = value.multiply(BigInteger.valueOf(32)).add(BigInteger.valueOf(d));
      sum = (sum * 32 + d) % 37;
    }
    // Twenty-six digits can encode up to 130 bits, so codes above 128 bits are rejected even when
    // their check character is right.
    if (CHECK.charAt(sum) != code.charAt(31) || value.bitLength() > 128 || value.signum() == 0) {
      throw new IllegalArgumentException("حرف کنترل کد پیگیری درست نیست.");
    }
    return String.format(Locale.ROOT, "%032x", value);
  }

  public static String sign(String version, JSONObject payload, PrivateKey key) throws Exception {
    if (!version.equals(CC_V1) && !version.equals(CC_K1) && !version.equals(CC_S1)) {
      throw new IllegalArgumentException("نسخهٔ امضا معتبر نیست.");
    }
    if (!(key instanceof RSAKey) || ((RSAKey) key).getModulus().bitLength() != 2048) {
      throw new IllegalArgumentException("کلید امضا باید RSA2048 باشد.");
    }
    // The exact serialized bytes are signed and then embedded. Verification therefore never
    // depends on how a JSONObject is serialized a second time.
    byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
    // Tokens of the CCV1 and CCK1 versions are capped at 2200 body bytes so they fit a QR code.
    // Only CCS1 may reach 2 MiB.
    int maxBytes = version.equals(CC_S1) ? 2 * 1024 * 1024 : 2200;
    if (body.length > maxBytes) throw new IllegalArgumentException("اطلاعات برگه برای QR بیش از حد بلند است.");
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(key);
    signer.update(body);
    byte[] signature = signer.sign();
    // A 2048-bit RSA key always gives 256-byte signatures, and parts enforces the same size when
    // reading.
    if (signature.length != 256) throw new IllegalArgumentException("اندازهٔ امضا معتبر نیست.");
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return version + "." + encoder.encodeToString(body) + "." + encoder.encodeToString(signature);
  }

  /**
   * Checks the format and the JSON structure but not the signature. Its result must not be treated
   * as authentic.
   */
  public static JSONObject readUnverified(String token, String version) throws Exception {
    return parsed(parts(token, version)[0], version);
  }

  private static byte[][] parts(String token, String version) {
    // The 3600-character limit covers the largest CCV1 or CCK1 token. The prefix takes 4
    // characters, 2200 body bytes take 2934, the signature takes 342, and the two dots take 2, for
    // 3282 in all. The length is checked before trimming.
    int limit = CC_S1.equals(version) ? 3 * 1024 * 1024 : 3600;
    if (token == null || token.length() > limit) throw new IllegalArgumentException("حجم کد اصالت معتبر نیست.");
    // The -1 limit keeps trailing empty pieces, so "CCV1.a.b." splits into four pieces and fails.
    // The + in the regexes also rejects empty segments.
    String[] pieces = token.trim().split("\\.", -1);
    if (pieces.length != 3 || !version.equals(pieces[0]) || !pieces[1].matches("[A-Za-z0-9_-]+") || !pieces[2].matches("[A-Za-z0-9_-]+")) {
      throw new IllegalArgumentException("این QR، کد اصالت این برنامه نیست.");
    }
    byte[] body = Base64.getUrlDecoder().decode(pieces[1]);
    byte[] signature = Base64.getUrlDecoder().decode(pieces[2]);
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    int maxBytes = CC_S1.equals(version) ? 2 * 1024 * 1024 : 2200;
    // The re-encoding comparison rejects padded or non-canonical base64url. This way each body and
    // signature has exactly one accepted spelling.
    if (body.length > maxBytes || signature.length != 256 || !encoder.encodeToString(body).equals(pieces[1]) || !encoder.encodeToString(signature).equals(pieces[2])) {
      throw new IllegalArgumentException("اندازه یا قالب امضای برگه معتبر نیست.");
    }
    return new byte[][] {body, signature};
  }

  public static JSONObject verify(String token, String version, PublicKey key) throws Exception {
    // Token format errors are reported before key errors, because parts runs first.
    byte[][] value = parts(token, version);
    if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() != 2048) {
      throw new IllegalArgumentException("کلید امضا معتبر نیست.");
    }
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    verifier.update(value[0]);
    if (!verifier.verify(value[1])) {
      throw new IllegalArgumentException("امضای دیجیتال معتبر نیست؛ اطلاعات QR تغییر کرده است.");
    }
    return parsed(value[0], version);
  }

  private static JSONObject parsed(byte[] body, String version) throws Exception {
    // A strict decoder throws on malformed UTF-8 instead of silently replacing bytes. The text
    // that JsonGuard checks is therefore exactly what was signed.
    String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
    // CCV1 and CCK1 have fixed flat field sets. Every other version gets null, so only syntax and
    // duplicate keys are checked and nesting is allowed.
    String[] exact = CC_V1.equals(version) ? new String[] {"v", "kid", "source", "tracking", "revision", "date", "car", "serial", "customer", "code", "digest", "issuedUtc"} : CC_K1.equals(version) ? new String[] {"v", "source", "device", "kid", "modulus", "exponent", "name", "issuedUtc"} : null;
    new JsonGuard(text).check(exact);
    return new JSONObject(text);
  }

  // Strict JSON syntax check: rejects duplicate keys and, when a field list is given,
  // requires exactly those top-level fields with non-nested values.
  private static final class JsonGuard {
    private final String text;
    /**
     * Holds the shared cursor. Every parsing method reads from it and advances it, so the methods
     * must be called in grammar order.
     */
    private int at;

    JsonGuard(String value) { text = value; }

    private void fail() { throw new IllegalArgumentException("ساختار فیلدهای امضا معتبر نیست."); }

    private void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }

    private void take(char value) {
      space();
      if (at >= text.length() || text.charAt(at++) != value) fail();
    }

    /**
     * Returns the raw text between the quotes without unescaping it. Keys are read with simple set
     * to true, which forbids escapes, so two keys compare equal only when they are spelled the
     * same.
     */
    private String string(boolean simple) {
      take('"');
      int start = at;
      while (at < text.length()) {
        char value = text.charAt(at++);
        if (value == '"') return text.substring(start, at - 1);
        if (value < 32) fail();
        if (value == '\\') {
          if (simple || at >= text.length()) fail();
          value = text.charAt(at++);
          if (value == 'u') {
            for (int i = 0; i < 4; i++) {
              if (at >= text.length() || Character.digit(text.charAt(at++), 16) < 0) fail();
            }
          } else if ("\"\\/bfnrt".indexOf(value) < 0) fail();
        }
      }
      fail();
      return "";
    }

    /**
     * Every object, nested or not, gets its own name set, so duplicate keys are rejected at every
     * depth. When simpleValues is true, member values may not be objects or arrays.
     */
    private HashSet<String> object(boolean simpleValues) {
      take('{');
      HashSet<String> names = new HashSet<>();
      space();
      if (at < text.length() && text.charAt(at) == '}') {
        at++;
        return names;
      }
      while (true) {
        if (!names.add(string(true))) fail();
        take(':');
        value(simpleValues);
        space();
        if (at >= text.length()) fail();
        char value = text.charAt(at++);
        if (value == '}') return names;
        if (value != ',') fail();
      }
    }

    private void value(boolean simpleValues) {
      space();
      if (at >= text.length()) fail();
      char first = text.charAt(at);
      if (first == '"') {
        string(false);
        return;
      }
      if (first == '{') {
        if (simpleValues) fail();
        // Nested objects are parsed with false, so their own members may nest further.
        object(false);
        return;
      }
      if (first == '[') {
        if (simpleValues) fail();
        at++;
        space();
        if (at < text.length() && text.charAt(at) == ']') {
          at++;
          return;
        }
        while (true) {
          value(false);
          space();
          if (at >= text.length()) fail();
          char value = text.charAt(at++);
          if (value == ']') return;
          if (value != ',') fail();
        }
      }
      // A bare value runs up to the next delimiter and must match the JSON grammar for a literal
      // or number. "01", "+1", "1." and an empty token (as in ",,") all fail.
      int start = at;
      while (at < text.length() && ",]} \r\n\t".indexOf(text.charAt(at)) < 0) at++;
      if (!text.substring(start, at).matches("true|false|null|-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) fail();
    }

    void check(String[] required) {
      // The whole text must be one object followed only by whitespace. With a field list, an empty
      // object or any missing or extra field fails the set comparison.
      HashSet<String> names = object(required != null);
      space();
      if (at != text.length()) fail();
      if (required != null && !names.equals(new HashSet<>(Arrays.asList(required)))) fail();
    }
  }
}
