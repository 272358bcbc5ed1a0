/*
 * Shows one barcode result together with action buttons for it, in one of two modes chosen by the
 * launching Intent. A "Display" extra with a "barcodeId" reloads a saved row from the history
 * database; otherwise a "result" Barcode is sorted into Contact Info, Url, Phone, Wi-Fi, Email or
 * Text. Both paths fill the same string fields, which onClick, openUrl and connectWifi read later.
 * For Wi-Fi, phoneNo holds the encryption code, name the SSID and address the password; for Email,
 * name holds the subject and urls the body. A fresh scan may also be copied to the clipboard and
 * saved to history, as SessionPreferences allows.
 */
package me.qrcode.barcode.scanner.reader.main;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.client.result.WifiParsedResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.WifiConnectTask;
import me.qrcode.barcode.scanner.reader.utility.DatabaseHelper;
import me.qrcode.barcode.scanner.reader.utility.PermissionHelper;
import me.qrcode.barcode.scanner.reader.utility.SessionPreferences;
import me.qrcode.barcode.scanner.reader.utility.SystemHelper;

public class DisplayMessageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only in scan mode and stays null when the screen is opened from history.
     */
    public Barcode scanResult;
    public Toolbar toolbar;
    /**
     * Set by showHistoryResult or showScanResult; openUrl and the email branch of onClick choose
     * their behaviour from it.
     */
    public String type = "Text";
    /**
     * Every field starts as "" so the emptiness checks and string concatenation work before any
     * data is loaded.
     */
    String address = "", phoneNo = "", emailSingle = "", urls = "", resultText = "", barcodeId = "",
            emails = "", name = "";
    private LinearLayout addContactButton, mapButton, phoneButton, webButton, emailButton,
            shareButton, wifiButton;
    private TextView messageView, typeView, webTextView;
    /**
     * Stays false unless the "Display" extra is true; it selects the mode in initViews and the
     * back behaviour.
     */
    private boolean fromHistory;
    private DatabaseHelper historyDatabase;
    private SessionPreferences preferenceHelper;
    private SystemHelper clipboardHelper;
    private PermissionHelper permissionHelper;
    private ImageButton backButton;
    private TextView titleView;


    /**
     * The action bar's own title and home icon are hidden; a custom back button and a "Result"
     * label are used instead. The back button routes through onBackPressed so it follows the same
     * navigation rule.
     */
    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle("");

        backButton = (ImageButton) toolbar.findViewById(R.id.ibBack);
        backButton.setImageResource(R.drawable.back);
        backButton.setVisibility(View.VISIBLE);
        titleView = (TextView) toolbar.findViewById(R.id.txtTitle);
        titleView.setText("Result");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Maps the stored security code: "1" gives nopass (WifiEncryption's name for an open network), "2" WPA, "3" WEP, and any other value leaves
     * the security string empty.
     */
    private void connectWifi() {
        String security = "";
        if (phoneNo.equals("1")) {
            security = "nopass";
        } else if (phoneNo.equals("2")) {
            security = "WPA";
        } else if (phoneNo.equals("3")) {
            security = "WEP";
        }
        // The zxing constructor takes encryption, SSID and password in that order, which is why
        // name and address are passed here.
        WifiParsedResult wifiConfigResult = new WifiParsedResult(security, name, address);

        WifiManager wifiManager
                = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // No task instance exists on this path, so the activity is put into the static context
        // field before the static showMessage is called.
        if (wifiManager == null) {
            WifiConnectTask.context = DisplayMessageActivity.this;
            WifiConnectTask.showMessage("No WifiManager available from device");
            return;
        }

        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        new WifiConnectTask(wifiManager, DisplayMessageActivity.this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new WifiParsedResult[]{wifiConfigResult});
    }

    /**
     * Opens the database and wires all seven buttons before either mode runs; the mode methods
     * then only change button visibility.
     */
    private void initViews() {

        historyDatabase = new DatabaseHelper(this);
        // A shared image can open this screen before MainActivity ever copied the database.
        try {
            historyDatabase.createDatabase();
        } catch (IOException ioe) {
            // A failed database copy becomes an Error, which aborts creating this screen.
            throw new Error("Unable to create database");
        }
        preferenceHelper = new SessionPreferences(this);
        addContactButton = (LinearLayout) findViewById(R.id.btnAddContact);
        mapButton = (LinearLayout) findViewById(R.id.btnMap);
        phoneButton = (LinearLayout) findViewById(R.id.btnPhone);
        webButton = (LinearLayout) findViewById(R.id.btnWeb);
        emailButton = (LinearLayout) findViewById(R.id.btnEmail);
        shareButton = (LinearLayout) findViewById(R.id.btnShare);
        messageView = (TextView) findViewById(R.id.tvMessge);
        typeView = (TextView) findViewById(R.id.tvType);
        webTextView = (TextView) findViewById(R.id.tvWeb);
        wifiButton = (LinearLayout) findViewById(R.id.btnWiFi);

        addContactButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        webButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        wifiButton.setOnClickListener(this);

        if (fromHistory) {

            showHistoryResult();

        } else {

            showScanResult();
        }
    }

    /**
     * Loads the row for barcodeId by column name and copies it into the shared fields. If several
     * rows come back, the last one wins. If none do, the fields keep their "" defaults and type
     * stays "Text".
     */
    private void showHistoryResult() {

        historyDatabase.openDatabase();
        String date;
        Cursor cursor = historyDatabase.getItemById(barcodeId);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    type = cursor.getString(cursor.getColumnIndex("type"));
                    date = cursor.getString(cursor.getColumnIndex("date"));
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    address = cursor.getString(cursor.getColumnIndex("address"));
                    phoneNo = cursor.getString(cursor.getColumnIndex("phoneNo"));
                    emails = cursor.getString(cursor.getColumnIndex("emails"));
                    urls = cursor.getString(cursor.getColumnIndex("urls"));
                    emailSingle = cursor.getString(cursor.getColumnIndex("emailsSingle"));
                    resultText = cursor.getString(cursor.getColumnIndex("result"));

                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        historyDatabase.close();
        // Uses the same button rules as showScanResult, but tests the single stored phoneNo
        // because the full number list is not saved.
        if (type.equals("Contact Info")) {

            if (!address.equals("")) {
                mapButton.setVisibility(View.VISIBLE);
            }
            if (!phoneNo.equals("")) {
                addContactButton.setVisibility(View.VISIBLE);
            }
            if (!emails.equals("")) {
                emailButton.setVisibility(View.VISIBLE);
            }
            if (!phoneNo.equals("")) {
                phoneButton.setVisibility(View.VISIBLE);
            }
            if (!urls.equals("")) {
                webButton.setVisibility(View.VISIBLE);
            }

        } else if (type.equals("Url")) {

            webButton.setVisibility(View.VISIBLE);
            if (preferenceHelper.isUrlEnabled()) {
                openUrl();
            }

        } else if (type.equals("Phone")) {

            phoneButton.setVisibility(View.VISIBLE);
            addContactButton.setVisibility(View.VISIBLE);

        } else if (type.equals("Wi-Fi")) {

            // A Wi-Fi entry swaps the web action for the Wi-Fi connect action.
            webButton.setVisibility(View.GONE);
            wifiButton.setVisibility(View.VISIBLE);

        } else if (type.equals("Email")) {

            emailButton.setVisibility(View.VISIBLE);

        } else {

            // Any type not matched above, including "Text", is offered as a web search of its
            // text.
            webTextView.setText("Web Search");
            webButton.setVisibility(View.VISIBLE);
            if (preferenceHelper.isUrlEnabled()) {
                openUrl();
            }

        }

        typeView.setText("Type: " + type);
        messageView.setText(resultText.trim());

    }

    /**
     * The first non-null field among contactInfo, url, phone, wifi and email decides the type, tested in that order; if
     * none is set, the type is Text.
     */
    private void showScanResult() {

        if (this.scanResult.contactInfo != null) {

            type = "Contact Info";

            Barcode.Address[] addresses = this.scanResult.contactInfo.addresses;
            // Address lines are joined with a leading space each, so "1 Main St" and "Town" give "
            // 1 Main St Town".
            for (int i = 0; i < addresses.length; i++) {
                String[] addressLines = addresses[i].addressLines;
                for (int j = 0; j < addressLines.length; j++) {

                    address = address + " " + addressLines[j];
                }
            }

            Barcode.Phone[] phones = this.scanResult.contactInfo.phones;
            String phoneNos = "";
            // phoneNo keeps only the first number for dialing and the contact insert, while
            // phoneNos lists all of them; for "111" and "222" it becomes "111\n222\n".
            for (int i = 0; i < phones.length; i++) {

                if (i == 0) {
                    phoneNo = phones[i].number;
                }
                phoneNos = phoneNos + phones[i].number + "\n";
            }

            // In the same way, emailSingle keeps the first address and emails holds all addresses,
            // one per line, for onClick to split.
            Barcode.Email[] emailsArray = this.scanResult.contactInfo.emails;
            for (int i = 0; i < emailsArray.length; i++) {

                if (i == 0) {
                    emailSingle = emailsArray[i].address;
                }
                emails = emails + emailsArray[i].address + "\n";
            }

            // Links are stored one per line; openUrl opens only the first line for a contact.
            String[] urlsArray = this.scanResult.contactInfo.urls;
            for (int i = 0; i < urlsArray.length; i++) {

                urls = urls + urlsArray[i] + "\n";
            }

            if (!address.equals("")) {
                mapButton.setVisibility(View.VISIBLE);
            }
            if (!phoneNos.equals("")) {
                addContactButton.setVisibility(View.VISIBLE);
            }
            if (!emails.equals("")) {
                emailButton.setVisibility(View.VISIBLE);
            }
            if (!phoneNos.equals("")) {
                phoneButton.setVisibility(View.VISIBLE);
            }
            if (!urls.equals("")) {
                webButton.setVisibility(View.VISIBLE);
            }

            name = scanResult.contactInfo.name.formattedName;
            resultText = name + " " + scanResult.contactInfo.title + " " + scanResult.contactInfo.organization
                    + " " + address + " " + phoneNos + " " + emails + " " + urls;

        } else if (this.scanResult.url != null) {

            type = "Url";
            webButton.setVisibility(View.VISIBLE);
            // For a Url, urls and resultText both hold displayValue, which openUrl then opens.
            urls = scanResult.displayValue;
            resultText = scanResult.displayValue;
            if (preferenceHelper.isUrlEnabled()) {
                openUrl();
            }

        } else if (scanResult.phone != null) {

            type = "Phone";
            phoneNo = scanResult.phone.number;
            resultText = phoneNo;
            phoneButton.setVisibility(View.VISIBLE);
            addContactButton.setVisibility(View.VISIBLE);

        } else if (scanResult.wifi != null) {

            type = "Wi-Fi";
            wifiButton.setVisibility(View.VISIBLE);
            // The encryption type is stored as decimal text in phoneNo, so the history row carries
            // the code that connectWifi maps back to a security string.
            phoneNo = "" + scanResult.wifi.encryptionType;
            name = scanResult.wifi.ssid;
            address = scanResult.wifi.password;
            resultText = "Network Name (SSID) : " + scanResult.wifi.ssid + "\n" +
                    "Password : " + scanResult.wifi.password;


        } else if (scanResult.email != null) {

            emailButton.setVisibility(View.VISIBLE);
            type = "Email";
            emails = scanResult.email.address;
            name = scanResult.email.subject;
            urls = scanResult.email.body;
            resultText = "Email Id : " + scanResult.email.address;

            // Subject and body lines are added to the displayed text only when they are not empty.
            if (!name.equals("")) {
                resultText = resultText + "\nSubject  : " + scanResult.email.subject;
            }
            if (!urls.equals("")) {
                resultText = resultText + "\nBody     : " + scanResult.email.body;
            }

        } else {

            type = "Text";
            webTextView.setText("Web Search");
            webButton.setVisibility(View.VISIBLE);
            urls = scanResult.displayValue;
            resultText = scanResult.displayValue;
            if (preferenceHelper.isUrlEnabled()) {
                openUrl();
            }
        }

        typeView.setText("Type: " + type);
        messageView.setText(resultText.trim());

        // The timestamp has minute precision in the device's default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        // This copies scanResult.displayValue, not the formatted resultText.
        if (preferenceHelper.isCopyEnabled()) {
            clipboardHelper.copyToClipboard(scanResult.displayValue);
        }

        // The columns written here match the ones showHistoryResult reads back, so a reloaded
        // entry fills the same fields. organization and title are written as "" and are not read
        // back.
        if (preferenceHelper.isHistoryEnabled()) {

            historyDatabase.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("type", type);
            cv.put("date", date);
            cv.put("name", name);
            cv.put("organization", "");
            cv.put("address", address);
            cv.put("phoneNo", phoneNo);
            cv.put("emails", emails);
            cv.put("urls", urls);
            cv.put("emailsSingle", emailSingle);
            cv.put("result", resultText);
            cv.put("title", "");

            historyDatabase.insertIfAbsent(cv, type, resultText);
            historyDatabase.close();
        }

    }

    public void openUrl() {
        Intent browse = new Intent(Intent.ACTION_VIEW);
        // A contact's links come one per line; its first link is opened.
        String browserInput = type.equals("Contact Info") ? urls.split("\n")[0] : urls;
        if (!browserInput.startsWith("http://") && !browserInput.startsWith("https://")) {
            // anything that is not a web address is searched for instead
            browserInput = "https://www.google.co.in/search?ei=q3TpV9asdjaslkd&q=" + Uri.encode(browserInput) + "&gws_rd=cr";
        }
        browse.setData(Uri.parse(browserInput));
        startActivity(browse);
    }

    /**
     * From history, this only finishes and returns to the caller. After a fresh scan it starts
     * MainActivity first, so the user lands on the main screen.
     */
    @Override
    public void onBackPressed() {
        if (!fromHistory)
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        // Each branch builds an Intent for the shared startActivity at the end; the web and Wi-Fi
        // branches return early because they start their own work.
        if (v == addContactButton) {

            intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNo);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailSingle);

        } else if (v == mapButton) {

            String startAddress = "http://maps.google.com/maps?q=" + Uri.encode(address);
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(startAddress));
            // setClassName sends the map Uri to the maps app component named here instead of
            // letting the system choose a handler.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

        } else if (v == phoneButton) {

            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNo));

        } else if (v == emailButton) {

            intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("message/rfc822");
            // split drops trailing empty strings, so "a@x\nb@y\n" yields the two addresses "a@x"
            // and "b@y".
            String[] emailId = emails.split("\n");
            intent.putExtra(Intent.EXTRA_EMAIL, emailId);
            // Only the Email type holds a subject and body in name and urls; for a contact those
            // fields hold the name and the link list.
            if (type.equals("Email")) {
                if (!name.equals("")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, name);
                }
                if (!urls.equals("")) {
                    intent.putExtra(Intent.EXTRA_TEXT, urls);
                }
            }
            intent = Intent.createChooser(intent, "Send mail using...");

        } else if (v == webButton) {

            openUrl();
            return;

        } else if (v == wifiButton) {

            // Request code 105 marks this request. A denial does nothing, and connectWifi runs
            // only after the permissions are granted.
            permissionHelper.checkPermissions(new String[]{Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE}, 105,
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onDenied(int requestCode) {


                        }

                        @Override
                        public void onGranted(int requestCode) {

                            connectWifi();
                        }
                    });

            return;

        } else if (v == shareButton) {

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, resultText);
            intent = Intent.createChooser(intent, "Share using");

        } else {
            // Clicks from any other view are ignored.
            return;
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actions_dispay);

        clipboardHelper = new SystemHelper(this);
        Bundle extras = getIntent().getExtras();
        // The presence of the "Display" key decides which extra is read, so a history launch never
        // reads "result".
        if (extras != null) {
            if (extras.containsKey("Display")) {
                fromHistory = extras.getBoolean("Display");
                barcodeId = extras.getString("barcodeId");
            } else {
                scanResult = (Barcode) extras.get("result");
            }
        }

        // Created before initViews, so the Wi-Fi button can use it once clicks are wired.
        permissionHelper = new PermissionHelper(this);
        setupToolbar();
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The answer is forwarded to the helper, which runs the matching onGranted or onDenied
        // callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
