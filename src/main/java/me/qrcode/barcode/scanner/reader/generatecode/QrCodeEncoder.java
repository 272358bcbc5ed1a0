/*
 * Builds the text a code will carry from a content type and its input, then draws it. The
 * constructor computes contents once through encodeContents. encodeAsBitmap later passes it, with
 * the format and a square size, to DisplayCodeActivity.encodeBitmap. For contacts, appendField
 * adds one escaped MECARD field at a time.
 */
package me.qrcode.barcode.scanner.reader.generatecode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import me.qrcode.barcode.scanner.reader.utility.AppConstants;

/**
 * Turns the input of one QR content kind into the text the code carries (mailto:, tel:, sms:, a
 * MECARD for a contact) and draws it through DisplayCodeActivity.encodeBitmap.
 */
public class QrCodeEncoder {

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public QrCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        // BarcodeFormat.valueOf throws IllegalArgumentException for a name that is not a constant
        // of the enum, before contents is built.
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
        this.contents = encodeContents(data, bundle, type);
    }

    /**
     * Contact fields come from the bundle under the ContactsContract keys and AppConstants.urlKey;
     * empty ones are left out. Text and URL are carried as they are.
     */
    static String encodeContents(String data, Bundle bundle, String type) {
        if (AppConstants.BarcodeType.typeEmail.equals(type)) {
            return "mailto:" + data;
        } else if (AppConstants.BarcodeType.typePhone.equals(type)) {
            return "tel:" + data;
        } else if (AppConstants.BarcodeType.typeSms.equals(type)) {
            return "sms:" + data;
        } else if (AppConstants.BarcodeType.typeContact.equals(type)) {
            StringBuilder mecard = new StringBuilder("MECARD:");
            appendField(mecard, "N:", bundle.getString(ContactsContract.Intents.Insert.NAME));
            appendField(mecard, "ADR:", bundle.getString(ContactsContract.Intents.Insert.POSTAL));
            appendField(mecard, "TEL:", bundle.getString(ContactsContract.Intents.Insert.PHONE));
            appendField(mecard, "EMAIL:", bundle.getString(ContactsContract.Intents.Insert.EMAIL));
            appendField(mecard, "URL:", bundle.getString(AppConstants.urlKey));
            // The extra ';' closes the record after the last field's own ';'. Name "Ann" and phone
            // "123" give "MECARD:N:Ann;TEL:123;;", and a contact with no fields gives "MECARD:;".
            return mecard.append(';').toString();
        }
        return data;
    }

    /**
     * MECARD separates fields with ';', so the characters that mean something there are escaped.
     */
    private static void appendField(StringBuilder mecard, String prefix, String value) {
        if (value != null && !value.trim().isEmpty()) {
            // The value is trimmed first, then each backslash, colon, semicolon, comma and double
            // quote gets a backslash before it, so "a;b" is stored as "a\;b".
            mecard.append(prefix).append(value.trim().replaceAll("([\\\\:;,\"])", "\\\\$1")).append(';');
        }
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        return DisplayCodeActivity.encodeBitmap(contents, format, dimension, dimension);
    }
}
