/*
 * Validates and stores print layouts: it checks layout geometry and background images, and merges
 * locally edited layout records with the baseline list of layouts kept for one source fingerprint.
 * validateData and save check incoming JSON field by field and turn it into a compact form,
 * throwing IllegalArgumentException with a user-facing message at the first bad value. merge, list
 * and get read stored office_records rows of kind 'layout' through stored and match each one to a
 * baseline layout, by id first and then by maket id. renderable then turns a record into the
 * layout shape the client draws. Background images travel as Base64 with SHA-256 hex fingerprints,
 * and an operation of replace, remove or empty (keep) says what a save does to the image.
 */
package ir.melnorex.colorcar.companion;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileLayout {
    /**
     * Upper limit on the decoded image in bytes, 2 MiB.
     */
    public static final int MAX_BACKGROUND_BYTES = 2 * 1024 * 1024;

    private MobileLayout() {
    }

    /**
     * Returns the lowercase hex SHA-256 of the decoded bytes, always 64 characters, which is the
     * form hashValue accepts. Null or empty input gives "" rather than the hash of zero bytes, so
     * "no image" and "empty hash" mean the same thing everywhere in this class.
     */
    public static String backgroundHash(String encoded) throws Exception {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        // The text length is checked before decoding, so oversized input is rejected before a
        // large byte array is allocated.
        if (encoded.length() > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("تصویر زمینه بیش از حد بزرگ است.");
        }
        byte[] raw = Base64.getDecoder().decode(encoded);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw);
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return result.toString();
    }

    /**
     * Returns the same string unchanged if it passes every check, so callers can use the result in
     * place of the input.
     */
    public static String validateBackground(String encoded) throws Exception {
        // 2796204 is the Base64 length of 2 MiB: ceil(2097152 / 3) = 699051 groups, times 4
        // characters each.
        if (encoded == null || encoded.isEmpty() || encoded.length() > 2796204) {
            throw new IllegalArgumentException("تصویر برگه باید PNG یا JPEG و حداکثر ۲ مگابایت باشد.");
        }
        byte[] raw = Base64.getDecoder().decode(encoded);
        // Re-encoding and comparing means only standard padded Base64 with no line breaks or
        // whitespace is accepted, so the string that is stored is the exact one that was hashed.
        if (raw.length > MAX_BACKGROUND_BYTES
                || !Base64.getEncoder().encodeToString(raw).equals(encoded)) {
            throw new IllegalArgumentException("محتوای تصویر برگه معتبر نیست.");
        }
        // Tests the fixed 8-byte PNG signature. length > 8 also requires at least one byte after
        // it.
        boolean png = raw.length > 8
                && (raw[0] & 0xFF) == 0x89 && raw[1] == 'P' && raw[2] == 'N'
                && raw[3] == 'G' && raw[4] == '\r' && raw[5] == '\n'
                && raw[6] == 0x1A && raw[7] == '\n';
        // A JPEG must start with the SOI marker FF D8 followed by the FF of the next marker.
        boolean jpeg = raw.length > 3
                && (raw[0] & 0xFF) == 0xFF && (raw[1] & 0xFF) == 0xD8
                && (raw[2] & 0xFF) == 0xFF;
        if (!png && !jpeg) {
            throw new IllegalArgumentException("فقط تصویر PNG یا JPEG برای برگه پذیرفته می‌شود.");
        }
        // Reads only the header to get the dimensions, so the pixel size is checked before any
        // full decode takes place.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        // Each side may be at most 4096 and the area at most 8,000,000 pixels. For example,
        // 4096×4096 = 16,777,216 is rejected even though each side passes, while 4000×2000 =
        // 8,000,000 is accepted. The cast to long keeps the product from overflowing.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 4096 || bounds.outHeight > 4096
                || (long) bounds.outWidth * bounds.outHeight > 8_000_000L) {
            throw new IllegalArgumentException("ابعاد تصویر برگه معتبر نیست؛ تصویر کوچک‌تری انتخاب کنید.");
        }
        // A full decode catches files whose header is readable but whose body is broken.
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("فایل تصویر برگه سالم نیست.");
        }
        // The bitmap is only a test decode, so it is released at once.
        bitmap.recycle();
        return encoded;
    }

    /**
     * Returns "" when the key is absent, otherwise a 64-character lowercase hex string. An
     * explicit JSON null arrives from opt as JSONObject.NULL, which is not a String, so it is
     * rejected.
     */
    private static String hashValue(JSONObject source, String key) throws Exception {
        Object raw = source.opt(key);
        if (raw != null && !(raw instanceof String)) {
            throw new IllegalArgumentException("شناسهٔ تصویر زمینه معتبر نیست.");
        }
        String value = source.optString(key, "");
        if (!value.isEmpty() && !value.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("شناسهٔ تصویر زمینه معتبر نیست.");
        }
        return value;
    }

    /**
     * Copies the background change fields from data into target after checking that they fit
     * together. Without BackgroundVersion, none of the other background fields may be present.
     */
    private static void copyBackground(JSONObject data, JSONObject target)
            throws Exception {
        String[] fields = new String[]{
            "BackgroundHash", "BackgroundBaseHash", "BackgroundOperation", "BackgroundBase64"};
        if (!data.has("BackgroundVersion")) {
            for (String field : fields) {
                if (data.has(field)) {
                    throw new IllegalArgumentException("نسخهٔ تغییر تصویر برگه مشخص نیست.");
                }
            }
            return;
        }
        Object version = data.opt("BackgroundVersion");
        // The version must be numeric and equal to 1; both 1 and 1.0 pass.
        if (!(version instanceof Number) || ((Number) version).doubleValue() != 1d) {
            throw new IllegalArgumentException("نسخهٔ تصویر برگه پشتیبانی نمی‌شود.");
        }
        Object operationValue = data.opt("BackgroundOperation");
        if (operationValue != null && !(operationValue instanceof String)) {
            throw new IllegalArgumentException("عملیات تصویر برگه معتبر نیست.");
        }
        String operation = data.optString("BackgroundOperation", "");
        // An empty operation means the image is kept as it is.
        if (!operation.isEmpty() && !"replace".equals(operation) && !"remove".equals(operation)) {
            throw new IllegalArgumentException("عملیات تصویر برگه معتبر نیست.");
        }
        String hash = hashValue(data, "BackgroundHash");
        String baseHash = hashValue(data, "BackgroundBaseHash");
        Object imageValue = data.opt("BackgroundBase64");
        if (imageValue != null && !(imageValue instanceof String)) {
            throw new IllegalArgumentException("محتوای تصویر برگه معتبر نیست.");
        }
        String image = data.optString("BackgroundBase64", "");
        // For replace, the image must be valid and BackgroundHash must be its exact fingerprint.
        if ("replace".equals(operation)) {
            image = validateBackground(image);
            if (!backgroundHash(image).equals(hash)) {
                throw new IllegalArgumentException("اثر انگشت تصویر برگه مطابقت ندارد.");
            }
        } else if (!image.isEmpty() || ("remove".equals(operation) && !hash.isEmpty())) {
            throw new IllegalArgumentException("حذف یا حفظ تصویر برگه معتبر نیست.");
        }
        // Any change must state the hash it was based on. The key must be present, but it may be
        // the empty string.
        if (!operation.isEmpty() && !data.has("BackgroundBaseHash")) {
            throw new IllegalArgumentException("تصویر اصلی برگه مشخص نیست؛ قالب را دوباره باز کنید.");
        }
        // The version and hash are always copied. The operation, base hash and image are written
        // only when something changes, so a keep record carries just the hash.
        target.put("BackgroundVersion", 1).put("BackgroundHash", hash);
        if (!operation.isEmpty()) {
            target.put("BackgroundOperation", operation)
                    .put("BackgroundBaseHash", baseHash)
                    .put("BackgroundBase64", image);
        }
    }

    /**
     * Builds a normalized copy of a layout: header values with defaults, plus a checked and
     * compact copy of each field. Unknown keys are dropped.
     */
    public static JSONObject geometry(JSONObject source) throws Exception {
        JSONObject target = new JSONObject();
        // Missing header values fall back to A4, portrait, zero offsets and no background
        // printing.
        target.put("version", 1)
                .put("paper", source.optString("paper", "A4"))
                .put("landscape", source.optBoolean("landscape"))
                .put("offsetX", source.optDouble("offsetX", 0d))
                .put("offsetY", source.optDouble("offsetY", 0d))
                .put("printBackground", source.optBoolean("printBackground"))
                .put("securityFieldsConfigured", true);
        JSONArray fields = source.optJSONArray("fields");
        // 122 allows 120 ordinary fields plus one QR and one tracking-code field. The exact limit
        // is enforced after the loop.
        if (fields == null || fields.length() > 122) {
            throw new IllegalArgumentException("تعداد کادرهای قالب معتبر نیست.");
        }
        JSONArray compact = new JSONArray();
        boolean hasVerificationQr = false;
        boolean hasTrackingCode = false;
        for (int index = 0; index < fields.length(); index++) {
            JSONObject sourceField = fields.getJSONObject(index);
            JSONObject field = new JSONObject();
            // The three arrays are parallel: each string key has a maximum length and a default,
            // and a missing key takes its default, such as "Tahoma" and "Right".
            String[] keys = {"id", "binding", "caption", "text", "fontName", "alignment"};
            int[] maxLengths = {80, 50, 150, 4000, 100, 10};
            String[] defaults = {"", "", "", "", "Tahoma", "Right"};
            for (int key = 0; key < keys.length; key++) {
                Object raw = sourceField.opt(keys[key]);
                if (raw != null && !(raw instanceof String)) {
                    throw new IllegalArgumentException("متن کادر چاپ معتبر نیست.");
                }
                String value = sourceField.optString(keys[key], defaults[key]);
                if (value.length() > maxLengths[key]) {
                    throw new IllegalArgumentException("متن کادر چاپ بیش از حد مجاز است.");
                }
                field.put(keys[key], value);
            }
            // Blank values are checked after defaults apply, so a missing fontName passes but "  "
            // does not.
            if (field.getString("id").trim().isEmpty()
                    || field.getString("fontName").trim().isEmpty()) {
                throw new IllegalArgumentException("شناسه و نوع قلم کادر چاپ باید مشخص باشد.");
            }
            // Only the presence of each binding is recorded, so two VerificationQr fields still
            // count as one.
            if ("VerificationQr".equals(field.getString("binding"))) {
                hasVerificationQr = true;
            }
            if ("TrackingCode".equals(field.getString("binding"))) {
                hasTrackingCode = true;
            }
            // Position, size and font size are required and must be finite numbers; NaN and
            // infinities are rejected.
            for (String key : new String[]{"x", "y", "width", "height", "fontSize"}) {
                Object raw = sourceField.opt(key);
                if (!(raw instanceof Number)) {
                    throw new IllegalArgumentException("اندازهٔ کادر چاپ باید عدد باشد.");
                }
                double number = ((Number) raw).doubleValue();
                if (!Double.isFinite(number)) {
                    throw new IllegalArgumentException("اندازهٔ کادر چاپ معتبر نیست.");
                }
                field.put(key, number);
            }
            // The colour must be a whole number that fits in an int. ARGB values with alpha at
            // 0x80 or above must be sent signed: 0xFF000000 as 4278190080 is rejected, because
            // intValue gives -16777216, while -16777216 passes.
            Object rawColor = sourceField.opt("colorArgb");
            if (!(rawColor instanceof Number)
                    || ((Number) rawColor).doubleValue() != ((Number) rawColor).intValue()) {
                throw new IllegalArgumentException("رنگ نوشتهٔ قالب معتبر نیست.");
            }
            field.put("colorArgb", ((Number) rawColor).intValue());
            for (String key : new String[]{"bold", "visible"}) {
                Object raw = sourceField.opt(key);
                if (raw != null && !(raw instanceof Boolean)) {
                    throw new IllegalArgumentException("وضعیت کادر قالب معتبر نیست.");
                }
                // Flags must be booleans if present. Missing values default to bold false and
                // visible true.
                field.put(key, sourceField.optBoolean(key, "visible".equals(key)));
            }
            compact.put(field);
        }
        // Example: 122 fields with one QR and one tracking code give 122 − 2 = 120, which passes.
        // 121 fields with neither give 121, which is rejected.
        int desktopControls = (hasVerificationQr ? 1 : 0) + (hasTrackingCode ? 1 : 0);
        if (compact.length() - desktopControls > 120) {
            throw new IllegalArgumentException("قالب حداکثر ۱۲۰ کادر به‌علاوه یک QR و یک کد پیگیری دارد.");
        }
        target.put("fields", compact);
        MobilePrinter.validate(target);
        // Checks the serialized size of the finished layout, after MobilePrinter.validate has run.
        if (target.toString().length() > 180_000) {
            throw new IllegalArgumentException("حجم جانمایی چاپ بیش از حد مجاز است.");
        }
        return target;
    }

    /**
     * Checks a layout record's data and returns a new object that holds only the recognized keys,
     * in normalized form.
     */
    public static JSONObject validateData(JSONObject data) throws Exception {
        String name = data.isNull("LayoutName") ? "" : data.optString("LayoutName", "").trim();
        if (name.isEmpty() || name.length() > 150) {
            throw new IllegalArgumentException("نام قالب را بین ۱ تا ۱۵۰ نویسه وارد کنید.");
        }
        Object rawMaketId = data.opt("MaketId");
        // MaketId must be a string of 1–10 digits, and "0" means no maket. A JSON number is
        // rejected.
        if (!(rawMaketId instanceof String) || !((String) rawMaketId).matches("[0-9]{1,10}")) {
            throw new IllegalArgumentException("پیوند ماکت قالب معتبر نیست.");
        }
        long maketId = Long.parseLong((String) rawMaketId);
        // Ten digits can exceed int, for example "9999999999", so the range is checked after
        // parsing to long.
        if (maketId > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("شناسهٔ ماکت بیش از محدوده است.");
        }
        Object rawArchived = data.opt("IsArchived");
        if (rawArchived != null && !(rawArchived instanceof Boolean)) {
            throw new IllegalArgumentException("وضعیت بایگانی معتبر نیست.");
        }
        boolean archived = data.optBoolean("IsArchived");
        // A layout linked to a maket cannot be archived; only a layout with maket 0 can be.
        if (maketId > 0L && archived) {
            throw new IllegalArgumentException("الگوی وابسته به ماکت بایگانی نمی‌شود.");
        }
        String layoutJson = data.optString("LayoutJson", "");
        if (layoutJson.length() > 180_000) {
            throw new IllegalArgumentException("قالب بیش از حد بزرگ است.");
        }
        // The layout text is checked by length before parsing. An empty LayoutJson fails in the
        // JSONObject constructor. MaketId is written back in canonical form, so "007" becomes "7".
        JSONObject target = new JSONObject()
                .put("LayoutName", name)
                .put("LayoutJson", geometry(new JSONObject(layoutJson)).toString())
                .put("MaketId", Long.toString(maketId))
                .put("IsArchived", archived);
        // Runs last, so background checks see a record that has already passed every other check.
        copyBackground(data, target);
        return target;
    }

    /**
     * Loads every layout record for the fingerprint, ordered by entityId and then syncId, and
     * marks each one with whether its row is dirty (dirty = 1).
     */
    private static ArrayList<JSONObject> stored(SQLiteDatabase database, String fingerprint)
            throws Exception {
        ArrayList<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(
                "SELECT syncId,dirty FROM office_records"
                        + " WHERE source=? AND kind='layout'"
                        + " ORDER BY entityId,syncId",
                new String[]{fingerprint})) {
            while (cursor.moveToNext()) {
                result.add(MobileOffice.get(database, fingerprint, cursor.getString(0))
                        .put("_pendingLocalChanges", cursor.getInt(1) == 1));
            }
        }
        return result;
    }

    /**
     * Finds the baseline layout for a record. An exact id match wins; failing that, when maketId
     * is positive, the first baseline layout with the same maketId is used. A null baseline
     * returns null.
     */
    private static JSONObject base(JSONArray baseline, String id, long maketId)
            throws Exception {
        if (baseline == null) {
            return null;
        }
        for (int index = 0; index < baseline.length(); index++) {
            JSONObject layout = baseline.getJSONObject(index);
            if (id.equals(layout.optString("id"))) {
                return layout;
            }
        }
        // Without this check, maketId 0 would match every baseline layout that has no maketId,
        // because optLong defaults to 0.
        if (maketId <= 0L) {
            return null;
        }
        for (int index = 0; index < baseline.length(); index++) {
            JSONObject layout = baseline.getJSONObject(index);
            if (layout.optLong("maketId") == maketId) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Produces the client-facing layout for a stored record: geometry, identity, background state
     * and flags.
     */
    private static JSONObject renderable(JSONObject record, JSONArray baseline)
            throws Exception {
        JSONObject data = record.getJSONObject("data");
        JSONObject layout = new JSONObject(data.getString("LayoutJson"));
        long entityId = record.optLong("entityId");
        long maketId = Long.parseLong(data.getString("MaketId"));
        JSONObject baseLayout = base(baseline, Long.toString(entityId), maketId);
        // A record with no local changes whose baseline holds a desktopReport is shown from that
        // report rather than from its stored LayoutJson.
        if (!record.optBoolean("_pendingLocalChanges")
                && baseLayout != null && baseLayout.has("desktopReport")) {
            layout = MobileReportTemplate.resolve(baseLayout);
        }
        // Records that have not yet been given an entityId are addressed as "office:" plus their
        // syncId, which is the form get accepts.
        layout.put("id", entityId > 0L ? Long.toString(entityId) : "office:" + record.getString("syncId"))
                .put("name", data.getString("LayoutName"));
        if (maketId > 0L) {
            layout.put("maketId", maketId);
        } else {
            layout.put("maketId", JSONObject.NULL);
        }
        // The image starts as the baseline's own image. If the record has no versioned background
        // data, its hash becomes the base the client must send back.
        String background = baseLayout == null ? "" : baseLayout.optString("backgroundBase64", "");
        String operation = data.optString("BackgroundOperation", "");
        String baseHash = data.has("BackgroundVersion")
                ? data.optString("BackgroundHash", "") : backgroundHash(background);
        if ("replace".equals(operation)) {
            background = data.getString("BackgroundBase64");
        } else if ("remove".equals(operation)) {
            background = "";
        }
        // When a change is pending, the base hash comes from the record, so a later save still
        // refers to the image the change was made against.
        if (!operation.isEmpty()) {
            baseHash = data.optString("BackgroundBaseHash", "");
        }
        layout.put("backgroundBase64", background)
                .put("backgroundBaseHash", baseHash)
                .put("backgroundOperation", operation);
        // Only a visible BodyMap field sets includeBodyMap.
        layout.put("includeBodyMap", hasBodyMap(layout))
                .put("pendingLocalChanges", record.optBoolean("_pendingLocalChanges"));
        layout.put("officeSyncId", record.getString("syncId"))
                .put("localEditable", !record.optBoolean("readOnly"));
        return layout;
    }

    /**
     * True if any field is bound to BodyMap and is visible. A missing visible key counts as
     * visible.
     */
    private static boolean hasBodyMap(JSONObject layout) {
        JSONArray fields = layout.optJSONArray("fields");
        if (fields == null) {
            return false;
        }
        for (int index = 0; index < fields.length(); index++) {
            JSONObject field = fields.optJSONObject(index);
            if (field != null
                    && "BodyMap".equals(field.optString("binding"))
                    && field.optBoolean("visible", true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when printSettings.authoritative is true in the source.
     */
    public static boolean desktopManaged(JSONObject source) {
        JSONObject setting = source.optJSONObject("printSettings");
        return setting != null && setting.optBoolean("authoritative");
    }

    /**
     * Reads the source once to decide resetMissing, then merges.
     */
    public static JSONArray merge(SQLiteDatabase database, String fingerprint, JSONArray baseline)
            throws Exception {
        return merge(database, fingerprint, baseline, desktopManaged(MobileData.source(database, fingerprint)));
    }

    /**
     * Returns baseline layouts first, then local records. A local record suppresses any baseline
     * layout that has its id or its maket.
     */
    public static JSONArray merge(SQLiteDatabase database, String fingerprint, JSONArray baseline,
            boolean resetMissing) throws Exception {
        JSONArray result = new JSONArray();
        ArrayList<JSONObject> visible = new ArrayList<>();
        for (JSONObject record : stored(database, fingerprint)) {
            long entityId = record.optLong("entityId");
            long maketId = Long.parseLong(
                    record.getJSONObject("data").optString("MaketId", "0"));
            // Dirty records always show. Clean records show only when resetMissing is false and
            // they have no baseline counterpart; under an authoritative desktop, clean local
            // copies give way to the baseline.
            if (record.optBoolean("_pendingLocalChanges")
                    || !resetMissing && base(baseline, Long.toString(entityId), maketId) == null) {
                visible.add(record);
            }
        }
        // Archived records are collected here as well, so they still hide their baseline entry
        // even though they are not output below.
        Set<String> localIds = new HashSet<>();
        Set<Long> localMakets = new HashSet<>();
        for (JSONObject record : visible) {
            if (record.optLong("entityId") > 0L) {
                localIds.add(Long.toString(record.getLong("entityId")));
            }
            long maketId = Long.parseLong(
                    record.getJSONObject("data").optString("MaketId", "0"));
            if (maketId > 0L) {
                localMakets.add(maketId);
            }
        }
        if (baseline != null) {
            for (int index = 0; index < baseline.length(); index++) {
                JSONObject baseLayout = baseline.getJSONObject(index);
                // Maket 0 is never added to localMakets, so baseline layouts without a maket are
                // matched by id only.
                if (!localIds.contains(baseLayout.optString("id"))
                        && !localMakets.contains(baseLayout.optLong("maketId", 0L))) {
                    result.put(MobileReportTemplate.resolve(baseLayout));
                }
            }
        }
        for (JSONObject record : visible) {
            // Archived records are left out of the result.
            if (!record.getJSONObject("data").optBoolean("IsArchived")) {
                result.put(renderable(record, baseline));
            }
        }
        return result;
    }

    /**
     * Uses the accepted source for both the baseline layouts and the authoritative flag.
     */
    public static JSONArray list(SQLiteDatabase database, String fingerprint) throws Exception {
        JSONObject accepted = MobileData.source(database, fingerprint);
        return merge(database, fingerprint, accepted.optJSONArray("layouts"),
                desktopManaged(accepted));
    }

    /**
     * Returns a record plus its layout for editing. Stored records are found by office id or
     * entityId. Baseline-only layouts get a new unsaved record.
     */
    public static JSONObject get(SQLiteDatabase database, String fingerprint, String id)
            throws Exception {
        JSONArray baseline = MobileData.source(database, fingerprint).optJSONArray("layouts");
        for (JSONObject record : stored(database, fingerprint)) {
            // && binds tighter than ||, so the entityId comparison applies only when the entityId
            // is positive.
            if (id.equals("office:" + record.getString("syncId"))
                    || record.optLong("entityId") > 0L
                    && id.equals(Long.toString(record.getLong("entityId")))) {
                return new JSONObject().put("ok", true)
                        .put("record", record)
                        .put("layout", renderable(record, baseline));
            }
        }
        // A maketId of 0 limits the lookup to an exact id match.
        JSONObject source = base(baseline, id, 0L);
        if (source == null) {
            throw new IllegalArgumentException("قالب در این مرکز پیدا نشد.");
        }
        JSONObject layout = MobileReportTemplate.resolve(source);
        long entityId = 0L;
        try {
            entityId = Long.parseLong(id);
        } catch (NumberFormatException ignored) {
        }
        // A baseline layout with a positive numeric id cannot be opened for editing here. Ids that
        // are not numeric leave entityId at 0 and carry on.
        if (entityId > 0L) {
            throw new IllegalArgumentException(
                    "برای ویرایش این قالب، یک بار فایل تازهٔ مرکز را از نسخهٔ جدید ویندوز دریافت کنید؛ چاپ قالب فعلی همچنان ممکن است.");
        }
        long maketId = layout.optLong("maketId", 0L);
        String name = layout.optString("name", "قالب شخصی");
        // Layouts without a maket get a suffix added to their name, so the copy can be told apart.
        if (maketId == 0L) {
            name += " — شخصی";
        }
        JSONObject data = new JSONObject()
                .put("LayoutName", name)
                .put("LayoutJson", geometry(layout).toString())
                .put("MaketId", Long.toString(maketId))
                .put("IsArchived", false);
        // The new record has a fresh syncId and zero revision values. It is returned to the
        // client, not stored.
        JSONObject record = new JSONObject()
                .put("syncId", MobileData.guid()).put("kind", "layout")
                .put("entityId", 0).put("baseRevision", 0).put("baseHash", "")
                .put("clientVersion", 0).put("data", data);
        // The copy keeps the baseline image and adds its hash as the base, with an empty (keep)
        // operation.
        JSONObject responseLayout = new JSONObject(layout.toString());
        responseLayout.put("backgroundBaseHash",
                        backgroundHash(layout.optString("backgroundBase64", "")))
                .put("backgroundOperation", "");
        return new JSONObject().put("ok", true).put("record", record)
                .put("layout", responseLayout);
    }

    /**
     * Normalizes the layout geometry and background change into the record's data, stores the
     * record, and returns the layout as it will now be shown.
     */
    public static JSONObject save(SQLiteDatabase database, String fingerprint, JSONObject body)
            throws Exception {
        JSONObject record = body.getJSONObject("record");
        JSONObject data = record.getJSONObject("data");
        if (!"layout".equals(record.optString("kind"))) {
            throw new IllegalArgumentException("نوع قالب معتبر نیست.");
        }
        JSONObject layout = body.getJSONObject("layout");
        // Overwrites any LayoutJson the client sent with the version checked by geometry.
        data.put("LayoutJson", geometry(layout).toString());
        String operation = layout.optString("backgroundOperation", "");
        if (!operation.isEmpty()) {
            // For remove, the image is "" and so the hash is "", which satisfies copyBackground's
            // rule that remove carries no hash.
            String image = "replace".equals(operation)
                    ? validateBackground(layout.optString("backgroundBase64", "")) : "";
            data.put("BackgroundVersion", 1)
                    .put("BackgroundOperation", operation)
                    .put("BackgroundBaseHash",
                            layout.optString("backgroundBaseHash", ""))
                    .put("BackgroundBase64", image)
                    .put("BackgroundHash", backgroundHash(image));
        }
        record.put("data", data);
        JSONObject response = MobileOffice.save(database, fingerprint, record);
        // A saved record counts as having local changes, so renderable uses its stored geometry
        // and not the baseline's desktopReport.
        response.getJSONObject("record").put("_pendingLocalChanges", true);
        response.put("layout", renderable(response.getJSONObject("record"),
                MobileData.source(database, fingerprint).optJSONArray("layouts")));
        return response;
    }
}
