/*
 * Builds a phone identity from an RSA key pair in the Android keystore and uses it to check
 * activation keys, sign outgoing change files and backups, and vet incoming change batches.
 * initialize must run first. It creates or reloads the key and proves it with a sign-and-verify
 * probe. It then derives the anchor and phone values, builds a signed request token and reloads
 * any saved activation. The other signing and validation entry points call requireIdentity, so
 * they fail with the recorded initialization error until identity is ready. Key use and state
 * changes are serialized on LOCK, and the volatile fields let unlocked readers such as info see
 * published values.
 */
package ir.melnorex.colorcar.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileLicense {
    /**
     * Private preferences file whose single "activation" entry holds the raw key text that
     * activate saved and initialize re-verifies.
     */
    private static final String PREFS = "colorcar_app_license_v1";
    /**
     * Keystore alias of the signing pair; recreateIdentity deletes this entry, and the phone value
     * is computed from its public key.
     */
    private static final String ALIAS = "colorcar_mobile_license_v1";
    private static final Object LOCK = new Object();
    private static Context appContext;
    /**
     * Verified license JSON; non-null only after a stored or newly entered key passed
     * verifyLicense for the current phone value.
     */
    private static volatile JSONObject activation;
    private static PrivateKey privateKey;
    private static RSAPublicKey publicKey;
    private static volatile String phone = "";
    private static volatile String device = "";
    private static volatile String anchor = "";
    private static volatile String request = "";
    /**
     * User-facing message that stays empty on success; info reports it and requireIdentity throws
     * it.
     */
    private static volatile String initializationError = "";

    private MobileLicense() {}
    public static void initialize(Context context, String deviceId) {
        synchronized (LOCK) {
            // Every field is reset before trying, so a failure partway leaves no key or activation
            // from an earlier call; device is kept even if it is rejected next.
            appContext = context.getApplicationContext(); activation = null; privateKey = null; publicKey = null; phone = ""; request = ""; initializationError = ""; device = deviceId;
            try {
                // The transfer id must be exactly 32 lowercase hex characters and not all zeros,
                // so an uppercase id fails here.
                if (deviceId == null || !deviceId.matches("[a-f0-9]{32}") || deviceId.matches("0{32}")) throw new IllegalStateException("شناسهٔ انتقال گوشی معتبر نیست.");
                SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE); String stored = preferences.getString("activation", "");
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null);
                if (!keyStore.containsAlias(ALIAS)) {
                    // A saved activation with no key means the key was lost, so initialization
                    // stops instead of generating a new one; recreateIdentity is the path that
                    // clears both.
                    if (!stored.isEmpty()) throw new IllegalStateException("کلید امن این گوشی در دسترس نیست. اطلاعات کارشناسی محفوظ است؛ از بخش فعال‌سازی، کد جدید بسازید و برای فروشنده بفرستید.");
                    // 2048-bit RSA key for SHA-256 PKCS#1 signatures with no user authentication;
                    // the returned pair is discarded because the key is read back from the
                    // keystore below.
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"); generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).setUserAuthenticationRequired(false).build()); generator.generateKeyPair();
                }
                privateKey = (PrivateKey)keyStore.getKey(ALIAS, null); publicKey = (RSAPublicKey)keyStore.getCertificate(ALIAS).getPublicKey();
                // Sign and verify random bytes to make sure the stored key pair actually works.
                byte[] probe = new byte[32]; new SecureRandom().nextBytes(probe);
                // The same domain tag is used for signing and verifying, so a key that cannot
                // round-trip throws here and ends in the generic error message below.
                try { MobileLicenseCrypto.verifySignature("CCPHONE-CHECK1", probe, MobileLicenseCrypto.sign("CCPHONE-CHECK1", probe, privateKey), publicKey); }
                finally { Arrays.fill(probe, (byte)0); }
                // The anchor is computed from the package name and ANDROID_ID, and the phone value
                // from that anchor and the public key.
                anchor = MobileLicenseCrypto.anchor(appContext.getPackageName(), Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID)); phone = MobileLicenseCrypto.phone(anchor, publicKey);
                // Control characters are stripped, an empty name gets a default, and the result is
                // cut to 100 characters.
                String displayName = (Build.MANUFACTURER + " " + Build.MODEL).trim().replaceAll("[\\p{Cntrl}]", ""); if (displayName.isEmpty()) displayName = "گوشی اندروید"; if (displayName.length() > 100) displayName = displayName.substring(0, 100);
                JSONObject payload = new JSONObject().put("v", 1).put("product", "colorcar-android").put("phone", phone).put("device", device).put("anchor", anchor).put("modulus", MobileLicenseCrypto.modulus(publicKey)).put("exponent", MobileLicenseCrypto.exponent(publicKey)).put("name", displayName).put("issuedUtc", MobileLicenseCrypto.utc());
                // The request token is signed under the CCPHONE1 tag and immediately checked with
                // verifyRequest; a failure lands in the outer catch.
                request = MobileLicenseCrypto.signToken("CCPHONE1", payload, privateKey); MobileLicenseCrypto.verifyRequest(request);
                if (!stored.isEmpty()) {
                    // A saved key that fails for this phone does not abort initialization: the
                    // identity stays usable so a new code can be entered, and only the error
                    // message is set.
                    try { activation = MobileLicenseCrypto.verifyLicense(stored, phone); }
                    catch (Exception licenseError) {
                        initializationError = "کلید ذخیره‌شده برای این گوشی معتبر نیست؛ کد فعال‌سازی همین گوشی را وارد کنید.";
                    }
                }
            } catch (Exception error) {
                // IllegalState and IllegalArgument messages are already user-facing and pass
                // through; any other failure gets a generic message.
                initializationError = error instanceof IllegalStateException || error instanceof IllegalArgumentException ? error.getMessage() : "ساخت شناسهٔ امن گوشی انجام نشد. برنامه را ببندید و دوباره باز کنید؛ اطلاعات کارشناسی پاک نشده است.";
            }
        }
    }

    public static boolean isActive() {
        return activation != null;
    }

    public static boolean isActive(SQLiteDatabase database) {
        // Active when either a verified license exists or the database holds a Windows activation.
        return isActive() || MobileWindowsActivation.isActive(database);
    }
    /**
     * Windows activation wins for kind and customer. The trial limit is fixed at 10, so 12 used
     * gives remaining 0. identityReady reflects only whether a request token exists.
     */
    public static JSONObject info(SQLiteDatabase database) throws Exception { int used = MobileTrial.used(database); JSONObject active = activation; boolean windows = MobileWindowsActivation.isActive(database); return new JSONObject().put("active", active != null || windows).put("kind", windows ? "windows" : active != null ? "paid" : "trial").put("limit", 10).put("used", used).put("remaining", Math.max(0, 10 - used)).put("phone", phone).put("identityReady", !request.isEmpty()).put("error", initializationError).put("customer", windows ? MobileWindowsActivation.customer(database) : active == null ? "" : active.optString("customer")).put("licenseId", active != null ? active.optString("licenseId") : ""); }
    public static String request() { requireIdentity(); return request; }
    public static String phone() { requireIdentity(); return phone; }
    private static void requireIdentity() {
        // A generic message is used only when initialize recorded no error of its own.
        if (privateKey == null || publicKey == null || request.isEmpty() || phone.isEmpty()) throw new IllegalStateException(initializationError.isEmpty() ? "شناسهٔ امن گوشی آماده نیست؛ برنامه را دوباره باز کنید." : initializationError);
    }

    public static void activate(String value) throws Exception {
        synchronized (LOCK) {
            // A null value becomes an empty string and is handed to verifyLicense like any other
            // input.
            requireIdentity(); String trimmed = value == null ? "" : value.trim();
            JSONObject verified;
            try { verified = MobileLicenseCrypto.verifyLicense(trimmed, phone); }
            catch (RuntimeException invalidLicense) { throw invalidLicense; }
            catch (Exception licenseError) { throw new IllegalArgumentException("کلید فعال‌سازی معتبر نیست؛ کد کامل را دوباره از فروشنده دریافت کنید.", licenseError); }
            // commit writes synchronously and reports success, so the in-memory activation is set
            // only after the key is on disk.
            if (!appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("activation", trimmed).commit()) throw new IllegalStateException("کلید ذخیره نشد؛ فضای خالی گوشی را بررسی کنید.");
            activation = verified; initializationError = "";
        }
    }

    public static void recreateIdentity(Context context, String deviceId) throws Exception {
        synchronized (LOCK) {
            // The saved activation is removed first, so initialize does not refuse to generate a
            // fresh key because of it.
            if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("activation").commit()) throw new IllegalStateException("آماده‌سازی کد جدید انجام نشد.");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null);
            if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS);
            // initialize records errors instead of throwing, so requireIdentity rethrows the
            // recorded message; Java monitors are reentrant, so initialize can lock LOCK again
            // here.
            initialize(context, deviceId); requireIdentity();
        }
    }
    /**
     * Wraps the change text with the request token and a signature from the private key.
     */
    public static JSONObject signChanges(String changes) throws Exception { synchronized (LOCK) { requireIdentity(); return MobileLicenseCrypto.wrapChanges(changes, request, privateKey); } }

    public static JSONObject signChanges(SQLiteDatabase database, String expectedSourceId, String changes) throws Exception {
        synchronized (LOCK) {
            requireIdentity(); JSONObject envelope = MobileLicenseCrypto.wrapChanges(changes, request, privateKey);
            JSONObject grant = MobileWindowsActivation.grant(database, expectedSourceId);
            if (grant != null) {
                // The unsigned change text must name the grant's source and this device's transfer
                // id, otherwise the export is rejected.
                JSONObject withoutSignature = new JSONObject(changes); if (!expectedSourceId.equals(withoutSignature.optString("sourceId")) || !device.equals(withoutSignature.optString("deviceId"))) throw new IllegalArgumentException("مرکز فایل خروجی با مجوز انتقال یکسان نیست.");
                // With a grant the envelope becomes version 2 and carries a MAC computed over the
                // grant, changes, device and phone.
                envelope.put("version", 2).put("windowsGrantId", grant.getString("grantId")).put("windowsSourceId", expectedSourceId).put("windowsGrantMac", MobileWindowsActivation.returnMac(grant, changes, device, phone));
            }
            return envelope;
        }
    }

    public static byte[] signBackup(byte[] payload) throws Exception {
        synchronized (LOCK) {
            // Payload must be between 1 byte and 64 MiB, that is 67,108,864 bytes.
            requireIdentity(); if (payload == null || payload.length < 1 || payload.length > 64 * 1024 * 1024) throw new IllegalArgumentException("حجم پشتیبان معتبر نیست.");
            return MobileLicenseCrypto.sign("CCBACKUP1", payload, privateKey);
        }
    }

    public static void verifyBackup(byte[] payload, byte[] signature) throws Exception {
        synchronized (LOCK) {
            requireIdentity(); if (payload == null || payload.length < 1 || payload.length > 64 * 1024 * 1024) throw new IllegalArgumentException("حجم پشتیبان معتبر نیست.");
            // 256 bytes is the signature length produced by a 2048-bit RSA key.
            if (signature == null || signature.length != 256) throw new IllegalArgumentException("امضای پشتیبان معتبر نیست.");
            MobileLicenseCrypto.verifySignature("CCBACKUP1", payload, signature, publicKey);
        }
    }

    public static void validateBatch(SQLiteDatabase database, JSONArray changes) throws Exception {
        // The first item decides whether the batch is Windows-activated; every item must match it,
        // and non-Windows items must all share one access pool identity.
        boolean windows = changes.getJSONObject(0).has("windowsActivation"); String sharedPool = null;
        for (int index = 0; index < changes.length(); index++) {
            JSONObject item = changes.getJSONObject(index); validateSnapshot(database, item);
            if (item.has("windowsActivation") != windows) throw new IllegalArgumentException("بستهٔ انتقال ترکیبی یا ناقص است؛ در ویندوز خروجی تازه بگیرید.");
            if (!windows) { String pool = MobileLicenseCrypto.accessIdentity(item.getJSONObject("mobileAccess")); if (sharedPool != null && !sharedPool.equals(pool)) throw new IllegalArgumentException("فهرست گوشی‌های مجاز شعبه‌ها یکسان نیست؛ خروجی یکپارچهٔ تازه‌ای از ویندوز بگیرید."); sharedPool = pool; }
        }
    }
    public static void validateSnapshot(SQLiteDatabase database, JSONObject change) throws Exception {
        // An item with a Windows grant is checked only by its grant and returns early; carrying
        // both a grant and mobileAccess is refused.
        requireIdentity(); if (change.has("windowsActivation")) {
            if (change.has("mobileAccess")) throw new IllegalArgumentException("روش فعال‌سازی این بسته مشخص نیست؛ خروجی تازه بگیرید.");
            MobileWindowsActivation.validateGrant(change.optJSONObject("windowsActivation"), change.getString("sourceId")); return;
        }
        // The access block must be valid for this phone value and transfer id.
        JSONObject access = MobileLicenseCrypto.validateAccess(change.optJSONObject("mobileAccess"), phone, device);
        String sourceId = change.optString("sourceId"); boolean exists; try (Cursor cursor = database.rawQuery("SELECT 1 FROM sources WHERE id=?", new String[]{sourceId})) { exists = cursor.moveToFirst(); }
        if (exists) {
            // An existing source already bound to a different poolId is refused, so an import
            // cannot move it into another set; a source with no stored access accepts any pool.
            JSONObject existing = MobileData.source(database, sourceId).optJSONObject("mobileAccess"); if (existing != null && !existing.optString("poolId").equals(access.getString("poolId"))) throw new IllegalArgumentException("این شعبه قبلاً به مجموعهٔ دیگری متصل شده است؛ برای حفظ اطلاعات، فایل وارد نشد.");
        }
    }
    /**
     * Sources with a Windows grant and standalone sources skip the access check; others must carry
     * mobileAccess valid for this phone and device.
     */
    public static void validateSourceForExport(SQLiteDatabase database, String sourceId) throws Exception { requireIdentity(); JSONObject source = MobileData.source(database, sourceId); if (MobileWindowsActivation.grant(database, sourceId) != null) return; if (!source.optBoolean("standalone")) MobileLicenseCrypto.validateAccess(source.optJSONObject("mobileAccess"), phone, device); }
}
