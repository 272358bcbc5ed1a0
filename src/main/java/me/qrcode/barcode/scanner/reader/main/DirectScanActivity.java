/*
 * Scans an image that another app shares to this app with ACTION_SEND, then hands the first
 * barcode found to DisplayMessageActivity. onCreate asks for read-storage permission, and
 * PermissionHelper's onGranted callback starts scanSharedImage. That method turns the shared Uri
 * into a file path or Uri string and runs BarcodeScanTask, which decodes the image off the main
 * thread and posts the result back. Every failure case shows a toast, opens MainActivity and
 * finishes this activity: a wrong action or type, a missing stream, an unreadable image or no
 * barcode. A denied permission just finishes it.
 */
package me.qrcode.barcode.scanner.reader.main;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.IOException;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.utility.PermissionHelper;

public class DirectScanActivity extends AppCompatActivity {

    /**
     * Created in onCreate and kept so that onRequestPermissionsResult can route the system's
     * answer back to the callback that starts the scan.
     */
    private PermissionHelper permissionHelper;

    private void showToast(String message) {
        Toast.makeText(DirectScanActivity.this,
                message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A scan starts only when the action is ACTION_SEND, the MIME type starts with "image/" and
     * EXTRA_STREAM holds a Uri; every other combination reaches the toast below.
     */
    private void scanSharedImage() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    // The path is resolved here on the main thread, and the task receives it as a
                    // one-element String array.
                    new BarcodeScanTask().execute(new String[]{getRealPathFromUri(imageUri)});
                    return;
                }
            }
        }
        showToast("  File Not Found  ");
        openMainActivity();
    }

    /**
     * finish() removes this screen, so backing out of MainActivity does not return to a finished
     * scan.
     */
    private void openMainActivity() {
        startActivity(new Intent(DirectScanActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Back is ignored, so this activity leaves only through a scan outcome or a permission denial.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * A provider that gives no file path (no DATA column, no row or an empty one) leaves the
     * content Uri itself, which decodeBarcode then reads through the resolver.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null) {
            return new File(contentUri.getPath()).getAbsolutePath();
        } else {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // The -1 check covers providers that do not expose the DATA column.
            String imagePath = columnIndex != -1 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (imagePath == null || imagePath.equals("")) {
                return contentUri.toString();
            } else {
                return imagePath;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gallary);
        permissionHelper = new PermissionHelper(this);
        // Request code 123 ties the answer to this request; the scan runs only from onGranted.
        permissionHelper.checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                123, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onDenied(int requestCode) {
                        finish();
                    }

                    @Override
                    public void onGranted(int requestCode) {
                        scanSharedImage();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This is a raw AsyncTask, so parameters and results pass as Object and are cast in
     * doInBackground and onPostExecute.
     */
    public class BarcodeScanTask extends AsyncTask {

        /**
         * Runs on the background thread. It returns null when the bitmap cannot be loaded, and
         * otherwise returns the detector's array, which may be empty.
         */
        protected SparseArray<Barcode> decodeBarcode(String... params) {
            String path = params[0];
            File imageFile = new File(path);
            // A content Uri string keeps its scheme; a plain path is read as a file.
            Uri imageUri = Uri.parse(path);
            if (!ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())) {
                imageUri = Uri.fromFile(imageFile);
            }
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                        imageUri);

                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                // A new detector is built for each call and released once detect returns.
                BarcodeDetector detector = new BarcodeDetector.Builder(DirectScanActivity.this).build();
                SparseArray<Barcode> barcodes = detector.detect(frame);
                detector.release();
                return barcodes;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showResult(SparseArray<Barcode> barcodes) {
            // A null result means decodeBarcode could not read the image.
            if (barcodes == null || barcodes.size() <= 0) {
                showToast(barcodes == null ? "  Unable to read image  " : "  No Barcode Found  ");
                openMainActivity();
            } else {
                // Only the barcode at position 0 is shown, and finish() ends this activity right
                // after the result screen starts.
                Log.d("Log_tag", "Value: " + barcodes.valueAt(0).rawValue
                        + "----" + barcodes.valueAt(0).displayValue);
                startActivity(new Intent(DirectScanActivity.this,
                        DisplayMessageActivity.class)
                        .putExtra("result", barcodes.valueAt(0)));
                finish();
            }
            super.onPostExecute(barcodes);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because scanSharedImage passes a String[], which becomes this varargs
            // array as it is.
            return decodeBarcode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so showResult may show toasts and start activities.
            showResult((SparseArray<Barcode>) o);
        }
    }
}
