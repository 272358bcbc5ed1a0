/*
 * Drives the Generate tab of MainActivity through its pickers and input checks, then reads the
 * bitmap that DisplayCodeActivity draws back with ZXing to confirm what was encoded. Other tests
 * open DisplayCodeActivity directly with format, kind and text extras to cover the size and colour
 * pickers, saving through a test media provider, sharing, and text the writer rejects. The helpers
 * choose, generate, display and answerPermissions replay the system's part: they build each
 * started activity from its intent, hand picker results back and grant permissions. setUp gives
 * every test a fresh database folder, and resetStyle restores the static style values in
 * AppConstants afterwards.
 */
package me.qrcode.barcode.scanner.reader.generatecode;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.qrcode.barcode.scanner.reader.PhoneSetup;
import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.fragment.CreateCodeFragment;
import me.qrcode.barcode.scanner.reader.main.MainActivity;
import me.qrcode.barcode.scanner.reader.utility.AppConstants;

import static me.qrcode.barcode.scanner.reader.utility.AppConstants.BarcodeType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Generating a code, its size and colours, saving and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
public class GenerateCodeTest {

    /**
     * Used by generate, keys and type, so it must be set before any of them runs; only the tests
     * that drive the Generate tab set it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        PhoneSetup.freshDatabaseFolder();
    }

    /**
     * Restores black at 600 x 600, so a size or colour picked in one test does not carry into the
     * code drawn in the next; static fields outlive each test instance.
     */
    @After
    public void resetStyle() {
        AppConstants.frontColor = Color.BLACK;
        AppConstants.frontColorName = "Black";
        AppConstants.sizeLabel = "600 x 600";
        AppConstants.widthPixels = AppConstants.heightPixels = 600;
    }

    @Test
    public void generateTabChecksInputAndDrawsCodes() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing this queue means the later getNextStartedActivity calls in choose and generate
        // see only what the following clicks start.
        shadowOf(main).clearNextStartedActivities(); // the Scan tab's camera request
        main.findViewById(R.id.llGenerate).performClick();
        // Runs the work the tab click queued on the main looper before views of the Generate tab
        // are looked up.
        idle();
        // With no code type chosen, the button starts no activity, so generate returns null and
        // only a toast explains why.
        assertNull(generate());
        assertEquals("Select code type", ShadowToast.getTextOfLatestToast());
        choose(main, R.id.llCodeType, 0); // QR Code
        choose(main, R.id.llQRCodeType, 1); // E-Mail
        assertNull(generate());
        EditText other = main.findViewById(R.id.etOther);
        assertEquals("Email can not be blank", other.getError().toString());
        type(R.id.etOther, "me@mail");
        assertNull(generate());
        assertEquals("Enter valid email", other.getError().toString());
        type(R.id.etOther, "me@mail.com");
        // decode reads the drawn bitmap back; an e-mail entry is encoded with a mailto: prefix, as
        // contentOfEachQrKind also checks.
        assertEquals("mailto:me@mail.com", decode(generate()).getText());
        choose(main, R.id.llQRCodeType, 0); // Text
        type(R.id.etOther, "Hello QR");
        assertEquals("Hello QR", decode(generate()).getText());

        choose(main, R.id.llQRCodeType, 5); // Contact
        assertNull(generate());
        assertEquals("Name can not be blank", ((EditText) main.findViewById(R.id.etName)).getError().toString());
        type(R.id.etName, "Ann Lee");
        type(R.id.etPhone, "+15551234");
        type(R.id.etEmail, "ann@mail.com");
        // ResultParser turns the decoded text into address-book fields, which shows that name,
        // phone and e-mail each land in their own slot.
        AddressBookParsedResult contact = (AddressBookParsedResult) ResultParser.parseResult(decode(generate()));
        assertArrayEquals(new String[]{"Ann Lee"}, contact.getNames());
        assertArrayEquals(new String[]{"+15551234"}, contact.getPhoneNumbers());
        assertArrayEquals(new String[]{"ann@mail.com"}, contact.getEmails());

        // The free-text field etOther is reused for Code 128, so the earlier text is overwritten
        // by the next type call.
        choose(main, R.id.llCodeType, 3); // Code 128
        type(R.id.etOther, "Code 128 text");
        Result code128 = decode(generate());
        assertEquals(BarcodeFormat.CODE_128, code128.getBarcodeFormat());
        assertEquals("Code 128 text", code128.getText());
    }

    @Test
    public void anotherKindOrFormatTakesItsOwnKeysAndForgetsTheOldKind() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.llGenerate).performClick();
        idle();
        choose(main, R.id.llCodeType, 0); // QR Code
        choose(main, R.id.llQRCodeType, 3); // Phone No
        choose(main, R.id.llQRCodeType, 1); // E-Mail
        // keys returns what the field kept, so any character the E-Mail kind's input rules dropped
        // would show up here as a mismatch.
        assertEquals("me@mail.com", keys("me@mail.com"));
        choose(main, R.id.llCodeType, 1); // code39
        // After switching to Code 39, the letters, digits and dash of "A0-10" are all kept.
        assertEquals("A0-10", keys("A0-10"));
        choose(main, R.id.llCodeType, 0); // QR Code again
        // Picking QR Code again forgets the E-Mail kind, so generating asks for the QR kind again
        // instead of opening a screen.
        assertNull(generate());
        assertEquals("Select Qr-code type", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeTheWriterRejectsIsNeitherSavedNorShared() {
        // An empty kind and a Euro sign in Code 128 text leave the display with nothing to draw;
        // save and share then go through the permission step and report it.
        Activity display = display(BarcodeFormat.CODE_128, "", "Preis 5 €");
        display.findViewById(R.id.ibLRight2).performClick();
        answerPermissions(display);
        assertEquals("No code to save", ShadowToast.getTextOfLatestToast());
        display.findViewById(R.id.ivShare).performClick();
        answerPermissions(display);
        assertEquals("No code to share", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sizeAndColourPickersRedrawTheCode() throws Exception {
        Activity display = display(BarcodeFormat.QR_CODE, typeText, "styled");
        // choose works on any host, so the picker's result is delivered to the display activity,
        // which redraws at the chosen size.
        choose(display, R.id.llSize, 0); // 300 x 300
        choose(display, R.id.llFrontColor, 4); // Red
        Bitmap bitmap = bitmap(display);
        assertEquals(300, bitmap.getWidth());
        assertTrue(Arrays.stream(pixels(bitmap)).anyMatch(p -> p == Color.RED));
        // No black pixel remains, so the front colour replaces black instead of being drawn beside
        // it.
        assertFalse(Arrays.stream(pixels(bitmap)).anyMatch(p -> p == Color.BLACK));
        // The red modules still read as dark to the decoder, so the recoloured code still decodes.
        assertEquals("styled", decode(display).getText());
    }

    /** The host's part: Robolectric's legacy ImageDecoder shadow lacks SDK 34's nCreate(fd, length, ..). */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated,
                                              ImageDecoder.Source source) throws IOException {
            // The length argument is not used; the file is read through a FileInputStream on the
            // same descriptor, with a 4096-byte scratch buffer, via the stream-based nCreate.
            return nCreate(new FileInputStream(fd), new byte[4096], animated, source);
        }
    }

    /**
     * The host's part: a phone's MediaProvider lets a targetSdk 23 app (legacy storage) set _data;
     * Robolectric's FakeMediaProvider follows scoped storage and refuses it.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Holds a copy of every insert's values, in order, so the test can read what was
         * registered: index 0 is the first insert and index 1 the second.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Ids are 1-based row counts: the first insert returns the given uri with /1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The uri's last segment, which is the id from insert, names a file in the cache
            // directory, so writes to .../1 land in cache/1.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Reports one row changed without storing anything; only inserts are kept in rows.
         */
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void saveWritesRegistersAndNotifiesAndShareSendsThePng() throws Exception {
        // Registered under the "media" authority so that MediaStore uris resolve to this provider.
        LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        Activity display = display(BarcodeFormat.CODE_128, "", "SAVE 1");
        display.findViewById(R.id.ibLRight2).performClick();
        // Granting the permission lets the save actually run, rather than stopping at the request.
        answerPermissions(display);
        File dir = Environment.getExternalStorageDirectory();
        // Takes the first file in external storage whose name ends with CODE_128_1.png; an index
        // error here means nothing was saved.
        File saved = dir.listFiles((d, name) -> name.endsWith("CODE_128_1.png"))[0];
        assertEquals(saved.getName(), media.rows.get(0).get(MediaStore.Images.Media.DISPLAY_NAME));
        NotificationManager manager = display.getSystemService(NotificationManager.class);
        // Polls up to 50 times, 100 ms each (about 5 s), idling the main looper every round, until
        // a notification has been posted.
        for (int i = 0; i < 50 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("CODE_128 Generated Sucessfully", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // The second inserted row carries the saved file's path in its DATA column.
        assertEquals(saved.getPath(), media.rows.get(1).get(MediaStore.Images.Media.DATA));

        display.findViewById(R.id.ivShare).performClick();
        answerPermissions(display);
        Intent chooser = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing writes Share.png to external storage and sends its file uri inside the intent
        // that the chooser wraps.
        File share = new File(dir, "Share.png");
        assertTrue(share.length() > 0);
        assertEquals(Uri.fromFile(share), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void emailForm() {
        // isValidEmail is called on a fragment that is never attached.
        CreateCodeFragment fragment = new CreateCodeFragment();
        assertTrue(fragment.isValidEmail("first.last-x_y@mail.server.org"));
        // Each rejected form is passed as the assertion message, so a failure names the address
        // that was wrongly accepted.
        for (String bad : new String[]{"a+b@c.com", "a@localhost", "a@b.c", "@b.com", "a b@c.com", "a@b.com1"}) {
            assertFalse(bad, fragment.isValidEmail(bad));
        }
    }

    @Test
    public void contentOfEachQrKind() {
        // Each case is {kind, input, expected content}.
        String[][] cases = {{typeText, "hi", "hi"}, {typeUrl, "http://x.org", "http://x.org"},
                {typeEmail, "a@b.co", "mailto:a@b.co"}, {typePhone, "+123", "tel:+123"}, {typeSms, "+123", "sms:+123"}};
        for (String[] c : cases) {
            // The bundle is null for every kind except contact.
            assertEquals(c[2], QrCodeEncoder.encodeContents(c[1], null, c[0]));
        }
        Bundle contact = new Bundle();
        // The semicolon in the name survives the round trip, as the assertion below shows.
        contact.putString(Insert.NAME, "Lee; Ann");
        contact.putString(Insert.POSTAL, "1 Main St, Town");
        // A URL of a single space produces no URL in the parsed contact, so getURLs is null.
        contact.putString(AppConstants.urlKey, " ");
        AddressBookParsedResult parsed = (AddressBookParsedResult) ResultParser.parseResult(new Result(
                QrCodeEncoder.encodeContents("", contact, typeContact), null, null, BarcodeFormat.QR_CODE));
        assertArrayEquals(new String[]{"Lee; Ann"}, parsed.getNames());
        assertArrayEquals(new String[]{"1 Main St, Town"}, parsed.getAddresses());
        assertNull(parsed.getURLs());
    }

    @Test
    public void textBeyondLatin1AndLatin1Survive() throws Exception {
        // The Euro sign lies outside Latin-1 and é inside it; both must decode back unchanged.
        for (String text : new String[]{"Preis 5 €", "café"}) {
            assertEquals(text, decode(display(BarcodeFormat.QR_CODE, typeText, text)).getText());
        }
    }

    /** Clicks the row that starts a picker, clicks the picker's row and hands back its result as the system does. */
    private static void choose(Activity host, int opener, int row) {
        // Clicking the opener row starts the picker activity, which Robolectric only records, so
        // the picker is built by hand from that intent.
        host.findViewById(opener).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        Activity picker;
        try {
            // The picker class is taken from the started intent's component, and the intent is
            // passed in so that the picker sees its extras.
            picker = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Lets the RecyclerView lay out first; otherwise there is no view holder at the given
        // position.
        idle();
        ((RecyclerView) picker.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row click must finish the picker, or no result is set.
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to the host exactly as the system would,
        // keyed to the intent that started the picker.
        shadowOf(host).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Types into the empty free-text field key by key, as the keyboard does; returns what it took. */
    private String keys(String text) {
        EditText other = main.findViewById(R.id.etOther);
        other.setText("");
        // Appending through the Editable runs the field's input rules on the new text, as typed
        // keys do.
        other.getText().append(text);
        return other.getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** Clicks generate; returns the screen it opened, or null when it opened none. */
    private Activity generate() {
        main.findViewById(R.id.btnGenerate).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The display activity is built with the started intent so that it reads its extras; setup
        // takes it through create, start and resume, which draws the code.
        return next == null ? null : Robolectric.buildActivity(DisplayCodeActivity.class, next).setup().get();
    }

    private static Activity display(BarcodeFormat format, String kind, String text) {
        // "type" carries the BarcodeFormat name, "QrCodeType" the kind and "text" the content to
        // encode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayCodeActivity.class)
                .putExtra("type", format.toString()).putExtra("QrCodeType", kind).putExtra("text", text);
        return Robolectric.buildActivity(DisplayCodeActivity.class, intent).setup().get();
    }

    /** Allows what the activity asked for, as the user does in the system dialog. */
    private static void answerPermissions(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting at application level makes later permission checks pass, not just this one
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Calls the handler directly with request code 10 and every permission marked granted.
        activity.onRequestPermissionsResult(10, asked, granted);
    }

    private static Bitmap bitmap(Activity display) {
        // This cast assumes the ImageView holds a BitmapDrawable; any other drawable throws a
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) display.findViewById(R.id.iv)).getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width gives row-major ARGB ints, width times height of them: 90000
        // for a 300 x 300 code.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Result decode(Activity display) throws Exception {
        Bitmap bitmap = bitmap(display);
        // MultiFormatReader tries every format it knows and throws NotFoundException when the
        // bitmap holds no readable code.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels(bitmap)))));
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
