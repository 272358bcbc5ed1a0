package me.qrcode.barcode.scanner.reader.utility;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Log methods use the analytics instance set in onCreate, so calling one before onCreate throws
 * NullPointerException.
 */
public class HomeActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    public final String eventHomeClick = "home_click";
    public final String paramMenu = "menu";

    public final String eventCreateCode = "create_code";
    public final String paramCreateCodeType = "create_code_type";
    public final String paramCreateCodeColorSize = "create_code_color_size";

    public final String menuScan = "menu_scan";
    public final String menuCreate = "menu_create";
    public final String menuGallery = "menu_gallary";
    public final String menuHistory = "menu_history";
    public final String menuSetting = "menu_setting";

    public final String eventCodeGenerated = "code_generated";
    public final String paramCodeColor = "code_color";
    public final String paramCodeSize = "code_size";

    public final String formatQrCode = "QRCode";
    public final String format39 = "Code_39";
    public final String format417 = "PDF_417";
    public final String format128 = "Code_128";


    public void logMenuClick(String menu) {
        Bundle bundle = new Bundle();
        bundle.putString(paramMenu, menu);
        analytics.logEvent(eventHomeClick, bundle);
    }

    /**
     * This and logCreateType log the same "create_code" event; only the parameter key set on the
     * bundle tells them apart.
     */
    public void logCreateColorSize(String value) {
        Bundle bundle = new Bundle();
        bundle.putString(paramCreateCodeColorSize, value);
        analytics.logEvent(eventCreateCode, bundle);
    }

    public void logCreateType(String value) {
        Bundle bundle = new Bundle();
        bundle.putString(paramCreateCodeType, value);
        analytics.logEvent(eventCreateCode, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance comes from UIApplication rather than being created here.
        analytics = UIApplication.getInstance().getFirebaseAnalytics();
    }
}
