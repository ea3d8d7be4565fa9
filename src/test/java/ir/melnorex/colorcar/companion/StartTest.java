/*
 * Checks what a first start of MainActivity sets up: the page loaded in the WebView, the SQLite
 * schema and the trial identity reported by info(). It also covers the page's file picker, the
 * shared licence request and the refusal of a made-up activation key. Each test starts its own
 * activity through Host.start and reads results through shadows of the WebView and the activity.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebChromeClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startMakesTheSchemaIdentityAndPage() throws Exception {
        MainActivity app = Host.start();
        assertEquals("file:///android_asset/index.html", shadowOf(Host.web(app)).getLastLoadedUrl());
        // The database is opened read-only, so the check cannot change the schema it counts.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("colorcar.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             var tables = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN "
                 + "('sources','records','office_records','local_choices','source_bindings','mobile_trial_records')", null)) {
            tables.moveToFirst();
            // All six named tables exist after a single start.
            assertEquals(6, tables.getInt(0));
        }
        JSONObject info = Host.ok(Host.bridge(app).info());
        // A fresh phone has its identity ready, reports no error and runs as a trial.
        assertTrue(info.getBoolean("identityReady"));
        assertEquals("", info.getString("error"));
        assertEquals("trial", info.getString("kind"));
        // aapt's resource file is no signed APK: the start shows that and still opens.
        assertFalse(info.getBoolean("bundleWaiting"));
        assertFalse(info.getString("startMessage").isEmpty());
        // The deviceId from info matches the device inside a licence request that verifies.
        assertEquals(info.getString("deviceId"),
            MobileLicenseCrypto.verifyRequest(MobileLicense.request()).getString("device"));
    }

    @Test
    public void pageFileInputPicksAFile() throws Exception {
        MainActivity app = Host.start();
        // A one-slot array lets the lambda store the picked URIs from inside the callback.
        Uri[][] picked = new Uri[1][];
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // Returning true means the app handles the page's chooser, and the intent from
        // createIntent is launched for a result.
        assertTrue(shadowOf(Host.web(app)).getWebChromeClient().onShowFileChooser(Host.web(app), uris -> picked[0] = uris,
            new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return pick; }
            }));
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Uri file = Uri.parse("content://documents/transfer.ccmobile");
        // Sending RESULT_OK with a content URI back to the activity hands exactly that one URI to
        // the page's callback.
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);
    }

    @Test
    public void sharedRequestReadsBackThroughTheProvider() throws Exception {
        MainActivity app = Host.start();
        // shareRequest starts a chooser that wraps an ACTION_SEND intent, and the request file
        // travels as its EXTRA_STREAM.
        Host.ok(Host.bridge(app).shareRequest());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is read through the app's content resolver, and the text read back
        // verifies as a request carrying this phone's number.
        try (InputStream input = app.getContentResolver().openInputStream(stream)) {
            String request = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(MobileLicense.phone(), MobileLicenseCrypto.verifyRequest(request).getString("phone"));
        }
    }

    @Test
    public void madeUpActivationKeyIsRefused() throws Exception {
        MainActivity app = Host.start();
        // A made-up key is refused, and the phone stays inactive afterwards.
        Host.refused(Host.bridge(app).activate("CCLIC1.e30.AAAA"));
        assertFalse(Host.ok(Host.bridge(app).info()).getBoolean("active"));
    }
}
