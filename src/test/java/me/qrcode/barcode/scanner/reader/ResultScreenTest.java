/*
 * Makes real QR images with ZXing, decodes them with the Mobile Vision detector and opens the
 * result screen with each decoded Barcode. It then checks the type line, the message, the visible
 * buttons, the clipboard, the history rows and the intents the buttons start. The helpers chain as
 * scan, then open, then text, buttons or click, and rows reads the history table afterwards.
 * Further tests cover which filled barcode part wins, the copy, history and URL settings,
 * duplicate rows, and the Wi-Fi button, whose background join is watched through its toast and the
 * shadow WifiManager.
 */
package me.qrcode.barcode.scanner.reader;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.qrcode.barcode.scanner.reader.main.DisplayMessageActivity;
import me.qrcode.barcode.scanner.reader.main.MainActivity;
import me.qrcode.barcode.scanner.reader.utility.DatabaseHelper;
import me.qrcode.barcode.scanner.reader.utility.SessionPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The result screen and the Wi-Fi join, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

    /**
     * A MECARD with two TEL entries; the expected message puts the name as first then last and
     * joins the two numbers with a newline.
     */
    static final String CARD = "MECARD:N:Doe,John;TEL:111;TEL:222;EMAIL:a@x.com;ADR:1 Main St;URL:http://x.com;;";
    static final String URL = "http://example.com/a", TEXT = "hello world";
    /** Buttons in letter order: add Contact, Map, Phone, Web, E-mail, wiFi, Share. */
    static final int[] BUTTONS = {R.id.btnAddContact, R.id.btnMap, R.id.btnPhone, R.id.btnWeb,
            R.id.btnEmail, R.id.btnWiFi, R.id.btnShare};
    /**
     * Parallel to BUTTONS: each entry must equal either the action or the MIME type of the intent
     * that button starts. The null for Wi-Fi skips it in the click loop; join covers that button.
     */
    static final String[] ACTIONS = {ContactsContract.Intents.Insert.ACTION, Intent.ACTION_VIEW,
            Intent.ACTION_DIAL, Intent.ACTION_VIEW, "message/rfc822", null, "text/plain"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow WifiManager that joined and the Wi-Fi tests read configured networks from.
     */
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() throws Exception {
        PhoneSetup.freshDatabaseFolder();
        // Creates the database in the freshly emptied folder so rows and insertIfAbsent have a
        // table to use.
        new DatabaseHelper(app).createDatabase();
    }

    /** Encodes the text as a QR bitmap and decodes it as the app does. */
    static Barcode scan(String text) throws Exception {
        // Encodes at 240 by 240, then copies each module into a bitmap pixel by pixel, black for
        // set and white for clear, because the detector reads a Frame built from a Bitmap.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        // valueAt(0) takes the first barcode the detector found, which is the only one in the
        // image.
        return new BarcodeDetector.Builder(RuntimeEnvironment.getApplication()).build()
                .detect(new Frame.Builder().setBitmap(bmp).build()).valueAt(0);
    }

    /**
     * Passes the Barcode as the "result" extra; setup runs the screen through create, start and
     * resume, so its copy, save and auto-open steps have already run on return.
     */
    DisplayMessageActivity open(Barcode b) {
        return Robolectric.buildActivity(DisplayMessageActivity.class,
                new Intent(app, DisplayMessageActivity.class).putExtra("result", b)).setup().get();
    }

    static String text(DisplayMessageActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Appends the letter of each visible button in BUTTONS order; with only Web and Share visible
     * the result is "WS".
     */
    static String buttons(DisplayMessageActivity a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < BUTTONS.length; i++)
            if (a.findViewById(BUTTONS[i]).getVisibility() == View.VISIBLE) s.append("CMPWEFS".charAt(i));
        return s.toString();
    }

    /** Clicks the button and returns the started intent, a chooser's target unwrapped. */
    static Intent click(DisplayMessageActivity a, int id) {
        a.findViewById(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // Share-style buttons start a chooser, so the wrapped intent is returned to let callers
        // compare its action or type directly.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    /**
     * Opens the history, counts every row through getAllItems and closes it again, so it can be
     * called between screens.
     */
    public static int rows() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.openDatabase();
        int n = db.getAllItems().getCount();
        db.close();
        return n;
    }

    @Test
    public void eachKindShowsTypeTextAndButtonsCopiesAndIsSavedOnce() throws Exception {
        // Each row holds the raw code, the expected type, the visible-button letters and the
        // message. For a WPA network the password is shown; for nopass the line ends at "Password
        // :".
        String[][] kinds = {
                {CARD, "Contact Info", "CMPWES", "John Doe    1 Main St 111\n222\n a@x.com\n http://x.com"},
                {URL, "Url", "WS", URL},
                {"tel:+15551234", "Phone", "CPS", "+15551234"},
                {"WIFI:T:WPA;S:home;P:secret;;", "Wi-Fi", "FS", "Network Name (SSID) : home\nPassword : secret"},
                {"WIFI:T:nopass;S:cafe;;", "Wi-Fi", "FS", "Network Name (SSID) : cafe\nPassword :"},
                {"mailto:bob@x.com?subject=Hi&body=Yo", "Email", "ES", "Email Id : bob@x.com\nSubject  : Hi\nBody     : Yo"},
                {TEXT, "Text", "WS", TEXT}};
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int k = 0; k < kinds.length; k++) {
            String[] c = kinds[k];
            // Every code is opened twice; the second open must show the same screen but must not
            // add a second history row.
            for (int twice = 0; twice < 2; twice++) {
                DisplayMessageActivity a = open(scan(c[0]));
                assertEquals("Type: " + c[1], text(a, R.id.tvType));
                assertEquals(c[3], text(a, R.id.tvMessge));
                assertEquals(c[0], c[2], buttons(a));
                assertEquals(c[0], clip.getPrimaryClip().getItemAt(0).getText().toString());
                // Opening the screen alone must start nothing; with the URL setting off the screen
                // waits for a button.
                assertNull(shadowOf(a).getNextStartedActivity());
                for (int i = 0; i < BUTTONS.length; i++) {
                    // Skips Wi-Fi, which has no expected intent, and every button this code should
                    // hide. For URL ("WS") only Web and Share are clicked.
                    if (ACTIONS[i] == null || c[2].indexOf("CMPWEFS".charAt(i)) < 0) continue;
                    Intent started = click(a, BUTTONS[i]);
                    assertTrue(c[0] + i, ACTIONS[i].equals(started.getAction()) || ACTIONS[i].equals(started.getType()));
                }
            }
            // One row per kind: after the second kind, the URL, the table holds 2 rows, however
            // many times each was opened.
            assertEquals(c[0], k + 1, rows());
        }
    }

    @Test
    public void backButtonShowsAndGoesBackToScanning() throws Exception {
        DisplayMessageActivity a = open(scan(TEXT));
        View back = a.findViewById(R.id.ibBack);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactOffersItsFirstPhoneEmailAndLinkAndMailsAll() throws Exception {
        DisplayMessageActivity a = open(scan("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane\nTEL:333\nTEL:444\n"
                + "EMAIL:c@x.com\nEMAIL:d@x.com\nURL:http://a.com\nURL:http://b.com\nEND:VCARD"));
        // With two URLs, two phones and two e-mails, Web, Add contact and Phone use the first of
        // each, while the e-mail intent lists both addresses and carries no subject.
        assertEquals("http://a.com", click(a, R.id.btnWeb).getDataString());
        Intent add = click(a, R.id.btnAddContact);
        assertEquals("333", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("c@x.com", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("tel:333", click(a, R.id.btnPhone).getDataString());
        Intent mail = click(a, R.id.btnEmail);
        assertArrayEquals(new String[]{"c@x.com", "d@x.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void firstTypedPartDecidesTheType() throws Exception {
        // Codes in priority order: contact, URL, phone, Wi-Fi, e-mail.
        String[] codes = {CARD, URL, "tel:1", "WIFI:T:WPA;S:n;P:p;;", "mailto:m@x.com"};
        String[] types = {"Contact Info", "Url", "Phone", "Wi-Fi", "Email"};
        Barcode[] all = new Barcode[codes.length];
        for (int i = 0; i < codes.length; i++) all[i] = scan(codes[i]);
        for (int i = 0; i < codes.length; i++) {
            Barcode b = scan(codes[i]);
            // Gives code i every part of the later kinds. The card then also has a URL, phone,
            // Wi-Fi and e-mail, and must still show Contact Info; the Wi-Fi code gains only the
            // e-mail and must still show Wi-Fi.
            if (i < 1) b.url = all[1].url;
            if (i < 2) b.phone = all[2].phone;
            if (i < 3) b.wifi = all[3].wifi;
            if (i < 4) b.email = all[4].email;
            assertEquals("Type: " + types[i], text(open(b), R.id.tvType));
        }
    }

    @Test
    public void switchedOffCopyAndHistoryAreSkippedAndUrlSettingOpensUrlOrSearch() throws Exception {
        SessionPreferences prefs = new SessionPreferences(app);
        prefs.setCopyEnabled(false);
        prefs.setHistoryEnabled(false);
        open(scan(URL));
        // With copy off nothing reaches the clipboard; with history off no row is saved.
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertEquals(0, rows());
        prefs.setUrlEnabled(true);
        // With the URL setting on, the screen opens a URL code at once.
        assertEquals(URL, shadowOf(open(scan(URL))).getNextStartedActivity().getDataString());
        // Plain text is opened as a web search, with the space in "hello world" encoded as %20.
        assertEquals("https://www.google.co.in/search?ei=q3TpV9asdjaslkd&q=hello%20world&gws_rd=cr",
                shadowOf(open(scan(TEXT))).getNextStartedActivity().getDataString());
    }

    @Test
    public void duplicateIsTheSameTypeAndResult() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.openDatabase();
        // The second pair repeats the first in both type and result and is skipped; "Url","a"
        // differs in type and "Text","b" in result, so 3 rows remain.
        for (String[] r : new String[][]{{"Text", "a"}, {"Text", "a"}, {"Url", "a"}, {"Text", "b"}}) {
            ContentValues cv = new ContentValues();
            cv.put("type", r[0]);
            cv.put("result", r[1]);
            db.insertIfAbsent(cv, r[0], r[1]);
        }
        db.close();
        assertEquals(3, rows());
    }

    /** Grants the Wi-Fi permissions, clicks the Wi-Fi button, waits for the task and returns its toast. */
    String join(Barcode b) throws Exception {
        DisplayMessageActivity a = open(b);
        // Notes the toast count before the click so only a toast raised by this join ends the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        a.findViewById(R.id.btnWiFi).performClick();
        // Polls up to 50 times at 100 ms, idling the main looper each time so the background task
        // can post its toast. If none comes within about five seconds, the latest older toast is
        // returned and the caller's assertion fails.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last network added, checked to be enabled. */
    WifiConfiguration joined(String ssid) {
        // Reads the network added last, since each join adds one to the configured list.
        List<WifiConfiguration> nets = wifi.getConfiguredNetworks();
        WifiConfiguration c = nets.get(nets.size() - 1);
        // The stored SSID is wrapped in double quotes, as WifiConfiguration expects for a plain
        // name.
        assertEquals("\"" + ssid + "\"", c.SSID);
        assertTrue(shadowOf(wifi).isNetworkEnabled(c.networkId));
        return c;
    }

    @Test
    public void wifiButtonJoinsWpaAndOpenNetworks() throws Exception {
        // Wi-Fi is switched off first so the test also shows that joining turns it back on.
        wifi.setWifiEnabled(false);
        assertEquals("Connecting to home", join(scan("WIFI:T:WPA;S:home;P:secret;;")));
        assertTrue(wifi.isWifiEnabled());
        WifiConfiguration c = joined("home");
        // The WPA passphrase is stored in quotes and the network uses WPA_PSK; the open network
        // joined next uses key management NONE.
        assertEquals("\"secret\"", c.preSharedKey);
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("Connecting to cafe", join(scan("WIFI:T:nopass;S:cafe;;")));
        assertTrue(joined("cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void wepKeyIsSetAndAnUnknownSecurityIsRefused() throws Exception {
        assertEquals("Connecting to lab", join(scan("WIFI:T:WEP;S:lab;P:0123456789;;")));
        WifiConfiguration c = joined("lab");
        // The WEP key is stored unquoted in slot 0, and key management is NONE.
        assertEquals("0123456789", c.wepKeys[0]);
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        Barcode odd = scan("WIFI:T:WPA;S:odd;P:x;;");
        // Overwrites the decoded encryption type with 0, which the app answers with "Unknown
        // network type " and no network.
        odd.wifi.encryptionType = 0;
        assertEquals("Unknown network type ", join(odd));
        // Only the lab network is configured, so the refused one was never added.
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }
}
