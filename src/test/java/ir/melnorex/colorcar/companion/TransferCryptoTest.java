package ir.melnorex.colorcar.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferCryptoTest {
    private static final String SOURCE = "0123456789abcdef0123456789abcdef";

    private static byte[] single() throws Exception {
        byte[] plain = new JSONObject().put("format", "melnorex.colorcar.mobile").put("version", 1)
            .put("sourceId", SOURCE).put("recordCount", 0).put("records", new JSONArray())
            .toString().getBytes(StandardCharsets.UTF_8);
        return TransferCrypto.encrypt(plain, Host.PASSWORD.toCharArray());
    }

    @Test
    public void encryptedSourceIsReadBack() throws Exception {
        JSONArray batches = MobileBranchBundle.decode(single(), Host.PASSWORD.toCharArray());
        assertEquals(1, batches.length());
        assertEquals(SOURCE, batches.getJSONObject(0).getString("sourceId"));
    }

    @Test
    public void wrongPasswordIsRefusedInPersian() throws Exception {
        byte[] file = single();
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
            () -> MobileBranchBundle.decode(file, "0987654321".toCharArray()));
        assertTrue(error.getMessage().matches(".*[\u0600-\u06FF].*"));
    }

    @Test
    public void persianDigitsReachCallersAsAscii() {
        assertEquals("123ab45", MobileData.vinKey(" ۱۲۳ab ٤٥ "));
    }
}
