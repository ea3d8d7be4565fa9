/*
 * Turns a desktop print-layout report embedded in a payload into the flat layout JSON used by the
 * phone printer. `resolve` first checks the report envelope, the SHA-256 of the XML and the
 * attached background image. It then parses the XML with declarations refused and whitelists
 * element names at each level. Typed values are read through `child`, `text`, `flag`, `number` and
 * `integer`, which share one rule: a missing element uses the fallback, a duplicate element
 * throws, and mixed content throws. The result gets computed paper size and body flags, is passed
 * to `MobilePrinter.validate`, and carries the digest and format in place of the raw report.
 */
package ir.melnorex.colorcar.companion;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Validates only the desktop print layout report format this phone can render. */
public final class MobileReportTemplate {
    /**
     * Must equal the report's `format` field, and is also written into the result as
     * `desktopReportFormat`.
     */
    private static final String FORMAT = "colorcar-print-layout-xml";
    /**
     * Counted in UTF-16 chars of the string, before it is hashed.
     */
    private static final int MAX_XML_CHARS = 1_000_000;
    private static final int MAX_BACKGROUND_BYTES = 12 * 1024 * 1024;

    private MobileReportTemplate() { }

    public static JSONObject resolve(JSONObject payload) throws Exception {
        // Rebuilding from the serialized text gives a separate object, so the caller's payload is
        // never changed. A payload without `desktopReport` comes back as this copy with no other
        // changes.
        JSONObject result = new JSONObject(payload.toString());
        if (!payload.has("desktopReport")) {
            return result;
        }
        JSONObject report = payload.optJSONObject("desktopReport");
        // The version must be a JSON number equal to 1, so 1 and 1.0 pass and the string "1"
        // fails.
        if (report == null || !(report.opt("version") instanceof Number)
                || ((Number) report.get("version")).doubleValue() != 1
                || !FORMAT.equals(report.optString("format"))) {
            throw invalid("نسخهٔ فایل برگهٔ ویندوز پشتیبانی نمی‌شود.");
        }
        Object xmlValue = report.opt("xml");
        if (!(xmlValue instanceof String) || ((String) xmlValue).isEmpty()
                || ((String) xmlValue).length() > MAX_XML_CHARS) {
            throw invalid("اندازهٔ فایل برگهٔ ویندوز معتبر نیست.");
        }
        String xml = (String) xmlValue;
        String digest = report.optString("sha256");
        // `hash` always emits lowercase hex, so the pattern check also rejects uppercase digests
        // that would otherwise differ only in case.
        if (!digest.matches("[a-f0-9]{64}")
                || !digest.equals(hash(xml.getBytes(StandardCharsets.UTF_8)))) {
            throw invalid("فایل برگهٔ ویندوز کامل دریافت نشده است؛ اطلاعات سیستم را دوباره دریافت کنید.");
        }
        // The background is verified before any XML parsing, so a mismatched image fails even when
        // the XML is well formed.
        verifyBackground(payload, report);

        Element root = readXml(xml);
        checkChildren(root, "FormatVersion", "SecurityFieldsConfigured", "Paper", "Landscape",
                "PrintBackground", "OffsetX", "OffsetY", "Fields");
        // A missing FormatVersion defaults to "1"; decimals or other text fail inside `integer`.
        if (integer(root, "FormatVersion", "1") != 1) {
            throw invalid("نسخهٔ جانمایی برگه پشتیبانی نمی‌شود.");
        }
        // Any paper text is accepted here; only "A5" changes the computed size further down.
        result.put("version", 1)
                .put("paper", text(root, "Paper", "A4"))
                .put("landscape", flag(root, "Landscape", false))
                .put("printBackground", flag(root, "PrintBackground", false))
                .put("securityFieldsConfigured", flag(root, "SecurityFieldsConfigured", false))
                .put("offsetX", number(root, "OffsetX", "0"))
                .put("offsetY", number(root, "OffsetY", "0"));

        Element fields = child(root, "Fields");
        if (fields == null) {
            throw invalid("کادرهای فایل برگه مشخص نیست.");
        }
        checkChildren(fields, "PrintLayoutField");
        JSONArray parsedFields = new JSONArray();
        NodeList children = fields.getChildNodes();
        boolean bodyVisible = false;
        for (int index = 0; index < children.getLength(); index++) {
            if (children.item(index).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Checked before appending, so 122 fields are allowed and a 123rd element throws.
            if (parsedFields.length() >= 122) {
                throw invalid("تعداد کادرهای فایل برگه بیش از حد مجاز است.");
            }
            Element field = (Element) children.item(index);
            checkChildren(field, "Id", "Binding", "Caption", "Text", "X", "Y", "Width", "Height",
                    "FontName", "FontSize", "Bold", "ColorArgb", "Alignment", "Visible");
            JSONObject object = new JSONObject();
            String[] textNames = {"Id", "Binding", "Caption", "Text", "FontName", "Alignment"};
            String[] textValues = {"", "CustomText", "متن ثابت", "", "Tahoma", "Right"};
            // JSON keys come from lowercasing the first letter, so "FontName" becomes "fontName".
            // textValues holds the fallback for the same index.
            for (int valueIndex = 0; valueIndex < textNames.length; valueIndex++) {
                object.put(textNames[valueIndex].substring(0, 1).toLowerCase(Locale.ROOT)
                                + textNames[valueIndex].substring(1),
                        text(field, textNames[valueIndex], textValues[valueIndex]));
            }
            String[] numberNames = {"X", "Y", "Width", "Height", "FontSize"};
            // numberNames, numberKeys and numberValues are parallel arrays indexed together.
            String[] numberKeys = {"x", "y", "width", "height", "fontSize"};
            String[] numberValues = {"10", "10", "50", "8", "10"};
            for (int valueIndex = 0; valueIndex < numberNames.length; valueIndex++) {
                object.put(numberKeys[valueIndex],
                        number(field, numberNames[valueIndex], numberValues[valueIndex]));
            }
            object.put("bold", flag(field, "Bold", false))
                    .put("visible", flag(field, "Visible", true))
                    .put("colorArgb", integer(field, "ColorArgb", "-16777216"));
            if (object.getString("caption").length() > 150 || object.getString("fontName").trim().isEmpty()) {
                throw invalid("متن یا قلم کادر برگه معتبر نیست.");
            }
            // Any single visible field bound to BodyMap turns on both includeBodyMap and
            // includeBody.
            if ("BodyMap".equals(object.getString("binding")) && object.getBoolean("visible")) {
                bodyVisible = true;
            }
            parsedFields.put(object);
        }
        result.put("fields", parsedFields)
                .put("includeBodyMap", bodyVisible)
                .put("includeBody", bodyVisible)
                .put("fullPaper", result.getBoolean("printBackground"));
        // A5 is 148 x 210 mm and every other paper name gets 210 x 297. Landscape swaps them, so
        // A5 landscape comes out as 210 wide and 148 high.
        double width = "A5".equals(result.getString("paper")) ? 148 : 210;
        double height = "A5".equals(result.getString("paper")) ? 210 : 297;
        result.put("paperMm", new JSONObject()
                .put("width", result.getBoolean("landscape") ? height : width)
                .put("height", result.getBoolean("landscape") ? width : height));
        // Runs on the finished layout while `desktopReport` is still present; anything it throws
        // propagates out of `resolve`.
        MobilePrinter.validate(result);
        result.remove("desktopReport");
        result.put("desktopReportSha256", digest);
        result.put("desktopReportFormat", FORMAT);
        return result;
    }

    /**
     * `backgroundBase64` may be absent or a string, but `backgroundSha256` must always be a
     * string. No image (or an empty string) hashes to "", so it matches only an empty digest.
     * Invalid base64 makes the decoder throw directly. The re-encode comparison lets through only
     * the exact padded form the standard encoder produces, so unpadded input fails even though it
     * decodes.
     */
    private static void verifyBackground(JSONObject payload, JSONObject report) throws Exception {
        Object encodedValue = payload.opt("backgroundBase64");
        Object digestValue = report.opt("backgroundSha256");
        if ((encodedValue != null && !(encodedValue instanceof String))
                || !(digestValue instanceof String)) {
            throw invalid("تصویر همراه برگهٔ ویندوز معتبر نیست.");
        }
        String encoded = payload.optString("backgroundBase64", "");
        String digest = (String) digestValue;
        // The 16 MiB character cap applies before decoding; the decoded bytes are then held to
        // MAX_BACKGROUND_BYTES.
        if (encoded.length() > 16 * 1024 * 1024) {
            throw invalid("تصویر همراه برگه بیش از حد بزرگ است.");
        }
        byte[] image = encoded.isEmpty() ? new byte[0] : Base64.getDecoder().decode(encoded);
        String actual = image.length == 0 ? "" : hash(image);
        if (image.length > MAX_BACKGROUND_BYTES
                || !Base64.getEncoder().encodeToString(image).equals(encoded)
                || !actual.equals(digest)) {
            throw invalid("تصویر برگه با فایل ویندوز مطابقت ندارد؛ اطلاعات سیستم را دوباره دریافت کنید.");
        }
    }

    /**
     * Refusing any "<!" removes DOCTYPE, comments and CDATA before parsing. The entity resolver
     * refuses external resources, and the error handler turns recoverable parse errors into
     * failures. The doctype and root tag are checked again after parsing.
     */
    private static Element readXml(String xml) throws Exception {
        if (xml.contains("<!")) {
            throw invalid("فایل برگه نباید اعلان یا منبع بیرونی داشته باشد.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("External report resources are disabled");
        });
        builder.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException exception) throws SAXException {
                throw exception;
            }

            @Override
            public void fatalError(SAXParseException exception) throws SAXException {
                throw exception;
            }
        });
        Document document = builder.parse(new InputSource(new StringReader(xml)));
        Element root = document.getDocumentElement();
        if (document.getDoctype() != null || root == null
                || !"PrintLayoutDocument".equals(root.getTagName())) {
            throw invalid("نوع فایل برگهٔ ویندوز معتبر نیست.");
        }
        return root;
    }

    /**
     * Looks only at direct element children, so text and whitespace between elements pass; nested
     * levels need their own call.
     */
    private static void checkChildren(Element parent, String... allowed) {
        Set<String> allowedNames = new HashSet<>(Arrays.asList(allowed));
        NodeList children = parent.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node child = children.item(index);
            if (child.getNodeType() == Node.ELEMENT_NODE && !allowedNames.contains(child.getNodeName())) {
                throw invalid("بخشی از فایل برگه در این نسخه پشتیبانی نمی‌شود.");
            }
        }
    }

    /**
     * Returns null when the element is absent and throws on a second match, so every setting
     * appears at most once.
     */
    private static Element child(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        Element selected = null;
        for (int index = 0; index < children.getLength(); index++) {
            Node node = children.item(index);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                if (selected != null) {
                    throw invalid("مشخصات فایل برگه تکراری است.");
                }
                selected = (Element) node;
            }
        }
        return selected;
    }

    /**
     * An element with no children yields "" rather than the fallback. Values are not trimmed, so
     * `flag` needs exactly "true", "1", "false" or "0".
     */
    private static String text(Element parent, String name, String fallback) {
        Element item = child(parent, name);
        if (item == null) {
            return fallback;
        }
        NodeList children = item.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            if (children.item(index).getNodeType() != Node.TEXT_NODE) {
                throw invalid("مقدار کادر فایل برگه معتبر نیست.");
            }
        }
        return item.getTextContent();
    }

    private static boolean flag(Element parent, String name, boolean fallback) {
        String value = text(parent, name, fallback ? "true" : "false");
        if ("true".equals(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equals(value) || "0".equals(value)) {
            return false;
        }
        throw invalid("وضعیت کادر برگه معتبر نیست.");
    }

    /**
     * Strings such as "NaN" or "Infinity" parse but are rejected as non-finite. That rejection is
     * a plain IllegalArgumentException, so it passes through the NumberFormatException catch
     * unchanged.
     */
    private static double number(Element parent, String name, String fallback) {
        try {
            double value = Double.parseDouble(text(parent, name, fallback));
            if (!Double.isFinite(value)) {
                throw invalid("اندازهٔ کادر برگه معتبر نیست.");
            }
            return value;
        } catch (NumberFormatException error) {
            throw invalid("اندازهٔ کادر برگه معتبر نیست.");
        }
    }

    /**
     * Accepts only whole numbers in int range, so "1.0" or "4294967295" fails.
     */
    private static int integer(Element parent, String name, String fallback) {
        try {
            return Integer.parseInt(text(parent, name, fallback));
        } catch (NumberFormatException error) {
            throw invalid("مقدار عددی برگه معتبر نیست.");
        }
    }

    /**
     * Two lowercase hex digits per digest byte, giving 64 characters that `resolve` compares as a
     * string.
     */
    static String hash(byte[] bytes) throws Exception {
        StringBuilder result = new StringBuilder(64);
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            result.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return result.toString();
    }

    /**
     * Returns the exception instead of throwing it, so callers write `throw invalid(...)` and the
     * compiler sees each branch end.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
