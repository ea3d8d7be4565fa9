/*
 * Turns text into a square QR bitmap and reads QR text back from a bitmap, both through ZXing with
 * UTF-8. Encoding uses a four-module margin and medium error correction, and both directions cap
 * their input size before any pixel array is allocated.
 */
package ir.melnorex.colorcar.companion;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class QRCodeService {

    private QRCodeService() {
    }

    public static Bitmap toBitmap(String value, int requestedSize) throws Exception {
        return toBitmap(value, requestedSize, Color.BLACK);
    }

    /**
     * The 2300 limit counts UTF-16 characters, not encoded bytes, and null or empty text is
     * refused with the same message.
     */
    public static Bitmap toBitmap(String value, int requestedSize, int foregroundColor)
            throws Exception {
        if (value == null || value.isEmpty() || value.length() > 2_300) {
            throw new IllegalArgumentException(
                    "نام خودرو یا مشتری برای QR بیش از حد بلند است؛ متن‌های غیرضروری را کوتاه کنید."
            );
        }
        // The side is clamped to 420..1600 pixels, so a request of 200 gives 420 and 2000 gives
        // 1600.
        int size = Math.max(420, Math.min(requestedSize, 1_600));
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        BitMatrix matrix = new QRCodeWriter().encode(
                value, BarcodeFormat.QR_CODE, size, size, hints
        );
        // Dark modules take foregroundColor and light ones white, filled row by row to match
        // createBitmap's layout.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int offset = y * size;
            for (int x = 0; x < size; x++) {
                pixels[offset + x] = matrix.get(x, y) ? foregroundColor : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    public static String decode(Bitmap source) throws Exception {
        // The product is computed in long so that huge sides cannot overflow int; 5000 by 4000 is
        // 20 million pixels and is refused.
        if (source == null
                || (long) source.getWidth() * source.getHeight() > 16_000_000L) {
            throw new IllegalArgumentException(
                    "تصویر برای خواندن QR بیش از حد بزرگ است."
            );
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource luminance = new RGBLuminanceSource(
                width, height, pixels
        );
        // Limiting formats to QR and enabling TRY_HARDER trades speed for finding codes in photos;
        // a bitmap with no code makes ZXing throw NotFoundException.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(
                DecodeHintType.POSSIBLE_FORMATS,
                Collections.singletonList(BarcodeFormat.QR_CODE)
        );
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(luminance)), hints
        ).getText();
    }
}
