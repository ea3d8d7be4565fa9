/*
 * The start of the app. onCreate keeps a device id, opens the database and its schema, builds the
 * phone identity, upgrades the catalogs, looks for Windows data carried in the installed APK, and
 * shows assets/index.html in a WebView. The page calls Bridge, registered as `Android`: every
 * method takes plain strings, calls the service classes and answers JSON text, the service result
 * with "ok":true or {"ok":false,"error":MESSAGE}. Files that the app writes go through saveFile,
 * which asks the user where to put them.
 */
package ir.melnorex.colorcar.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two request codes tell onActivityResult whether a result answers the page's file chooser or
 * a save started by saveFile.
 */
public class MainActivity extends Activity {
    private static final int PICK_FILE = 1;
    private static final int CREATE_FILE = 2;

    private SQLiteDatabase db;
    private String deviceId;
    /**
     * Collects the catalog upgrade error and the APK read error from onCreate, and licence() hands
     * it to the page as "startMessage".
     */
    private String startMessage = "";
    /** Data carried in the installed APK that waits for its password; null when none waits. */
    private byte[] apkBundle;
    private WebView web;
    /**
     * The WebView's file-chooser callback that is still waiting for an answer. Only one is held at
     * a time.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Bytes waiting for the user to pick where they go. A second saveFile before the result comes
     * back replaces them.
     */
    private byte[] pendingFile;
    /**
     * Set by restorePreview and used by restore, so the page must preview a backup before
     * restoring it.
     */
    private MobileBackup.Prepared prepared;

    /**
     * Text as the services compare it: null gives "", Persian and Arabic-Indic digits become
     * ASCII, and the result is trimmed; everything else is kept for the callers.
     */
    public static String normalize(String value) {
        // For example, a value of a space, U+06F1 and U+0662 gives "12": each digit is shifted by
        // its block's zero, then the result is trimmed.
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (char one : value.toCharArray()) {
            if (one >= '\u06F0' && one <= '\u06F9') one = (char) (one - '\u06F0' + '0');
            else if (one >= '\u0660' && one <= '\u0669') one = (char) (one - '\u0660' + '0');
            out.append(one);
        }
        return out.toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device id is made once and kept in preferences. commit() writes it synchronously, so
        // the same id is on disk before the license and database code use it.
        SharedPreferences preferences = getSharedPreferences("colorcar_device", Context.MODE_PRIVATE);
        deviceId = preferences.getString("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = MobileData.guid();
            preferences.edit().putString("deviceId", deviceId).commit();
        }
        // The base tables are created first, so the schema steps that follow can rely on sources
        // and records being there.
        db = openOrCreateDatabase("colorcar.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS sources(id TEXT PRIMARY KEY,name TEXT NOT NULL,"
            + "updated TEXT NOT NULL,config TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS records(id TEXT PRIMARY KEY,source TEXT NOT NULL,"
            + "code INTEGER,date TEXT,car TEXT,customer TEXT,serial TEXT,serialKey TEXT NOT NULL,"
            + "search TEXT NOT NULL,body TEXT NOT NULL,syncId TEXT NOT NULL,"
            + "dirty INTEGER NOT NULL DEFAULT 0,clientVersion INTEGER NOT NULL DEFAULT 0,"
            + "baseRevision INTEGER NOT NULL DEFAULT 0,exportedUtc TEXT NOT NULL DEFAULT '')");
        MobileData.ensureSchema(db);
        MobileOffice.ensureSchema(db);
        MobileStandalone.ensureSchema(db);
        // The license identity is set up from the device id before anything that signs or checks
        // data runs.
        MobileLicense.initialize(this, deviceId);
        // A failed catalog upgrade doesn't stop start-up. Its message ends with a newline, so an
        // APK error can be added after it.
        try {
            MobileCatalog.upgrade(this, db);
        } catch (Exception error) {
            startMessage = message(error) + "\n";
        }
        try {
            // The payload is kept only if its SHA-256 isn't yet remembered in the database.
            // importBundle remembers that hash, so an imported bundle isn't offered again on the
            // next start.
            byte[] payload = DesktopBundleApk.read(new File(getApplicationInfo().sourceDir));
            if (payload != null && !MobileWindowsActivation.hasBundle(db, MobileWindowsActivation.sha256(payload)))
                apkBundle = payload;
        } catch (Exception error) {
            startMessage += message(error);
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Every public @JavascriptInterface method of Bridge becomes callable from the page as
        // Android.method(...).
        web.addJavascriptInterface(new Bridge(), "Android");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // An earlier request that is still open is answered with null first, so the page
                // never waits on a callback that has been replaced.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                startActivityForResult(params.createIntent(), PICK_FILE);
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page gets a one-item Uri array only for RESULT_OK with a data Uri. Any other result
        // reaches it as null, which counts as a cancel.
        if (requestCode == PICK_FILE && chooser != null) {
            chooser.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                ? new Uri[] {data.getData()} : null);
            chooser = null;
        } else if (requestCode == CREATE_FILE && pendingFile != null) {
            // The pending bytes are taken and cleared before writing, so a later result can't
            // write them again.
            byte[] bytes = pendingFile;
            pendingFile = null;
            String result = "ذخیرهٔ فایل لغو شد.";
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                    output.write(bytes);
                    result = "فایل ذخیره شد.";
                } catch (Exception error) {
                    result = "فایل ذخیره نشد: " + message(error);
                }
            }
            // JSONObject.quote turns the Persian message into a quoted, escaped JavaScript string
            // literal for the page's onSaved function.
            web.evaluateJavascript("onSaved(" + JSONObject.quote(result) + ")", null);
        }
    }

    @Override
    protected void onDestroy() {
        if (db != null) db.close();
        super.onDestroy();
    }

    /**
     * An exception with a null or empty message gives a fixed Persian message, so the page always
     * has text to show.
     */
    private static String message(Exception error) {
        return error.getMessage() == null || error.getMessage().isEmpty()
            ? "کار انجام نشد؛ دوباره تلاش کنید." : error.getMessage();
    }

    /** Asks where to write the bytes; onActivityResult writes them and tells the page. */
    private JSONObject saveFile(String name, byte[] bytes) throws Exception {
        // Bridge methods run on a WebView background thread, so the picker is started on the UI
        // thread. {"file":name} goes back at once, before the user picks a place; the real outcome
        // comes later through onSaved.
        pendingFile = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, name);
        runOnUiThread(() -> startActivityForResult(intent, CREATE_FILE));
        return new JSONObject().put("file", name);
    }

    /** The source's body template whose key the record names, or null. */
    private JSONObject bodyTemplate(String sourceId, JSONObject record) throws Exception {
        // The record's "template" value is compared with each template's "key". The first match
        // wins, and a source without "bodyTemplates" gives null.
        JSONArray bodies = MobileData.source(db, sourceId).optJSONArray("bodyTemplates");
        if (bodies != null) for (int i = 0; i < bodies.length(); i++)
            if (record.optString("template").equals(bodies.getJSONObject(i).optString("key")))
                return bodies.getJSONObject(i);
        return null;
    }

    /**
     * Looks the layout up among the source's layouts by "id" and throws a Persian
     * IllegalArgumentException when none matches.
     */
    private JSONObject printLayout(String sourceId, String layoutId) throws Exception {
        JSONArray layouts = MobileLayout.list(db, sourceId);
        for (int i = 0; i < layouts.length(); i++)
            if (layoutId.equals(layouts.getJSONObject(i).optString("id"))) return layouts.getJSONObject(i);
        throw new IllegalArgumentException("قالب چاپ در این مرکز پیدا نشد.");
    }

    /**
     * One unit of bridge work. answer runs it and turns its result or exception into JSON text.
     */
    private interface Job {
        JSONObject run() throws Exception;
    }

    /** The bridge that the page calls as `Android`. */
    public final class Bridge {
        /**
         * A result that already has "ok" is left as it is, so a service can set its own flag. Any
         * exception becomes {"ok":false,"error":...} with the text from message().
         */
        private String answer(Job job) {
            try {
                JSONObject result = job.run();
                if (!result.has("ok")) result.put("ok", true);
                return result.toString();
            } catch (Exception error) {
                return "{\"ok\":false,\"error\":" + JSONObject.quote(message(error)) + "}";
            }
        }

        /**
         * The service's license info, plus this device id, whether an APK bundle waits for its
         * password, and any start-up message.
         */
        private JSONObject licence() throws Exception {
            return MobileLicense.info(db).put("deviceId", deviceId)
                .put("bundleWaiting", apkBundle != null).put("startMessage", startMessage);
        }

        private JSONObject list(String name, JSONArray items) throws Exception {
            return new JSONObject().put(name, items);
        }

        @JavascriptInterface public String info() { return answer(this::licence); }

        @JavascriptInterface public String activate(String key) {
            // Activation returns the refreshed license info, so the page sees the new state from
            // the same call.
            return answer(() -> { MobileLicense.activate(key); return licence(); });
        }

        @JavascriptInterface public String newIdentity() {
            return answer(() -> { MobileLicense.recreateIdentity(MainActivity.this, deviceId); return licence(); });
        }

        @JavascriptInterface public String shareRequest() {
            return answer(() -> {
                // The request text is written under a fresh GUID name in a cache subfolder. It is
                // then shared through a content Uri under that name with read permission granted,
                // and the chooser is opened on the UI thread.
                File directory = new File(getCacheDir(), "shared-phone-requests");
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IllegalStateException("کد گوشی ذخیره نشد.");
                String name = MobileData.guid() + ".ccphone";
                try (FileOutputStream output = new FileOutputStream(new File(directory, name))) {
                    output.write(MobileLicense.request().getBytes(StandardCharsets.UTF_8));
                }
                Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://ir.melnorex.colorcar.companion.requests/request/" + name))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> startActivity(Intent.createChooser(send, "ارسال کد گوشی")));
                return new JSONObject();
            });
        }

        @JavascriptInterface public String settings() { return answer(() -> MobileData.settings(db)); }

        @JavascriptInterface public String createStandalone(String name) {
            return answer(() -> MobileStandalone.create(MainActivity.this, db, name, deviceId));
        }

        @JavascriptInterface public String records(String sourceId, String query, int offset) {
            return answer(() -> list("records", MobileData.records(db, sourceId, query, offset)));
        }

        @JavascriptInterface public String record(String id) {
            // MobileData.body returns JSON text, which is parsed so the record goes back as an
            // object rather than a string.
            return answer(() -> new JSONObject().put("record", new JSONObject(MobileData.body(db, id))));
        }

        @JavascriptInterface public String history(String serial, int offset) {
            return answer(() -> list("records", MobileData.history(db, serial, offset)));
        }

        @JavascriptInterface public String maketTemplate(String sourceId, long templateId) {
            return answer(() -> new JSONObject().put("template", MobileData.maketTemplate(db, sourceId, templateId)));
        }

        @JavascriptInterface public String saveRecord(String sourceId, String json) {
            return answer(() -> MobileData.save(db, sourceId, new JSONObject(json)));
        }

        @JavascriptInterface public String importFile(String base64, String password) {
            // The file comes in as base64. It is decoded, decrypted into batches with the password
            // from MobileWindowsActivation.password, and applied for this device; the summary goes
            // back as "message".
            return answer(() -> new JSONObject().put("message", MobileData.applyDesktopBatch(db,
                MobileBranchBundle.decode(Base64.decode(base64, Base64.DEFAULT),
                    MobileWindowsActivation.password(password)), deviceId)));
        }

        @JavascriptInterface public String importBundle(String password) {
            return answer(() -> {
                if (apkBundle == null) throw new IllegalArgumentException("اطلاعاتی همراه برنامه منتظر دریافت نیست.");
                // Decoding comes before the transaction. A wrong password throws here, leaving
                // apkBundle waiting so the user can try again.
                JSONArray batches = MobileBranchBundle.decode(apkBundle, MobileWindowsActivation.password(password));
                String summary;
                // Applying the batches and remembering the bundle's hash commit together or not at
                // all, so a failed import is never marked as done.
                db.beginTransaction();
                try {
                    summary = MobileData.applyDesktopBatch(db, batches, deviceId);
                    MobileWindowsActivation.rememberBundle(db, MobileWindowsActivation.sha256(apkBundle));
                    db.setTransactionSuccessful();
                } finally { db.endTransaction(); }
                // Cleared only after the commit, so a bundle stays waiting until it has really
                // been imported.
                apkBundle = null;
                return new JSONObject().put("message", summary);
            });
        }

        @JavascriptInterface public String exportChanges(String sourceId) {
            // This device's changes for the source are signed by MobileLicense and saved as UTF-8
            // JSON through the save picker.
            return answer(() -> saveFile("ColorCar-Changes.ccchanges", MobileLicense.signChanges(db, sourceId,
                MobileData.changes(db, sourceId, deviceId).toString()).toString().getBytes(StandardCharsets.UTF_8)));
        }

        /** The record prepared for output, with the layout, body template and options it used. */
        private JSONObject[] sheet(String sourceId, String recordId, String layoutId, String options)
                throws Exception {
            JSONObject record = new JSONObject(MobileData.body(db, recordId));
            // A body without "syncId" is taken to mean the record doesn't exist.
            if (!record.has("syncId")) throw new IllegalArgumentException("پرونده پیدا نشد.");
            JSONObject layout = printLayout(sourceId, layoutId), body = bodyTemplate(sourceId, record);
            JSONObject settings = new JSONObject(options);
            // The order is the prepared record, layout, body template and options. print and
            // saveImage read sheet[0] to sheet[3] in that order.
            return new JSONObject[] { DocumentSecurity.prepare(MainActivity.this, db, sourceId, deviceId,
                record, layout, body, settings), layout, body, settings };
        }

        @JavascriptInterface public String print(String sourceId, String recordId, String layoutId, String options) {
            return answer(() -> {
                JSONObject[] sheet = sheet(sourceId, recordId, layoutId, options);
                MobilePrinter.print(MainActivity.this, sheet[0], sheet[1], sheet[2], sheet[3]);
                return new JSONObject();
            });
        }

        @JavascriptInterface public String saveImage(String sourceId, String recordId, String layoutId, String options) {
            return answer(() -> {
                JSONObject[] sheet = sheet(sourceId, recordId, layoutId, options);
                Bitmap image = MobilePrinter.renderImage(MainActivity.this, sheet[0], sheet[1], sheet[2], sheet[3]);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The bitmap is recycled in finally, so its memory is freed even when compression
                // throws.
                try { image.compress(Bitmap.CompressFormat.PNG, 100, png); } finally { image.recycle(); }
                // The file name carries the prepared record's "trackingCode".
                return saveFile("ColorCar-Sheet-" + sheet[0].optString("trackingCode") + ".png", png.toByteArray());
            });
        }

        @JavascriptInterface public String verifyQr(String base64Image) {
            return answer(() -> {
                byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
                // decodeByteArray returns null for bytes it can't read as an image, and that null
                // is turned into a Persian error.
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (image == null) throw new IllegalArgumentException("تصویر خوانده نشد.");
                String text;
                try { text = QRCodeService.decode(image); }
                catch (com.google.zxing.NotFoundException missing) {
                    throw new IllegalArgumentException("QR در تصویر پیدا نشد.");
                } finally { image.recycle(); }
                return DocumentSecurity.verify(db, text);
            });
        }

        @JavascriptInterface public String signingRequest(String sourceId) {
            return answer(() -> {
                // The phone's name is the manufacturer and model. When both are blank, a fixed
                // Persian name is used instead.
                String name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
                return saveFile("ColorCar-Signing-Request.ccsign", DocumentSecurity.request(MainActivity.this,
                    db, sourceId, deviceId, name.isEmpty() ? "گوشی اندروید" : name).toString()
                    .getBytes(StandardCharsets.UTF_8));
            });
        }

        private JSONObject trust(String base64) throws Exception {
            // Shared by previewTrust and importTrust: the base64 text is decoded to UTF-8 and
            // parsed as one JSON object.
            return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
        }

        @JavascriptInterface public String previewTrust(String base64) {
            return answer(() -> new JSONObject().put("documentSecurity",
                DocumentSecurity.publicTrustPreview(db, trust(base64))));
        }

        @JavascriptInterface public String importTrust(String base64) {
            return answer(() -> { DocumentSecurity.importPublicTrust(db, trust(base64)); return new JSONObject(); });
        }

        @JavascriptInterface public String officeList(String sourceId, String kind, String query, int offset) {
            return answer(() -> MobileOffice.list(db, sourceId, kind, query, offset));
        }

        @JavascriptInterface public String officeGet(String sourceId, String syncId) {
            return answer(() -> new JSONObject().put("record", MobileOffice.get(db, sourceId, syncId)));
        }

        @JavascriptInterface public String officeSave(String sourceId, String json) {
            return answer(() -> MobileOffice.save(db, sourceId, new JSONObject(json)));
        }

        @JavascriptInterface public String officeReport(String sourceId, String kind, String query) {
            return answer(() -> {
                // The report is prepared on the bridge thread, but printing runs on the UI thread.
                // Because the answer has already been returned by then, a print failure can only
                // be shown as a Toast.
                JSONObject report = MobileOfficeReport.prepare(db, sourceId, kind, query);
                runOnUiThread(() -> {
                    try { MobileOfficeReport.print(MainActivity.this, report); }
                    catch (RuntimeException error) {
                        Toast.makeText(MainActivity.this, message(error), Toast.LENGTH_LONG).show();
                    }
                });
                return report;
            });
        }

        @JavascriptInterface public String layouts(String sourceId) {
            return answer(() -> list("layouts", MobileLayout.list(db, sourceId)));
        }

        @JavascriptInterface public String layout(String sourceId, String id) {
            return answer(() -> MobileLayout.get(db, sourceId, id));
        }

        @JavascriptInterface public String saveLayout(String sourceId, String json) {
            return answer(() -> MobileLayout.save(db, sourceId, new JSONObject(json)));
        }

        @JavascriptInterface public String backup(String password) {
            return answer(() -> saveFile("ColorCar-Backup.ccbackup",
                MobileBackup.create(db, deviceId, MobileLicense.phone(), password.toCharArray())));
        }

        @JavascriptInterface public String restorePreview(String base64, String password) {
            return answer(() -> {
                // Cleared first, so a preview that fails leaves nothing for restore to use.
                prepared = null;
                prepared = MobileBackup.prepare(db, Base64.decode(base64, Base64.DEFAULT),
                    password.toCharArray(), deviceId, MobileLicense.phone());
                return prepared.preview();
            });
        }

        @JavascriptInterface public String restore() {
            return answer(() -> {
                // prepared is cleared only after restore returns. When restore throws, the same
                // prepared restore stays for another try.
                JSONObject result = MobileBackup.restore(db, prepared, deviceId, MobileLicense.phone());
                prepared = null;
                return result;
            });
        }
    }
}
