/*
 * Manages per-device RSA signing keys in the Android Keystore and the signed authorization state
 * ("documentSecurity") that a stored source carries, and uses both to issue and check document
 * verification payloads. request creates or reuses this device's key pair and returns its public
 * half as a signing request. validateSecurity checks a state against its issuer key and rewrites
 * its fields from the signed payload; validateIncoming and the public-trust methods use it to pin
 * the issuer kid and block revision rollback. prepare hashes a document canonically and signs a
 * CCV1 payload only when this device is listed, enabled and holds the listed key, otherwise it
 * emits an unsigned draft. verify finds the signer in the stored state and checks the signature.
 */
package ir.melnorex.colorcar.companion;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the private constructor stops instantiation.
 */
public final class DocumentSecurity {
  private DocumentSecurity() {
  }

  /**
   * Truncating to seconds makes Instant.toString give the exact yyyy-MM-ddTHH:mm:ssZ shape that
   * validUtc accepts, with no fractional part.
   */
  private static String utc() {
    return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
  }

  /**
   * A value passes only if it matches the seconds-precision Z pattern, has a year of at least
   * 1753, and parses and re-formats to the identical string. A month of 13 makes Instant.parse
   * throw DateTimeException, which is reported as the same IllegalArgumentException.
   */
  private static void validUtc(String value) {
    try {
      if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")
          || Integer.parseInt(value.substring(0, 4)) < 1753 || !Instant.parse(value)
              .truncatedTo(ChronoUnit.SECONDS).toString().equals(value))
        throw new IllegalArgumentException("زمان صدور معتبر نیست.");
    } catch (DateTimeException e) {
      throw new IllegalArgumentException("زمان صدور معتبر نیست.");
    }
  }

  /**
   * Both ids must be 32 lowercase hex characters, so each source/device pair gets its own keystore
   * entry. prepare derives the same alias to find the private key that request generated.
   */
  private static String alias(String sourceId, String deviceId) {
    if (!sourceId.matches("[a-f0-9]{32}") || !deviceId.matches("[a-f0-9]{32}"))
      throw new IllegalArgumentException("شناسهٔ مرکز یا گوشی معتبر نیست.");
    return "colorcar.document." + sourceId + "." + deviceId;
  }

  private static KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // AndroidKeyStore must be loaded, with a null parameter, before aliases or keys can be read.
    store.load(null);
    return store;
  }

  public static JSONObject request(Context context, SQLiteDatabase db, String sourceId,
      String deviceId, String deviceName) throws Exception {
    // MobileData.source throws IllegalArgumentException when the source is not stored. A signing
    // request therefore needs an imported source whose state already has an issuer.
    JSONObject source = MobileData.source(db, sourceId),
        trust = source.optJSONObject("documentSecurity");
    if (trust == null || trust.optJSONObject("issuer") == null)
      throw new IllegalArgumentException(
          "ابتدا مدیر مجموعه امنیت برگه را در ویندوز فعال کند و فایل تازهٔ اطلاعات مرکز را دریافت کنید.");
    validateSecurity(trust, sourceId);
    String alias = alias(sourceId, deviceId);
    KeyStore store = keyStore();
    // The key pair is generated only once per alias. Later requests reuse it and return the same
    // public key, so a registration made earlier stays valid.
    if (!store.containsAlias(alias)) {
      KeyPairGenerator generator = KeyPairGenerator
          .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
      // The key is 2048-bit RSA for SHA-256 with PKCS#1 v1.5 signatures. No user authentication is
      // required, so prepare can sign without prompting for an unlock.
      generator.initialize(new KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setKeySize(2048)
              .setDigests(KeyProperties.DIGEST_SHA256)
              .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
              .setUserAuthenticationRequired(false).build());
      generator.generateKeyPair();
    }
    // Only the public half is read, from the certificate that the keystore stores for the alias.
    RSAPublicKey key = (RSAPublicKey) store.getCertificate(alias).getPublicKey();
    return DocumentCrypto.publicJson(key)
        .put("format", "examplevendor.colorcar.signing-request").put("version", 1)
        .put("sourceId", sourceId).put("deviceId", deviceId).put("deviceName", deviceName)
        .put("createdUtc", utc());
  }

  /**
   * Runs before a decrypted source package replaces the stored one. If no source is stored, the
   * lookup's IllegalArgumentException is swallowed and the package is treated as a first import.
   * The method may replace decrypted's documentSecurity with the stored state.
   */
  public static void validateIncoming(SQLiteDatabase db, JSONObject decrypted) throws Exception {
    JSONObject incoming = decrypted.optJSONObject("documentSecurity");
    String sourceId = decrypted.getString("sourceId");
    JSONObject existing = null;
    try {
      existing = MobileData.source(db, sourceId).optJSONObject("documentSecurity");
    } catch (IllegalArgumentException ignored) {
    }
    if (incoming != null)
      validateSecurity(incoming, sourceId);
    JSONObject oldIssuer = existing == null ? null : existing.optJSONObject("issuer"),
        newIssuer = incoming == null ? null : incoming.optJSONObject("issuer");
    // Issuer pinning: once a stored state has an issuer, the incoming state must keep the same
    // kid. Dropping the issuer also fails. A first import accepts any issuer.
    if (oldIssuer != null && (newIssuer == null
        || !oldIssuer.getString("kid").equals(newIssuer.getString("kid"))))
      throw new IllegalArgumentException("کلید اصالت مرکز با کلید قبلاً ثبت‌شده متفاوت است؛ مدیر باید فایل درست همین مرکز را صادر کند. کلید تازه خودکار قابل اعتماد نمی‌شود.");
    if (existing != null && oldIssuer != null && incoming != null) {
      // The stored state is validated again because validateSecurity recomputes derived fields
      // such as statePayloadHash from signedState before the comparison below.
      validateSecurity(existing, sourceId);
      long oldRevision = existing.optLong("stateRevision"),
          newRevision = incoming.optLong("stateRevision");
      // Rollback handling: with stored revision 5, incoming 4 keeps the stored state by writing it
      // back into decrypted. Incoming 5 is rejected when its payload hash differs. Incoming 6 is
      // accepted.
      if (newRevision < oldRevision)
        decrypted.put("documentSecurity", existing);
      else if (newRevision == oldRevision
          && !existing.optString("statePayloadHash")
              .equals(incoming.optString("statePayloadHash")))
        throw new IllegalArgumentException("نسخهٔ یکسانِ اطلاعات اصالت، محتوای متفاوت دارد و پذیرفته نمی‌شود.");
    }
  }

  /**
   * Validates a state and rewrites it in place. Without an issuer, only the version and sourceId
   * are checked. With an issuer, its fields are replaced by values from the signed payload.
   */
  private static void validateSecurity(JSONObject security, String sourceId) throws Exception {
    if (security.optInt("version") != 1
        || !sourceId.equals(security.optString("sourceId")))
      throw new IllegalArgumentException("اطلاعات اصالت متعلق به این مرکز نیست.");
    JSONObject issuer = security.optJSONObject("issuer");
    if (issuer == null)
      return;
    if (!sourceId.equals(issuer.optString("source")))
      throw new IllegalArgumentException("شناسهٔ صادرکنندهٔ اصالت یکسان نیست.");
    RSAPublicKey authority = DocumentCrypto.publicKey(issuer);
    String document = security.optString("signedState");
    if (document.isEmpty())
      throw new IllegalArgumentException(
          "فهرست مجوزهای مرکز امضای دیجیتال ندارد؛ فایل تازه را از مدیر دریافت کنید.");
    // signedState is checked with the issuer key under the CCS1 label. The signed payload must
    // name this source, carry a revision of at least 1, and repeat the issuer's kid and source.
    JSONObject payload = DocumentCrypto.verify(document, "CCS1", authority),
        signedIssuer = payload.optJSONObject("issuer");
    if (payload.optInt("version") != 1 || !sourceId.equals(payload.optString("sourceId"))
        || payload.optLong("stateRevision") < 1 || signedIssuer == null
        || !issuer.getString("kid").equals(signedIssuer.optString("kid"))
        || !sourceId.equals(signedIssuer.optString("source")))
      throw new IllegalArgumentException("فهرست امضاشدهٔ مجوزها معتبر نیست.");
    // Parsing the signed issuer makes a malformed key in the signed copy fail here, not at first
    // use.
    DocumentCrypto.publicKey(signedIssuer);
    // Copies these fields from the signed payload over the unsigned ones. Device lists and the
    // revision read later by any caller come only from signed data.
    for (String field : new String[] { "centerName", "issuer", "devices", "managerSignatureHash",
        "stateRevision" }) {
      security.put(field, payload.get(field));
    }
    // statePayloadHash covers the Base64url-decoded second dot-separated segment of the token. Two
    // states with the same revision are compared by this hash in validateIncoming.
    security.put("exportedUtc", payload.getString("issuedUtc")).put("statePayloadHash",
        DocumentCrypto
            .hash(Base64.getUrlDecoder().decode(document.split("\\.")[1])));
    JSONArray devices = security.optJSONArray("devices");
    HashSet<String> unique = new HashSet<>();
    // Each device id must be 32 lowercase hex characters and unique; one duplicate rejects the
    // whole list. Its CCK1 certificate, signed by the issuer, must bind the same source, device
    // id, kid, modulus and exponent as the listed entry.
    for (int i = 0; devices != null && i < devices.length(); i++) {
      JSONObject device = devices.getJSONObject(i);
      String deviceId = device.getString("deviceId");
      if (!deviceId.matches("[a-f0-9]{32}") || !unique.add(deviceId))
        throw new IllegalArgumentException("فهرست گوشی‌های مجاز معتبر نیست.");
      JSONObject certificate = DocumentCrypto.verify(device.getString("certificate"), "CCK1",
          authority);
      if (certificate.optInt("v") != 1 || !sourceId.equals(certificate.optString("source"))
          || !deviceId.equals(certificate.optString("device"))
          || !device.getString("kid").equals(certificate.optString("kid"))
          || !device.getString("modulus").equals(certificate.optString("modulus"))
          || !device.getString("exponent").equals(certificate.optString("exponent")))
        throw new IllegalArgumentException("مجوز امضای گوشی با کلید آن یکسان نیست.");
      DocumentCrypto.publicKey(device);
    }
    // The manager's image is not among the signed fields copied above. If it is present, it must
    // be a PNG data URI of at most 3,000,000 characters, and its decoded bytes must hash to the
    // signed managerSignatureHash.
    String signatureUri = security.optString("managerSignatureData"),
        signatureHash = security.optString("managerSignatureHash");
    if (!signatureUri.isEmpty() && (!signatureUri.startsWith("data:image/png;base64,")
        || signatureUri.length() > 3000000
        || !DocumentCrypto.hash(Base64.getDecoder()
            .decode(signatureUri.substring(signatureUri.indexOf(',') + 1)))
            .equals(signatureHash)))
      throw new IllegalArgumentException("تصویر امضای مدیر با اثر انگشت آن یکسان نیست.");
  }

  /**
   * Checks a standalone public-trust envelope without storing it. Unlike validateSecurity, an
   * issuer is mandatory here. It returns the validated state with its fields rewritten from the
   * signed payload.
   */
  public static JSONObject publicTrustPreview(SQLiteDatabase db, JSONObject envelope) throws Exception {
    if (!"examplevendor.colorcar.public-trust".equals(envelope.optString("format"))
        || envelope.optInt("version") != 1)
      throw new IllegalArgumentException("این فایل، شناسنامهٔ عمومی اصالت نیست.");
    JSONObject security = envelope.getJSONObject("documentSecurity");
    String sourceId = security.getString("sourceId");
    if (!sourceId.matches("[a-f0-9]{32}"))
      throw new IllegalArgumentException("شناسهٔ مرکز معتبر نیست.");
    validateSecurity(security, sourceId);
    if (security.optJSONObject("issuer") == null)
      throw new IllegalArgumentException("کلید صادرکننده در فایل موجود نیست.");
    JSONObject decrypted = new JSONObject().put("sourceId", sourceId)
        .put("documentSecurity", security);
    // validateIncoming runs on a wrapper object. If it swaps in the stored state because that
    // state is newer, the check below sees the higher revision and rejects the file instead of
    // quietly ignoring it.
    validateIncoming(db, decrypted);
    if (decrypted.getJSONObject("documentSecurity").optLong("stateRevision") > security
        .optLong("stateRevision"))
      throw new IllegalArgumentException("این شناسنامه از وضعیت اصالت ثبت‌شدهٔ شما قدیمی‌تر است.");
    return security;
  }

  /**
   * Stores a previewed public-trust state into the sources table, reusing the stored config when
   * there is one.
   */
  public static void importPublicTrust(SQLiteDatabase db, JSONObject envelope) throws Exception {
    JSONObject security = publicTrustPreview(db, envelope);
    String sourceId = security.getString("sourceId");
    JSONObject source;
    try {
      source = MobileData.source(db, sourceId);
    } catch (IllegalArgumentException missing) {
      // With no stored source, a verification-only config with empty lists is created. verify can
      // then check documents for a source whose full data was never imported.
      source = new JSONObject().put("sourceId", sourceId)
          .put("sourceName", security.optString("centerName"))
          .put("verificationOnly", true).put("layouts", new JSONArray())
          .put("bodyTemplates", new JSONArray()).put("catalog", new JSONArray())
          .put("colors", new JSONArray());
    }
    String updated;
    // The existing updated value is carried over, or is empty for a new row, so an import of trust
    // data alone leaves it unchanged.
    try (Cursor cursor = db.rawQuery("SELECT updated FROM sources WHERE id=?",
        new String[] { sourceId })) {
      updated = cursor.moveToFirst() ? cursor.getString(0) : "";
    }
    JSONObject existing = source.optJSONObject("documentSecurity");
    // A new state may omit the image data. When the signed hash is unchanged, the stored image
    // still matches that hash, so it is kept.
    if (existing != null
        && existing.optString("managerSignatureHash")
            .equals(security.optString("managerSignatureHash"))
        && security.optString("managerSignatureData").isEmpty())
      security.put("managerSignatureData", existing.optString("managerSignatureData"));
    source.put("documentSecurity", security);
    ContentValues values = new ContentValues();
    values.put("id", sourceId);
    values.put("name", source.optString("sourceName", security.optString("centerName")));
    values.put("updated", updated);
    values.put("config", source.toString());
    db.beginTransaction();
    try {
      // CONFLICT_REPLACE overwrites the whole row with this id. A return of -1 aborts before the
      // transaction is marked successful.
      if (db.insertWithOnConflict("sources", null, values,
          SQLiteDatabase.CONFLICT_REPLACE) == -1)
        throw new IllegalStateException("شناسنامهٔ مرکز ذخیره نشد.");
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns the first entry whose deviceId matches, or null when there is no state or no device
   * list. validateSecurity has already made ids unique.
   */
  private static JSONObject device(JSONObject security, String deviceId) throws Exception {
    JSONArray devices = security == null ? null : security.optJSONArray("devices");
    if (devices == null)
      return null;
    for (int i = 0; i < devices.length(); i++) {
      JSONObject candidate = devices.getJSONObject(i);
      if (deviceId.equals(candidate.optString("deviceId")))
        return candidate;
    }
    return null;
  }

  // Canonical hash: object keys sorted, generated verification fields skipped,
  // scalars written as "<byte length>:<utf-8 text>".
  private static void digestObject(MessageDigest digest, Object value) throws Exception {
    if (value instanceof JSONObject) {
      digest.update((byte) '{');
      JSONObject object = (JSONObject) value;
      ArrayList<String> keys = new ArrayList<>();
      Iterator<String> iterator = object.keys();
      while (iterator.hasNext())
        keys.add(iterator.next());
      Collections.sort(keys);
      for (String key : keys) {
        // These keys are exactly the ones prepare writes into the item. Hashing an item that was
        // already prepared therefore gives the same digest as hashing the fresh one, and the same
        // applies in nested objects.
        if (key.equals("verificationQr") || key.equals("trackingCode")
            || key.equals("verificationStatus") || key.equals("isAuthorized")
            || key.equals("documentDigest")
            || key.equals("managerSignatureData"))
          continue;
        digestObject(digest, key);
        digestObject(digest, object.get(key));
      }
      digest.update((byte) '}');
    } else if (value instanceof JSONArray) {
      digest.update((byte) '[');
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++)
        digestObject(digest, array.get(i));
      digest.update((byte) ']');
    } else {
      // Numbers, booleans and JSON null are stringified, so 5 and "5" both hash as "1:5". The
      // length prefix keeps "ab","c" ("2:ab1:c") apart from "a","bc" ("1:a2:bc").
      byte[] bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
      digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
      digest.update((byte) ':');
      digest.update(bytes);
    }
  }

  /**
   * Builds the verification data for one document and writes it back into item, which is also
   * returned. The state is validated first, so device data comes from the signed payload.
   */
  public static JSONObject prepare(Context context, SQLiteDatabase db, String sourceId, String deviceId,
      JSONObject item, JSONObject layout, JSONObject template, JSONObject settings)
      throws Exception {
    JSONObject security = MobileData.source(db, sourceId).optJSONObject("documentSecurity");
    if (security != null)
      validateSecurity(security, sourceId);
    String trackingCode = DocumentCrypto.tracking(item.getString("syncId"));
    JSONObject registeredDevice = device(security, deviceId);
    String alias = alias(sourceId, deviceId);
    KeyStore store = keyStore();
    // The device counts as active only if it is listed and enabled, the keystore holds the alias,
    // and the local key's id equals the listed kid. A rotated or foreign key yields a draft.
    boolean active = registeredDevice != null && registeredDevice.optBoolean("enabled")
        && store.containsAlias(alias);
    if (active) {
      RSAPublicKey localKey = (RSAPublicKey) store.getCertificate(alias).getPublicKey();
      active = registeredDevice.getString("kid").equals(DocumentCrypto.keyId(localKey));
    }
    // The manager image is embedded only for active devices printing the background. Its hash then
    // enters the digest in place of the empty string.
    String signatureUri = active && settings.optBoolean("printBackground") && security != null
        ? security.optString("managerSignatureData") : "";
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The domain prefix and this fixed order define the digest. Reordering changes every digest,
    // so every cached edition would move to a new revision.
    digest.update("SHC-MOBILE-DOCUMENT-1|".getBytes(StandardCharsets.US_ASCII));
    digestObject(digest, item);
    digestObject(digest, layout);
    digestObject(digest, template);
    digestObject(digest, settings);
    digestObject(digest, signatureUri.isEmpty() ? ""
        : security.optString("managerSignatureHash"));
    String digestHex = DocumentCrypto.hex(digest.digest());
    String kid = active ? registeredDevice.getString("kid") : "draft";
    SharedPreferences preferences = context.getSharedPreferences("document-editions",
        Context.MODE_PRIVATE);
    // Editions are keyed by source, syncId and kid. A new device key starts a fresh revision
    // chain. Drafts never read the cache, so they always carry revision 1.
    String key = sourceId + "." + item.getString("syncId") + "." + kid;
    long revision = 1;
    String existingIssuedUtc = utc();
    String existingQr = "";
    String previous = active ? preferences.getString(key, null) : null;
    // With a stored revision of 3, a different digest gives 4. The same digest keeps 3 along with
    // the old QR and issue time, so reprinting an unchanged document reproduces an identical QR.
    if (previous != null) {
      JSONObject stored = new JSONObject(previous);
      revision = stored.optLong("revision", 0) + 1;
      if (digestHex.equals(stored.optString("digest"))) {
        revision = stored.optLong("revision");
        existingQr = stored.optString("qr");
        existingIssuedUtc = stored.optString("issuedUtc");
      }
    }
    JSONObject verification = new JSONObject().put("v", 1).put("kid", kid)
        .put("source", sourceId).put("tracking", trackingCode).put("revision", revision)
        .put("date", item.optString("date")).put("car", item.optString("car"))
        .put("serial", item.optString("serial")).put("customer", item.optString("customer"))
        .put("code", item.optInt("code")).put("digest", digestHex)
        .put("issuedUtc", existingIssuedUtc);
    String signature = existingQr;
    // Signing happens only when no cached QR matches.
    if (signature.isEmpty()) {
      if (active) {
        signature = DocumentCrypto.sign("CCV1", verification,
            (PrivateKey) store.getKey(alias, null));
        // The length check runs before the edition is stored, so an oversized signature is never
        // cached.
        if (signature.length() > 2300)
          throw new IllegalArgumentException("نام خودرو یا مشتری برای QR بیش از حد بلند است؛ متن‌های غیرضروری را کوتاه کنید.");
        JSONObject stored = new JSONObject().put("revision", revision).put("digest", digestHex)
            .put("qr", signature).put("issuedUtc", existingIssuedUtc);
        // commit writes synchronously. On failure the method throws instead of returning a QR
        // whose revision was not recorded.
        if (!preferences.edit().putString(key, stored.toString()).commit())
          throw new IllegalStateException("شمارهٔ نسخهٔ برگه ذخیره نشد.");
      } else {
        // A draft is the unsigned payload as Base64url JSON behind the CCD1 prefix. It is never
        // cached, and verify rejects it.
        signature = "CCD1." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(verification.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    // Repeats the limit for drafts and cached QRs, which skip the earlier check.
    if (signature.length() > 2300)
      throw new IllegalArgumentException("نام خودرو یا مشتری برای QR بیش از حد بلند است؛ متن‌های غیرضروری را کوتاه کنید.");
    return item.put("trackingCode", trackingCode).put("verificationQr", signature)
        .put("isAuthorized", active)
        .put("verificationStatus", active ? "امضای دیجیتال گوشی مجاز مجموعه"
            : "پیش‌نویس؛ گوشی مجوز امضای مجموعه ندارد")
        .put("documentDigest", digestHex).put("managerSignatureData", signatureUri);
  }

  /**
   * Checks a scanned QR payload against the stored signed state for its source and returns the
   * signed fields plus signer details.
   */
  public static JSONObject verify(SQLiteDatabase db, String payload) throws Exception {
    if (payload == null || payload.trim().startsWith("CCD1."))
      throw new IllegalArgumentException("این برگه پیش‌نویس است و امضای معتبر مجموعه ندارد.");
    // The unverified read only yields the source and kid used to pick a key. Nothing from it is
    // returned before the real signature check below.
    JSONObject unsigned = DocumentCrypto.readUnverified(payload.trim(), "CCV1");
    String sourceId = unsigned.getString("source"), kid = unsigned.getString("kid");
    JSONObject security = MobileData.source(db, sourceId).optJSONObject("documentSecurity");
    if (security == null)
      throw new IllegalArgumentException(
          "کلید معتبر این مجموعه در گوشی ثبت نشده است؛ فایل اطلاعات را مستقیم از مجموعه دریافت کنید.");
    validateSecurity(security, sourceId);
    String signer = "";
    JSONObject key = null;
    JSONObject issuer = security.optJSONObject("issuer");
    // The issuer's own key can sign documents. Otherwise a listed device with the same kid is
    // used, and a disabled match rejects the document.
    if (issuer != null && kid.equals(issuer.optString("kid"))) {
      key = issuer;
      signer = "رایانهٔ مجموعه";
    }
    JSONArray devices = security.optJSONArray("devices");
    if (key == null && devices != null) {
      for (int i = 0; i < devices.length(); i++) {
        JSONObject device = devices.getJSONObject(i);
        if (kid.equals(device.optString("kid"))) {
          if (!device.optBoolean("enabled"))
            throw new IllegalArgumentException(
                "مجوز این گوشی در آخرین اطلاعات دریافت‌شده لغو شده است.");
          key = device;
          signer = device.optString("name", "گوشی مجاز");
        }
      }
    }
    if (key == null)
      throw new IllegalArgumentException(
          "امضاکننده در فهرست معتبر این مجموعه نیست؛ اطلاعات مرکز را به‌روز کنید.");
    JSONObject verification = DocumentCrypto.verify(payload.trim(), "CCV1",
        DocumentCrypto.publicKey(key));
    // Beyond the signature, the signed fields must have the expected shapes: 32-hex source and
    // kid, revision at least 1, a 64-hex digest and a seconds-precision UTC time.
    if (verification.optInt("v") != 1 || !sourceId.matches("[a-f0-9]{32}")
        || !kid.matches("[a-f0-9]{32}") || verification.optLong("revision") < 1
        || !verification.optString("digest").matches("[a-f0-9]{64}") || !verification
            .optString("issuedUtc").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z"))
      throw new IllegalArgumentException("اطلاعات امضاشدهٔ برگه معتبر نیست.");
    validUtc(verification.getString("issuedUtc"));
    String trackingCode = verification.getString("tracking");
    // The tracking code must equal the canonical encoding of the GUID it decodes to, so only codes
    // in the form that prepare produces pass.
    if (!DocumentCrypto
        .tracking(DocumentCrypto.trackingGuid(trackingCode)).equals(trackingCode))
      throw new IllegalArgumentException("قالب کد پیگیری امضاشده استاندارد نیست.");
    // trustUpdatedUtc reports the signed issue time of the state used, which shows how current the
    // device list was.
    return verification.put("verified", true).put("centerName", security.optString("centerName"))
        .put("signerName", signer)
        .put("trustUpdatedUtc", security.optString("exportedUtc"));
  }
}
