// Stand-in for Play services vision (not served by any registry): the decoding is handed to ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes one code per frame with ZXing's MultiFormatReader. The same text keeps the same id for
 * the life of the detector.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector() {
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    /**
     * Always true here, while the library reports false until its native detector is ready on the
     * device.
     */
    public boolean isOperational() {
        return true;
    }

    /**
     * Reads a bitmap frame through its pixels, an image data frame through its Y plane. Returns an
     * empty array when no code is found.
     */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        Bitmap bitmap = frame.getBitmap();
        LuminanceSource source;
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            source = new RGBLuminanceSource(width, height, pixels);
        } else {
            byte[] yuv = frame.getGrayscaleImageData().array();
            source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        }
        SparseArray<Barcode> codes = new SparseArray<>();
        try {
            Barcode barcode = toBarcode(
                    reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))));
            Integer id = ids.get(barcode.rawValue);
            if (id == null) {
                id = ids.size();
                ids.put(barcode.rawValue, id);
            }
            codes.put(id, barcode);
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        return codes;
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        List<Point> corners = new ArrayList<>();
        // These are ZXing's result points, such as QR finder pattern centres or the two ends of a
        // 1D scan line, not the four code corners the library gives, so getBoundingBox can be
        // smaller than the code.
        for (ResultPoint p : result.getResultPoints()) {
            if (p != null) corners.add(new Point((int) p.getX(), (int) p.getY()));
        }
        barcode.cornerPoints = corners.toArray(new Point[0]);

        // Only contact, URL, phone, Wi-Fi and email parts are filled, so no code gets the
        // library's SMS, geo point or calendar event parts.
        ParsedResult parsed = ResultParser.parseResult(result);
        if (parsed instanceof AddressBookParsedResult) {
            barcode.contactInfo = toContactInfo((AddressBookParsedResult) parsed);
        } else if (parsed instanceof URIParsedResult) {
            barcode.url = new Barcode.UrlBookmark(((URIParsedResult) parsed).getURI());
        } else if (parsed instanceof TelParsedResult) {
            barcode.phone = new Barcode.Phone(((TelParsedResult) parsed).getNumber());
        } else if (parsed instanceof WifiParsedResult) {
            WifiParsedResult wifi = (WifiParsedResult) parsed;
            String encryption = wifi.getNetworkEncryption();
            int type = "WPA".equals(encryption) || "WPA2".equals(encryption) ? Barcode.WiFi.WPA
                    : "WEP".equals(encryption) ? Barcode.WiFi.WEP : Barcode.WiFi.OPEN;
            barcode.wifi = new Barcode.WiFi(wifi.getSsid(), orEmpty(wifi.getPassword()), type);
        } else if (parsed instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult mail = (EmailAddressParsedResult) parsed;
            barcode.email = new Barcode.Email(first(mail.getTos()), orEmpty(mail.getSubject()),
                    orEmpty(mail.getBody()));
        }
        return barcode;
    }

    private static Barcode.ContactInfo toContactInfo(AddressBookParsedResult card) {
        String[] numbers = orEmpty(card.getPhoneNumbers());
        Barcode.Phone[] phones = new Barcode.Phone[numbers.length];
        for (int i = 0; i < numbers.length; i++) phones[i] = new Barcode.Phone(numbers[i]);
        String[] mails = orEmpty(card.getEmails());
        Barcode.Email[] emails = new Barcode.Email[mails.length];
        for (int i = 0; i < mails.length; i++) emails[i] = new Barcode.Email(mails[i], "", "");
        String[] places = orEmpty(card.getAddresses());
        Barcode.Address[] addresses = new Barcode.Address[places.length];
        for (int i = 0; i < places.length; i++) {
            addresses[i] = new Barcode.Address(new String[]{places[i]});
        }
        return new Barcode.ContactInfo(new Barcode.PersonName(first(card.getNames())),
                orEmpty(card.getOrg()), orEmpty(card.getTitle()), phones, emails,
                orEmpty(card.getURLs()), addresses);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String[] orEmpty(String[] values) {
        return values == null ? new String[0] : values;
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? "" : values[0];
    }

    public static class Builder {

        /**
         * The context is ignored, and setBarcodeFormats, which the library's Builder offers, is
         * missing here.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
