/*
 * Keeps per-source office records (contacts, cash entries, notes and layouts) as JSON bodies in
 * one SQLite table, checks their fields, and syncs them with a desktop side. save checks a record,
 * compares its concurrency counters and stores it as dirty. changes gathers dirty rows into a
 * size-limited outgoing batch. applyDesktop merges an incoming bundle and stores its rows clean,
 * unless a local edit that is not yet acknowledged should win. Every row key is sourceId|syncId,
 * both 32-hex ids. ensureSchema must run first, and rebind and applyDesktop need the caller to
 * already hold a transaction.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local storage and validation of office records (contacts, cash entries,
 * notes and layouts) for each connected source.
 */
public final class MobileOffice {
    /**
     * Allowed values for the kind column; kind() rejects anything else, and validateData branches
     * on these four.
     */
    private static final Set<String> KINDS =
            new HashSet<>(Arrays.asList("contact", "cash", "note", "layout"));
    /**
     * Byte cap, 4 MiB, for the sum of serialized records in one changes() batch.
     */
    private static final int MAX_BATCH = 4 * 1024 * 1024;
    /**
     * Size cap for one stored body; store checks it against UTF-8 bytes and read checks it against
     * accumulated characters.
     */
    private static final int MAX_ROW = 4 * 1024 * 1024;
    /**
     * Most records one changes() call returns; the rest are reported through totalPending and
     * hasMore.
     */
    private static final int MAX_ITEMS = 500;

    private MobileOffice() {}

    /** Creates the office records table and its indexes. */
    public static void ensureSchema(SQLiteDatabase db) {
        // The id column holds the composite sourceId|syncId key, so the same syncId can exist
        // under different sources; title, search, sortText and archived are derived copies of body
        // fields that store writes for listing and filtering.
        db.execSQL("CREATE TABLE IF NOT EXISTS office_records(" +
                "id TEXT PRIMARY KEY," +
                "source TEXT NOT NULL," +
                "syncId TEXT NOT NULL," +
                "kind TEXT NOT NULL," +
                "entityId INTEGER NOT NULL DEFAULT 0," +
                "baseRevision INTEGER NOT NULL DEFAULT 0," +
                "clientVersion INTEGER NOT NULL DEFAULT 0," +
                "dirty INTEGER NOT NULL DEFAULT 0," +
                "title TEXT NOT NULL," +
                "search TEXT NOT NULL," +
                "sortText TEXT NOT NULL," +
                "archived INTEGER NOT NULL DEFAULT 0," +
                "body TEXT NOT NULL)");
        // Serves list, which filters by source and kind and orders by sortText.
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_office_source_kind ON office_records(source,kind,sortText)");
        // Serves changes, which selects the rows of a source that have dirty=1.
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_office_dirty ON office_records(source,dirty)");
    }

    /**
     * Returns the kind unchanged when it is in KINDS, so callers can check and assign in one
     * expression; null or unknown values throw IllegalArgumentException.
     */
    private static String kind(String kind) {
        if (!KINDS.contains(kind)) throw new IllegalArgumentException("بخش انتخاب‌شده معتبر نیست.");
        return kind;
    }

    /**
     * Accepts exactly 32 lowercase hex characters; uppercase letters, dashes or null throw. Both
     * sourceId and syncId pass through here before they are joined into a row key.
     */
    private static String id(String id) {
        if (id == null || !id.matches("[a-f0-9]{32}"))
            throw new IllegalArgumentException("شناسهٔ ردیف معتبر نیست.");
        return id;
    }

    /**
     * Loads a row's JSON body by taking 128K-character slices with substr and appending them, and
     * stops when a slice comes back shorter than the step. Returns null when no row has this id.
     * For a 300,000-character body the slices start at 1, 131073 and 262145, and the last holds
     * 37,856 characters, which ends the loop. Opens its own transaction when the caller has none,
     * so all slices come from the same row state.
     */
    private static JSONObject read(SQLiteDatabase db, String id) throws Exception {
        StringBuilder body = new StringBuilder();
        int start = 1; // substr is UTF-8 character based, not byte based.
        int step = 128 * 1024;
        boolean ownTransaction = !db.inTransaction();
        if (ownTransaction) db.beginTransaction();
        try {
            while (true) {
                try (Cursor c = db.rawQuery(
                        "SELECT substr(body,?,?) FROM office_records WHERE id=?",
                        new String[]{Integer.toString(start), Integer.toString(step), id})) {
                    // A missing row on any pass, including the first, yields null.
                    if (!c.moveToFirst()) return null;
                    String piece = c.getString(0);
                    // The body column is NOT NULL, so a null slice is reported as damaged local
                    // data.
                    if (piece == null)
                        throw new IllegalStateException("اطلاعات محلی دفترچه ناقص است.");
                    body.append(piece);
                    // Stops accumulating once the text grows past MAX_ROW, so the string never
                    // grows without bound.
                    if (body.length() > MAX_ROW)
                        throw new IllegalArgumentException("حجم این ردیف بیش از حد مجاز است.");
                    // Counts code points, not chars, because substr measures characters while a
                    // surrogate pair is two Java chars; a full slice of 131072 code points means
                    // more may follow.
                    if (piece.codePointCount(0, piece.length()) < step) break;
                    start += step;
                }
            }
            // Parsing happens only after the last slice; a parse failure throws before success is
            // marked, so the own transaction ends without it.
            JSONObject value = new JSONObject(body.toString());
            if (ownTransaction) db.setTransactionSuccessful();
            return value;
        } finally {
            if (ownTransaction) db.endTransaction();
        }
    }

    /**
     * Fetches one record by source and syncId after checking both ids; an absent row throws
     * instead of returning null.
     */
    public static JSONObject get(SQLiteDatabase db, String sourceId, String syncId) throws Exception {
        JSONObject value = read(db, id(sourceId) + "|" + id(syncId));
        if (value == null) throw new IllegalArgumentException("این مورد در گوشی پیدا نشد.");
        return value;
    }

    /**
     * Returns one page of up to 60 records of a kind whose search text contains the normalized
     * query, each with its dirty flag added, plus hasMore. For cash it also returns totals over
     * every matching non-archived entry.
     */
    public static JSONObject list(SQLiteDatabase db, String sourceId, String kind,
                                  String query, int offset) throws Exception {
        // Each check throws before any query runs.
        id(sourceId); kind(kind); MobileData.source(db, sourceId);
        // Escapes the backslash first and then % and _, so the user's text matches literally under
        // ESCAPE '\'; escaping the backslash last would double the escapes just added. For
        // example, if normalize leaves 50% unchanged, the pattern becomes %50\%%.
        String like = "%" + MainActivity.normalize(query == null ? "" : query)
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        JSONArray records = new JSONArray();
        // Active rows (archived 0) come before archived ones, with the highest sortText first
        // inside each group and id as a tiebreak so paging is stable. Fetching 61 rows lets the
        // extra row reveal whether another page exists, and a negative offset is clamped to 0.
        try (Cursor c = db.rawQuery("SELECT id,dirty FROM office_records " +
                "WHERE source=? AND kind=? AND search LIKE ? ESCAPE '\\' " +
                "ORDER BY archived,sortText DESC,id LIMIT 61 OFFSET ?",
                new String[]{sourceId, kind, like, Integer.toString(Math.max(0, offset))})) {
            while (c.moveToNext()) records.put(read(db, c.getString(0)).put("dirty", c.getInt(1) == 1));
        }
        // With 61 rows the one at index 60 is dropped and hasMore is true; 60 or fewer rows means
        // this is the last page.
        boolean more = records.length() > 60;
        if (more) records.remove(60);
        JSONObject result = new JSONObject().put("ok", true)
                .put("records", records).put("hasMore", more);
        if ("cash".equals(kind)) {
            // BigDecimal keeps the two-decimal amounts exact; rial and toman are summed separately
            // and never converted.
            BigDecimal sumRial = BigDecimal.ZERO, sumToman = BigDecimal.ZERO;
            // Totals follow the active search/filter, not only its first page.
            try (Cursor c = db.rawQuery("SELECT body FROM office_records WHERE source=? AND kind='cash' " +
                    "AND archived=0 AND search LIKE ? ESCAPE '\\'", new String[]{sourceId, like})) {
                while (c.moveToNext()) {
                    JSONObject data = new JSONObject(c.getString(0)).getJSONObject("data");
                    // Expense entries (E) subtract and income adds; voided entries are left out by
                    // archived=0, because store archives them. An income of 1000.00 rial and an
                    // expense of 250.00 rial give balanceRial 750.00.
                    BigDecimal amount = new BigDecimal(data.getString("Amount"));
                    if ("E".equals(data.getString("EntryKind"))) amount = amount.negate();
                    // Any unit other than rial goes into the toman total.
                    if ("ریال".equals(data.getString("MoneyUnit"))) sumRial = sumRial.add(amount);
                    else sumToman = sumToman.add(amount);
                }
            }
            // toPlainString keeps exponent notation out of the JSON strings.
            result.put("balanceRial", sumRial.toPlainString())
                    .put("balanceToman", sumToman.toPlainString());
        }
        return result;
    }

    /**
     * Reads a text field: absent or JSON null becomes "", other non-string values throw, and the
     * trimmed result must stay within max chars and, when required, must not be empty.
     */
    private static String string(JSONObject d, String key, int max, boolean required) throws Exception {
        Object raw = d.opt(key);
        if (raw != null && raw != JSONObject.NULL && !(raw instanceof String))
            throw new IllegalArgumentException("مقدار «" + key + "» باید متن باشد.");
        String v = (raw instanceof String ? (String) raw : "").trim();
        if (v.length() > max || (required && v.isEmpty()))
            throw new IllegalArgumentException("«" + key + "» را کامل و با طول مجاز وارد کنید.");
        return v;
    }

    /**
     * An absent key means false; only real JSON booleans are accepted, so the string "true", the
     * number 1 or an explicit null throw.
     */
    private static boolean bool(JSONObject d, String key) throws Exception {
        Object raw = d.opt(key);
        if (raw == null) return false;
        if (!(raw instanceof Boolean))
            throw new IllegalArgumentException("وضعیت «" + key + "» معتبر نیست.");
        return (Boolean) raw;
    }

    /**
     * Removes spaces, hyphens, parentheses and direction marks, turns a 00 prefix into +, and then
     * requires 5 to 15 digits with an optional plus. Empty input returns "" even when required, so
     * the caller decides whether empty is allowed.
     */
    private static String phone(String value, boolean required) throws Exception {
        String v = MainActivity.normalize(value).replaceAll("[\\s\\-()\u200e\u200f]", "");
        if (v.isEmpty()) return v;
        if (v.startsWith("00")) v = "+" + v.substring(2);
        if (!v.matches("\\+?[0-9]{5,15}"))
            throw new IllegalArgumentException("شماره تماس باید ۵ تا ۱۵ رقم باشد.");
        // Iranian mobile forms are rewritten to +98: 09123456789 and 9123456789 both become
        // +989123456789, and 989123456789 gains a plus.
        if (v.matches("09[0-9]{9}")) v = "+98" + v.substring(1);
        else if (v.matches("9[0-9]{9}")) v = "+98" + v;
        else if (v.matches("989[0-9]{9}")) v = "+" + v;
        // When required, a +98 number must be a full mobile (+989 and nine digits), and any other
        // number must carry a plus and a country code not starting with 0, with 8 to 15 digits in
        // all. A short local number such as 12345 passes only when not required.
        if (required && (v.startsWith("+98")
                ? !v.matches("\\+989[0-9]{9}") : !v.matches("\\+[1-9][0-9]{7,14}")))
            throw new IllegalArgumentException("همراه را مانند 09123456789 یا با پیش‌شمارهٔ کشور وارد کنید.");
        return v;
    }

    /** Validates and normalizes the data of a record of the given kind. */
    public static JSONObject validateData(String kind, JSONObject input) throws Exception {
        // The output is rebuilt from known fields only, so unknown input keys are dropped; layouts
        // are handed to MobileLayout.
        kind(kind);
        if ("layout".equals(kind)) return MobileLayout.validateData(input);
        JSONObject out = new JSONObject();
        if ("contact".equals(kind)) {
            // Parallel arrays: each field name pairs with the max length at the same index, and
            // only index 0 (DisplayName) is required.
            String[] s = {"DisplayName", "Company", "GroupName", "Mobile", "Mobile2",
                    "Phone", "Email", "Address", "Note", "Tags"};
            int[] m = {150, 150, 80, 30, 30, 50, 150, 500, 2000, 300};
            for (int i = 0; i < s.length; i++)
                out.put(s[i], string(input, s[i], m[i], i == 0));
            // Runs after the string pass, so length limits apply to the raw text; Mobile and
            // Mobile2 use the strict rule and Phone does not.
            for (String key : new String[] {"Mobile", "Mobile2", "Phone"})
                out.put(key, phone(out.getString(key), !"Phone".equals(key)));
            // A contact needs at least one way to reach it.
            if (out.getString("Mobile").isEmpty() && out.getString("Mobile2").isEmpty()
                    && out.getString("Phone").isEmpty() && out.getString("Email").isEmpty())
                throw new IllegalArgumentException("حداقل یک شماره تماس یا ایمیل وارد کنید.");
            // The comparison uses normalized values, so 09123456789 and +989123456789 count as the
            // same number.
            if (!out.getString("Mobile").isEmpty()
                    && out.getString("Mobile").equals(out.getString("Mobile2")))
                throw new IllegalArgumentException("شماره همراه دوم با اول یکسان است.");
            String email = out.getString("Email");
            // Checks only for one @ with text on both sides that has no whitespace or angle
            // brackets.
            if (!email.isEmpty() && !email.matches("[^\\s@<>]+@[^\\s@<>]+"))
                throw new IllegalArgumentException("ایمیل را کامل وارد کنید.");
            for (String key : new String[] {"IsFavorite", "SmsOptOut", "IsShared", "IsDeleted"})
                out.put(key, bool(input, key));
        } else if ("cash".equals(kind)) {
            // A Persian date as yyyy/MM/dd with years 1200 to 1599 and two-digit month and day;
            // the calendar below checks the range of each part.
            String date = MainActivity.normalize(string(input, "EntryDate", 10, true));
            if (!date.matches("1[2-5][0-9]{2}/[0-9]{2}/[0-9]{2}"))
                throw new IllegalArgumentException("تاریخ شمسی را مانند 1405/09/15 وارد کنید.");
            String[] p = date.split("/");
            Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
            // clear drops the current time so only the given fields count; the month is zero
            // based, hence the -1. A 30th of month 12 is accepted only in a year where that month
            // has 30 days.
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1,
                    Integer.parseInt(p[2]));
            // Non-lenient: getTime() rejects dates that do not exist in the Persian calendar.
            calendar.getTime();
            out.put("EntryDate", date);
            String entryKind = string(input, "EntryKind", 1, true);
            if (!"E".equals(entryKind) && !"I".equals(entryKind))
                throw new IllegalArgumentException("هزینه یا درآمد را انتخاب کنید.");
            out.put("EntryKind", entryKind);
            // Removes ASCII and Arabic thousands separators and turns the Arabic decimal separator
            // into a dot, so 1,250٫5 becomes 1250.5; any other non-numeric text makes BigDecimal
            // throw NumberFormatException.
            String amountText = MainActivity.normalize(string(input, "Amount", 30, true))
                    .replace(",", "").replace("٬", "").replace('٫', '.');
            BigDecimal amount = new BigDecimal(amountText);
            // stripTrailingZeros lets 12.500 pass as two decimals while 12.345 fails; the upper
            // bound allows 17 integer digits and 2 decimals.
            if (amount.signum() <= 0
                    || amount.compareTo(new BigDecimal("99999999999999999.99")) > 0
                    || amount.stripTrailingZeros().scale() > 2)
                throw new IllegalArgumentException("مبلغ باید بیشتر از صفر و حداکثر دو رقم اعشار باشد.");
            // setScale(2) cannot round here, because the scale was limited above; 1250.5 is stored
            // as "1250.50".
            out.put("Amount", amount.setScale(2).toPlainString());
            // The unit must be exactly one of the two words that list's totals also compare
            // against.
            String unit = string(input, "MoneyUnit", 12, true);
            if (!"ریال".equals(unit) && !"تومان".equals(unit))
                throw new IllegalArgumentException("واحد ریال یا تومان را انتخاب کنید.");
            out.put("MoneyUnit", unit);
            // Only Category (index 0) is required.
            String[] s = {"Category", "Counterparty", "Description",
                    "PaymentMethod", "ReferenceNumber", "VoidReason"};
            int[] m = {80, 120, 1000, 40, 80, 300};
            for (int i = 0; i < s.length; i++)
                out.put(s[i], string(input, s[i], m[i], i == 0));
            // A voided entry must carry a reason; store then marks it archived, and save refuses
            // further edits to it.
            boolean voided = bool(input, "IsVoided");
            if (voided && out.getString("VoidReason").isEmpty())
                throw new IllegalArgumentException("دلیل باطل کردن این مبلغ را بنویسید.");
            out.put("IsVoided", voided);
        } else {
            // Note fields; Title (index 0) is the only required one.
            String[] s = {"Title", "Body", "Category", "Tags", "DueAtUtc", "CustomerName"};
            int[] m = {200, 4000, 80, 400, 40, 120};
            for (int i = 0; i < s.length; i++)
                out.put(s[i], string(input, s[i], m[i], i == 0));
            // Priority must be a JSON number; a string such as "1" is rejected.
            Object priority = input.opt("Priority");
            if (!(priority instanceof Number))
                throw new IllegalArgumentException("اولویت یادداشت را انتخاب کنید.");
            Number number = (Number) priority;
            int value = number.intValue();
            // Accepts 0, 1 or 2 and rejects fractions such as 1.5 by comparing the double with its
            // int truncation.
            if (value < 0 || value > 2 || number.doubleValue() != value)
                throw new IllegalArgumentException("اولویت معتبر نیست.");
            out.put("Priority", value);
            String due = out.getString("DueAtUtc");
            if (!due.isEmpty()) {
                // Needs an ISO-8601 instant ending in Z, or DateTimeParseException is thrown; the
                // bounds limit it to the years 1753 through 9999.
                Instant parsed = Instant.parse(due);
                if (parsed.isBefore(Instant.parse("1753-01-01T00:00:00Z"))
                        || parsed.isAfter(Instant.parse("9999-12-31T23:59:59Z")))
                    throw new IllegalArgumentException("زمان پیگیری معتبر نیست.");
                // Store the parsed instant in its canonical ISO-8601 form.
                out.put("DueAtUtc", parsed.toString());
            }
            for (String key : new String[] {"IsShared", "IsCompleted", "IsDeleted"})
                out.put(key, bool(input, key));
        }
        return out;
    }

    /**
     * Creates or updates one record inside one transaction. An empty syncId is replaced by
     * MobileData.guid() and then checked like a supplied one. A new record must carry zero
     * counters and no baseHash, and an existing one must echo the stored clientVersion and
     * baseRevision. Each save raises clientVersion by one and marks the row dirty for changes().
     */
    public static JSONObject save(SQLiteDatabase db, String sourceId,
                                  JSONObject request) throws Exception {
        id(sourceId);
        JSONObject source = MobileData.source(db, sourceId);
        // Sources marked verificationOnly reject every write.
        if (source.optBoolean("verificationOnly"))
            throw new IllegalArgumentException("این فایل فقط برای بررسی اصالت برگه است. برای ثبت اطلاعات، مرکز خود را انتخاب کنید.");
        String kind = kind(request.optString("kind"));
        // When the source config lists allowed kinds, this kind must be among them; without the
        // list every kind is allowed.
        JSONArray allowed = source.optJSONArray("officeAllowed");
        if (allowed != null) {
            boolean ok = false;
            for (int i = 0; i < allowed.length(); i++) ok |= kind.equals(allowed.getString(i));
            if (!ok) throw new IllegalArgumentException("دسترسی این بخش برای این مرکز فعال نیست.");
        }
        String syncId = request.optString("syncId", "");
        if (syncId.isEmpty()) syncId = MobileData.guid();
        id(syncId);
        // Data is checked before the transaction opens, so bad input never starts one.
        JSONObject data = validateData(kind, request.getJSONObject("data"));
        JSONObject record = null;
        db.beginTransaction();
        try {
            // The read and the write share the transaction, so the version checks and the store
            // see the same row.
            record = read(db, sourceId + "|" + syncId);
            if (record == null) {
                // A nonzero counter or a baseHash means the client believes the record exists, but
                // it is not stored locally.
                if (request.optLong("entityId", 0) != 0
                        || request.optLong("baseRevision", 0) != 0
                        || request.optLong("clientVersion", 0) != 0
                        || !request.optString("baseHash", "").isEmpty())
                    throw new IllegalArgumentException("این مورد جدید نیست؛ فهرست را دوباره باز کنید.");
                // New records start at clientVersion 1, with entityId and baseRevision 0.
                record = new JSONObject().put("syncId", syncId).put("kind", kind)
                        .put("entityId", 0).put("baseRevision", 0).put("baseHash", "")
                        .put("clientVersion", 1);
            } else {
                // If a save or a desktop apply changed clientVersion or baseRevision since the
                // form loaded, the request is stale; a counter missing from the request reads as
                // 0.
                if (!kind.equals(record.getString("kind"))
                        || request.optLong("clientVersion") != record.getLong("clientVersion")
                        || request.optLong("baseRevision") != record.getLong("baseRevision"))
                    throw new IllegalStateException("این مورد پس از باز شدن فرم تغییر کرده است؛ فهرست را تازه و دوباره باز کنید.");
                if (record.optBoolean("readOnly"))
                    throw new IllegalArgumentException("این مورد متعلق به کاربر دیگری است و فقط قابل مشاهده است.");
                if ("cash".equals(kind) && record.getJSONObject("data").optBoolean("IsVoided"))
                    throw new IllegalArgumentException("مبلغ باطل‌شده قابل تغییر نیست؛ یک ثبت تازه ایجاد کنید.");
                long version = record.getLong("clientVersion");
                // Throws at 9007199254740990, so the largest version a save can store is
                // 9007199254740990.
                if (version >= 9007199254740990L)
                    throw new IllegalStateException("نسخهٔ تغییرات بیش از محدوده است.");
                record.put("clientVersion", version + 1);
            }
            // Replaces data wholesale and stamps the edit time; entityId, baseHash and readOnly
            // carry over from the stored record.
            record.put("data", data).put("mobileEditedUtc", Instant.now().toString());
            store(db, sourceId, record, true);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // The returned record carries the new clientVersion that the client must send with its
        // next save.
        return new JSONObject().put("ok", true).put("record", record);
    }

    /**
     * Writes a whole record as one row, replacing any row with the same key, and derives the
     * listing columns from its data. dirty is true for local edits from save and false for desktop
     * copies from applyDesktop.
     */
    private static void store(SQLiteDatabase db, String sourceId, JSONObject record,
                              boolean dirty) throws Exception {
        String kind = kind(record.getString("kind")); id(record.getString("syncId"));
        JSONObject data = record.getJSONObject("data");
        String body = record.toString();
        // Measured in UTF-8 bytes of the full record, not only its data.
        if (body.getBytes(StandardCharsets.UTF_8).length > MAX_ROW)
            throw new IllegalArgumentException("حجم این ردیف بیش از حد مجاز است.");
        String title = "contact".equals(kind) ? data.optString("DisplayName")
                : "cash".equals(kind) ? data.optString("Category")
                : "layout".equals(kind) ? data.optString("LayoutName")
                : data.optString("Title");
        // Contacts sort by name, cash entries by their zero-padded yyyy/MM/dd date (string order
        // matches date order), and notes and layouts by DueAtUtc or "".
        String sort = "contact".equals(kind) ? title
                : "cash".equals(kind) ? data.optString("EntryDate")
                : data.optString("DueAtUtc", "");
        // Deleted, voided or archived rows get archived=1, which puts them last in list and keeps
        // them out of the cash totals.
        int archived = data.optBoolean("IsDeleted") || data.optBoolean("IsVoided")
                || data.optBoolean("IsArchived") ? 1 : 0;
        ContentValues v = new ContentValues();
        v.put("id", sourceId + "|" + record.getString("syncId"));
        v.put("source", sourceId); v.put("syncId", record.getString("syncId"));
        v.put("kind", kind); v.put("entityId", record.optLong("entityId"));
        v.put("baseRevision", record.optLong("baseRevision"));
        v.put("clientVersion", record.optLong("clientVersion"));
        v.put("dirty", dirty ? 1 : 0); v.put("title", title);
        // search holds the normalized JSON text of the whole data object, so both values and key
        // names can match a query; layouts are searched by name only.
        v.put("search", MainActivity.normalize("layout".equals(kind)
                ? data.optString("LayoutName") : data.toString()));
        v.put("sortText", sort); v.put("archived", archived); v.put("body", body);
        // CONFLICT_REPLACE makes this an upsert on the primary key.
        db.insertWithOnConflict("office_records", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Collects a source's dirty records, ordered by kind and syncId, into a batch of at most 500
     * records and 4 MiB of serialized JSON.
     */
    public static JSONObject changes(SQLiteDatabase db, String sourceId) throws Exception {
        JSONArray out = new JSONArray();
        long total = 0;
        int used = 0;
        boolean backgroundLayout = false;
        try (Cursor c = db.rawQuery("SELECT id FROM office_records WHERE source=? AND dirty=1 " +
                "ORDER BY kind,syncId", new String[]{id(sourceId)})) {
            while (c.moveToNext()) {
                total++;
                JSONObject record = read(db, c.getString(0));
                int bytes = record.toString().getBytes(StandardCharsets.UTF_8).length;
                // Records that do not fit are skipped but still counted, so totalPending covers
                // every dirty row and hasMore is true when any were left out. Because this is
                // continue rather than break, a smaller record later in the order can still fit
                // after a large one was left out.
                if (out.length() >= MAX_ITEMS || used + bytes > MAX_BATCH) continue;
                out.put(record); used += bytes;
                // A batch holding a layout with a background operation is sent as version 2.
                backgroundLayout |= "layout".equals(record.optString("kind"))
                        && !record.getJSONObject("data")
                                .optString("BackgroundOperation", "").isEmpty();
            }
        }
        return new JSONObject().put("version", backgroundLayout ? 2 : 1).put("records", out)
                .put("totalPending", total).put("hasMore", total > out.length());
    }

    /** Keeps existing local edits while changing only the connected center. */
    public static void rebind(SQLiteDatabase db, String oldSource, String newSource)
            throws Exception {
        // Moves every record of oldSource to newSource while keeping dirty flags and counters; it
        // needs the caller's transaction so that the clash check and the update commit together.
        if (!db.inTransaction())
            throw new IllegalStateException("انتقال مرکز باید یکپارچه انجام شود.");
        // Moving a source onto itself does nothing.
        id(oldSource); id(newSource); if (oldSource.equals(newSource)) return;
        // Aborts before any change if a syncId already exists under newSource, because the
        // rewritten id would collide with that row.
        try (Cursor c = db.rawQuery(
                "SELECT syncId FROM office_records WHERE source=?", new String[]{oldSource})) {
            while (c.moveToNext()) if (read(db, newSource + "|" + c.getString(0)) != null)
                throw new IllegalStateException("دفترچهٔ دو مرکز شناسهٔ مشترک دارد؛ انتقال مرکز انجام نشد.");
        }
        // The id is rebuilt in SQL as newSource|syncId, the same form store writes.
        db.execSQL("UPDATE office_records SET source=?,id=?||'|'||syncId WHERE source=?",
                new Object[]{newSource, newSource, oldSource});
    }

    public static void applyDesktop(SQLiteDatabase db, String sourceId, JSONObject bundle,
                                    String deviceId) throws Exception {
        // Passes no export time and leaves allowed kinds untouched, so local readOnly flags are
        // kept.
        applyDesktop(db, sourceId, bundle, deviceId, "", false);
    }

    /**
     * Merges a version 1 desktop bundle into the local table and stores its rows clean. Each
     * record needs a unique 32-hex syncId, a positive entityId and baseRevision, a 64-hex baseHash
     * and valid data, or the call throws. An error thrown partway leaves the rollback to the
     * caller's transaction. With applyAllowed, the bundle's allowed kinds replace the source
     * config.
     */
    public static void applyDesktop(SQLiteDatabase db, String sourceId, JSONObject bundle,
                                    String deviceId, String exportedUtc, boolean applyAllowed)
            throws Exception {
        // A null bundle is ignored before the transaction check.
        if (bundle == null) return;
        if (!db.inTransaction())
            throw new IllegalStateException("دریافت دفترچه باید یکپارچه انجام شود.");
        id(sourceId); id(deviceId);
        if (bundle.optInt("version") != 1)
            throw new IllegalArgumentException("نسخهٔ دفترچهٔ ارسالی سازگار نیست.");
        JSONArray records = bundle.optJSONArray("records");
        if (records == null || records.length() > 100000)
            throw new IllegalArgumentException("فهرست دفترچه معتبر نیست.");
        Set<String> incomingSync = new HashSet<>();
        for (int i = 0; i < records.length(); i++) {
            // Copies the record through its string form, so the puts below leave the bundle
            // unchanged.
            JSONObject r = new JSONObject(records.getJSONObject(i).toString());
            String syncId = id(r.getString("syncId"));
            if (!incomingSync.add(syncId))
                throw new IllegalArgumentException("شناسهٔ دفترچه در فایل تکراری است.");
            kind(r.getString("kind"));
            if (r.optLong("entityId") <= 0 || r.optLong("baseRevision") <= 0
                    || !r.optString("baseHash").matches("[a-f0-9]{64}"))
                throw new IllegalArgumentException("نسخهٔ دفترچهٔ دریافتی معتبر نیست.");
            // The checked, normalized data is what gets stored.
            r.put("data", validateData(r.getString("kind"), r.getJSONObject("data")));
            // ack is the highest clientVersion the desktop confirms from this device; acks from
            // other devices are ignored.
            long ack = 0;
            JSONArray acks = r.optJSONArray("acks");
            if (acks != null) for (int j = 0; j < acks.length(); j++) {
                JSONObject a = acks.getJSONObject(j);
                if (deviceId.equals(a.optString("deviceId")))
                    ack = Math.max(ack, a.optLong("clientVersion"));
            }
            JSONObject local = read(db, sourceId + "|" + syncId);
            // dirty is read separately because read returns only the body.
            boolean dirty = false;
            try (Cursor c = db.rawQuery("SELECT dirty FROM office_records WHERE id=?",
                    new String[]{sourceId + "|" + syncId})) {
                if (c.moveToFirst()) dirty = c.getInt(0) == 1;
            }
            if (local != null) {
                if (!local.getString("kind").equals(r.getString("kind")))
                    throw new IllegalArgumentException("نوع یک شناسهٔ دفترچه تغییر کرده است.");
                // An older desktop revision never overwrites a newer local one.
                if (r.getLong("baseRevision") < local.optLong("baseRevision")) continue;
                // Local edits the desktop has not acknowledged win. With local clientVersion 3 and
                // ack 2 the row is kept and still sent by changes(); with ack 3 the desktop copy
                // replaces it and the row becomes clean.
                if (dirty && ack < local.optLong("clientVersion")) continue;
                // Skip a same-revision snapshot exported earlier than the one already stored.
                if (!exportedUtc.isEmpty() && r.getLong("baseRevision")
                        == local.optLong("baseRevision")
                        && local.optString("desktopExportedUtc").compareTo(exportedUtc) > 0)
                    continue;
                // Without applyAllowed, readOnly stays as stored locally and is not taken from the
                // bundle.
                if (!applyAllowed) r.put("readOnly", local.optBoolean("readOnly"));
                // clientVersion never decreases here, so the counter check in save still matches
                // for a form opened earlier.
                r.put("clientVersion", Math.max(ack, local.optLong("clientVersion")));
            } else r.put("clientVersion", ack);
            // Stored so that a later bundle with the same revision but an earlier export time is
            // skipped.
            r.put("desktopExportedUtc", exportedUtc);
            store(db, sourceId, r, false);
        }
        // Every kind is checked before the list is written back into the config column of this
        // source's row in sources.
        JSONArray allowed = bundle.optJSONArray("allowed");
        if (applyAllowed && allowed != null) {
            for (int i = 0; i < allowed.length(); i++) kind(allowed.getString(i));
            JSONObject s = MobileData.source(db, sourceId);
            s.put("officeAllowed", allowed);
            ContentValues v = new ContentValues(); v.put("config", s.toString());
            db.update("sources", v, "id=?", new String[]{sourceId});
        }
    }
}
