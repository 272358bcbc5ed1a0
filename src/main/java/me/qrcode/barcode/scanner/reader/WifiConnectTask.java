/*
 * Joins the Wi-Fi network described by a scanned code in the background, then toasts the outcome.
 * doInBackground checks the encryption type and the network name, turns Wi-Fi on and waits for it,
 * builds a WifiConfiguration with the key set for WEP, WPA or no encryption, then adds and enables
 * it. Each step that fails returns its own message instead. onPostExecute passes whichever message
 * came back to showMessage, which toasts through the static context the constructor last stored.
 */
package me.qrcode.barcode.scanner.reader;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.zxing.client.result.WifiParsedResult;

/**
 * Joins the network of a scanned Wi-Fi code: turns Wi-Fi on when it is off, adds the network's
 * configuration for its encryption, enables it and shows the outcome.
 */
public class WifiConnectTask extends AsyncTask<WifiParsedResult, Object, String> {

    /**
     * Where showMessage puts its toast.
     */
    public static Context context;

    private final WifiManager wifiManager;

    public WifiConnectTask(WifiManager wifiManager, Context context) {
        this.wifiManager = wifiManager;
        WifiConnectTask.context = context;
    }

    public static void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * WEP keys of 10, 26 or 58 hex digits and WPA keys of 64 are raw keys; any other key is a
     * passphrase and goes in quotes.
     */
    private static String quoteUnlessHex(String key, int... hexLengths) {
        // Any one of the given lengths is enough. "0123456789" has 10 hex digits and comes back as
        // it is. "secret", or an empty password that matches no length, comes back wrapped in
        // double quotes.
        for (int length : hexLengths) {
            if (key.length() == length && key.matches("[0-9A-Fa-f]+")) {
                return key;
            }
        }
        return "\"" + key + "\"";
    }

    @Override
    protected String doInBackground(WifiParsedResult... results) {
        WifiParsedResult network = results[0];
        WifiEncryption encryption;
        try {
            // An IllegalArgumentException from fromString counts as an unknown type. This check
            // runs before the name check, so a code with both problems reports the type.
            encryption = WifiEncryption.fromString(network.getNetworkEncryption());
        } catch (IllegalArgumentException e) {
            return "Unknown network type " + network.getNetworkEncryption();
        }
        if (network.getSsid() == null || network.getSsid().isEmpty()) {
            return "No network name in this code";
        }
        // Wi-Fi takes a moment to come on; networks can only be added once it is.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            // Polls once a second for at most ten tries, about ten seconds. If Wi-Fi is still off
            // after that, the code goes on, and a negative id from addNetwork then ends the task
            // with the add message.
            for (int i = 0; i < 10 && !wifiManager.isWifiEnabled(); i++) {
                SystemClock.sleep(1000);
            }
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + network.getSsid() + "\"";
        // A missing password is treated as empty, so quoteUnlessHex never gets null.
        String password = network.getPassword() == null ? "" : network.getPassword();
        // WEP puts the key in slot 0 and sends with that slot, uses no key management and allows
        // both open and shared authentication. Any type other than WEP and WPA falls to the last
        // branch as an open network.
        if (encryption == WifiEncryption.WEP) {
            config.wepKeys[0] = quoteUnlessHex(password, 10, 26, 58);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (encryption == WifiEncryption.WPA) {
            config.preSharedKey = quoteUnlessHex(password, 64);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int networkId = wifiManager.addNetwork(config);
        if (networkId < 0) {
            return "Unable to add network " + network.getSsid();
        }
        // The true argument asks the system to connect to this network and disables the other
        // configured ones.
        if (!wifiManager.enableNetwork(networkId, true)) {
            return "Unable to connect to " + network.getSsid();
        }
        return "Connecting to " + network.getSsid();
    }

    @Override
    protected void onPostExecute(String message) {
        showMessage(message);
    }
}
