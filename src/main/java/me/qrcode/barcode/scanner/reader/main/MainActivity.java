/*
 * Hosts the scanner screen and a five-tab bar. The scan tab runs a live camera preview whose
 * detector hands the first barcode it sees to a result screen, and the other tabs hide that
 * preview and add a page to the content frame. startScanning asks for the camera permission,
 * builds a ScannerSession and passes it to onScannerReady, which keeps the session's builder and
 * detector and then starts the preview. The visibility of topLayout records which mode is showing,
 * and selectTab, onBackPressed and onResume all read it. Back presses may also show a rate prompt,
 * based on a launch count kept in shared preferences.
 */
package me.qrcode.barcode.scanner.reader.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.fragment.GalleryFragment;
import me.qrcode.barcode.scanner.reader.fragment.CreateCodeFragment;
import me.qrcode.barcode.scanner.reader.fragment.HistoryFragment;
import me.qrcode.barcode.scanner.reader.fragment.SettingFragment;
import me.qrcode.barcode.scanner.reader.lib.BarcodeGraphic;
import me.qrcode.barcode.scanner.reader.lib.BarcodeGraphicTracker.BarcodeDetectedListener;
import me.qrcode.barcode.scanner.reader.lib.CameraSource;
import me.qrcode.barcode.scanner.reader.lib.CameraSourcePreview;
import me.qrcode.barcode.scanner.reader.lib.GraphicOverlay;
import me.qrcode.barcode.scanner.reader.lib.ScannerBuilder;
import me.qrcode.barcode.scanner.reader.lib.ScannerSession;
import me.qrcode.barcode.scanner.reader.lib.BarcodeProcessor;
import me.qrcode.barcode.scanner.reader.lib.BeepPlayer;
import me.qrcode.barcode.scanner.reader.utility.DatabaseHelper;
import me.qrcode.barcode.scanner.reader.utility.HomeActivity;
import me.qrcode.barcode.scanner.reader.utility.PermissionHelper;
import me.qrcode.barcode.scanner.reader.utility.SessionPreferences;
import me.qrcode.barcode.scanner.reader.utility.UIApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends HomeActivity implements View.OnClickListener {
    private ScannerSession scannerEvent;
    /**
     * scannerConfig and barcodeDetector stay null until onScannerReady runs. setupScanView,
     * startCameraPreview, enableTorch and disableTorch all dereference scannerConfig.
     */
    private ScannerBuilder scannerConfig;
    /**
     * Set on the first detected barcode and not reset in this class, so only that first barcode is
     * posted and opens the result screen.
     */
    private boolean barcodeHandled = false;

    private BarcodeDetector barcodeDetector;
    private PermissionHelper permissionHelper;
    /**
     * Mirrors the torch state. It can only become true through the click listener installed in
     * setupFlashToggle, which runs after scannerConfig is assigned.
     */
    private boolean flashOn = false;
    /**
     * True once the camera permission was granted and a session was built. The scan tab and the
     * back press then restart only the preview instead of asking for permission again.
     */
    private boolean scanning = false;
    private SessionPreferences sessionPreferences;

    private CameraSourcePreview cameraPreview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BeepPlayer beepPlayer;

    private TextView titleText;
    private ImageView flashButton;
    private FrameLayout topLayout;
    private TextView permissionText;
    /**
     * Each tab is made of a container, an icon and a label. All fifteen views share onClick, which
     * maps any of the three to the same tab index.
     */
    private LinearLayout tabScan, tabGallery, tabHistory, tabSetting, tabGenerate;
    private ImageButton iconScan, iconGallery, iconHistory, iconSetting, iconGenerate;
    private TextView labelScan, labelGallery, labelHistory, labelSetting, labelGenerate;
    /**
     * Assigned in recordAppStart, which onCreate calls last. onBackPressed and showRateDialog read
     * it, so they depend on onCreate having finished.
     */
    SharedPreferences prefs;

    private AdView adView;
    public Toolbar toolbar;

    /**
     * Switches the visible page for tab index 1 to 5 (scan, gallery, history, settings, generate);
     * any other index only resets the tab colours. For tabs 2 to 4 the guard passes when the scan
     * view is showing or the content frame holds a different page, so tapping the tab that is
     * already open changes nothing.
     */
    private void selectTab(int index) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        LinearLayout selectedTab = null;
        resetTabColors();

        switch (index) {
            case 1: // scan tab
                selectedTab = tabScan;
                // Only acts when the scan view is hidden, so tapping scan while scanning changes
                // only the highlight.
                if (topLayout.getVisibility() == View.GONE) {
                    toolbar.findViewById(R.id.ibLRight1).setVisibility(View.GONE);
                    titleText.setText(getString(R.string.header_name));
                    findViewById(R.id.flContent).setVisibility(View.GONE);
                    // With a session already built, only the preview restarts and it reuses
                    // scannerConfig. Otherwise the permission request and the session building run
                    // again.
                    if (scanning) {
                        flashButton.setVisibility(View.VISIBLE);
                        topLayout.setVisibility(View.VISIBLE);
                        startCameraPreview();
                    } else
                        startScanning();
                }

                break;
            case 2: // gallery tab
                selectedTab = tabGallery;
                if (topLayout.getVisibility() == View.VISIBLE || !(fragment instanceof GalleryFragment)) {
                    // Gallery needs permission to read storage. The page opens only from
                    // onGranted, and onDenied leaves the current view in place.
                    permissionHelper.checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 104, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted(int requestCode) {
                            // The request code check makes this callback act only on the answer to
                            // request 104.
                            if (requestCode == 104) {
                                // The torch is switched off before the preview stops. This is
                                // reached only after a session exists, because flashOn is set only
                                // through the flash button's listener.
                                if (flashOn) {
                                    flashOn = !flashOn;
                                    flashButton.setImageResource(R.drawable.flash_on);
                                    disableTorch();
                                }
                                // cameraPreview stays null until a preview has started, for
                                // example when the camera permission was denied.
                                if (cameraPreview != null)
                                    cameraPreview.stop();

                                flashButton.setVisibility(View.GONE);
                                titleText.setText("Select Image");
                                permissionText.setVisibility(View.GONE);
                                topLayout.setVisibility(View.GONE);
                                findViewById(R.id.flContent).setVisibility(View.VISIBLE);
                                showFragment(new GalleryFragment());
                            }
                        }

                        @Override
                        public void onDenied(int requestCode) {

                        }
                    });
                }

                break;
            case 3: // history tab
                selectedTab = tabHistory;
                if (topLayout.getVisibility() == View.VISIBLE || !(fragment instanceof HistoryFragment)) {
                    // Gallery, history, settings and generate each repeat these steps: hide the
                    // flash button, turn the torch off, stop the preview, hide the scan view and
                    // show flContent.
                    flashButton.setVisibility(View.GONE);
                    if (flashOn) {
                        flashOn = !flashOn;
                        flashButton.setImageResource(R.drawable.flash_on);
                        disableTorch();
                    }
                    if (cameraPreview != null)
                        cameraPreview.stop();

                    ((ImageButton) toolbar.findViewById(R.id.ibLRight1)).setImageResource(R.drawable.delete);
                    toolbar.findViewById(R.id.ibLRight1).setVisibility(View.VISIBLE);
                    titleText.setText("History");
                    permissionText.setVisibility(View.GONE);
                    topLayout.setVisibility(View.GONE);
                    findViewById(R.id.flContent).setVisibility(View.VISIBLE);
                    showFragment(new HistoryFragment());

                }

                break;
            case 4: // setting tab
                selectedTab = tabSetting;
                if (topLayout.getVisibility() == View.VISIBLE || !(fragment instanceof SettingFragment)) {
                    flashButton.setVisibility(View.GONE);
                    if (flashOn) {
                        flashOn = !flashOn;
                        flashButton.setImageResource(R.drawable.flash_on);
                        disableTorch();
                    }

                    if (cameraPreview != null)
                        cameraPreview.stop();

                    titleText.setText("App Settings");
                    permissionText.setVisibility(View.GONE);
                    topLayout.setVisibility(View.GONE);
                    findViewById(R.id.flContent).setVisibility(View.VISIBLE);
                    showFragment(new SettingFragment());
                }

                break;
            case 5: // generator tab
                // Unlike the other tabs, there is no guard here, so each tap adds a new
                // CreateCodeFragment.
                selectedTab = tabGenerate;
                flashButton.setVisibility(View.GONE);

                if (flashOn) {
                    flashOn = !flashOn;
                    flashButton.setImageResource(R.drawable.flash_on);
                    disableTorch();
                }
                if (cameraPreview != null)
                    cameraPreview.stop();

                titleText.setText("Generate Code");
                permissionText.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);

                findViewById(R.id.flContent).setVisibility(View.VISIBLE);
                showFragment(new CreateCodeFragment());
                break;
        }

        // The chosen tab is highlighted even when a guard skipped the switch, and for gallery
        // before the permission is answered.
        if (selectedTab != null)
            selectedTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    /**
     * Adds rather than replaces, so earlier pages stay in flContent beneath the new one. The
     * transaction is not put on the back stack, so onBackPressed handles leaving these pages.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(R.id.flContent, fragment);
        fragmentTransaction.commit();
    }

    private void startScanning() {
        // Request code 100 comes back through onRequestPermissionsResult, which forwards it to
        // permissionHelper, which then calls one of the callbacks below.
        permissionHelper.checkPermissions(new String[]{Manifest.permission.CAMERA}, 100, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                // menuScan is logged here, before the request code check, and not in onClick.
                logMenuClick(menuScan);
                if (requestCode == 100) {
                    findViewById(R.id.flContent).setVisibility(View.GONE);
                    topLayout.setTag(1);
                    flashButton.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    permissionText.setVisibility(View.GONE);

                    // create directory
                    File filepath = new File(Environment.getExternalStorageDirectory(), "." + getString(R.string.app_name));
                    if (!filepath.exists())
                        filepath.mkdir();

                    // Focus and beep come from the saved preferences. The prompt text is empty, so
                    // setupScanView keeps the layout's own top text.
                    ScannerSession session = new ScannerBuilder()
                            .withActivity(MainActivity.this).withAutoFocus(sessionPreferences.isFocusEnabled())
                            .withBeep(sessionPreferences.isSoundEnabled()).withDefaultCamera().withDefaultTracker()
                            .withText("").withListener(new ScannerSession.SessionListener() {
                            }).build();

                    // Calls the subscriber method directly rather than posting the session, so the
                    // preview starts within this callback.
                    onScannerReady(session);
                    scanning = true;
                }
            }

            @Override
            public void onDenied(int requestCode) {
                // On denial the scan view is hidden and the permission notice is shown. Tapping
                // that notice calls startScanning again.
                if (requestCode == 100) {
                    scanning = false;
                    topLayout.setVisibility(View.GONE);
                    permissionText.setVisibility(View.VISIBLE);
                    flashButton.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * The action bar title is hidden, and the custom title view in the toolbar is used instead.
     * The flash button is looked up from the activity layout, outside the toolbar.
     */
    private void initToolbar() {
        // Use the toolbar as the action bar
        this.toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle("");
        titleText = toolbar.findViewById(R.id.txtTitle);
        flashButton = findViewById(R.id.fabLite);
        flashButton.setImageResource(R.drawable.flash_on);

    }

    /**
     * Increments START_COUNT with 1 as the default, so the first launch stores 2 and the third
     * stores 4. A count of 4 makes count % 4 == 0 true for the rate prompt. Exceptions from the
     * write are only printed.
     */
    private void recordAppStart() {
        prefs = getSharedPreferences("EMO_KEY", MODE_PRIVATE);
        try {
            prefs.edit().putInt("START_COUNT",
                    prefs.getInt("START_COUNT", 1) + 1).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after startScanning in onCreate and sets the scan title and scan view.
        titleText.setText(getString(R.string.header_name));
        topLayout.setVisibility(View.VISIBLE);

    }

    private void resetTabColors() {
        tabScan.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        tabGallery.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        tabHistory.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        tabSetting.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        tabGenerate.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));
    }

    /**
     * Repeats the IS_RATE_IGNORED check and the count % 4 check from onBackPressed, so nothing is
     * shown if either fails. Rate and Never both set IS_RATE_IGNORED so the prompt does not come
     * back. Not now and Never close the activity.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.app_name);
        if (!prefs.getBoolean("IS_RATE_IGNORED", false)) {
            if (prefs.getInt("START_COUNT", 1) % 4 == 0) {
                builder.setMessage("You really seem to like this app, since you have already used it many times! It would be great if you took a moment to rate it.");
                builder.setPositiveButton("Rate 5★", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("IS_RATE_IGNORED", true)
                                .commit();
                        dialog.dismiss();
                        String appPackageName = getPackageName();
                        // Tries a market: link first and falls back to the Google Play web page
                        // when no activity handles that link.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id="
                                            + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                        }

                    }
                });
                builder.setNeutralButton("Not now", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setNegativeButton("Never", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("IS_RATE_IGNORED", true)
                                .commit();
                        finish();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Called from onScannerReady after the preview starts, so scannerConfig is already set.
     */
    private void setupScanView() {
        TextView textView = findViewById(R.id.topText);
        Assert.assertNotNull(textView);

        //Apply text
        String scanText = scannerConfig.getText();
        // startScanning builds its sessions with an empty text, so those sessions keep the
        // layout's text.
        if (!scannerConfig.getText().equals("")) textView.setText(scanText);

        setupFlashToggle();

        updateScanSquare();
    }

    /**
     * Only tracker style 2 uses a static square image, and that style hides the overlay that draws
     * each barcode. For other styles the layout is left unchanged.
     */
    private void updateScanSquare() {
        int scanStyle = scannerConfig.getTrackerStyle();
        if (scanStyle == 2) {
            ImageView scanSquareView = findViewById(R.id.barcode_square);
            int squareImage = scannerConfig.getSquareImage();

            scanSquareView.setImageResource(squareImage);
            graphicOverlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from the detection callback, which the vision library may run off the main thread, so
     * the image change is posted to the UI thread.
     */
    private void updateScanSquareAsync() {
        int scanStyle = scannerConfig.getTrackerStyle();
        if (scanStyle == 2) {
            final ImageView scanSquareView = findViewById(R.id.barcode_square);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int squareImage = scannerConfig.getDetectedSquareImage();
                    scanSquareView.setImageResource(squareImage);
                }
            });
        }
    }

    private void setupFlashToggle() {
        Assert.assertNotNull(flashButton);

        // Add a click listener to toggle the flash
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the action the next tap will take: flash_off while the torch is
                // on. flashOn flips only after the torch call.
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.flash_on);
                    disableTorch();
                } else {
                    flashButton.setImageResource(R.drawable.flash_off);
                    enableTorch();
                }

                flashOn = !flashOn;
            }
        });

        // Only the icon follows the builder's torch setting. flashOn is not changed here, so the
        // first tap still calls enableTorch.
        boolean torchEnabled = scannerConfig.isTorchEnabled();
        if (torchEnabled)
            flashButton.setImageResource(R.drawable.flash_off);
    }

    /**
     * Needs scannerConfig and barcodeDetector from onScannerReady. Each call replaces the
     * detector's processor and replaces the BeepPlayer, releasing the old one.
     */
    private void startCameraPreview() {
        if (beepPlayer != null)
            beepPlayer.release();
        beepPlayer = new BeepPlayer(this);

        // Missing or outdated Play services are only reported, through their error dialog with
        // request code 9001. The preview set-up continues anyway.
        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext());
        if (rc != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, rc, 9001).show();
        }

        // Attach overlay
        graphicOverlay = findViewById(R.id.graphicOverlay);

        // Add a barcode callback that can handle detection events
        BarcodeDetectedListener callback = new BarcodeDetectedListener() {
            public void onBarcodeDetected(final Barcode barcode) {
                // The flag makes this act once. The barcode is posted, the square switches to its
                // detected image, the beep plays if enabled, and after 50 ms the result screen
                // opens and this activity finishes.
                if (!barcodeHandled) {
                    barcodeHandled = true;
                    Log.d("BarcodeScanner", "Barcode detected! - " + barcode.displayValue);

                    // Posted sticky, so a subscriber that registers later still receives this
                    // barcode.
                    EventBus.getDefault().postSticky(barcode);
                    updateScanSquareAsync();

                    boolean playBeep = scannerConfig.isBeepEnabled();
                    if (playBeep)
                        beepPlayer.play(R.raw.bleep);

                    // postDelayed on a view runs the Runnable on the main thread after the 50 ms
                    // delay.
                    graphicOverlay.postDelayed(new Runnable() {
                        public void run() {
                            startActivity(new Intent(MainActivity.this, DisplayMessageActivity.class).putExtra("result", barcode));
                            finish();
                        }
                    }, 50);
                }

            }
        };

        // The builder's centered-tracker setting is handed to the processor along with the overlay
        // and the callback.
        BarcodeProcessor barcodeProcessor = new BarcodeProcessor(graphicOverlay, callback, scannerConfig.isTrackerCentered());
        barcodeDetector.setProcessor(new MultiProcessor.Builder(barcodeProcessor).build());

        CameraSource cameraSource = scannerConfig.getCameraSource();
        // With no camera source nothing starts and cameraPreview keeps its old value. If start
        // throws, the source is released, but cameraPreview has already been assigned.
        if (cameraSource != null) {
            try {
                cameraPreview = findViewById(R.id.preview);
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("BarcodeScanner", "Unable to start camera source.", e);
                cameraSource.release();
            }
        }
    }

    /**
     * Sets torch mode and then applies it. An IOException is only printed, and the caller flips
     * flashOn anyway.
     */
    private void enableTorch() {
        scannerConfig.getCameraSource().setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        try {
            scannerConfig.getCameraSource().applyFlashMode();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void disableTorch() {
        scannerConfig.getCameraSource().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        try {
            scannerConfig.getCameraSource().applyFlashMode();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onDestroy only when the activity is finishing. It removes any sticky
     * ScannerSession, then releases the preview and the beep player. Both fields are nulled so
     * later checks treat them as absent.
     */
    private void releaseResources() {
        EventBus.getDefault().removeStickyEvent(ScannerSession.class);

        if (cameraPreview != null) {
            cameraPreview.release();
            cameraPreview = null;
        }

        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
    }

    /**
     * An IOException from createDatabase becomes an Error, which stops onCreate. The helper is
     * closed right after a successful create.
     */
    private void initDatabase() {
        DatabaseHelper myDbHelper = new DatabaseHelper(this);
        try {
            myDbHelper.createDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        myDbHelper.close();
    }

    /**
     * As a sticky subscriber, the register call in onCreate delivers any ScannerSession that was
     * already posted sticky. startScanning also calls this method directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onScannerReady(ScannerSession event) {
        scannerEvent = event;
        scannerConfig = scannerEvent.getBuilder();
        barcodeDetector = scannerEvent.getBuilder().getBarcodeDetector();

        startCameraPreview();
        setupScanView();
    }

    /**
     * Logs the event of a generated code before it opens; no ad stands before the code.
     */
    public void requireNoAd(String event) {
        UIApplication.getInstance().getFirebaseAnalytics().logEvent(event, new Bundle());
    }

    @Override
    public void onBackPressed() {
        // With another tab showing, back returns to scan using the same steps as selectTab(1).
        // Only from the scan view can back leave the activity, through the rate prompt when
        // START_COUNT is a multiple of 4 and neither Rate nor Never was chosen.
        if (topLayout.getVisibility() == View.GONE) {
            resetTabColors();
            tabScan.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            titleText.setText(getString(R.string.header_name));
            toolbar.findViewById(R.id.ibLRight1).setVisibility(View.GONE);
            findViewById(R.id.flContent).setVisibility(View.GONE);
            if (scanning) {
                flashButton.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                startCameraPreview();
            } else
                startScanning();
        } else if (!prefs.getBoolean("IS_RATE_IGNORED", false)) {
            if (prefs.getInt("START_COUNT", 1) % 4 == 0) {
                showRateDialog();
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        // Index 0 never reaches selectTab, because any view other than a tab part returns first.
        int tabIndex = 0;
        if (v == tabScan || v == labelScan || v == iconScan) {
            tabIndex = 1;
        } else if (v == tabGallery || v == labelGallery
                || v == iconGallery) {
            tabIndex = 2;
            logMenuClick(menuGallery);
        } else if (v == tabHistory || v == labelHistory || v == iconHistory) {
            tabIndex = 3;
            logMenuClick(menuHistory);

        } else if (v == tabSetting || v == labelSetting || v == iconSetting) {
            tabIndex = 4;
            logMenuClick(menuSetting);

        } else if (v == tabGenerate || v == labelGenerate
                || v == iconGenerate) {
            tabIndex = 5;
            logMenuClick(menuCreate);

        } else
            return;

        selectTab(tabIndex);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The banner keeps its layout visibility until an ad loads, and is then made visible.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        initDatabase();

        initToolbar();
        permissionHelper = new PermissionHelper(this);
        sessionPreferences = new SessionPreferences(this);
        topLayout = findViewById(R.id.topLayout);
        permissionText = findViewById(R.id.tvPermission);

        tabScan = findViewById(R.id.llScan);
        tabGallery = findViewById(R.id.llGallery);
        tabHistory = findViewById(R.id.llHistory);
        tabSetting = findViewById(R.id.llSetting);
        tabGenerate = findViewById(R.id.llGenerate);

        tabScan.setOnClickListener(this);
        tabGallery.setOnClickListener(this);
        tabHistory.setOnClickListener(this);
        tabSetting.setOnClickListener(this);
        tabGenerate.setOnClickListener(this);

        iconScan = findViewById(R.id.ivScan);
        iconGallery = findViewById(R.id.ivGallery);
        iconHistory = findViewById(R.id.ivHistory);
        iconSetting = findViewById(R.id.ivSetting);
        iconGenerate = findViewById(R.id.ivGenerate);

        labelScan = findViewById(R.id.tvScan);
        labelGallery = findViewById(R.id.tvGallery);
        labelHistory = findViewById(R.id.tvHistory);
        labelSetting = findViewById(R.id.tvSetting);
        labelGenerate = findViewById(R.id.tvGenerate);

        labelScan.setOnClickListener(this);
        labelGallery.setOnClickListener(this);
        labelHistory.setOnClickListener(this);
        labelSetting.setOnClickListener(this);
        labelGenerate.setOnClickListener(this);

        iconScan.setOnClickListener(this);
        iconGallery.setOnClickListener(this);
        iconHistory.setOnClickListener(this);
        iconSetting.setOnClickListener(this);
        iconGenerate.setOnClickListener(this);

        // Tapping the permission notice retries the camera request.
        permissionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanning();
            }
        });

        // Registration delivers any pending sticky events. The activity then posts itself sticky,
        // and that copy stays until onDestroy removes it.
        EventBus.getDefault().register(this);
        EventBus.getDefault().postSticky(this);

        // prefs is assigned only in recordAppStart, so onBackPressed and showRateDialog work only
        // after this line.
        startScanning();
        recordAppStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The preview and the beep player are released only when the activity is finishing, not
        // when it is destroyed for a configuration change.
        if (isFinishing())
            releaseResources();
        // Drops the sticky copy of this activity, unless a newer one took its place.
        EventBus.getDefault().removeStickyEvent(this);

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the camera but keeps cameraPreview non-null, which is what onResume checks before
        // restarting it.
        if (cameraPreview != null)
            cameraPreview.stop();

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The visible Gallery page asked through its own helper (101 or 102). Otherwise hands the
        // result to this helper, which calls onGranted or onDenied with request code 100 or 104.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (page instanceof GalleryFragment && findViewById(R.id.flContent).getVisibility() == View.VISIBLE)
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else if (permissionHelper != null)
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // cameraPreview is set only after a preview has started, so the camera is not opened here
        // before permission is granted, nor while another tab covers the scan view.
        if (cameraPreview != null && topLayout.getVisibility() == View.VISIBLE)
            startCameraPreview();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStop() {
        // Registration happens only in onCreate, so after a stop and restart this instance is no
        // longer subscribed to EventBus.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
