/*
 * Checks and renders a JSON paint payload holding a version, a maketId, a title, a base64 PNG
 * `sourceImage` and an optional `paintMask` PNG of the same size. `validate` decodes both images
 * only to enforce the size and dimension rules, writes the trimmed title back, and recycles the
 * bitmaps. `render` repeats that validation, decodes the images again, and tints each source pixel
 * with the matching mask pixel through `blendPixel`.
 */
package ir.melnorex.colorcar.companion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Base64;

import org.json.JSONObject;

public final class MobileMaketPaint {
    /**
     * Compared against width times height from a bounds-only decode, so oversized images are
     * rejected before any pixel memory is allocated.
     */
    public static final int MAX_PIXELS = 2_000_000;
    public static final int MAX_PNG_BYTES = 12 * 1024 * 1024;

    private MobileMaketPaint() { }

    /**
     * The base64 text is capped at 16 MiB and the decoded bytes at MAX_PNG_BYTES; the 24-byte
     * minimum also keeps the 8-byte signature loop in range, so an empty string fails here with
     * the PNG error.
     */
    private static byte[] png(String value) {
        if (value == null || value.length() > 16L * 1024L * 1024L) {
            throw new IllegalArgumentException("حجم تصویر ماکت بیش از حد مجاز است.");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("تصویر ماکت خوانده نشد.");
        }
        byte[] signature = new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        if (bytes.length < 24 || bytes.length > MAX_PNG_BYTES) {
            throw new IllegalArgumentException("تصویر ماکت باید PNG معتبر باشد.");
        }
        for (int index = 0; index < signature.length; index++) {
            if (bytes[index] != signature[index]) {
                throw new IllegalArgumentException("تصویر ماکت باید PNG معتبر باشد.");
            }
        }
        return bytes;
    }

    private static Bitmap decode(String value) {
        byte[] bytes = png(value);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled. The product is
        // taken as a long, so 50000 x 50000 = 2.5e9 is rejected instead of overflowing int.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) {
            throw new IllegalArgumentException("ابعاد ماکت باید حداکثر دو میلیون نقطه باشد.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Forces packed ARGB ints from getPixels, which is the layout blendPixel reads.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("تصویر ماکت خوانده نشد.");
        }
        return bitmap;
    }

    /**
     * A null payload returns without error. A missing version reads as 0 and a missing maketId as
     * -1, so both fail the check below.
     */
    public static void validate(JSONObject paint) throws Exception {
        if (paint == null) {
            return;
        }
        long maketId = paint.optLong("maketId", -1);
        if (paint.optInt("version") != 1 || maketId < 0 || maketId > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("اطلاعات ماکت معتبر نیست.");
        }
        String title = paint.optString("title").trim();
        if (title.isEmpty() || title.length() > 100) {
            throw new IllegalArgumentException("نام ماکت را کوتاه و روشن وارد کنید.");
        }
        Bitmap source = null;
        Bitmap mask = null;
        try {
            source = decode(paint.optString("sourceImage"));
            String maskValue = paint.optString("paintMask");
            if (!maskValue.isEmpty()) {
                mask = decode(maskValue);
                if (mask.getWidth() != source.getWidth() || mask.getHeight() != source.getHeight()) {
                    throw new IllegalArgumentException("اندازهٔ لایهٔ رنگ با ماکت یکسان نیست.");
                }
            }
            // The trimmed title is stored only after both images have decoded and matched in size.
            paint.put("title", title);
        } finally {
            if (mask != null) {
                mask.recycle();
            }
            if (source != null) {
                source.recycle();
            }
        }
    }

    /**
     * A fully transparent paint pixel returns the source unchanged, alpha included; any other
     * alpha yields an opaque result.
     */
    public static int blendPixel(int source, int paint) {
        int alpha = (paint >>> 24) & 0xff;
        if (alpha == 0) {
            return source;
        }
        int red = blendChannel((source >>> 16) & 0xff, (paint >>> 16) & 0xff, alpha);
        int green = blendChannel((source >>> 8) & 0xff, (paint >>> 8) & 0xff, alpha);
        int blue = blendChannel(source & 0xff, paint & 0xff, alpha);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Multiplies source by paint, then mixes that with the source by alpha, adding 127 to round.
     * Example: source 200, paint 100, alpha 128 gives printed 78, then (25400 + 9984 + 127) / 255
     * = 139.
     */
    private static int blendChannel(int source, int paint, int alpha) {
        int printedPaint = source * paint / 255;
        return (source * (255 - alpha) + printedPaint * alpha + 127) / 255;
    }

    /**
     * `validate` decodes and recycles both images, so they are decoded here a second time. Without
     * a mask, an immutable ARGB_8888 copy is returned and the original is recycled in finally.
     */
    public static Bitmap render(JSONObject paint) throws Exception {
        validate(paint);
        Bitmap source = decode(paint.getString("sourceImage"));
        Bitmap mask = null;
        try {
            if (paint.optString("paintMask").isEmpty()) {
                return source.copy(Bitmap.Config.ARGB_8888, false);
            }
            mask = decode(paint.getString("paintMask"));
            int width = source.getWidth();
            int height = source.getHeight();
            // MAX_PIXELS keeps width * height within int range, and `validate` has already ensured
            // the mask has these same dimensions, so reading it with this stride stays in bounds.
            int[] pixels = new int[width * height];
            int[] overlay = new int[pixels.length];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            mask.getPixels(overlay, 0, width, 0, 0, width, height);
            for (int index = 0; index < pixels.length; index++) {
                pixels[index] = blendPixel(pixels[index], overlay[index]);
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } finally {
            if (mask != null) {
                mask.recycle();
            }
            source.recycle();
        }
    }
}
