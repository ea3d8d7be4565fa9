/*
 * Builds, checks and restores an encrypted, signed snapshot of the app's local SQLite tables, tied
 * to one device id and installation id. create reads every listed table inside one transaction,
 * counting the JSON size as it goes, validates the result, serializes it under a byte cap,
 * encrypts it with the password and signs the envelope. prepare runs those steps in reverse: it
 * checks the signature, decrypts, strictly parses and validates, then plans against the current
 * database and returns a Prepared preview. restore takes that Prepared, plans again in its own
 * transaction, and inserts only rows whose keys are absent, so no existing row is ever replaced.
 */
package ir.melnorex.colorcar.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileBackup {
    private static final String FORMAT = "melnorex.colorcar.backup";
    private static final String ENCRYPTED = "melnorex.colorcar.backup.encrypted";
    /**
     * Per-table row cap, checked both while reading and while validating an incoming snapshot.
     */
    private static final int MAX_ROWS = 200_000;
    /**
     * Caps the serialized plaintext snapshot; MAX_PACKET_BYTES caps the outer signed file and its
     * envelope string.
     */
    public static final int MAX_PLAIN_BYTES = 40 * 1024 * 1024;
    public static final int MAX_PACKET_BYTES = 64 * 1024 * 1024;
    /**
     * Each entry gives the table name, its column list, the columns stored as integers, the key
     * columns and the one large text column read in chunks. validate and restore walk this array
     * in order, so sources comes first and its ids are collected before records, office_records,
     * local_choices and source_bindings refer to them.
     */
    private static final Table[] TABLES = new Table[]{
            new Table("sources", "id,name,updated,config", "", "id", "config"),
            new Table("records", "id,source,code,date,car,customer,serial,serialKey,search,body,syncId,dirty,clientVersion,baseRevision,exportedUtc", "code,dirty,clientVersion,baseRevision", "id", "body"),
            new Table("office_records", "id,source,syncId,kind,entityId,baseRevision,clientVersion,dirty,title,search,sortText,archived,body", "entityId,baseRevision,clientVersion,dirty,archived", "id", "body"),
            new Table("local_choices", "source,kind,title,templateKey,used", "", "source,kind,title", ""),
            new Table("source_bindings", "origin,device,target", "", "origin,device", "")
    };
    /**
     * Trial rows are kept apart from TABLES: validate checks them separately and restore hands
     * them to MobileTrial.accept rather than inserting them.
     */
    private static final Table TRIAL = new Table("mobile_trial_records", "syncId,acceptedUtc", "", "syncId", "");

    private MobileBackup() {
    }

    /**
     * Identity and password are checked before any database work. The callers' ids are written
     * into the snapshot, so validate and prepare later accept the file only on the same
     * installation.
     */
    public static byte[] create(SQLiteDatabase db, String deviceId, String installationId, char[] password) throws Exception {
        identity(deviceId, installationId);
        password(password);
        JSONObject root = new JSONObject();
        JSONObject tables = new JSONObject();
        // Empty arrays are put in first so the starting budget charge below already covers every
        // table name, its quotes and its brackets.
        for (Table table : TABLES) tables.put(table.name, new JSONArray());
        tables.put(TRIAL.name, new JSONArray());
        root.put("format", FORMAT).put("version", 1).put("createdUtc", Instant.now().toString())
                .put("deviceId", deviceId).put("phone", installationId).put("tables", tables);
        Budget budget = new Budget(MAX_PLAIN_BYTES);
        // The budget starts from the size of the empty skeleton; readTable then adds each row's
        // estimated serialized bytes and throws tooLarge once the 40 MiB total would be passed.
        budget.add(root.toString().getBytes(StandardCharsets.UTF_8).length);
        // A transaction is begun only when the caller has none open, so every table is read from
        // one consistent state. Commit and end happen only when this method began the transaction.
        boolean owns = !db.inTransaction();
        if (owns) db.beginTransaction();
        try {
            for (Table table : TABLES) tables.put(table.name, readTable(db, table, budget));
            tables.put(TRIAL.name, readTable(db, TRIAL, budget));
            // The freshly built snapshot goes through the same validate that prepare uses, so a
            // backup that restore would reject is never written.
            validate(root, deviceId, installationId);
            if (owns) db.setTransactionSuccessful();
        } finally {
            if (owns) db.endTransaction();
        }
        // bytes re-serializes with its own writer under the same cap; the budget estimate above
        // only stops the read early.
        byte[] plain = bytes(root, MAX_PLAIN_BYTES);
        byte[] envelope = null;
        try {
            // The plaintext is encrypted first and the signature covers the encrypted envelope
            // bytes, so prepare can verify before decrypting anything.
            envelope = TransferCrypto.encrypt(plain, password);
            String signature = Base64.getEncoder().encodeToString(MobileLicense.signBackup(envelope));
            return bytes(new JSONObject().put("format", ENCRYPTED).put("version", 1)
                    .put("envelope", new String(envelope, StandardCharsets.UTF_8)).put("signature", signature), MAX_PACKET_BYTES);
        } finally {
            // The plaintext and envelope byte arrays are zeroed on every exit path, including when
            // encryption or signing throws.
            Arrays.fill(plain, (byte) 0);
            if (envelope != null) Arrays.fill(envelope, (byte) 0);
        }
    }

    public static Prepared prepare(SQLiteDatabase db, byte[] packet, char[] password, String deviceId, String installationId) throws Exception {
        identity(deviceId, installationId);
        password(password);
        // The raw size check runs before any parsing, so an oversized or empty file fails at once
        // with the capacity message.
        if (packet == null || packet.length == 0 || packet.length > MAX_PACKET_BYTES) throw tooLarge();
        JSONObject outer = parse(packet, MAX_PACKET_BYTES);
        // keys requires exactly these names, so both missing and extra fields reject the file.
        keys(outer, "format", "version", "envelope", "signature");
        if (!ENCRYPTED.equals(outer.optString("format")) || integer(outer, "version") != 1)
            throw invalid("این فایل، پشتیبان رمزدار همین برنامه نیست.");
        // The envelope is carried as a JSON string; its UTF-8 bytes are exactly what signBackup
        // covered in create.
        byte[] envelope = string(outer, "envelope", MAX_PACKET_BYTES, false).getBytes(StandardCharsets.UTF_8);
        try {
            // Signature bytes are capped at 256. Any failure from verifyBackup is turned into one
            // invalid-backup message, and nothing is decrypted.
            MobileLicense.verifyBackup(envelope, base64(outer, "signature", 256));
        } catch (Exception ex) {
            throw invalid("این پشتیبان تغییر کرده یا به نصب فعلی این گوشی تعلق ندارد؛ اطلاعات بازیابی نشد.");
        }
        // The verified envelope is itself JSON holding the cipher parameters. It is zeroed right
        // after parsing, before decryption starts.
        JSONObject inner = parse(envelope, MAX_PACKET_BYTES);
        Arrays.fill(envelope, (byte) 0);
        keys(inner, "format", "version", "iterations", "salt", "iv", "data", "tag");
        // The inner format, version and an iteration count of exactly 150000 must match, so
        // envelopes made with other parameters are refused.
        if (!"melnorex.colorcar.mobile.encrypted".equals(inner.optString("format")) || integer(inner, "version") != 1
                || integer(inner, "iterations") != 150_000) throw invalid("نسخهٔ رمزگذاری پشتیبان معتبر نیست.");
        // Each base64 field has its own decoded-size cap: data 48 MiB, salt and iv 16 bytes, tag
        // 32 bytes.
        byte[] data = base64(inner, "data", 48 * 1024 * 1024);
        byte[] plain = null;
        try {
            plain = TransferCrypto.decrypt(password, base64(inner, "salt", 16), base64(inner, "iv", 16), data, base64(inner, "tag", 32));
            JSONObject snapshot = parse(plain, MAX_PLAIN_BYTES);
            // The decrypted snapshot is checked against the caller's identity as well as for
            // structure, so a backup from another installation fails here even when the password
            // is right.
            validate(snapshot, deviceId, installationId);
            boolean owns = !db.inTransaction();
            if (owns) db.beginTransaction();
            try {
                // plan throws if any row differs from the stored one or the trial allowance would
                // be exceeded, so prepare fails early and restore never sees that file.
                Plan plan = plan(db, snapshot);
                if (owns) db.setTransactionSuccessful();
                // The returned Prepared holds the parsed snapshot, so restore does not decrypt
                // again. The preview is a summary of counts and the plan's results.
                return new Prepared(snapshot, summary(snapshot, plan));
            } finally {
                if (owns) db.endTransaction();
            }
        } finally {
            // The ciphertext and decrypted buffers are zeroed whether decryption, parsing,
            // validation or planning succeeds or throws.
            Arrays.fill(data, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    public static JSONObject restore(SQLiteDatabase db, Prepared prepared, String deviceId, String installationId) throws Exception {
        if (prepared == null) throw invalid("ابتدا فایل پشتیبان را بررسی کنید.");
        identity(deviceId, installationId);
        // The snapshot is validated again because restore accepts any Prepared, and the ids passed
        // now may differ from those used in prepare.
        validate(prepared.snapshot, deviceId, installationId);
        // Restore must own its transaction so that planning, all inserts and the trial updates
        // commit or roll back as one unit. Joining a caller's transaction would let an outer
        // rollback or commit split them.
        if (db.inTransaction()) throw new IllegalStateException("بازیابی باید در تراکنش مستقل انجام شود.");
        db.beginTransaction();
        try {
            // Planning is redone inside this transaction, because rows may have changed since
            // prepare. A new conflict aborts before any insert.
            Plan plan = plan(db, prepared.snapshot);
            JSONObject tables = prepared.snapshot.getJSONObject("tables");
            int inserted = 0;
            for (Table table : TABLES) {
                JSONArray rows = tables.getJSONArray(table.name);
                Set<String> missing = plan.missing.get(table.name);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // Only keys the plan marked as absent are inserted. Rows that match stored
                    // data are skipped, and rows that differ have already made plan throw.
                    if (!missing.contains(table.key(row))) continue;
                    ContentValues values = new ContentValues();
                    for (String column : table.columns) {
                        Object value = row.get(column);
                        // Values are typed from the table's numeric set: integer columns are
                        // stored as long and all others as String. The casts hold because validate
                        // has already checked each type.
                        if (value == JSONObject.NULL) values.putNull(column);
                        else if (table.numeric.contains(column)) values.put(column, ((Number) value).longValue());
                        else values.put(column, (String) value);
                    }
                    if (db.insertOrThrow(table.name, null, values) == -1)
                        throw new IllegalStateException("ثبت یکی از ردیف‌های پشتیبان انجام نشد.");
                    inserted++;
                }
            }
            // The licence state is read once, after the table inserts, and passed to every trial
            // acceptance.
            boolean active = MobileLicense.isActive(db);
            JSONArray trials = tables.getJSONArray(TRIAL.name);
            for (int i = 0; i < trials.length(); i++)
                MobileTrial.accept(db, trials.getJSONObject(i).getString("syncId"), active);
            db.setTransactionSuccessful();
            // The result reuses the preview summary and adds the inserted count and the trial
            // usage after the restore.
            return summary(prepared.snapshot, plan).put("ok", true).put("restoredRows", inserted)
                    .put("trialUsed", MobileTrial.used(db))
                    .put("message", "موارد موجود حفظ و اطلاعات گمشده بازیابی شد. مجوز و شناسهٔ همین گوشی تغییر نکرد.");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Holds one table's layout, parsed from the comma-separated strings in TABLES. large is the
     * empty string when a table has no chunked column, so it matches no column name.
     */
    private static final class Table {
        final String name, large;
        final String[] columns, keyColumns;
        final Set<String> numeric;

        Table(String name, String columns, String numeric, String key, String large) {
            this.name = name;
            this.columns = columns.split(",");
            // The empty check is needed because "".split(",") returns one empty string, which
            // would otherwise add "" as a numeric column name.
            this.numeric = new HashSet<>(Arrays.asList(numeric.isEmpty() ? new String[0] : numeric.split(",")));
            this.keyColumns = key.split(",");
            this.large = large;
        }

        /**
         * Builds a composite key by writing each key value prefixed by its length, so different
         * splits cannot collide. For example ("ab","c") gives "2:ab1:c" while ("a","bc") gives
         * "1:a2:bc". Used for duplicate checks and for the plan's missing sets.
         */
        String key(JSONObject row) throws Exception {
            StringBuilder out = new StringBuilder();
            for (String column : keyColumns) {
                String value = row.getString(column);
                out.append(value.length()).append(':').append(value);
            }
            return out.toString();
        }
    }

    /**
     * Tracks how many serialized bytes remain under the plaintext cap while tables are read. Each
     * add subtracts its amount and throws tooLarge on a negative amount or an overrun.
     */
    private static final class Budget {
        private int remaining;

        Budget(int limit) {
            this.remaining = limit;
        }

        void add(int bytes) {
            if (bytes < 0 || bytes > remaining) throw tooLarge();
            remaining -= bytes;
        }

        /**
         * Charges two bytes for the surrounding quotes plus the escaped body of the string.
         */
        void string(String value) {
            add(2);
            escaped(value);
        }

        void escaped(String value) {
            long bytes = 0;
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch == '"' || ch == '\\' || ch == '\b' || ch == '\f' || ch == '\n' || ch == '\r' || ch == '\t') bytes += 2;
                else if (ch < 0x20) bytes += 6;
                else if (ch < 0x80) bytes++;
                else if (ch < 0x800) bytes += 2;
                else if (Character.isHighSurrogate(ch)) {
                    // A high surrogate must be followed by a low one, and that pair counts as four
                    // bytes. A lone surrogate of either kind is rejected instead of being silently
                    // replaced when it is encoded.
                    if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i)))
                        throw invalid("نویسهٔ ناقص در اطلاعات محلی وجود دارد؛ پشتیبان ناقص ساخته نشد.");
                    bytes += 4;
                } else if (Character.isLowSurrogate(ch))
                    throw invalid("نویسهٔ ناقص در اطلاعات محلی وجود دارد؛ پشتیبان ناقص ساخته نشد.");
                else bytes += 3;
                if (bytes > remaining) throw tooLarge();
            }
            add((int) bytes);
        }
    }

    /**
     * Reads all rows in key order. Each row and cell is charged to the budget before it is added,
     * and tooLarge is thrown past MAX_ROWS rows.
     */
    private static JSONArray readTable(SQLiteDatabase db, Table table, Budget budget) throws Exception {
        JSONArray rows = new JSONArray();
        StringBuilder sql = select(table).append(" FROM ").append(table.name)
                .append(" ORDER BY ").append(String.join(",", table.keyColumns));
        try (Cursor cursor = db.rawQuery(sql.toString(), null)) {
            while (cursor.moveToNext()) {
                if (rows.length() >= MAX_ROWS) throw tooLarge();
                JSONObject row = new JSONObject();
                // The first row costs "{}" and each later row also costs its separating comma.
                // Each cell below likewise costs a colon, plus a comma after the first.
                budget.add(rows.length() == 0 ? 2 : 3);
                for (int i = 0; i < table.columns.length; i++) {
                    String column = table.columns[i];
                    budget.add(i == 0 ? 1 : 2);
                    budget.string(column);
                    Object value;
                    // The large column is selected as '' by select, so its real text is read in
                    // chunks by the row's id. Column 0 is id for every table that has a large
                    // column.
                    if (column.equals(table.large)) {
                        budget.add(2);
                        value = readLargeText(db, table.name, column, cursor.getString(0), budget);
                    } else {
                        value = cursor.getString(i);
                        // A null cell costs the four bytes of "null".
                        if (value == null) budget.add(4);
                        else if (table.numeric.contains(column))
                            budget.add(Long.toString(Long.parseLong((String) value)).length());
                        else budget.string((String) value);
                    }
                    row.put(column, value == null ? JSONObject.NULL : table.numeric.contains(column) ? Long.valueOf((String) value) : value);
                }
                rows.put(row);
            }
        }
        return rows;
    }

    /**
     * Builds the SELECT column list in table order, with a literal '' in place of the large
     * column. Cursor indexes therefore match positions in table.columns.
     */
    private static StringBuilder select(Table table) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < table.columns.length; i++) {
            if (i > 0) sql.append(',');
            sql.append(table.columns[i].equals(table.large) ? "''" : table.columns[i]);
        }
        return sql;
    }

    static String readLargeText(SQLiteDatabase db, String table, String column, String id) throws Exception {
        return readLargeText(db, table, column, id, new Budget(MAX_PLAIN_BYTES));
    }

    /**
     * Reads one large text value in substr chunks of 128K characters. Only sources.config and the
     * body of records and office_records are allowed, because the table and column names are
     * concatenated into the SQL.
     */
    private static String readLargeText(SQLiteDatabase db, String table, String column, String id, Budget budget) throws Exception {
        if (!("sources".equals(table) && "config".equals(column)) && !(("records".equals(table) || "office_records".equals(table)) && "body".equals(column)))
            throw new IllegalArgumentException("Invalid backup text table");
        StringBuilder out = new StringBuilder();
        int offset = 1, chunk = 128 * 1024;
        while (true) {
            String part;
            try (Cursor cursor = db.rawQuery("SELECT substr(" + column + ",?,?) FROM " + table + " WHERE id=?",
                    new String[]{Integer.toString(offset), Integer.toString(chunk), id})) {
                // No row for the id means the row went away during the read, which is reported as
                // an error and not treated as an empty value.
                if (!cursor.moveToFirst()) throw invalid("اطلاعات محلی هنگام خواندن در دسترس نبود.");
                part = cursor.getString(0);
            }
            // A NULL column gives a null first chunk, and the method returns null. Later chunks
            // past the end come back as an empty string, not null.
            if (part == null) return null;
            budget.escaped(part);
            out.append(part);
            // SQLite substr counts characters, so the chunk is measured in code points rather than
            // UTF-16 units. A chunk shorter than 128K, including an empty one, marks the end of
            // the text.
            if (part.codePointCount(0, part.length()) < chunk) return out.toString();
            offset += chunk;
        }
    }

    /**
     * Checks the whole snapshot shape and its cross-references. Every table, column and key set
     * must match exactly, and every id must be a 32-digit hex value before it is used.
     */
    private static void validate(JSONObject root, String deviceId, String installationId) throws Exception {
        keys(root, "format", "version", "createdUtc", "deviceId", "phone", "tables");
        if (!FORMAT.equals(root.optString("format")) || integer(root, "version") != 1)
            throw invalid("نسخهٔ پشتیبان پشتیبانی نمی‌شود.");
        utc(string(root, "createdUtc", 40, false));
        // Both ids must equal the current installation's, so a snapshot only ever restores onto
        // the phone and installation that made it.
        if (!deviceId.equals(string(root, "deviceId", 32, false)) || !installationId.equals(string(root, "phone", 64, false)))
            throw invalid("این پشتیبان متعلق به نصب فعلی این گوشی نیست. برای انتقال به دستگاه دیگر، برنامهٔ امروز را در ویندوز بسازید و با رمز همان روز در گوشی دیگر باز کنید؛ فعال‌سازی داخل پشتیبان کپی نمی‌شود.");
        JSONObject tables = root.getJSONObject("tables");
        keys(tables, "sources", "records", "office_records", "local_choices", "source_bindings", TRIAL.name);
        Set<String> sourceIds = new HashSet<>(), recordSync = new HashSet<>(), trialIds = new HashSet<>();
        for (Table table : TABLES) {
            JSONArray rows = array(tables, table.name);
            Set<String> seen = new HashSet<>();
            for (int row = 0; row < rows.length(); row++) {
                JSONObject item = rows.getJSONObject(row);
                keys(item, table.columns);
                for (String column : table.columns) {
                    Object value = item.get(column);
                    if (value == JSONObject.NULL) {
                        // Only the records columns code, date, car, customer and serial may be
                        // null. A null anywhere else rejects the snapshot.
                        if (!("records".equals(table.name) && Arrays.asList("code", "date", "car", "customer", "serial")
                                .contains(column))) throw invalid("فیلد ضروری پشتیبان خالی است.");
                    } else if (table.numeric.contains(column)) {
                        long number = integer(item, column);
                        // Integer columns must be non-negative, and dirty and archived may only be
                        // 0 or 1.
                        if (number < 0 || ("dirty".equals(column) || "archived".equals(column)) && number > 1)
                            throw invalid("عدد یا وضعیت ردیف پشتیبان معتبر نیست.");
                    } else if (!(value instanceof String text) || text.length() > (column.equals(table.large) ? MAX_PLAIN_BYTES : 200_000))
                        throw invalid("متن ردیف پشتیبان معتبر نیست.");
                }
                // Duplicate keys are caught here, before insertion, using the same length-prefixed
                // key that restore uses.
                if (!seen.add(table.key(item))) throw invalid("ردیف تکراری در پشتیبان وجود دارد.");
                if ("sources".equals(table.name)) {
                    String id = id(item.getString("id"));
                    if (!sourceIds.add(id)) throw invalid("مرکز تکراری در پشتیبان وجود دارد.");
                    // The config text is parsed strictly. It must not carry a windowsActivation
                    // entry, and any sourceId inside it must match the row id.
                    JSONObject config = parseText(item.getString("config"));
                    if (config.has("windowsActivation"))
                        throw invalid("پشتیبان نباید شامل مجوز فعال‌سازی قابل‌انتقال باشد؛ پشتیبان تازه تهیه کنید.");
                    if (config.has("sourceId") && !id.equals(id(config.getString("sourceId"))))
                        throw invalid("شناسهٔ تنظیمات مرکز با ردیف آن یکسان نیست.");
                    // A source marked standalone must have been created by this device id.
                    if (config.optBoolean("standalone") && !deviceId.equals(config.optString("creatingDeviceId")))
                        throw invalid("مرکز مستقل متعلق به همین نصب گوشی نیست.");
                } else if ("records".equals(table.name) || "office_records".equals(table.name)) {
                    String source = id(item.getString("source"));
                    String sync = id(item.getString("syncId"));
                    // The row id must equal the raw source and syncId joined by "|", with no case
                    // folding. For example source "ab…" and syncId "cd…" give id "ab…|cd…".
                    if (!sourceIds.contains(source) || !item.getString("id").equals(item.getString("source") + "|" + item.getString("syncId")))
                        throw invalid("پیوند مرکز و پروندهٔ پشتیبان معتبر نیست.");
                    JSONObject body = parseText(item.getString("body"));
                    // The syncId, clientVersion and baseRevision inside the body must agree with
                    // the row's columns. A missing version in the body counts as 0.
                    if (!sync.equals(id(body.getString("syncId"))) || body.optLong("clientVersion", 0) != integer(item, "clientVersion")
                            || body.optLong("baseRevision", 0) != integer(item, "baseRevision"))
                        throw invalid("نسخه یا شناسهٔ محتوای پرونده با ردیف آن یکسان نیست.");
                    if ("records".equals(table.name)) {
                        // A null code column compares as 0 against the body's code.
                        if (body.optInt("code", 0) != (item.isNull("code") ? 0 : integer(item, "code")))
                            throw invalid("شمارهٔ پروندهٔ پشتیبان یکسان نیست.");
                        recordSync.add(sync);
                    } else {
                        String kind = item.getString("kind");
                        if (!kind.equals(body.optString("kind")) || !Arrays.asList("contact", "cash", "note", "layout").contains(kind)
                                || body.optLong("entityId", 0) != integer(item, "entityId"))
                            throw invalid("نوع یا شناسهٔ دفتر کار در پشتیبان معتبر نیست.");
                        // Office entries must be one of the four kinds, match the body's kind and
                        // entityId, and pass MobileOffice's own data check.
                        MobileOffice.validateData(kind, body.getJSONObject("data"));
                    }
                } else if ("local_choices".equals(table.name)) {
                    if (!sourceIds.contains(id(item.getString("source"))) || !Arrays.asList("car", "color").contains(item.getString("kind")))
                        throw invalid("انتخاب‌های محلی پشتیبان معتبر نیست.");
                } else if (!sourceIds.contains(id(item.getString("target"))) || id(item.getString("origin")).equals(id(item.getString("target")))
                        || !deviceId.equals(id(item.getString("device")))) {
                    throw invalid("پیوند مرکز مستقل در پشتیبان معتبر نیست.");
                }
            }
        }
        JSONArray trials = array(tables, TRIAL.name);
        for (int row = 0; row < trials.length(); row++) {
            JSONObject item = trials.getJSONObject(row);
            keys(item, "syncId", "acceptedUtc");
            if (!trialIds.add(id(string(item, "syncId", 32, false)))) throw invalid("سهمیهٔ تکراری در پشتیبان وجود دارد.");
            String accepted = string(item, "acceptedUtc", 40, true);
            // acceptedUtc may be empty; any other value must parse as an ISO instant.
            if (!accepted.isEmpty()) utc(accepted);
        }
        // Every record's syncId needs a matching trial row. Both sets hold lowercased ids, so case
        // differences do not matter here.
        if (!trialIds.containsAll(recordSync)) throw invalid("ثبت سهمیهٔ برخی پرونده‌های پشتیبان ناقص است؛ فایل جدید تهیه کنید.");
    }

    /**
     * Sorts every snapshot row as missing, unchanged or conflicting against the live database. Any
     * conflict aborts the whole restore, so existing data is never overwritten.
     */
    private static Plan plan(SQLiteDatabase db, JSONObject snapshot) throws Exception {
        Plan plan = new Plan();
        JSONObject tables = snapshot.getJSONObject("tables");
        int conflicts = 0;
        for (Table table : TABLES) {
            Set<String> missing = new HashSet<>();
            plan.missing.put(table.name, missing);
            JSONArray rows = tables.getJSONArray(table.name);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                int state = stored(db, table, row);
                if (state < 0) {
                    missing.add(table.key(row));
                    plan.missingRows++;
                } else if (state == 1) plan.unchangedRows++;
                else conflicts++;
            }
        }
        // Conflicts are counted across all tables first, so the message reports the full number.
        if (conflicts > 0) throw invalid("بازیابی انجام نشد: " + conflicts + " ردیف با اطلاعات فعلی فرق دارد. برای حفظ تغییرات جدید، هیچ اطلاعاتی جایگزین نشد. ابتدا خروجی فعلی را نگه دارید یا اختلاف را در ویندوز بررسی کنید.");
        Set<String> currentTrials = new HashSet<>();
        try (Cursor cursor = db.rawQuery("SELECT syncId FROM " + TRIAL.name, null)) {
            while (cursor.moveToNext()) currentTrials.add(id(cursor.getString(0)));
        }
        JSONArray backupTrials = tables.getJSONArray(TRIAL.name);
        for (int i = 0; i < backupTrials.length(); i++)
            if (!currentTrials.contains(id(backupTrials.getJSONObject(i).getString("syncId")))) plan.newTrialIds++;
        // Without an active licence, the current trial ids plus the new ones from the backup may
        // not exceed 10. For example, 8 stored plus 3 new gives 11, and the plan is refused.
        if (!MobileLicense.isActive(db) && plan.newTrialIds > 0 && currentTrials.size() + plan.newTrialIds > 10)
            throw invalid("تعداد پرونده‌های جدید این پشتیبان از سهمیهٔ باقی‌ماندهٔ آزمایشی بیشتر است. ابتدا برنامه را با رمز روز ویندوز فعال کنید؛ هیچ اطلاعاتی تغییر نکرد.");
        return plan;
    }

    // Returns -1 when the row is absent, 1 when it matches the stored row, 0 when it differs.
    private static int stored(SQLiteDatabase db, Table table, JSONObject incoming) throws Exception {
        // The same column list as readTable is used, so cursor indexes line up with table.columns
        // and the large column reads as ''.
        StringBuilder sql = select(table).append(" FROM ").append(table.name).append(" WHERE ");
        String[] args = new String[table.keyColumns.length];
        for (int i = 0; i < table.keyColumns.length; i++) {
            if (i > 0) sql.append(" AND ");
            sql.append(table.keyColumns[i]).append("=?");
            args[i] = incoming.getString(table.keyColumns[i]);
        }
        try (Cursor cursor = db.rawQuery(sql.toString(), args)) {
            if (!cursor.moveToFirst()) return -1;
            for (int i = 0; i < table.columns.length; i++) {
                String column = table.columns[i];
                Object want = incoming.get(column);
                // sources.updated and records.exportedUtc are left out of the comparison, so a
                // difference only in those columns still counts as unchanged.
                if ("sources".equals(table.name) && "updated".equals(column)
                        || "records".equals(table.name) && "exportedUtc".equals(column)) continue;
                if (column.equals(table.large)) {
                    // The large text is first compared chunk by chunk without loading it whole.
                    // Only when the text differs are office and source bodies parsed and compared
                    // as JSON.
                    if (sameLarge(db, table.name, column, incoming.getString("id"), (String) want)) continue;
                    if (!"office_records".equals(table.name) && !"sources".equals(table.name)) return 0;
                    JSONObject current = parseText(readLargeText(db, table.name, column, incoming.getString("id")));
                    JSONObject replacement = parseText((String) want);
                    if ("office_records".equals(table.name)) {
                        // The export timestamp is removed from both sides so that re-exported
                        // office bodies still match. For sources, mobileAccess.issuedUtc and
                        // documentSecurity.exportedUtc are removed instead.
                        current.remove("desktopExportedUtc");
                        replacement.remove("desktopExportedUtc");
                    } else for (JSONObject body : new JSONObject[]{current, replacement}) {
                        JSONObject access = body.optJSONObject("mobileAccess");
                        JSONObject security = body.optJSONObject("documentSecurity");
                        if (access != null) access.remove("issuedUtc");
                        if (security != null) security.remove("exportedUtc");
                    }
                    // The JSON comparison ignores key order but not value types.
                    if (!sameJson(current, replacement)) return 0;
                    continue;
                }
                String stored = cursor.getString(i);
                if (want == JSONObject.NULL) {
                    if (stored != null) return 0;
                } else if (stored == null) return 0;
                else if (table.numeric.contains(column)) {
                    // Stored integers come back as text and are parsed as long before comparison
                    // with the snapshot's number.
                    if (Long.parseLong(stored) != ((Number) want).longValue()) return 0;
                } else if (!stored.equals(want)) return 0;
            }
            return 1;
        }
    }

    /**
     * Walks the stored text in chunks of 128K characters. offset counts Java chars into wanted,
     * while position is SQLite's 1-based character position.
     */
    private static boolean sameLarge(SQLiteDatabase db, String table, String column, String id, String wanted) throws Exception {
        int offset = 0, chunk = 128 * 1024;
        for (int position = 1; ; ) {
            String part;
            try (Cursor cursor = db.rawQuery("SELECT substr(" + column + ",?,?) FROM " + table + " WHERE id=?",
                    new String[]{Integer.toString(position), Integer.toString(chunk), id})) {
                if (!cursor.moveToFirst()) return false;
                part = cursor.getString(0);
            }
            // regionMatches also fails when the stored text runs past the end of wanted, and a
            // NULL stored value never matches.
            if (part == null || !wanted.regionMatches(offset, part, 0, part.length())) return false;
            offset += part.length();
            // Equal only if the stored text ended and all of wanted was consumed. For example,
            // stored "abc" against wanted "abcd" leaves offset 3 short of 4, so the result is
            // false.
            if (part.codePointCount(0, part.length()) < chunk) return offset == wanted.length();
            position += chunk;
        }
    }

    /**
     * Compares parsed JSON structurally: objects by key set regardless of order, arrays by
     * position, and everything else by class and equals, so Integer 1 and Long 1 differ.
     */
    private static boolean sameJson(Object left, Object right) throws Exception {
        // JSONObject.NULL is a single sentinel object, so identity is the right test for it.
        if (left == JSONObject.NULL || right == JSONObject.NULL) return left == right;
        if (left == null || right == null) return left == right;
        if (!left.getClass().equals(right.getClass())) return false;
        if (left instanceof JSONObject a && right instanceof JSONObject b) {
            if (a.length() != b.length()) return false;
            for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!b.has(key) || !sameJson(a.get(key), b.get(key))) return false;
            }
            return true;
        }
        if (left instanceof JSONArray a && right instanceof JSONArray b) {
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!sameJson(a.get(i), b.get(i))) return false;
            return true;
        }
        return left.equals(right);
    }

    /**
     * The plan's counters feed the summary. missing maps each table name to the row keys that
     * restore should insert.
     */
    private static final class Plan {
        int missingRows, unchangedRows, newTrialIds;
        final Map<String, Set<String>> missing = new LinkedHashMap<>();
    }

    /**
     * Carries a validated snapshot from prepare to restore. Only this class can build one or read
     * the snapshot.
     */
    public static final class Prepared {
        private final JSONObject snapshot, preview;

        private Prepared(JSONObject snapshot, JSONObject preview) {
            this.snapshot = snapshot;
            this.preview = preview;
        }

        public JSONObject preview() throws Exception {
            // Returns a fresh copy by reparsing the text, so a caller's edits cannot change the
            // stored preview.
            return new JSONObject(preview.toString());
        }
    }

    /**
     * Builds the preview with per-table row counts and the plan's numbers. The last two flags are
     * fixed values.
     */
    private static JSONObject summary(JSONObject snapshot, Plan plan) throws Exception {
        JSONObject tables = snapshot.getJSONObject("tables"), counts = new JSONObject();
        for (Table table : TABLES) counts.put(table.name, tables.getJSONArray(table.name).length());
        counts.put(TRIAL.name, tables.getJSONArray(TRIAL.name).length());
        return new JSONObject().put("createdUtc", snapshot.getString("createdUtc")).put("counts", counts)
                .put("sourceCount", tables.getJSONArray("sources").length())
                .put("inspectionCount", tables.getJSONArray("records").length())
                .put("officeCount", tables.getJSONArray("office_records").length())
                .put("missingRows", plan.missingRows).put("unchangedRows", plan.unchangedRows)
                .put("newTrialIds", plan.newTrialIds).put("sameInstallationOnly", true)
                .put("activationIncluded", false);
    }

    private static JSONArray array(JSONObject parent, String name) throws Exception {
        JSONArray rows = parent.getJSONArray(name);
        if (rows.length() > MAX_ROWS) throw tooLarge();
        return rows;
    }

    /**
     * Accepts only Integer or Long values, so a decimal or a quoted number fails even when its
     * value is whole.
     */
    private static long integer(JSONObject item, String field) throws Exception {
        Object value = item.get(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid("فیلد عددی پشتیبان باید عدد صحیح باشد.");
        return ((Number) value).longValue();
    }

    /**
     * Length is measured in UTF-16 chars. An empty string passes only when allowEmpty is set.
     */
    private static String string(JSONObject item, String field, int max, boolean allowEmpty) throws Exception {
        Object value = item.get(field);
        if (!(value instanceof String text) || text.length() > max || !allowEmpty && text.isEmpty())
            throw invalid("فیلد متنی پشتیبان معتبر نیست.");
        return text;
    }

    /**
     * Requires the object's key set to equal expected exactly; extra and missing fields both fail.
     */
    private static void keys(JSONObject item, String... expected) {
        Set<String> names = new HashSet<>();
        for (Iterator<String> iterator = item.keys(); iterator.hasNext(); ) names.add(iterator.next());
        if (!names.equals(new HashSet<>(Arrays.asList(expected)))) throw invalid("ساختار یا فیلدهای پشتیبان پشتیبانی نمی‌شود.");
    }

    /**
     * Requires exactly 32 hex digits and rejects an all-zero value. The result is lowercased, so
     * set lookups and comparisons ignore letter case.
     */
    private static String id(String value) {
        if (value == null || !value.matches("[A-Fa-f0-9]{32}") || value.matches("0{32}"))
            throw invalid("شناسهٔ پشتیبان معتبر نیست.");
        return value.toLowerCase(Locale.ROOT);
    }

    private static void identity(String deviceId, String installationId) {
        id(deviceId);
        // Unlike id, the installation id must be 64 lowercase hex digits; uppercase is refused.
        if (installationId == null || !installationId.matches("[a-f0-9]{64}"))
            throw invalid("شناسهٔ امن همین گوشی آماده نیست؛ بخش فعال‌سازی را بررسی کنید.");
    }

    private static void password(char[] value) {
        if (value == null || value.length < 10 || value.length > 128) throw invalid("رمز پشتیبان باید بین ۱۰ تا ۱۲۸ نویسه باشد.");
    }

    private static void utc(String value) {
        try {
            Instant.parse(value);
        } catch (Exception ex) {
            throw invalid("تاریخ پشتیبان معتبر نیست.");
        }
    }

    /**
     * The text length is capped from the decoded cap before decoding: for 16 bytes that is
     * ((16+2)/3)*4+4 = 28 characters. Only the standard alphabet with at most two '=' is allowed,
     * and the decoded size is then checked again.
     */
    private static byte[] base64(JSONObject item, String field, int maximum) throws Exception {
        String text = string(item, field, ((maximum + 2) / 3) * 4 + 4, false);
        if (!text.matches("[A-Za-z0-9+/]*={0,2}")) throw invalid("ساختار رمزگذاری پشتیبان معتبر نیست.");
        try {
            byte[] bytes = Base64.getDecoder().decode(text);
            if (bytes.length > maximum) throw tooLarge();
            return bytes;
        } catch (IllegalArgumentException ex) {
            throw invalid("ساختار رمزگذاری پشتیبان معتبر نیست.");
        }
    }

    /**
     * Decodes UTF-8 strictly, so malformed bytes throw a coding exception instead of being
     * replaced.
     */
    private static JSONObject parse(byte[] packet, int maximum) throws Exception {
        if (packet == null || packet.length == 0 || packet.length > maximum) throw tooLarge();
        return parseText(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(packet)).toString());
    }

    private static JSONObject parseText(String json) throws Exception {
        // Guard checks the text against a strict JSON grammar with depth and size limits before
        // org.json parses it.
        new Guard(json).check();
        return new JSONObject(json);
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Every capacity failure shares this one message, which states the 40 MB and 200,000-row
     * limits.
     */
    private static IllegalArgumentException tooLarge() {
        return invalid("پشتیبان کامل از ظرفیت این نسخه بیشتر است (حداکثر ۴۰ مگابایت دادهٔ بازشده یا ۲۰۰٬۰۰۰ ردیف در هر بخش). هیچ ردیفی حذف یا ناقص صادر نشد؛ اطلاعات را به ویندوز منتقل کنید.");
    }

    /**
     * A byte buffer that throws tooLarge instead of growing past limit. The bulk check compares
     * against limit - count, so adding a large length to count cannot overflow.
     */
    private static final class LimitedBytes extends ByteArrayOutputStream {
        final int limit;

        LimitedBytes(int limit) {
            this.limit = limit;
        }

        @Override
        public synchronized void write(int b) {
            if (count >= limit) throw tooLarge();
            super.write(b);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            if (length > limit - count) throw tooLarge();
            super.write(bytes, offset, length);
        }
    }

    /**
     * Writes through a capped buffer so an oversized snapshot fails during serialization. The
     * flush is required because OutputStreamWriter buffers output and toByteArray would otherwise
     * miss the tail.
     */
    private static byte[] bytes(JSONObject root, int limit) throws Exception {
        LimitedBytes output = new LimitedBytes(limit);
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        json(writer, root);
        writer.flush();
        return output.toByteArray();
    }

    /**
     * Serializes recursively in the order org.json yields keys. Numbers and booleans are written
     * with toString, and null and JSONObject.NULL both become null.
     */
    private static void json(Writer output, Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            output.write("null");
            return;
        }
        if (value instanceof JSONObject object) {
            output.write('{');
            boolean first = true;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!first) output.write(',');
                quoted(output, key);
                output.write(':');
                json(output, object.get(key));
                first = false;
            }
            output.write('}');
        } else if (value instanceof JSONArray array) {
            output.write('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) output.write(',');
                json(output, array.get(i));
            }
            output.write(']');
        } else if (value instanceof String text) quoted(output, text);
        else output.write(value.toString());
    }

    private static void quoted(Writer output, String value) throws Exception {
        output.write('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> output.write("\\\"");
                case '\\' -> output.write("\\\\");
                case '\b' -> output.write("\\b");
                case '\f' -> output.write("\\f");
                case '\n' -> output.write("\\n");
                case '\r' -> output.write("\\r");
                case '\t' -> output.write("\\t");
                default -> {
                    if (c < 0x20) output.write(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else output.write(c);
                }
            }
        }
        output.write('"');
    }

    /**
     * A single-pass grammar check over the text with cursor at and nesting depth. Objects and
     * arrays together may nest at most 64 deep, and member names may be at most 1024 characters.
     */
    private static final class Guard {
        private static final int MAX_DEPTH = 64, MAX_STRING = 1024;
        private final String text;
        private int at, depth;

        Guard(String text) {
            this.text = text;
        }

        private void fail() {
            throw invalid("ساختار JSON پشتیبان معتبر نیست.");
        }

        private void space() {
            while (at < text.length() && " \r\n\t".indexOf(text.charAt(at)) >= 0) at++;
        }

        private void take(char expected) {
            space();
            if (at >= text.length() || text.charAt(at++) != expected) fail();
        }

        private String string() {
            space();
            int start = at;
            take('"');
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (at - start > MAX_STRING) fail();
                if (c == '"') {
                    try {
                        return new JSONArray("[" + text.substring(start, at) + "]").getString(0);
                    } catch (Exception ex) {
                        fail();
                    }
                }
                if (c < 0x20) fail();
                if (c == '\\') {
                    if (at >= text.length()) fail();
                    char escape = text.charAt(at++);
                    if (escape == 'u') {
                        for (int i = 0; i < 4; i++)
                            if (at >= text.length() || Character.digit(text.charAt(at++), 16) < 0) fail();
                    } else if ("\"\\/bfnrt".indexOf(escape) < 0) fail();
                }
            }
            // fail always throws; the return below exists only because fail is declared void.
            fail();
            return "";
        }

        private void value() {
            space();
            if (at >= text.length()) fail();
            char c = text.charAt(at);
            if (c == '"') {
                skipString();
                return;
            }
            if (c == '{') {
                object();
                return;
            }
            if (c == '[') {
                if (++depth > MAX_DEPTH) fail();
                at++;
                space();
                if (at < text.length() && text.charAt(at) == ']') at++;
                else while (true) {
                    value();
                    space();
                    if (at >= text.length()) fail();
                    c = text.charAt(at++);
                    if (c == ']') break;
                    if (c != ',') fail();
                }
                depth--;
                return;
            }
            // Scalars run up to the next delimiter and must be a literal or a JSON number of at
            // most 80 characters. For example "01" and "+1" fail, while "-0.5e+3" passes.
            int start = at;
            while (at < text.length() && ",]} \r\n\t".indexOf(text.charAt(at)) < 0) at++;
            String token = text.substring(start, at);
            if (token.length() > 80 || !token.matches("true|false|null|-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
                fail();
        }

        /**
         * Checks a string value's characters and escapes without decoding it or limiting its
         * length.
         */
        private void skipString() {
            take('"');
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') return;
                if (c < 0x20) fail();
                if (c == '\\') {
                    if (at >= text.length()) fail();
                    char escape = text.charAt(at++);
                    if (escape == 'u') {
                        for (int i = 0; i < 4; i++)
                            if (at >= text.length() || Character.digit(text.charAt(at++), 16) < 0) fail();
                    } else if ("\"\\/bfnrt".indexOf(escape) < 0) fail();
                }
            }
            fail();
        }

        private void object() {
            if (++depth > MAX_DEPTH) fail();
            take('{');
            Set<String> names = new HashSet<>();
            space();
            // An empty object is allowed, but a trailing comma is not, because after a comma
            // string requires an opening quote.
            if (at < text.length() && text.charAt(at) == '}') {
                at++;
            } else while (true) {
                String name = string();
                // Duplicate member names are rejected at every level.
                if (!names.add(name)) fail();
                take(':');
                value();
                space();
                if (at >= text.length()) fail();
                char c = text.charAt(at++);
                if (c == '}') break;
                if (c != ',') fail();
            }
            depth--;
        }

        /**
         * The whole text must be one object with nothing after it except whitespace.
         */
        void check() {
            object();
            space();
            if (at != text.length()) fail();
        }
    }
}
