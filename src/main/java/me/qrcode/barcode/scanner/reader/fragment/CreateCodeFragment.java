/*
 * Collects what a user wants encoded and hands it to DisplayCodeActivity. Tapping the code-type
 * row opens SelectCodeTypeActivity. Its answer comes back through onActivityResult to setCodeType,
 * which reconfigures the single free-text field for that barcode format. For QR codes it instead
 * reveals a second row, which leads to SelectQRCodeTypeActivity and then setQrCodeType. The two
 * selections live in codeType and qrCodeType, where an empty string means nothing has been chosen
 * yet, and hintText carries the current field label. The generate button checks those selections
 * and the inputs in a fixed order, then starts the display activity with either the free text or
 * the separate contact fields.
 */
package me.qrcode.barcode.scanner.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.BaseKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.generatecode.DisplayCodeActivity;
import me.qrcode.barcode.scanner.reader.generatecode.SelectCodeTypeActivity;
import me.qrcode.barcode.scanner.reader.generatecode.SelectQRCodeTypeActivity;
import me.qrcode.barcode.scanner.reader.main.MainActivity;
import me.qrcode.barcode.scanner.reader.utility.AppConstants;
import me.qrcode.barcode.scanner.reader.utility.SystemHelper;

public class CreateCodeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Request codes that let onActivityResult tell the format picker's answer (101) from the QR
     * content-kind picker's answer (102).
     */
    private final int codeTypeRequest = 101;
    private final int qrCodeTypeRequest = 102;
    private LinearLayout qrCodeTypeLayout;
    private LinearLayout codeTypeLayout;
    private LinearLayout contactLayout;
    private ImageView generateButton;
    private TextView codeTypeText;
    private TextView qrCodeTypeText;
    private TextInputLayout otherInputLayout;
    private EditText otherInput;
    private EditText nameInput;
    private EditText titleInput;
    private EditText organizationInput;
    private EditText phoneInput;
    private EditText emailInput;
    private EditText addressInput;
    private EditText webInput;

    /**
     * Empty strings mean no format, or no QR content kind, has been chosen yet; onClick tests for
     * exactly that before generating. hintText is the label last put on the free-text field, and
     * it is reused in that field's blank-input error.
     */
    private String codeType = "";
    private String qrCodeType = "";
    private String hintText = "";

    private SystemHelper systemHelper;
    /**
     * Character sets for DigitsKeyListener. CODE_39 input and the numeric formats use digits.
     */
    String upperCaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String digits = "0123456789";
    String nonZeroDigits = "123456789";

    private void initViews(View view) {
        // The toolbar belongs to the host activity, so this fragment takes over its right-hand
        // button, replacing whatever icon and click handler another fragment installed there.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        ImageButton imageButtonShareRight = (ImageButton) toolbar
                .findViewById(R.id.ibLRight1);
        imageButtonShareRight.setImageResource(R.drawable.share_white);
        imageButtonShareRight.setVisibility(View.VISIBLE);
        imageButtonShareRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shares a plain-text invitation made of the app name and a store address built
                // from the package name, through the system chooser.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT,"Check out "+getString(R.string.app_name)+
                        "-https://play.google.com/store/apps/details?id="+
                                getActivity().getApplicationContext().getPackageName());
                i.setType("text/plain");
                startActivity(Intent.createChooser(i,"Share "+getString(R.string.app_name)+
                        " application via"));
            }
        });

        systemHelper = new SystemHelper(getActivity());
        otherInputLayout = (TextInputLayout) view.findViewById(R.id.ilOther);
        // The free-text field is looked up inside its TextInputLayout; setCodeType and
        // setQrCodeType put the hint on the layout rather than on the field.
        otherInput = (EditText) otherInputLayout.findViewById(R.id.etOther);
        contactLayout = (LinearLayout) view.findViewById(R.id.llContact);
        codeTypeLayout = (LinearLayout) view.findViewById(R.id.llCodeType);
        qrCodeTypeLayout = (LinearLayout) view.findViewById(R.id.llQRCodeType);
        generateButton = (ImageView) view.findViewById(R.id.btnGenerate);
        codeTypeText = (TextView) view.findViewById(R.id.tvCodeType);
        qrCodeTypeText = (TextView) view.findViewById(R.id.tvQrCodeType);
        nameInput = (EditText) view.findViewById(R.id.etName);
        titleInput = (EditText) view.findViewById(R.id.etTitle);
        organizationInput = (EditText) view.findViewById(R.id.etOrganization);
        phoneInput = (EditText) view.findViewById(R.id.etPhone);
        emailInput = (EditText) view.findViewById(R.id.etEmail);
        addressInput = (EditText) view.findViewById(R.id.etAddress);
        webInput = (EditText) view.findViewById(R.id.etWeb);

        // This fragment is the one listener for all three clickable views, and onClick tells them
        // apart by object identity.
        generateButton.setOnClickListener(this);
        codeTypeLayout.setOnClickListener(this);
        qrCodeTypeLayout.setOnClickListener(this);
    }

    /**
     * Switches the screen to a new format. Everything an earlier format set on the free-text field
     * is reset first: error, text, length filter and key listener. For example, an EAN_13 cap of
     * 13 does not carry over after picking PDF_417. An earlier QR content kind is cleared too.
     */
    private void setCodeType(String type, String text) {
        otherInput.setError(null);
        codeTypeText.setText(text);
        codeType = type;
        qrCodeType = "";
        qrCodeTypeText.setText("Select QR code type");
        contactLayout.setVisibility(View.GONE);
        qrCodeTypeLayout.setVisibility(View.GONE);
        otherInput.setVisibility(View.GONE);
        otherInput.setText("");
        otherInput.setFilters(new InputFilter[]{});
        // Replaces any DigitsKeyListener left behind by a numeric format or the phone kind with a
        // listener that reports a plain text input type.
        otherInput.setKeyListener(new BaseKeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });

        // QR codes take no free text at this step: only the content-kind row appears, and the
        // field stays hidden until setQrCodeType picks a kind. A type that matches none of the
        // branches leaves both the QR row and the field hidden.
        if (BarcodeFormat.QR_CODE.toString().equals(type)) {
            qrCodeTypeLayout.setVisibility(View.VISIBLE);
        } else if (BarcodeFormat.CODE_39.toString().equals(type)
                || BarcodeFormat.PDF_417.toString().equals(type)
                || BarcodeFormat.CODABAR.toString().equals(type)
                || BarcodeFormat.DATA_MATRIX.toString().equals(type)
                || BarcodeFormat.AZTEC.toString().equals(type)
                || BarcodeFormat.CODE_128.toString().equals(type)) {
            if (BarcodeFormat.CODE_39.toString().equals(type)) {
                // CODE_39 input is capped at 43 characters and limited to upper-case letters,
                // digits 0-9 and the listed symbols.
                otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(43)});
                otherInput.setKeyListener(DigitsKeyListener
                        .getInstance(upperCaseLetters + digits + "-. $/+%*"));
            }
            // The hint is the picker's display text plus a suffix; for example, picker text "PDF
            // 417" gives "PDF 417 Text".
            hintText = text + " Text";
            otherInput.setVisibility(View.VISIBLE);
            otherInputLayout.setHint(hintText);
        } else if (BarcodeFormat.ITF.toString().equals(type)
                || BarcodeFormat.EAN_8.toString().equals(type)
                || BarcodeFormat.EAN_13.toString().equals(type)
                || BarcodeFormat.UPC_A.toString().equals(type)) {

            // Each numeric format gets its own length cap: EAN_8 8, EAN_13 13, UPC_A 12, ITF 40.
            // The filter stops typing past the cap, and shorter input passes onClick's checks
            // unchanged.
            if (BarcodeFormat.EAN_8.toString().equals(type)) {

                otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            } else if (BarcodeFormat.EAN_13.toString().equals(type)) {

                otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
            } else if (BarcodeFormat.UPC_A.toString().equals(type)) {
                otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            } else if (BarcodeFormat.ITF.toString().equals(type)) {

                otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            }
            // All four numeric formats accept only the ten digits.
            otherInput.setKeyListener(DigitsKeyListener.getInstance(digits));
            hintText = text + " Digits";
            otherInput.setVisibility(View.VISIBLE);
            otherInputLayout.setHint(hintText);

        }
    }

    /**
     * Applies a QR content kind chosen in SelectQRCodeTypeActivity. For text, email, phone, SMS
     * and URL it shows the free-text field with a matching hint; for a contact it shows the
     * contact fields instead. Input filters are left alone, so the field keeps the empty filter
     * list that setCodeType installed for QR_CODE.
     */
    private void setQrCodeType(String type) {
        otherInput.setError(null);
        contactLayout.setVisibility(View.GONE);
        otherInput.setVisibility(View.GONE);
        qrCodeType = type;
        contactLayout.setVisibility(View.GONE);
        // Only the phone kind below limits the keys; every other kind takes any text.
        otherInput.setKeyListener(TextKeyListener.getInstance());

        if (type.equals(AppConstants.BarcodeType.typeText)) {
            hintText = "QR-Code Text";
            otherInput.setVisibility(View.VISIBLE);
        } else if (type.equals(AppConstants.BarcodeType.typeEmail)) {
            hintText = "Email";
            otherInput.setVisibility(View.VISIBLE);
        } else if (type.equals(AppConstants.BarcodeType.typePhone)) {
            hintText = "Phone Number";
            otherInput.setVisibility(View.VISIBLE);
            // The phone kind allows digits and '+', so "+15551234" can be typed but "555-1234"
            // cannot.
            otherInput.setKeyListener(DigitsKeyListener.getInstance(digits + "+"));
        } else if (type.equals(AppConstants.BarcodeType.typeSms)) {
            hintText = "SMS";
            otherInput.setVisibility(View.VISIBLE);
        } else if (type.equals(AppConstants.BarcodeType.typeUrl)) {
            hintText = "URL";
            otherInput.setVisibility(View.VISIBLE);
        } else {
            // Contact entries use their own fields and leave the hint unchanged
            if (type.equals(AppConstants.BarcodeType.typeContact)) {
                contactLayout.setVisibility(View.VISIBLE);
            }
            // Returning here skips setHint below, so a kind matching no branch shows neither the
            // field nor the contact fields.
            return;
        }
        otherInputLayout.setHint(hintText);
    }


    /**
     * Sends the free-text path to DisplayCodeActivity with the format, the QR kind (empty for
     * non-QR formats) and the field text exactly as typed. The cast means the host activity must
     * be a MainActivity.
     */
    private void openDisplayCode(String text) {
        ((MainActivity) getActivity()).requireNoAd("code_generated");
        Intent intent = new Intent(getActivity(), DisplayCodeActivity.class);
        intent.putExtra("type", codeType);
        intent.putExtra("QrCodeType", qrCodeType);
        intent.putExtra("text", text);
        startActivity(intent);
    }


    public boolean isValidEmail(String email) {
        String emailPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK answers are applied, so backing out of a picker keeps the earlier choice.
        // Both pickers return their code under "type" and a display label under "text".
        if (Activity.RESULT_OK == resultCode && requestCode == codeTypeRequest) {
            setCodeType(data.getExtras().getString("type"), data.getExtras().getString("text"));
        } else if (Activity.RESULT_OK == resultCode && requestCode == qrCodeTypeRequest) {
            // The label is set before setQrCodeType runs; setCodeType puts the prompt back
            // whenever the format changes.
            qrCodeTypeText.setText(data.getExtras().getString("text"));
            setQrCodeType(data.getExtras().getString("type"));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first on every click, including clicks on the picker rows.
        systemHelper.hideKeyboard();
        if (v == codeTypeLayout) {
            Intent intent = new Intent(getActivity(), SelectCodeTypeActivity.class);
            startActivityForResult(intent, codeTypeRequest);
        } else if (v == qrCodeTypeLayout) {
            Intent intent = new Intent(getActivity(), SelectQRCodeTypeActivity.class);
            startActivityForResult(intent, qrCodeTypeRequest);
        } else if (v == generateButton) {
            // Checks run in this order and stop at the first failure: no format, QR without a
            // kind, the contact fields, blank free text, then the email pattern for the QR email
            // kind.
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
            if (codeType.equals("")) {
                Toast.makeText(getActivity(), "Select code type", Toast.LENGTH_SHORT).show();
            } else if (BarcodeFormat.QR_CODE.toString().equals(codeType) && qrCodeType.equals("")) {
                Toast.makeText(getActivity(), "Select Qr-code type", Toast.LENGTH_SHORT).show();
            } else if (BarcodeFormat.QR_CODE.toString().equals(codeType) && qrCodeType.equals(AppConstants.BarcodeType.typeContact)) {
                // Name is the only required contact field; email is optional but must pass
                // isValidEmail when it is given.
                if (nameInput.getText().toString().equals("")) {
                    nameInput.requestFocus();
                    nameInput.setError("Name can not be blank");
                    nameInput.startAnimation(shake);
                } else if (!(emailInput.getText().toString().equals(""))
                        && !isValidEmail(emailInput.getText().toString().trim())) {
                    emailInput.requestFocus();
                    emailInput.setError("Enter valid email");
                    emailInput.startAnimation(shake);
                } else {
                    // Title and organization are appended on new lines under the trimmed name. For
                    // example, name " Ann ", title "Lead" and an empty organization give "Ann", a
                    // newline, then "Lead".
                    String name = nameInput.getText()
                            .toString().trim();
                    if (!titleInput.getText().toString().equals("")) {
                        name += "\n" + titleInput.getText().toString();
                    }
                    if (!organizationInput.getText().toString()
                            .equals("")) {
                        name += "\n" + organizationInput.getText().toString();
                    }
                    // The contact path builds its own intent instead of calling openDisplayCode.
                    // Each field goes under its own key with surrounding whitespace trimmed, and
                    // hintText is sent under "text".
                    Intent intent = new Intent(getActivity(), DisplayCodeActivity.class);
                    intent.putExtra("type", codeType);
                    intent.putExtra("QrCodeType", qrCodeType);
                    intent.putExtra("text", hintText);
                    intent.putExtra("name", name);
                    intent.putExtra("email", emailInput.getText().toString().trim());
                    intent.putExtra("web", webInput.getText().toString().trim());
                    intent.putExtra("phone", phoneInput.getText().toString().trim());
                    intent.putExtra("address", addressInput.getText().toString().trim());
                    startActivity(intent);
                }
            } else if (otherInput.getText().toString().equals("")) {
                otherInput.requestFocus();
                otherInput.setError(hintText + " can not be blank");
                otherInput.startAnimation(shake);
            } else if (BarcodeFormat.QR_CODE.toString().equals(codeType) && AppConstants.BarcodeType.typeEmail.equals(qrCodeType)
                    && (!(otherInput.getText().toString().equals("")))
                    && !isValidEmail(otherInput.getText().toString().trim())) {

                // Only the QR email kind is pattern-checked here, and the blank case was already
                // caught above.
                otherInput.requestFocus();
                otherInput.setError("Enter valid email");
                otherInput.startAnimation(shake);
            } else {
                // The free text is passed on exactly as typed, without trimming.
                openDisplayCode(otherInput.getText().toString());
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews needs both the inflated view and the host activity's toolbar, so it runs here
        // rather than in onCreate.
        View view = inflater.inflate(R.layout.fragment_code, container, false);
        initViews(view);
        return view;
    }
}
