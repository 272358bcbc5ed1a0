// Stand-in for Play services vision (not served by any registry): the decoding is handed to ZXing.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.Serializable;

/**
 * One decoded code. It travels as a Serializable Intent extra, so cornerPoints (Points are not
 * Serializable) do not survive that trip. Of the typed parts only the one that fits the code is
 * set; its missing values are empty strings or arrays.
 */
public class Barcode implements Serializable {
    /**
     * The library's Barcode is Parcelable and also has format and valueFormat fields, but this one
     * is Serializable and has no format fields.
     */
    public String rawValue;
    public String displayValue;
    public transient Point[] cornerPoints;
    public ContactInfo contactInfo;
    public UrlBookmark url;
    public Phone phone;
    public WiFi wifi;
    public Email email;

    /**
     * The smallest rectangle that holds all corner points, in frame coordinates.
     */
    public Rect getBoundingBox() {
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
                Integer.MIN_VALUE);
        for (Point p : cornerPoints) {
            box.left = Math.min(box.left, p.x);
            box.top = Math.min(box.top, p.y);
            box.right = Math.max(box.right, p.x);
            box.bottom = Math.max(box.bottom, p.y);
        }
        return box;
    }

    /**
     * Only formattedName is kept, while the library's PersonName also holds prefix, first, middle,
     * last and suffix.
     */
    public static class PersonName implements Serializable {
        public String formattedName;

        public PersonName(String formattedName) {
            this.formattedName = formattedName;
        }
    }

    public static class Address implements Serializable {
        public String[] addressLines;

        public Address(String[] addressLines) {
            this.addressLines = addressLines;
        }
    }

    /**
     * The library's Phone, Email and Address also carry an int type, which these lack.
     */
    public static class Phone implements Serializable {
        public String number;

        public Phone(String number) {
            this.number = number;
        }
    }

    public static class Email implements Serializable {
        public String address;
        public String subject;
        public String body;

        public Email(String address, String subject, String body) {
            this.address = address;
            this.subject = subject;
            this.body = body;
        }
    }

    public static class UrlBookmark implements Serializable {
        public String url;

        public UrlBookmark(String url) {
            this.url = url;
        }
    }

    public static class WiFi implements Serializable {
        public static final int OPEN = 1;
        public static final int WPA = 2;
        public static final int WEP = 3;

        public String ssid;
        public String password;
        public int encryptionType;

        public WiFi(String ssid, String password, int encryptionType) {
            this.ssid = ssid;
            this.password = password;
            this.encryptionType = encryptionType;
        }
    }

    public static class ContactInfo implements Serializable {
        public PersonName name;
        public String organization;
        public String title;
        public Phone[] phones;
        public Email[] emails;
        public String[] urls;
        public Address[] addresses;

        public ContactInfo(PersonName name, String organization, String title, Phone[] phones,
                Email[] emails, String[] urls, Address[] addresses) {
            this.name = name;
            this.organization = organization;
            this.title = title;
            this.phones = phones;
            this.emails = emails;
            this.urls = urls;
            this.addresses = addresses;
        }
    }
}
