/*
 * Keeps vehicle inspection records and per-source configuration in local SQLite and moves them to
 * and from a desktop side as JSON. `save` checks a submitted form against its source's
 * configuration (body templates, car catalog, colors, checklist, photos), copies the fields into a
 * `legacy` object, and upserts the row as dirty with its version raised by one. `changes` gathers
 * the dirty rows of one source into an export bundle under byte and count limits.
 * `applyDesktopBatch` and `applyDesktop` import bundles inside one transaction, rewriting the
 * source configuration and overwriting records unless a local edit is unacknowledged or newer.
 * Configs and bodies are read back through `largeText` in chunks, and `vinKey` is the shared
 * serial comparison key for history lookups.
 */
package ir.melnorex.colorcar.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only. `ensureSchema` creates only `local_choices` plus whatever `MobileTrial`
 * adds; the `sources` and `records` tables used here are expected to exist already.
 */
public final class MobileData {

    /**
     * 35 MiB is 36,700,160 bytes. It caps one record's UTF-8 JSON in `save` and in `changes`, and
     * it is also the running budget for the records of one export; the whole export file has its
     * own 40 MiB cap.
     */
    private static final int MAX_RECORD_BYTES = 35 * 1024 * 1024;
    private MobileData() {}

    public static void ensureSchema(SQLiteDatabase db) {
        // IF NOT EXISTS makes the call repeatable. The composite primary key is what turns
        // `rememberChoice`'s CONFLICT_REPLACE into a refresh of `used` and `templateKey` rather
        // than a duplicate row.
        db.execSQL("CREATE TABLE IF NOT EXISTS local_choices("
            + "source TEXT NOT NULL,kind TEXT NOT NULL,title TEXT NOT NULL,"
            + "templateKey TEXT NOT NULL DEFAULT '',used TEXT NOT NULL,"
            + "PRIMARY KEY(source,kind,title))");
        MobileTrial.ensureSchema(db);
    }

    public static String guid() {
        // UUID text is 36 characters with four dashes, so the result is 32 lowercase hex
        // characters, the shape every `[A-Fa-f0-9]{32}` check in this class accepts for source and
        // sync ids.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String today() {
        // ICU's Persian calendar gives the current Solar Hijri date. MONTH is zero-based, hence
        // the +1, and Locale.US keeps the digits ASCII so the text matches the pattern in
        // `validDate`.
        var c = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        return String.format(Locale.US, "%04d/%02d/%02d", c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Builds the settings payload for every stored source, ordered by name. Each config is
     * enriched (management flag, ids, merged layouts, recent choices) and stripped of bulky or
     * private fields before it is added.
     */
    public static JSONObject settings(SQLiteDatabase db) throws Exception {
        var items = new JSONArray();
        try (var cur = db.rawQuery("SELECT id,name FROM sources ORDER BY name", null)) {
            while (cur.moveToNext()) {
                // The id comes from a row this query just read, so `source` finds its config; it
                // still throws if the config column is NULL.
                var s = source(db, cur.getString(0));
                s.remove("windowsActivation");
                s.put("windowsManaged", MobileWindowsActivation.isWindowsSource(db, cur.getString(0)));
                s.put("sourceId", cur.getString(0));
                s.put("sourceName", cur.getString(1));
                // The merged array is put into `s` before its entries are trimmed. org.json keeps
                // references, so removing `backgroundBase64` from the entries below also changes
                // what `s` returns.
                JSONArray merged = MobileLayout.merge(db, cur.getString(0),
                    s.optJSONArray("layouts"),
                    MobileLayout.desktopManaged(s));
                s.put("layouts", merged);
                if (merged != null) for (int i = 0; i < merged.length(); i++) {
                    merged.getJSONObject(i).remove("backgroundBase64");
                }
                JSONArray templates = s.optJSONArray("maketTemplates");
                // `sourceImage` is removed from the listing only; `maketTemplate` reads the stored
                // config again and still returns the full entry.
                if (templates != null) for (int i = 0; i < templates.length(); i++) {
                    templates.getJSONObject(i).remove("sourceImage");
                }
                // With `catalogsAuthoritative`, `save` never calls `rememberChoice`, so empty
                // arrays are sent instead of stale free-text suggestions.
                if (s.optBoolean("catalogsAuthoritative")) s.put("recentCars", new JSONArray())
                    .put("recentColors", new JSONArray());
                else s.put("recentCars", recentChoices(db, cur.getString(0), "car"))
                    .put("recentColors", recentChoices(db, cur.getString(0), "color"));
                JSONObject documentSecurity = s.optJSONObject("documentSecurity");
                // Only the signature field is dropped; the rest of `documentSecurity` stays in the
                // payload.
                if (documentSecurity != null) documentSecurity.remove("managerSignatureData");
                items.put(s);
            }
        }
        return new JSONObject().put("sources", items);
    }

    public static JSONObject source(SQLiteDatabase db, String id) throws Exception {
        // Throws IllegalArgumentException when the source has no row, so every caller that needs a
        // config (`save`, `changes`, `maketTemplate`) fails until that source's data has been
        // received.
        String config = largeText(db, "sources", id);
        if (config == null) throw new IllegalArgumentException(
            "ابتدا اطلاعات پایهٔ این مرکز را از رایانه دریافت کنید.");
        return new JSONObject(config);
    }

    public static String body(SQLiteDatabase db, String id) throws Exception {
        // A missing record reads as "{}". Callers can always parse the result, and `save` uses the
        // absence of `syncId` in it to recognise a record that is not stored yet.
        String value = largeText(db, "records", id);
        return value == null ? "{}" : value;
    }

    public static JSONObject maketTemplate(SQLiteDatabase db, String sourceId, long templateId)
            throws Exception {
        // Linear scan of the stored template list; an entry with no numeric `id` compares as 0.
        JSONArray templates = source(db, sourceId).optJSONArray("maketTemplates");
        if (templates != null) for (int i = 0; i < templates.length(); i++) {
            var item = templates.getJSONObject(i);
            if (item.optLong("id") == templateId) return item;
        }
        throw new IllegalArgumentException(
            "این ماکت در فهرست مرکز نیست؛ فهرست را دوباره دریافت کنید.");
    }

    // Reads the text column in chunks of 128K characters.
    private static String largeText(SQLiteDatabase db, String table, String id) throws Exception {
        String column;
        // Only these two fixed table and column pairs are ever concatenated into the SQL text; any
        // other table name throws before a query is built.
        if ("sources".equals(table)) column = "config";
        else if ("records".equals(table)) column = "body";
        else throw new IllegalArgumentException("Invalid local table");
        var result = new StringBuilder();
        // Joins the caller's transaction when there is one, otherwise opens its own so every chunk
        // read happens inside one transaction.
        boolean ownTransaction = !db.inTransaction();
        if (ownTransaction) db.beginTransaction();
        try {
            // SQLite substr is 1-based and counts characters. A 300,000-character value is read at
            // offsets 1, 131073 and 262145; the last read returns 37,856 characters and the loop
            // stops.
            for (int offset = 1; ; offset += 128 * 1024) {
                String chunk;
                try (var cursor = db.rawQuery("SELECT substr(" + column + ",?,?) FROM " + table
                        + " WHERE id=?", new String[] {
                    Integer.toString(offset), Integer.toString(128 * 1024), id})) {
                    // No row means the id is unknown, and the method returns null. Returning from
                    // inside try still runs the finally block, which ends any transaction opened
                    // here.
                    if (!cursor.moveToFirst()) return null;
                    chunk = cursor.getString(0);
                }
                // substr on a NULL column yields NULL, so a row that exists but holds no text is
                // reported as incomplete instead of being returned empty.
                if (chunk == null) throw new IllegalStateException("اطلاعات محلی پرونده ناقص است.");
                result.append(chunk);
                // Checked after every append, so at most one extra chunk past 41,943,040
                // characters is held before the method throws.
                if (result.length() > 40 * 1024 * 1024) throw new IllegalArgumentException(
                    "حجم اطلاعات محلی بیش از حد مجاز است.");
                // Counts code points because substr counts characters and Java counts UTF-16
                // units. A final chunk of 70,000 emoji has length() 140,000 but only 70,000 code
                // points, so it correctly ends the loop. A value of exactly 262,144 characters
                // needs a third read that returns "" (0 < 131072).
                if (chunk.codePointCount(0, chunk.length()) < 128 * 1024) break;
            }
            // The transaction is marked successful only when it was opened here; finally then ends
            // it, and for this read-only work that changes nothing.
            if (ownTransaction) db.setTransactionSuccessful();
            return result.toString();
        } finally {
            if (ownTransaction) db.endTransaction();
        }
    }

    /**
     * Returns the trimmed `optString`, with an absent key read as "". && binds tighter than ||, so
     * the method throws when the field is required and blank, or when it is longer than
     * `maxLength` UTF-16 units. Example: `date` with limit 10 accepts "1405/09/02 " because it is
     * trimmed to 10 characters.
     */
    private static String text(JSONObject record, String key, int maxLength, boolean required)
            throws Exception {
        String value = record.optString(key, "").trim();
        if (required && value.isEmpty() || value.length() > maxLength)
            throw new IllegalArgumentException("طول یا مقدار «" + key + "» معتبر نیست.");
        return value;
    }

    private static void validDate(String date) throws Exception {
        // The pattern accepts only ASCII digits in 4/2/2 groups, so callers normalize the text
        // before passing it in.
        if (!date.matches("[0-9]{4}/[0-9]{2}/[0-9]{2}"))
            throw new IllegalArgumentException("تاریخ شمسی را به شکل1405/09/02 وارد کنید.");
        String[] p = date.split("/");
        var calendar = Calendar.getInstance(
            new ULocale("fa_IR@calendar=persian"));
        // Clearing removes the current time-of-day fields, so only the set year, month and day are
        // checked.
        calendar.clear();
        // Non-lenient mode makes out-of-range fields an error instead of rolling them over into
        // the next month.
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        // The result is discarded. The call forces the fields to be computed, which throws
        // IllegalArgumentException for values like month 13 or day 32 under non-lenient mode.
        calendar.getTime();
    }

    /**
     * Resolves a display title from a stored record. It tries the record's title key, then the
     * legacy title, then looks the record or legacy id up in the given catalog array of the source
     * config. Example: no `car`, an empty `TitleCar` and `IdCar` 57 return the title of the
     * catalog entry whose `carBaseId` is 57; with nothing found it returns "".
     */
    private static String historyVehicleTitle(JSONObject record, JSONObject source,
            String titleKey, String legacyTitleKey, String idKey, String legacyIdKey,
            String catalogKey, String catalogIdKey) throws Exception {
        JSONObject legacy = record.optJSONObject("legacy");
        String title = record.optString(titleKey, "").trim();
        if (title.isEmpty() && legacy != null) title = legacy.optString(legacyTitleKey, "").trim();
        if (!title.isEmpty()) return title;
        long id = record.optLong(idKey, 0);
        if (id <= 0 && legacy != null) id = legacy.optLong(legacyIdKey, 0);
        JSONArray catalog = source.optJSONArray(catalogKey);
        if (id <= 0 || catalog == null) return "";
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject vehicle = catalog.getJSONObject(i);
            if (vehicle.optLong(catalogIdKey, 0) == id) return vehicle.optString("title", "").trim();
        }
        return "";
    }

    /**
     * Loads another stored record chosen as the origin of a car or color title and returns its
     * resolved `car` and `color`. It throws unless that record's sync id and chassis key match the
     * choice and the serial being saved.
     */
    private static JSONObject historyVehicle(SQLiteDatabase db, String sourceChoice,
            String ownId, String serial) throws Exception {
        // The choice must be a full `sourceId|syncId` id, and it may not be the record being
        // saved. The comparison is case-sensitive.
        if (!sourceChoice.matches("[A-Fa-f0-9]{32}\\|[A-Fa-f0-9]{32}") || sourceChoice.equals(ownId))
            throw new IllegalArgumentException("سابقهٔ انتخاب‌شده معتبر نیست؛ دوباره آن را از فهرست انتخاب کنید.");
        // A missing record parses as {} and fails the syncId comparison below, so stale choices
        // are rejected rather than returning empty titles.
        JSONObject chosen = new JSONObject(body(db, sourceChoice));
        JSONObject legacy = chosen.optJSONObject("legacy");
        String vin = chosen.optString("serial", "");
        if (vin.trim().isEmpty() && legacy != null) vin = legacy.optString("ChassicNumber", "");
        // substring(33) is the part after the separator. An empty serial key is rejected outright,
        // so two blank serials never count as a match.
        if (!chosen.optString("syncId", "").equals(sourceChoice.substring(33))
                || vinKey(serial).isEmpty() || !vinKey(serial).equals(vinKey(vin)))
            throw new IllegalArgumentException("شماره شاسی با سابقهٔ انتخاب‌شده یکسان نیست؛ دوباره سابقه را انتخاب کنید.");
        // The first 32 characters give the chosen record's own source, whose catalog and colors
        // resolve ids that have no stored titles.
        JSONObject base = source(db, sourceChoice.substring(0, 32));
        return new JSONObject().put("car", historyVehicleTitle(chosen, base, "car", "TitleCar",
                "carBaseId", "IdCar", "catalog", "carBaseId"))
            .put("color", historyVehicleTitle(chosen, base, "color", "TitleColor",
                "colorId", "IdColor", "colors", "id"));
    }

    /**
     * Validates and normalizes `input` in place, then writes it in one transaction with optimistic
     * version checks. It returns the composite id and the new `clientVersion`, which the client
     * must send back as its expected version on the next save.
     */
    public static JSONObject save(SQLiteDatabase db, String sourceId, JSONObject input) throws Exception {
        JSONObject base = source(db, sourceId);
        String syncId = input.optString("syncId");
        if (!syncId.matches("[A-Fa-f0-9]{32}"))
            throw new IllegalArgumentException("شناسهٔ پرونده معتبر نیست.");
        String id = sourceId + "|" + syncId;
        // The date is normalized before `validDate` sees it, and this normalized value is what is
        // stored in `date` and `legacy.Date`.
        String date = MainActivity.normalize(text(input, "date", 10, true)); validDate(date);
        String car = text(input, "car", 200, true);
        String customer = text(input, "customer", 100, false);
        String serial = text(input, "serial", 50, false);
        String mobile = text(input, "mobile", 20, false);
        String template = text(input, "template", 40, true);
        // These three fields are only checked for length; their values stay in `input` as
        // submitted.
        text(input, "inspector", 200, false);
        text(input, "instrument", 150, false);
        text(input, "summary", 20000, false);
        // The Arabic decimal separator becomes '.' so BigDecimal can parse it. Unparsable text
        // throws NumberFormatException, a subclass of IllegalArgumentException.
        String reference = MainActivity.normalize(input.optString("referenceMicrons",""))
            .replace('٫', '.');
        if (!reference.isEmpty()) {
            BigDecimal value = new BigDecimal(reference);
            // Accepts 0 to 10000 with at most one decimal place: "12.5" passes and "12.55" (scale
            // 2) or "-1" throws.
            if (value.signum() < 0 || value.compareTo(new BigDecimal("10000")) > 0
                || value.scale() > 1) throw new IllegalArgumentException(
                    "ضخامت مرجع باید بین۰تا۱۰۰۰۰ با یک رقم اعشار باشد.");
        }
        // The normalized text is written back, and an empty value is stored as "".
        input.put("referenceMicrons", reference);
        JSONArray bodies = base.optJSONArray("bodyTemplates");
        JSONObject selectedBody = null;
        // getString throws JSONException for a body template without `key`. If two templates share
        // a key, the later one wins because the loop does not break.
        if (bodies != null) for (int i = 0; i < bodies.length(); i++)
            if (template.equals(bodies.getJSONObject(i).getString("key")))
                selectedBody = bodies.getJSONObject(i);
        if (selectedBody == null) throw new IllegalArgumentException("نوع الگوی بدنه معتبر نیست؛ فهرست مرکز را تازه کنید.");
        JSONObject legacy = input.optJSONObject("legacy");
        if (legacy == null) legacy = new JSONObject();
        // `fields` and `limits` are parallel arrays of length 14 and must stay aligned. For
        // example `Year` may be up to 10 characters and `Title` up to 4000. Only lengths are
        // checked here.
        String[] fields = {"SiteKarshenasi","Year","Model","Kilometer","EngineNumber",
            "CodeKarshenas","Title","Title2","Titles","TitleNote","Plaque1",
            "Plaque2","PlaqueAlephatec","Plaque3"};
        int[] limits = {100,10,20,10,50,10,4000,4000,500,500,10,10,10,10};
        for (int i = 0; i < fields.length; i++) text(legacy, fields[i], limits[i], false);
        long carBaseId = input.optLong("carBaseId", 0);
        // A positive catalog id overrides the typed car text with the catalog title; an id missing
        // from the catalog throws.
        if (carBaseId > 0) {
            boolean found = false; JSONArray catalog = base.optJSONArray("catalog");
            if (catalog != null) for (int i = 0; i < catalog.length(); i++) {
                var vehicle = catalog.getJSONObject(i);
                if (vehicle.getLong("carBaseId") == carBaseId) {
                    car = vehicle.getString("title"); found = true; break;
                }
            }
            if (!found) throw new IllegalArgumentException(
                "خودرو در فهرست این مرکز نیست؛ فهرست را دوباره دریافت کنید.");
        }
        long colorId = input.optLong("colorId", 0);
        String color = text(input, "color", 100, false);
        JSONObject historyVehicles = input.optJSONObject("historyVehicleSources");
        // Taken out of `input` so the history selection is used only for this check and is never
        // written into the stored body.
        input.remove("historyVehicleSources");
        if (base.optBoolean("catalogsAuthoritative")) {
            // Reads the stored version of this record to allow a free-text value that was already
            // saved without a catalog id.
            JSONObject current = new JSONObject(body(db, id));
            String carSource = historyVehicles == null ? "" : historyVehicles.optString("car", "");
            String colorSource = historyVehicles == null ? "" : historyVehicles.optString("color", "");
            JSONObject carHistory = carSource.isEmpty() ? new JSONObject()
                : historyVehicle(db, carSource, id, serial);
            // When both picks name the same record, its lookup result is reused instead of loading
            // it twice.
            JSONObject colorHistory = colorSource.equals(carSource) ? carHistory
                : colorSource.isEmpty() ? new JSONObject() : historyVehicle(db, colorSource, id, serial);
            // Throws when the car has no catalog id and is not carried over unchanged (record new,
            // text changed, or the stored one had a catalog id) and does not equal the chosen
            // history title. Example: a stored record with car "X" and carBaseId 0, resaved as
            // "X", passes without any history choice.
            if (carBaseId <= 0 && (!current.has("syncId") || !car.equals(current.optString("car"))
                    || current.optLong("carBaseId", 0) > 0) && (!carHistory.has("car")
                    || car.isEmpty() || !car.equals(carHistory.optString("car"))))
                throw new IllegalArgumentException("خودرو را از فهرست ویندوز انتخاب کنید؛ برای افزودن خودرو، ابتدا آن را در ویندوز تعریف و خروجی تازه دریافت کنید.");
            // The same rule as for the car, applied to the color text, `colorId` and the color
            // history title.
            if (colorId <= 0 && (!current.has("syncId") || !color.equals(current.optString("color"))
                    || current.optLong("colorId", 0) > 0) && (!colorHistory.has("color")
                    || color.isEmpty() || !color.equals(colorHistory.optString("color"))))
                throw new IllegalArgumentException("رنگ را از فهرست ویندوز انتخاب کنید؛ برای افزودن رنگ، ابتدا آن را در ویندوز تعریف و خروجی تازه دریافت کنید.");
        }
        // Runs in both modes: a positive id replaces the typed color with the catalog title, and
        // an unknown id throws.
        if (colorId > 0) {
            boolean found = false; JSONArray colors = base.optJSONArray("colors");
            if (colors != null) for (int i = 0; i < colors.length(); i++) {
                var entry = colors.getJSONObject(i);
                if (entry.getLong("id") == colorId) { color = entry.getString("title"); found = true; break; }
            }
            if (!found) throw new IllegalArgumentException("رنگ انتخابی در فهرست این مرکز نیست.");
        }
        // `legacy` mirrors the top-level fields under the desktop's key names; the ids stored
        // there are 0 when free text was used.
        input.put("color", color); legacy.put("IdColor", colorId).put("TitleColor", color);
        input.put("date", date).put("car", car).put("customer", customer)
            .put("mobile", mobile).put("serial", serial);
        legacy.put("Date", date).put("TitleCar", car).put("IdCar", carBaseId)
            .put("TitlePerson", customer).put("Tel", mobile).put("ChassicNumber", serial);
        // A record with no positive code, or with a blank `Branch`, takes the source's
        // `sourceBranch`.
        if (input.optInt("code") <= 0 || legacy.optString("Branch").trim().isEmpty())
            legacy.put("Branch", base.optString("sourceBranch"));
        legacy.put("Functions", legacy.optString("Kilometer"));
        // The plate text is built from four legacy parts in a fixed order around a literal word,
        // and it also feeds the search column.
        input.put("plate", legacy.optString("Plaque1") + " " + legacy.optString("PlaqueAlephatec")
            + " " + legacy.optString("Plaque2") + " ایران " + legacy.optString("Plaque3"));
        String[] prices = {"Price","Price2","PriceOther","PriceRemine"};
        for (String key : prices) {
            // Grouping commas are removed and the decimal separator mapped. For example
            // "1,250,000" becomes "1250000", and an absent or empty value becomes "0".
            String normalized = MainActivity.normalize(legacy.optString(key, "0"))
                .replace(",", "").replace('٫', '.');
            if (normalized.isEmpty()) normalized = "0";
            BigDecimal money = new BigDecimal(normalized);
            // At most four decimals, and a magnitude no greater than 922337203685477.5807, which
            // is Long.MAX_VALUE divided by 10^4. Only `PriceRemine` may be negative.
            if (money.scale() > 4 || money.abs().compareTo(
                    new BigDecimal("922337203685477.5807")) > 0
                    || (!"PriceRemine".equals(key) && money.signum() < 0))
                throw new IllegalArgumentException("مبلغ معتبر وارد کنید.");
            // toPlainString writes without exponent notation, so an input of "1E+3" is stored as
            // "1000".
            legacy.put(key, money.toPlainString());
        }
        input.put("legacy", legacy);
        // Both validators run after `legacy` is attached, because they copy extension and
        // checklist values into it.
        validateExtensions(input, legacy);
        validateChecklist(input, legacy);
        JSONArray rawPanels = input.optJSONArray("panels");
        JSONArray panels = rawPanels == null ? new JSONArray() : rawPanels;
        var valid = new HashSet<String>();
        var unavailable = new HashSet<String>(); var seen = new HashSet<String>();
        // `valid` holds every part key of the chosen body template; parts with `available` false
        // or missing also go into `unavailable`.
        JSONArray templateParts = selectedBody.getJSONArray("parts");
        for (int i = 0; i < templateParts.length(); i++) {
            JSONObject part = templateParts.getJSONObject(i);
            valid.add(part.getString("key"));
            if (!part.optBoolean("available")) unavailable.add(part.getString("key"));
        }
        var conditions = new HashSet<>(Arrays.asList("Unchecked", "Original", "Polished",
            "Repainted", "Repaired", "Replaced", "Damaged", "NotApplicable"));
        for (int i = 0; i < panels.length(); i++) {
            JSONObject panel = panels.getJSONObject(i); String key = panel.optString("key");
            // Each panel key must belong to the template and appear only once (`seen.add` is false
            // on a repeat), and its condition must be one of the eight names above.
            if (!valid.contains(key) || !seen.add(key) || !conditions.contains(
                    panel.optString("condition")))
                throw new IllegalArgumentException("قطعه یا وضعیت رنگ معتبر نیست.");
            // Each measurement uses the same 0 to 10000, one-decimal rule as `referenceMicrons`,
            // and the normalized text is written back, "" included.
            for (String measureKey : new String[]{"m1","m2","m3"}) {
                String measure = MainActivity.normalize(panel.optString(measureKey, ""))
                    .replace('٫', '.');
                if (!measure.isEmpty()) {
                    BigDecimal value = new BigDecimal(measure);
                    if (value.signum() < 0 || value.compareTo(new BigDecimal("10000")) > 0
                        || value.scale() > 1) throw new IllegalArgumentException(
                            "ضخامت باید بین۰تا۱۰۰۰۰ با حداکثر یک رقم اعشار باشد.");
                }
                panel.put(measureKey, measure);
            }
            // A part the template marks unavailable must be NotApplicable with all three
            // measurements empty.
            if (unavailable.contains(key) && (!"NotApplicable".equals(panel.optString("condition"))
                    || !panel.optString("m1").isEmpty() || !panel.optString("m2").isEmpty()
                    || !panel.optString("m3").isEmpty()))
                throw new IllegalArgumentException(
                    "قطعهٔ خارج از الگوی بدنه نباید وضعیت یا ضخامت فعال داشته باشد.");
            // The limit is 1500 UTF-16 units of the raw note, which is not trimmed.
            if (panel.optString("notes").length() > 1500)
                throw new IllegalArgumentException("شرح قطعه بیش از۱۵۰۰نویسه است.");
        }
        // Reviewed records need a real template, an inspector, a panel entry for every template
        // part (seen ⊇ valid) and no Unchecked condition. "Unknown" still has to be a body
        // template key to get this far.
        if (input.optBoolean("reviewed")) {
            if ("Unknown".equals(template))
                throw new IllegalArgumentException(
                    "برای تأیید نهایی، نوع بدنه و الگوی قطعات را انتخاب کنید.");
            if (input.optString("inspector").trim().isEmpty())
                throw new IllegalArgumentException(
                    "برای تأیید پرونده، نام کارشناس را وارد کنید.");
            if (!seen.containsAll(valid)) throw new IllegalArgumentException(
                "برای تأیید پرونده، وضعیت همهٔ قطعات باید مشخص باشد.");
            for (int i = 0; i < panels.length(); i++) if ("Unchecked".equals(
                    panels.getJSONObject(i).optString("condition")))
                throw new IllegalArgumentException(
                    "قطعهٔ بررسی‌نشده باقی مانده است؛ وضعیت قطعات را کامل کنید یا علامت بازبینی را بردارید.");
        }
        JSONArray photos = input.optJSONArray("photos");
        if (photos == null) photos = new JSONArray();
        // Runs after panel validation because photo edits may only point at keys in `valid`.
        validatePhotos(input, photos, valid);
        input.put("panels", panels).put("photos", photos);
        // The client sends the version and base revision it loaded. An existing row must still
        // hold both values, or the save is refused.
        long version = 0, oldBase = 0, expectedVersion = input.optLong("clientVersion", 0);
        long expectedBase = input.optLong("baseRevision", 0), newVersion;
        int oldCode = 0; db.beginTransaction();
        try {
            try (var cur = db.rawQuery("SELECT clientVersion,baseRevision,code FROM records "
                    + "WHERE id=?", new String[] { id })) {
                // With no stored row the checks are skipped and the version starts from 0, so a
                // first save always writes `clientVersion` 1.
                if (cur.moveToFirst()) {
                    version = cur.getLong(0); oldBase = cur.getLong(1); oldCode = cur.getInt(2);
                    if (version != expectedVersion || oldBase != expectedBase)
                        throw new IllegalStateException("این پرونده پس از باز شدن فرم تغییر کرده است؛ فرم را ببندید و دوباره باز کنید.");
                }
            }
            // Called inside the transaction before the write, so an exception from it rolls the
            // save back.
            MobileTrial.accept(db, syncId, MobileLicense.isActive(db));
            // The stored code always wins over any code the client sent; a new record keeps 0.
            input.put("code", oldCode).put("clientVersion", version + 1)
                .put("baseRevision", expectedBase).put("mobileEditedUtc", Instant.now().toString());
            if (!input.has("id")) input.put("id", "mobile:" + syncId);
            // Measured after every field is set, so the limit applies to exactly the body text
            // that is stored.
            if (input.toString().getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES)
                throw new IllegalArgumentException(
                    "حجم این پرونده برای انتقال زیاد است؛ اندازه یا تعداد عکس‌های جدید را کاهش دهید.");
            newVersion = version + 1;
            // Written with dirty=1 and an empty `exportedUtc`. REPLACE rewrites the whole row, so
            // `changes` picks the record up on its next export.
            if (db.insertWithOnConflict("records", null,
                    values(sourceId, input, newVersion, 1, ""),
                    SQLiteDatabase.CONFLICT_REPLACE) == -1)
                throw new IllegalStateException("ذخیره انجام نشد.");
            // Recent choices are saved in the same transaction only when free-text catalogs are in
            // use, matching what `settings` reports.
            if (!base.optBoolean("catalogsAuthoritative")) {
                rememberChoice(db, sourceId, "car", car, template);
                rememberChoice(db, sourceId, "color", color, "");
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return new JSONObject().put("ok", true).put("id", id)
            .put("clientVersion", newVersion);
    }

    /**
     * Builds the full `records` row from a record's JSON. The id is rebuilt from `sourceId` and
     * the record's own `syncId`, and getString throws if `syncId` is absent.
     */
    private static ContentValues values(String sourceId, JSONObject record, long version,
            int dirty, String exportedAt) throws Exception {
        String syncId = record.getString("syncId");
        ContentValues v = new ContentValues();
        v.put("id", sourceId + "|" + syncId); v.put("syncId", syncId);
        v.put("source", sourceId); v.put("code", record.optInt("code", 0));
        v.put("date", record.optString("date")); v.put("car", record.optString("car"));
        v.put("customer", record.optString("customer")); v.put("serial", record.optString("serial"));
        // Search text joins serial, code, car, customer, mobile and plate with spaces. For example
        // serial "ABC", code 0 and car "X" begin "ABC 0 X ".
        String search = record.optString("serial") + " " + record.optString("code") + " "
            + record.optString("car") + " " + record.optString("customer") + " "
            + record.optString("mobile") + " " + record.optString("plate");
        // `serialKey` is what `history` matches on, so a serial must go through `vinKey` both when
        // stored and when searched.
        v.put("serialKey", vinKey(record.optString("serial")));
        v.put("search", MainActivity.normalize(search));
        v.put("body", record.toString()); v.put("dirty", dirty);
        v.put("clientVersion", version); v.put("baseRevision", record.optLong("baseRevision", 0));
        v.put("exportedUtc", exportedAt); return v;
    }

    /**
     * Builds one export bundle of this source's dirty records plus office changes. It reads them
     * in a transaction, so the pending count and the rows come from the same state, and it marks
     * nothing as sent.
     */
    public static JSONObject changes(SQLiteDatabase db, String sourceId, String deviceId) throws Exception {
        MobileLicense.validateSourceForExport(db, sourceId);
        JSONObject source = source(db, sourceId);
        JSONArray records = new JSONArray(); JSONObject office; int pending; db.beginTransaction();
        try { office = MobileOffice.changes(db, sourceId);
            // `pending` counts every dirty row, so `hasMore` is true when the byte or count budget
            // left some of them out.
            try (var cur = db.rawQuery("SELECT COUNT(*) FROM records WHERE source=? AND dirty=1", new String[] { sourceId })) {
                pending = cur.moveToFirst() ? cur.getInt(0) : 0;
            }
            // A fixed order (date, code, id) means repeated exports send the same first records
            // until they are acknowledged.
            try (var cur = db.rawQuery("SELECT id,clientVersion,baseRevision FROM records "
                    + "WHERE source=? AND dirty=1 ORDER BY date,code,id", new String[] { sourceId })) {
                int total = 0;
                while (cur.moveToNext()) {
                    // The row's version columns override whatever the stored body holds, so the
                    // exported versions are the ones the concurrency checks use.
                    var r = new JSONObject(body(db, cur.getString(0))).put("clientVersion", cur.getLong(1))
                        .put("baseRevision", cur.getLong(2));
                    JSONArray photos = r.optJSONArray("photos"), kept = new JSONArray();
                    var removed = photoRemovals(r);
                    if (photos != null) for (int i = 0; i < photos.length(); i++) {
                        JSONObject photo = photos.getJSONObject(i); long photoId = photo.optLong("photoId");
                        // Photos already cached on the other side or marked for removal are left
                        // out. Kept photos with a positive id lose `data`, so only new photos (id
                        // 0) carry image payloads.
                        if (!photo.optBoolean("acknowledgedCached") && !removed.contains(photoId))
                        { if (photoId > 0) photo.remove("data"); kept.put(photo); }
                    }
                    r.put("photos", kept);
                    // Each record is counted with one extra byte on top of its UTF-8 length.
                    int bytes = r.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                    // A single record over the limit stops the whole export, because it could
                    // never fit into any bundle.
                    if (bytes > MAX_RECORD_BYTES) throw new IllegalArgumentException(
                        "یک پرونده بیش از حجم مجاز انتقال است؛ عکس‌های جدید آن را کم کنید.");
                    // The first record is always taken. Later ones stop at 35 MiB in total or
                    // 100,000 records. Example: 20, 10 and 8 MiB records give 30 MiB for the first
                    // two, and the third would pass 35, so two are sent and `hasMore` is true.
                    if (records.length() > 0 && (total + bytes > MAX_RECORD_BYTES || records.length() >= 100000)) break;
                    records.put(r); total += bytes; }
            }
            // Nothing new on either side is an error; the transaction ends without being marked
            // successful.
            if (records.length() == 0 && office.getJSONArray("records").length() == 0)
                throw new IllegalArgumentException("اطلاعات جدید یا ویرایش‌شده‌ای برای ارسال وجود ندارد.");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // `totalPending` and `hasMore` combine the record counts with the values reported by
        // `MobileOffice.changes`.
        var exported = new JSONObject().put("format", "melnorex.colorcar.changes").put("version", 1)
            .put("sourceId", sourceId).put("deviceId", deviceId).put("exportId", guid())
            .put("createdUtc", Instant.now().toString())
            .put("recordCount", records.length()).put("totalPending", office.optInt("totalPending") + pending)
            .put("hasMore", pending > records.length() || office.optBoolean("hasMore"))
            .put("records", records).put("office", office);
        JSONObject origin = MobileStandalone.origin(source, deviceId);
        if (origin != null) exported.put("sourceOrigin", origin);
        // The final 40 MiB check covers the office part and the header, which the per-record
        // budget does not include.
        if (exported.toString().getBytes(StandardCharsets.UTF_8).length > 40 * 1024 * 1024)
            throw new IllegalArgumentException("حجم فایل انتقال زیاد است؛ تعداد عکس‌های جدید را کمتر کنید.");
        return exported;
    }

    /**
     * Imports 1 to 128 source bundles as one unit. Ids are checked up front, and when no caller
     * transaction exists, a failure in any bundle rolls back every bundle.
     */
    public static String applyDesktopBatch(SQLiteDatabase db, JSONArray batches, String deviceId)
            throws Exception {
        if (batches == null || batches.length() < 1 || batches.length() > 128)
            throw new IllegalArgumentException("تعداد شعبه‌های فایل معتبر نیست.");
        var seen = new HashSet<String>();
        for (int i = 0; i < batches.length(); i++) {
            String sourceId = batches.getJSONObject(i).getString("sourceId");
            // Duplicates are found case-insensitively, so ids that differ only in letter case
            // count as the same source.
            if (!sourceId.matches("[A-Fa-f0-9]{32}") || !seen.add(sourceId.toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("شناسهٔ شعبه در فایل تکراری یا نامعتبر است.");
        }
        var summary = new StringBuilder();
        // The nested `applyDesktop` calls see an open transaction and do not open their own, so
        // all bundles commit together.
        boolean ownTransaction = !db.inTransaction();
        if (ownTransaction) db.beginTransaction();
        try {
            MobileLicense.validateBatch(db, batches);
            MobileWindowsActivation.acceptBatch(db, batches);
            for (int i = 0; i < batches.length(); i++) {
                JSONObject bundle = batches.getJSONObject(i);
                // Each bundle passes `DocumentSecurity.validateIncoming` just before it is
                // applied, inside the shared transaction.
                DocumentSecurity.validateIncoming(db, bundle);
                String result = applyDesktop(db, bundle, deviceId);
                if (summary.length() > 0) summary.append("\n");
                summary.append(bundle.optString("sourceName", "مرکز کارشناسی")).append(": ")
                    .append(result);
            }
            if (ownTransaction) db.setTransactionSuccessful();
        } finally { if (ownTransaction) db.endTransaction(); }
        // A count line is added only for multi-source files; each bundle adds one "name: result"
        // line.
        return (batches.length() > 1 ? "اطلاعات " + batches.length() + " شعبه دریافت شد.\n" : "")
            + summary;
    }

    /**
     * Applies one desktop bundle. It rewrites the source config when the bundle is not older, then
     * upserts each record unless a local change must be kept, and for a full snapshot deletes
     * clean records the bundle no longer lists.
     */
    public static String applyDesktop(SQLiteDatabase db, JSONObject bundle, String deviceId) throws Exception {
        String sourceId = bundle.getString("sourceId"), created = bundle.getString("createdUtc");
        if (!sourceId.matches("[A-Fa-f0-9]{32}")) throw new IllegalArgumentException("شناسهٔ بانک معتبر نیست.");
        JSONArray records = bundle.getJSONArray("records");
        // `recordCount` must equal the array length, and more than 100,000 records are refused.
        if (records.length() > 100000 || bundle.getInt("recordCount") != records.length())
            throw new IllegalArgumentException("تعداد رکورد معتبر نیست.");
        // Only full snapshots are checked for age and allowed to delete records.
        boolean complete = bundle.optBoolean("fullSnapshot");
        int updated = 0, protectedChanges = 0; var syncIds = new HashSet<String>();
        boolean ownTransaction = !db.inTransaction();
        if (ownTransaction) db.beginTransaction();
        try {
        MobileLicense.validateSnapshot(db, bundle);
        if (bundle.has("windowsActivation") && MobileWindowsActivation.grant(db, sourceId) == null)
            throw new IllegalStateException("بستهٔ برنامه باید همراه همهٔ شعبه‌ها دریافت شود؛ از «دریافت اطلاعات سیستم» استفاده کنید.");
        // The sync ids returned here are spared from the snapshot deletion at the end.
        var adoptedIds = MobileStandalone.applyBindings(db, bundle, deviceId);
        String oldCreated = "", oldConfig = "{}", oldName = "";
        // A source with no row keeps the defaults: "" as its time, "{}" as its config and "" as
        // its name.
        try (var cur = db.rawQuery("SELECT updated,name FROM sources WHERE id=?", new String[]{sourceId})) {
            if (cur.moveToFirst()) { oldCreated = cur.getString(0); oldConfig = largeText(db,"sources",sourceId); oldName = cur.getString(1); }
        }
        // Times are compared as strings. A new source's "" is always smaller, so its first full
        // snapshot is accepted.
        if (complete && oldCreated.compareTo(created) > 0)
            throw new IllegalArgumentException("این فایل کامل از آخرین انتقال مرکز قدیمی‌تر است.");
        // Array and object fields come straight from the bundle. org.json's put with null removes
        // the key, so fields the bundle lacks are simply absent here.
        var baseSource = new JSONObject().put("sourceId",sourceId)
            .put("sourceName",bundle.optString("sourceName")).put("sourceBranch",bundle.optString("sourceBranch"))
            .put("layouts",bundle.optJSONArray("layouts")).put("bodyTemplates",bundle.optJSONArray("bodyTemplates"))
            .put("catalog",bundle.optJSONArray("catalog")).put("colors",bundle.optJSONArray("colors"))
            .put("maketTemplates", bundle.optJSONArray("maketTemplates"))
            .put("documentSecurity", bundle.optJSONObject("documentSecurity"));
        var oldBase = new JSONObject(oldConfig);
        // These settings keep their previous values when a bundle omits them, so a partial bundle
        // does not erase them.
        for (String key : new String[]{"uiProfile","desktopFormVersion","catalogsAuthoritative","experts","models","printSettings","mobileAccess"}) {
            if (bundle.has(key)) baseSource.put(key, bundle.get(key));
            else if (oldBase.has(key)) baseSource.put(key, oldBase.get(key));
        }
        baseSource.remove("windowsActivation");
        // A bundle carrying `windowsActivation` drops `mobileAccess`, even when it was copied from
        // the bundle or the old config above.
        if (bundle.has("windowsActivation")) baseSource.remove("mobileAccess");
        if (!bundle.has("office") && oldBase.has("officeAllowed"))
            baseSource.put("officeAllowed", oldBase.get("officeAllowed"));
        // The old `maketTemplates` and `croqui` are restored when the bundle omits them; the null
        // put above had removed `maketTemplates`.
        for (String key : new String[]{"maketTemplates", "croqui"}) {
            if (!bundle.has(key) && oldBase.has(key)) baseSource.put(key, oldBase.get(key));
        }
        if (bundle.has("croqui")) baseSource.put("croqui", bundle.get("croqui"));
        ContentValues config = new ContentValues(); config.put("id", sourceId);
        // An older bundle keeps the old name and config. An equal time replaces them, and
        // `updated` only moves forward. Example: old time T, bundle time T gives a new config with
        // `updated` still T.
        config.put("name", created.compareTo(oldCreated) >= 0 ? bundle.optString("sourceName","مرکز کارشناسی") : oldName);
        config.put("updated", created.compareTo(oldCreated) > 0 ? created : oldCreated);
        config.put("config", created.compareTo(oldCreated) >= 0 ? baseSource.toString() : oldConfig);
        db.insertWithOnConflict("sources", null, config, SQLiteDatabase.CONFLICT_REPLACE);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i); String syncId = record.getString("syncId");
            // Each syncId must be hex and appear once in this bundle.
            if (!syncId.matches("[A-Fa-f0-9]{32}") || !syncIds.add(syncId))
                throw new IllegalArgumentException("شناسهٔ پرونده تکراری یا نامعتبر است.");
            MobileTrial.accept(db, syncId, MobileLicense.isActive(db));
            // With no stored row the version is 0, dirty is 0 and exported is "", so a new record
            // is never protected.
            String id = sourceId + "|" + syncId; long oldVersion = 0; int dirty = 0; String exported = "";
            try (var cur = db.rawQuery("SELECT clientVersion,dirty,exportedUtc FROM records WHERE id=?", new String[] { id })) {
                if (cur.moveToFirst()) { oldVersion = cur.getLong(0); dirty = cur.getInt(1) == 1 ? 1 : 0; exported = cur.getString(2); }
            }
            // `ack` is the highest clientVersion this device's edits have reached on the desktop,
            // taken from the single ack fields and from the `acks` list.
            long ack = 0; if (deviceId.equals(record.optString("ackDeviceId"))) ack = record.optLong("ackClientVersion", 0);
            JSONArray acks = record.optJSONArray("acks"); if (acks != null) for (int a = 0; a < acks.length(); a++) {
                JSONObject item = acks.getJSONObject(a); if (deviceId.equals(item.optString("deviceId")))
                ack = Math.max(ack, item.optLong("clientVersion", 0)); }
            // Skips records whose unsent local version is not yet acknowledged, and clean records
            // exported later than this bundle was made. Example: dirty at version 3 with ack 2 is
            // kept locally; with ack 3 it is overwritten.
            if ((dirty == 1 && ack < oldVersion) || (dirty == 0 && exported.compareTo(created) > 0))
            { protectedChanges++; continue; }
            // When the incoming record has no extension data but the local copy has version 1, the
            // local extension fields are carried into it.
            if (!record.has("extensionVersion") && new JSONObject(body(db, id)).optInt("extensionVersion") == 1)
                for (String key : new String[]{"extensionVersion","baseExtensionHash","extraFields","maketPaint"})
                    if (new JSONObject(body(db,id)).has(key)) record.put(key, new JSONObject(body(db,id)).get(key));
            // The same carry-over, applied to the version 1 checklist fields.
            if (!record.has("checklistVersion")
                    && new JSONObject(body(db, id)).optInt("checklistVersion") == 1)
                for (String key : new String[] {
                    "checklistVersion", "baseChecklistHash", "checklist" })
                    if (new JSONObject(body(db, id)).has(key))
                        record.put(key, new JSONObject(body(db, id)).get(key));
            // A bundle without photos keeps the local photo list instead, minus removals and with
            // local caption and panel edits applied. New id-0 photos are flagged
            // `acknowledgedCached`, so `changes` stops sending them.
            if (!bundle.optBoolean("photosIncluded", true)) {
                JSONObject old = new JSONObject(body(db, id));
                JSONArray oldPhotos = old.optJSONArray("photos"), kept = new JSONArray();
                var removedPhotos = photoRemovals(old); var oldEdits = old.optJSONArray("photoEdits");
                if (oldPhotos != null) for (int p = 0; p < oldPhotos.length(); p++) {
                    JSONObject photo = oldPhotos.getJSONObject(p); long photoId = photo.optLong("photoId");
                    if (!removedPhotos.contains(photoId)) {
                        if (oldEdits != null) for (int e = 0; e < oldEdits.length(); e++) {
                            JSONObject edit = oldEdits.getJSONObject(e);
                            if (photoId > 0 && photoId == edit.optLong("photoId"))
                                photo.put("caption", edit.optString("caption")).put("panelKey", edit.optString("panelKey"));
                        }
                        if (photoId == 0) photo.put("acknowledgedCached", true);
                        kept.put(photo);
                    }
                }
                // `validatePhotos` later refuses photo edits on a record marked as carrying photos
                // from a previous transfer.
                record.put("photos", kept).put("photosFromPreviousTransfer", true);
            } else record.put("photosFromPreviousTransfer", false);
            // The version never goes backward, so a later local save still compares against the
            // highest value this device knows.
            long newVersion = Math.max(oldVersion, ack);
            record.put("clientVersion", newVersion);
            // Stored clean (dirty=0) with `exportedUtc` set to the bundle time, which the
            // protection check above compares against.
            if (db.insertWithOnConflict("records", null, values(sourceId, record, newVersion, 0, created),
                    SQLiteDatabase.CONFLICT_REPLACE) == -1)
                throw new IllegalStateException("ذخیرهٔ پرونده انجام نشد.");
            updated++;
        }
        // Only clean rows are candidates, so unsent local edits survive a full snapshot even when
        // the desktop no longer lists them.
        if (complete) {
            var obsolete = new ArrayList<String>();
            try (var current = db.rawQuery("SELECT id,syncId FROM records WHERE source=? AND dirty=0",
                    new String[]{sourceId})) {
                // Ids are collected before deleting so that rows are not removed while the cursor
                // is still reading the same table.
                while (current.moveToNext()) if (!syncIds.contains(current.getString(1)) && !adoptedIds.contains(current.getString(1)))
                    obsolete.add(current.getString(0));
            }
            for (String id : obsolete) db.delete("records", "id=?", new String[] { id });
        }
        // The last argument tells `MobileOffice` whether this bundle is at least as new as the
        // stored source.
        MobileOffice.applyDesktop(db, sourceId, bundle.optJSONObject("office"), deviceId, created,
            created.compareTo(oldCreated) >= 0);
        if (ownTransaction) db.setTransactionSuccessful();
        } finally { if (ownTransaction) db.endTransaction(); }
        // The message reports the updated count, plus the protected count when some local changes
        // were kept.
        return updated + " پرونده به‌روز شد."
            + (protectedChanges > 0 ? " " + protectedChanges
                + " ویرایش محلی یا جدیدتر حفظ شد؛ تغییرات گوشی را برای همگام‌سازی ارسال کنید." :
                " مشاهده، ثبت و چاپ آفلاین در دسترس است.");
    }

    private static void validateExtensions(JSONObject record, JSONObject legacy) throws Exception {
        // Records without `extensionVersion` skip these checks entirely. Once present, the value
        // must be exactly 1.
        if (!record.has("extensionVersion")) return;
        if (record.optInt("extensionVersion") != 1) throw new IllegalArgumentException(
            "نسخهٔ اطلاعات تکمیلی این پرونده پشتیبانی نمی‌شود.");
        String baseHash = record.optString("baseExtensionHash");
        // An empty hash is allowed, but a non-empty one must be 64 lowercase hex characters.
        if (!baseHash.isEmpty() && !baseHash.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("نسخهٔ ماکت پرونده معتبر نیست؛ دوباره دریافت کنید.");
        // A record with a positive code must carry a base hash.
        if (record.optInt("code") > 0 && baseHash.isEmpty())
            throw new IllegalArgumentException("ابتدا نسخهٔ تازهٔ این پرونده را از رایانه دریافت کنید.");
        JSONObject extra = record.optJSONObject("extraFields");
        if (extra == null) throw new IllegalArgumentException("اطلاعات تکمیلی پرونده کامل نیست.");
        String code = MainActivity.normalize(text(extra, "CodeNational", 12, false));
        String time = MainActivity.normalize(text(extra, "TimeCreate", 5, false));
        // 24-hour HH:mm with two-digit hours: "09:05" and "23:59" pass, while "9:05" and "24:00"
        // throw. Empty is allowed.
        if (!time.isEmpty() && !time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))
            throw new IllegalArgumentException("ساعت را مانند ۱۴:۳۰ وارد کنید.");
        // Must be real JSON booleans; a string "true" is rejected.
        for (String key : new String[] { "BlackList", "ChkColleague" })
            if (!(extra.opt(key) instanceof Boolean))
                throw new IllegalArgumentException("وضعیت همکار یا فهرست سیاه معتبر نیست.");
        extra.put("CodeNational", code).put("TimeCreate", time);
        // The normalized extension values are copied into `legacy` under the same keys.
        for (String key : new String[] { "CodeNational", "TimeCreate", "BlackList", "ChkColleague" })
            legacy.put(key, extra.get(key));
        // The key must exist, but JSON null is allowed and skips `MobileMaketPaint.validate`.
        if (!record.has("maketPaint"))
            throw new IllegalArgumentException("وضعیت ماکت پرونده مشخص نیست.");
        if (!record.isNull("maketPaint"))
            MobileMaketPaint.validate(record.getJSONObject("maketPaint"));
    }

    private static void validateChecklist(JSONObject record, JSONObject legacy) throws Exception {
        // Applies only when `checklistVersion` is present; the value must be 1, and the same hash
        // rules as for extensions follow.
        if (!record.has("checklistVersion")) return;
        if (record.optInt("checklistVersion") != 1) throw new IllegalArgumentException(
            "نسخهٔ فهرست بررسی پرونده معتبر نیست.");
        String baseHash = record.optString("baseChecklistHash");
        if (!baseHash.isEmpty() && !baseHash.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("نسخهٔ فهرست بررسی خوانده نشد.");
        if (record.optInt("code") > 0 && baseHash.isEmpty())
            throw new IllegalArgumentException(
                "ابتدا فهرست بررسی تازه را از رایانه دریافت کنید.");
        JSONArray items = record.optJSONArray("checklist");
        // Exactly 16 items with indexes 1 to 16 each used once, so every position is filled.
        if (items == null || items.length() != 16) throw new IllegalArgumentException(
            "فهرست بررسی باید ۱۶ مورد داشته باشد.");
        var indexes = new HashSet<Integer>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i); int index = item.optInt("index");
            if (index < 1 || index > 16 || !indexes.add(index))
                throw new IllegalArgumentException("شمارهٔ مورد بررسی معتبر نیست.");
            item.put("title", text(item, "title", 500, false));
            for (String key : new String[] { "salem", "bazdid" }) {
                // A missing `salem` or `bazdid` becomes JSON null, which `item.get` below can then
                // read without throwing.
                if (!item.has(key)) item.put(key, JSONObject.NULL);
                if (!item.isNull(key)) {
                    Object value = item.get(key);
                    if (!(value instanceof Number)) throw new IllegalArgumentException(
                        "وضعیت مورد بررسی معتبر نیست.");
                    Number number = (Number)value; long state = number.longValue();
                    // Must be an integral number that fits in an int: 2.0 passes (2.0 == 2), 2.5
                    // throws, and 3000000000 is out of range.
                    if (state < Integer.MIN_VALUE || state > Integer.MAX_VALUE
                            || number.doubleValue() != state)
                        throw new IllegalArgumentException(
                            "وضعیت مورد بررسی باید عدد صحیح باشد.");
                }
            }
            // Each item fills numbered legacy keys, for example index 4 writes `Titles4`,
            // `ChkSalem4` and `ChkBazdid4`.
            legacy.put("Titles" + index, item.getString("title"))
                .put("ChkSalem" + index, item.get("salem"))
                .put("ChkBazdid" + index, item.get("bazdid"));
        }
    }

    private static HashSet<Long> photoRemovals(JSONObject record) throws Exception {
        var result = new HashSet<Long>(); JSONArray edits = record.optJSONArray("photoEdits");
        // Without `photoEditsVersion` 1 no removals count, and the set is empty.
        if (record.optInt("photoEditsVersion")!=1 || edits==null) return result;
        for (int i = 0; i < edits.length(); i++) {
            JSONObject edit = edits.getJSONObject(i); if (edit.optBoolean("remove"))
            result.add(edit.optLong("photoId"));
        }
        return result;
    }

    private static void validatePhotos(JSONObject record, JSONArray photos,
            HashSet<String> validPanels) throws Exception {
        // At most 80 photo entries in total; a separate limit of 40 applies to active photos at
        // the end.
        if (photos.length() > 80) throw new IllegalArgumentException(
            "تعداد عکس‌های پرونده بیش از حد مجاز است.");
        var serverIds = new HashSet<Long>(); int removed = 0;
        for (int i = 0; i < photos.length(); i++) {
            long id = photos.getJSONObject(i).optLong("photoId");
            // Id 0 marks a new photo and may repeat; positive ids must be unique, and negative ids
            // throw.
            if (id < 0 || (id > 0 && !serverIds.add(id)))
                throw new IllegalArgumentException("شمارهٔ عکس نامعتبر یا تکراری است.");
        }
        if (record.has("photoEditsVersion")) {
            if (record.optInt("photoEditsVersion") != 1) throw new IllegalArgumentException(
                "نسخهٔ اصلاح عکس‌ها معتبر نیست.");
            JSONArray edits = record.optJSONArray("photoEdits");
            if (edits == null || edits.length() > 40) throw new IllegalArgumentException(
                "فهرست اصلاح عکس‌ها معتبر نیست.");
            var editedIds = new HashSet<Long>();
            for (int i = 0; i < edits.length(); i++) {
                JSONObject edit = edits.getJSONObject(i);
                long id = edit.optLong("photoId"); String baseHash = edit.optString("baseHash");
                // Each edit needs a positive id used once, a 64-hex `baseHash` and a boolean
                // `remove`, and it must match a listed photo whose `editHash` equals that hash.
                if (id <= 0 || !editedIds.add(id) || !baseHash.matches("[a-f0-9]{64}")
                        || !(edit.opt("remove") instanceof Boolean))
                    throw new IllegalArgumentException("نسخه یا شمارهٔ عکس قابل اصلاح معتبر نیست.");
                JSONObject matched = null;
                for (int p = 0; p < photos.length(); p++) {
                    JSONObject candidate = photos.getJSONObject(p);
                    if (candidate.optLong("photoId") == id) { matched = candidate; break; }
                }
                if (matched == null || !baseHash.equals(matched.optString("editHash"))
                        || record.optBoolean("photosFromPreviousTransfer"))
                    throw new IllegalArgumentException(
                        "برای اصلاح این عکس، ابتدا فایل تازهٔ لپ‌تاپ را همراه عکس‌ها دریافت کنید.");
                edit.put("caption", text(edit, "caption", 500, false));
                String panel = text(edit, "panelKey", 40, false);
                // An empty panel key is allowed; otherwise it must be a part of the selected body
                // template.
                if (!panel.isEmpty() && !validPanels.contains(panel))
                    throw new IllegalArgumentException("قطعهٔ مرتبط با عکس معتبر نیست.");
                edit.put("panelKey", panel);
                if (edit.getBoolean("remove")) removed++;
            }
        }
        // Removals count against the limit. Example: 45 entries with 6 marked for removal leave 39
        // active, which passes.
        if (photos.length() - removed > 40) throw new IllegalArgumentException(
            "حداکثر ۴۰ عکس فعال برای هر پرونده مجاز است؛ یک عکس را حذف کنید یا ابتدا تغییرات را منتقل کنید.");
    }

    public static String vinKey(String value) {
        // Normalizes, then strips spaces, zero-width non-joiners, tabs and line breaks. Letter
        // case is kept, so "ab12" and "AB12" give different keys.
        return MainActivity.normalize(value).replace(" ", "")
            .replace("\u200c", "").replace("\t", "").replace("\r", "").replace("\n", "");
    }

    private static void rememberChoice(SQLiteDatabase db, String sourceId, String kind,
            String title, String template) {
        // Blank titles are skipped; the title is trimmed before it is stored.
        if (title == null || title.trim().isEmpty()) return;
        ContentValues v = new ContentValues();
        v.put("source", sourceId); v.put("kind", kind); v.put("title", title.trim());
        v.put("templateKey", template); v.put("used", Instant.now().toString());
        db.insertWithOnConflict("local_choices", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static JSONArray recentChoices(SQLiteDatabase db, String sourceId, String kind)
            throws Exception {
        JSONArray items = new JSONArray();
        // Newest 200 by the stored `used` text, ordered by string comparison.
        try (var cur = db.rawQuery("SELECT title,templateKey FROM local_choices "
                + "WHERE source=? AND kind=? ORDER BY used DESC LIMIT 200",
                new String[] { sourceId, kind })) {
            while (cur.moveToNext()) items.put(new JSONObject().put("title", cur.getString(0))
                .put("templateKey", cur.getString(1)));
        }
        return items;
    }

    public static void rebindChoices(SQLiteDatabase db, String oldSourceId, String newSourceId) {
        // Must run inside the caller's import transaction so the copy and the delete commit
        // together.
        if (!db.inTransaction()) throw new IllegalStateException(
            "Choice adoption requires the import transaction.");
        // INSERT OR IGNORE keeps the new source's rows where the title already exists, then every
        // row of the old source is deleted.
        db.execSQL("INSERT OR IGNORE INTO local_choices(source,kind,title,templateKey,used) "
            + "SELECT ?,kind,title,templateKey,used FROM local_choices WHERE source=?",
            new Object[] { newSourceId, oldSourceId });
        db.delete("local_choices", "source=?", new String[] { oldSourceId });
    }

    public static JSONArray history(SQLiteDatabase db, String serial, int offset) throws Exception {
        // An empty key returns no results, and a key longer than 50 characters throws.
        var items = new JSONArray(); String key = vinKey(serial);
        if (key.isEmpty()) return items;
        if (key.length() > 50) throw new IllegalArgumentException("شماره شاسی بسیار طولانی است.");
        // The inner join leaves out records whose source row is missing. Results come 60 per page,
        // newest date first, then highest code.
        String query = "SELECT r.id,r.code,r.date,r.car,r.customer,r.serial,r.dirty,s.name "
            + "FROM records r JOIN sources s ON s.id=r.source WHERE r.serialKey=? "
            + "ORDER BY r.date DESC,r.code DESC LIMIT 60 OFFSET ?";
        // A negative offset is treated as 0.
        try (var cur = db.rawQuery(query, new String[] { key, Integer.toString(Math.max(0, offset)) })) {
            rows(cur, items);
        }
        return items;
    }

    /**
     * One page of a source's records whose `search` column contains the normalized query, in the
     * same order and row shape as `history`. The query's LIKE wildcards are escaped so the text
     * matches literally, as in `MobileOffice.list`.
     */
    public static JSONArray records(SQLiteDatabase db, String sourceId, String query, int offset)
            throws Exception {
        var items = new JSONArray();
        String like = "%" + MainActivity.normalize(query).replace("\\", "\\\\")
            .replace("%", "\\%").replace("_", "\\_") + "%";
        String sql = "SELECT r.id,r.code,r.date,r.car,r.customer,r.serial,r.dirty,s.name "
            + "FROM records r JOIN sources s ON s.id=r.source WHERE r.source=? AND r.search LIKE ? ESCAPE '\\' "
            + "ORDER BY r.date DESC,r.code DESC LIMIT 60 OFFSET ?";
        try (var cur = db.rawQuery(sql, new String[] { sourceId, like, Integer.toString(Math.max(0, offset)) })) {
            rows(cur, items);
        }
        return items;
    }

    private static void rows(Cursor cur, JSONArray items) throws Exception {
        while (cur.moveToNext()) items.put(new JSONObject().put("id", cur.getString(0))
            .put("code", cur.getInt(1)).put("date", cur.getString(2)).put("car", cur.getString(3))
            .put("customer", cur.getString(4)).put("serial", cur.getString(5))
            .put("dirty", cur.getInt(6) == 1).put("sourceName", cur.getString(7)));
    }
}
