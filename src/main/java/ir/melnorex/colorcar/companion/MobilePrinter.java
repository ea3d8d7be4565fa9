/*
 * Turns an inspection record and a JSON print template into a single page, either as an Android
 * print job backed by a one-page PDF or as an in-memory bitmap. Both paths first copy the inputs,
 * then run prepareLayout, which validates the template, removes or adds the body-map, QR,
 * tracking-code and manager-signature boxes and positions them, and then check the record's
 * tracking code and QR text. After that the layout is treated as fixed. renderPage paints the
 * background, text boxes, QR, signature and body map in PDF points, multiplying millimetre
 * positions by POINTS_PER_MM. For printing, a text-fit check on the UI thread may warn first, and
 * the Adapter re-checks the paper size before rendering on its own worker thread.
 */
package ir.melnorex.colorcar.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobilePrinter {
    /**
     * Total field cap: the 120 ordinary fields of MAX_ORDINARY_FIELDS plus one box each for the
     * three security bindings that validate counts separately.
     */
    private static final int MAX_FIELDS = 123;
    private static final int MAX_ORDINARY_FIELDS = 120;
    /**
     * Minimum distance in millimetres between an automatically placed QR, tracking-code or
     * signature box and the paper edge.
     */
    private static final double SECURITY_MARGIN_MM = 6;
    /**
     * 72 points per inch divided by 25.4 mm per inch. It converts template millimetres into the
     * point units of PDF pages and of the scaled canvas in renderImage; for example, 210 mm
     * becomes about 595.3 points.
     */
    private static final float POINTS_PER_MM = 2.8346457F;
    private MobilePrinter() {}

    /**
     * Overload with no options, so prepareLayout reads printBackground from the template and
     * includes the body map.
     */
    public static void print(final Activity a, final JSONObject r, final JSONObject tpl, final JSONObject body) {
        print(a, r, tpl, body, null);
    }

    /**
     * Entry point for printing. It returns silently for a null or finishing activity. Any failure
     * while preparing is shown as a toast on the UI thread.
     */
    public static void print(final Activity a, final JSONObject r, final JSONObject tpl, final JSONObject body,
                             final JSONObject options) {
        if (a == null || a.isFinishing()) return;
        try {
            // The record is copied through a string round trip, so the UI-thread check and the PDF
            // writer thread read a detached copy rather than the caller's object.
            final JSONObject recordCopy = new JSONObject(r.toString());
            final JSONObject layout = prepareLayout(tpl, options);
            requireSecurity(recordCopy);
            final JSONObject bodyCopy = body == null ? null : new JSONObject(body.toString());
            validate(layout);
            // The overflow check builds text layouts and the dialog needs the UI thread, so both
            // run there. The print job starts directly only when nothing overflows, and otherwise
            // only after the user accepts the warning.
            a.runOnUiThread(() -> {
                try {
                    final List<String> overflow = findOverflow(a, recordCopy, layout);
                    final Runnable startPrint = () -> startPrint(a, recordCopy, layout, bodyCopy);
                    if (!overflow.isEmpty()) {
                        // The negative button just closes the dialog, so nothing is printed; the
                        // positive one continues to the system print preview.
                        new AlertDialog.Builder(a).setTitle("بررسی جا شدن متن روی برگه")
                            .setMessage("متن این کادرها ممکن است کامل در فضای خود جا نشود: "
                                + TextUtils.join("، ", overflow)
                                + "\nپیش‌نمایش PDF را کنترل کنید. برای اصلاح، اندازه کادر یا قلم قالب را تغییر دهید.")
                            .setNegativeButton("بازگشت", null)
                            .setPositiveButton("مشاهده پیش‌نمایش", (d, w) -> startPrint.run()).show();
                    } else startPrint.run();
                } catch (Exception e) { showError(a, e); }
            });
        } catch (Exception e) { a.runOnUiThread(() -> showError(a, e)); }
    }

    /**
     * Renders the same page as the PDF into a bitmap at a fixed 200 dpi. The caller owns the
     * returned bitmap. On any rendering error the bitmap is recycled before the exception is
     * rethrown, so no half-drawn bitmap escapes.
     */
    public static Bitmap renderImage(final Context context, final JSONObject r,
                                    final JSONObject template, final JSONObject body,
                                    final JSONObject options) throws Exception {
        final JSONObject recordCopy = new JSONObject(r.toString());
        final JSONObject layout = prepareLayout(template, options);
        final JSONObject bodyCopy = body == null ? null : new JSONObject(body.toString());
        requireSecurity(recordCopy);
        // For A4 portrait this gives 1654 x 2339 pixels (210 mm * 200 / 25.4 = 1653.5, rounded).
        final int[] size = imageDimensions(layout, 200);
        final Bitmap result = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        try {
            final Canvas canvas = new Canvas(result);
            // renderPage works in points (1/72 inch), so scaling by 200/72 maps the 595.3-point A4
            // width onto the 1654-pixel bitmap.
            final float scale = 200f / 72f;
            canvas.scale(scale, scale);
            renderPage(context, canvas, recordCopy, layout, bodyCopy);
            return result;
        } catch (Exception e) { result.recycle(); throw e; }
    }

    /**
     * Converts the paper size to pixels at the given dpi, accepting only 96 to 300 dpi and at most
     * 12 million pixels. At 300 dpi, A4 portrait is 2480 x 3508, about 8.7 million pixels, so
     * every allowed A4 or A5 size passes the pixel cap.
     */
    static int[] imageDimensions(final JSONObject template, final int dpi) {
        if (dpi < 96 || dpi > 300) throw new IllegalArgumentException("وضوح تصویر باید بین۹۶تا۳۰۰dpi باشد.");
        final float[] mm = paperMm(template);
        final int width = Math.round(mm[0] * dpi / 25.4f);
        final int height = Math.round(mm[1] * dpi / 25.4f);
        // The product is computed in long, so a large width times height cannot wrap around before
        // the comparison.
        if ((long) width * height > 12_000_000L)
            throw new IllegalArgumentException("تصویر برگه بیش از حد بزرگ است.");
        return new int[] { width, height };
    }

    /**
     * Resolves the stored template, then shapes it for one output. The printBackground flag comes
     * from options when they are given and otherwise from the template, and includeBodyMap is true
     * unless options explicitly set it false. Validation runs both before and after the changes,
     * because fields are added, removed and moved in between and must still satisfy the count and
     * bounds rules.
     */
    public static JSONObject prepareLayout(final JSONObject template, final JSONObject options) throws Exception {
        final JSONObject layout = MobileReportTemplate.resolve(template);
        validate(layout);
        ensureEditableSecurityFields(layout);
        final boolean printBackground = options == null
            ? layout.optBoolean("printBackground")
            : options.optBoolean("printBackground");
        final boolean includeBodyMap = options == null || options.optBoolean("includeBodyMap", true);
        layout.put("printBackground", printBackground);
        final JSONArray fields = layout.getJSONArray("fields");
        // Iterates backwards, so removing an element does not shift indices still to be visited.
        // Without background printing every ManagerSignature box is dropped, which matches
        // signatureAllowed's own need for printBackground.
        for (int index = fields.length() - 1; index >= 0; index--) {
            final String binding = fields.getJSONObject(index).optString("binding");
            if ((!includeBodyMap && "BodyMap".equals(binding))
                    || (!printBackground && "ManagerSignature".equals(binding))) {
                fields.remove(index);
            }
        }
        // When the body map is requested, at least one BodyMap box must be visible. Otherwise
        // preparation fails with an explanatory message instead of printing a sheet without the
        // map.
        if (includeBodyMap) {
            boolean visibleBodyMap = false;
            for (int index = 0; index < fields.length(); index++) {
                final JSONObject field = fields.getJSONObject(index);
                if ("BodyMap".equals(field.optString("binding")) && field.optBoolean("visible", true)) {
                    visibleBodyMap = true;
                }
            }
            if (!visibleBodyMap) {
                throw new IllegalArgumentException("در قالب انتخاب‌شده کادر نمایان نقشهٔ بدنه نیست. "
                    + "قالب دارای نقشه را انتخاب کنید؛ مدیر می‌تواند «قالب آماده با نقشهٔ بدنه» را در رایانه ذخیره و منتقل کند. "
                    + "برای چاپ آگاهانه بدون نقشه، گزینهٔ نقشهٔ بدنه را خاموش کنید.");
            }
        }
        // The signature box is guaranteed, enlarged and repositioned only when background printing
        // is on; otherwise it was removed above.
        if (printBackground) ensureManagerSignature(layout);
        validate(layout);
        return layout;
    }

    /**
     * Bindings that validate counts apart from the 120 ordinary fields.
     */
    private static boolean securityBinding(final String binding) {
        return "TrackingCode".equals(binding) || "VerificationQr".equals(binding)
            || "ManagerSignature".equals(binding);
    }

    /**
     * Adds a 45 x 45 mm QR box and a 76 x 20 mm tracking-code box if the template lacks them. Once
     * the securityFieldsConfigured flag is set, later calls skip this step even if the boxes are
     * absent. The QR box is added first, so it claims bottom-right space before the tracking-code
     * box searches around it.
     */
    private static void ensureEditableSecurityFields(final JSONObject layout) throws Exception {
        if (layout.optBoolean("securityFieldsConfigured", false)) return;
        addMissingEditableField(layout, "VerificationQr", 45d, 45d);
        addMissingEditableField(layout, "TrackingCode", 76d, 20d);
        layout.put("securityFieldsConfigured", true);
    }

    /**
     * Appends a new box for binding unless a field already uses that binding, then searches for a
     * free spot. Paper coordinates are template x and y plus the print offset.
     */
    private static void addMissingEditableField(final JSONObject layout, final String binding,
                                                final double width, final double height)
            throws Exception {
        final JSONArray fields = layout.getJSONArray("fields");
        for (int index = 0; index < fields.length(); index++) {
            if (binding.equals(fields.getJSONObject(index).optString("binding"))) return;
        }
        // Builds a unique id: the base id, or base-1, base-2 and so on while earlier candidates
        // are taken.
        final String base = "system-print-" + binding;
        String candidate = base;
        final Set<String> identifiers = new HashSet<>();
        for (int index = 0; index < fields.length(); index++) {
            identifiers.add(fields.getJSONObject(index).optString("id"));
        }
        for (int suffix = 1; identifiers.contains(candidate); suffix++) {
            candidate = base + "-" + suffix;
        }
        // The tracking box is centred and bold and the QR box right-aligned. The caption is what
        // the overflow warning lists for the box.
        final boolean tracking = "TrackingCode".equals(binding);
        final JSONObject field = new JSONObject()
            .put("id", candidate)
            .put("binding", binding)
            .put("caption", tracking ? "کد پیگیری و وضعیت اعتبار" : "QR اعتبارسنجی برگه")
            .put("text", "").put("x", 0).put("y", 0).put("width", width).put("height", height)
            .put("fontName", "Tahoma").put("fontSize", 10)
            .put("alignment", tracking ? "Center" : "Right")
            .put("colorArgb", 0xFF000000).put("bold", tracking)
            .put("visible", true);
        fields.put(field);
        final double offsetX = number(layout, "offsetX", 0);
        final double offsetY = number(layout, "offsetY", 0);
        final float[] mm = paperMm(layout);
        // Search window in paper coordinates: at least SECURITY_MARGIN_MM from every edge, and
        // also inside the template area, so the stored x stays between 0 and paper width minus box
        // width. For A4 portrait with no offset, the QR box starts at left 159 (210 - 6 - 45) and
        // top 246 (297 - 6 - 45).
        final double leftBase = Math.max(SECURITY_MARGIN_MM, offsetX);
        final double left = Math.min(mm[0] - SECURITY_MARGIN_MM - width, mm[0] + offsetX - width);
        final double topBase = Math.max(SECURITY_MARGIN_MM, offsetY);
        final double top = Math.min(mm[1] - SECURITY_MARGIN_MM - height, mm[1] + offsetY - height);
        // Scans rows from the bottom up, and within each row columns from right to left, in 2 mm
        // steps. It takes the first spot where occupied finds no overlap; the 0.001 slack keeps
        // the last step from being lost to floating-point error.
        for (double relativeTop = top; relativeTop >= topBase - 0.001; relativeTop -= 2d) {
            for (double relativeLeft = left; relativeLeft >= leftBase - 0.001; relativeLeft -= 2d) {
                if (!occupied(fields, field, relativeLeft, relativeTop, width, height,
                        offsetX, offsetY)) {
                    field.put("x", relativeLeft - offsetX);
                    field.put("y", relativeTop - offsetY);
                    return;
                }
            }
        }
        // When no spot is free, the box is still kept but clamped onto the template area at the
        // bottom: on the left for the tracking code and on the right for the QR. It may then
        // overlap other boxes.
        field.put("x", Math.max(0d, Math.min(mm[0] - width,
            (tracking ? leftBase : left) - offsetX)));
        field.put("y", Math.max(0d, Math.min(mm[1] - height, top - offsetY)));
    }

    /**
     * Makes sure exactly one visible manager-signature box of at least 55 x 20 mm exists inside
     * the 6 mm margin and clear of other visible boxes. It keeps the first visible signature box,
     * or the first one if none is visible, and deletes the rest. A missing box is created with a
     * fixed system id.
     */
    private static void ensureManagerSignature(final JSONObject layout) throws Exception {
        final JSONArray fields = layout.getJSONArray("fields");
        JSONObject field = null;
        for (int index = 0; index < fields.length(); index++) {
            final JSONObject candidate = fields.getJSONObject(index);
            if ("ManagerSignature".equals(candidate.optString("binding"))
                    && (field == null
                    || (!field.optBoolean("visible", true) && candidate.optBoolean("visible", true)))) {
                field = candidate;
            }
        }
        boolean generated = false;
        if (field == null) {
            generated = true;
            for (int index = 0; index < fields.length(); index++) {
                // Unlike addMissingEditableField, the fixed id gets no suffix; a template already
                // using that id for another box is rejected.
                if ("system-print-ManagerSignature".equals(fields.getJSONObject(index).optString("id"))) {
                    throw new IllegalArgumentException("شناسهٔ سیستمی چاپ در قالب تکراری است.");
                }
            }
            field = new JSONObject()
                .put("id", "system-print-ManagerSignature")
                .put("binding", "ManagerSignature")
                .put("caption", "امضای مجاز مدیر")
                .put("text", "").put("x", 0).put("y", 0).put("width", 55d).put("height", 20d)
                .put("fontName", "Tahoma").put("fontSize", 10).put("alignment", "Center")
                .put("colorArgb", 0xFF000000).put("bold", true).put("visible", true);
            fields.put(field);
        }
        // Removes the other signature boxes by object identity, leaving only the chosen one.
        for (int index = fields.length() - 1; index >= 0; index--) {
            if ("ManagerSignature".equals(fields.getJSONObject(index).optString("binding"))
                    && fields.getJSONObject(index) != field) {
                fields.remove(index);
            }
        }
        // Enlarging an existing box can push it past the paper edge or onto a neighbour; the
        // checks below catch that and move the box.
        field.put("visible", true)
            .put("width", Math.max(55d, number(field, "width", 55d)))
            .put("height", Math.max(20d, number(field, "height", 20d)));
        final float[] mm = paperMm(layout);
        final double offsetX = number(layout, "offsetX", 0);
        final double offsetY = number(layout, "offsetY", 0);
        final double width = field.getDouble("width");
        final double height = field.getDouble("height");
        final double left = field.getDouble("x") + offsetX;
        final double top = field.getDouble("y") + offsetY;
        final double minLeft = Math.max(SECURITY_MARGIN_MM, offsetX);
        final double maxLeft = Math.min(mm[0] - SECURITY_MARGIN_MM - width,
            mm[0] + offsetX - width);
        final double minTop = Math.max(SECURITY_MARGIN_MM, offsetY);
        final double maxTop = Math.min(mm[1] - SECURITY_MARGIN_MM - height,
            mm[1] + offsetY - height);
        // A user-placed box that already fits the margin and the template area (the right and
        // bottom bounds of the search below) and overlaps nothing keeps its position, with
        // 0.01 mm slack for rounding at the edge. A generated box starts at 0,0 and so always
        // goes through the search.
        if (!generated && left >= SECURITY_MARGIN_MM && top >= SECURITY_MARGIN_MM
                && left <= maxLeft + 0.01d && top <= maxTop + 0.01d
                && !occupied(fields, field, left, top, width, height, offsetX, offsetY)) return;
        // Same bottom-right-first 2 mm search as addMissingEditableField, but with no fallback: if
        // nothing is free, preparation fails and the template must be rearranged.
        for (double y = maxTop; y >= minTop - 0.001; y -= 2d) {
            for (double x = maxLeft; x >= minLeft - 0.001; x -= 2d) {
                if (!occupied(fields, field, x, y, width, height, offsetX, offsetY)) {
                    field.put("x", x - offsetX);
                    field.put("y", y - offsetY);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("برای «" + field.optString("caption", "ManagerSignature")
            + "» فضای خالی نیست؛ جانمایی قالب را در رایانه اصلاح کنید.");
    }

    /**
     * Reports whether a box at left and top (paper coordinates) would touch any other visible
     * field, with each rectangle grown by 1 mm so neighbours keep a gap. For example, a box ending
     * at 100 mm counts as overlapping one that starts at 100.5 mm, because 100 + 1 > 100.5. Every
     * visible field needs numeric x, y, width and height, otherwise getDouble throws.
     */
    private static boolean occupied(final JSONArray fields, final JSONObject self, final double left,
                                    final double top, final double width, final double height,
                                    final double offsetX, final double offsetY) throws Exception {
        for (int index = 0; index < fields.length(); index++) {
            final JSONObject other = fields.getJSONObject(index);
            // The box being placed is already in fields, so it is skipped by identity; invisible
            // boxes do not block space.
            if (other == self || !other.optBoolean("visible", true)) continue;
            final double otherLeft = other.getDouble("x") + offsetX;
            final double otherTop = other.getDouble("y") + offsetY;
            if (left - 1d < otherLeft + other.getDouble("width")
                    && left + width + 1d > otherLeft
                    && top - 1d < otherTop + other.getDouble("height")
                    && top + height + 1d > otherTop) return true;
        }
        return false;
    }

    /**
     * A signature image is drawn only when background printing is on, the record is marked
     * authorized and signature data is present; otherwise the signature box stays blank.
     */
    static boolean signatureAllowed(final JSONObject record, final JSONObject layout) {
        return layout.optBoolean("printBackground") && record.optBoolean("isAuthorized")
            && !record.optString("managerSignatureData").isEmpty();
    }

    /**
     * Requires a tracking code of at most 120 characters, and QR text of at most 2300 characters
     * made only of printable ASCII (space through tilde). Blank values fail first; the blank check
     * trims, but the length limits use the raw strings.
     */
    static void requireSecurity(final JSONObject record) {
        if (record.optString("trackingCode").trim().isEmpty()
                || record.optString("verificationQr").trim().isEmpty()) {
            throw new IllegalArgumentException("شناسه و QR برگه آماده نیست؛ پرونده را دوباره برای خروجی باز کنید.");
        }
        if (record.optString("trackingCode").length() > 120
                || record.optString("verificationQr").length() > 2300
                || !record.optString("verificationQr").matches("[\\x20-\\x7E]+")) {
            throw new IllegalArgumentException("محتوای QR برای چاپ طولانی یا غیرمجاز است؛ "
                + "نام خودرو یا مشتری را کوتاه و خروجی را دوباره تهیه کنید.");
        }
    }

    /**
     * Opens the system print dialog with media size and orientation taken from the template, 300
     * dpi resolution, no minimum margins and colour mode, so the preview starts on the matching
     * sheet. The job name carries the record code when it is positive and a draft suffix
     * otherwise.
     */
    private static void startPrint(final Activity a, final JSONObject r, final JSONObject tpl, final JSONObject body) {
        try {
            final PrintManager pm = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
            if (pm == null) throw new IllegalStateException("سرویس چاپ اندروید در دسترس نیست.");
            // Any paper value other than A5 requests A4, matching paperMm.
            PrintAttributes.MediaSize size = "A5".equals(tpl.optString("paper"))
                ? PrintAttributes.MediaSize.ISO_A5 : PrintAttributes.MediaSize.ISO_A4;
            size = tpl.optBoolean("landscape") ? size.asLandscape() : size.asPortrait();
            final PrintAttributes attr = new PrintAttributes.Builder().setMediaSize(size)
                .setResolution(new PrintAttributes.Resolution("melnorex_pdf", "PDF 300dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
            pm.print("Melnorex_Inspection_" + (r.optLong("code", 0) > 0 ? Long.toString(r.optLong("code")) : "Draft"),
                new Adapter(a, r, tpl, body), attr);
        } catch (Exception e) { showError(a, e); }
    }

    /**
     * Shows the exception message, but substitutes a generic hint when the message is missing or
     * longer than 350 characters.
     */
    private static void showError(Activity a, Exception e) {
        String message = e.getMessage();
        Toast.makeText(a, message == null || message.length() > 350
            ? "ساخت فایل چاپ انجام نشد؛ قالب و اندازه کادرها را بررسی کنید."
            : message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null range means every page. Otherwise the single page (index 0) is needed if any range
     * starts at or before it and ends at or after it, which includes the framework's all-pages
     * range.
     */
    static boolean includesFirstPage(final PageRange[] range) {
        if (range == null) return true;
        for (final PageRange item : range) if (item.getStart() <= 0 && item.getEnd() >= 0) return true;
        return false;
    }

    /**
     * Paper size in millimetres as width and height: A5 is 148 x 210 and any other value 210 x 297
     * (A4), swapped when landscape. For example, A5 landscape gives 210 x 148.
     */
    static float[] paperMm(JSONObject t) {
        boolean a5 = "A5".equals(t.optString("paper"));
        float w = a5 ? 148f : 210f, h = a5 ? 210f : 297f;
        return t.optBoolean("landscape") ? new float[]{h, w} : new float[]{w, h};
    }

    /**
     * Throws on the first broken rule. The template must have format version 1 (a missing version
     * counts as 1), A4 or A5 paper, offsets within ±20 mm, and at most MAX_FIELDS entries in
     * fields. Each field needs a unique non-empty id, a known alignment and binding, a font name
     * up to 100 characters, fixed text up to 4000 characters and a font size of 6 to 36.
     */
    static void validate(JSONObject t) {
        if (t == null || t.optInt("version", 1) != 1
                || !"A4".equals(t.optString("paper")) && !"A5".equals(t.optString("paper")))
            throw new IllegalArgumentException("اندازه قالب باید A4 یا A5 باشد.");
        float[] mm = paperMm(t);
        double offsetX = number(t, "offsetX", 0), offsetY = number(t, "offsetY", 0);
        if (Math.abs(offsetX) > 20 || Math.abs(offsetY) > 20)
            throw new IllegalArgumentException("جابجایی چاپ باید حداکثر ۲۰ میلی‌متر باشد.");
        JSONArray fields = t.optJSONArray("fields");
        if (fields == null || fields.length() > MAX_FIELDS)
            throw new IllegalArgumentException("تعداد فیلدهای قالب معتبر نیست.");
        Set<String> ids = new HashSet<>();
        final Set<String> securityFields = new HashSet<>();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f == null) throw new IllegalArgumentException("فیلد قالب معتبر نیست.");
            if (f.optString("id").isEmpty() || !ids.add(f.optString("id")))
                throw new IllegalArgumentException("شناسه کادر چاپ خالی یا تکراری است.");
            if (!Arrays.asList("Right", "Center", "Left").contains(f.optString("alignment", "Right")))
                throw new IllegalArgumentException("تراز متن معتبر نیست.");
            if (f.optString("fontName", "Tahoma").length() > 100)
                throw new IllegalArgumentException("نام قلم معتبر نیست.");
            // Missing x or y default to -1 and missing width or height to 0, so all four must be
            // present. Boxes must be at least 2 mm each way and lie on the template area, with
            // 0.05 mm slack on the right and bottom.
            double x = number(f, "x", -1), y = number(f, "y", -1);
            double w = number(f, "width", 0), h = number(f, "height", 0);
            double font = number(f, "fontSize", 10);
            if (x < 0 || y < 0 || w < 2 || h < 2 || x + w > mm[0] + .05 || y + h > mm[1] + .05
                    || font < 6 || font > 36) throw new IllegalArgumentException("اندازه یا موقعیت یک کادر چاپ معتبر نیست.");
            // The offset is applied afterwards: a visible box must also stay on paper once
            // shifted. Signature boxes are exempt from this check; ensureManagerSignature keeps
            // them inside the 6 mm margin in paper coordinates when it places them.
            if (f.optBoolean("visible", true) && !"ManagerSignature".equals(f.optString("binding"))
                    && (x + offsetX < 0 || y + offsetY < 0
                    || x + offsetX + w > mm[0] + .05 || y + offsetY + h > mm[1] + .05))
                throw new IllegalArgumentException("جابجایی چاپ یکی از کادرها را بیرون کاغذ برده است.");
            if (!isKnownBinding(f.optString("binding")))
                throw new IllegalArgumentException("فیلد چاپ شناخته نشد.");
            if (f.optString("text").length() > 4000)
                throw new IllegalArgumentException("متن ثابت قالب بیش از حد طولانی است.");
            if (securityBinding(f.optString("binding"))) securityFields.add(f.optString("binding"));
        }
        // Each security binding is counted once through the set, so extra boxes with those
        // bindings count as ordinary. For example, 123 fields including all three security
        // bindings leave 120 ordinary ones and pass, while 123 fields with only two of them give
        // 121 and fail.
        if (fields.length() - securityFields.size() > MAX_ORDINARY_FIELDS)
            throw new IllegalArgumentException("قالب حداکثر ۱۲۰ فیلد معمولی، همراه کادر QR، کد پیگیری و امضا دارد.");
    }

    /**
     * Reads a numeric property, using fallback when it is absent, and rejects NaN and infinite
     * values so later geometry never sees them.
     */
    private static double number(JSONObject object, String name, double fallback) {
        double value = object.optDouble(name, fallback);
        if (Double.isNaN(value) || Double.isInfinite(value))
            throw new IllegalArgumentException("اندازه عددی قالب معتبر نیست.");
        return value;
    }

    /**
     * Checklist bindings are one of the three prefixes followed by 1 to 16: Titles16 is known,
     * while Titles0 and Titles17 are not. Every other binding must appear in the fixed list.
     */
    private static boolean isKnownBinding(String binding) {
        if (binding.matches("(?:Titles|ChkSalem|ChkBazdid)(?:[1-9]|1[0-6])")) return true;
        return Arrays.asList("Code", "Date", "TimeCreate", "TitlePerson", "Tel", "TitleCar", "TitleColor",
                "TitlePlaque", "Plaque1", "Plaque2", "Plaque3", "PlaqueAlephatec", "ChassicNumber",
                "EngineNumber", "Model", "Functions", "CodeNational", "CodeKarshenas", "UserName",
                "InspectorName", "Summary", "Instrument", "ReferenceMicrons", "ReviewStatus", "Branch", "Title", "Title2",
                "Titles", "Price", "Price2", "PriceOther", "PriceRemine", "BodyMap",
                "TrackingCode", "VerificationQr", "ManagerSignature", "CustomText").contains(binding);
    }

    /**
     * Resolves the text shown for a field. For version-1 checklists, a Titles, ChkSalem or
     * ChkBazdid binding reads the checklist item whose index equals the number in the binding;
     * ChkSalem12, for example, reads the salem value of item 12. If no item matches, it falls
     * through to the general lookup below. Image bindings yield empty text because renderPage
     * draws them separately.
     */
    static String value(JSONObject r, JSONObject f) {
        final String binding = f.optString("binding");
        if (binding.matches("(?:Titles|ChkSalem|ChkBazdid)(?:[1-9]|1[0-6])")
                && r.optInt("checklistVersion") == 1) {
            final int index = Integer.parseInt(binding.replaceFirst(
                "^(?:Titles|ChkSalem|ChkBazdid)", ""));
            final String field = binding.startsWith("Titles") ? "title" : binding.startsWith("ChkSalem")
                ? "salem" : "bazdid";
            final JSONArray checklist = r.optJSONArray("checklist");
            if (checklist != null) for (int entry = 0; entry < checklist.length(); entry++) {
                final JSONObject item = checklist.optJSONObject(entry);
                if (item != null && item.optInt("index") == index)
                    return item.isNull(field) ? "" : item.optString(field, "");
            }
        }
        if ("CustomText".equals(binding)) return f.optString("text");
        if ("BodyMap".equals(binding) || "VerificationQr".equals(binding)
                || "ManagerSignature".equals(binding)) return "";
        // The tracking box gets two lines: the code, then a status line chosen by isAuthorized.
        if ("TrackingCode".equals(binding)) {
            return "کد پیگیری: " + r.optString("trackingCode") + "\n"
                + (r.optBoolean("isAuthorized") ? "دارای امضای دیجیتال"
                    : "پیش‌نویس ـ فاقد تأیید دیجیتال");
        }
        // The bindings in this switch read a named record property, but only when the record has
        // that key; otherwise they fall through to the legacy lookup like other bindings.
        String direct = null;
        switch (binding) {
            case "ReviewStatus": return r.optBoolean("reviewed", false) ? "بازبینی شده" : "پیش‌نویس";
            case "Date": direct = "date"; break;
            case "TitlePerson": direct = "customer"; break;
            case "Tel": direct = "mobile"; break;
            case "TitleCar": direct = "car"; break;
            case "TitlePlaque": direct = "plate"; break;
            case "ChassicNumber": direct = "serial"; break;
            case "InspectorName": direct = "inspector"; break;
            case "Summary": direct = "summary"; break;
            case "Instrument": direct = "instrument"; break;
            case "ReferenceMicrons": direct = "referenceMicrons"; break;
        }
        if (direct != null && r.has(direct)) return safeString(r, direct);
        // A code of zero or less, or no code at all, prints the draft label.
        if ("Code".equals(binding)) return r.optLong("code", 0) > 0
            ? Long.toString(r.optLong("code")) : "پیش‌نویس";
        // Remaining bindings read the same-named property of the record's legacy object, with
        // per-binding fallbacks: Functions prefers a non-empty Kilometer, Model falls back to
        // Year, UserName to inspector and TitleColor to color.
        final JSONObject legacy = r.optJSONObject("legacy");
        String value = legacy == null ? "" : safeString(legacy, binding);
        if ("Functions".equals(binding) && legacy != null
                && !safeString(legacy, "Kilometer").isEmpty())
            value = safeString(legacy, "Kilometer");
        if ("Model".equals(binding) && value.isEmpty() && legacy != null)
            value = safeString(legacy, "Year");
        if ("UserName".equals(binding) && value.isEmpty()) value = safeString(r, "inspector");
        if ("TitleColor".equals(binding) && value.isEmpty()) value = safeString(r, "color");
        // Cuts a time after the minutes: 8:05:30 has its second colon at index 4 and becomes 8:05.
        if ("TimeCreate".equals(binding) && value.matches("^\\d{1,2}:\\d{2}:.*"))
            value = value.substring(0, value.indexOf(':', value.indexOf(':') + 1));
        // Price bindings are reformatted with grouping and up to two decimals in US symbols, after
        // existing commas are removed: 1234567.891 becomes 1,234,567.89 and 12000 becomes 12,000.
        // Text that is not a number is printed as it is.
        if (binding.startsWith("Price") && !value.trim().isEmpty()) {
            try {
                value = new DecimalFormat("#,##0.##",
                    DecimalFormatSymbols.getInstance(Locale.US))
                    .format(new BigDecimal(value.replace(",", "")));
            } catch (NumberFormatException ignored) { /* متن خام را چاپ کن */ }
        }
        return value;
    }

    /**
     * Treats a missing object, a JSON null or an absent key as empty text.
     */
    private static String safeString(final JSONObject object, final String name) {
        return object == null || object.isNull(name) ? "" : object.optString(name, "");
    }

    /**
     * Draws one page in point units onto the given canvas. Each visible field is clipped to its
     * own box so nothing spills into neighbours. The canvas is restored in finally, so a failing
     * field cannot leave its clip behind.
     */
    private static void renderPage(Context c, Canvas canvas, JSONObject r, JSONObject tpl, JSONObject body)
            throws Exception {
        float[] mm = paperMm(tpl);
        canvas.drawColor(Color.WHITE);
        // The background is drawn only for printBackground and is stretched over the whole page
        // regardless of its aspect ratio; the bitmap is recycled right after drawing.
        if (tpl.optBoolean("printBackground") && !tpl.optString("backgroundBase64").isEmpty()) {
            Bitmap bg = decodeImage(tpl.optString("backgroundBase64"));
            try {
                canvas.drawBitmap(bg, null, new RectF(0, 0, mm[0] * POINTS_PER_MM, mm[1] * POINTS_PER_MM),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            } finally { bg.recycle(); }
        }
        JSONArray fields = tpl.getJSONArray("fields");
        float offsetX = (float) number(tpl, "offsetX", 0), offsetY = (float) number(tpl, "offsetY", 0);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            if (!f.optBoolean("visible", true)) continue;
            // Box in points from template millimetres plus print offset; for example, x 10 mm with
            // a 2 mm offset starts at about 34.0 points.
            RectF bounds = new RectF(
                (float) (f.getDouble("x") + offsetX) * POINTS_PER_MM,
                (float) (f.getDouble("y") + offsetY) * POINTS_PER_MM, 0, 0);
            bounds.right = bounds.left + (float) f.getDouble("width") * POINTS_PER_MM;
            bounds.bottom = bounds.top + (float) f.getDouble("height") * POINTS_PER_MM;
            int clip = canvas.save(); canvas.clipRect(bounds);
            try {
                String binding = f.optString("binding");
                if ("VerificationQr".equals(binding)) {
                    // The white rectangle gives the QR a plain backing over any background image.
                    // The QR is drawn without bitmap filtering, so scaling keeps its edges sharp.
                    Paint white = new Paint(); white.setColor(Color.WHITE); canvas.drawRect(bounds, white);
                    Bitmap qr = QRCodeService.toBitmap(r.getString("verificationQr"), 900,
                        f.optInt("colorArgb", Color.BLACK));
                    try { drawFitBitmap(canvas, qr, bounds, false); } finally { qr.recycle(); }
                } else if ("ManagerSignature".equals(binding)) {
                    // When signatureAllowed is false the box is left empty. The signature is
                    // decoded with transparency kept, so the background shows through it.
                    if (signatureAllowed(r, tpl)) {
                        Bitmap sig = decodeImage(r.optString("managerSignatureData"), true);
                        try { drawFitBitmap(canvas, sig, bounds, true); } finally { sig.recycle(); }
                    }
                } else if ("BodyMap".equals(binding)) {
                    // A record with its own maketPaint data is drawn from that. Otherwise body
                    // geometry must have been supplied and, when the record names a template, that
                    // name must equal the body's key.
                    final JSONObject maketPaint = r.optJSONObject("maketPaint");
                    if (maketPaint != null) {
                        final Bitmap maket = MobileMaketPaint.render(maketPaint);
                        try { drawFitBitmap(canvas, maket, bounds, true); } finally { maket.recycle(); }
                    } else {
                        if (body == null) throw new IllegalArgumentException(
                            "الگوی هندسی بدنه برای چاپ این پرونده منتقل نشده است.");
                        if (!r.optString("template").isEmpty()
                                && !r.optString("template").equals(body.optString("key")))
                            throw new IllegalArgumentException("الگوی هندسی با نوع بدنه پرونده مطابقت ندارد.");
                        drawBodyMap(c, canvas, bounds, r, body);
                    }
                } else {
                    drawField(c, canvas, bounds, value(r, f), f);
                }
            } finally { canvas.restoreToCount(clip); }
        }
    }

    /**
     * Font size is used directly in canvas units, which are points on PDF pages and on the scaled
     * bitmap canvas, so fontSize 10 draws at 10 pt.
     */
    private static TextPaint textPaint(Context c, JSONObject f) {
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize((float) number(f, "fontSize", 10)); paint.setColor(f.optInt("colorArgb", Color.BLACK));
        paint.setTypeface(resolveFont(c, f.optString("fontName", "Tahoma"), f.optBoolean("bold")));
        return paint;
    }

    /**
     * Maps a font name, lowercased and stripped of spaces, to a typeface. Names containing the
     * first token load the bold or regular asset file, and names in the map load their single file
     * with bold applied as a style. Any load failure falls through to a system family: serif for
     * names containing times, or containing serif but not sans, and sans-serif otherwise. For
     * example, Sans Serif becomes sansserif and gets sans-serif.
     */
    private static Typeface resolveFont(Context c, String name, boolean bold) {
        String key = name.toLowerCase(Locale.ROOT).replace(" ", "");
        if (key.contains("vazir")) try { return Typeface.createFromAsset(c.getAssets(),
            "fonts/Vazirmatn-" + (bold ? "Bold" : "Regular") + ".ttf"); } catch (RuntimeException ignored) { }
        Map<String, String> files = new HashMap<>();
        files.put("bnazanin", "BNAZANIN.TTF"); files.put("blotus", "BLOTUS.TTF");
        files.put("bmitra", "BMITRA.TTF");
        files.put("bzar", "BZAR.TTF"); files.put("byekan", "BYEKAN.TTF"); files.put("btitr", "BTITRBD.TTF");
        if (files.containsKey(key)) try { return Typeface.create(Typeface.createFromAsset(c.getAssets(),
            "fonts/" + files.get(key)), bold ? Typeface.BOLD : Typeface.NORMAL); } catch (RuntimeException ignored) { }
        return Typeface.create(key.contains("times") || key.contains("serif") && !key.contains("sans") ? "serif" : "sans-serif",
            bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Lays text out right to left, so ALIGN_NORMAL places it on the right and ALIGN_OPPOSITE on
     * the left; Right and any unknown value map to the right. Width is at least 1 pixel, so the
     * builder never gets a zero or negative width.
     */
    private static StaticLayout textLayout(final String text, final TextPaint paint, final int width,
                                           final String alignment) {
        final Layout.Alignment layoutAlignment = "Center".equals(alignment)
            ? Layout.Alignment.ALIGN_CENTER
            : "Left".equals(alignment) ? Layout.Alignment.ALIGN_OPPOSITE
                : Layout.Alignment.ALIGN_NORMAL;
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
            .setAlignment(layoutAlignment).setTextDirection(TextDirectionHeuristics.RTL)
            .setIncludePad(false).setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build();
    }

    /**
     * Centres the text block vertically in the box. When the text is taller than the box, it
     * starts at the top and renderPage's clip cuts off the bottom, which is the case findOverflow
     * warns about.
     */
    private static void drawField(Context c, Canvas canvas, RectF bounds, String text, JSONObject field) {
        final StaticLayout layout = textLayout(text, textPaint(c, field), Math.max(1,
                (int) Math.floor(bounds.width())), field.optString("alignment", "Right"));
        final int clip = canvas.save();
        canvas.translate(bounds.left, bounds.top  + Math.max(0, (bounds.height() - layout.getHeight()) / 2));
        layout.draw(canvas); canvas.restoreToCount(clip);
    }

    /**
     * Measures each visible text field with the same textPaint and textLayout as drawField. It
     * collects the caption, or the binding if there is no caption, of every field whose text is
     * more than 1 point taller than its box. Image bindings are skipped, and the list stops after
     * 8 names.
     */
    private static List<String> findOverflow(final Context context, final JSONObject record,
                                             final JSONObject template) throws Exception {
        final List<String> overflow = new ArrayList<>();
        final JSONArray fields = template.getJSONArray("fields");
        for (int index = 0; index < fields.length(); index++) {
            final JSONObject field = fields.getJSONObject(index);
            if (!field.optBoolean("visible", true)) continue;
            final String binding = field.optString("binding");
            if (Arrays.asList("BodyMap", "VerificationQr", "ManagerSignature").contains(binding)) continue;
            final StaticLayout layout = textLayout(value(record, field),
                textPaint(context, field),
                Math.max(1, (int) Math.floor(field.getDouble("width") * POINTS_PER_MM)),
                field.optString("alignment", "Right"));
            // For example, a 10 mm box is 28.35 points tall, so a 30-point layout is reported
            // while a 29-point one is tolerated.
            if (layout.getHeight() > field.getDouble("height") * POINTS_PER_MM + 1f) {
                overflow.add(field.optString("caption", field.optString("binding")));
            }
            if (overflow.size() >= 8) break;
        }
        return overflow;
    }

    /**
     * Scales the bitmap uniformly to fit and centres it, leaving equal gaps on the shorter side.
     * For example, a 600 x 200 pixel image in a 55 x 20 mm box (155.9 x 56.7 points) uses scale
     * 0.26, giving 155.9 x 52.0 with about 2.4 points above and below.
     */
    private static void drawFitBitmap(Canvas canvas, Bitmap b, RectF box, boolean smooth) {
        float scale = Math.min(box.width() / b.getWidth(), box.height() / b.getHeight());
        float dw = b.getWidth() * scale/2, dh = b.getHeight() * scale/2;
        canvas.drawBitmap(b, null, new RectF(box.centerX() - dw, box.centerY() - dh, box.centerX() + dw,
            box.centerY() + dh), smooth ? new Paint(Paint.FILTER_BITMAP_FLAG) : new Paint());
    }

    private static Bitmap decodeImage(String source) throws IOException { return decodeImage(source, false); }

    /**
     * Decodes base64 image data with or without a data-URI prefix; everything up to the first
     * comma is dropped. A bounds-only probe runs before any pixels are allocated. Inputs over 17
     * MiB of text, undecodable data and images above 80 million pixels are rejected.
     */
    private static Bitmap decodeImage(String source, boolean preserveTransparency) throws IOException {
        if (source.length() > 17 * 1024 * 1024) throw new IOException("تصویر قالب بیش از حد بزرگ است.");
        int separator = source.startsWith("data:") ? source.indexOf(',') : -1;
        byte[] encoded = Base64.decode(separator >= 0 ? source.substring(separator + 1) : source, Base64.DEFAULT);
        BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, probe);
        if (probe.outWidth <= 0 || probe.outHeight <= 0
                || (long) probe.outWidth * probe.outHeight > 80_000_000L)
            throw new IOException("ابعاد تصویر قالب معتبر نیست.");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Halves the resolution by powers of two until the longer side is at most 2400. For a
        // 6000-pixel side, 6000 and 3000 are both over 2400, then 1500 fits, so inSampleSize is 4.
        options.inSampleSize = 1;
        while (Math.max(probe.outWidth, probe.outHeight) / options.inSampleSize > 2400)
            options.inSampleSize *= 2;
        // RGB_565 halves memory for opaque backgrounds, while signatures use ARGB_8888 to keep
        // their alpha.
        options.inPreferredConfig = preserveTransparency ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
        if (bitmap == null) throw new IOException("تصویر قالب خوانده نشد.");
        return bitmap;
    }

    /**
     * Draws the body map in the body geometry's own units (default 600 x 880, each side up to
     * 2000), scaled uniformly and centred in the box. Layers are drawn in order: outline, up to 20
     * glass polygons, the bed rectangle, then up to 100 parts coloured by the condition of the
     * matching record panel. The title, a front label and the legend come last.
     */
    private static void drawBodyMap(Context c, Canvas canvas, RectF bounds, JSONObject record, JSONObject body)
            throws Exception {
        float w = (float) number(body, "width", 600), h = (float) number(body, "height", 880);
        if (!(w > 0 && h > 0 && w <= 2000 && h <= 2000))
            throw new IllegalArgumentException("ابعاد الگوی بدنه معتبر نیست.");
        // For example, a 600 x 880 body in a 300 x 400 point box gives scale min(0.5, 0.4545) =
        // 0.4545, so the drawing is 272.7 points wide with 13.6 points on each side.
        final float scale = Math.min(bounds.width() / w, bounds.height() / h);
        final int outer = canvas.save();
        canvas.translate(bounds.left + (bounds.width() - w * scale) / 2,
            bounds.top + (bounds.height() - h * scale) / 2);
        canvas.scale(scale, scale);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Stroke width is in body units, so the lines thin or thicken with the scale.
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(2f); line.setColor(Color.rgb(130, 146, 161));
        Path outline = polygon(body.optJSONArray("outline"));
        if (outline != null) { fill.setColor(Color.rgb(246, 249, 252)); canvas.drawPath(outline, fill); canvas.drawPath(outline, line); }
        JSONArray glass = body.optJSONArray("glass");
        if (glass != null) for (int i = 0; i < Math.min(20, glass.length()); i++) {
            Path p = polygon(glass.optJSONArray(i));
            if (p != null) { fill.setColor(Color.rgb(224, 240, 248)); canvas.drawPath(p, fill); canvas.drawPath(p, line); }
        }
        JSONObject bed = body.optJSONObject("bed");
        if (bed != null) { fill.setColor(Color.rgb(230, 235, 240)); RectF r = bounds(bed); canvas.drawRect(r, fill); canvas.drawRect(r, line); }

        // Record panels indexed by key, reading at most 100; a duplicate key keeps the later
        // panel.
        Map<String, JSONObject> panels = new HashMap<>();
        JSONArray panelArray = record.optJSONArray("panels");
        if (panelArray != null) for (int i = 0; i < Math.min(100, panelArray.length()); i++) {
            JSONObject panel = panelArray.optJSONObject(i);
            if (panel != null) panels.put(panel.optString("key"), panel);
        }
        JSONArray parts = body.optJSONArray("parts");
        if (parts == null) throw new IllegalArgumentException("هندسه قطعات بدنه منتقل نشده است.");
        for (int i = 0; i < Math.min(100, parts.length()); i++) {
            JSONObject part = parts.getJSONObject(i);
            // Unavailable parts and parts with fewer than 3 or more than 100 points are skipped. A
            // part with no matching panel is coloured as Unchecked.
            if (!part.optBoolean("available", true)) continue;
            Path p = polygon(part.optJSONArray("points")); if (p == null) continue;
            JSONObject panel = panels.get(part.optString("key"));
            String condition = panel == null ? "Unchecked" : panel.optString("condition", "Unchecked");
            fill.setColor(conditionColor(condition)); canvas.drawPath(p, fill); canvas.drawPath(p, line);
            JSONObject partBounds = part.optJSONObject("bounds");
            if (partBounds != null) { RectF r = bounds(partBounds); String label = part.optString("number");
                // The title is added under the number only when the label bounds are at least 85 x
                // 43 body units.
                if (r.width() >= 85f && r.height() >= 43f) label += "\n" + part.optString("title");
                drawMapText(canvas, r, label, 13f, Color.rgb(20, 38, 65)); }
        }
        drawMapText(canvas, new RectF(5, 1, w - 5, 30), body.optString("title", "نقشه بدنه"), 18f,
            Color.rgb(20, 38, 65));
        drawMapText(canvas, new RectF(5, 31, w - 5, 57), "جلوی خودرو", 13f, Color.rgb(60, 75, 95));
        String[] keys = {"Unchecked", "Original", "Polished", "Repainted", "Repaired", "Replaced", "Damaged", "NotApplicable"};
        String[] labels = {"بررسی نشده", "فابریک", "پولیش", "رنگ‌شده", "تعمیرشده", "تعویض", "آسیب‌دیده", "نامرتبط"};
        // Legend: 8 entries in 2 rows of 4, with columns filled from the right. With w = 600 each
        // column is 150 wide. Entry 0 sits at left 450 in the top row (h - 39) with its swatch
        // spanning 587 to 597, and entry 5 sits at left 300 in the second row (h - 21).
        for (int i = 0; i < keys.length; i++) {
            float sw = w / 4f, left = (3 - i % 4) * sw, top = h - 39 + (i / 4) * 18;
            fill.setColor(conditionColor(keys[i])); canvas.drawRect(left + sw - 13, top + 2, left + sw - 3, top + 13, fill);
            drawMapText(canvas, new RectF(left + 2, top, left + sw - 16, top + 17), labels[i], 11f,
                Color.rgb(20, 38, 65));
        }
        canvas.restoreToCount(outer);
    }

    /**
     * Reads a rectangle in body units and rejects negative values or a rectangle extending past
     * 2000.
     */
    private static RectF bounds(JSONObject object) {
        float x = (float) number(object, "x", 0), y = (float) number(object, "y", 0);
        float w = (float) number(object, "width", 0), h = (float) number(object, "height", 0);
        if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > 2000 || y + h > 2000)
            throw new IllegalArgumentException("محدوده نقشه بدنه معتبر نیست.");
        return new RectF(x, y, x + w, y + h);
    }

    /**
     * Returns null, which callers skip, for a missing list or one with fewer than 3 or more than
     * 100 points. It throws when a point is not a numeric pair within 0 to 2000; a non-numeric
     * coordinate reads as NaN and fails the check.
     */
    private static Path polygon(JSONArray points) {
        if (points == null || points.length() < 3 || points.length() > 100) return null;
        Path path = new Path();
        for (int index = 0; index < points.length(); index++) {
            JSONArray point = points.optJSONArray(index);
            if (point == null || point.length() != 2) throw new IllegalArgumentException("نقطه نقشه بدنه معتبر نیست.");
            final double sourceX = point.optDouble(0, Double.NaN), sourceY = point.optDouble(1, Double.NaN);
            if (Double.isNaN(sourceX) || Double.isNaN(sourceY) || sourceX < 0 || sourceY < 0
                    || sourceX > 2000 || sourceY > 2000)
                throw new IllegalArgumentException("نقطه نقشه بدنه خارج از محدوده است.");
            float x = (float) sourceX, y = (float) sourceY;
            if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close(); return path;
    }

    /**
     * Centred sans-serif label, clipped to its rectangle and vertically centred like drawField.
     */
    private static void drawMapText(Canvas canvas, RectF bounds, String text, float size, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); p.setTextSize(size); p.setColor(color);
        StaticLayout layout = textLayout(text, p, Math.max(1, (int) bounds.width()),
            "Center");
        int clip = canvas.save(); canvas.clipRect(bounds); canvas.translate(bounds.left,
                bounds.top + Math.max(0, (bounds.height() - layout.getHeight()) / 2));
        layout.draw(canvas); canvas.restoreToCount(clip);
    }

    /**
     * Fill colour for a panel condition. Any unrecognised state gets the Unchecked colour because
     * default is grouped with that case.
     */
    static int conditionColor(String state) {
        switch (state) {
            default: case "Unchecked": return 0xFFF0F3F7;
            case "Original": return 0xFFC8EBDA;
            case "Polished": return 0xFFC2E3F6;
            case "Repainted": return 0xFFFFE294;
            case "Repaired": return 0xFFFFC196;
            case "Replaced": return 0xFFDEC5F5;
            case "Damaged": return 0xFFFAB1B1;
            case "NotApplicable": return 0xFFD7DCE1;
        }
    }

    /**
     * Print adapter for one page built from the prepared copies. It checks the layout in onLayout
     * and writes the PDF on a separate thread in onWrite.
     */
    private static final class Adapter extends PrintDocumentAdapter {
        private final Activity activity; private final JSONObject record, layout, body;
        Adapter(Activity a, JSONObject r, JSONObject tpl, JSONObject body) {
            activity = a; record = r; layout = tpl; this.body = body;
        }
        /**
         * Returns early when cancelled, re-validates the layout and reports one page. Content is
         * marked changed whenever the attributes differ from the previous ones.
         */
        @Override public void onLayout(PrintAttributes oldA, PrintAttributes newA, CancellationSignal s,
                                       LayoutResultCallback cb, Bundle extra) {
            if (s.isCanceled()) { cb.onLayoutCancelled(); return; }
            try {
                validate(layout); float[] expected = paperMm(layout);
                PrintAttributes.MediaSize selected = newA.getMediaSize();
                if (selected != null) {
                    // The selected size is converted from mils (thousandths of an inch) to
                    // millimetres and compared with the template within 1 mm each way. A landscape
                    // sheet for a portrait A4 template compares 297 against 210 and fails, so
                    // orientation is checked too.
                    float actualW = selected.getWidthMils() * 25.4f / 1000f, actualH = selected.getHeightMils() * 25.4f / 1000f;
                    if (Math.abs(actualW - expected[0]) > 1 || Math.abs(actualH - expected[1]) > 1) {
                        cb.onLayoutFailed("اندازه و جهت کاغذ را مطابق قالب "
                            + layout.optString("paper") + (layout.optBoolean("landscape") ? " افقی" : " عمودی")
                            + " انتخاب کنید.");
                        return;
                    }
                }
                cb.onLayoutFinished(new PrintDocumentInfo.Builder("Melnorex_Inspection.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), !newA.equals(oldA));
            } catch (Exception e) { cb.onLayoutFailed("قالب چاپ معتبر نیست: " + e.getMessage()); }
        }
        @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor descriptor, CancellationSignal s,
                                      WriteResultCallback cb) {
            // When page 0 is not requested, nothing is written and an empty range is reported.
            if (!MobilePrinter.includesFirstPage(ranges)) { cb.onWriteFinished(new PageRange[0]); return; }
            // Rendering and writing run off the main thread, and every callback is posted back
            // through the activity's UI thread. Cancellation is checked before rendering, after it
            // and again right before success is reported.
            new Thread(() -> {
                PdfDocument document = null; PdfDocument.Page page = null;
                try {
                    if (s.isCanceled()) { activity.runOnUiThread(cb::onWriteCancelled); return; }
                    // Page size in whole points; A4 portrait is 595 x 842 (210 and 297 mm times
                    // POINTS_PER_MM, rounded).
                    float[] mm = paperMm(layout); document = new PdfDocument();
                    PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                        Math.round(mm[0] * POINTS_PER_MM),
                        Math.round(mm[1] * POINTS_PER_MM), 1).create();
                    page = document.startPage(info);
                    renderPage(activity, page.getCanvas(), record, layout, body);
                    // page is cleared after finishing, so the finally block only finishes a page
                    // left open by a failed render.
                    document.finishPage(page); page = null;
                    if (s.isCanceled()) { activity.runOnUiThread(cb::onWriteCancelled); return; }
                    try (FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
                        document.writeTo(output);
                    }
                    activity.runOnUiThread(() -> {
                        if (s.isCanceled()) cb.onWriteCancelled();
                        else cb.onWriteFinished(new PageRange[]{ new PageRange(0, 0) });
                    });
                } catch (Exception e) {
                    // The failure message is fixed; the exception text is not passed on.
                    activity.runOnUiThread(() -> cb.onWriteFailed("فایل PDF ساخته نشد؛ اندازه قالب، متن و تصاویر را بررسی کنید."));
                } finally {
                    // Finishes any page left open by an exception and always closes the document.
                    // Runtime errors from this cleanup are ignored, so they cannot replace the
                    // callback already posted.
                    if (document != null) {
                        if (page != null) try { document.finishPage(page); } catch (RuntimeException ignored) { }
                        try { document.close(); } catch (RuntimeException ignored) { }
                    }
                }
            }, "MelnorexPdfWriter").start();
        }
    }
}
