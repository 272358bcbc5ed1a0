package me.qrcode.barcode.scanner.reader;

/**
 * This encapsulates the QR code's standard encryption mode for a network.
 */
enum WifiEncryption {
    WEP,
    WPA,
    NO_PASSWORD;

    /**
     * Matching is exact and case-sensitive: "WPA2" maps to WPA, null maps to NO_PASSWORD, and any
     * other text, including "wpa" or an empty string, throws.
     */
    static WifiEncryption fromString(String value) {
        if (value == null) {
            return NO_PASSWORD; // Treat no encryption type as nopass
        } else if ("WPA".equals(value) || "WPA2".equals(value)) {
            return WPA;
        } else if ("WEP".equals(value)) {
            return WEP;
        } else if ("nopass".equals(value)) {
            return NO_PASSWORD;
        } else {
            throw new IllegalArgumentException(value);
        }
    }
}
