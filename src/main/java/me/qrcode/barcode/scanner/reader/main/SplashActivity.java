/*
 * Shows a splash screen and then opens MainActivity, showing an interstitial ad first when a
 * network is available. With no network, MainActivity opens after 1.5 seconds. Otherwise the ad's
 * load-failure and close callbacks open it, and a 5-second timer opens it if no ad has loaded by
 * then.
 */
package me.qrcode.barcode.scanner.reader.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.utility.SessionPreferences;
import me.qrcode.barcode.scanner.reader.utility.SystemHelper;

public class SplashActivity extends Activity {
    SessionPreferences sessionPreferences;
    SystemHelper connectivityChecker;
    InterstitialAd interstitialAd;
    /**
     * Set to true when the ad loads, not when it closes. The 5-second timer reads it to tell that
     * an ad is showing.
     */
    boolean adClosed;

    @Override
    public void onBackPressed() {
        // back press is ignored on the splash screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        sessionPreferences = new SessionPreferences(this);
        connectivityChecker = new SystemHelper(this);

        //Create interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.add_init_id));
        final AdRequest adRequest = new AdRequest.Builder().build();

        // The ad load and the timer start only when a network is available.
        if (connectivityChecker.isNetworkAvailable()) {
            interstitialAd.loadAd(adRequest);
            loadAdThenMain();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    openMainActivity();
                }
            }, 1500);
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Marks that an ad is showing so the timer does not open MainActivity behind it.
                // onAdClosed opens it instead.
                adClosed = true;
                interstitialAd.show();
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                openMainActivity();
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
                openMainActivity();
            }
        });
    }

    // Open the main activity if no ad has been loaded within five seconds.
    private void loadAdThenMain() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the listener keeps a late load or failure from opening MainActivity a
                // second time.
                if (!adClosed && !isFinishing()) {
                    interstitialAd.setAdListener(null);
                    openMainActivity();
                }
            }
        }, 5000);
    }

    // Open the main activity and finish this one.
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
