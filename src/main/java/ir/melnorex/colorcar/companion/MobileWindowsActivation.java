/*
 * Records, checks and reads a phone-bound activation that arrives with an import batch from the
 * Windows side, keeping all state as name/value rows in mobile_license_meta. acceptBatch must run
 * inside the caller's import transaction: it validates every grant with validateGrant, checks the
 * issue day against the fixed +03:30 clock and the stored high-water day, then writes per-source
 * grants, the one-time activation row and the new high day. Later, grant and isWindowsSource
 * re-read and re-validate a stored grant, and returnMac signs return bundles with the grant's
 * 32-byte secret. hasBundle and rememberBundle keep a marker row for each bundle signature already
 * taken.
 */
package ir.melnorex.colorcar.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileWindowsActivation {

    /**
     * Name of the single row holding the activation JSON; isActive and customer parse it on every
     * call.
     */
    private static final String ACTIVE = "windows_activation_v1";
    /**
     * Row keeping the latest issuedDay accepted, as yyyy-MM-dd; validateDay uses it to refuse a
     * phone clock set back before an earlier import.
     */
    private static final String HIGH_DAY = "windows_activation_high_day";
    /**
     * Prefixes joined with a source id or bundle signature to form per-item row names.
     */
    private static final String GRANT = "windows_grant_";
    private static final String BUNDLE = "windows_bundle_";
    private static final ZoneOffset TEHRAN =
            ZoneOffset.ofHoursMinutes(3, 30);

    private MobileWindowsActivation() {
    }

    /**
     * The activation counts only if its version is 1, its phone equals MobileLicense.phone() and
     * activatedDay is non-empty; a missing row reads as an empty string, which fails to parse, so
     * this returns false instead of throwing.
     */
    public static boolean isActive(SQLiteDatabase db) {
        try {
            JSONObject activation = new JSONObject(read(db, ACTIVE));
            return activation.optInt("version") == 1
                    && MobileLicense.phone().equals(activation.optString("phone"))
                    && !activation.optString("activatedDay").isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns an empty string both when the activation is not active and on any parse failure.
     */
    public static String customer(SQLiteDatabase db) {
        try {
            return isActive(db)
                    ? new JSONObject(read(db, ACTIVE)).optString("customer")
                    : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Calendar day at a fixed +03:30 offset, with no daylight shift; an instant at 21:00 UTC
     * already falls on the next day, since 21:00 plus 3:30 passes midnight.
     */
    public static String day(long nowMillis) {
        return Instant.ofEpochMilli(nowMillis).atOffset(TEHRAN)
                .toLocalDate().toString();
    }

    /**
     * Throws if issuedDay is malformed, is not today's +03:30 day, or if a stored highDay lies
     * after today; a null or empty highDay skips the last check.
     */
    public static void validateDay(
            String issuedDay, String highDay, long nowMillis
    ) {
        date(issuedDay);
        String today = day(nowMillis);
        if (!issuedDay.equals(today)) {
            throw new IllegalArgumentException(
                    "اعتبار رمز این برنامه فقط روز ساخت آن است. در ویندوز دوباره «ساخت برنامهٔ گوشی با اطلاعات» را بزنید و برنامه و رمز امروز را دریافت کنید. اگر تاریخ گوشی اشتباه است، تاریخ خودکار را روشن کنید."
            );
        }
        if (highDay != null && !highDay.isEmpty()
                && date(highDay).compareTo(date(today)) > 0) {
            throw new IllegalArgumentException(
                    "تاریخ گوشی از آخرین انتقال عقب‌تر است. تاریخ خودکار گوشی را روشن کنید و برنامه و رمز امروز را از ویندوز بگیرید."
            );
        }
    }

    /**
     * Checks a grant without changing it and returns the same object: exactly five keys, an
     * integral version of 1 (a double 1.0 fails the instanceof test), a sourceId equal to the
     * expected one, a well-formed grantId and day, and a secret that decodes to 32 bytes.
     */
    public static JSONObject validateGrant(
            JSONObject grant, String sourceId
    ) throws Exception {
        if (grant == null) {
            throw invalid();
        }
        Set<String> fields = new HashSet<>();
        Iterator<String> keys = grant.keys();
        while (keys.hasNext()) {
            fields.add(keys.next());
        }
        if (!fields.equals(new HashSet<>(Arrays.asList(
                "version", "sourceId", "grantId", "issuedDay", "secret"
        )))) {
            throw invalid();
        }
        Object version = grant.get("version");
        if (!(version instanceof Integer) && !(version instanceof Long)
                || ((Number) version).longValue() != 1L
                || !id(grant.getString("sourceId")).equals(id(sourceId))) {
            throw invalid();
        }
        id(grant.getString("grantId"));
        date(grant.getString("issuedDay"));
        // The decoded secret is only checked here, so its bytes are zeroed at once.
        Arrays.fill(secret(grant), (byte) 0);
        return grant;
    }

    /**
     * Either every record carries windowsActivation or none does; the first record decides which,
     * so an empty array throws from getJSONObject(0).
     */
    public static void acceptBatch(SQLiteDatabase db, JSONArray records)
            throws Exception {
        if (!db.inTransaction()) {
            throw new IllegalStateException(
                    "Activation requires the full import transaction.");
        }
        boolean activated = records.getJSONObject(0).has("windowsActivation");
        String issuedDay = "";
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            if (record.has("windowsActivation") != activated) {
                throw new IllegalArgumentException(
                        "بستهٔ انتقال ترکیبی یا ناقص است؛ در ویندوز خروجی تازه بگیرید.");
            }
            if (!activated) {
                continue;
            }
            JSONObject grant = validateGrant(
                    record.optJSONObject("windowsActivation"),
                    record.getString("sourceId")
            );
            // All grants in one batch must share the same issuedDay; the first grant seeds the
            // value.
            if (!issuedDay.isEmpty()
                    && !issuedDay.equals(grant.getString("issuedDay"))) {
                throw new IllegalArgumentException(
                        "روز ساخت شعبه‌های این برنامه یکسان نیست؛ خروجی تازه بگیرید.");
            }
            issuedDay = grant.getString("issuedDay");
        }
        if (!activated) {
            return;
        }
        // The day check runs only for a first activation; an already active phone may import
        // grants issued on an earlier day.
        int alreadyActive = isActive(db) || MobileLicense.isActive() ? 1 : 0;
        if (alreadyActive == 0) {
            validateDay(
                    issuedDay, read(db, HIGH_DAY),
                    System.currentTimeMillis()
            );
        }
        String phone = MobileLicense.phone();
        // Every grant was validated in the first loop, so its sourceId is known to be a
        // well-formed id before it becomes part of a row name.
        for (int index = 0; index < records.length(); index++) {
            JSONObject grant =
                    records.getJSONObject(index).getJSONObject("windowsActivation");
            // The grant is wrapped with the current phone so grant() can refuse it after the phone
            // value changes.
            write(db, GRANT + grant.getString("sourceId"), new JSONObject()
                    .put("phone", phone)
                    .put("grant", grant)
                    .toString());
        }
        // The activation row is written once; later batches keep the first activatedDay and
        // customer, the customer coming from the first record's sourceName or the default.
        if (!isActive(db)) {
            write(db, ACTIVE, new JSONObject()
                    .put("version", 1)
                    .put("phone", phone)
                    .put("activatedDay", day(System.currentTimeMillis()))
                    .put("customer", records.getJSONObject(0).optString(
                            "sourceName", "مرکز کارشناسی"))
                    .toString());
        }
        String high = read(db, HIGH_DAY);
        // A plain string comparison orders days correctly because date() only accepts zero-padded
        // yyyy-MM-dd; an older issuedDay leaves the high day untouched.
        if (high.isEmpty() || issuedDay.compareTo(high) > 0) {
            write(db, HIGH_DAY, issuedDay);
        }
    }

    /**
     * Returns null when no grant is stored for the source, but throws when one exists while
     * activation is inactive or the stored phone differs.
     */
    public static JSONObject grant(SQLiteDatabase db, String sourceId)
            throws Exception {
        String payload = read(db, GRANT + id(sourceId));
        if (payload.isEmpty()) {
            return null;
        }
        JSONObject envelope = new JSONObject(payload);
        if (!isActive(db) || !MobileLicense.phone().equals(
                envelope.optString("phone"))) {
            throw new IllegalStateException(
                    "فعال‌سازی این مرکز برای نصب فعلی گوشی در دسترس نیست؛ برنامهٔ امروز را از ویندوز دریافت کنید.");
        }
        return validateGrant(
                envelope.optJSONObject("grant"), sourceId
        );
    }

    /**
     * Any failure, including a malformed sourceId, reads as not a Windows source.
     */
    public static boolean isWindowsSource(
            SQLiteDatabase db, String sourceId
    ) {
        try {
            return grant(db, sourceId) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a six-line canonical text from a fixed tag, the grant ids, the bundle hash, the
     * 64-hex signature and the SHA-256 hex of signedContent, then signs it with HMAC-SHA256 under
     * the grant secret; the 32-byte MAC encodes as 43 URL-safe Base64 characters without padding.
     */
    public static String returnMac(
            JSONObject grant, String signedContent,
            String bundleHash, String signature
    ) throws Exception {
        validateGrant(grant, grant.getString("sourceId"));
        id(bundleHash);
        if (signature == null || !signature.matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        String canonical = "CCWINDOWS-RETURN1\n"
                + grant.getString("sourceId") + '\n'
                + grant.getString("grantId") + '\n'
                + bundleHash + '\n'
                + signature + '\n'
                + sha256(signedContent.getBytes(StandardCharsets.UTF_8));
        byte[] key = secret(grant);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(
                            canonical.getBytes(StandardCharsets.UTF_8)));
        } finally {
            // The decoded key is zeroed whether signing succeeds or throws.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Lowercase hex, 64 characters; the byte is widened with sign extension, but the mask keeps
     * only one nibble, so 0xAB yields "a" then "b".
     */
    public static String sha256(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder value = new StringBuilder(64);
        for (byte item : hash) {
            value.append(Character.forDigit((item >>> 4) & 0xF, 16))
                    .append(Character.forDigit(item & 0xF, 16));
        }
        return value.toString();
    }

    /**
     * A signature is remembered only when a marker row exists for it and activation is active.
     */
    public static boolean hasBundle(SQLiteDatabase db, String signature) {
        return isActive(db) && signature != null
                && signature.matches("[a-f0-9]{64}")
                && !read(db, BUNDLE + signature).isEmpty();
    }

    /**
     * The marker is written through write, so it also needs an open transaction.
     */
    public static void rememberBundle(
            SQLiteDatabase db, String signature
    ) {
        if (signature == null
                || !signature.matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        write(db, BUNDLE + signature, "1");
    }

    /**
     * After cleaning, exactly ten ASCII digits must remain; "۱۲۳-۴۵۶ ۷۸۹۰" becomes "1234567890",
     * while any letter stays in and fails the check.
     */
    public static char[] password(String entered) {
        StringBuilder clean = new StringBuilder();
        if (entered != null) {
            // Persian and Arabic-Indic digits become ASCII; spaces, hyphens and direction marks are dropped.
            for (char value : entered.toCharArray()) {
                if (value >= '\u06F0' && value <= '\u06F9') {
                    value = (char) (value - '\u06F0' + '0');
                } else if (value >= '\u0660' && value <= '\u0669') {
                    value = (char) (value - '\u0660' + '0');
                }
                if (!Character.isWhitespace(value) && value != '-'
                        && value != '\u200E' && value != '\u200F') {
                    clean.append(value);
                }
            }
        }
        if (!clean.toString().matches("[0-9]{10}")) {
            throw new IllegalArgumentException(
                    "رمز ۱۰ رقمی نمایش‌داده‌شده در ویندوز را کامل وارد کنید."
            );
        }
        return clean.toString().toCharArray();
    }

    private static byte[] secret(JSONObject grant) throws Exception {
        String encoded = grant.getString("secret");
        try {
            byte[] key = Base64.getDecoder().decode(encoded);
            // Re-encoding must reproduce the input, so an unpadded 43-character form of a 32-byte
            // key, which the decoder accepts, is refused in favour of the padded 44-character one.
            if (key.length != 32 || !Base64.getEncoder().encodeToString(key)
                    .equals(encoded)) {
                Arrays.fill(key, (byte) 0);
                throw invalid();
            }
            return key;
        } catch (IllegalArgumentException failure) {
            throw invalid();
        }
    }

    /**
     * The pattern fixes the shape and LocalDate.parse rejects impossible days such as month 13;
     * every failure becomes the same invalid() error.
     */
    private static LocalDate date(String value) {
        try {
            if (value == null || !value.matches(
                    "[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                throw invalid();
            }
            return LocalDate.parse(value);
        } catch (Exception ignored) {
            throw invalid();
        }
    }

    /**
     * Ids are 32 lowercase hex characters, and the all-zero value is refused.
     */
    private static String id(String value) {
        if (value == null || !value.matches("[a-f0-9]{32}")
                || value.matches("0{32}")) {
            throw invalid();
        }
        return value;
    }

    /**
     * Missing rows read as an empty string, which callers treat as absent.
     */
    private static String read(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.rawQuery(
                "SELECT value FROM mobile_license_meta WHERE name=?",
                new String[]{key}
        )) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Writes only inside an open transaction so they commit or roll back with the import; a
     * conflicting row is replaced, and a -1 insert result aborts with an exception.
     */
    private static void write(
            SQLiteDatabase db, String key, String value
    ) {
        if (!db.inTransaction()) {
            throw new IllegalStateException(
                    "Activation metadata requires the import transaction.");
        }
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", value);
        if (db.insertWithOnConflict(
                "mobile_license_meta", null, values,
                SQLiteDatabase.CONFLICT_REPLACE
        ) == -1) {
            throw new IllegalStateException(
                    "ثبت فعال‌سازی انجام نشد؛ هیچ اطلاعاتی دریافت نشد."
            );
        }
    }

    /**
     * Returns rather than throws the exception, so callers write throw invalid() and every grant
     * fault shows the same message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "مجوز انتقال این برنامه ناقص یا نامعتبر است؛ در ویندوز برنامهٔ تازه بسازید."
        );
    }
}
