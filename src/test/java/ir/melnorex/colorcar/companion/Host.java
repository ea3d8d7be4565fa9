/*
 * Sets up the phone environment that the Robolectric tests need: a keystore provider and a fixed
 * ANDROID_ID. It starts MainActivity and reaches its WebView and registered bridge. It also
 * completes the app's save-picker request by capturing the bytes written, and checks bridge
 * answers for "ok" or a Persian error.
 */
package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import java.io.ByteArrayOutputStream;
import java.security.Security;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the phone's stand-ins (keystore provider, ANDROID_ID) and the started app. */
final class Host {
    static final String PASSWORD = "1234567890";

    private Host() {}

    static void phone() {
        // The provider is added only when missing, so calling phone() from every test registers it
        // once.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
    }

    static MainActivity start() {
        phone();
        // setup() runs the activity through onCreate, which builds the database and registers the
        // bridge.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity activity) {
        // onCreate sets the WebView as the content view, so it is the first child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("Android");
    }

    /**
     * NO_WRAP keeps the text on one line with no line breaks.
     */
    static String base64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    /** Answers the create-document request that the last call started; returns what was written. */
    static byte[] saved(MainActivity app) {
        // Takes the create-document intent that saveFile started and answers it with RESULT_OK and
        // a Uri whose output stream is captured in memory. It then checks that the page was told
        // the file was saved.
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        Uri target = Uri.parse("content://documents/" + request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, written);
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("onSaved(\"فایل ذخیره شد.\")", shadowOf(web(app)).getLastEvaluatedJavascript());
        return written.toByteArray();
    }

    static JSONObject ok(String answer) throws Exception {
        JSONObject value = new JSONObject(answer);
        assertTrue(answer, value.getBoolean("ok"));
        return value;
    }

    /** The Persian message of a refused call. */
    static String refused(String answer) throws Exception {
        JSONObject value = new JSONObject(answer);
        assertFalse(answer, value.getBoolean("ok"));
        // (?s) lets the dot match line breaks. The range is the Arabic block that Persian text
        // uses.
        assertTrue(answer, value.getString("error").matches("(?s).*[\u0600-\u06FF].*"));
        return value.getString("error");
    }
}
