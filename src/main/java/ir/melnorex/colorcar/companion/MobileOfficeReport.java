/*
 * Turns stored office records of one source and one kind into a plain-text report and prints it as
 * a PDF through the Android print framework. prepare reads and formats the rows into a JSON object
 * holding title, subtitle, text and count, and print passes that object to Adapter. The adapter's
 * onLayout lays out the whole text once and splits it into pages of whole lines. onWrite then
 * draws the requested pages on a worker thread. onLayout must run before onWrite, because onWrite
 * reads the body layout, the page line ranges and the page geometry that onLayout stores in the
 * adapter's fields.
 */
package ir.melnorex.colorcar.companion;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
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

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class MobileOfficeReport {
    private MobileOfficeReport() {}

    /**
     * Rejects a source that is not exactly 32 lowercase hex characters and any kind other than the
     * three handled ones. Every problem reaches the caller as an IllegalArgumentException whose
     * message is meant for the user: too many rows, text that is too long, or no matches at all.
     */
    public static JSONObject prepare(SQLiteDatabase database, String source, String kind, String rawQuery) throws Exception {
        if (!source.matches("[a-f0-9]{32}") || !("contact".equals(kind)||"cash".equals(kind)||"note".equals(kind))){
            throw new IllegalArgumentException("گزارش انتخاب‌شده معتبر نیست.");
        }
        JSONObject sourceInfo = MobileData.source(database, source);
        String title = "contact".equals(kind) ? "دفترچه تلفن" : ("cash".equals(kind) ? "هزینه و درآمد" : "یادداشت و پیگیری");
        // Escape LIKE wildcards so the search text is matched literally.
        String query = MainActivity.normalize(rawQuery == null ? "" : rawQuery)
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // Wraps the escaped text so it matches anywhere in the search column. For example, a query
        // of 50% becomes %50\%% and matches a literal "50%". An empty query becomes %% and matches
        // every row of that source and kind.
        String like = "%" + query + "%";
        // The SQL sees a single backslash as the ESCAPE character, which pairs with the escaping
        // above. Rows are ordered by archived, then by sortText descending, with id breaking ties
        // so the numbering stays stable between runs.
        try (Cursor rows = database.rawQuery("SELECT body FROM office_records WHERE source=? AND kind=? AND search LIKE ? ESCAPE '\\' ORDER BY archived,sortText DESC,id", new String[]{source, kind, like})) {
            StringBuilder text = new StringBuilder();
            int count = 0; BigDecimal totalRial = BigDecimal.ZERO, totalToman = BigDecimal.ZERO;
            while (rows.moveToNext()) {
                // The count is incremented before the check, so exactly 500 rows pass and the
                // 501st row aborts the report.
                if (++count > 500) {
                    throw new IllegalArgumentException("گزارش بیش از ۵۰۰ مورد دارد؛ با نام، تاریخ یا گروه جست‌وجو را محدود کنید و دوباره چاپ کنید.");
                }
                // Each stored body is JSON with the fields under "data". A body without that
                // object makes getJSONObject throw, and the whole report fails.
                JSONObject item = new JSONObject(rows.getString(0)).getJSONObject("data");
                text.append(count).append(". ");
                if ("contact".equals(kind)) {
                    text.append(item.optString("DisplayName")).append('\n');
                    // Pairs each JSON key with its printed label. append skips empty values, so
                    // only filled fields appear under the contact's name.
                    String[][] fields = {{"Company","شرکت"},{"GroupName","گروه"},{"Mobile","همراه"},{"Mobile2","همراه دوم"},{"Phone","تلفن"},{"Email","ایمیل"},{"Address","نشانی"},{"Note","توضیح"},{"Tags","برچسب"}};
                    for (String[] field : fields) append(text,item,field[0],field[1]);
                    if (item.optBoolean("IsDeleted")) {
                        text.append("بایگانی‌شده\n");
                    }
                } else if ("cash".equals(kind)) {
                    text.append("E".equals(item.optString("EntryKind")) ? "هزینه" : "درآمد").append(" — ").append(item.optString("Category")).append('\n');
                    text.append("مبلغ: ").append(item.optString("Amount")).append(' ').append(item.optString("MoneyUnit")).append('\n');
                    String[][] fields = {{"EntryDate","تاریخ شمسی"},{"Counterparty","طرف حساب"},{"PaymentMethod","روش پرداخت"},{"ReferenceNumber","شماره پیگیری"},{"Description","شرح"}};
                    for (String[] field : fields) append(text,item,field[0],field[1]);
                    // Voided entries are listed but left out of the totals. Expenses (EntryKind
                    // "E") are negated, so an income of 1000 and an expense of 300 in the same
                    // unit sum to 700. Only the Rial unit goes to totalRial; every other unit is
                    // added to totalToman.
                    if (item.optBoolean("IsVoided")) {
                        text.append("باطل‌شده — ").append(item.optString("VoidReason")).append('\n');
                    } else { BigDecimal amount = new BigDecimal(item.getString("Amount")); if ("E".equals(item.getString("EntryKind"))) amount = amount.negate(); if ("ریال".equals(item.getString("MoneyUnit"))) totalRial = totalRial.add(amount); else totalToman = totalToman.add(amount); }
                } else {
                    text.append(item.optString("Title")).append('\n'); append(text,item,"Body","شرح کار"); append(text,item,"CustomerName","مشتری"); append(text,item,"Category","گروه");
                    // Clamps Priority into the three-label array, with 1 as the default. A value
                    // of 5 prints index 2, and -1 prints index 0.
                    text.append("اولویت: ").append(new String[]{"کم","عادی","فوری"}[Math.max(0,Math.min(2,item.optInt("Priority",1)))]).append('\n');
                    String due = item.optString("DueAtUtc"); if (!due.isEmpty()) {
                        text.append("پیگیری: ").append(persianDate(due)).append('\n');
                    }
                    // An archived note always shows as archived, even if it is also marked
                    // completed.
                    text.append(item.optBoolean("IsDeleted")?"بایگانی‌شده":(item.optBoolean("IsCompleted")?"انجام شده":"در انتظار انجام")).append('\n');
                }
                text.append('\n');
                // Checked after every row, so the report stops at the first row that pushes the
                // text past 400000 characters.
                if (text.length() > 400000) {
                    throw new IllegalArgumentException("متن گزارش طولانی است؛ جست‌وجو را محدود کنید و گزارش را در چند بخش بگیرید.");
                }
            }
            if (count == 0) throw new IllegalArgumentException("موردی برای چاپ در این جست‌وجو وجود ندارد.");
            String summary = "تعداد موارد: " + count;
            // toPlainString keeps large or small totals out of exponent notation. The summary is
            // placed before the item list in the text.
            if ("cash".equals(kind)) summary += "\nماندهٔ هزینه و درآمد فعال: " + totalToman.toPlainString() + " تومان | " + totalRial.toPlainString() + " ریال\nاجرت پرونده‌های کارشناسی در این جمع نیست؛ مبالغ باطل‌شده نیز محاسبه نمی‌شوند.";
            return new JSONObject().put("title",title).put("subtitle",sourceInfo.optString("sourceName")+" — "+MobileData.today()).put("text",summary+"\n\n"+text).put("count",count);
        }
    }

    /**
     * Writes a "label: value" line only when the key holds a non-empty string. Missing keys fall
     * back to "" and are skipped.
     */
    private static void append(StringBuilder output, JSONObject item, String key, String label) {
        String value = item.optString(key, ""); if (!value.isEmpty()) { output.append(label).append(": ").append(value).append('\n'); }
    }

    /**
     * Parses an ISO-8601 instant and shows it in the Persian calendar in the device's default time
     * zone. Any parse failure returns the input unchanged, so a bad value is printed raw instead
     * of failing the report.
     */
    private static String persianDate(String value) {
        try { Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
            calendar.setTimeInMillis(Instant.parse(value).toEpochMilli());
            // Calendar months are zero-based, hence the +1. Locale.US keeps the digits ASCII
            // regardless of the device locale.
            return String.format(Locale.US,"%04d/%02d/%02d %02d:%02d",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE)); }
        catch (Exception ignored) { return value; }
    }

    public static void print(Activity activity, JSONObject report) {
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null) throw new IllegalStateException("سرویس چاپ گوشی در دسترس نیست.");
        // Minimum margins are in mils: 400 mils is 0.4 inch, which becomes 29 points in onLayout.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_COLOR).setMinMargins(new PrintAttributes.Margins(400,400,400,400)).build();
        manager.print("Melnorex_" + report.optString("title"), new Adapter(activity, report), attributes);
    }

    private static final class Adapter extends PrintDocumentAdapter {
        /**
         * starts and ends hold, per page, the first body line and the exclusive end line. width,
         * height and the margins are in points and are set by onLayout.
         */
        final JSONObject report; final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG); StaticLayout body;
        final ArrayList<Integer> starts = new ArrayList<>(); final ArrayList<Integer> ends = new ArrayList<>();
        int width, height, left, right, top, bottom;
        Adapter(Context context, JSONObject report) {
            // Canvas units on a PdfDocument page are points, so 11f is an 11-point body size. If
            // the bundled font cannot be loaded, the default sans-serif is used.
            this.report = report; text.setTextSize(11f); text.setColor(0xff183448);
            try { text.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Vazirmatn-Regular.ttf")); }
            catch (Exception ignored) { text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); }
        }
        @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback, Bundle metadata) {
            if (signal.isCanceled()) { callback.onLayoutCancelled(); return; }
            try {
                PrintAttributes.MediaSize size = newAttributes.getMediaSize() == null ? PrintAttributes.MediaSize.ISO_A4 : newAttributes.getMediaSize();
                // Sizes are in mils; convert to PostScript points (72 per inch).
                PrintAttributes.Margins margins = newAttributes.getMinMargins();
                // A4 is 8270 by 11690 mils, which gives 595 by 842 points. Each margin is raised
                // to at least 24 points.
                width = Math.max(1, Math.round(size.getWidthMils()*72f/1000f)); height = Math.max(1, Math.round(size.getHeightMils()*72f/1000f));
                left = Math.max(24, Math.round(margins.getLeftMils()*72f/1000f)); right = Math.max(24, Math.round(margins.getRightMils()*72f/1000f));
                top = Math.max(24, Math.round(margins.getTopMils()*72f/1000f)); bottom = Math.max(24, Math.round(margins.getBottomMils()*72f/1000f));
                // The 68 points reserve 50 above the body for the title (top to top+24) and
                // subtitle (top+25 to top+43). The other 18 sit below it, where the page footer
                // starts at height-bottom-14.
                int textWidth = width-left-right, usableHeight = height-top-bottom-68;
                if (textWidth < 100||usableHeight < 100) throw new IllegalArgumentException("اندازهٔ کاغذ یا حاشیه‌ها برای این گزارش مناسب نیست.");
                String content = report.getString("text");
                // FIRSTSTRONG_RTL takes each paragraph's direction from its first strong character
                // and falls back to right-to-left. Each line gets 3 extra points of spacing.
                body = StaticLayout.Builder.obtain(content,0,content.length(),text,textWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL).setLineSpacing(3f,1f).setIncludePad(false).build();
                // Split the body into pages of whole lines that fit the usable height.
                starts.clear(); ends.clear(); int line=0;
                // Greedily adds lines while the span from the page's first line top to the
                // candidate line's bottom fits. A single line taller than the page is still taken
                // alone, so the loop always advances. The check after each add allows 200 pages
                // and fails on the 201st.
                while(line<body.getLineCount()){ int start=line; while(line<body.getLineCount() && body.getLineBottom(line)-body.getLineTop(start)<=usableHeight) line++; if(line==start) line++; starts.add(start); ends.add(line); if(starts.size()>200) throw new IllegalArgumentException("گزارش بیش از ۲۰۰ صفحه است؛ جست‌وجو را محدود کنید."); }
                // Reports the content as changed on every layout, so the framework always asks for
                // a fresh write.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("Melnorex_Office.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(starts.size()).build(), true);
            } catch (Exception error) { callback.onLayoutFailed(error.getMessage()); }
        }
        /**
         * Page ranges are inclusive at both ends. PageRange.ALL_PAGES spans from 0 to
         * Integer.MAX_VALUE and so selects every page.
         */
        private boolean selected(int index, PageRange[] ranges){ for(PageRange range:ranges) if(index>=range.getStart()&&index<=range.getEnd()) return true; return false; }
        @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
            // Rendering runs off the calling thread. The finally block closes the PdfDocument on
            // every exit path, including cancellation.
            new Thread(() -> { PdfDocument document = new PdfDocument();
                try { if (body == null) throw new IllegalStateException("گزارش هنوز آماده نشده است.");
                    for (int pageIndex=0; pageIndex<starts.size(); pageIndex++) {
                        if (signal.isCanceled()) { callback.onWriteCancelled(); return; }
                        if (!selected(pageIndex, ranges)) continue;
                        // Pages keep their numbers from the full layout, so printing only page 3
                        // still labels it "3 of N".
                        int pageNumber=pageIndex+1; PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width,height,pageNumber).create()); Canvas canvas=page.getCanvas(); canvas.drawColor(Color.WHITE);
                        TextPaint title=new TextPaint(text); title.setTextSize(15f); title.setTypeface(Typeface.create(text.getTypeface(),Typeface.BOLD)); drawText(canvas,report.optString("title"),title,left,top,width-left-right,24);
                        TextPaint meta=new TextPaint(text); meta.setTextSize(9f); drawText(canvas,report.optString("subtitle"),meta,left,top+25,width-left-right,18);
                        // Clipping to this page's exact line block hides the neighbouring lines
                        // that the full layout would otherwise draw. The translate puts the top of
                        // the page's first line at top+50.
                        int clip=canvas.save(); int blockHeight=body.getLineBottom(ends.get(pageIndex)-1)-body.getLineTop(starts.get(pageIndex)); canvas.clipRect(left,top+50,width-right,top+50+blockHeight); canvas.translate(left,top+50-body.getLineTop(starts.get(pageIndex))); body.draw(canvas); canvas.restoreToCount(clip);
                        drawText(canvas,"صفحهٔ "+pageNumber+" از "+starts.size(),meta,left,height-bottom-14,width-left-right,16); document.finishPage(page);
                    }
                    if (signal.isCanceled()) { callback.onWriteCancelled(); return; }
                    // The written PDF holds only the selected pages, and the requested ranges are
                    // reported back as written.
                    try(FileOutputStream output=new FileOutputStream(destination.getFileDescriptor())){ document.writeTo(output);} callback.onWriteFinished(ranges);
                } catch(Exception error){ if(signal.isCanceled()) callback.onWriteCancelled(); else callback.onWriteFailed("چاپ گزارش کامل نشد: "+error.getMessage()); }
                finally{ document.close(); } }, "ColorCar-Office-Print").start();
        }
        /**
         * Draws one centered line block clipped to its box, so a title longer than the box is cut
         * off instead of overlapping the body.
         */
        private void drawText(Canvas canvas, String value, TextPaint paint, int x, int y, int boxWidth, int boxHeight) {
            StaticLayout layout=StaticLayout.Builder.obtain(value,0,value.length(),paint,boxWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL).setIncludePad(false).build(); int clip=canvas.save(); canvas.clipRect(x,y,x+boxWidth,y+boxHeight); canvas.translate(x,y); layout.draw(canvas); canvas.restoreToCount(clip);
        }
    }
}
