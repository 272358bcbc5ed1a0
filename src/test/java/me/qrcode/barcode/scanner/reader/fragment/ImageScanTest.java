/*
 * Tests the Gallery tab and images shared to the app with a fake media provider that serves rows
 * from a static list. Real PNG files are written to a temporary folder, and a shadow lets
 * MediaStore.Images.Media.getBitmap read those bytes. setUp fills the folder and registers the
 * provider; each test adds rows, opens a screen, then uses await to idle the main looper until a
 * background task's result shows up. The checks cover grid contents, the screens and dialogs a tap
 * leads to, the order after each sort tap, the write-permission request before the first sort, and
 * the shared-image activity's paths for files, content Uris and text.
 */
package me.qrcode.barcode.scanner.reader.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import me.qrcode.barcode.scanner.reader.PhoneSetup;
import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.ResultScreenTest;
import me.qrcode.barcode.scanner.reader.main.DirectScanActivity;
import me.qrcode.barcode.scanner.reader.main.DisplayMessageActivity;
import me.qrcode.barcode.scanner.reader.main.MainActivity;
import me.qrcode.barcode.scanner.reader.model.ImageItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Gallery tab (grid, sorting, tap and picker decoding) and a shared image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageScanTest.DeviceGetBitmap.class)
public class ImageScanTest {

    /**
     * The text in the QR image; a decode is correct when the started result screen carries it as
     * rawValue.
     */
    private static final String TEXT = "https://example.com/h4";
    /** The MediaStore rows served, in TITLE order as the media provider sorts them: title, date, path. */
    private static final List<Object[]> rows = new ArrayList<>();
    /** When set, the media provider answers only once it opens. */
    private static CountDownLatch gate;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Paths of the QR PNG and of the blank PNG that holds no barcode, rewritten for each test.
     */
    private String qr;
    private String plain;

    /** The device's media provider: the row of .../media/ID, or all rows for the list. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * When gate is set, the query blocks until the test counts the latch down, so a test can
         * hold a load in progress. A Uri ending in "media" returns every row; one ending in a
         * number returns only that row. Each row's list index serves as its _ID, so .../media/0 is
         * the first row added.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // Rethrown as an error so an interrupted wait fails the test instead of answering
                // with no rows.
                throw new AssertionError(e);
            }
            // Built from the caller's projection, so columns come back in the order asked for and
            // unknown columns are null. The sort order argument is ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 0; id < rows.size(); id++) {
                // A numeric segment with no matching index, such as 7 when fewer rows exist,
                // yields an empty cursor.
                if (!uri.getLastPathSegment().equals("media") && !uri.getLastPathSegment().equals("" + id)) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String col = projection[c];
                    values[c] = col.equals(Media._ID) ? id : col.equals(Media.TITLE) ? rows.get(id)[0]
                            : col.equals(Media.DATE_TAKEN) ? rows.get(id)[1]
                            : col.equals(Media.DATA) ? rows.get(id)[2] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a PNG image, whatever it names.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Robolectric's own shadow of getBitmap hands back a blank 100x100 bitmap; this one runs
     * Android's getBitmap (openInputStream, then BitmapFactory) as a device does.
     */
    @Implements(Media.class)
    public static class DeviceGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // Calls the real MediaStore code past any shadow, so decoding reads the file or
            // registered stream behind the Uri.
            return Shadow.directlyOn(Media.class, "getBitmap",
                    ClassParameter.from(ContentResolver.class, resolver), ClassParameter.from(Uri.class, uri));
        }
    }

    @Before
    public void setUp() throws Exception {
        PhoneSetup.freshDatabaseFolder();
        // The row list and the gate are static and outlive a test, so both are reset before each
        // one.
        rows.clear();
        gate = null;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 200 by 200 QR image of TEXT.
        qr = png("qr.png", new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 200, 200));
        // A new BitMatrix has no set bits, so this image is 120 by 120 of plain white.
        plain = png("plain.png", new BitMatrix(120, 120));
    }

    /** Draws the matrix black on white and writes it as a PNG file; returns its path. */
    private String png(String name, BitMatrix matrix) throws Exception {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // 0 draws a set module black and 0xFFFFFF draws a clear one white.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = dir.newFile(name);
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** Lets the background tasks finish and the main looper run their results, up to 5 seconds. */
    private static <T> T await(Callable<T> found) throws Exception {
        // 250 tries at 20 ms give about five seconds. Each try idles the main looper first so
        // posted results run before the check. Null and FALSE both mean not yet; on timeout null
        // is returned and the caller's following assertion fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Opens the Gallery tab as a user does and waits for the grid to fill. */
    private GalleryFragment openGallery(final int expected) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the camera request, left unanswered
        main.findViewById(R.id.llGallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final GalleryFragment gallery =
                (GalleryFragment) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        final RecyclerView grid = gallery.getView().findViewById(R.id.recycler);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Also waits for laid-out children, since a tap needs a view holder that exists on
                // screen.
                return grid.getAdapter().getItemCount() == expected && grid.getChildCount() > 0;
            }
        });
        // Repeated after the wait so a timeout fails here with the count actually shown.
        assertEquals(expected, grid.getAdapter().getItemCount());
        return gallery;
    }

    /** Waits for the activity to start its next screen. */
    private static Intent nextScreen(final Activity activity) throws Exception {
        Intent next = await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertNotNull(next);
        return next;
    }

    private static Intent assertResultScreen(Activity activity) throws Exception {
        Intent next = nextScreen(activity);
        assertEquals(DisplayMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TEXT, ((Barcode) next.getSerializableExtra("result")).rawValue);
        return next;
    }

    private void tapCell(GalleryFragment gallery, String path) {
        int position = 0;
        // Matches the cell by file path; the path must be in the list.
        while (!gallery.images.get(position).getPath().equals(path)) {
            position++;
        }
        RecyclerView grid = gallery.getView().findViewById(R.id.recycler);
        // The tap goes to the photo view inside the cell, the view the click is set on.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.photo).performClick();
    }

    @Test
    public void galleryListsImagesAndDecodesTheTappedOne() throws Exception {
        rows.add(new Object[] {"Label", 2000L, plain});
        // Its file does not exist, and the grid must leave it out: three rows give two cells.
        rows.add(new Object[] {"Missing", 3000L, dir.getRoot() + "/gone.png"});
        rows.add(new Object[] {"Ticket", 1000L, qr});
        GalleryFragment gallery = openGallery(2);

        tapCell(gallery, plain);
        AlertDialog dialog = await(new Callable<AlertDialog>() {
            public AlertDialog call() {
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        });
        assertEquals("No Barcode Found!",
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the dialog must lead nowhere; only a found barcode starts the result screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(gallery.getActivity()).getNextStartedActivity());

        tapCell(gallery, qr);
        assertResultScreen(gallery.getActivity());
    }

    @Test
    public void pickedImageIsDecoded() throws Exception {
        rows.add(new Object[] {"Ticket", 1000L, qr});
        GalleryFragment gallery = openGallery(1);
        gallery.getView().findViewById(R.id.fabGallary).performClick();
        Activity main = gallery.getActivity();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // The picker answers with a content Uri, whose stream the device's resolver serves.
        Uri picked = Uri.parse("content://media/external/images/media/0");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new FileInputStream(qr));
        // Delivers the picker's answer as the system would, through the activity's result
        // callback.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertResultScreen(main);
    }

    private static String order(GalleryFragment gallery) {
        StringBuilder titles = new StringBuilder();
        for (ImageItem item : gallery.images) {
            for (Object[] row : rows) {
                // Maps each grid item back to its row by date taken, so dates must differ between
                // rows, as every test that calls this makes them.
                if (row[1].equals(item.getDateTaken())) {
                    titles.append(row[0]);
                }
            }
        }
        return titles.toString();
    }

    @Test
    public void loadedImagesReachTheGridOnlyOnTheMainThread() throws Exception {
        rows.add(new Object[] {"Ticket", 1000L, qr});
        // Holds the provider's query so the load can be watched in two steps.
        gate = new CountDownLatch(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llGallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GalleryFragment gallery = (GalleryFragment) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        gate.countDown(); // the query answers, off the main thread
        // Busy-waits until the background load posts something to the main looper, without running
        // it.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10); // until the loaded list is posted to the main thread
        }
        // The list is still empty: the loaded images reach the fragment only when the main looper
        // runs the posted work.
        assertEquals(0, gallery.images.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.images.size());
    }

    @Test
    public void sortButtonsSortThenReverseAndSwitchKeys() throws Exception {
        // Eleven images: a name sort must not put the 11th between the 1st and the 2nd.
        String titles = "abcdefghijk";
        for (int i = 0; i < titles.length(); i++) {
            // Dates are 1000 plus (i*4)%11, all distinct: a=1000, b=1004, c=1008, d=1001, and so
            // on up to k=1007. Newest first this gives "ifckhebjgda".
            rows.add(new Object[] {"" + titles.charAt(i), 1000L + (i * 4) % 11, plain});
        }
        GalleryFragment gallery = openGallery(11);
        String newest = "ifckhebjgda";
        String oldest = "adgjbehkcfi";
        assertEquals(newest, order(gallery));

        // Each key sorts on its first tap and reverses on the next; a tap on the other key restarts.
        String[] taps = {"name", "date", "name", "name", "date", "date"};
        String[] expected = {titles, oldest, titles, "kjihgfedcba", oldest, newest};
        for (int i = 0; i < taps.length; i++) {
            gallery.getView().findViewById(taps[i].equals("name") ? R.id.fabName : R.id.fabTime).performClick();
            assertEquals("tap " + (i + 1), expected[i], order(gallery));
        }
    }

    @Test
    public void firstSortAsksForWriteAndSortsWhenAllowed() throws Exception {
        // Reading stays granted so the grid loads; only the write permission is missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rows.add(new Object[] {"b", 1000L, plain});
        rows.add(new Object[] {"c", 2000L, plain});
        rows.add(new Object[] {"a", 3000L, plain});
        // The grid opens newest first as a, c, b, so "abc" below can only come from the name sort.
        GalleryFragment gallery = openGallery(3);
        MainActivity main = (MainActivity) gallery.getActivity();
        gallery.getView().findViewById(R.id.fabName).performClick();

        // The user allows it: the system grants, then answers the activity that asked.
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result goes to the activity because the fragment's request was made through it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("abc", order(gallery));
        int pages = 0;
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page.getId() == R.id.flContent) {
                pages++;
            }
        }
        // Handling the grant must not add a second page to the content frame.
        assertEquals(1, pages);
    }

    /** Shares an image (or text) to the app and returns the activity once its task is done. */
    private static DirectScanActivity share(String type, Uri stream) {
        // A send intent with the given MIME type and stream; setup runs the activity through
        // resume, and callers wait for its result with nextScreen.
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
        return Robolectric.buildActivity(DirectScanActivity.class, intent).setup().get();
    }

    @Test
    public void sharedImageBeforeTheFirstStartOpensResultScreenAndSavesIt() throws Exception {
        // No barcode.db yet: the app was never opened.
        Intent result = assertResultScreen(share("image/png", Uri.fromFile(new File(qr))));
        DisplayMessageActivity shown = Robolectric.buildActivity(DisplayMessageActivity.class, result).setup().get();
        assertEquals(TEXT, ((TextView) shown.findViewById(R.id.tvMessge)).getText().toString());
        // Opening the result screen saves the scan into the database created along the way.
        assertEquals(1, ResultScreenTest.rows());
    }

    @Test
    public void sharedContentUriIsReadThroughItsPath() throws Exception {
        rows.add(new Object[] {"Ticket", 1000L, qr});
        // The provider's DATA column for row 0 gives the QR file's path, which the app reads.
        assertResultScreen(share("image/*", Uri.parse("content://media/external/images/media/0")));
    }

    /** A provider that names its files but gives no path for them. */
    public static class NamesOnlyProvider extends MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            // Ignores the projection and the gate and always answers one DISPLAY_NAME column, so
            // no file path is available.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
    }

    @Test
    public void sharedContentUriWithoutAPathIsReadThroughItsProvider() throws Exception {
        // Registered under "files"; the media row 7 does not exist, so both Uris can only be read
        // as streams from the resolver.
        Robolectric.setupContentProvider(NamesOnlyProvider.class, "files");
        // No path column, and a media row not listed yet
        for (Uri shared : new Uri[] {Uri.parse("content://files/qr.png"),
                Uri.parse("content://media/external/images/media/7")}) {
            // Registered on the application's resolver because the activity is only built inside
            // share.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(shared, new FileInputStream(qr));
            assertResultScreen(share("image/png", shared));
        }
    }

    private static void assertBackToMain(Activity scan, String toast) throws Exception {
        assertEquals(MainActivity.class.getName(), nextScreen(scan).getComponent().getClassName());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedPlainImageOrTextGoesBackToMain() throws Exception {
        // A blank image and a text share each send the user back to the main screen, with
        // different padded toasts.
        assertBackToMain(share("image/png", Uri.fromFile(new File(plain))), "  No Barcode Found  ");
        assertBackToMain(share("text/plain", null), "  File Not Found  ");
    }
}
