package online.melvenix.nativeepos;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a Star WebPRNT request, as the page's WebPRNT builder writes it, into receipt
 * operations. Elements other than alignment, text, cutpaper and peripheral are passed over.
 */
final class WebPrntDecoder {
    List<ReceiptOperation> decode(String commands) throws Exception {
        if (!commands.trim().startsWith("<")) throw new IllegalArgumentException("The print job is not a WebPRNT request.");
        XmlPullParser parser = Xml.newPullParser();
        // The request is either a <root> document or the bare run of its elements, so both are
        // parsed inside one wrapping element.
        parser.setInput(new StringReader("<request>" + commands + "</request>"));
        List<ReceiptOperation> operations = new ArrayList<>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            switch (parser.getName()) {
                case "alignment":
                    operations.add(new ReceiptOperation(ReceiptOperation.Kind.ALIGNMENT, parser.getAttributeValue(null, "position"), false, 1, 1));
                    break;
                case "text":
                    // Attributes are read before nextText() moves the parser past the element.
                    boolean bold = "true".equals(parser.getAttributeValue(null, "emphasis"));
                    int width = size(parser, "width");
                    int height = size(parser, "height");
                    operations.add(new ReceiptOperation(ReceiptOperation.Kind.TEXT, unescape(parser.nextText()), bold, width, height));
                    break;
                case "cutpaper":
                    operations.add(new ReceiptOperation(ReceiptOperation.Kind.CUT, null, false, 1, 1));
                    break;
                case "peripheral":
                    operations.add(new ReceiptOperation(ReceiptOperation.Kind.DRAWER, null, false, 1, 1));
                    break;
                default:
                    break;
            }
        }
        return operations;
    }

    private static int size(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        return value == null ? 1 : Integer.parseInt(value);
    }

    /** Turns WebPRNT's text escapes, "\xNN" and "\\", back into the characters they stand for. */
    private static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == '\\' && text.startsWith("x", index + 1)) {
                result.append((char) Integer.parseInt(text.substring(index + 2, index + 4), 16));
                index += 3;
            } else if (character == '\\' && text.startsWith("\\", index + 1)) {
                result.append('\\');
                index++;
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }
}
