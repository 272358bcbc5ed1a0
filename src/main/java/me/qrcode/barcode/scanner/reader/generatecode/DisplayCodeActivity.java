/*
 * Shows a barcode or QR code built from the launching intent's extras and lets the user change its
 * size and colors, save it or share it. renderCode reads the "text", "QrCodeType" and "type"
 * extras. It then draws either through QrCodeEncoder (the QR branch) or through MultiFormatWriter
 * (every other format), and keeps the result in qrBitmap, which saving and sharing both read. Size
 * and colors are static fields in AppConstants; the size and color screens are started for a
 * result, and any RESULT_OK reply runs renderCode again so the image picks up the new values.
 * Saving and sharing first go through PermissionHelper, which only learns the outcome when
 * onRequestPermissionsResult forwards it.
 */
package me.qrcode.barcode.scanner.reader.generatecode;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.utility.AppConstants;
import me.qrcode.barcode.scanner.reader.utility.HomeActivity;
import me.qrcode.barcode.scanner.reader.utility.NotificationTask;
import me.qrcode.barcode.scanner.reader.utility.PermissionHelper;

public class DisplayCodeActivity extends HomeActivity implements View.OnClickListener {
    private String codeFormat;
    private String text;
    private String qrCodeType;
    Bitmap qrBitmap;
    Bundle extras;
    public Toolbar toolbar;
    ImageButton backButton;
    private TextView titleText;
    private View frontColorView, backColorView;
    private ImageView saveButton, topShareButton, qrImage, shareButton;
    private LinearLayout sizeLayout, frontColorLayout, backColorLayout;
    private TextView sizeText, frontColorText, backColorText;
    private PermissionHelper permissionHelper;
    /**
     * Appended to each saved file name and raised after every save attempt, successful or not;
     * onCreate resets it to 1.
     */
    Integer fileCounter = 1;


    /*
        This is to detect if any character is unicode then encoding will set to UTF-8
     */
    private static String detectEncoding(CharSequence s) {
        // Characters up to 0xFF return nothing, so "café" yields null and no character-set hint is
        // passed to the writer. A single character such as the euro sign (0x20AC) yields "UTF-8".
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /*
          Initialize the toolbar and set up the back, save and share buttons and title
     */
    private void setupToolbar() {
        // Both the built-in title and the home icon are turned off, so the toolbar shows only the
        // custom back button, title text and action icons found below.
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle("");

        backButton = (ImageButton) toolbar.findViewById(R.id.ibBack);
        backButton.setImageResource(R.drawable.back);
        backButton.setVisibility(View.VISIBLE);

        titleText = (TextView) toolbar.findViewById(R.id.txtTitle);
        saveButton = (ImageView) toolbar.findViewById(R.id.ibLRight2);
        topShareButton = (ImageView) toolbar.findViewById(R.id.ibLRight1);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setImageResource(R.drawable.save);
        saveButton.setOnClickListener(this);

        backButton.setOnClickListener(this);

        // The top share icon gets a listener but stays hidden; onClick has no branch for it, so
        // sharing runs through shareButton in the layout body.
        topShareButton.setVisibility(View.GONE);
        topShareButton.setImageResource(R.drawable.share_white);
        topShareButton.setOnClickListener(this);

    }

    /**
     * Compares the "type" extra against enum names, so "CODE_128" maps to BarcodeFormat.CODE_128.
     * QR_CODE is not in the list and comes back null, which is harmless because renderCode sends
     * QR down its own branch before the result is used. A null or unknown name also returns null.
     */
    private BarcodeFormat getCodeFormat() {
        if (BarcodeFormat.CODE_39.toString().equals(codeFormat)) {
            return BarcodeFormat.CODE_39;
        } else if (BarcodeFormat.PDF_417.toString().equals(codeFormat)) {
            return BarcodeFormat.PDF_417;
        } else if (BarcodeFormat.CODABAR.toString().equals(codeFormat)) {
            return BarcodeFormat.CODABAR;
        } else if (BarcodeFormat.DATA_MATRIX.toString().equals(codeFormat)) {
            return BarcodeFormat.DATA_MATRIX;
        } else if (BarcodeFormat.AZTEC.toString().equals(codeFormat)) {
            return BarcodeFormat.AZTEC;
        } else if (BarcodeFormat.CODE_128.toString().equals(codeFormat)) {
            return BarcodeFormat.CODE_128;
        } else if (BarcodeFormat.ITF.toString().equals(codeFormat)) {
            return BarcodeFormat.ITF;
        } else if (BarcodeFormat.EAN_8.toString().equals(codeFormat)) {
            return BarcodeFormat.EAN_8;
        } else if (BarcodeFormat.EAN_13.toString().equals(codeFormat)) {
            return BarcodeFormat.EAN_13;
        } else if (BarcodeFormat.UPC_A.toString().equals(codeFormat)) {
            return BarcodeFormat.UPC_A;
        } else {
            return null;
        }
    }

    private void renderCode() {
        // Runs on create and again after each accepted size or color pick. Each run re-reads the
        // extras, re-finds the views and refreshes the labels and swatches from AppConstants, so
        // values written by the other screens show up here.
        extras = getIntent().getExtras();

        qrImage = (ImageView) findViewById(R.id.iv);
        frontColorView = findViewById(R.id.VFront);
        backColorView = findViewById(R.id.VBAck);
        sizeText = (TextView) findViewById(R.id.tvSize);
        frontColorText = (TextView) findViewById(R.id.tvFrontColor);
        backColorText = (TextView) findViewById(R.id.tvBackColor);
        shareButton = (ImageView) findViewById(R.id.ivShare);
        sizeText.setText(AppConstants.sizeLabel);
        backColorText.setText(AppConstants.backColorName);
        frontColorText.setText(AppConstants.frontColorName);
        frontColorView.setBackgroundColor(AppConstants.frontColor);
        backColorView.setBackgroundColor(AppConstants.backColor);

        sizeLayout = (LinearLayout) findViewById(R.id.llSize);
        frontColorLayout = (LinearLayout) findViewById(R.id.llFrontColor);
        backColorLayout = (LinearLayout) findViewById(R.id.llBackColor);
        sizeLayout.setOnClickListener(this);
        frontColorLayout.setOnClickListener(this);
        backColorLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);


        // Without extras the three fields keep whatever they held, which is null on the first run.
        if (extras != null) {
            text = extras.getString("text");
            qrCodeType = extras.getString("QrCodeType");
            codeFormat = extras.getString("type");
        }
        // The title shows the raw format name, for example "QR_CODE".
        titleText.setText(codeFormat);
        BarcodeFormat format = getCodeFormat();
        try {
            // Contact QR codes are built from the separate name, address, email, phone and web
            // extras; other QR types pass qrCodeType as the encoder mode. Every other format uses
            // both AppConstants dimensions, while QR uses only the width.
            if (BarcodeFormat.QR_CODE.toString().equals(codeFormat)) {
                if (qrCodeType.equals(AppConstants.BarcodeType.typeContact)) {
                    qrBitmap = createContactQrCode(text, AppConstants.widthPixels);
                } else {
                    qrBitmap = createQrCode(text, AppConstants.widthPixels, qrCodeType);
                }
            } else {
                qrBitmap = encodeBitmap(text, format, AppConstants.widthPixels, AppConstants.heightPixels);
            }
            // A null result comes from encodeBitmap when the text is null or is rejected by the
            // writer; the ImageView is then left as it was, while qrBitmap is null.
            if (qrBitmap != null) {
                qrImage.setImageBitmap(qrBitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes qrBitmap as a PNG to the external storage root. The name is the stamp, the format
     * name, an underscore, the counter and ".png".
     */
    private void saveCode() {
        // Nothing was drawn when the writer rejected the text.
        if (qrBitmap == null) {
            Toast.makeText(DisplayCodeActivity.this, "No code to save", Toast.LENGTH_SHORT).show();
            return;
        }
        // "hh" is a 12-hour clock with no AM/PM marker, so the stamp alone can repeat; the counter
        // keeps names apart within one session.
        String stamp = new SimpleDateFormat("ddMMyy_hhmmss").format(new Date());
        String extStoragePath = Environment.getExternalStorageDirectory().toString();
        File file = new File(extStoragePath, stamp + codeFormat + "_" + fileCounter + ".png");
        try {
            OutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // Registers a copy with the media store so the image appears among the device's
            // pictures, then hands the bitmap, a message and the path to NotificationTask.
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            new NotificationTask(DisplayCodeActivity.this, codeFormat + " Generated Sucessfully", file.getAbsolutePath()).execute(qrBitmap);
            Toast.makeText(DisplayCodeActivity.this, "File saved at " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(DisplayCodeActivity.this, "Unable to save file", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(DisplayCodeActivity.this, "Unable to save file", Toast.LENGTH_SHORT).show();
        }
        // Placed after the try block, so a failed write still uses up a number.
        fileCounter++;
    }

    /**
     * Order matters here: setContentView must come before any findViewById, and setupToolbar must
     * come before renderCode because renderCode writes to titleText, which setupToolbar looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispay_code);
        fileCounter = 1;
        permissionHelper = new PermissionHelper(this);
        setupToolbar();
        renderCode();
    }

    /**
     * Starts from a 1x1 ARGB bitmap, so if encodeAsBitmap throws WriterException a tiny blank
     * image is returned instead of null. The contact fields go into the bundle under the
     * ContactsContract insert keys, and the website goes under AppConstants.urlKey.
     */
    public Bitmap createContactQrCode(String qrCodeDataContact, int qrCodeDimension) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bundle bundle = new Bundle();
        bundle.putString(ContactsContract.Intents.Insert.NAME, extras.getString("name"));
        bundle.putString(ContactsContract.Intents.Insert.POSTAL, extras.getString("address"));
        bundle.putString(ContactsContract.Intents.Insert.EMAIL, extras.getString("email"));
        bundle.putString(ContactsContract.Intents.Insert.PHONE, extras.getString("phone"));
        bundle.putString(AppConstants.urlKey, extras.getString("web"));
        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrCodeDataContact, bundle, AppConstants.BarcodeType.typeContact, BarcodeFormat.QR_CODE.toString(), qrCodeDimension);
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The bundle always carries the activity's text field under the NAME key, whatever qrCodeData
     * holds. Like the contact variant, it falls back to a 1x1 bitmap when encoding throws.
     */
    public Bitmap createQrCode(String qrCodeData, int qrCodeDimension, String mode) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        Bundle bundle = new Bundle();
        bundle.putString(ContactsContract.Intents.Insert.NAME, text);

        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrCodeData, bundle, mode, BarcodeFormat.QR_CODE.toString(), qrCodeDimension);
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns null for null contents, or when the writer throws IllegalArgumentException for
     * content the format cannot hold. WriterException is not caught here and reaches renderCode.
     * The bitmap is sized from the returned matrix rather than from the requested values.
     */
    static Bitmap encodeBitmap(String contents, BarcodeFormat format, int imageWidth, int imageHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = detectEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, imageWidth, imageHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        // Each matrix cell becomes one pixel, using frontColor when the cell is set and backColor
        // otherwise. Rows are laid out end to end, so with a width of 3, cell (x=1, y=1) lands at
        // index 1*3+1 = 4.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? AppConstants.frontColor : AppConstants.backColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the pixels array holds the rows with no padding
        // between them.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Request codes 1000, 1001 and 1002 are not told apart; any RESULT_OK re-renders, since the
     * size and color choices arrive through AppConstants rather than through data. A cancelled
     * pick leaves the image unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            renderCode();
        }
    }

    /**
     * Views are matched by identity against the stored fields, so a view not stored in one of them
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == sizeLayout) {
            logCreateColorSize(paramCodeSize);
            Intent intent = new Intent(this, SelectSizeActivity.class);
            startActivityForResult(intent, 1000);
        } else if (v == frontColorLayout) {
            logCreateColorSize(paramCodeColor);
            Intent intent = new Intent(this, SelectColorActivity.class);
            // The boolean tells SelectColorActivity whether to set AppConstants.frontColor or
            // AppConstants.backColor.
            intent.putExtra("isFrontColor", true);
            startActivityForResult(intent, 1001);
        } else if (v == backColorLayout) {
            logCreateColorSize(paramCodeColor);
            Intent intent = new Intent(this, SelectColorActivity.class);
            intent.putExtra("isFrontColor", false);
            startActivityForResult(intent, 1002);
        } else if (v == saveButton) {
            // saveCode runs only after write permission is granted, under request code 104; a
            // denial does nothing and gives no feedback.
            permissionHelper.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted(int requestCode) {
                    saveCode();
                }

                @Override
                public void onDenied(int requestCode) {

                }
            });

        } else if (v == shareButton) {
            // Every share overwrites the same Share.png in the storage root, then offers it
            // through a system chooser using a file Uri. Save and share both use request code 104.
            permissionHelper.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 104, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted(int requestCode) {
                    if (qrBitmap == null) {
                        Toast.makeText(DisplayCodeActivity.this, "No code to share", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String extStoragePath = Environment.getExternalStorageDirectory().toString();
                    File file = new File(extStoragePath, "Share.png");
                    try {
                        OutputStream fileOutputStream = new FileOutputStream(file);
                        qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(DisplayCodeActivity.this, "Unable to share file", Toast.LENGTH_SHORT).show();
                        // Returning here keeps the chooser from opening when the image could not
                        // be written.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(DisplayCodeActivity.this, "Unable to share file", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(sendIntent, "Share image using"));
                }

                @Override
                public void onDenied(int requestCode) {

                }
            });

        }
    }

    /**
     * PermissionHelper's callbacks only fire when results are passed on here; the null check
     * covers results that arrive before onCreate has created the helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
