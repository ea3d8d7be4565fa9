/*
 * Turns a transfer file's bytes into a JSONArray with one decrypted data object per branch source.
 * Bytes that do not start with a zip signature are treated as one encrypted JSON envelope. A zip
 * is either read as a branch bundle directly or, when it holds "ColorCar-data.ccbranches", checked
 * as a phone delivery bundle whose inner bundle is then unzipped and used. Each manifest source is
 * matched against its zip entry, optional hash and sizes, and the decrypted content. Any mismatch
 * throws IllegalArgumentException with a Persian user message, and running size totals are shared
 * across calls through long arrays.
 */
package ir.melnorex.colorcar.companion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decodes a branch transfer file: a single encrypted source, a zipped branch bundle, or a phone delivery bundle wrapping one. */
public final class MobileBranchBundle {
    /**
     * Checked in decode for the inner manifest; readZip applies it to manifest names and
     * START_FA.html.
     */
    private static final int MAX_MANIFEST = 256 * 1024;
    /**
     * Caps the declared source count in decode, and readZip allows at most eight more zip entries
     * than this.
     */
    public static final int MAX_SOURCES = 128;
    /**
     * Applies to the raw input length, to each readZip call's total decompressed bytes, and as the
     * per-entry limit for names without a smaller one.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Applies to the total decrypted size of all sources in one decode, not to each source alone.
     */
    public static final int MAX_PLAIN_BYTES = 40 * 1024 * 1024;

    private MobileBranchBundle() {}

    public static JSONArray decode(byte[] bytes, char[] password) throws Exception {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) throw invalid("حجم فایل انتقال معتبر نیست.");
        // The counter is a fresh array, so a lone file is limited only by its own plaintext size.
        if (!isZip(bytes)) return new JSONArray().put(decrypt(bytes, password, new long[2]));
        Map<String, byte[]> entries = readZip(bytes, false);
        if (entries.containsKey("ColorCar-data.ccbranches")) {
            Set<String> exactNames = new HashSet<>(Arrays.asList("ColorCar-Android.apk",
                    "ColorCar-data.ccbranches", "START_FA.html", "delivery-manifest.json"));
            // Set equality means all four names must be present and nothing else; readZip has
            // already rejected names outside both allowed groups.
            if (!exactNames.equals(entries.keySet())) throw invalid("ساختار بستهٔ نصب گوشی معتبر نیست.");
            JSONObject deliveryManifest = new JSONObject(new String(entries.get("delivery-manifest.json"), StandardCharsets.UTF_8));
            if (!"ColorCarPhoneDelivery".equals(deliveryManifest.optString("kind"))
                    || deliveryManifest.optInt("version") != 1
                    || !"ColorCar-Android.apk".equals(deliveryManifest.optString("installer"))
                    || !"ColorCar-data.ccbranches".equals(deliveryManifest.optString("data")))
                throw invalid("فهرست بستهٔ نصب گوشی معتبر نیست.");
            byte[] innerBundle = entries.get("ColorCar-data.ccbranches");
            // verifyHash returns silently when the key is absent, so both hashes are optional and
            // only checked when declared.
            verifyHash(deliveryManifest, "dataSha256", innerBundle);
            verifyHash(deliveryManifest, "installerSha256", entries.get("ColorCar-Android.apk"));
            if (!isZip(innerBundle)) throw invalid("فایل اطلاعات شعبه‌ها در بستهٔ نصب معتبر نیست.");
            entries.clear();
            // The inner bundle is read with mobileOnly true, so it may hold only manifest.json and
            // source entries, and its decompressed-size total starts again from zero.
            entries = readZip(innerBundle, true);
        }
        if (!entries.containsKey("manifest.json")) throw invalid("فهرست شعبه‌های فایل پیدا نشد.");
        if (entries.get("manifest.json").length > MAX_MANIFEST) throw invalid("فهرست شعبه‌ها بیش از حد بزرگ است.");
        JSONObject manifest = new JSONObject(new String(entries.get("manifest.json"), StandardCharsets.UTF_8));
        if (!"ColorCarBranchBundle".equals(manifest.optString("kind")) || manifest.optInt("version") != 1)
            throw invalid("نسخهٔ بستهٔ شعبه‌ها پشتیبانی نمی‌شود.");
        JSONArray declared = manifest.optJSONArray("sources");
        // Sources must number from 1 to MAX_SOURCES inclusive.
        if (declared == null || declared.length() < 1 || declared.length() > MAX_SOURCES) throw invalid("تعداد شعبه‌های فایل معتبر نیست.");
        Set<String> sourceIds = new HashSet<>(), entryNames = new HashSet<>();
        entryNames.add("manifest.json");
        JSONArray result = new JSONArray();
        long[] plain = new long[2];
        for (int i = 0; i < declared.length(); i++) {
            JSONObject source = declared.getJSONObject(i);
            String sourceId = source.getString("sourceId"), entry = source.getString("entry");
            // The id must be 32 lowercase hex characters and the entry path must be built from it;
            // the two sets reject a repeated id or path.
            if (!sourceId.matches("[a-f0-9]{32}") || !sourceIds.add(sourceId) || !entry.equals("sources/" + sourceId + ".ccmobile") || !entryNames.add(entry))
                throw invalid("شناسه یا مسیر یکی از شعبه‌ها تکراری یا نامعتبر است.");
            if (!entries.containsKey(entry)) throw invalid("فایل یکی از شعبه‌ها در بسته موجود نیست؛ خروجی را دوباره از ویندوز بگیرید.");
            Object declaredCount = source.opt("recordCount");
            // recordCount must be a whole number from 0 to 100000; for example 3.5 fails because
            // its double 3.5 differs from its long 3.
            if (!(declaredCount instanceof Number) || ((Number) declaredCount).doubleValue() != ((Number) declaredCount).longValue()
                    || ((Number) declaredCount).longValue() < 0 || ((Number) declaredCount).longValue() > 100_000)
                throw invalid("تعداد پرونده‌های یکی از شعبه‌ها معتبر نیست.");
            // Removing each used entry leaves only undeclared files in the map, which the final
            // size check detects.
            byte[] sourceBytes = entries.remove(entry);
            if (source.has("bytes")) {
                Object declaredBytes = source.get("bytes");
                if (!(declaredBytes instanceof Number) || ((Number) declaredBytes).doubleValue() != sourceBytes.length)
                    throw invalid("حجم فایل یکی از شعبه‌ها با فهرست هم‌خوانی ندارد.");
            }
            verifyHash(source, "sha256", sourceBytes);
            // plain is shared across the loop: slot 0 accumulates all plaintext for the size cap
            // and slot 1 holds this source's length for the check below.
            JSONObject data = decrypt(sourceBytes, password, plain);
            if (source.has("plaintextBytes")) {
                Object plainBytes = source.get("plaintextBytes");
                if (!(plainBytes instanceof Number) || ((Number) plainBytes).doubleValue() != plain[1])
                    throw invalid("حجم اطلاعات یکی از شعبه‌ها با فهرست هم‌خوانی ندارد.");
            }
            // decrypt accepts uppercase hex ids, but this comparison with the lowercase manifest
            // id makes only lowercase pass here.
            if (!sourceId.equals(data.optString("sourceId")) || data.optLong("recordCount", -1) != ((Number) declaredCount).longValue())
                throw invalid("اطلاعات یکی از شعبه‌ها با فهرست بسته هم‌خوانی ندارد.");
            result.put(data);
        }
        // After every declared entry is removed, exactly manifest.json must remain.
        if (entries.size() != 1 || !entries.containsKey("manifest.json")) throw invalid("بستهٔ شعبه‌ها فایل اضافی یا معرفی‌نشده دارد.");
        return result;
    }

    /**
     * Checks the envelope header, passes the Base64-decoded salt, iv, data and tag to
     * TransferCrypto.decrypt, and validates the JSON inside. Any envelope whose iterations value
     * is not exactly 150000 is rejected. totalPlain is updated in place for the caller.
     */
    private static JSONObject decrypt(byte[] bytes, char[] password, long[] totalPlain) throws Exception {
        JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!"melnorex.colorcar.mobile.encrypted".equals(envelope.optString("format"))
                || envelope.optInt("version") != 1 || envelope.optInt("iterations") != 150_000)
            throw invalid("این فایل متعلق به همراه کارشناسی شهاب نیست.");
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] plain = TransferCrypto.decrypt(password, decoder.decode(envelope.getString("salt")),
                decoder.decode(envelope.getString("iv")), decoder.decode(envelope.getString("data")),
                decoder.decode(envelope.getString("tag")));
        try {
            // Counting happens before parsing, so an oversized plaintext is rejected without being
            // turned into JSON.
            totalPlain[0] += plain.length;
            totalPlain[1] = plain.length;
            if (totalPlain[0] > MAX_PLAIN_BYTES)
                throw invalid("حجم اطلاعات بازشده زیاد است؛ در ویندوز بازهٔ تاریخ کوتاه‌تر یا خروجی بدون عکس انتخاب کنید.");
            JSONObject data = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            if (!"melnorex.colorcar.mobile".equals(data.optString("format")) || data.optInt("version") != 1)
                throw invalid("نسخهٔ فایل اطلاعات پشتیبانی نمی‌شود.");
            String sourceId = data.optString("sourceId"); JSONArray records = data.optJSONArray("records");
            // The records array must exist, hold at most 100000 items, and have a recordCount
            // equal to its length; a missing recordCount defaults to -1 and always fails.
            if (!sourceId.matches("[a-fA-F0-9]{32}") || records == null || records.length() > 100_000
                    || data.optInt("recordCount", -1) != records.length())
                throw invalid("شناسهٔ مرکز یا تعداد پرونده‌های فایل معتبر نیست.");
            return data;
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    /**
     * Collects every entry name with its bytes and rejects unexpected structure. mobileOnly true
     * allows only manifest.json and source files; false also allows the four delivery names.
     */
    private static Map<String, byte[]> readZip(byte[] input, boolean mobileOnly) throws Exception {
        Map<String, byte[]> result = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(input), StandardCharsets.UTF_8)) {
            ZipEntry entry; byte[] buffer = new byte[32768]; long total = 0; int count = 0;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Rejects more than MAX_SOURCES + 8 entries, directories, repeated names, and
                // names containing a backslash or "..", or starting with "/".
                if (++count > MAX_SOURCES + 8 || entry.isDirectory() || result.containsKey(name) || name.contains("\\") || name.contains("..") || name.startsWith("/"))
                    throw invalid("ساختار فایل فشردهٔ انتقال معتبر نیست.");
                boolean mobileEntry = "manifest.json".equals(name) || name.matches("sources/[a-f0-9]{32}\\.ccmobile");
                boolean deliveryEntry = Arrays.asList("ColorCar-Android.apk", "ColorCar-data.ccbranches",
                        "START_FA.html", "delivery-manifest.json").contains(name);
                if (!mobileEntry && (mobileOnly || !deliveryEntry)) throw invalid("فایل ناشناس در بستهٔ انتقال وجود دارد.");
                // Names ending in manifest.json, including delivery-manifest.json, and
                // START_FA.html get MAX_MANIFEST; the APK gets 16 MiB; the rest get MAX_BYTES.
                int maxEntry = name.endsWith("manifest.json") || "START_FA.html".equals(name) ? MAX_MANIFEST
                        : "ColorCar-Android.apk".equals(name) ? 16 * 1024 * 1024 : MAX_BYTES;
                // The header size can be -1 when unknown, so the read loop below enforces the same
                // limit on bytes actually read.
                if (entry.getSize() > maxEntry) throw invalid("حجم یکی از فایل‌های بسته بیش از حد مجاز است.");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int read; (read = zip.read(buffer)) != -1;) {
                    total += read;
                    // Each chunk is checked against both the running total for the whole archive
                    // and this entry's own limit before it is stored.
                    if (total > MAX_BYTES || bytes.size() + read > maxEntry)
                        throw invalid("حجم فایل‌های بازشده بیش از حد مجاز است.");
                    bytes.write(buffer, 0, read);
                } result.put(name, bytes.toByteArray()); zip.closeEntry();
            }
        }
        return result;
    }

    private static void verifyHash(JSONObject object, String key, byte[] bytes) throws Exception {
        // A declared value must be a 64-character hex string and is compared with the SHA-256 of
        // the bytes without regard to letter case.
        if (!object.has(key)) return;
        Object declared = object.get(key);
        if (!(declared instanceof String) || !((String) declared).matches("[A-Fa-f0-9]{64}"))
            throw invalid("اثر انگشت فایل انتقال معتبر نیست.");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder();
        // The mask keeps negative bytes as two hex digits, such as -1 becoming "ff".
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        if (!hex.toString().equalsIgnoreCase((String) declared))
            throw invalid("یکی از فایل‌های بسته تغییر کرده یا ناقص است؛ خروجی را دوباره از ویندوز بگیرید.");
    }

    /**
     * Matches the zip local file header signature "PK" followed by bytes 3 and 4.
     */
    private static boolean isZip(byte[] bytes) { return bytes != null && bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4; }
    /**
     * Returns rather than throws the exception, so callers write throw invalid(...) and the
     * compiler sees the path end.
     */
    private static IllegalArgumentException invalid(String message) { return new IllegalArgumentException(message); }
}
