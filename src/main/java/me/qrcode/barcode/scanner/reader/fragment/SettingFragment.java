/*
 * Shows and edits the scanner's on/off settings through SessionPreferences, and repurposes the
 * host toolbar button to start a feedback email. initViews loads each switch's saved state and the
 * app's version name, then attaches this fragment as the single change listener. After that,
 * onCheckedChanged writes whichever switch changed back to its matching preference.
 */
package me.qrcode.barcode.scanner.reader.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.utility.SessionPreferences;

public class SettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private SessionPreferences preferences;
	private SwitchCompat soundSwitch;
	private SwitchCompat copySwitch;
	private SwitchCompat historySwitch;
	private SwitchCompat focusSwitch;
	private SwitchCompat urlSwitch;
	private TextView versionText;

	private void initViews(View view) {
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
		ImageButton imageButtonShareRight = (ImageButton) toolbar
				.findViewById(R.id.ibLRight1);

		// Here the shared toolbar button gets a send icon and opens an email chooser in place of
		// the share action used by the other fragments.
		imageButtonShareRight.setImageResource(R.drawable.img_send);
		imageButtonShareRight.setVisibility(View.VISIBLE);
		imageButtonShareRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The message/rfc822 type asks the chooser for apps that handle email. The subject
				// is the app name followed by " - FeedBack", and the body starts empty.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[]{"feedback@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - FeedBack");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
			}
		});

		preferences = new SessionPreferences(getActivity());
		soundSwitch = (SwitchCompat) view.findViewById(R.id.swSound);
		copySwitch = (SwitchCompat) view.findViewById(R.id.swCopy);
		historySwitch = (SwitchCompat) view.findViewById(R.id.swHistory);
		focusSwitch = (SwitchCompat) view.findViewById(R.id.swFocus);
		urlSwitch = (SwitchCompat) view.findViewById(R.id.swUrl);
		versionText = (TextView) view.findViewById(R.id.tvVersion);

		// The label shows the package's versionName, for example "Version - 2.1". If the package
		// lookup fails, the label keeps its layout text.
		PackageInfo pInfo = null;
		try {
			pInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			versionText.setText("Version - " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Switches are set before their listeners are attached, so loading the saved values does
		// not write them straight back through onCheckedChanged.
		soundSwitch.setChecked(preferences.isSoundEnabled());
		copySwitch.setChecked(preferences.isCopyEnabled());
		historySwitch.setChecked(preferences.isHistoryEnabled());
		focusSwitch.setChecked(preferences.isFocusEnabled());
		urlSwitch.setChecked(preferences.isUrlEnabled());

		soundSwitch.setOnCheckedChangeListener(this);
		copySwitch.setOnCheckedChangeListener(this);
		historySwitch.setOnCheckedChangeListener(this);
		focusSwitch.setOnCheckedChangeListener(this);
		urlSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		initViews(view);
		return view;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
								 boolean isChecked) {
		// Finds the switch by object identity; each switch maps to one preference setter, and any
		// other button is ignored.
		if (buttonView == soundSwitch) {
			preferences.setSoundEnabled(isChecked);
		} else if (buttonView == copySwitch) {
			preferences.setCopyEnabled(isChecked);
		}else if(buttonView == historySwitch){
			preferences.setHistoryEnabled(isChecked);
		}else if(buttonView == focusSwitch){
			preferences.setFocusEnabled(isChecked);
		}else if(buttonView == urlSwitch){
			preferences.setUrlEnabled(isChecked);
		}
	}
}
