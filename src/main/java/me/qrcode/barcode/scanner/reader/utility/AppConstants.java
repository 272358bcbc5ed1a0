package me.qrcode.barcode.scanner.reader.utility;

import android.graphics.Color;

/**
 * Fields are static and not final, so any assignment changes the value every reader sees
 * afterwards.
 */
public class AppConstants {
    public static int backColor = Color.WHITE;
    public static int frontColor = Color.BLACK;

    public static String backColorName = "White";
    public static String frontColorName = "Black";

    /**
     * The label mirrors widthPixels and heightPixels (600 x 600); change all three together.
     */
    public static String sizeLabel = "600 x 600";
    public static int widthPixels = 600;
    public static int heightPixels = 600;

    public static class BarcodeType {
        public static String typeText = "TEXT";
        public static String typeEmail = "EMAIL";
        public static String typePhone = "PHONE";
        public static String typeSms = "SMS";
        public static String typeContact = "CONTACT";
        public static String typeLocation = "LOCATION";
        public static String typeUrl = "URL";
    }

    public static String noteKey = "NOTE_KEY";
    public static String urlKey = "URL_KEY";
    public static String emailKeys = "EMAIL_KEYS";
}
